/*
 * Starts a run at level 8 from a saved record and hits the boss ten times. It then checks the
 * victory phase, a total of 500, and that key 5 leads to state 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WinTest extends Phone {

    @Test
    public void tenHitsOnTheBossWinAndLeadToTheSubmitPrompt() throws Exception {
        startAtMenu();
        saveRecord("spaceman", "8");
        // level 8 as the first level of the run
        playLevel(8);
        assertTrue(game.levelScreen.timeLeft <= 5000);
        KnightRaid_M2.LevelScreen level = game.levelScreen;
        for (int hit = 1; hit <= 10; hit++) {
            // The lambda below needs an effectively final copy of hit.
            int hits = hit;
            // The aim point follows the boss each try, and the wait lasts until this hit is
            // counted and the blast is over.
            shoot(() -> level.ravanX + 40, () -> level.ravanY + 30, () -> level.soldiersKilled == hits && !level.blasting);
        }
        waitFor("the victory screen", () -> game.levelPhase == 2);
        assertEquals(500, KnightRaid_M2.totalScore);
        press(Canvas.KEY_NUM5);
        waitState(14);
    }
}
