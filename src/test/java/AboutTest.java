/*
 * Opens menu item 7 and checks how state 7 pages: key 8 steps forward to the programmers page and
 * then to the team credits, key 2 steps back, and pound returns to state 2, the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AboutTest extends Phone {

    @Test
    public void aboutThenTheTwoCreditsPages() throws Exception {
        startAtMenu();
        choose(7);
        waitState(7);
        assertFalse(game.showProgrammers || game.showTeamCredits);
        press(Canvas.KEY_NUM8);
        assertTrue(game.showProgrammers);
        press(Canvas.KEY_NUM8);
        assertTrue(game.showTeamCredits && !game.showProgrammers);
        press(Canvas.KEY_NUM2);
        assertTrue(game.showProgrammers && !game.showTeamCredits);
        press(Canvas.KEY_POUND);
        assertEquals(2, game.screenState);
    }
}
