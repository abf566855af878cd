/*
 * Checks menu movement: 2 and 4 move up, 8 and 6 move down, up from item 1 wraps to item 8 and
 * down from 8 wraps to 1. The pointer image is redrawn beside each chosen row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest extends Phone {

    @Test
    public void keysMoveThePointerAndWrap() throws Exception {
        startAtMenu();
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM4};
        int[] items = {8, 1, 2, 1, 8};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(items[i], game.menuIndex);
            // the pointer, a white placeholder, stands right of the row's text
            int row = 30 + (items[i] - 1) * 20;
            waitFor("the pointer on item " + items[i], () -> pixel(143, row + 5) == 0xffffff);
        }
        assertEquals("Start2play", game.menuItems[0]);
    }
}
