import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet owns all shared state as plain fields; the canvas, both screens and the forms are
 * inner classes that read and write these fields directly, so a value set in one of them is
 * usually acted on by another on a later tick or paint.
 */
public class KnightRaid_M2 extends MIDlet {

    /**
     * Used to switch the current displayable between the game canvas and the three forms; every
     * form returns by setting gameCanvas current again.
     */
    Display display;
    /**
     * The one Canvas shown during play and menus; it forwards paint and keys to menuScreen or
     * levelScreen by activeScreen.
     */
    GameCanvas gameCanvas;
    MenuScreen menuScreen;
    LevelScreen levelScreen;
    /**
     * Created by NameEntryForm when the player chose to submit, and ticked by GameCanvas.tick
     * while screenState is 15.
     */
    SubmitScoreForm submitForm;
    /**
     * Created when the star key is pressed on the hall-of-fame info page, and ticked by
     * GameCanvas.tick while screenState is 16.
     */
    HallOfFameForm hallForm;

    /**
     * Reset to 0 when a pause menu opens or play resumes, then counted up by each unpaused level
     * paint and held at 2.
     */
    public int pauseTicks;
    /**
     * Toggled by the pound or matching soft key during play; while true, LevelScreen.paint draws
     * only the banner, so the timer, scrolling and shots stand still.
     */
    public boolean gamePaused;
    /**
     * Set true when the player accepts the submit prompt with the star key and false when
     * declining with pound; NameEntryForm reads it to decide whether to open SubmitScoreForm after
     * saving.
     */
    public boolean qualifiesForHallOfFame;
    /**
     * scoreRecord is the serialized score table written to and read from ScoreStorage; playerName
     * is the last name confirmed in NameEntryForm.
     */
    String scoreRecord, tempName, playerName;
    /**
     * Six name slots kept parallel to playerScores; slots 0 to 4 are the ranked table shown on the
     * top-score page and slot 5 receives the newest score before sorting.
     */
    String playerNames[];
    int[] playerScores;
    /**
     * Scratch values for sortScores: the swap buffer and the count of swaps in the current pass.
     */
    public int tempScore, swapCount;
    /**
     * Rebuilt each time a name is asked for; its constructor also replaces nameField, so nameField
     * always belongs to the newest form.
     */
    public NameEntryForm nameForm;
    public TextField nameField;

    /**
     * Three parallel arrays indexed by sound number, filled together by initSounds from soundFiles
     * and soundTypes; index 0 is the MIDI tune the menus loop, 1 and 2 are WAV effects.
     */
    Player[] players;
    InputStream[] soundStreams;
    VolumeControl[] volumeControls;

    /**
     * MIME types passed to Manager.createPlayer, in the same order as soundFiles.
     */
    String[] soundTypes;
    String[] soundFiles;

    /**
     * Rewritten every menu tick from soundToggle, so assigning it elsewhere only lasts until the
     * next tick.
     */
    boolean soundOn;
    /**
     * Range 0 to 10; initSounds multiplies it by 10 for VolumeControl, whose scale is 0 to 100, so
     * the default 5 gives 50.
     */
    int volumeLevel;

    /**
     * Opened and closed inside each load or save call; it is not held open between calls.
     */
    RecordStore levelStore;
    /**
     * highestLevel limits how far the level list can be scrolled and which entries are drawn
     * locked; only loadLevelProgress raises it. startLevel is the level forced by the very first
     * fire press.
     */
    int highestLevel, startLevel;

    /**
     * Holds up to two records read from the level store, indexed by record ID minus one; only slot
     * 0 is parsed.
     */
    String[] savedRecords;

    /**
     * Lets the game-over screen save level progress only on the first game over of a run, even
     * though that screen is painted every tick.
     */
    boolean firstGameOver;
    /**
     * The constructor sets 10 and resetLevel and selectLevel set 0, so the value 10 marks that no
     * fire press has been handled yet.
     */
    int firstFireMark;
    /**
     * startApp can be called again after pauseApp; this flag keeps the timer and score loading
     * from being set up twice.
     */
    boolean started;
    /**
     * 1 means a select key is waiting; MenuScreen.tick acts on it only once introPhase is 5 and
     * normally clears it back to 0.
     */
    int actionPending;

    /**
     * The outer constructor finally leaves 176 by 204; the GameCanvas constructor sets 208 first
     * and is overridden.
     */
    int screenWidth, screenHeight;
    /**
     * screenCount counts ticks, and screenCount % 4 makes the joystick hint blink on three ticks
     * out of four; introTicks counts intro frames.
     */
    int screenCount, introTicks;
    /**
     * Layout values set by initLayout for the scrolling text pages and their arrows.
     */
    int menuTop, itemSpacingTotal, cursorY, itemHeight;
    int itemStep, menuStartY, scrollOffset;
    /**
     * Shared frame counter wrapped to 0 after 1000, advanced by MenuScreen.tick or
     * LevelScreen.tickAnim; it paces soldier walk frames, the light effect and the level-8
     * direction changes.
     */
    int animTick;
    /**
     * 0 means sound on and 1 off; MenuScreen.tick derives soundOn and the menu label from it on
     * every tick.
     */
    byte soundToggle;
    /**
     * Menu state: 0 loading, 1 intro, 2 main menu, 3 to 7 info pages, 8 exit, 9 pause menu, 10
     * hand-off to the level, 11 game over, 14 submit prompt, 15 submit form, 16 hall-of-fame form,
     * 52 level select.
     */
    byte screenState;
    /**
     * Step counter for the loading screen and a wait counter for state 13; a byte, which is enough
     * since loading stops after 21 steps.
     */
    byte stateTicks;
    /**
     * Set to 5 once the intro has been drawn; MenuScreen.tick ignores actionPending until then.
     */
    byte introPhase;
    /**
     * returnState is 1 while a game can be resumed (every unpaused level paint sets it) and 0
     * otherwise; menuIndex is the 1-based highlighted entry of whichever list is shown.
     */
    byte returnState, menuIndex, itemHeightScaled;
    /**
     * Result of MenuRenderer.drawText for the current page: 1, 2 and 8 each hide arrows in paint
     * and block scrolling in keyPressed.
     */
    byte scrollLimit;
    /**
     * Flipped by the 0 key; while true, moveCursor ignores vertical cursor moves.
     */
    boolean helpVisible;

    // For level complete or game over
    int gameOverFlag;

    /**
     * One entry per info page, read by moveCursor; with value 1 and itemHeight 20 the integer
     * division there always yields 0.
     */
    int[] itemRows;
    /**
     * helpTexts feed the info pages: '#' marks a forced line break for wrapText and is turned into
     * a space afterwards. The other arrays are the labels of the main menu, the level list and the
     * pause menu.
     */
    public String[] helpTexts, menuItems, levelNames, pauseMenuItems;

    /**
     * Each Vector receives Integer end offsets of the wrapped lines of one help text;
     * MenuRenderer.drawText reads them together with that text.
     */
    public Vector storyBreaks;
    public Vector controlsBreaks;
    public Vector aboutBreaks;
    public Vector hallOfFameBreaks;

    /**
     * Set true by resetIntro and the constructors, cleared on the game-over screen.
     */
    public boolean introPlaying;

    /**
     * Static score carried across levels; set to 0 when a level is started from the level list and
     * raised by 50 per kill at level end or timeout.
     */
    public static int totalScore;
    /**
     * 1-based level number; 0 only until loadLevelProgress or a level choice sets it. Levels 1 to
     * 7 use soldierPaths[currentLevel - 1], level 8 uses the single moving target.
     */
    public static int currentLevel = 0;

    /**
     * Images are loaded lazily where they are first drawn and set back to null when a screen no
     * longer needs them, so they are reloaded on return.
     */
    Image loadingImage, introImage, introTypo, joystickImage;
    Image arrowRight, lowerArrow, upperArrow, arrowFire, loadingBowLeft, loadingBowRight;
    public Image arrowUp, pointer, arrowUpFocus, lockIcon;

    /**
     * Created in loading step 6; every text on the menu, level and HUD screens is drawn through
     * it, so nothing that draws text may run before that step.
     */
    public static FontRenderer fontRenderer;

    /**
     * Intro background, intro castle strip and the frame behind page titles.
     */
    Image menuBackground, introCastle, frameImage;
    Image castleImages[];
    /**
     * introFrame cycles 0 to 50 and chooses which intro picture is shown; scrollX scrolls the
     * intro background left one pixel per frame.
     */
    int introFrame, scrollX;

    /**
     * Select the credit page on the about screen: neither set shows the about text, then the down
     * key shows the first credit page and then the second.
     */
    boolean showProgrammers, showTeamCredits;

    /**
     * levelPhase is what LevelScreen.paint reads: 0 loading, 1 playing, 2 level
     * complete. The initial -100 matches no case, so only the blue backdrop is drawn until the
     * menu tick sets 0 or 1.
     */
    int levelPhase;
    static int activeScreen = 1; // 1 == menu screen, 2 == game screen
    /**
     * Source for randomInRange, which picks the level-8 direction.
     */
    Random random;
    // previous offset returned by randomInRange
    int lastOffset;
    /**
     * Per level, one row per soldier holding x, y and a dead flag, in world coordinates before any
     * scrolling. It is only read: resetLevel copies the rows for levels 1 to 7, and levels 4 to 6
     * also use the template x values as patrol bounds. There are seven levels here; level 8 has no
     * row set.
     */
    public final int[][][] soldierPaths;
    /**
     * Live copy of the current level's soldiers; scrolling shifts x and y, patrols move x, and
     * column 2 is 0 for a living soldier and 1 for one that is down. It starts empty until
     * resetLevel fills it.
     */
    int[][] soldierPositions = new int[0][];

    /**
     * Builds the default data and the screens; graphics, sounds and saved data are loaded later,
     * by startApp and the loading screen.
     */
    public KnightRaid_M2() {

        // Placeholder score table used until parseScoreRecord overwrites it with saved data.
        playerNames = new String[] {"Allen", "Weaver", "Sachs", "Rickman ", "Enrico", "Fern"};
        playerScores = new int[] {0, 0, 0, 0, 0, 0};
        // Creating the form here also creates nameField before any other code touches it.
        nameForm = new NameEntryForm();
        players = new Player[3];
        soundStreams = new InputStream[3];
        volumeControls = new VolumeControl[3];
        soundTypes = new String[] {"audio/midi", "audio/x-wav", "audio/x-wav"};
        soundFiles = new String[] {"/sound/Intro.mid", "/sound/BowRelease.wav", "/sound/SoldiersKilled.wav"};
        soundOn = true;
        volumeLevel = 5;
        highestLevel = 1;
        startLevel = 1;
        savedRecords = new String[2];
        firstGameOver = true;
        // The value 10 makes the first fire press in the menu go through selectLevel.
        firstFireMark = 10;
        started = false;
        soundToggle = 0;
        itemRows = new int[] {1, 1, 1, 1, 1, 1};
        // Index 0 is the story, 1 the controls, 4 the hall-of-fame note and 5 the about text; 2
        // and 3 are empty and are never wrapped.
        helpTexts = new String[] {"As the legendary Scottish hero Strongheart, you have been appointed by the King of Scotland to vanquish his evil enemy Ironfist. But this will not be easy as the enemy leader has garrisoned himself in his castle and is guarded by his numerous minions. Use your superb accuracy, and lightning reflexes to quickly eliminate all opposition and vanquish the ultimate menace to the kingdom. Time is running out!!",
                "Destroy Ironfist and his guards in the stipulated time. #  Press 4 / LEFT to move the cursor Left Press 6 / RIGHT to move the cursor Right Press 2 / UP to move the cursor Up Press 8 / DOWN to move the cursor Down Press 5 / Fire to Attack Press Right Soft Key to Pause the game Press Left Soft Key for Menu Options # Press Right Soft Key - Pause. # Press Left Soft Key - Menuu",
                "", "",
                "List of top 10 players and their score. Downloading data may take some time.# This functionality is available only with compatible handsets & operator networks.",
                "Copyright \u00a9 Gamesoft Ltd. For any enquiries, send an email to games# @gamesoft.example  Visit us at www.gamesoft.example"};

        // Order matches menuIndex 1 to 8 in MenuScreen.tick; entries 0 and 3 are relabelled on
        // every tick.
        menuItems = new String[] {"Star2tplay", "Game2play", "How2play", "Sound on", "Top Score", "Hall of Fame", "About", "Exit"};

        // menuIndex 1 to 8 on the level list becomes currentLevel directly.
        levelNames = new String[] {"level 1", "level 2", "level 3", "level 4", "level 5", "level 6", "level 7", "level 8"};

        // Order matches menuIndex 1 to 3 in the pause-menu branch of MenuScreen.tick: resume, new
        // game, main menu.
        pauseMenuItems = new String[] {"Continue2play", "New Game", "Main Menu"};
        storyBreaks = new Vector();
        controlsBreaks = new Vector();
        aboutBreaks = new Vector();
        hallOfFameBreaks = new Vector();
        introPlaying = true;
        castleImages = new Image[6];
        introFrame = 0;
        scrollX = 0;
        // -100 matches no levelPhase case, so nothing but the backdrop is drawn until the menu
        // tick picks 0 or 1.
        levelPhase = -100;
        random = new Random();
        // Levels 5 and 6 repeat the first twelve rows of level 4, so the same six patrol pairs
        // appear there; level 7 equals level 6.
        soldierPaths = new int[][][] {
                // Level 1
                {
                        {92, 221, 0},
                        {178, 199, 0},
                        {225, 221, 0},
                        {347, 200, 0},
                        {427, 226, 0},
                        {528, 204, 0}},
                // Level 2
                {
                        {92, 221, 0},
                        {115, 131, 0},
                        {172, 135, 0},
                        {196, 201, 0},
                        {240, 130, 0},
                        {255, 221, 0},
                        {338, 130, 0},
                        {329, 199, 0},
                        {371, 228, 0},
                        {457, 226, 0},
                        {528, 204, 0},
                        {541, 130, 0}},
                // Level 3
                {
                        {115, 131, 0},
                        {160, 97, 0},
                        {202, 130, 0},
                        {153, 130, 0},
                        {338, 130, 0},
                        {397, 104, 0},
                        {442, 130, 0},
                        {485, 97, 0},
                        {519, 130, 0},
                        {530, 204, 0},
                        {457, 226, 0},
                        {399, 199, 0},
                        {363, 228, 0},
                        {329, 199, 0},
                        {264, 202, 0},
                        {232, 235, 0},
                        {203, 201, 0},
                        {153, 221, 0}},
                // Level 4
                {
                        {230, 130, 0},
                        {270, 130, 0},
                        {340, 129, 0},
                        {440, 129, 0},
                        {500, 130, 0},
                        {560, 129, 0},
                        {192, 206, 0},
                        {248, 206, 0},
                        {328, 205, 0},
                        {402, 205, 0},
                        {470, 201, 0},
                        {509, 201, 0},
                        {466, 239, 0},
                        {237, 246, 0}
                },
                // Level 5
                {
                        {230, 130, 0},
                        {270, 130, 0},
                        {340, 129, 0},
                        {440, 129, 0},
                        {500, 130, 0},
                        {560, 129, 0},
                        {192, 206, 0},
                        {248, 206, 0},
                        {328, 205, 0},
                        {402, 205, 0},
                        {470, 201, 0},
                        {509, 201, 0},
                        {90, 131, 0}
                },
                // Level 6
                {
                        {230, 130, 0},
                        {270, 130, 0},
                        {340, 129, 0},
                        {440, 129, 0},
                        {500, 130, 0},
                        {560, 129, 0},
                        {192, 206, 0},
                        {248, 206, 0},
                        {328, 205, 0},
                        {402, 205, 0},
                        {470, 201, 0},
                        {509, 201, 0},
                        {90, 131, 0},
                        {160, 97, 0},
                        {485, 97, 0},
                        {298, 106, 0},
                        {235, 242, 0},
                        {461, 238, 0}
                },
                // Level 7
                {
                        {230, 130, 0},
                        {270, 130, 0},
                        {340, 129, 0},
                        {440, 129, 0},
                        {500, 130, 0},
                        {560, 129, 0},
                        {192, 206, 0},
                        {248, 206, 0},
                        {328, 205, 0},
                        {402, 205, 0},
                        {470, 201, 0},
                        {509, 201, 0},
                        {90, 131, 0},
                        {160, 97, 0},
                        {485, 97, 0},
                        {298, 106, 0},
                        {235, 242, 0},
                        {461, 238, 0}
                }
        };
        // The screens are created after the data above, since their constructors read shared
        // fields such as currentLevel.
        gameCanvas = new GameCanvas();
        menuScreen = new MenuScreen();
        levelScreen = new LevelScreen();
        // Full-screen mode hides the title and command area, so soft keys arrive through
        // keyPressed as key codes.
        gameCanvas.setFullScreenMode(true);
        display = Display.getDisplay(this);
        screenWidth = 176;
        // These assignments run after the GameCanvas constructor and replace the height it set.
        screenHeight = 204;
    }

    /**
     * Drawing routines narrow the clip to one sprite frame; this restores the full screen clip for
     * what follows.
     */
    public void clipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns a value between s and t inclusive when s <= t, avoiding the offset used on the
     * previous call. Example with s 0 and t 9: temp is 9 and a is 0 to 9; if a repeats a previous
     * 6 it becomes 6 + 3 = 9, which is >= t, so it drops to 9 - 4 = 5 and the result is 5.
     */
    public int randomInRange(int s, int t) {
        // get a number between s and t
        int temp = t - s;
        // Equal bounds return at once and leave lastOffset unchanged.
        if (temp == 0)
            return t;
        // The remainder lies strictly between -(temp + 1) and temp + 1, so its absolute value is 0
        // to temp.
        int a = Math.abs(random.nextInt() % (temp + 1));
        // A repeated offset is shifted by a third of the range and pulled back by half the range
        // if that overshoots, so the same value does not come twice in a row.
        if (a == lastOffset) {
            a += temp / 3;
            if (a <= 0)
                a += temp / 2;
            else if (a >= t)
                a -= temp / 2;
        }
        lastOffset = a;
        // a is normally non-negative here, giving s + a.
        return ((a < 0) ? (s - a) : (s + a));
    }

    /**
     * Reads every record of the level store into savedRecords, then parses the first one as
     * currentLevel and copies it to highestLevel. A missing record gives level 1 and a stored 0
     * gives highestLevel 1. Failures are printed and leave the fields with their earlier values.
     */
    public void loadLevelProgress() {
        try {
            // Passing true creates the store when it does not exist yet, so an empty store yields
            // zero records and the level-1 default.
            levelStore = RecordStore.openRecordStore("spaceman", true);

            byte[] record = new byte[1];
            int recordID = 1;
            int numRecords = levelStore.getNumRecords();
            // Read any saved records into the saved records strings
            while (recordID <= numRecords) {
                // The read buffer only grows: it is replaced when a record is larger than the
                // current buffer.
                if (levelStore.getRecordSize(recordID) > record.length) {
                    record = new byte[levelStore.getRecordSize(recordID)];
                }

                int dataLength = levelStore.getRecord(recordID, record, 0);
                // Record IDs start at 1 and savedRecords at 0, hence the minus one; the array has
                // two slots, and saveLevelProgress writes just one record.
                savedRecords[recordID - 1] = new String(record, 0, dataLength);
                recordID++;
            }
            levelStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("exception is here1");
        }

        // Only the first record is used; a non-numeric value throws before currentLevel is
        // assigned.
        try {
            if (savedRecords[0] != null) {
                currentLevel = Integer.parseInt(savedRecords[0]);
            } else {
                currentLevel = 1;
            }
            // The level list unlocks up to the saved level, so after a save of 3 levels 1 to 3 can
            // be chosen.
            highestLevel = currentLevel;

            if (highestLevel == 0) {
                highestLevel = 1;
            }
        } catch (Exception e) {
            System.out.println("exception is here");
        }
    }

    /**
     * Called on exit, on the first game over of a run and each time a completed level is left. It
     * replaces the store with a single record holding the level to unlock, as decimal text.
     * Example: currentLevel 3 and highestLevel 2 store "3"; currentLevel 2 and highestLevel 5
     * store "5". highestLevel itself is not changed here.
     */
    public void saveLevelProgress() {
        try {
            // Deleting and recreating leaves exactly one record with ID 1, the one
            // loadLevelProgress reads. The delete is skipped when no store exists at all.
            if (RecordStore.listRecordStores() != null)
                RecordStore.deleteRecordStore("spaceman");

            // Reopening with create set gives a fresh, empty store, so the record added next gets
            // ID 1.
            levelStore = RecordStore.openRecordStore("spaceman", true);

            byte[] record;

            // Writes the larger of currentLevel and highestLevel when it is at most 8. If neither
            // branch applies the store stays empty, and loadLevelProgress then falls back to
            // level 1.
            if (currentLevel > highestLevel && currentLevel <= 8) {
                // Write out the save level
                record = Integer.toString(currentLevel).getBytes();
                levelStore.addRecord(record, 0, record.length);
                System.out.println("Level into RMS: " + currentLevel);
            } else if (currentLevel <= highestLevel && highestLevel <= 8) {
                record = Integer.toString(highestLevel).getBytes();
                levelStore.addRecord(record, 0, record.length);
                System.out.println("Curr Level into RMS: " + highestLevel);
            }
            // Only RecordStoreException is caught, so the store is closed on the normal path
            // alone.
            levelStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by LevelScreen.paint when the time runs out. Painting returns to the menu on the
     * game-over page, and clearing returnState makes the menu offer a new game; gameOverFlag 1
     * relabels the first menu entry.
     */
    public void showGameOver() {
        gameOverFlag = 1;
        returnState = 0;
        screenState = 11;
        activeScreen = 1;
    }

    /**
     * Runs once: loads the saved score table, starts the tick timer and shows the canvas. The
     * timer task runs on the Timer's own thread and starts at once, every 60 ms.
     */
    public void startApp() {
        if (!started) {
            screenState = 0;
            stateTicks = 0;
            actionPending = 0;
            soundToggle = 0;
            menuIndex = 1;
            // Whatever parseScoreRecord cannot read leaves the defaults from the constructor in
            // the remaining slots.
            scoreRecord = ScoreStorage.load();
            parseScoreRecord(scoreRecord);
            // Each tick advances one frame of the current screen and asks for a repaint, so game
            // speed depends on this 60 ms period.
            TimerTask tickTask = new TimerTask() { public void run() { gameCanvas.tick(); } };
            Timer t = new Timer();
            t.schedule(tickTask, 0, 60);
            // Painting starts in screenState 0, the loading screen.
            display.setCurrent(gameCanvas);
            started = true;
        }
    }

    public void pauseApp() {
    }

    /**
     * Leaving the MIDlet always saves the reached level first.
     */
    public void destroyApp(boolean unconditional) {
        saveLevelProgress();
    }

    /**
     * Example with maxLen 20 and "abc def ghi jkl mno pqr stu" (27 characters): no '#' is found,
     * the last space within the first 21 characters is at 19, the rest becomes "pqr stu " and 20
     * is stored; the rest fits, so 20 + 8 - 1 = 27 is stored. Lines are thus chars 0 to 19 and 20
     * to 26. Every text passed here is longer than maxLen, which the last branch needs because it
     * reads the previous entry.
     */
    public void wrapText(String str, Vector breaksOut, int maxLen) {
        // Wraps the string at '#' marks, or else at spaces, every maxLen characters;
        // the break positions are stored in breaksOut as Integers.
        final char WRAP_CHAR = '#';
        String temp = null;
        boolean end = false, break_with_wrapchar = true;
        int lengthID = 0, prevSubstrLen = 0, subPos;
        while (end == false) {
            // Only text longer than one line is cut; a rest that fits ends the loop below.
            if (str.length() > maxLen) {
                subPos = maxLen;
                // temp keeps maxLen + 1 characters so the character at position maxLen can be
                // tested as a break point.
                temp = str.substring(0, subPos + 1);
                if (lengthID != 0) prevSubstrLen = ((Integer) breaksOut.elementAt(lengthID - 1)).intValue();
                // First choice is a '#' within reach; position 0 is never tested because the
                // pre-decrement stops at 0 and switches to space breaking.
                while (temp.charAt(subPos) != WRAP_CHAR && break_with_wrapchar == true) {
                    if (--subPos <= 0) {
                        subPos = maxLen;
                        break_with_wrapchar = false;
                    }
                }
                // Without a '#' the cut is at the last space; a chunk with no space at all is cut
                // hard at maxLen.
                while (temp.charAt(subPos) != ' ' && break_with_wrapchar == false) {
                    if (--subPos <= 0) {
                        subPos = maxLen;
                        break;
                    }
                }
                // The character at the cut ('#' or space) is dropped from the rest.
                str = str.substring(subPos + 1, str.length());
                // Offsets are cumulative: each new one adds the chunk length to the previous
                // entry, with one more for a '#' break, which also skips the space after the mark.
                if (lengthID == 0) {
                    if (break_with_wrapchar == true)
                        breaksOut.addElement(new Integer(subPos + 2));
                    else
                        breaksOut.addElement(new Integer(subPos + 1));
                } else {
                    if (break_with_wrapchar == true)
                        breaksOut.addElement(new Integer(prevSubstrLen + subPos + 2));
                    else
                        breaksOut.addElement(new Integer(prevSubstrLen + subPos + 1));
                }
            } else {
                // The last entry is the end of the remaining text less the space appended below.
                prevSubstrLen = ((Integer) breaksOut.elementAt(lengthID - 1)).intValue();
                breaksOut.addElement(new Integer(prevSubstrLen + str.length() - 1));
                end = true;
                breaksOut.trimToSize();
            }
            // Leading spaces of the rest are removed and one space is appended, so every later
            // chunk ends in a space the scan can find.
            str = str.trim();
            str = str.concat(" ");

            lengthID++;
            break_with_wrapchar = true;
        }
    }

    /**
     * way 2 adds amount to scrollOffset, which is how the info pages scroll (keyPressed passes
     * plus or minus itemStep). way 1 moves cursorY unless help is shown and snaps it to the bottom
     * when it meets the top mark.
     */
    public void moveCursor(int way, int amount) {
        switch (way) {
            case 1:
                if (!helpVisible) {
                    cursorY += amount;
                    if (screenState != 6) {
                        // With itemRows 1 and itemHeight 20 the middle term is 0, so the test is
                        // cursorY + 10 == 5 + 14 + 5, which holds at cursorY 14; cursorY then
                        // becomes 204 - 30 = 174. screenState must be at least 3 for the index to
                        // be valid.
                        if (cursorY + itemRows[screenState - 3] / itemHeight * itemHeightScaled + 10 == menuTop + itemHeightScaled + 5) {
                            cursorY = screenHeight - 30;
                            return;
                        }
                        break;
                    }
                    if (cursorY + itemRows[2] / itemHeight * itemHeightScaled + 10 == menuTop + itemHeightScaled + 5) {
                        cursorY = screenHeight - 30;
                        return;
                    }
                }
                break;

            case 2:
                // Not bounded here; callers check scrollLimit before scrolling.
                scrollOffset += amount;
                break;
        }
    }

    /**
     * Reads the format written by NameEntryForm:
     * name0@score0/name1*score1~name2^score2(name3)score3!name4#score4%name5&score5. Each
     * delimiter is located by its first occurrence in the whole string, so the format relies on
     * names not containing any of them.
     */
    void parseScoreRecord(String loadFile) {
        try {
            // A null or malformed string throws at the first failing field; slots already assigned
            // keep their new values and the later ones keep the defaults.
            playerNames[0] = loadFile.substring(0, loadFile.indexOf('@'));
            playerScores[0] = Integer.parseInt(loadFile.substring(loadFile.indexOf('@') + 1, loadFile.indexOf('/')));
            playerNames[1] = loadFile.substring(loadFile.indexOf('/') + 1, loadFile.indexOf('*'));
            playerScores[1] = Integer.parseInt(loadFile.substring(loadFile.indexOf('*') + 1, loadFile.indexOf('~')));
            playerNames[2] = loadFile.substring(loadFile.indexOf('~') + 1, loadFile.indexOf('^'));
            playerScores[2] = Integer.parseInt(loadFile.substring(loadFile.indexOf('^') + 1, loadFile.indexOf('(')));
            playerNames[3] = loadFile.substring(loadFile.indexOf('(') + 1, loadFile.indexOf(')'));
            playerScores[3] = Integer.parseInt(loadFile.substring(loadFile.indexOf(')') + 1, loadFile.indexOf('!')));
            playerNames[4] = loadFile.substring(loadFile.indexOf('!') + 1, loadFile.indexOf('#'));
            playerScores[4] = Integer.parseInt(loadFile.substring(loadFile.indexOf('#') + 1, loadFile.indexOf('%')));
            playerNames[5] = loadFile.substring(loadFile.indexOf('%') + 1, loadFile.indexOf('&'));
            // The last score runs to the end of the string, as nothing follows it.
            playerScores[5] = Integer.parseInt(loadFile.substring(loadFile.indexOf('&') + 1, loadFile.length()));
        } catch (Exception e) {
            System.out.println("Here is an exception in reading Game settings" + e);
        }
    }

    /**
     * Bubble sort in descending order that moves each name with its score and stops after a pass
     * with no swap. Example: [50,40,30,0,0,45] takes four passes, 45 rising one place per pass, to
     * reach [50,45,40,30,0,0], and the fifth pass swaps nothing.
     */
    public void sortScores() {
        for (int j = 0; j < playerScores.length; j++) {
            swapCount = 0;
            for (int i = 0; i < playerScores.length - j - 1; i++) {
                // Strict comparison keeps equal scores in their current order, so a new score in
                // slot 5 that ties an old one ranks below it.
                if (playerScores[i] < playerScores[i + 1]) {
                    tempScore = playerScores[i];
                    tempName = playerNames[i];
                    playerScores[i] = playerScores[i + 1];
                    playerNames[i] = playerNames[i + 1];
                    playerScores[i + 1] = tempScore;
                    playerNames[i + 1] = tempName;
                    swapCount++;
                }
            }

            // A pass without swaps proves the table sorted, so the remaining passes are skipped.
            if (swapCount == 0)
                return;
        }
    }

    /**
     * Restarts the intro flag and the step counter that the loading and wait states use.
     */
    public void resetIntro() {
        introPlaying = true;
        stateTicks = 0;
    }

    /**
     * Sets the text-page layout and wraps the four help texts; it must run only once, since
     * wrapText appends to the Vectors. The loading screen calls it on leaving state 0, which
     * happens once. itemSpacingTotal works out to 14 * 8 = 112.
     */
    public void initLayout() {
        menuTop = 5;
        itemHeightScaled = 14;
        menuStartY = menuTop + 22;
        scrollOffset = 0;
        scrollLimit = 0;
        cursorY = menuStartY;
        itemHeight = 20;
        itemStep = 8;
        itemSpacingTotal = itemHeightScaled * itemStep;
        // Wrapping at 20 characters per line matches how MenuRenderer.drawText reads these
        // offsets.
        wrapText(helpTexts[0], storyBreaks, itemHeight);
        wrapText(helpTexts[1], controlsBreaks, itemHeight);
        wrapText(helpTexts[4], hallOfFameBreaks, itemHeight);
        wrapText(helpTexts[5], aboutBreaks, itemHeight);
        // '#' becomes a space only after wrapping, and replace keeps the length, so the stored
        // offsets still point to the same characters.
        for (int i = 0; i < helpTexts.length; i++) {
            helpTexts[i] = helpTexts[i].replace('#', ' ');
        }
    }

    /**
     * Creates, realizes and prefetches the three players so playSound can start them without
     * loading delay, and sets each volume from volumeLevel. An exception stops the loop, leaving
     * later players null; playSound catches the resulting failure.
     */
    public void initSounds() {
        try {
            for (int i = 0; i < players.length; i++) {
                soundStreams[i] = getClass().getResourceAsStream(soundFiles[i]);
                players[i] = Manager.createPlayer(soundStreams[i], soundTypes[i]);
                System.out.println("sound initiali" + i);
                players[i].realize();
                players[i].prefetch();
                volumeControls[i] = (VolumeControl) players[i].getControl("VolumeControl");
                // volumeLevel 5 gives 50 on the 0 to 100 scale.
                volumeControls[i].setLevel(volumeLevel * 10);
            }
        } catch (Exception e) {
            System.out.println("error in intsnd=" + e.toString());
        }
    }

    /**
     * Starts player i only when sound is on; failures, including a player that was never created,
     * are printed and ignored. The menu calls this for index 0 on every painted frame while sound
     * is on.
     */
    public void playSound(int i) {
        try {
            if (soundOn) {
                players[i].start();
            }
        } catch (Exception e) {
            System.out.println("error in playsnd=" + e.toString() + "snd no=" + i);
        }
    }

    /**
     * arrow is an angle: 0 and 180 draw the right-pointing and fire arrows shifted down by xOffs /
     * 2, 270 draws the upper arrow shifted left by xOffs / 2, and 90 the lower arrow unshifted.
     * Any other value draws nothing. Anchor 20 is TOP | LEFT.
     */
    public void drawArrow(Graphics g, int x, int y, int xOffs, int arrow) {
        switch (arrow) {
            case 0:
                g.drawImage(arrowRight, x, y + xOffs / 2, 20);
                break;
            case 90:
                g.drawImage(lowerArrow, x, y, 20);
                break;
            case 180:
                g.drawImage(arrowFire, x, y + xOffs / 2, 20);
                break;
            case 270:
                g.drawImage(upperArrow, x - xOffs / 2, y, 20);
                break;
        }
    }

    /**
     * The only Canvas; it holds no state of its own and routes by activeScreen, with 1 for the
     * menu screen and 2 for the level.
     */
    final class GameCanvas extends Canvas {
        public GameCanvas() {
            // These sizes are overwritten by the outer constructor right after this object is
            // created.
            screenWidth = 176;
            screenHeight = 208;
        }

        /**
         * activeScreen is changed by menu and level code between paints, so the next paint already
         * goes to the new screen.
         */
        public void paint(Graphics g) {
            switch (activeScreen) {
                case 1:
                    menuScreen.paintScreen(g);
                    break;
                case 2:
                    levelScreen.paint(g);
                    break;
            }
        }

        /**
         * Key presses go to the screen being painted; with activeScreen 2 the menu never sees
         * them.
         */
        public void keyPressed(int keyCode) {
            switch (activeScreen) {
                case 1:
                    menuScreen.keyPressed(keyCode);
                    break;
                case 2:
                    levelScreen.keyPressed(keyCode);
                    break;
            }
        }

        /**
         * Only the level reacts to releases, which stop scrolling.
         */
        public void keyReleased(int keyCode) {
            switch (activeScreen) {
                case 1:
                    break;
                case 2:
                    levelScreen.keyReleased(keyCode);
                    break;
            }
        }

        /**
         * Called from the Timer thread every 60 ms. In state 10 the level is running and only its
         * animation counter advances; states 15 and 16 drive the countdowns of the open forms; all
         * other states run the menu logic, which consumes actionPending.
         */
        public void tick() {
            if (screenState == 10) {
                levelScreen.tickAnim();
                screenCount++;
            } else if (screenState == 15) {
                submitForm.tick();
            } else if (screenState == 16) {
                hallForm.tick();
            } else {
                menuScreen.tick();
                screenCount++;
            }
            // Asks for a paint of whichever screen activeScreen selects; the canvas is not shown
            // while a form is current.
            repaint();
        }
    }

    /**
     * Paints and updates every screen except the level itself, choosing by screenState; keyPressed
     * records input and tick applies pending selections.
     */
    final class MenuScreen {
        /**
         * Draws one intro frame and advances the animation by one. The background is drawn twice
         * side by side and scrolled left one pixel per call, and introFrame picks one of three
         * pictures within its 0 to 50 cycle. Anchor 20 is TOP | LEFT and 36 BOTTOM | LEFT.
         */
        public void drawIntro(Graphics g) {
            try {
                // Loads any intro image that is missing; they are nulled when the main menu is
                // shown, so coming back to the intro reloads them. Load errors are ignored.
                if (menuBackground == null) menuBackground = Image.createImage("/menubg.png");
                if (introCastle == null) introCastle = Image.createImage("/introcastle.png");
                if (castleImages[0] == null) castleImages[0] = Image.createImage("/cl01.png");
                if (castleImages[1] == null) castleImages[1] = Image.createImage("/cl02.png");
                if (castleImages[2] == null) castleImages[2] = Image.createImage("/cl03.png");
                if (castleImages[3] == null) castleImages[3] = Image.createImage("/cl04.png");
                if (castleImages[4] == null) castleImages[4] = Image.createImage("/cl05.png");
                if (castleImages[5] == null) castleImages[5] = Image.createImage("/cl06.png");
            } catch (Exception e) {
            }

            // Frames 31 to 32 and 44 to 45 flash a second picture: in the intro states it shows
            // only the castle strip shifted by -374.
            if (introFrame > 30 && introFrame < 33 || introFrame > 43 && introFrame < 46) {
                if (screenState != 2 && screenState != 11 && screenState != 1) {
                    g.drawImage(menuBackground, scrollX, 0, 20);
                    g.drawImage(menuBackground, scrollX + menuBackground.getWidth(), 0, 20);
                    g.drawImage(introCastle, -187, screenHeight, 36);
                } else {
                    g.drawImage(introCastle, -374, screenHeight, 36);
                }
            } else {
                // Default frame: the scrolling background and the castle strip shifted by -187.
                g.drawImage(menuBackground, scrollX, 0, 20);
                g.drawImage(menuBackground, scrollX + menuBackground.getWidth(), 0, 20);
                g.drawImage(introCastle, -187, screenHeight, 36);
                // Frames 22 to 23, 27 to 28 and 41 to 43 add the unshifted strip and the six
                // castle sprites, placed relative to scrollX so they move with the background.
                if (introFrame > 21 && introFrame < 24 || introFrame > 26 && introFrame < 29 || introFrame > 40 && introFrame <= 43) {
                    g.drawImage(introCastle, 0, screenHeight, 36);
                    g.drawImage(castleImages[0], scrollX + 19, 68, 20);
                    g.drawImage(castleImages[1], scrollX + 145, 83, 20);
                    g.drawImage(castleImages[2], scrollX + 311, 93, 20);
                    g.drawImage(castleImages[3], scrollX + 302, 7, 20);
                    g.drawImage(castleImages[4], scrollX + 187, 19, 20);
                    g.drawImage(castleImages[5], scrollX + 323, 42, 20);
                }
            }
            // scrollX is reduced by the image width once it reaches minus that width, so the two
            // copies always cover the screen without a gap.
            scrollX--;
            introFrame++;
            if (scrollX <= -menuBackground.getWidth()) {
                scrollX = scrollX + menuBackground.getWidth();
            }
            // introFrame runs 0 to 50 and starts over, so the flashes repeat every 51 frames.
            if (introFrame > 50) {
                introFrame = 0;
            }
        }

        /**
         * Paints the current menu state. Music is handled first on every frame after loading:
         * playSound(0) while sound is on, otherwise player 0 is stopped. Some states also change
         * state here, such as the loading end, the hand-off to the level and exit.
         */
        public void paintScreen(Graphics g) {
            try {
                if (screenState > 0) {
                    if (soundOn) {
                        playSound(0);
                    } else {
                        try {
                            players[0].stop();
                        } catch (Exception e) {
                            System.out.println("error in stopping 0");
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("error in playing=" + e.toString());
            }

            // Cases not listed (12, 15, 16) draw nothing from this method.
            switch (screenState) {
                // Loading screen: one resource step per painted frame, with a bar that grows 6
                // pixels per frame. After more than 20 frames, resetIntro and initLayout run and
                // the intro state begins.
                case 0:
                    try {
                        // Steps: 3 joystick hint, 5 menu arrows, 6 font renderer and title frame,
                        // 8 lock icon, 10 sounds; other values load nothing, which spreads the
                        // work across frames.
                        switch (stateTicks) {
                            case 3:
                                if (joystickImage == null) joystickImage = Image.createImage("/joystick.png");
                                System.out.println("creating 3");
                                break;
                            case 5:
                                if (arrowUp == null) arrowUp = Image.createImage("/menuarrow01.png");
                                if (pointer == null) pointer = Image.createImage("/menuarrow02.png");
                                if (arrowUpFocus == null) arrowUpFocus = Image.createImage("/menuarrow02_4f.png");
                                break;
                            case 6:
                                // From this step on, text drawing is possible; nothing before it
                                // draws text.
                                fontRenderer = new FontRenderer();
                                if (frameImage == null) frameImage = Image.createImage("/frame.png");
                                break;
                            case 8:
                                if (lockIcon == null) lockIcon = Image.createImage("/lock.png");
                                break;
                            case 10:
                                // Creating the players happens here, before any state that calls
                                // playSound(0).
                                initSounds();
                                System.out.println(" count=" + stateTicks);
                                break;
                            default:
                                break;
                        }
                        // The counter also advances on frames that load nothing, so every step
                        // index is reached.
                        stateTicks++;
                    } catch (Exception e) {
                        g.setColor(255, 255, 255);
                        g.drawString("error in creating" + e.toString(), 50, 80, 20);
                        System.out.println("error in img crtin count=" + stateTicks);
                    }

                    g.setColor(255, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    actionPending = 0;
                    try {
                        if (loadingImage == null) loadingImage = Image.createImage("/loading.png");
                        if (loadingBowLeft == null) loadingBowLeft = Image.createImage("/loadingbow01.png");
                        if (loadingBowRight == null) loadingBowRight = Image.createImage("/loadingbow02.png");
                    } catch (Exception e) {
                    }
                    g.drawImage(loadingImage, 0, 0, 20);
                    g.drawImage(loadingBowLeft, screenWidth / 2 - 62, 185, 20);
                    // The clip reveals the second bow image from the left, 6 pixels per step, for
                    // example 60 pixels after ten steps.
                    g.setClip(screenWidth / 2 - 62, 190, stateTicks * 6, 19);
                    g.drawImage(loadingBowRight, screenWidth / 2 - 62, 185, 20);
                    // At stateTicks 21 the loading ends; setting stateTicks back to 0 makes this
                    // branch run only once.
                    if (stateTicks > 20) {
                        resetIntro();
                        initLayout();
                        screenState = 1;
                        stateTicks = 0;
                        introPhase = 0;
                        if (introImage == null) {
                            return;
                        }
                    }
                    break;
                // Intro: frees the loading image, draws the animated background, title and
                // blinking joystick hint, then sets introPhase 5 so the next select press opens
                // the main menu.
                case 1:
                    loadingImage = null;
                    introTicks++;
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawIntro(g);
                    try {
                        if (introImage == null) introImage = Image.createImage("/intro.png");
                        if (introTypo == null) introTypo = Image.createImage("/introtypo.png");
                    } catch (Exception e) {
                    }
                    g.drawImage(introTypo, screenWidth / 2, 0, 17);
                    g.drawImage(introImage, screenWidth / 2, screenHeight, 33);
                    // screenCount % 4 != 0 shows the hint on three ticks out of four.
                    if (screenCount % 4 != 0) g.drawImage(joystickImage, screenWidth / 4, screenHeight - 1, 36);
                    introPhase = 5;
                    break;
                // Main menu: releases the intro images, preloads the arrows used by the text pages
                // and draws the menu list with the entry at menuIndex highlighted.
                case 2:
                    introImage = null;
                    introTypo = null;
                    menuBackground = null;
                    introCastle = null;
                    castleImages[0] = null;
                    castleImages[1] = null;
                    castleImages[2] = null;
                    castleImages[3] = null;
                    castleImages[4] = null;
                    castleImages[5] = null;
                    try {
                        if (arrowRight == null) arrowRight = Image.createImage("/arrow.png");
                        if (upperArrow == null) upperArrow = Image.createImage("/arrow_90.png");
                        if (lowerArrow == null) lowerArrow = Image.createImage("/arrow_270.png");
                        if (arrowFire == null) arrowFire = Image.createImage("/arrow_f.png");
                    } catch (Exception e) {
                    }
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // MenuRenderer draws the list centred at x screenWidth / 2 from y 30 using the
                    // three arrow images.
                    MenuRenderer.drawMenu(g, menuItems, screenWidth / 2, 30, menuIndex, arrowUp, pointer, arrowUpFocus);
                    break;
                // Story page: title from menuItems[screenState - 2], wrapped story text scrolled
                // by scrollOffset, and up/down arrows as scrollLimit allows.
                case 3:
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(frameImage, screenWidth / 2, 8, 17);
                    fontRenderer.drawString(g, menuItems[screenState - 2], screenWidth / 2, 20, 20, false);
                    // drawText returns the scroll code stored in scrollLimit, which keyPressed
                    // uses to block scrolling.
                    scrollLimit = MenuRenderer.drawText(g, storyBreaks, helpTexts[0], screenWidth, screenHeight, menuTop,
                            itemSpacingTotal, itemHeightScaled, 96, cursorY + 25, scrollOffset, itemStep);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // scrollLimit from drawText: 1 hides both arrows, 2 the upper one, 8 the
                    // lower one.
                    if (scrollLimit != 1) {
                        // The upper arrow is drawn at y 5 + 2 * 14 + 2 = 35 and the lower one at
                        // 27 + 28 + 112 = 167.
                        if (scrollLimit != 2)
                            drawArrow(g, screenWidth / 2, menuTop + 2 * itemHeightScaled + 2, 6, 270);
                        if (scrollLimit != 8)
                            drawArrow(g, screenWidth / 2, menuStartY + 2 * itemHeightScaled + itemSpacingTotal, 6, 90);
                    }
                    // Anchor 21 is TOP | RIGHT, so the label ends 20 pixels from the right edge;
                    // pound or the matching soft key goes back.
                    fontRenderer.drawString(g, "BACK", screenWidth - 20, 175, 21, false);
                    break;
                // Controls page, built like the story page but from the controls text and its
                // break offsets.
                case 4:
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(frameImage, screenWidth / 2, 8, 17);
                    fontRenderer.drawString(g, menuItems[screenState - 2], screenWidth / 2, 20, 20, false);
                    scrollLimit = MenuRenderer.drawText(g, controlsBreaks, helpTexts[1], screenWidth, screenHeight, menuTop,
                            itemSpacingTotal, itemHeightScaled, 98, cursorY + 25, scrollOffset, itemStep);
                    fontRenderer.drawString(g, "BACK", screenWidth - 20, 175, 21, false);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (scrollLimit != 1) {
                        if (scrollLimit != 2)
                            drawArrow(g, screenWidth / 2, menuTop + 2 * itemHeightScaled + 2, 6, 270);
                        if (scrollLimit != 8)
                            drawArrow(g, screenWidth / 2, menuStartY + 2 * itemHeightScaled + itemSpacingTotal, 6, 90);
                    }
                    break;
                // Top-score page: header, column titles and the first five ranked rows; slot 5 is
                // not shown.
                case 5:
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(frameImage, screenWidth / 2, 8, 17);
                    fontRenderer.drawString(g, "Top Score", screenWidth / 2, 20, 20, false);
                    fontRenderer.drawString(g, "Copyright", screenWidth / 2, screenHeight - 35 - 12, 20, false);
                    fontRenderer.drawString(g, "Gamesoft", screenWidth / 2, screenHeight - 25 - 12, 20, false);
                    fontRenderer.drawString(g, "Name", 60, 40, 20, false);
                    fontRenderer.drawString(g, "Score", 130, 40, 20, false);
                    // Rows are drawn at y 60 + 20 * rank, from 60 down to 140.
                    for (int hiScore = 0; hiScore < playerScores.length - 1; hiScore++) {
                        fontRenderer.drawString(g, "  " + (hiScore + 1), 20, (hiScore * 20) + 60, 20);
                        fontRenderer.drawString(g, "  " + playerNames[hiScore], 60, (hiScore * 20) + 60, 20);
                        fontRenderer.drawString(g, "  " + playerScores[hiScore], 130, (hiScore * 20) + 60, 20);
                    }
                    fontRenderer.drawString(g, "BACK", screenWidth - 20, 178, 21, false);
                    break;

                // Hall-of-fame info page: the star key opens the online list and pound returns to
                // the menu.
                case 6:
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(frameImage, screenWidth / 2, 8, 17);
                    // Uses screenState - 1 here, giving menuItems[5], the hall-of-fame label.
                    fontRenderer.drawString(g, menuItems[screenState - 1], screenWidth / 2, 20, 20, false);

                    scrollLimit = MenuRenderer.drawText(g, hallOfFameBreaks, helpTexts[4], screenWidth, screenHeight, menuTop,
                            itemSpacingTotal, itemHeightScaled, 98, cursorY + 25, scrollOffset, itemStep);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (scrollLimit != 1) {
                        if (scrollLimit != 2)
                            drawArrow(g, screenWidth / 2, menuTop + 2 * itemHeightScaled + 2, 6, 270);
                        if (scrollLimit != 8)
                            drawArrow(g, screenWidth / 2, menuStartY + 2 * itemHeightScaled + itemSpacingTotal, 6, 90);
                    }
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    fontRenderer.drawString(g, "BACK", screenWidth - 20, 175, 21, false);
                    // Anchor 17 is TOP | HCENTER; this label sits over the star key, which opens
                    // the online list.
                    fontRenderer.drawString(g, "Continue", 20, 175, 17, false);
                    break;
                // About page with two credit pages: the down key moves from the about text to the
                // first credit page and then the second, and the up key goes back.
                case 7:
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(frameImage, screenWidth / 2, 8, 17);

                    // Role titles and names alternate 10 pixels apart, with 30 pixels between
                    // roles, all offset from cursorY.
                    if (showProgrammers) {
                        g.setColor(255, 255, 255);
                        fontRenderer.drawString(g, "Programming", screenWidth / 2, cursorY + 25, 20);
                        fontRenderer.drawString(g, "Ilustrations", screenWidth / 2, cursorY + 55, 20);
                        fontRenderer.drawString(g, "Concept Writer", screenWidth / 2, cursorY + 85, 20);
                        fontRenderer.drawString(g, "Quality Assurance", screenWidth / 2, cursorY + 115, 20);
                        fontRenderer.drawString(g, "Sam Ray", screenWidth / 2, cursorY + 35, 20);
                        fontRenderer.drawString(g, "Lee Park", screenWidth / 2, cursorY + 65, 20);
                        fontRenderer.drawString(g, "Kim Hale", screenWidth / 2, cursorY + 95, 20);
                        fontRenderer.drawString(g, "Max Dunn", screenWidth / 2, cursorY + 125, 20);
                        fontRenderer.drawString(g, "Credits", screenWidth / 2, 20, 20, false);
                        if (scrollLimit != 2) {
                            drawArrow(g, screenWidth / 2, menuTop + 1 * itemHeightScaled + 2 + 19, 6, 270);
                        }
                        if (scrollLimit != 8)
                            drawArrow(g, screenWidth / 2, menuStartY + itemSpacingTotal + 25, 6, 90);

                    } else if (showTeamCredits) {
                        fontRenderer.drawString(g, "Team Leader", screenWidth / 2, cursorY + 25, 20);
                        fontRenderer.drawString(g, "Game Producer", screenWidth / 2, cursorY + 55, 20);
                        fontRenderer.drawString(g, "Art Director", screenWidth / 2, cursorY + 85, 20);
                        fontRenderer.drawString(g, "Creative Head", screenWidth / 2, cursorY + 115, 20);
                        fontRenderer.drawString(g, "Ann Bell", screenWidth / 2, cursorY + 35, 20);
                        fontRenderer.drawString(g, "Ray Cole", screenWidth / 2, cursorY + 65, 20);
                        fontRenderer.drawString(g, "Eva Lind", screenWidth / 2, cursorY + 95, 20);
                        fontRenderer.drawString(g, "Tom Wade", screenWidth / 2, cursorY + 125, 20);
                        fontRenderer.drawString(g, "Credits", screenWidth / 2, 20, 20, false);
                        if (scrollLimit != 2)
                            drawArrow(g, screenWidth / 2, menuTop + 1 * itemHeightScaled + 2 + 19, 6, 270);

                    } else {
                        // The about text is wrapped like the help pages; only a down arrow is
                        // offered, pointing to the credit pages.
                        fontRenderer.drawString(g, menuItems[6], screenWidth / 2, 20, 20, false);
                        scrollLimit = MenuRenderer.drawText(g, aboutBreaks, helpTexts[5], screenWidth, screenHeight, menuTop,
                                itemSpacingTotal, itemHeightScaled, (screenWidth / 2) + 10, cursorY + 25, scrollOffset, itemStep);

                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        fontRenderer.drawString(g, "Midlet Name", screenWidth / 2, (screenHeight / 2) + 42, 20);
                        fontRenderer.drawString(g, "Knight Raid", screenWidth / 2, (screenHeight / 2) + 52, 20);

                        if (scrollLimit != 8)
                            drawArrow(g, screenWidth / 2, menuStartY + itemSpacingTotal + 29, 6, 90);
                    }
                    fontRenderer.drawString(g, "BACK", screenWidth - 20, 175, 21, false);
                    break;
                // Exit state: progress is saved before the MIDlet tells the platform it is
                // finished.
                case 8:
                    destroyApp(false);
                    notifyDestroyed();
                    break;
                // Pause menu, reached from the level with the star key or matching soft key while
                // a game is running.
                case 9:
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    MenuRenderer.drawMenu(g, pauseMenuItems, screenWidth / 2, 30, menuIndex, arrowUp, pointer, arrowUpFocus);
                    break;
                // Hand-off to the level: resets the pause counters, clears the game-over flag,
                // stops the menu music and sets activeScreen 2. screenState stays 10, so
                // GameCanvas.tick keeps advancing the level animation.
                case 10:
                    pauseTicks = 0;
                    gamePaused = false;

                    if (gameOverFlag == 1)
                        gameOverFlag = 0;

                    try {
                        players[0].stop();
                    } catch (Exception e) {
                        System.out.println("error in intro snd stopping" + e.toString());
                    }

                    // From the next paint on, the level draws the screen and receives keys.
                    activeScreen = 2;
                    break;
                // Game-over page; a select key moves on to the submit prompt through
                // MenuScreen.tick.
                case 11:
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    fontRenderer.drawString(g, "You tried your", screenWidth / 2, screenHeight / 2 - 68, 20, false);
                    fontRenderer.drawString(g, "best.. but it ", screenWidth / 2, screenHeight / 2 - 58, 20, false);
                    fontRenderer.drawString(g, "was not enough.", screenWidth / 2, screenHeight / 2 - 48, 20, false);
                    fontRenderer.drawString(g, "For the love of", screenWidth / 2, screenHeight / 2 - 38, 20, false);
                    fontRenderer.drawString(g, "the kingdom, don't", screenWidth / 2, screenHeight / 2 - 28, 20, false);
                    fontRenderer.drawString(g, "give up now!!", screenWidth / 2, screenHeight / 2 - 18, 20, false);

                    fontRenderer.drawString(g, "GAME OVER", screenWidth / 2, screenHeight / 2 + 18, 20, false);
                    if (screenCount % 4 != 0) g.drawImage(joystickImage, screenWidth / 4, screenHeight - 1, 36);
                    if (introPlaying) {
                        introPlaying = false;
                    }
                    // This page is repainted every tick, so the flag keeps the save to one per
                    // run.
                    if (firstGameOver) {
                        firstGameOver = false;
                        saveLevelProgress();
                    }
                    break;

                // Draws nothing; MenuScreen.tick leaves it for the level once stateTicks reaches
                // 20.
                case 13:
                    break;

                // Submit prompt after a game: star accepts and asks for a name, pound checks
                // whether the score enters the local table.
                case 14:
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    fontRenderer.drawString(g, "Wanna compete with", screenWidth / 2, 60, 20);
                    fontRenderer.drawString(g, "other gamers? Submit", screenWidth / 2, 75, 20);
                    fontRenderer.drawString(g, "your score now...", screenWidth / 2, 90, 20);
                    fontRenderer.drawString(g, "(Note: This functionality is", screenWidth / 2, 105, 20);
                    fontRenderer.drawString(g, "available  only with", screenWidth / 2, 120, 20);
                    fontRenderer.drawString(g, "compatible handsets &", screenWidth / 2, 135, 20);
                    fontRenderer.drawString(g, "operator networks.", screenWidth / 2, 150, 20);
                    g.setColor(255, 255, 255);
                    // Anchor 20 is TOP | LEFT and 24 TOP | RIGHT, placing the labels at opposite
                    // corners over the two choices.
                    g.drawString("Yes(*)", 11, 180, 20);
                    g.drawString("No(#)", (screenWidth - 11), 180, 24);
                    break;

                // Level list: entries beyond highestLevel are drawn with the lock icon and cannot
                // be reached with the keys.
                case 52:
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(153, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    MenuRenderer.drawLevelMenu(g, levelNames, (screenWidth / 2) - 30, 30, menuIndex, arrowUp, pointer, highestLevel, lockIcon, arrowUpFocus);
                    break;
            }
        }

        /**
         * Runs every tick outside the level and the forms. It applies a pending select once the
         * intro has been seen, then refreshes the sound label, soundOn and the first menu entry
         * from the current flags.
         */
        public void tick() {
            animTick++;
            if (animTick > 1000) animTick = 0;
            // introPhase 5 is set by the intro paint, so a press during loading waits until the
            // intro has been drawn.
            if (actionPending == 1 && introPhase == 5) {
                switch (screenState) {
                    case 1:
                        screenState = 2;
                        actionPending = 0;
                        break;
                    case 2:
                        helpVisible = false;
                        scrollOffset = 0;
                        scrollLimit = 0;
                        switch (menuIndex) {
                            case 1:
                                // returnState 0 means no game to resume: progress is reloaded so
                                // the list shows the right unlocked levels. returnState 1 resumes
                                // the running level through state 10.
                                if (returnState == 0) {
                                    loadLevelProgress();
                                    screenState = 52;
                                } else if (returnState == 1) {
                                    screenState = 10;
                                }
                                menuIndex = 1;
                                actionPending = 0;
                                cursorY = menuStartY;
                                break;
                            case 2:
                                screenState = 3;
                                actionPending = 0;
                                cursorY = menuStartY;
                                break;
                            case 3:
                                screenState = 4;
                                actionPending = 0;
                                cursorY = menuStartY;
                                break;
                            case 4:
                                // Only the toggle changes here; the label and soundOn follow from
                                // it at the end of this tick.
                                if (soundToggle == 0) {
                                    soundToggle = 1;
                                    actionPending = 0;
                                    soundOn = false;
                                } else if (soundToggle == 1) {
                                    soundToggle = 0;
                                    actionPending = 0;
                                    soundOn = true;
                                }
                                break;
                            case 5:
                                screenState = 5;
                                actionPending = 0;
                                cursorY = menuStartY;
                                break;
                            case 6:
                                screenState = 6;
                                actionPending = 0;
                                cursorY = menuStartY;
                                break;
                            case 7:
                                screenState = 7;
                                actionPending = 0;
                                cursorY = menuStartY;
                                break;
                            // Exit runs directly from the tick; state 8 is also handled by paint
                            // in the same way.
                            case 8:
                                // exit
                                screenState = 8;
                                destroyApp(false);
                                notifyDestroyed();
                                break;
                        }
                        break;

                    // Pause menu actions. Resume keeps the level as it was; the new-game entry
                    // marks the game over so the next level choice starts afresh; the main-menu
                    // entry keeps returnState 1, so the first menu entry offers to continue.
                    case 9:
                        switch (menuIndex) {
                            case 1:
                                screenState = 10;
                                actionPending = 0;
                                menuIndex = 1;
                                returnState = 1;
                                gameOverFlag = 0;
                                break;

                            // Loading progress here refreshes highestLevel before the level list
                            // is drawn.
                            case 2:
                                screenState = 52;
                                actionPending = 0;
                                returnState = 0;
                                gameOverFlag = 1;
                                resetIntro();
                                menuIndex = 1;
                                loadLevelProgress();
                                break;

                            case 3:
                                screenState = 2;
                                actionPending = 0;
                                menuIndex = 1;
                                returnState = 1;
                                gameOverFlag = 0;
                                break;
                        }
                        break;
                    // The outer test already guarantees actionPending is 1, so a select on the
                    // game-over page always leads to the submit prompt.
                    case 11:
                        if (actionPending == 1)
                            screenState = 14;
                        actionPending = 0;
                        cursorY = menuStartY;
                        break;
                    // States 12 and 13 lead into the level through state 10.
                    case 12:
                        screenState = 10;
                        actionPending = 0;
                        menuIndex = 1;
                        break;

                    case 13:
                        if (stateTicks >= 20) {
                            screenState = 10;
                            actionPending = 0;
                            menuIndex = 1;
                            stateTicks = 0;
                        }
                        break;
                    case 52:
                        // menuIndex 1 to 8 maps straight to the level number.
                        currentLevel = menuIndex;
                        // While a game is in progress the choice stays on the list; otherwise the
                        // chosen level starts a new game with the score at 0. resetLevel runs in
                        // both cases, with currentLevel taken from menuIndex.
                        if (gameOverFlag != 1 && returnState == 1) {
                            screenState = 52;
                            actionPending = 0;
                            menuIndex = 1;
                        } else {
                            screenState = 10;
                            actionPending = 0;
                            menuIndex = 1;
                            resetIntro();
                            returnState = 0;
                            totalScore = 0;
                        }
                        cursorY = menuStartY;
                        // resetLevel copies the chosen level's soldiers and sets its timer;
                        // levelPhase is then set below, 0 for a fresh start so the level shows its
                        // loading screen first.
                        levelScreen.resetLevel();
                        System.out.println("level=" + currentLevel);
                        break;
                    // Any other state, such as the info pages, the top-score page or the submit
                    // prompt, goes back to the main menu on select.
                    default:
                        screenState = 2;
                        actionPending = 0;
                        cursorY = menuStartY;
                        break;
                }
            }
            // Written on every tick, so soundToggle alone decides soundOn.
            if (soundToggle == 0) {
                menuItems[3] = "Sound (on)";
                soundOn = true;
            } else {
                menuItems[3] = "Sound (off)";
                soundOn = false;
            }
            // With gameOverFlag set, levelPhase keeps its last value.
            if (gameOverFlag == 1) {
                menuItems[0] = "Play again";
            } else if (returnState == 1) {
                menuItems[0] = "Continue2play";
                // Also sets levelPhase: 1 resumes the level as it was, 0 makes LevelScreen reload it.
                levelPhase = 1;
            } else {
                menuItems[0] = "Start2play";
                levelPhase = 0;
            }
        }

        /**
         * Runs the pending select immediately instead of on the next tick, then forces the level
         * and clears the mark so this path is taken only for the first fire press.
         */
        public void selectLevel(int level) {
            tick();
            currentLevel = level;
            firstFireMark = 0;
        }

        /**
         * Records menu input: select keys set actionPending for the next tick, direction keys move
         * the highlight or scroll the text pages, and the star, pound, 0 and soft-key codes handle
         * submit, back and help.
         */
        public void keyPressed(int keyCode) {
            switch (keyCode) {
                case -20:
                case 20:
                case Canvas.KEY_NUM5:
                    // A press while one is already pending changes nothing.
                    if (actionPending == 0) {
                        actionPending = 1;
                    }
                    // firstFireMark 10 is a one-shot mark set by the constructor. The first fire
                    // press runs tick at once and then forces currentLevel to startLevel.
                    if (firstFireMark == 10) {
                        selectLevel(startLevel);
                        return;
                    }
                    break;
                case -6:
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    // Scrolling by itemStep pixels applies only to the text pages 3 to 7.
                    if (screenState > 2 && screenState < 8) {
                        // scrollLimit 1 blocks scrolling both ways and 8 blocks down, matching
                        // the arrows hidden in paint.
                        if (scrollLimit != 1 && scrollLimit != 8) {
                            moveCursor(2, itemStep);
                        }
                    }
                    // The pause menu wraps from its last entry back to 1.
                    if (screenState == 9) {
                        menuIndex++;
                        if (menuIndex > pauseMenuItems.length) {
                            menuIndex = 1;
                        }
                    }
                    // The main menu wraps from 8 to 1; breaking here keeps the later checks from
                    // running in this state.
                    if (screenState == 2) {
                        menuIndex++;
                        if (menuIndex > menuItems.length) {
                            menuIndex = 1;
                            return;
                        }
                        break;
                    }
                    // On the about page, down steps through the credit pages: about text, first
                    // credits, second credits.
                    if (screenState == 7 && !showProgrammers && !showTeamCredits) {
                        showProgrammers = true;
                        return;
                    }
                    if (screenState == 7 && showProgrammers) {
                        showTeamCredits = true;
                        showProgrammers = false;
                        return;
                    }
                    // The level list moves down only while the next level is unlocked, so it stops
                    // at highestLevel.
                    if (screenState == 52) {
                        if (menuIndex < highestLevel) {
                            menuIndex++;
                        }
                        if (menuIndex > levelNames.length) {
                            menuIndex = 1;
                            return;
                        }
                    }
                    break;
                case -5:
                // Right acts like down on the main menu only.
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    if (screenState == 2) {
                        menuIndex++;
                        if (menuIndex > menuItems.length) {
                            menuIndex = 1;
                            return;
                        }
                    }
                    break;
                case -2:
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    // Left moves the main-menu highlight up, wrapping from 1 to 8.
                    if (screenState == 2) {
                        menuIndex--;
                        if (menuIndex <= 0) {
                            menuIndex = (byte) menuItems.length;
                            return;
                        }
                    }
                    break;
                case -1:
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // Up scrolls the text pages, cycles the pause and main menus backwards, steps
                    // back through the credit pages and moves up the level list with a floor of 1.
                    if (screenState > 2 && screenState < 8) {
                        // scrollLimit 2 blocks scrolling up, matching the hidden upper arrow.
                        if (scrollLimit != 1 && scrollLimit != 2) {
                            moveCursor(2, -itemStep);
                        }
                    }
                    if (screenState == 9) {
                        menuIndex--;
                        if (menuIndex <= 0) {
                            menuIndex = (byte) pauseMenuItems.length;
                        }
                    }
                    if (screenState == 2) {
                        menuIndex--;
                        if (menuIndex <= 0) {
                            menuIndex = (byte) menuItems.length;
                        }
                    }
                    if (screenState == 7 && showProgrammers) {
                        showProgrammers = false;
                        return;
                    }
                    if (screenState == 7 && showTeamCredits) {
                        showProgrammers = true;
                        showTeamCredits = false;
                        return;
                    }
                    if (screenState == 52) {
                        menuIndex--;
                        if (menuIndex < 1) {
                            menuIndex = 1;
                            return;
                        }
                    }
                    break;
                default:
                    // Star and the matching soft key codes: open the online list from the
                    // hall-of-fame page, accept the submit prompt, or act as select elsewhere.
                    if (keyCode == Canvas.KEY_STAR || keyCode == 21 || keyCode == -21) {
                        if (screenState == 6) {
                            // ticks 1 starts the form's countdown, which shows a wait message
                            // first and fetches after nine more ticks; state 16 hands the ticks to
                            // the form.
                            hallForm = new HallOfFameForm();
                            hallForm.ticks = 1;
                            display.setCurrent(hallForm);
                            screenState = 16;
                        }
                        // Accepting the prompt always asks for a name and marks the score to be
                        // sent after saving.
                        if (screenState == 14) {
                            nameForm = new NameEntryForm();
                            display.setCurrent(nameForm);
                            qualifiesForHallOfFame = true;
                            return;
                        }
                        if (actionPending == 0) {
                            actionPending = 1;
                            return;
                        }
                        break;
                    }
                    // The 0 key toggles the help flag and does nothing else.
                    if (keyCode == Canvas.KEY_NUM0) {
                        if (helpVisible) helpVisible = false;
                        else helpVisible = true;
                        return;
                    }
                    // Only pound and the two matching soft key codes go on; other keys are
                    // ignored.
                    if (keyCode != 22 && keyCode != -22 && keyCode != Canvas.KEY_POUND) {
                        break;
                    }
                    // Back goes straight to the main menu except on the hall-of-fame page and the
                    // submit prompt, which are handled below.
                    if (screenState != 14 && screenState != 6) {
                        screenState = 2;
                    }
                    System.out.println("in softkey2 a=" + screenState);
                    if (screenState == 6) {
                        screenState = 2;
                        actionPending = 0;
                        return;
                    }
                    // Declining the prompt still asks for a name when the score beats any of the
                    // five ranked entries. Example: ranked scores 500, 400, 300, 200, 100 and
                    // total 150 beat 100, so the name form opens; a total of 100 beats none and
                    // returns to the menu.
                    if (screenState == 14) {
                        System.out.println("in no1");
                        qualifiesForHallOfFame = false;
                        playerScores[5] = totalScore;
                        // The score is placed in slot 5 before the test; NameEntryForm places it
                        // there again before sorting.
                        if (totalScore > playerScores[0] || totalScore > playerScores[1] || totalScore > playerScores[2] || totalScore > playerScores[3] || totalScore > playerScores[4]) {
                            nameForm = new NameEntryForm();
                            display.setCurrent(nameForm);
                            System.out.println("in no2");
                            return;
                        } else {
                            screenState = 2;
                            activeScreen = 1;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Draws and runs one level. Phase is chosen by levelPhase, the pause overlay by gamePaused.
     */
    final class LevelScreen {
        /**
         * Key code of the held key, read by updateScroll; -100 matches no case and means no
         * scrolling. Shots and key release set it back to -100.
         */
        int scrollDir = -100;
        /**
         * Counts loading frames: drawLoading loads resources at certain counts and starts play
         * once it passes 20.
         */
        int loadProgress = 0;
        // remaining time in frames, shown divided by 10
        int timeLeft = 0;
        /**
         * Kills on this level; on level 8 it counts hits on the single target and also sets the
         * health bar width.
         */
        int soldiersKilled = 0;
        int bgY = 0;
        /**
         * Parallax layers: clouds move 1 pixel, the castle 2 and the fort 4 per scroll step, and
         * the soldiers move with the fort layer.
         */
        int cloudX = 0, cloudY = 0, cloudSpeed = 1;
        int castleX = 0, castleY = 39, castleStep = 2;
        int fortX = 0, fortY = 82, fortStep = 4;
        Image fort01, fort02, fort03, ground01, ground01Dark, castle, cloud, lightEffect, bowImage;
        Image archerFrames[] = new Image[7], arrowImages[] = new Image[3];
        Image aimImage, aimImageHit;
        /**
         * Shot animation state: shotStep is the frame of the current shot, arrowFrame selects the
         * arrow sprite (-1 hidden) and archerFrame the archer sprite, both 1-based.
         */
        int shotStep = 0, arrowX = -100, arrowY = -100, arrowFrame = 0, archerFrame = 0;
        boolean shooting = false;
        Image soldierImage, headImage;
        /**
         * Index of the soldier under the aim, set by checkHover and used by drawDeath while the
         * blast plays.
         */
        int killedIndex = -1;
        boolean onTarget = false;
        /**
         * Walking direction of each soldier in the six patrol pairs of levels 4 to 6, one entry
         * per row of the first twelve rows.
         */
        boolean[] patrolTurned = new boolean[12];
        /**
         * Level 7 only: per soldier, 0 while never hit, then counted up each frame from 1 after a
         * kill; at 50 the soldier comes back.
         */
        int[] timeArray;
        /**
         * Soldiers still to kill, shown on the HUD; on level 7 it starts at twice the count
         * because each soldier returns once.
         */
        int soldiersLeft = 0;
        Image blastImage;
        /**
         * blastPhase is -1 before the first blast and then cycles 0 to 4 during one; blastX shifts
         * the blast strip left by 25 pixels per phase, 125 on the last, under a 23 by 25 clip.
         */
        int blastPhase = -1, blastX = -1000;
        boolean blasting = false;
        Image ravanImage = null;
        /**
         * Position and direction code of the single level-8 target: 1 to 8 move it, other values
         * leave it still.
         */
        int ravanX = 50, ravanY = 100, ravanDir = -1;
        Image clockImage;

        /**
         * Level data is set up later by resetLevel, once a level is chosen.
         */
        public LevelScreen() {
            introPlaying = true;
            System.out.println("Level  =----" + currentLevel);
        }

        /**
         * Prepares currentLevel for play: resets the parallax offsets, shot and blast state,
         * copies the level's soldier rows and sets the timer. The stored time is ten times the
         * shown one; level 3 gets 200, so 2000 frames counted down and shown as 200. On level 8 it
         * places the target at 100, 100 and leaves the soldier array as it was.
         */
        public void resetLevel() {
            soldiersKilled = 0;
            firstFireMark = 0;
            scrollDir = -100;
            bgY = 0;

            cloudX = 0;
            cloudY = 0;
            cloudSpeed = 1;

            castleX = 0;
            castleY = 0;
            castleStep = 2;

            fortX = 0;
            fortY = 0;
            fortStep = 4;

            shotStep = 0;
            arrowX = -100;
            arrowY = -100;
            arrowFrame = 0;
            archerFrame = 0;
            shooting = false;
            killedIndex = -1;
            blastPhase = -1;
            blastX = -1000;
            blasting = false;
            onTarget = false;
            gamePaused = false;
            // Each row is copied element by element so scrolling and kills never change the
            // template in soldierPaths.
            if (currentLevel < 8) {
                soldierPositions = new int[soldierPaths[currentLevel - 1].length][3];
                System.out.println("solodier no=" + soldierPositions.length);
                for (int s = 0; s < soldierPositions.length; s++) {
                    System.arraycopy(soldierPaths[currentLevel - 1][s], 0, soldierPositions[s], 0,
                            soldierPaths[currentLevel - 1][s].length);
                }
            }
            // Level 8 makes no copy: it keeps the array left by an earlier level, or the empty
            // one soldierPositions starts as when level 8 is the first level played.
            soldiersLeft = soldierPositions.length;
            // Each level-7 soldier can be killed, revive and be killed again, so twice the count
            // must fall.
            if (currentLevel == 7) {
                soldiersLeft = soldierPositions.length * 2;
            }
            try {
                // Times by level: 100, 100, 200, 200, 200, 250, 350 and 500; level 7 also gets a
                // fresh respawn counter per soldier.
                switch (currentLevel) {
                    case 1:
                        timeLeft = 100;
                        break;
                    case 2:
                        timeLeft = 100;
                        break;
                    case 3:
                        timeLeft = 200;
                        break;
                    case 4:
                        timeLeft = 200;
                        break;
                    case 5:
                        timeLeft = 200;
                        break;
                    case 6:
                        timeLeft = 250;
                        break;
                    case 7:
                        timeLeft = 350;
                        timeArray = new int[soldierPaths[currentLevel - 1].length];
                        for (int s = 0; s < timeArray.length; s++) {
                            timeArray[s] = 0;
                        }
                        break;
                    case 8:
                        timeLeft = 500;
                        ravanX = 100;
                        ravanY = 100;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                System.out.println("in init=" + currentLevel + " " + e.toString());
            }
            // timeLeft is counted down once per painted frame and shown divided by 10.
            timeLeft *= 10;
            System.out.println("Level  =----" + currentLevel);
        }

        /**
         * One step of the level loading screen; paint increments loadProgress after each call. It
         * loads the clock at 4, soldier, blast and aim images at 7, the head icon at 8, and calls
         * resetLevel at 10; after 21 frames play starts.
         */
        private void drawLoading(Graphics g) {
            try {
                // Load errors are printed and the steps continue.
                switch (loadProgress) {
                    case 4:
                        if (clockImage == null) clockImage = Image.createImage("/sandclock.png");
                        break;
                    case 7:
                        if (soldierImage == null) soldierImage = Image.createImage("/soldier.png");
                        if (blastImage == null) blastImage = Image.createImage("/blast.png");
                        if (aimImage == null) aimImage = Image.createImage("/aim01.png");
                        if (aimImageHit == null) aimImageHit = Image.createImage("/aim02.png");
                        break;
                    case 8:
                        if (headImage == null) headImage = Image.createImage("/head.png");
                        break;
                    case 10:
                        resetLevel();
                        System.out.println("loaded success");
                        break;
                }
            } catch (Exception e) {
                System.out.println("GameCanvas:loadGame()=" + e.toString());
            }

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fontRenderer.drawString(g, "loading...", screenWidth / 2, 164, 20, false);
            g.drawImage(loadingBowLeft, screenWidth / 2 - 62, 184, 20);
            // Same bar as the menu loading screen: 6 pixels of the second bow image per frame.
            g.setClip(screenWidth / 2 - 62, 190, loadProgress * 6, 19);
            g.drawImage(loadingBowRight, screenWidth / 2 - 62, 184, 20);
            // levelPhase 1 starts play from the next paint, and the counter is reset for the next
            // load.
            if (loadProgress > 20) {
                levelPhase = 1;
                loadProgress = 0;
            }
        }

        /**
         * Draws the scrolled backdrop layers at their offsets and lazily loads the level art,
         * dropping the intro images each frame. Anchor 20 is TOP | LEFT. The method leaves bgY
         * equal to fortY, which scrollUp and scrollDown use as their vertical limit, so it must
         * run before updateScroll in each frame.
         */
        private void drawBackground(Graphics g) {
            menuBackground = null;
            introCastle = null;
            castleImages[0] = null;
            castleImages[1] = null;
            castleImages[2] = null;
            castleImages[3] = null;
            castleImages[4] = null;
            castleImages[5] = null;
            try {
                if (fort01 == null) fort01 = Image.createImage("/fort01.png");
                if (fort02 == null) fort02 = Image.createImage("/fort02.png");
                if (fort03 == null) fort03 = Image.createImage("/fort03.png");
                if (ground01 == null) ground01 = Image.createImage("/ground01.png");
                if (ground01Dark == null) ground01Dark = Image.createImage("/ground01_4f.png");
                if (cloud == null) cloud = Image.createImage("/cloud.png");
                if (lightEffect == null) lightEffect = Image.createImage("/lighteffect.png");
                if (castle == null) castle = Image.createImage("/castle.png");
            } catch (Exception e) {
            }

            // bgY is reused for each layer's vertical offset in turn and ends on the fort offset.
            bgY = cloudY;
            g.drawImage(cloud, cloudX, bgY, 20);
            bgY = castleY;
            // Three castle copies 175 pixels apart cover the scrolled width.
            g.drawImage(castle, castleX, bgY + 50, 20);
            g.drawImage(castle, castleX + 175, bgY + 50, 20);
            g.drawImage(castle, castleX + 350, bgY + 50, 20);
            bgY = fortY;
            // Two sets of three fort pieces, the second 325 pixels to the right.
            g.drawImage(fort01, fortX, bgY + 117, 20);
            g.drawImage(fort02, fortX + 124, bgY + 117, 20);
            g.drawImage(fort03, fortX + 249, bgY + 117, 20);

            g.drawImage(fort01, fortX + 325, bgY + 117, 20);
            g.drawImage(fort02, fortX + 124 + 325, bgY + 117, 20);
            g.drawImage(fort03, fortX + 249 + 325, bgY + 117, 20);

            // Two ground rows below the fort, each four tiles 176 pixels apart.
            g.drawImage(ground01, fortX, bgY + 117 + 111, 20);
            g.drawImage(ground01, fortX + 176, bgY + 117 + 111, 20);
            g.drawImage(ground01, fortX + 352, bgY + 117 + 111, 20);
            g.drawImage(ground01, fortX + 528, bgY + 117 + 111, 20);

            g.drawImage(ground01Dark, fortX, bgY + 117 + 111 + 100, 20);
            g.drawImage(ground01Dark, fortX + 176, bgY + 117 + 111 + 100, 20);
            g.drawImage(ground01Dark, fortX + 352, bgY + 117 + 111 + 100, 20);
            g.drawImage(ground01Dark, fortX + 528, bgY + 117 + 111 + 100, 20);

            // animTick % 15 > 5 holds on 9 of every 15 frames, so the light sits on the first fort
            // set most of the time and on the second otherwise.
            if (animTick % 15 > 5) {
                g.drawImage(lightEffect, fortX + 153, bgY + 112 + 36, 20);
            } else {
                g.drawImage(lightEffect, fortX + 153 + 325, bgY + 112 + 36, 20);
            }
        }

        /**
         * Scrolls the view down one step by moving every layer, the soldiers or the level-8 target
         * up by their steps. It stops once the fort offset passes -150; with steps of 4 from 0 it
         * ends at -152.
         */
        private void scrollDown() {
            if (bgY > -150) {
                cloudY -= cloudSpeed;
                castleY -= castleStep;
                fortY -= fortStep;
                if (currentLevel < 8) {
                    for (int s = 0; s < soldierPositions.length; s++) {
                        soldierPositions[s][1] -= fortStep;
                    }
                } else if (currentLevel == 8) {
                    ravanY -= fortStep;
                }
            }
        }

        /**
         * Scrolls right one step by moving the layers and targets left, until the fort offset
         * passes -469; from 0 with steps of 4 it ends at -472.
         */
        private void scrollRight() {
            if (fortX > -469) {
                cloudX -= cloudSpeed;
                castleX -= castleStep;
                fortX -= fortStep;
                if (currentLevel < 8) {
                    for (int s = 0; s < soldierPositions.length; s++) {
                        // Soldiers with x of 10000 or more are left where they are; all others
                        // move with the fort.
                        if (soldierPositions[s][0] < 10000)
                            soldierPositions[s][0] -= fortStep;
                    }
                } else if (currentLevel == 8) {
                    ravanX -= fortStep;
                }
            }
        }

        /**
         * Scrolls left one step while the fort offset is below 0; from -472 this takes 118 steps
         * back to 0.
         */
        private void scrollLeft() {
            if (fortX < 0) {
                cloudX += cloudSpeed;
                castleX += castleStep;
                fortX += fortStep;
                if (currentLevel < 8) {
                    for (int s = 0; s < soldierPositions.length; s++) {
                        if (soldierPositions[s][0] < 10000)
                            soldierPositions[s][0] += fortStep;
                    }
                } else if (currentLevel == 8) {
                    ravanX += fortStep;
                }
            }
        }

        /**
         * Scrolls up one step while the vertical fort offset is below 0, the reverse of
         * scrollDown.
         */
        private void scrollUp() {
            if (bgY < 0) {
                cloudY += cloudSpeed;
                castleY += castleStep;
                fortY += fortStep;
                if (currentLevel < 8) {
                    for (int s = 0; s < soldierPositions.length; s++) {
                        soldierPositions[s][1] += fortStep;
                    }
                } else if (currentLevel == 8) {
                    ravanY += fortStep;
                }
            }
        }

        /**
         * Runs once per playing frame: scrolls by the held key, then moves the level's targets:
         * patrols on levels 4 to 6, revivals on level 7 and the wandering target on level 8.
         */
        public void updateScroll() {
            // scrollDir is the raw key code from keyPressed; both the numeric keys and the
            // direction codes listed here scroll.
            switch (scrollDir) {
                case -6:
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    scrollDown();
                    break;
                case -5:
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    scrollRight();
                    break;
                case -2:
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    scrollLeft();
                    break;
                case -1:
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    scrollUp();
                    break;
            }

            // soldiers in pairs walk back and forth between their two posts
            if (currentLevel == 4 || currentLevel == 5 || currentLevel == 6) {
                for (int s = 0; s < patrolTurned.length; s += 2) {
                    // A pair is skipped only when both soldiers are down. patrolTurned[s] holds
                    // each soldier's walking direction. Bounds are the template x values shifted
                    // by fortX, so the patrol moves with horizontal scroll.
                    if (soldierPositions[s][2] != 0 && soldierPositions[s + 1][2] != 0) {
                        continue;
                    }
                    // Example for level 4, pair 0 with template x 230 and 270 and no scrolling:
                    // soldier 0 walks right one pixel per frame until it reaches 270, then back
                    // toward 230, while soldier 1 starts at 270 and walks left toward 230.
                    if (soldierPositions[s][0] < soldierPaths[currentLevel - 1][s + 1][0] + fortX && !patrolTurned[s]) {
                        soldierPositions[s][0] += 1;
                        patrolTurned[s] = false;
                    } else {
                        patrolTurned[s] = true;
                    }
                    if (soldierPositions[s][0] > soldierPaths[currentLevel - 1][s][0] + fortX && patrolTurned[s]) {
                        soldierPositions[s][0] -= 1;
                        patrolTurned[s] = true;
                    } else {
                        patrolTurned[s] = false;
                    }
                    if (soldierPositions[s + 1][0] > soldierPaths[currentLevel - 1][s][0] + fortX && !patrolTurned[s + 1]) {
                        soldierPositions[s + 1][0] -= 1;
                        patrolTurned[s + 1] = false;
                    } else {
                        patrolTurned[s + 1] = true;
                    }
                    if (soldierPositions[s + 1][0] < soldierPaths[currentLevel - 1][s + 1][0] + fortX && patrolTurned[s + 1] && patrolTurned[s]) {
                        soldierPositions[s + 1][0] += 1;
                        patrolTurned[s + 1] = true;
                    } else {
                        patrolTurned[s + 1] = false;
                    }
                }
            }

            // killed soldiers come back after a while
            if (currentLevel == 7) {
                for (int s = 0; s < soldierPositions.length; s++) {
                    // The counter starts at 1 when drawDeath records the kill and then rises each
                    // frame; at 50 the soldier is alive again and the counter moves on to 51, so
                    // the revival happens once.
                    if (timeArray[s] >= 1) {
                        timeArray[s]++;
                    }
                    if (timeArray[s] == 50) {
                        soldierPositions[s][2] = 0;
                        timeArray[s]++;
                    }
                }
            }
            // Every 20 frames the target picks a direction from 0 to 9; 1 to 8 move it one pixel
            // per frame, 0 and 9 leave it still.
            if (currentLevel == 8) {
                if (animTick % 20 == 0) ravanDir = randomInRange(0, 9);

                // Near an edge of its area a direction pointing back inside replaces the random
                // one: x stays between fortX + 120 and fortX + 530 and y between fortY + 90 and
                // fortY + 190.
                if (ravanX <= fortX + 120) ravanDir = 1;
                if (ravanX >= fortX + 650 - 120) ravanDir = 2;
                if (ravanY <= fortY + 90) ravanDir = 3;
                if (ravanY >= fortY + 150 + 40) ravanDir = 4;
                switch (ravanDir) {
                    case 1: ravanX += 1; break;
                    case 2: ravanX -= 1; break;
                    case 3: ravanY += 1; break;
                    case 4: ravanY -= 1; break;
                    case 5: ravanX += 1; ravanY += 1; break;
                    case 6: ravanX -= 1; ravanY += 1; break;
                    case 7: ravanX -= 1; ravanY -= 1; break;
                    case 8: ravanX += 1; ravanY -= 1; break;
                }
            }
        }

        /**
         * Draws one frame of a shot and advances it; paint calls it once per frame while shooting.
         * Steps 1 to 4 draw the bow back and hold scrolling, steps 5 and 6 fly the arrow, steps 7
         * to 9 let the archer recover, and after step 10 the shot ends.
         */
        public void drawShot(Graphics g) {
            shotStep++;
            // shotStep is incremented before the switch, so a shot starts at step 1; steps above 9
            // keep the last frame.
            switch (shotStep) {
                case 0: arrowX = 16; arrowY = 126; arrowFrame = 1; archerFrame = 6; scrollDir = -100; break;

                case 1: arrowX = 6; arrowY = 132; arrowFrame = 1; archerFrame = 4; scrollDir = -100; break;

                case 2: arrowX = 1; arrowY = 136; arrowFrame = 1; archerFrame = 3; scrollDir = -100; break;

                case 3: arrowX = -6; arrowY = 141; arrowFrame = 1; archerFrame = 2; scrollDir = -100; break;

                case 4: arrowX = -9; arrowY = 143; arrowFrame = 1; archerFrame = 1; scrollDir = -100; break;

                case 5: arrowX = 58; arrowY = 121; arrowFrame = 2; archerFrame = 5; break;

                case 6: arrowX = 88; arrowY = 114; arrowFrame = 3; archerFrame = 6; break;

                case 7: arrowX = -100; arrowY = -100; arrowFrame = -1; archerFrame = 5; break;

                case 8: arrowX = -100; arrowY = -100; arrowFrame = -1; archerFrame = 6; break;

                case 9: arrowX = -100; arrowY = -100; arrowFrame = -1; archerFrame = 5; break;
            }

            // arrowFrame -1 hides the arrow, and 1..3 pick the arrow sprite. It reaches 3 on step
            // 6, the frame paint checks to start a hit.
            if (arrowFrame >= 0) g.drawImage(arrowImages[arrowFrame - 1], arrowX, arrowY, 20);
            // archerFrame is 1-based and must be 1 to 7.
            g.drawImage(archerFrames[archerFrame - 1], -11, 102, 20);
            // Past step 10, shooting false sends paint back to the idle bow until the next fire
            // key.
            if (shotStep > 10) {
                shotStep = 0;
                arrowFrame = -1;
                shooting = false;
            }
        }

        /**
         * Draws every living soldier whose x lies between -30 and 180. The soldier image holds two
         * 25-pixel-wide frames: the clip shows one, and drawing at x or x - 25 picks which,
         * alternating every 5 frames of animTick.
         */
        public void drawSoldiers(Graphics g) {
            for (int s = 0; s < soldierPositions.length; s++) {
                if (soldierPositions[s][0] >= -30 && soldierPositions[s][0] <= 180 && soldierPositions[s][2] == 0) {
                    // Soldiers on the upper wall (y at most 140 + fortY) get a 23-pixel clip and
                    // those on the ground 34.
                    if (soldierPositions[s][1] <= (140 + fortY)) {
                        g.setClip(soldierPositions[s][0], soldierPositions[s][1], 25, 23);
                    } else {
                        g.setClip(soldierPositions[s][0], soldierPositions[s][1], 25, 34);
                    }
                    if (animTick % 10 < 5) {
                        g.drawImage(soldierImage, soldierPositions[s][0], soldierPositions[s][1], 20);
                    } else {
                        // On level 7 the second walk frame is shown only before a first kill or in
                        // short windows after a revival, which makes a revived soldier flicker.
                        if (currentLevel != 7) {
                            g.drawImage(soldierImage, soldierPositions[s][0] - 25, soldierPositions[s][1], 20);
                        } else if (timeArray[s] > 55 && timeArray[s] < 58 || timeArray[s] > 63 && timeArray[s] < 70 || timeArray[s] > 75) {
                            g.drawImage(soldierImage, soldierPositions[s][0] - 25, soldierPositions[s][1], 20);
                        } else if (timeArray[s] < 50) {
                            g.drawImage(soldierImage, soldierPositions[s][0] - 25, soldierPositions[s][1], 20);
                        }
                    }
                    clipToScreen(g);
                }
            }
        }

        /**
         * Plays the hit for one frame per call while blasting. Phase 0 records the kill, phases 1
         * to 3 step through the blast strip, and phase 4 ends the blast and checks whether the
         * level is complete.
         */
        public void drawDeath(Graphics g, int x, int y) {
            // The phase ends a blast at 4 and starts the next at -1 or 4, so each new blast begins
            // at 0 either way.
            blastPhase++;
            if (blastPhase > 4) {
                blastPhase = 0;
            }
            switch (blastPhase) {
                // On levels 1 to 7 the hit soldier is marked down and the HUD count falls; level 8
                // only counts the hit.
                case 0:
                    if (currentLevel < 8) {
                        soldierPositions[killedIndex][2] = 1;
                        soldiersLeft--;
                        // Only a first kill starts the respawn counter, so a soldier killed after
                        // reviving stays down.
                        if (currentLevel == 7 && timeArray[killedIndex] < 1) {
                            timeArray[killedIndex]++;
                        }
                    }
                    soldiersKilled++;
                    System.out.println("died sold=" + soldiersKilled);
                    blastX = x;
                    break;
                case 1: blastX = x - 25; break;
                case 2: blastX = x - 50; break;
                case 3: blastX = x - 75; break;
                // The last phase ends the blast and checks for completion. All soldiers down
                // (twice the count on level 7, 10 hits on level 8) adds 50 points each and sets
                // levelPhase to 2. Example: level 1 has 6 soldiers, worth 300 points.
                case 4:
                    blastX = x - 125;
                    blasting = false;
                    if (currentLevel < 7) {
                        if (soldiersKilled == soldierPositions.length) {
                            totalScore += soldiersKilled * 50;
                            levelPhase = 2;
                        }
                    } else if (currentLevel == 7) {
                        if (soldiersKilled == soldierPositions.length * 2) {
                            totalScore += soldiersKilled * 50;
                            levelPhase = 2;
                        }
                    } else if (currentLevel == 8) {
                        if (soldiersKilled == 10) {
                            totalScore += soldiersKilled * 50;
                            levelPhase = 2;
                        }
                        System.out.println("hit");
                    }
                    break;
            }
            // The clip is fixed at the hit point while blastX slides the strip, so a different
            // frame shows in each phase.
            g.setClip(x, y, 23, 25);
            g.drawImage(blastImage, blastX, y + 5, 20);
            clipToScreen(g);
        }

        /**
         * Sets onTarget and killedIndex for the living soldier under the fixed aim point, using
         * screen coordinates after scrolling.
         */
        public void checkHover() {
            for (int s = 0; s < soldierPositions.length; s++) {
                if (soldierPositions[s][2] == 0) {
                    // The aim point is fixed on screen. A living soldier whose top-left lies in x
                    // 83..91, y 91..99 is the target, and the first match wins. onTarget serves
                    // both soldiers and the boss.
                    if (soldierPositions[s][0] > 82 && soldierPositions[s][0] < 92 && soldierPositions[s][1] > 90 && soldierPositions[s][1] < 100) {
                        onTarget = true;
                        killedIndex = s;
                        return;
                    } else {
                        onTarget = false;
                    }
                }
            }
        }

        /**
         * Same aim window as for soldiers, tested against the point 40 right and 30 below the
         * target's top-left corner.
         */
        public void checkRavanHover() {
            if (ravanX + 40 > 82 && ravanX + 40 < 92 && ravanY + 30 > 90 && ravanY + 30 < 100) {
                onTarget = true;
                return;
            } else {
                onTarget = false;
            }
        }

        /**
         * Draws one level frame: the pause banner when paused, otherwise loading, play or the
         * complete screen by levelPhase. During play, this is also where the clock runs down,
         * scrolling happens and hits start, so the level advances only as fast as it is painted.
         */
        public void paint(Graphics g) {
            // The arrow images of the menu text pages are released while playing; the main menu
            // reloads them.
            arrowRight = null;
            arrowFire = null;
            upperArrow = null;
            lowerArrow = null;
            try {
                if (arrowImages[0] == null) arrowImages[0] = Image.createImage("/arrow01.png");
                if (arrowImages[1] == null) arrowImages[1] = Image.createImage("/arrow02.png");
                if (arrowImages[2] == null) arrowImages[2] = Image.createImage("/arrow03.png");
                if (archerFrames[0] == null) archerFrames[0] = Image.createImage("/b1.png");
                if (archerFrames[1] == null) archerFrames[1] = Image.createImage("/b2.png");
                if (archerFrames[2] == null) archerFrames[2] = Image.createImage("/b3.png");
                if (archerFrames[3] == null) archerFrames[3] = Image.createImage("/b4.png");
                if (archerFrames[4] == null) archerFrames[4] = Image.createImage("/b5.png");
                if (archerFrames[5] == null) archerFrames[5] = Image.createImage("/b6.png");
                if (archerFrames[6] == null) archerFrames[6] = Image.createImage("/b7.png");
            } catch (Exception e) {
            }
            // Play state only changes in this branch, so a paused game freezes completely.
            if (!gamePaused) {
                // Any painted frame of a running level marks the game as resumable for the menu.
                returnState = 1;
                pauseTicks++;
                if (pauseTicks >= 2) {
                    pauseTicks = 2;
                }
                g.setColor(2, 35, 114);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // 0 loads the level, 1 plays it, 2 shows the level-complete text; the initial -100
                // draws only the blue fill.
                switch (levelPhase) {
                    case 0:
                        menuBackground = null;
                        introCastle = null;
                        drawLoading(g);
                        loadProgress++;
                        break;
                    case 1:
                        drawBackground(g);
                        try {
                            if (bowImage == null) bowImage = Image.createImage("/bow.png");
                        } catch (Exception e) {
                        }

                        // Levels 1 to 7 hunt soldiers with a kill counter in the HUD; level 8 has
                        // the single moving target with a health bar.
                        if (currentLevel <= 7) {
                            drawSoldiers(g);
                            checkHover();
                            if (blasting) {
                                drawDeath(g, soldierPositions[killedIndex][0], soldierPositions[killedIndex][1]);
                            }
                            g.drawImage(headImage, 10, 2, 20);
                            fontRenderer.drawString(g, "" + soldiersLeft, 27, 7, 17, false);
                        } else if (currentLevel == 8) {
                            try {
                                if (ravanImage == null) ravanImage = Image.createImage("/ravan.png");
                            } catch (Exception e) {
                            }
                            g.drawImage(ravanImage, ravanX, ravanY, 20);
                            checkRavanHover();
                            if (blasting) {
                                drawDeath(g, ravanX + 40, ravanY + 30);
                            }

                            g.setColor(255, 255, 255);
                            g.drawRect(9, 9, 51, 6);
                            g.setColor(255, 0, 0);
                            // The bar starts 50 pixels wide, 5 per remaining hit, and is empty
                            // after 10 hits, when the level is complete.
                            g.fillRect(10, 10, (10 - soldiersKilled) * 5, 5);
                        }
                        // the arrow is released on the third bow frame
                        if (onTarget && arrowFrame == 3) {
                            blasting = true;
                        }
                        // The bow, archer, aim and HUD are drawn after the targets, so they stay
                        // on top.
                        g.drawImage(bowImage, 0, 93, 20);
                        if (shooting) {
                            drawShot(g);
                        } else {
                            g.drawImage(archerFrames[6], -8, 102, 20);
                            g.drawImage(arrowImages[0], 16, 126, 20);
                        }
                        // On level 8 the aim shows the hit image while on target; on other levels
                        // it always uses the plain aim image.
                        if (onTarget) {
                            if (currentLevel == 8)
                                g.drawImage(aimImageHit, 93, 110, 20);
                            else
                                g.drawImage(aimImage, 93, 110, 20);
                        } else {
                            g.drawImage(aimImage, 93, 110, 20);
                        }
                        g.drawImage(clockImage, 120, 5, 20);
                        fontRenderer.drawString(g, "" + (timeLeft / 10), 134, 7, 17, false);
                        // Scrolling runs after drawBackground has updated bgY, which the vertical
                        // scroll limits read.
                        updateScroll();
                        // One unit per frame; the HUD shows timeLeft / 10, so at 60 ms per tick
                        // each shown unit lasts about 0.6 seconds.
                        timeLeft--;
                        // Timeout still pays 50 points per kill: 4 kills on level 1 add 200 before
                        // game over.
                        if (timeLeft == 0) {
                            totalScore += soldiersKilled * 50;
                            showGameOver();
                        }
                        break;
                    // Level-complete text; a fire press advances to the next level through
                    // keyPressed.
                    case 2:
                        g.setColor(255, 255, 255);
                        g.setColor(153, 0, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        if (currentLevel < 7) {
                            fontRenderer.drawString(g, "level " + currentLevel, screenWidth / 2, screenHeight / 2 - 30, 20, false);
                            fontRenderer.drawString(g, "complete", screenWidth / 2, screenHeight / 2 - 20, 20, false);
                            fontRenderer.drawString(g, "score=" + totalScore, screenWidth / 2, screenHeight / 2 - 5, 20, false);
                        } else if (currentLevel == 7) {
                            fontRenderer.drawString(g, "level " + currentLevel, screenWidth / 2, 20, 20, false);
                            fontRenderer.drawString(g, "complete", screenWidth / 2, 30, 20, false);
                            fontRenderer.drawString(g, "score=" + totalScore, screenWidth / 2, 40, 20, false);
                            fontRenderer.drawString(g, "Hit IronFist's", screenWidth / 2, 60, 20, false);
                            fontRenderer.drawString(g, "abdominal (tummy)", screenWidth / 2, 70, 20, false);
                            fontRenderer.drawString(g, "portion", screenWidth / 2, 80, 20, false);
                            fontRenderer.drawString(g, "continuously to", screenWidth / 2, 90, 20, false);
                            fontRenderer.drawString(g, "destroy him,", screenWidth / 2, 100, 20, false);
                            fontRenderer.drawString(g, "but in a", screenWidth / 2, 110, 20, false);
                            fontRenderer.drawString(g, "limited time", screenWidth / 2, 120, 20, false);
                        } else if (currentLevel == 8) {
                            fontRenderer.drawString(g, "Victory!!", screenWidth / 2, screenHeight / 2 - 25, 20, false);
                            fontRenderer.drawString(g, "The gratitude of", screenWidth / 2, screenHeight / 2 - 15, 20, false);
                            fontRenderer.drawString(g, "the people will", screenWidth / 2, screenHeight / 2 - 5, 20, false);
                            fontRenderer.drawString(g, "forever be with", screenWidth / 2, screenHeight / 2 + 5, 20, false);
                            fontRenderer.drawString(g, "you!!", screenWidth / 2, screenHeight / 2 + 15, 20, false);
                            // The level-8 score line is fixed text: 10 hits at 50 points.
                            fontRenderer.drawString(g, "score=500", screenWidth / 2, screenHeight / 2 + 35, 20, false);
                        }
                        if (screenCount % 4 != 0) g.drawImage(joystickImage, screenWidth / 4, screenHeight - 1, 36);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Only the banner is drawn while paused; time, scrolling and animation do not advance.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(255, 255, 255);
            g.fillRect(0, screenHeight / 2 - 10, screenWidth, 22);
            g.setColor(0, 0, 0);
            g.drawString("PAUSED", screenWidth / 2, screenHeight / 2 - 8, 17);
        }

        /**
         * Every press becomes the scroll key until release. Fire starts a shot or, on the complete
         * screen, moves on; star or the matching soft keys open the pause menu; pound or its soft
         * keys toggle the in-place pause.
         */
        public void keyPressed(int keyCode) {
            // Storing every key means a direction key scrolls until released, while other keys
            // match no scroll case.
            scrollDir = keyCode;
            switch (keyCode) {
                case -20:
                case 20:
                case Canvas.KEY_NUM5:
                    // A press during a running shot leaves it running; drawShot resets the flag
                    // when the shot ends.
                    shooting = true;
                    // On the level-complete screen, fire advances: levels below 8 go to the next
                    // level, and after 8 comes the submit prompt. saveLevelProgress runs after the
                    // increment, so the new level is stored as reached.
                    if (levelPhase == 2) {
                        if (currentLevel < 8) {
                            currentLevel += 1;
                        } else if (currentLevel == 8) {
                            screenState = 14;
                            gameOverFlag = 1;
                            returnState = 0;
                            activeScreen = 1;
                        }
                        resetLevel();
                        saveLevelProgress();
                        levelPhase = 1;
                        return;
                    }
                    break;
                default:
                    // Opening the menu from play leaves this level's state intact; returnState is
                    // 1 here, so the pause menu is shown.
                    if ((keyCode == 21 || keyCode == -21 || keyCode == Canvas.KEY_STAR) && !gamePaused && levelPhase != 2) {
                        pauseTicks = 0;
                        if (returnState == 1)
                            screenState = 9;
                        else
                            screenState = 2;
                        menuIndex = 1;
                        activeScreen = 1;
                    }
                    // Only pound and the two soft key codes toggle the pause banner.
                    if (keyCode != 22 && keyCode != -22 && keyCode != Canvas.KEY_POUND) {
                        break;
                    }
                    gamePaused = !gamePaused;
                    break;
            }
        }

        /**
         * Releasing any key stops scrolling.
         */
        public void keyReleased(int keyCode) {
            scrollDir = -100;
        }

        /**
         * Replaces the menu tick while the level runs, keeping the same 0 to 1000 wraparound.
         */
        public void tickAnim() {
            animTick++;
            if (animTick > 1000) {
                animTick = 0;
            }
        }
    }

    /**
     * Shows the online top-ten list: a wait message first, then an HTTP fetch started from the
     * timer tick, then the parsed entries and a Back command that returns to the main menu.
     */
    final class HallOfFameForm extends Form implements CommandListener {

        private String[][] scores;
        private String responseText;
        private Command backCommand;
        private Alert errorAlert;
        /**
         * Counter driven by GameCanvas.tick in state 16: 1 shows the wait message, 10 starts the
         * fetch, 0 stops counting.
         */
        int ticks;

        /**
         * The Back command is added only once scores have been shown, so there is no way back
         * while waiting.
         */
        HallOfFameForm() {
            super("Hall of fame");
            backCommand = new Command("Back", Command.BACK, 1);

            errorAlert = new Alert("Connection Error");
            errorAlert.setString("Couldn't retrieve data from the server.");
            errorAlert.setType(AlertType.ERROR);
            errorAlert.setTimeout(3000);

            this.setCommandListener(this);
        }

        /**
         * The fetch starts nine ticks after the wait message, about half a second, so the message
         * can show before the blocking request.
         */
        public void tick() {
            if (ticks == 10) {
                fetchScores();
            }

            if (ticks == 1) {
                this.append("Please wait while retrieving online scores...");
            }
            if (ticks > 0) {
                ticks++;
            }
        }

        /**
         * Downloads the list from the host given by an application property and parses it. The
         * body is read in full, by Content-Length when known and to end of stream otherwise, one
         * byte per character. Any failure returns to the main menu and empties the form.
         */
        public void fetchScores() {
            HttpConnection c = null;
            InputStream is = null;
            try {
                scores = null;
                // Room for 11 name and score pairs; parseScores fills them in order.
                scores = new String[11][2];

                responseText = "";
                // The host comes from the application property read through getAppProperty; the
                // query asks for the top 10.
                String url = "http://" + getAppProperty("Score-Server") + "/wapsite/ShowScore.asp?game=RavanKhallas&series=60&top=10";
                c = (HttpConnection) Connector.open(url);
                is = c.openInputStream();
                c.getType();
                int len = (int) c.getLength();
                c.getResponseCode();

                // A known length is read with readFully, which blocks until all bytes arrive; a
                // length of -1 falls back to reading to the end.
                if (len > 0) {
                    byte[] bytes = new byte[len];
                    new DataInputStream(is).readFully(bytes);
                    for (int i = 0; i < bytes.length; i++) {
                        responseText += (char) bytes[i];
                    }
                } else {
                    // Each byte becomes one char, so only single-byte text comes through as sent.
                    int ch;
                    while ((ch = is.read()) != -1) {
                        responseText += (char) ch;
                    }
                }
                this.parseScores();
            } catch (Exception e) {
                // A failed fetch leaves the form the way Back does: canvas current, main menu
                // state, no items.
                screenState = 2;
                actionPending = 0;
                activeScreen = 1;
                display.setCurrent(gameCanvas);
                while (this.size() > 0) {
                    this.delete(this.size() - 1);
                }
                e.printStackTrace();
            } finally {
                try {
                    // Both resources are closed whether or not the fetch worked.
                    if (is != null) is.close();
                    if (c != null) c.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Removes the wait message, splits the response on "~~" into alternating names and scores,
         * and lists the first ten rows. Any exception in parsing leaves the form as it is.
         */
        private void parseScores() {
            try {
                this.delete(0);
                int i = 0, j = 0, k = 0;
                scores[j][k] = "";
                // Example: "A~~120~~B~~95" fills row 0 with "A" and "120" and row 1 with "B" and
                // "95"; each "~~" moves from name to score, or from score to the next row's name.
                for (i = 0; i < responseText.length(); i++) {
                    // response format is name~~score~~name2~~score2~~...
                    if (responseText.charAt(i) == '~' && responseText.charAt(i + 1) == '~') {
                        if (k == 1) {
                            j++;
                            k = 0;
                        } else k++;
                        scores[j][k] = "";
                        i++;
                        continue;
                    }
                    scores[j][k] += "" + responseText.charAt(i);
                }
                try {
                    while (this.size() > 0) {
                        this.delete(this.size() - 1);
                    }
                    append("Top 10 scores\n");

                    for (int scoreLoop = 0; scoreLoop < 10; ++scoreLoop) {
                        // A row is listed when it has a name or a score; concatenation turns a
                        // missing score into "null", which is how its absence is tested.
                        if (scores[scoreLoop][0] != null)
                            if (scores[scoreLoop][0].length() != 0 || !("" + scores[scoreLoop][1]).equals("null")) {
                                append("" + (scoreLoop + 1) + ". " + scores[scoreLoop][0] + " - " + scores[scoreLoop][1] + "\n");
                            }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // ticks 0 stops the countdown, so the fetch is not repeated.
                this.addCommand(backCommand);
                ticks = 0;
            } catch (Exception e) {
            }
        }

        /**
         * Back returns to the main menu canvas and clears the form, so a new visit starts empty.
         */
        public void commandAction(Command command, Displayable displayable) {
            if (command == backCommand) {
                screenState = 2;
                actionPending = 0;
                activeScreen = 1;
                display.setCurrent(gameCanvas);
                while (this.size() > 0) {
                    this.delete(this.size() - 1);
                }
                this.removeCommand(backCommand);
            }
        }
    }

    /**
     * Sends the player's name and score to the score server. setResult fills it, OK starts a
     * countdown driven by GameCanvas.tick in state 15, and the request runs when the count reaches
     * 10; failure offers Try Again and Cancel returns to the main menu.
     */
    final class SubmitScoreForm extends Form implements CommandListener {

        private Command okCommand, tryAgainCommand, cancelCommand;

        /**
         * Score and name to send, as given to setResult.
         */
        private int score;
        /**
         * Counts presses of OK or Try Again since the last reset, so only the first press starts a
         * submission.
         */
        private int attempts;
        private String playerName;
        /**
         * 0 means idle; 1 starts the countdown and 10 sends the request.
         */
        public int pendingTicks;

        SubmitScoreForm() {
            super("Submit Points");

            okCommand = new Command("OK", Command.SCREEN, 1);
            tryAgainCommand = new Command("Try Again", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            this.addCommand(cancelCommand);

            this.setCommandListener(this);
        }

        /**
         * Counting continues past 10 after a send, so the request runs only once per press.
         */
        public void tick() {
            if (pendingTicks > 0) {
                pendingTicks++;
            }

            if (pendingTicks == 10)
                submitScore();
        }

        // percent-encodes everything but letters, digits, '_', '-' and '.'
        private String encodeParam(String value) {
            StringBuffer out = new StringBuffer();
            byte[] bytes = value.getBytes();
            for (int i = 0; i < bytes.length; i++) {
                int ch = bytes[i] & 0xff;
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '.') {
                    out.append((char) ch);
                } else {
                    // Each other byte becomes '%' and two uppercase hex digits; OR with 0x100
                    // forces three digits so leading zeros survive. Example: '/' (0x2F) gives
                    // "12f", then "2f", then "%2F"; byte 0x0A gives "10a", then "%0A".
                    out.append('%').append(Integer.toHexString(0x100 | ch).substring(1).toUpperCase());
                }
            }
            return out.toString();
        }

        /**
         * Sends the score as a GET request and returns to the main menu once the server replies;
         * on failure it shows "Connection Failed" and offers Try Again. The connection is closed
         * either way.
         */
        public void submitScore() {
            HttpConnection c = null;
            try {
                // Spaces in the name become underscores before encoding; the score is sent as a
                // decimal number.
                String url = "http://" + getAppProperty("Score-Server") + "/wapsite/SubmitScore.asp?game=RavanKhallas&name=" + encodeParam(playerName.replace(' ', '_')) + "&score=" + score + "&series=60";
                c = (HttpConnection) Connector.open(url);
                // Asking for the response code sends the request and waits for the reply; the code
                // itself is not used.
                c.getResponseCode();
                while (this.size() > 0) {
                    this.delete(this.size() - 1);
                }
                this.removeCommand(okCommand);
                this.removeCommand(tryAgainCommand);
                screenState = 2;
                activeScreen = 1;
                display.setCurrent(gameCanvas);
            } catch (Exception e) {
                e.printStackTrace();
                // attempts goes back to 0 so Try Again can start a new submission.
                this.removeCommand(okCommand);
                this.addCommand(tryAgainCommand);
                while (this.size() >= 1) {
                    this.delete(this.size() - 1);
                }
                attempts = 0;
                this.append("Connection Failed\n");
            } finally {
                try {
                    if (c != null) c.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Cancel clears the form and returns to the main menu; OK and Try Again start the
         * countdown only on the first press after setResult or a failure.
         */
        public void commandAction(Command command, Displayable displayable) {
            if (command == cancelCommand) {
                // go to main menu
                while (this.size() > 0) {
                    this.delete(this.size() - 1);
                }
                this.removeCommand(okCommand);
                this.removeCommand(tryAgainCommand);
                screenState = 2;
                activeScreen = 1;
                display.setCurrent(gameCanvas);

                attempts = 0;
            } else if (command == okCommand) {
                // Repeated presses while a submission is pending only raise the count and do
                // nothing.
                attempts++;
                if (attempts == 1) {
                    pendingTicks = 1;
                    this.append("Submiting your score please wait...");
                }
            } else if (command == tryAgainCommand) {
                attempts++;
                if (attempts == 1) {
                    pendingTicks = 1;
                    // Keeps the first item, the "Connection Failed" line, and replaces everything
                    // after it with the wait message.
                    while (this.size() > 1) {
                        this.delete(this.size() - 1);
                    }
                    this.append("Submiting your score please wait...");
                }
            }
        }

        /**
         * Must be called before the form is shown: it stores the values, resets the counters,
         * lists name and score and adds OK.
         */
        public void setResult(int s, String name) {
            score = s;
            pendingTicks = 0;
            attempts = 0;
            playerName = new String(name);
            this.append("Name " + name + "\nScore " + s + "\n");
            this.addCommand(okCommand);
        }
    }

    /**
     * Asks for a name after a game, saves the score table with the new entry, and then either
     * opens SubmitScoreForm or returns to the main menu.
     */
    final class NameEntryForm extends Form implements CommandListener {

        private Command okCommand, cancelCommand;

        /**
         * The text field is assigned to the shared nameField, replacing the one from any earlier
         * form.
         */
        NameEntryForm() {
            super("Enter Your Name");

            okCommand = new Command("OK", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            // Names are at most 7 characters, of any kind.
            nameField = new TextField("Your name:", "", 7, TextField.ANY);

            this.addCommand(okCommand);
            this.addCommand(cancelCommand);
            this.append(nameField);

            this.setCommandListener(this);
        }

        /**
         * OK with an empty name does nothing, so the form stays up until a name is typed or Cancel
         * is chosen.
         */
        public void commandAction(Command command, Displayable displayable) {
            if (command == okCommand) {
                if (nameField.getString().length() != 0) {
                    System.out.println("Score:" + totalScore);
                    playerName = nameField.getString();
                    // The new entry goes into slot 5 and sortScores moves it to its rank, so the
                    // lowest of the six falls to slot 5.
                    playerScores[5] = totalScore;
                    playerNames[5] = playerName;
                    sortScores();
                    // Builds the same delimited format that parseScoreRecord reads.
                    scoreRecord = playerNames[0] + "@" + playerScores[0] + "/" + playerNames[1] + "*" + playerScores[1] + "~" + playerNames[2] + "^" + playerScores[2] + "(" + playerNames[3] + ")" + playerScores[3] + "!" + playerNames[4] + "#" + playerScores[4] + "%" + playerNames[5] + "&" + playerScores[5];
                    ScoreStorage.save(scoreRecord);

                    pauseTicks = 0;
                    actionPending = 0;
                    gameOverFlag = 1;
                    // Submission happens only when the prompt was accepted with star; the local
                    // table is saved in both cases.
                    if (qualifiesForHallOfFame) {
                        screenState = 15;
                        submitForm = new SubmitScoreForm();
                        submitForm.setResult(totalScore, playerName);
                        display.setCurrent(submitForm);
                        return;
                    }
                    screenState = 2;
                    activeScreen = 1;
                    display.setCurrent(gameCanvas);
                    System.out.println("in cancl2");
                }
            } else if (command == cancelCommand) {
                // go to main menu
                screenState = 2;
                activeScreen = 1;
                display.setCurrent(gameCanvas);
                System.out.println("in cancl1");
            }
        }
    }
}
