import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SubmitYesTest extends Phone {

    @Test
    public void yesTakesANameSavesItAndSendsTheScore() throws Exception {
        startAtMenu();
        playToSubmitPrompt(1);
        press(Canvas.KEY_STAR);
        waitShowing(KnightRaid_M2.NameEntryForm.class);
        command("OK");
        assertTrue("an empty name is ignored", showing() instanceof KnightRaid_M2.NameEntryForm);
        enterName("Ann B+=");
        waitShowing(KnightRaid_M2.SubmitScoreForm.class);
        assertTrue(ScoreStorage.load().startsWith("Ann B+=@50/"));
        command("OK");
        waitState(2);
        waitShowing(KnightRaid_M2.GameCanvas.class);
        assertEquals("Ann_B+=~~50", callServer("ShowScore.asp?game=RavanKhallas&series=60&top=10"));
    }
}
