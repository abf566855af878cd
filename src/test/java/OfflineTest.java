/*
 * Runs the game with no score server listening and checks both failures. A Hall of Fame fetch
 * shows its form and then falls back to the main menu canvas. A score submission shows Connection
 * Failed, retries on Try Again and returns to the menu on Cancel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Hall of Fame and the submission with no score server to reach. */
public class OfflineTest extends Phone {

    @BeforeClass
    public static void startOffline() throws Exception {
        // One startup serves both tests, and each test ends at the main menu so the other can
        // begin from there.
        startGame(false);
        press(Canvas.KEY_NUM5);
        waitState(2);
    }

    @Test
    public void aFailedFetchReturnsToTheMenu() throws Exception {
        choose(6);
        waitState(6);
        press(Canvas.KEY_STAR);
        waitShowing(KnightRaid_M2.HallOfFameForm.class);
        waitShowing(KnightRaid_M2.GameCanvas.class);
        waitState(2);
        // The pause shows that the failed fetch does not move the game off the menu later.
        sleep(300);
        assertEquals(2, game.screenState);
    }

    @Test
    public void aFailedSubmissionOffersTryAgainAndCancel() throws Exception {
        playToSubmitPrompt(0);
        press(Canvas.KEY_STAR);
        enterName("Max");
        waitShowing(KnightRaid_M2.SubmitScoreForm.class);
        command("OK");
        waitFor("Connection Failed", () -> formText().equals("Connection Failed\n"));
        command("Try Again");
        assertTrue(formText().endsWith("Submiting your score please wait..."));
        waitFor("Connection Failed again", () -> formText().equals("Connection Failed\n"));
        command("Cancel");
        assertEquals(2, game.screenState);
        waitShowing(KnightRaid_M2.GameCanvas.class);
    }
}
