/*
 * Checks that menu item 4 toggles sound. While the intro music plays the item reads Sound (on);
 * choosing it stops the first player and relabels the item Sound (off), and pressing 5 again
 * restarts the music.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends Phone {

    @Test
    public void item4TurnsTheIntroMusicOffAndOn() throws Exception {
        startAtMenu();
        waitFor("the intro music", () -> game.players[0].getState() == Player.STARTED);
        assertEquals("Sound (on)", game.menuItems[3]);
        choose(4);
        waitFor("Sound (off)", () -> game.menuItems[3].equals("Sound (off)"));
        waitFor("the music stopped", () -> game.players[0].getState() != Player.STARTED);
        press(Canvas.KEY_NUM5);
        waitFor("Sound (on)", () -> game.menuItems[3].equals("Sound (on)"));
        waitFor("the music again", () -> game.players[0].getState() == Player.STARTED);
    }
}
