/*
 * Drives the CandyBlobs MIDlet end to end inside MicroEmulator's headless host and checks the
 * game's screens, board rules, sounds and saved setting. The MIDlet is started once, and before
 * every test the shared game state is reset to the main menu on the emulator's event thread. All
 * helpers work through the two statics, midlet and game. Keys go in through the emulator's display
 * access, and serially queues work behind them so a test reads fields only after the game has
 * handled them. waitFor polls for states that the game's own loop must reach, and tests that
 * change the board do so inside serially.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * The game as a player runs it: MicroEmulator's headless host starts the MIDlet, keys go through
 * the emulator's display to GameScreen.keyPressed, and the game advances in its own loop.
 */
public class CandyBlobsTest {
    /**
     * Key codes as the emulator's display passes them to keyPressed: negative values are the soft,
     * fire and direction keys, and the menu test also sends plain positive codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Set by awaitStart and replaced when job14 starts a second MIDlet, so helpers read these
     * fields each time instead of keeping copies.
     */
    static CandyBlobs midlet;
    static GameScreen game;
    /**
     * Each screen value seen from start to the sound prompt, with consecutive repeats dropped.
     */
    static ArrayList<Short> screensAtStart = new ArrayList<Short>();

    @BeforeClass
    public static void startGame() throws Exception {
        // Set before the emulator starts so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The arguments ask for the system class loader, a resizable 320 by 240 device and the
        // CandyBlobs MIDlet; the wait that follows finds the MIDlet once it is running.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240", "CandyBlobs"});
        awaitStart(null);
    }

    /** Waits for a CandyBlobs other than the given one, recording its screens up to the sound prompt. */
    static void awaitStart(CandyBlobs previous) throws Exception {
        // Passing the ended MIDlet makes a restart skip the old instance while it is still
        // current; null accepts the first one.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof CandyBlobs
                && MIDletBridge.getCurrentMIDlet() != previous);
        midlet = (CandyBlobs) MIDletBridge.getCurrentMIDlet();
        game = midlet.screen;
        screensAtStart.clear();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Polled every 5 ms for up to 30 s, so the list holds the screens seen, and a screen
            // shown for less than one poll can go unrecorded.
            short screen = game.screen;
            // The list's Short is unboxed here, so values are compared, not references.
            if (screensAtStart.isEmpty() || screensAtStart.get(screensAtStart.size() - 1) != screen) {
                screensAtStart.add(screen);
            }
            // Screen 10 is the sound prompt, where startup recording stops; not reaching it in
            // time fails with the screens seen so far.
            if (screen == 10) {
                return;
            }
            Thread.sleep(5);
        }
        fail("no sound prompt: " + screensAtStart);
    }

    @Before
    public void atMainMenu() throws Exception {
        // Reset on the event thread so no paint or key event sees it half done: main menu, sound
        // off, not paused, item 0.
        serially(() -> {
            game.soundOn = false;
            game.paused = false;
            game.subScreen = 0;
            game.screen = 4;
            game.menuIndex = 0;
            // Puts the game back on the display in case a test left a form or alert there.
            midlet.display.setCurrent(game);
        });
        // setCurrent takes effect later, so this waits until the game is really shown.
        shown(GameScreen.class);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 10 ms and fails after 20 s, naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Runs on the emulator's event thread, between the game's paints and key events. */
    static void serially(Runnable action) throws Exception {
        // The latch lets the test thread block until the event thread has run the action.
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] error = new Throwable[1];
        midlet.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                error[0] = t;
            }
            done.countDown();
        });
        // Fails if the event thread doesn't reach the action within 20 s.
        assertTrue("event thread stuck", done.await(20, TimeUnit.SECONDS));
        // Assertion errors are rethrown unchanged so JUnit reports them as failures with their
        // messages; anything else is wrapped and surfaces as an error.
        if (error[0] instanceof AssertionError) {
            throw (AssertionError) error[0];
        } else if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
    }

    /** A key pressed as the emulator passes it on; returns once the game has handled it. */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        // The empty action is queued behind the key event, so when it has run, the game's
        // keyPressed has returned.
        serially(() -> { });
    }

    static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        // Same sync as press, so the release is handled before the test reads the dropper.
        serially(() -> { });
    }

    /** Types the code and chooses Go; the emulator runs commands on its input thread, not the event thread. */
    static void go(PasscodeForm form, String code) {
        // Called on the test thread; the result appears through the display, so callers wait with
        // shown.
        form.passcodeField.setString(code);
        form.commandAction(form.goCommand, form);
    }

    /** Waits until the display shows a screen of the type; setCurrent takes effect on a later event. */
    static <T> T shown(Class<T> type) throws Exception {
        // Polled because a setCurrent made by the action lands on a later event.
        waitFor("a " + type.getSimpleName(), () -> type.isInstance(midlet.display.getCurrent()));
        return type.cast(midlet.display.getCurrent());
    }

    /** Waits for the given number of the game's frames to be painted on the board. */
    static void boardFrames(int count) throws Exception {
        int[] start = new int[1];
        // Both counters are read on the event thread at one moment, and their sum serves as one
        // running frame count.
        serially(() -> start[0] = game.elapsedTicks * 11 + game.tickCounter);
        waitFor(count + " board frames", () -> game.elapsedTicks * 11 + game.tickCounter >= start[0] + count);
    }

    /** Waits until the level's intro has been drawn, as a player sees it before pressing fire. */
    static void introShown() throws Exception {
        // shownLevel only catches up with level once the intro has been drawn.
        waitFor("the level intro", () -> game.shownLevel == game.level);
    }

    /** Menu item 0, then fire on the level 1 intro: a new board. */
    static void startLevelOne() throws Exception {
        // Zeroed so introShown waits for this start's intro, not one drawn earlier.
        serially(() -> game.shownLevel = 0);
        press(FIRE);
        // With item 0 selected, fire enters the game screen at the level 1 intro.
        assertEquals(5, game.screen);
        assertEquals(0, game.subScreen);
        assertEquals(1, game.level);
        introShown();
        press(FIRE);
        // Fire on the intro brings up the board, subScreen 2, which the move tests rely on.
        assertEquals(2, game.subScreen);
    }

    /** Sets every cell of the board to the variant, with no drops in flight. */
    static void fillBoard(int variant) {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                game.grid[row][col].variant = variant;
            }
        }
        // Emptying all 30 sprite slots removes moving drops, so none lands on the board set here.
        for (int i = 0; i < 30; i++) {
            game.sprites[i] = null;
        }
    }

    /**
     * Snapshot of each cell's variant in [row][col] order, for comparing a whole board at once.
     */
    static int[][] variants() {
        int[][] variants = new int[6][6];
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                variants[row][col] = game.grid[row][col].variant;
            }
        }
        return variants;
    }

    /** Fire on the board, then waits until the move and its chain are over. */
    static void move() throws Exception {
        // A move ends when the game accepts a selection again, or when the board gives way to
        // another subScreen such as game over or level cleared.
        press(FIRE);
        waitFor("the move to end", () -> game.canSelect || game.subScreen != 2);
    }

    static String savedSetting() throws Exception {
        // Opens the game's store, creating it if missing; exactly one record is expected, read as
        // record id 1.
        RecordStore store = RecordStore.openRecordStore("gameRMS", true);
        try {
            assertEquals(1, store.getNumRecords());
            return new String(store.getRecord(1));
        } finally {
            // Closed in finally so a failed assertion doesn't leave the store open for later
            // tests.
            store.closeRecordStore();
        }
    }

    static void deleteSavedSetting() {
        try {
            // An exception when no store exists yet is ignored, since the aim is only to start
            // without a saved setting.
            RecordStore.deleteRecordStore("gameRMS");
        } catch (Exception noStoreYet) {
        }
    }

    @Test
    public void job01StartShowsIntroTitleThenSoundPrompt() {
        // Intro, title and sound prompt, in that order, with nothing between them.
        assertEquals(java.util.Arrays.asList((short) 0, (short) 1, (short) 10), screensAtStart);
        assertSame(game, midlet.display.getCurrent());
    }

    @Test
    public void job02SoundPromptYesPlaysMenuMusicAndNoLeavesItOff() throws Exception {
        // Left soft answers yes and right soft answers no; each returns to the menu at screen 4.
        serially(() -> game.screen = 10);
        press(LEFT_SOFT);
        assertEquals(4, game.screen);
        assertTrue(game.soundOn);
        // 400 is MMAPI's Player.STARTED state.
        waitFor("menu music", () -> game.bgMusicPlayer != null && game.bgMusicPlayer.getState() == 400);
        serially(() -> game.screen = 10);
        press(RIGHT_SOFT);
        assertEquals(4, game.screen);
        assertFalse(game.soundOn);
    }

    @Test
    public void job03MainMenuMovesOverSixItemsAndWraps() throws Exception {
        // From item 0, up wraps to item 5 and down from item 5 wraps back to 0.
        press(UP);
        assertEquals(5, game.menuIndex);
        press(DOWN);
        assertEquals(0, game.menuIndex);
        // Codes 56 and 50 also move the selection, down and up: 0 to 1, then 1 to 0, then 0 wraps
        // to 5.
        press(56);
        assertEquals(1, game.menuIndex);
        press(50);
        press(50);
        assertEquals(5, game.menuIndex);
    }

    @Test
    public void job04StartGivesLevelOneBoardWithTenMoves() throws Exception {
        // A count other than 10 beforehand shows that the start resets it rather than keeping the
        // old value.
        serially(() -> game.movesLeft = 3);
        startLevelOne();
        assertEquals(10, game.movesLeft);
        assertEquals(0, game.dropperRow);
        assertEquals(0, game.dropperCol);
        // After two painted frames, each blob must hold the row and column at which it sits in the
        // grid.
        boardFrames(2);
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                assertEquals(row, game.grid[row][col].row);
                assertEquals(col, game.grid[row][col].column);
            }
        }
    }

    @Test
    public void job05MoveTheDropperGrowABlobAndBurstTheLargest() throws Exception {
        startLevelOne();
        // All cells at variant 1, so any growth or burst below comes from these moves alone.
        serially(() -> fillBoard(1));
        press(RIGHT);
        waitFor("the dropper at the right edge", () -> game.dropperCol == 5);
        press(DOWN);
        waitFor("the dropper at the bottom", () -> game.dropperRow == 5);
        // Holding down beyond the edge for more frames must leave the dropper at the corner.
        boardFrames(2);
        release(DOWN);
        assertEquals(5, game.dropperCol);
        assertEquals(5, game.dropperRow);
        // A short hold moves at least one column left, and after the release the column must stay
        // put.
        press(LEFT);
        boardFrames(1);
        release(LEFT);
        int col = game.dropperCol;
        assertTrue(col < 5);
        boardFrames(2);
        assertEquals(col, game.dropperCol);

        // Fire at the corner grows its 1 to a 2 and uses one move, 10 to 9.
        serially(() -> game.dropperCol = 5);
        move();
        assertEquals(2, game.grid[5][5].variant);
        assertEquals(9, game.movesLeft);

        // A 4 bursts when hit: the corner empties and the drops turn the 1s at (4,5) and (5,4)
        // into 2s. The upward drop stops at the first blob, so (3,5) keeps its 1, and moves go
        // from 9 to 8.
        serially(() -> game.grid[5][5].variant = 4);
        move();
        assertEquals(8, game.movesLeft);
        assertEquals(0, game.grid[5][5].variant);
        assertEquals(2, game.grid[4][5].variant);
        assertEquals(2, game.grid[5][4].variant);
        assertEquals(1, game.grid[3][5].variant);
    }

    @Test
    public void job06ClearingALevelLeadsToTheNextWithItsPasscodeAndOneMoreMove() throws Exception {
        startLevelOne();
        serially(() -> {
            // startLevelOne leaves the dropper at (0,0), so fire bursts this single 4 and clears
            // the board.
            fillBoard(0);
            game.grid[0][0].variant = 4;
            // The burst uses one move and the next level adds one, so level 2 opens with 5 - 1 + 1
            // = 5.
            game.movesLeft = 5;
            // Zeroed so the wait below sees it set to levelCodes[1], the code for level 2.
            game.levelCode = 0;
            GameScreen.imgBgLevel = null;
        });
        press(FIRE);
        waitFor("the level-cleared screen", () -> game.subScreen == 4);
        assertEquals(2, game.level);
        waitFor("the level 2 intro", () -> game.subScreen == 0);
        waitFor("the level 2 passcode", () -> game.levelCode == GameScreen.levelCodes[1]);
        press(FIRE);
        assertEquals(2, game.subScreen);
        assertEquals(5, game.movesLeft);
    }

    @Test
    public void job07GameOverWhenMovesRunOutThenMenuOffersSelectLevel() throws Exception {
        startLevelOne();
        serially(() -> {
            // A full board of 1s and one move: the fire grows a blob without bursting, moves reach
            // 0 and the game ends.
            fillBoard(1);
            game.movesLeft = 1;
        });
        press(FIRE);
        waitFor("the game-over screen", () -> game.subScreen == 3);
        // From game over, right soft goes to the menu, where item 1 opens the passcode form.
        press(RIGHT_SOFT);
        assertEquals(4, game.screen);
        press(DOWN);
        press(FIRE);
        shown(PasscodeForm.class);
    }

    @Test
    public void job08ClearingLevel25ShowsCongratulationsThenMenu() throws Exception {
        startLevelOne();
        serially(() -> {
            // The same one-blob clear as job06, but at level 25, which leads to congratulations
            // instead of another level.
            fillBoard(0);
            game.grid[0][0].variant = 4;
            game.level = 25;
        });
        press(FIRE);
        waitFor("the congratulations screen", () -> game.subScreen == 5);
        press(RIGHT_SOFT);
        assertEquals(4, game.screen);
    }

    @Test
    public void job09PauseSavesSoundAndResumeContinuesTheSameBoard() throws Exception {
        // With no store at the start, the record checked below comes from this pause alone.
        deleteSavedSetting();
        startLevelOne();
        serially(() -> game.movesLeft = 7);
        Blob corner = game.grid[5][5];
        // Right soft on the board pauses to the menu and saves the sound setting, which atMainMenu
        // left off, hence "0#".
        press(RIGHT_SOFT);
        assertEquals(4, game.screen);
        assertTrue(game.paused);
        assertEquals("0#", savedSetting());
        // While paused, item 1 resumes the same board: the same moves and the very same blob
        // objects.
        press(DOWN);
        press(FIRE);
        assertEquals(5, game.screen);
        assertEquals(2, game.subScreen);
        assertEquals(7, game.movesLeft);
        assertSame(corner, game.grid[5][5]);
    }

    @Test
    public void job10SelectLevelByPasscodeThenBack() throws Exception {
        press(DOWN);
        press(FIRE);
        PasscodeForm form = shown(PasscodeForm.class);
        assertSame(form, game.passcodeForm);
        // Moves are set to 2 to show that a passcode start still gives 10, and shownLevel is
        // zeroed so introShown waits for the new intro.
        serially(() -> {
            game.movesLeft = 2;
            game.shownLevel = 0;
        });
        go(form, "56725");
        shown(GameScreen.class);
        assertEquals(5, game.screen);
        assertEquals(3, game.level);
        introShown();
        press(FIRE);
        assertEquals(2, game.subScreen);
        assertEquals(10, game.movesLeft);

        // The Back command on a fresh form must return to screen 4 and put the game back on the
        // display.
        atMainMenu();
        press(DOWN);
        press(FIRE);
        PasscodeForm again = shown(PasscodeForm.class);
        again.commandAction(again.backCommand, again);
        assertEquals(4, game.screen);
        shown(GameScreen.class);
    }

    @Test
    public void passcodeFormRejectsWrongAndEmptyCodes() throws Exception {
        press(DOWN);
        press(FIRE);
        PasscodeForm form = shown(PasscodeForm.class);
        // A wrong code and an empty one must each raise the same alert and clear the field.
        for (String code : new String[] {"11111", ""}) {
            go(form, code);
            Alert alert = shown(Alert.class);
            // A sync after the alert appears shows that nothing already queued replaces it.
            serially(() -> { });
            assertSame(alert, midlet.display.getCurrent());
            assertEquals("Please enter valid passcode!", alert.getString());
            assertEquals("", form.passcodeField.getString());
            // Dismissed through the emulator's display as a user would do it; the form then
            // returns, with the game still at the menu.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
            waitFor("the form again", () -> midlet.display.getCurrent() == form);
            assertEquals(4, game.screen);
        }
    }

    @Test
    public void job11OptionsTogglesSoundAndMusic() throws Exception {
        // Item 2 opens options at screen 6, where left soft toggles sound and the menu music
        // starts or stops with it.
        serially(() -> game.menuIndex = 2);
        press(FIRE);
        assertEquals(6, game.screen);
        press(LEFT_SOFT);
        assertTrue(game.soundOn);
        assertEquals(400, game.bgMusicPlayer.getState());
        press(LEFT_SOFT);
        assertFalse(game.soundOn);
        assertNotEquals(400, game.bgMusicPlayer.getState());
        press(RIGHT_SOFT);
        assertEquals(4, game.screen);
    }

    @Test
    public void job12InstructionsScrollOnTheirOwnAndWithKeys() throws Exception {
        serially(() -> game.menuIndex = 3);
        press(FIRE);
        assertEquals(8, game.screen);
        assertTrue(game.helpText.startsWith("~ How to play ~ "));
        // A text may end in a centred block with no space after it.
        serially(() -> {
            // Drawing once on an offscreen image shows that such a text draws without throwing.
            game.helpText = game.helpText + "~ Good luck ~";
            game.drawScrollText(Image.createImage(320, 240).getGraphics());
        });
        // The text scrolls as frames pass; an offset above 3 leaves room for the step back below.
        waitFor("the text to scroll", () -> game.scrollOffset > 3);
        // Both keys are sent in one event so the automatic scroll can't move the offset between
        // reads: up steps back by one and down steps forward by one.
        serially(() -> {
            int offset = game.scrollOffset;
            game.keyPressed(UP);
            assertEquals(offset - 1, game.scrollOffset);
            game.keyPressed(DOWN);
            assertEquals(offset, game.scrollOffset);
        });
        press(RIGHT_SOFT);
        assertEquals(4, game.screen);
        // Leaving the screen resets the offset for the next text.
        assertEquals(0, game.scrollOffset);
    }

    @Test
    public void job13AboutScrollsAndReturns() throws Exception {
        serially(() -> game.menuIndex = 4);
        press(FIRE);
        assertEquals(7, game.screen);
        assertTrue(game.helpText.contains("CandyBlobs"));
        // A text file may end in a word and a newline instead of a space.
        serially(() -> {
            game.helpText = game.helpText.trim() + "\n";
            game.drawScrollText(Image.createImage(320, 240).getGraphics());
        });
        // Scrolling must still run after the changed text, and right soft returns to the menu.
        waitFor("the text to scroll", () -> game.scrollOffset > 3);
        press(RIGHT_SOFT);
        assertEquals(4, game.screen);
    }

    @Test
    public void job14ExitSavesSoundAndTheNextStartReadsIt() throws Exception {
        deleteSavedSetting();
        serially(() -> {
            // Sound on and item 5, so fire ends the MIDlet and should save "1#".
            game.soundOn = true;
            game.menuIndex = 5;
        });
        // The ended MIDlet's display handles no more events, so the key is not followed by a sync.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The next start, as the emulator's launcher starts a MIDlet.
        CandyBlobs ended = midlet;
        // After the game ends, the current MIDlet is the emulator's launcher; its private common
        // field is read by reflection to start the game again as the launcher does.
        java.lang.reflect.Field common = Launcher.class.getDeclaredField("common");
        common.setAccessible(true);
        ((CommonInterface) common.get(MIDletBridge.getCurrentMIDlet())).initMIDlet(true);
        // Waits for the new instance, then checks the single record and that the new start read
        // sound as on.
        awaitStart(ended);
        assertEquals("1#", savedSetting());
        assertTrue(game.soundOn);
    }

    @Test
    public void job15SoundsPlayThroughMmapiPlayers() throws Exception {
        serially(() -> {
            // Ids 0 to 6 start the seven players, and each must then be in the STARTED state, 400.
            for (int id = 0; id <= 6; id++) {
                game.playSound(id);
            }
            javax.microedition.media.Player[] players = {game.bgMusicPlayer, game.completePlayer,
                game.gameOverPlayer, game.completePlayer2, game.failPlayer, game.blobPlayer, game.burstPlayer};
            for (javax.microedition.media.Player player : players) {
                assertEquals(400, player.getState());
            }
            // stopSound(7) stops the background music and leaves the game-over sound playing;
            // stopSound(5) stops the blob sound and leaves the burst sound playing.
            game.stopSound(7);
            assertNotEquals(400, game.bgMusicPlayer.getState());
            assertEquals(400, game.gameOverPlayer.getState());
            game.stopSound(5);
            assertNotEquals(400, game.blobPlayer.getState());
            assertEquals(400, game.burstPlayer.getState());
            // All sounds are stopped at the end so later tests start silent.
            for (int id = 0; id <= 6; id++) {
                game.stopSound(id);
            }
        });
    }

    @Test
    public void dropsCrossEmptyCellsGrowSmallerBlobsAndBurstTheLargestInAChain() throws Exception {
        startLevelOne();
        serially(() -> {
            // An empty board with two 4s and one blob each of 1, 2 and 3, with the dropper at
            // (5,5).
            fillBoard(0);
            game.grid[0][0].variant = 4;
            game.grid[0][2].variant = 4;
            game.grid[2][2].variant = 1;
            game.grid[0][5].variant = 2;
            game.grid[3][0].variant = 3;
            game.dropperRow = 5;
            game.dropperCol = 5;
        });
        // The first fire, on an empty cell, puts a 1 there, as the final board's bottom-right cell
        // shows.
        move();
        serially(() -> {
            game.dropperRow = 0;
            game.dropperCol = 0;
        });
        // The second fire bursts (0,0); its drops cross the empty cells, burst the 4 at (0,2), and
        // grow the 1, 2 and 3 that they reach into 2, 3 and 4.
        move();
        assertArrayEquals(new int[][] {
            {0, 0, 0, 0, 0, 3},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 2, 0, 0, 0},
            {4, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 1}}, variants());
        // Two moves used, 10 to 8, and the board stays in play because blobs remain.
        assertEquals(1, game.clearedCount);
        assertEquals(8, game.movesLeft);
        assertEquals(2, game.subScreen);
    }

    @Test
    public void bonusMovesAsPopsReachThreeFiveSevenNineElevenThirteenAndFifteen() throws Exception {
        startLevelOne();
        serially(() -> {
            game.screen = 4;
            // Every cell is a 4 and no moves are left; one sprite is put in slot 0 before hitTile
            // is called directly.
            fillBoard(4);
            game.clearedCount = 0;
            game.movesLeft = 0;
            game.sprites[0] = new MovingSprite(game, 0, 0, MovingSprite.DIR_UP);
            int[] movesAfterEachPop = new int[16];
            for (int pop = 0; pop < 16; pop++) {
                // Pops run across row 0 and then row 1, so the 16 hits burst 16 different 4s.
                game.hitTile(pop / 6, pop % 6, 0);
                movesAfterEachPop[pop] = game.movesLeft;
            }
            // Moves rise by 1 at the third pop, by 2 at the fifth, seventh and ninth, by 3 at the
            // eleventh and thirteenth, and by 4 at the fifteenth: 1+2+2+2+3+3+4 = 17.
            assertArrayEquals(new int[] {0, 0, 1, 1, 3, 3, 5, 5, 7, 7, 10, 10, 13, 13, 17, 17}, movesAfterEachPop);
        });
    }

    /** The colour drawGameBoard leaves at the screen's centre, where the praise images are drawn. */
    static int centreAfterBoardFrame(int pops) {
        Image frame = Image.createImage(320, 240);
        // comboCount is zeroed so only the pop count decides the praise image.
        game.clearedCount = pops;
        game.comboCount = 0;
        game.drawGameBoard(frame.getGraphics());
        return pixel(frame, 160, 120);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Reads the ARGB value of the single pixel at (x,y) into rgb[0].
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void praiseImageAfterFourOrFivePopsAndAnotherAfterSixOrMore() throws Exception {
        startLevelOne();
        serially(() -> {
            game.screen = 4;
            fillBoard(0);
            // 3 pops show no praise, 4 show the good image and 6 the excellent one, each
            // recognised by its top-left pixel at the centre.
            int none = centreAfterBoardFrame(3);
            int good = centreAfterBoardFrame(4);
            int excellent = centreAfterBoardFrame(6);
            assertEquals(pixel(GameScreen.imgGoodWork, 0, 0), good);
            assertEquals(pixel(GameScreen.imgExcellentWork, 0, 0), excellent);
            assertNotEquals(good, none);
            assertNotEquals(excellent, none);
        });
    }

    @Test
    public void afterAChainTheBoardStaysWhileBlobsAndMovesRemainAndEndsWhenNoMovesRemain() throws Exception {
        startLevelOne();
        serially(() -> {
            game.screen = 4;
            fillBoard(0);
            // One blob left at (2,3), so the board isn't cleared.
            game.grid[2][3].variant = 1;
            Graphics g = Image.createImage(320, 240).getGraphics();
            // With a blob and 3 moves left, a frame after a 10-pop combo keeps the board and the
            // level; with 0 moves, the same frame turns to game over, subScreen 3.
            game.comboCount = 10;
            game.movesLeft = 3;
            game.drawGameBoard(g);
            assertEquals(2, game.subScreen);
            assertEquals(1, game.level);
            game.movesLeft = 0;
            game.drawGameBoard(g);
            assertEquals(3, game.subScreen);
        });
    }

    @Test
    public void soundSettingIsKeptInOneGameRmsRecordThatTheTitleReadsBack() throws Exception {
        deleteSavedSetting();
        serially(() -> {
            // Two saves in a row must leave one record holding the later value, "0#"; savedSetting
            // asserts the count.
            game.soundOn = true;
            game.buildSaveString();
            game.soundOn = false;
            game.buildSaveString();
            // Sound is on in memory, and screen 1, the title, must read back "0#" and so turn
            // sound off before the prompt.
            game.soundOn = true;
            game.screen = 1;
        });
        assertEquals("0#", savedSetting());
        waitFor("the sound prompt", () -> game.screen == 10);
        assertFalse(game.soundOn);
    }
}
