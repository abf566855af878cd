import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HallOfFameTest extends Phone {

    @Test
    public void starFetchesTheTopScoresIntoAListWithBack() throws Exception {
        startAtMenu();
        // Amy is sent first but listed second, so the list's order comes from the scores and not
        // from the order they arrived in.
        callServer("SubmitScore.asp?game=RavanKhallas&name=Amy&score=120&series=60");
        callServer("SubmitScore.asp?game=RavanKhallas&name=Zed&score=500&series=60");
        choose(6);
        waitState(6);
        waitFor("the notice page drawn", () -> game.scrollLimit != 0);
        press(Canvas.KEY_STAR);
        waitShowing(KnightRaid_M2.HallOfFameForm.class);
        waitFor("the scores", () -> formText().startsWith("Top 10 scores"));
        assertEquals("Top 10 scores\n1. Zed - 500\n2. Amy - 120\n", formText());
        command("Back");
        assertEquals(2, game.screenState);
        waitShowing(KnightRaid_M2.GameCanvas.class);
    }
}
