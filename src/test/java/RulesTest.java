/*
 * Calls the game's helpers directly on the running MIDlet, which is started once and left at its
 * intro. The tests cover text wrapping and scrolling, parsing and sorting of the top-score record,
 * storage of level progress, the random offset, the aim-window hit test and the number of kills
 * that completes each level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running MIDlet while it shows its intro. */
public class RulesTest extends Phone {

    @BeforeClass
    public static void start() throws Exception {
        startGame(true);
    }

    static Vector wrap(String text, int maxLen) {
        Vector breaks = new Vector();
        game.wrapText(text, breaks, maxLen);
        return breaks;
    }

    @Test
    public void wrapTextBreaksAtHashThenSpacesAndEndsOnePastTheText() {
        // The final offset, 11, lies one past the 10-character text, and drawText clips it with
        // Math.min.
        assertEquals("[4, 7, 11]", wrap("ab#cd efgh", 5).toString());
        // a '#' in reach wins over a later space
        assertEquals("[7, 12]", wrap("ab cd#ef gh", 8).toString());
    }

    @Test
    public void drawTextTellsWhetherTheTextFitsOrWhichEndIsInView() {
        Graphics g = Image.createImage(176, 208).getGraphics();
        // Fourteen words wrapped at 6 need more than 112 pixels at 14 a line, so this text has to
        // scroll in the 112-pixel window.
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        Vector lines = wrap(text, 6);
        assertTrue(lines.size() * 14 > 112);
        // A short text fits the window, so drawText returns 1.
        assertEquals(1, MenuRenderer.drawText(g, wrap("short text here, two lines", 20), text, 176, 208, 5, 112, 14, 88, 52, 0, 8));
        assertEquals(2, MenuRenderer.drawText(g, lines, text, 176, 208, 5, 112, 14, 88, 52, 0, 8));
        assertEquals(0, MenuRenderer.drawText(g, lines, text, 176, 208, 5, 112, 14, 88, 52, 8, 8));
        // end is the scroll offset at which the last line's bottom meets the window's bottom; one
        // pixel short of it gives 0, and reaching it gives 8.
        int end = lines.size() * 14 - 112;
        assertEquals(0, MenuRenderer.drawText(g, lines, text, 176, 208, 5, 112, 14, 88, 52, end - 1, 8));
        assertEquals(8, MenuRenderer.drawText(g, lines, text, 176, 208, 5, 112, 14, 88, 52, end, 8));
    }

    @Test
    public void theTopScoreRecordIsReadBackSortedAndABadOneKeepsTheDefaults() {
        String[] defaults = game.playerNames.clone();
        game.parseScoreRecord("broken");
        assertArrayEquals(defaults, game.playerNames);
        // A good first pair is kept even though the rest is bad: Zoe fills slot 0, while slot 1
        // keeps its default.
        game.parseScoreRecord("Zoe@70/broken");
        assertEquals("Zoe", game.playerNames[0]);
        assertEquals(70, game.playerScores[0]);
        assertEquals(defaults[1], game.playerNames[1]);

        // Pairs are split by several different separator characters, and the six slots are filled
        // in record order without sorting.
        game.parseScoreRecord("A@60/B*50~C^40(D)30!E#20%F&40");
        assertArrayEquals(new String[] {"A", "B", "C", "D", "E", "F"}, game.playerNames);
        assertArrayEquals(new int[] {60, 50, 40, 30, 20, 40}, game.playerScores);
        game.sortScores();
        // the new tie, F in slot 5, stays below the older C
        assertArrayEquals(new String[] {"A", "B", "C", "F", "D", "E"}, game.playerNames);
        assertArrayEquals(new int[] {60, 50, 40, 40, 30, 20}, game.playerScores);
    }

    @Test
    public void levelProgressKeepsTheHigherLevelUpTo8() throws Exception {
        game.loadLevelProgress();
        assertEquals("none saved", 1, game.highestLevel);
        assertEquals(1, KnightRaid_M2.currentLevel);
        // Each row is the current level, the highest level, and the level expected in the store:
        // the larger of the first two, so 5 over 3 and 5 over 2.
        int[][] currentHighestSaved = {{5, 3, 5}, {2, 5, 5}, {8, 8, 8}};
        for (int[] c : currentHighestSaved) {
            KnightRaid_M2.currentLevel = c[0];
            game.highestLevel = c[1];
            game.saveLevelProgress();
            assertEquals("" + c[2], readRecord("spaceman"));
            game.loadLevelProgress();
            assertEquals(c[2], game.highestLevel);
        }
        KnightRaid_M2.currentLevel = 9;
        game.saveLevelProgress();
        assertNull("past 8 nothing is written", readRecord("spaceman"));
    }

    @Test
    public void randomInRangeNeverRepeatsAnOffset() {
        // last starts at -1, outside 0..9, so the first draw is never flagged as a repeat.
        int last = -1;
        for (int i = 0; i < 2000; i++) {
            int r = game.randomInRange(0, 9);
            assertTrue(r >= 0 && r <= 9);
            assertNotEquals(last, r);
            last = r;
        }
    }

    @Test
    public void aLivingSoldierIsHitOnlyInsideTheAimWindow() {
        // Resetting level 1 fills soldierPositions; every soldier is then moved to x = -100 so
        // that only soldier 3 can be under the aim.
        KnightRaid_M2.currentLevel = 1;
        game.levelScreen.resetLevel();
        int[][] soldiers = game.soldierPositions;
        for (int[] soldier : soldiers) soldier[0] = -100;
        // The aim window is x 83..91 and y 91..99, four pixels either side of (87, 95). Its
        // corners pass, and one pixel beyond any edge fails.
        int[][] inside = {{83, 91}, {91, 99}, {87, 95}};
        int[][] outside = {{82, 95}, {92, 95}, {87, 90}, {87, 100}};
        for (int[] at : inside) {
            soldiers[3][0] = at[0];
            soldiers[3][1] = at[1];
            game.levelScreen.checkHover();
            assertTrue(game.levelScreen.onTarget && game.levelScreen.killedIndex == 3);
        }
        for (int[] at : outside) {
            soldiers[3][0] = at[0];
            soldiers[3][1] = at[1];
            game.levelScreen.checkHover();
            assertFalse(game.levelScreen.onTarget);
        }
        soldiers[3][0] = 87;
        soldiers[3][1] = 95;
        // Setting column 2 to 1 marks the soldier as fallen, the same value shootSoldier waits
        // for.
        soldiers[3][2] = 1;
        game.levelScreen.checkHover();
        assertFalse("a fallen soldier", game.levelScreen.onTarget);
    }

    @Test
    public void aLevelIsCompleteWhenAllAreDownTwiceOnLevel7And10HitsOnLevel8() throws Exception {
        Graphics g = Image.createImage(176, 208).getGraphics();
        KnightRaid_M2.LevelScreen level = game.levelScreen;
        // as the level's loading screen loads it
        level.blastImage = Image.createImage("/blast.png");
        for (int n = 1; n <= 8; n++) {
            KnightRaid_M2.currentLevel = n;
            level.resetLevel();
            // Level 8 has no soldier paths and ends after 10 blasts, level 7 needs each soldier
            // down twice, and the others need each soldier down once.
            int soldiers = n < 8 ? game.soldierPaths[n - 1].length : 0;
            int kills = n < 7 ? soldiers : n == 7 ? 2 * soldiers : 10;
            KnightRaid_M2.totalScore = 0;
            for (int k = 0; k < kills; k++) {
                // totalScore stays 0 until the kill that completes the level, and only then is
                // kills times 50 added.
                assertEquals("level " + n + " not complete yet", 0, KnightRaid_M2.totalScore);
                // killedIndex picks the soldier the blast fells; the modulo wraps so that level
                // 7's second round hits each soldier again.
                if (n < 8) level.killedIndex = k % soldiers;
                // one blast is five frames
                for (int frame = 0; frame < 5; frame++) level.drawDeath(g, 87, 95);
                assertEquals(k + 1, level.soldiersKilled);
            }
            assertEquals("level " + n, kills * 50, KnightRaid_M2.totalScore);
            if (n < 8) assertEquals(0, level.soldiersLeft);
        }
    }
}
