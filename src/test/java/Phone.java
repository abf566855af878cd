import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Starts KnightRaid_M2 as the emulator does, headless, and works it as a player does: keys on its
 * canvas, soft commands on its forms. Each test class runs in a JVM of its own.
 */
abstract class Phone {

    static KnightRaid_M2 game;
    static int port;

    /** Starts the score stand-in (offline: nothing listens), then the MIDlet; waits for the intro. */
    static void startGame(boolean online) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        if (online) ScoreServer.main(new String[] {"" + port});
        File jad = File.createTempFile("knightraid", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Knight Raid\nMIDlet-Vendor: Gamesoft Ltd.\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Knight Raid, , KnightRaid_M2\nScore-Server: 127.0.0.1:" + port + "\n");
        out.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "KnightRaid_M2"});
        waitForIntro();
    }

    /** Starts the game with the score stand-in and opens the main menu. */
    static void startAtMenu() throws Exception {
        startGame(true);
        press(Canvas.KEY_NUM5);
        waitState(2);
    }

    /** Start on the emulator's suite list, as after an Exit. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForIntro();
    }

    static void waitForIntro() {
        game = (KnightRaid_M2) MIDletBridge.getCurrentMIDlet();
        waitFor("the intro", () -> game.screenState == 1 && game.introPhase == 5);
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(2);
        }
    }

    /**
     * Waits until the timer tick has taken the game to state and handled the key that led there,
     * then for two frames more, as a player sees a screen before the next key.
     */
    static void waitState(int state) {
        waitFor("state " + state, () -> game.screenState == state && game.actionPending == 0);
        sleep(150);
    }

    static void waitShowing(Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(showing()));
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        game.gameCanvas.keyPressed(key);
        game.gameCanvas.keyReleased(key);
    }

    /** Moves the pointer down to item (1-based) and presses 5. */
    static void choose(int item) {
        for (int i = 0; game.menuIndex != item; i++) {
            if (i > 8) fail("no item " + item + " in state " + game.screenState);
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
    }

    /** From the main menu: Start, pick level, and wait until it plays. */
    static void playLevel(int level) {
        choose(1);
        waitState(52);
        choose(level);
        waitPlaying();
    }

    /** Waits until a level is painted in play with its clock running. */
    static void waitPlaying() {
        waitFor("a level playing", () -> KnightRaid_M2.activeScreen == 2 && game.levelPhase == 1 && game.returnState == 1 && game.levelScreen.timeLeft > 0);
    }

    /** Holds key for one frame of scrolling, seen as a change of watched. */
    static void step(int key, IntSupplier watched) {
        int before = watched.getAsInt();
        long end = System.currentTimeMillis() + 30000;
        while (watched.getAsInt() == before) {
            if (System.currentTimeMillis() > end) fail("no scroll by key " + key);
            // the first frames of a shot reset the scroll key, so it is pressed again
            game.gameCanvas.keyPressed(key);
            sleep(20);
        }
        game.gameCanvas.keyReleased(key);
    }

    /** Scrolls the target's (x, y) into the aim window and shoots, until hit holds. */
    static void shoot(IntSupplier x, IntSupplier y, BooleanSupplier hit) {
        KnightRaid_M2.LevelScreen level = game.levelScreen;
        long end = System.currentTimeMillis() + 30000;
        while (!hit.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no hit");
            int dx = x.getAsInt() - 87, dy = y.getAsInt() - 95;
            if (Math.abs(dx) > 3) step(dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, () -> level.fortX);
            else if (Math.abs(dy) > 3) step(dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, () -> level.fortY);
            else if (!level.shooting && !level.blasting) press(Canvas.KEY_NUM5);
            else sleep(5);
        }
    }

    /** Shoots soldier s of the running level until it is down. */
    static void shootSoldier(int s) {
        int[][] soldiers = game.soldierPositions;
        shoot(() -> soldiers[s][0], () -> soldiers[s][1], () -> soldiers[s][2] == 1 && !game.levelScreen.blasting);
    }

    /** Ends the running level by its clock: the game's own countdown, shortened. */
    static void runOutOfTime() {
        game.levelScreen.timeLeft = 3;
        waitState(11);
    }

    /** From the menu: plays level 1, shoots kills soldiers, runs out of time, then 5 on game over. */
    static void playToSubmitPrompt(int kills) {
        playLevel(1);
        for (int s = 0; s < kills; s++) shootSoldier(s);
        runOutOfTime();
        press(Canvas.KEY_NUM5);
        waitState(14);
    }

    /** Types name into the name form and presses OK. */
    static void enterName(String name) {
        waitShowing(KnightRaid_M2.NameEntryForm.class);
        game.nameField.setString(name);
        command("OK");
    }

    /** Presses the soft command with this label on the form showing now. */
    static void command(String label) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        fail("no command " + label);
    }

    /** Calls the score stand-in as another player's phone would, and returns its answer. */
    static String callServer(String call) throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + port + "/wapsite/" + call).openStream();
        String answer = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return answer;
    }

    /** The text of the form showing now, its items joined. */
    static String formText() {
        Form form = (Form) showing();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** A pixel of the emulator's screen as it was last painted, 0xRRGGBB. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    static Object showing() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void saveRecord(String store, String text) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, true);
        records.addRecord(text.getBytes(), 0, text.length());
        records.closeRecordStore();
    }

    /** Record 1 of store, or null when the store is empty. */
    static String readRecord(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, true);
        String text = records.getNumRecords() == 0 ? null : new String(records.getRecord(1));
        records.closeRecordStore();
        return text;
    }
}
