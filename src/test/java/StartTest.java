/*
 * After the loading bar and the intro the game canvas is showing, and 5 opens the main menu with
 * Start2play as item 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends Phone {

    @Test
    public void loadingBarThenIntroThen5OpensTheMainMenu() throws Exception {
        startGame(true);
        assertEquals(game.gameCanvas, showing());
        press(Canvas.KEY_NUM5);
        waitState(2);
        assertEquals("Start2play", game.menuItems[0]);
    }
}
