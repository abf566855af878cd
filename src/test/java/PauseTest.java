/*
 * With level 3 unlocked, checks pausing during play: pound freezes and then resumes the clock, and
 * star opens the pause menu. Its New Game item leads through the level list to a freshly loaded
 * level, and its Main Menu item lets menu item 1 resume the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest extends Phone {

    @Test
    public void poundPausesAndStarOpensThePauseMenu() throws Exception {
        startAtMenu();
        saveRecord("spaceman", "3");
        playLevel(1);
        press(Canvas.KEY_POUND);
        assertTrue(game.gamePaused);
        int pausedAt = game.levelScreen.timeLeft;
        // Over 300 ms of pause the clock must not move.
        sleep(300);
        assertEquals(pausedAt, game.levelScreen.timeLeft);
        press(Canvas.KEY_POUND);
        waitFor("the clock running again", () -> game.levelScreen.timeLeft < pausedAt);

        // New Game: the level picked on the list is the level that plays
        press(Canvas.KEY_STAR);
        assertEquals(9, game.screenState);
        choose(2);
        waitState(52);
        choose(3);
        waitPlaying();
        assertEquals(3, KnightRaid_M2.currentLevel);
        assertEquals(18, game.levelScreen.soldiersLeft);

        // Main Menu, then item 1 reads Continue2play and resumes the level where it was
        press(Canvas.KEY_STAR);
        choose(3);
        waitState(2);
        waitFor("Continue2play", () -> game.menuItems[0].equals("Continue2play"));
        int leftAt = game.levelScreen.timeLeft;
        press(Canvas.KEY_NUM5);
        // timeLeft dropping below its value at the menu shows that the same level's clock runs on
        // from where it stopped.
        waitFor("the level again", () -> KnightRaid_M2.activeScreen == 2 && game.levelScreen.timeLeft < leftAt);
        assertEquals(3, KnightRaid_M2.currentLevel);
    }
}
