/*
 * Shoots one soldier on level 1 and lets the clock run out, then checks the score of 50 and the
 * game-over screen. Choosing No at the submit prompt and cancelling the name form must leave the
 * next game starting from a score of 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest extends Phone {

    @Test
    public void theClockRunningOutEndsTheGameWith50AKill() throws Exception {
        startAtMenu();
        playLevel(1);
        shootSoldier(0);
        runOutOfTime();
        assertEquals(50, KnightRaid_M2.totalScore);
        assertEquals(1, KnightRaid_M2.activeScreen);
        press(Canvas.KEY_NUM5);
        waitState(14);

        // the next game starts from a score of 0
        press(Canvas.KEY_POUND);
        waitShowing(KnightRaid_M2.NameEntryForm.class);
        command("Cancel");
        waitState(2);
        playLevel(1);
        assertEquals(0, KnightRaid_M2.totalScore);
    }
}
