/*
 * Opens each of the two text screens, states 3 and 4, from the menu and checks that key 8 scrolls
 * down and key 2 scrolls up, with neither going past an end.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextPagesTest extends Phone {

    @Test
    public void eightAndTwoScrollTheWrappedTextBetweenItsEnds() throws Exception {
        startAtMenu();
        // Menu item page - 1 leads to state page, so item 2 opens state 3 and item 3 opens state
        // 4.
        for (int page = 3; page <= 4; page++) {
            choose(page - 1);
            waitState(page);
            waitFor("the top: upper arrow hidden", () -> game.scrollLimit == 2);
            press(Canvas.KEY_NUM2);
            assertEquals(0, game.scrollOffset);
            press(Canvas.KEY_NUM8);
            waitFor("both arrows", () -> game.scrollLimit == 0);
            // Each press of 8 must raise the offset or turn scrollLimit to 8, so the loop stops on
            // the press that reaches the bottom.
            while (game.scrollLimit != 8) {
                int offset = game.scrollOffset;
                press(Canvas.KEY_NUM8);
                waitFor("a scroll", () -> game.scrollLimit == 8 || game.scrollLimit == 0 && game.scrollOffset > offset);
            }
            int bottom = game.scrollOffset;
            press(Canvas.KEY_NUM8);
            assertEquals("no scrolling past the end", bottom, game.scrollOffset);
            press(Canvas.KEY_NUM2);
            assertEquals(bottom - 8, game.scrollOffset);
            // Pound goes back to the menu, state 2, before the next page is chosen.
            press(Canvas.KEY_POUND);
            waitState(2);
        }
    }
}
