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
    }
}
