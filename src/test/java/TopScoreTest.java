/*
 * Plays to the submit prompt, enters Lee, and quits to the suite list. It then restarts and checks
 * that the score screen, state 5, lists Lee with 50 ahead of Allen, so the top scores outlast the
 * run.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TopScoreTest extends Phone {

    @Test
    public void theTopFiveAreKeptAcrossRuns() throws Exception {
        startAtMenu();
        playToSubmitPrompt(1);
        press(Canvas.KEY_POUND);
        enterName("Lee");
        waitState(2);
        choose(8);
        // Quitting is detected by the current MIDlet no longer being KnightRaid_M2.
        waitFor("the suite list", () -> !(MIDletBridge.getCurrentMIDlet() instanceof KnightRaid_M2));

        restart();
        press(Canvas.KEY_NUM5);
        waitState(2);
        choose(5);
        waitState(5);
        assertEquals("Lee", game.playerNames[0]);
        assertEquals(50, game.playerScores[0]);
        assertEquals("Allen", game.playerNames[1]);
        press(Canvas.KEY_POUND);
        assertEquals(2, game.screenState);
    }
}
