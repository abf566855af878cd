/*
 * Checks No at the submit prompt. A score of 0 goes straight back to the menu, while 50 from one
 * kill asks for a name, puts it first in the top-score table and saves that table locally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SubmitNoTest extends Phone {

    @Test
    public void noSavesOnlyAScoreThatBeatsTheTopFive() throws Exception {
        startAtMenu();
        playToSubmitPrompt(0);
        press(Canvas.KEY_POUND);
        assertEquals("0 beats none of the top five", 2, game.screenState);
        assertEquals(game.gameCanvas, showing());

        waitFor("Play again", () -> game.menuItems[0].equals("Play again"));
        playToSubmitPrompt(1);
        press(Canvas.KEY_POUND);
        enterName("Kim");
        assertEquals(2, game.screenState);
        waitShowing(KnightRaid_M2.GameCanvas.class);
        assertEquals("Kim", game.playerNames[0]);
        assertEquals(50, game.playerScores[0]);
        assertTrue(ScoreStorage.load().startsWith("Kim@50/"));
    }
}
