/*
 * Shoots all six soldiers of level 1 one by one, each kill worth 50, so the level completes at
 * 300. Pressing 5 then starts level 2 with 12 soldiers and its clock running, and saves 2 as the
 * level reached in the spaceman store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayLevelTest extends Phone {

    @Test
    public void shootingEverySoldierCompletesTheLevelAnd5PlaysTheNextAndSavesIt() throws Exception {
        startAtMenu();
        playLevel(1);
        assertEquals(6, game.levelScreen.soldiersLeft);
        for (int s = 0; s < 6; s++) {
            shootSoldier(s);
            assertEquals(5 - s, game.levelScreen.soldiersLeft);
        }
        waitFor("level complete", () -> game.levelPhase == 2);
        assertEquals(300, KnightRaid_M2.totalScore);
        press(Canvas.KEY_NUM5);
        assertEquals(2, KnightRaid_M2.currentLevel);
        assertEquals(1, game.levelPhase);
        assertEquals(12, game.levelScreen.soldiersLeft);
        assertEquals("2", readRecord("spaceman"));
        assertTrue(game.levelScreen.timeLeft > 0);
    }
}
