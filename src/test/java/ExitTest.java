/*
 * Plays level 1 and leaves it through the pause menu's item 3 to the main menu. The level reached
 * is not yet in the spaceman store at that point, and it is written as 1 once menu item 8 ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {

    @Test
    public void exitSavesTheLevelAndEndsTheMidlet() throws Exception {
        startAtMenu();
        playLevel(1);
        press(Canvas.KEY_STAR);
        choose(3);
        waitState(2);
        assertEquals(null, readRecord("spaceman"));
        choose(8);
        waitFor("the suite list", () -> !(MIDletBridge.getCurrentMIDlet() instanceof KnightRaid_M2));
        assertEquals("1", readRecord("spaceman"));
    }
}
