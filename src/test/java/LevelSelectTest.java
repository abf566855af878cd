/*
 * With level 3 saved as reached, checks the level list: a lock is drawn beside level 4, key 8
 * stops at the last unlocked level, key 2 stops at level 1, and picking level 3 loads it with its
 * 18 soldiers.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest extends Phone {

    @Test
    public void onlyUnlockedLevelsArePickedAndThePickedOnePlays() throws Exception {
        startAtMenu();
        saveRecord("spaceman", "3");
        choose(1);
        waitState(52);
        assertEquals(3, game.highestLevel);
        // the lock, a yellow placeholder, beside level 4 and not beside level 3
        waitFor("the lock on level 4", () -> pixel(93, 30 + 3 * 20 + 5) == 0xffff00);
        // The same spot one row up shows another colour, so the lock marks level 4 and not level
        // 3.
        assertEquals(0x990000, pixel(93, 30 + 2 * 20 + 5));
        for (int i = 0; i < 4; i++) press(Canvas.KEY_NUM8);
        assertEquals(3, game.menuIndex);
        for (int i = 0; i < 4; i++) press(Canvas.KEY_NUM2);
        assertEquals(1, game.menuIndex);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        waitFor("the loading bar", () -> game.levelPhase == 0 && KnightRaid_M2.activeScreen == 2);
        waitFor("level 3 playing", () -> game.levelPhase == 1);
        assertEquals(3, KnightRaid_M2.currentLevel);
        assertEquals(18, game.levelScreen.soldiersLeft);
    }
}
