import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * GameScreen — the root canvas for the CandyBlobs game.
 *
 * Extends GameCanvas and repaints from its own Thread. Drives all menus and
 * gameplay rendering.
 */
public class GameScreen extends GameCanvas implements Runnable {

    /** Record store used for persisting the sound setting. */
    RecordStore recordStore = null;

    /** True when the main menu was entered from a running game. */
    boolean paused = false;

    boolean active = true;

    /** Back-reference to the MIDlet; used for screen switching. */
    CandyBlobs midlet;

    /** Worker thread that drives the repaint loop. */
    Thread thread;

    /** Font used for on-screen text rendering. */
    Font font;

    /** English menu labels for the main menu. */
    String[] menuItemsEn = {"Start", "Select Level", "Options", "Instructions", "About", "Exit"};

    /** Spanish menu labels for the main menu. */
    String[] menuItemsEs = {"Retomar", "Comenzar", "Opciones", "Instrucciones", "Acerca de", "Salir"};

    /** English UI strings. */
    String[] uiTextsEn = {
        "Play Sound", "ON", "OFF", "Select", "Menu", "Back", "Change",
        "Start", "Next", "Course ", "Time: ", "Game Over"
    };

    /** Spanish UI strings (same layout as uiTextsEn). */
    String[] uiTextsEs = {
        "Reproducir sonido", "Encendido", "Apagado", "Seleccionar", "Menú", "Atrás", "Cambiar",
        "Comenzar", "Siguiente", "Curso ", "Tiempo: ", "Juego Terminado"
    };

    /** Hardcoded level passcodes — levelCodes[i] is the code for level i+1. */
    static int[] levelCodes = {
        43256, 12345, 56725, 22253, 67517,
        32479, 56743, 87543, 34563, 56345,
        29873, 87653, 45678, 45623, 87635,
        45454, 75755, 54742, 80211, 15629,
        15692, 65777, 33523, 33734, 12167
    };

    /**
     * Current active screen/state.
     *   0 = intro logo
     *   1 = title
     *   3 = prompt handled by handleKeyPrompt
     *   4 = main menu
     *   5 = level (intro, board, result screens)
     *   6 = sound options
     *   7 = About text
     *   8 = Instructions text
     *  10 = "Enable Sound ?" prompt
     */
    short screen = 0;

    /** Sub-screen index within the level screen (0 intro, 2 board, 3 game over, 4 cleared, 5 game complete). */
    int subScreen = 0;

    /** Whether music and sound effects are enabled. */
    boolean soundOn = false;

    /** Currently highlighted item in the main menu list. */
    int menuIndex = 0;

    /** One-based current level number (1–25). */
    int level = -1;

    /** Source Y offset within the digit sprite sheets. */
    int digitRow = 0;

    /** Frame counters for the timed sound cues in drawGameBoard. */
    int tickA = 0;

    int tickB = 0;

    int tickC = 0;

    int tickD = 0;

    /** Thresholds (divided by 100000) for the timed sound cue counters. */
    int limitA = 0;

    int limitB = 0;

    int limitC = 0;

    int limitD = 0;

    /** True while the player is in a level. */
    public boolean inLevel = false;

    public boolean pendingAction = false;

    /** True when the game has been saved on leaving a level. */
    public boolean savedGame = false;

    /** Whether the game is allowed to save on leaving. */
    public boolean canSave = true;

    /** True when the level was entered through a passcode. */
    public boolean fromLevelSelect = false;

    boolean pendingLoad = false;

    /** Toggled by up/down on the prompt screen. */
    short toggleKey = 0;

    /** Screen shown for level selection. */
    PasscodeForm passcodeForm;

    /** 6×6 board of blob cells. */
    Blob[][] grid = new Blob[6][6];

    /** Animated sprites spawned when a cell pops. */
    MovingSprite[] sprites = new MovingSprite[30];

    /** Board column of the sprite being processed. */
    int gridCol = 0;

    /** Board row of the sprite being processed. */
    int gridRow = 0;

    /** Frames the combo message has been shown after all sprites finished. */
    int comboCount = 0;

    /** Random tile variant produced when filling the board. */
    int newTile;

    /** Cells popped by the chain started with the current move. */
    int clearedCount;

    /** Number of variant-4 tiles generated while filling the board. */
    int fourCount = 0;

    /** Number of variant-3 tiles generated while filling the board. */
    int threeCount = 0;

    /** Frames the level-cleared screen has been shown. */
    int frameCount = 0;

    int spareR = 0;

    int lastTile = 0;

    /** Remaining moves ("chances"). */
    int movesLeft = 10;

    /** True while the up key is held down. */
    boolean upHeld = false;

    /** True while the down key is held down. */
    boolean downHeld = false;

    /** True while the right key is held down. */
    boolean rightHeld = false;

    /** True while the left key is held down. */
    boolean leftHeld = false;

    /** True when a move has been triggered and waits to be applied on the next board frame. */
    boolean movePending = false;

    /** Whether the player can make a move. */
    boolean canSelect = true;

    static Image imgSpareA = null;

    static Image imgSpareB = null;

    static Image imgSpareC = null;

    static Image imgSpareD = null;

    static Image imgSpareE = null;

    static Image imgCompanyLogo = null;

    static Image imgBgOptions = null;

    static Image imgBgMain = null;

    static Image imgTitle = null;

    static Image imgGameBg = null;

    static Image imgBgSound = null;

    static Image imgLogoEffect = null;

    Image imgMenuText;

    static Image imgButtons = null;

    static Image imgMoveDigits = null;

    static Image imgGameOver = null;

    static Image imgPasscode = null;

    static Image imgChance = null;

    static Image imgCongratulation = null;

    static Image imgLevelNum = null;

    static Image imgSoundToggle = null;

    static Image imgDropper = null;

    static Image imgLevelScore = null;

    static Image imgBgLevel = null;

    static Image imgInstructionBg = null;

    static Image imgInstructions = null;

    static Image imgSpareF = null;

    static Image imgLevelCleared = null;

    static Image imgGoodWork = null;

    static Image imgExcellentWork = null;

    static Image imgSpareG = null;

    Image imgSpareH = null;

    Image imgSpareI = null;

    boolean soundQueued = false;

    boolean wasPaused = false;

    boolean hasHelp = false;

    boolean hasAbout = false;

    boolean hasStats = false;

    static Image imgScrollCursorA = null;

    static Image imgScrollCursorB = null;

    /** Frame counter for the intro and title screens. */
    int introTicks;

    /** X position of the logo effect on the intro screen. */
    int logoX;

    int scoreImgWidth;

    int scoreSlot = 0;

    int shownLevel;

    int levelSlot = 0;

    /** Passcode of the current level. */
    int levelCode;

    int levelIndex = 0;

    int spareW = 0;

    int spareX = 0;

    int spareY = 0;

    /**
     * Board time counted in steps of 11 frames, split into elapsedMinutes and elapsedSeconds.
     */
    int elapsedTicks = 0;

    /**
     * Frames since elapsedTicks last advanced; goes back to 0 after 11.
     */
    int tickCounter = 0;

    int elapsedMinutes = 0;

    int elapsedSeconds = 0;

    int spareBd = 0;

    int spareBe = 0;

    int movesShown;

    /** Board column of the dropper. */
    int dropperCol;

    /** Board row of the dropper. */
    int dropperRow;

    /** Last sound cue started; 99 once the timed cue has expired. */
    short soundCue = 0;

    boolean resultSoundDue = true;

    boolean menuMusicDue = true;

    boolean sfxDoneC = true;

    int spareBm = 0;

    int[][] layout = {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 4, 0, 0, 0},
        {0, 0, 0, 0, 0, 0},
        {4, 0, 4, 0, 0, 4},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 4, 0, 0, 0}
    };

    /** Set when no moves are left. */
    boolean levelFailed = false;

    int spareBp = 0;

    /** Temporary digit buffer used by the number drawing methods. */
    int[] digitBuf = new int[10];

    int spareBr = 0;

    int spareBs = 0;

    public InputStream bgMusicStream;

    /** Background-music player. */
    public Player bgMusicPlayer;

    public InputStream failStream;

    public Player failPlayer;

    public InputStream gameOverStream;

    public Player gameOverPlayer;

    public InputStream completeStream;

    public Player completePlayer;

    public InputStream completeStream2;

    public Player completePlayer2;

    public InputStream blobStream;

    public Player blobPlayer;

    public InputStream burstStream;

    public Player burstPlayer;

    /** Raw text loaded from an instructions/about file. */
    String helpText = null;

    /** Vertical scroll position for long text. */
    int scrollOffset = 0;

    /** Characters of the current word. */
    int charCount = 0;

    /** Saved character count of the current word. */
    int lineCharCount = 0;

    /** Current index into helpText. */
    int textPos = 0;

    /** X position used when drawing a word backwards. */
    int charX = 0;

    /** Starting index of a centered text block. */
    int quoteStart = 0;

    /** Ending index of a centered text block. */
    int quoteEnd = 0;

    /** Measured width of the current centered text block. */
    int quoteWidth = 0;

    /** How many '~' characters have been seen in the current block. */
    int quoteDepth = 0;

    /** How many '#' characters have been seen (colour cycle). */
    int colorDepth = 0;

    /** Left margin X for text rendering. */
    int textLeft = 5;

    int textTop = 125;

    /** Pixel height of one text line. */
    int lineHeight = 0;

    /** Current drawing cursor X. */
    int cursorX = 0;

    /** Current drawing cursor Y. */
    int cursorY = 0;

    /** Y position of the bottom of all text; used to decide if scrolling is needed. */
    int textBottom;

    int stripWidth = 0;

    int stripRowHeight = 0;

    int spareCa = 0;

    /** Menu text X position. */
    int menuX = 12;

    /** Menu text Y base position. */
    int menuY = 110;

    /** Vertical spacing between menu items. */
    int menuSpacing = 30;

    /** Padding used for the text area. */
    int menuPadding = 25;

    int spareCf = 120;

    int spareCg = 25;

    /** Right margin for icon buttons. */
    int buttonRightPad = 10;

    /** Bottom margin for icon buttons. */
    int buttonBottomPad = 5;

    int spareCj = -5;

    /** Shared random source for the board fill. */
    Random random = new Random();

    /**
     * Constructs and starts the game canvas.
     * Switches to full-screen mode, spawns the repaint thread
     * and sets the initial screen to the intro logo.
     *
     * @param midlet the parent MIDlet used for screen switching callbacks
     */
    public GameScreen(CandyBlobs midlet) {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.screen = 0;
        this.thread = new Thread(this);
        // The thread starts last, so the first paint sees the midlet and screen already set.
        this.thread.start();
    }

    /** Logs diagnostic output to System.out. */
    public static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Thread-loop: repeatedly calls repaint() every 150 ms.
     */
    public void run() {
        // repaint() only queues a paint, so the game advances at most once per 150 ms sleep. A
        // failed repaint is ignored. An InterruptedException from sleep ends the loop after
        // logging.
        try {
            while (true) {
                try {
                    this.repaint();
                } catch (Exception ex) {
                }
                Thread.sleep(150L);
            }
        } catch (Exception ex) {
            log("Error in Run method : " + ex.toString());
        }
    }

    public void update() {
    }

    /**
     * Loads any image resources needed by the current screen.
     */
    void loadScreenImages() {
        // Images live in static fields and load only while null, so they stay loaded after their
        // screen is left unless set to null elsewhere.
        switch (this.screen) {
            case 4:
                if (imgBgMain == null) {
                    imgBgMain = loadImage("/menu_bg.png");
                }
                if (imgScrollCursorB == null) {
                    imgScrollCursorB = loadImage("/scrollcursor.png");
                }
                break;
            case 5:
                switch (this.subScreen) {
                    case 0:
                        if (imgBgMain == null) {
                            imgBgMain = loadImage("/menu_bg.png");
                        }
                        break;
                    case 2:
                        randomInt(5);
                        if (!inLevel) {
                            imgGameBg = loadImage("/game_bg.png");
                        }
                        break;
                    case 3:
                        if (imgBgLevel == null) {
                            imgBgLevel = loadImage("/menu_bg.png");
                        }
                        break;
                    case 4:
                        if (imgBgLevel == null) {
                            imgBgLevel = loadImage("/menu_bg.png");
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                if (imgBgMain == null) {
                    imgBgMain = loadImage("/menu_bg.png");
                }
                break;
            case 8:
                if (imgScrollCursorA == null) {
                    imgScrollCursorA = loadImage("/scrollcursor.png");
                }
                // falls through: the instructions screen also needs the text background
            case 7:
                if (imgInstructionBg == null) {
                    imgInstructionBg = loadImage("/Instructionbg.png");
                }
                break;
            default:
                break;
        }
        // Buttons are needed on every screen, so they are loaded regardless of screen.
        if (imgButtons == null) {
            imgButtons = loadImage("/buttons.png");
        }
    }

    /**
     * Loads an image resource by path.
     *
     * @param path classpath resource path (e.g. "/menu_bg.png")
     * @return the loaded Image, or null if the resource could not be loaded
     */
    Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            log("Error in Create Image" + path + " " + ex.toString());
            return null;
        }
    }

    /**
     * Fills the canvas with white.
     *
     * @param g the graphics context for the current paint cycle
     */
    void clearScreen(Graphics g) {
        g.setColor(255, 255, 255);
        // Every coordinate in this class assumes a 320×240 canvas.
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * Top-level paint entry point.
     *
     * <p>Clears the screen, sets the default font, then dispatches to the
     * appropriate draw method based on the current screen value.
     *
     * @param g the graphics context for this paint cycle
     */
    public void paint(Graphics g) {
        this.clearScreen(g);
        // All game state changes happen inside the draw calls below, so the game advances once
        // per paint.
        // Screen 3 has no drawer and shows only the white fill.
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        g.setFont(this.font);
        switch (this.screen) {
            case 0:
                this.drawIntro(g);
                return;
            case 1:
                this.drawTitle(g);
                return;
            case 4:
                this.drawMainMenu(g);
                return;
            case 5:
                this.drawLevel(g);
                return;
            case 6:
                this.drawSoundOptions(g);
                return;
            case 7:
                this.drawScrollText(g);
                return;
            case 8:
                this.drawScrollText(g);
                return;
            case 10:
                this.drawSoundPrompt(g);
                return;
        }
    }

    /**
     * Handles pointer release events; clears all held directional flags.
     *
     * @param x pointer X coordinate
     * @param y pointer Y coordinate
     */
    protected void pointerReleased(int x, int y) {
        // Any pointer release stops all dropper movement, just as a key release does.
        this.upHeld = false;
        this.downHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
    }

    /**
     * Draws the animated intro logo screen.
     *
     * <p>Fills black, draws the blue logo rectangle and the logo, and advances
     * logoX until the effect has crossed the logo. Then waits 10 frames before
     * switching to the title screen (screen 1).
     *
     * @param g the graphics context
     */
    void drawIntro(Graphics g) {
        if (imgCompanyLogo == null) {
            imgCompanyLogo = loadImage("/companyLogo.png");
        }
        if (imgLogoEffect == null) {
            imgLogoEffect = loadImage("/logoEffect.png");
            // logoX starts at the logo's left edge, which needs imgCompanyLogo to be loaded first.
            this.logoX = (320 - imgCompanyLogo.getWidth()) / 2;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(3, 137, 226);
        g.fillRect((320 - imgCompanyLogo.getWidth()) / 2,
                   (240 - imgCompanyLogo.getHeight()) / 2,
                   imgCompanyLogo.getWidth(),
                   imgCompanyLogo.getHeight());
        // The effect advances 10 px a frame until it is half its width short of the logo's right
        // edge. A 200 px logo with a 40 px effect takes (240 - 60) / 10 = 18 frames, then 10 more
        // before the title.
        if (this.logoX < (320 - imgCompanyLogo.getWidth()) / 2
                         + imgCompanyLogo.getWidth()
                         - imgLogoEffect.getWidth() / 2) {
            this.logoX += 10;
        }
        g.drawImage(imgCompanyLogo,
                    (320 - imgCompanyLogo.getWidth()) / 2,
                    (240 - imgCompanyLogo.getHeight()) / 2, 0);
        if (this.logoX >= (320 - imgCompanyLogo.getWidth()) / 2
                          + imgCompanyLogo.getWidth()
                          - imgLogoEffect.getWidth() / 2) {
            this.introTicks++;
            if (this.introTicks >= 10) {
                this.introTicks = 0;
                this.screen = 1;
                // Releases the logo, since the intro is not shown again.
                imgCompanyLogo = null;
            }
        }
    }

    /**
     * Draws the title screen.
     *
     * <p>Loads the saved sound setting, draws title.png at (0,0), then after
     * 15 frames advances to the sound prompt (screen 10).
     *
     * @param g the graphics context
     */
    void drawTitle(Graphics g) {
        // The record store is opened and read on each of the 15 title frames, about 2.25 s.
        loadSaveData();
        if (imgTitle == null) {
            imgTitle = loadImage("/title.png");
        }
        g.drawImage(imgTitle, 0, 0, 0);
        this.introTicks++;
        if (this.introTicks >= 15) {
            this.introTicks = 0;
            this.screen = 10;
            imgTitle = null;
        }
    }

    /**
     * Draws the sound-enable prompt.
     *
     * @param g the graphics context
     */
    void drawSoundPrompt(Graphics g) {
        if (imgBgOptions == null) {
            imgBgOptions = loadImage("/menu_bg.png");
        }
        g.drawImage(imgBgOptions, 0, 0, 0);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(this.font);
        g.setColor(255, 255, 0);
        g.drawString("Enable Sound ?",
                     160 - this.font.stringWidth("Enable Sound ?") / 2,
                     120 - this.font.getHeight(), 0);
        g.drawString("Yes", 2, 240 - this.font.getHeight(), 0);
        g.drawString("No", 320 - this.font.stringWidth("No"), 240 - this.font.getHeight(), 0);
    }

    /**
     * Handles a key press on the sound-enable prompt.
     *
     * @param keyCode the J2ME key code
     */
    void handleSoundChoice(int keyCode) {
        // -6 answers "Yes" and -7 "No", matching the left and right labels drawn by
        // drawSoundPrompt. The choice is written only later by buildSaveString.
        switch (keyCode) {
            case -7:
                this.soundOn = false;
                this.screen = 4;
                this.loadScreenImages();
                return;
            case -6:
                this.soundOn = true;
                this.screen = 4;
                this.loadScreenImages();
                return;
        }
    }

    /**
     * Draws the level-intro screen shown at the start of each level.
     *
     * <p>Draws the level number and, from level 2 on, the level's passcode.
     *
     * @param g the graphics context
     */
    void drawLevelIntro(Graphics g) {
        g.fillRect(0, 0, 320, 240);
        try {
            if (imgBgLevel == null) {
                imgBgLevel = loadImage("/menu_bg.png");
            }
            g.drawImage(imgBgLevel, 0, 0, 0);
        } catch (Exception ex) {
            log("menu_bg image not found :" + ex.toString());
        }
        int centerX = 160;
        int centerY = 120;
        try {
            if (imgLevelScore == null) {
                imgLevelScore = loadImage("/level_score.png");
                this.scoreImgWidth = imgLevelScore.getWidth();
            }
        } catch (Exception ex) {
            log("level_score image not found :" + ex.toString());
        }
        try {
            if (imgLevelNum == null) {
                imgLevelNum = loadImage("/level_num.png");
            }
        } catch (Exception ex) {
            log("level_num image not found :" + ex.toString());
        }
        if (imgPasscode == null) {
            imgPasscode = loadImage("/passcode.png");
        }
        this.shownLevel = this.level;
        g.drawImage(imgLevelScore,
                    centerX - imgLevelScore.getWidth() / 2 - 20,
                    centerY - imgLevelScore.getHeight() / 2 - 20, 0);
        drawLevelNumber(this.shownLevel,
                           centerX + imgLevelScore.getWidth() / 2 - 15,
                           centerY - imgLevelNum.getHeight() / 2 - 20, imgLevelNum, g);
        // Level 1 shows no passcode. Levels 2 to 25 show levelCodes[level - 1].
        if (this.level > 1) {
            g.drawImage(imgPasscode,
                        centerX - imgPasscode.getWidth() / 2,
                        centerY - imgPasscode.getHeight() / 2 - imgLevelScore.getHeight() / 2 + 10, 0);
            this.levelCode = levelCodes[this.level - 1];
            drawNumber(this.levelCode, 113,
                       centerY + imgPasscode.getHeight() / 2 + 5, imgLevelNum, g);
        }
        drawButton(12, g);
        drawButton(13, g);
    }

    /**
     * Draws the level screen; level 25 also has the game-complete sub-screen.
     *
     * @param g the graphics context
     */
    void drawLevel(Graphics g) {
        // Levels 1 to 24 and level 25 share sub-screens 0 to 4; only level 25 has sub-screen 5.
        // Any other value, such as the initial -1, draws nothing over the white fill.
        switch (this.level) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                this.drawGameSubscreen(g);
                return;
            case 25:
                this.drawLastLevel(g);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the level-cleared screen.
     *
     * <p>Shows level_cleared.png for 15 frames, then returns to the level
     * intro. Plays the level-complete sound when sound is on.
     *
     * @param g the graphics context
     */
    void drawLevelComplete(Graphics g) {
        if (imgBgLevel == null) {
            imgBgLevel = loadImage("/menu_bg.png");
        }
        g.drawImage(imgBgLevel, 0, 0, 0);
        if (imgLevelCleared == null) {
            imgLevelCleared = loadImage("/level_cleared.png");
        }
        g.drawImage(imgLevelCleared, 80, 80, 0);
        // The first visit lasts 16 frames, about 2.4 s. The reset happens before the increment, so
        // later visits start from 1 and last one frame less. Sub-screen 0 then shows the intro of
        // the level that drawGameBoard already advanced.
        if (this.frameCount >= 15) {
            this.subScreen = 0;
            this.frameCount = 0;
        }
        if (this.soundOn && this.resultSoundDue) {
            this.soundCue = 3;
            this.resultSoundDue = false;
            stopSound(7);
            playSound(3);
        }
        this.frameCount++;
        // Re-armed only when leaving for the next intro, so the sound plays once per visit.
        if (this.subScreen == 0) {
            this.resultSoundDue = true;
        }
    }

    /**
     * Draws the game-over screen shown when no moves are left.
     *
     * <p>Draws "GAME OVER.png" and the back button, and plays the
     * unsuccessful sound once when sound is on.
     *
     * @param g the graphics context
     */
    void drawLevelFailed(Graphics g) {
        if (imgBgLevel == null) {
            imgBgLevel = loadImage("/menu_bg.png");
        }
        g.drawImage(imgBgLevel, 0, 0, 0);
        if (imgGameOver == null) {
            imgGameOver = loadImage("/GAME OVER.png");
        }
        g.drawImage(imgGameOver,
                    160 - imgGameOver.getWidth() / 2,
                    120 - imgGameOver.getHeight() / 2, 0);
        drawButton(13, g);
        // resultSoundDue lets this sound play once; drawMainMenu sets it true again.
        if (this.soundOn && this.resultSoundDue) {
            this.soundCue = 4;
            this.resultSoundDue = false;
            System.out.println("in level incomplete sound");
            stopSound(7);
            playSound(4);
        }
    }

    /**
     * Dispatches to the correct in-game sub-screen.
     *
     * @param g the graphics context
     */
    void drawGameSubscreen(Graphics g) {
        switch (this.subScreen) {
            case 0:
                this.drawLevelIntro(g);
                return;
            case 2:
                this.drawGameBoard(g);
                return;
            case 3:
                this.drawLevelFailed(g);
                return;
            case 4:
                imgMoveDigits = null;
                this.drawLevelComplete(g);
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches to the correct sub-screen of the last level, including the
     * game-complete screen.
     *
     * @param g the graphics context
     */
    public void drawLastLevel(Graphics g) {
        switch (this.subScreen) {
            case 0:
                this.drawLevelIntro(g);
                return;
            case 2:
                this.drawGameBoard(g);
                return;
            case 3:
                this.drawLevelFailed(g);
                return;
            case 4:
                this.drawLevelComplete(g);
                return;
            case 5:
                this.loadScreenImages();
                if (imgBgLevel == null) {
                    imgBgLevel = loadImage("/menu_bg.png");
                }
                g.drawImage(imgBgLevel, 0, 0, 0);
                if (imgCongratulation == null) {
                    imgCongratulation = loadImage("/congratulation.png");
                }
                g.drawImage(imgCongratulation,
                            160 - imgCongratulation.getWidth() / 2,
                            120 - imgCongratulation.getHeight() / 2, 0);
                // Plays once per visit; drawMainMenu re-arms resultSoundDue.
                if (this.soundOn && this.resultSoundDue) {
                    this.resultSoundDue = false;
                    stopSound(7);
                    playSound(1);
                }
                drawButton(13, g);
                return;
            default:
                return;
        }
    }

    /**
     * Adds the content as a new record.
     *
     * @param rs      the open RecordStore
     * @param content text to store
     * @return 1 on success, 0 on failure
     */
    int addRecord(RecordStore rs, String content) {
        try {
            // getBytes uses the platform default encoding. "1#" and "0#" are ASCII, so that is one
            // byte per character.
            byte[] contentBytes = content.getBytes();
            try {
                rs.addRecord(contentBytes, 0, contentBytes.length);
                return 1;
            } catch (Exception ex) {
                return 0;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Overwrites record 1 with the content.
     *
     * @param rs      the open RecordStore
     * @param content text to store
     * @return 1 on success, 0 on failure
     */
    int updateRecord(RecordStore rs, String content) {
        try {
            byte[] contentBytes = content.getBytes();
            try {
                rs.setRecord(1, contentBytes, 0, contentBytes.length);
                return 1;
            } catch (Exception ex) {
                return 0;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Reads all records from the record store.
     *
     * @param rs the open RecordStore
     * @return one string per record, or null if the store is empty
     */
    String[] readRecords(RecordStore rs) {
        String[] result = null;
        int numRecords = 0;
        try {
            try {
                numRecords = rs.getNumRecords();
            } catch (Exception ex) {
                log("Recordstore .getNum " + ex.toString());
            }
            int i = 0;
            if (numRecords > 0) {
                result = new String[numRecords];
                try {
                    i = 1;
                    // Record IDs are assumed to run from 1 to n. A record that fails to read
                    // leaves null in its slot.
                    while (i <= numRecords) {
                        try {
                            byte[] recordData = new byte[rs.getRecordSize(i)];
                            int len = rs.getRecord(i, recordData, 0);
                            result[i - 1] = new String(recordData, 0, len);
                        } catch (Exception ex) {
                        }
                        i++;
                    }
                } catch (Exception ex) {
                    System.out.println(i);
                }
            }
        } catch (Exception ex) {
            log("Error in Sting Array " + ex.toString());
        }
        return result;
    }

    /**
     * Parses a save-data record and restores the sound setting.
     *
     * @param data the raw record string
     */
    void parseSoundSetting(String data) {
        // The number before the first '#' decides: "1#" turns sound on and "0#" turns it off. Data
        // without '#' or without a number there throws, and loadSaveData catches it.
        int hashIdx = data.indexOf('#');
        if (Integer.parseInt(data.substring(0, hashIdx)) == 1) {
            this.soundOn = true;
        } else {
            this.soundOn = false;
        }
    }

    /**
     * Encodes the sound setting into the save format and persists it.
     */
    void buildSaveString() {
        String data = "";
        if (this.soundOn) {
            data = data + "1#";
        } else {
            data = data + "0#";
        }
        saveData(data);
    }

    /**
     * Starts the level whose passcode was entered.
     *
     * <p>Searches levelCodes[] for the matching passcode, sets {@link #level}
     * to the 1-based index, navigates to screen 5 and resets the board.
     *
     * @param codeStr passcode the player typed
     */
    public void startLevel(String codeStr) {
        this.fromLevelSelect = true;
        // A non-numeric string throws NumberFormatException to the caller. A number not in
        // levelCodes changes only fromLevelSelect and levelCode.
        this.levelCode = Integer.parseInt(codeStr);
        int i = 0;
        while (i < levelCodes.length) {
            if (levelCodes[i] == this.levelCode) {
                this.level = i + 1;
                this.screen = 5;
                this.subScreen = 0;
                this.loadScreenImages();
                // Level 1 gets its 10 moves from resetLevel.
                if (this.level > 1) {
                    this.movesLeft = 10;
                }
                this.resetLevel();
                this.levelIndex = i;
                return;
            }
            i++;
        }
    }

    /**
     * Returns to the main menu, restarting the background music when sound is on.
     */
    public void returnToMenu() {
        this.screen = 4;
        if (this.soundOn) {
            stopSound(7);
            playSound(0);
        }
        this.subScreen = 0;
    }

    /**
     * Renders the game board, the moving sprites, the dropper and the
     * remaining-moves counter, applies a pending move and checks for the
     * end of the level.
     *
     * @param g the graphics context
     */
    void drawGameBoard(Graphics g) {
        if (imgGameBg == null) {
            imgGameBg = loadImage("/game_bg.png");
        }
        g.drawImage(imgGameBg, 0, 0, 0);
        // Each timed cue counts board frames up to its limit divided by 100000. A limit of 450000
        // gives 4 frames, and the initial limit of 0 gives 0, so the cue is stopped on the first
        // board frame. Cues 3 and 4 are set on the cleared and game-over screens, so this switch
        // only acts on them once the next board is shown. After that, soundCue stays 99 and
        // nothing here runs.
        switch (this.soundCue) {
            case 1:
                this.tickA++;
                if (this.tickA >= this.limitA / 100000) {
                    this.tickA = 0;
                    this.soundCue = 99;
                    stopSound(7);
                    break;
                }
                break;
            case 2:
                this.tickB++;
                if (this.tickB >= this.limitB / 100000) {
                    this.tickB = 0;
                    this.soundCue = 99;
                    stopSound(7);
                    break;
                }
                break;
            case 3:
                this.tickC++;
                if (this.tickC >= this.limitC / 100000) {
                    this.tickC = 0;
                    this.soundCue = 99;
                    stopSound(7);
                    break;
                }
                break;
            case 4:
                this.tickD++;
                if (this.tickD >= this.limitD / 100000) {
                    this.tickD = 0;
                    this.soundCue = 99;
                    stopSound(7);
                    break;
                }
                break;
        }
        // Only moving sprites are updated and drawn, so a stopped sprite disappears at once.
        for (int ai = 0; ai < 30; ai++) {
            if (this.sprites[ai] != null && this.sprites[ai].moving) {
                this.sprites[ai].update();
                this.sprites[ai].draw(g);
                // Board cells are 30 px squares with the top-left cell at (71, 30), so a sprite at
                // x = 131, y = 90 is in column 2, row 2. Integer division truncates toward zero,
                // so x from 42 to 70 also gives column 0.
                this.gridCol = (this.sprites[ai].x - 71) / 30;
                this.gridRow = (this.sprites[ai].y - 30) / 30;
                // The cell is hit before the edge test below. A sprite on an edge row or column
                // therefore still acts on that cell in the frame it becomes invisible.
                this.hitTile(this.gridRow, this.gridCol, ai);
                // hitTile clears moving before it searches for free slots, so it may have put a
                // newly spawned sprite into this same slot. In that case sprites[ai] now refers to
                // the new sprite.
                switch (this.sprites[ai].direction) {
                    case MovingSprite.DIR_UP:
                        if (this.gridRow == 0) {
                            this.sprites[ai].visible = false;
                            break;
                        }
                        break;
                    case MovingSprite.DIR_DOWN:
                        if (this.gridRow == 5) {
                            this.sprites[ai].visible = false;
                            break;
                        }
                        break;
                    case MovingSprite.DIR_LEFT:
                        if (this.gridCol == 0) {
                            this.sprites[ai].visible = false;
                            break;
                        }
                        break;
                    case MovingSprite.DIR_RIGHT:
                        if (this.gridCol == 5) {
                            this.sprites[ai].visible = false;
                            break;
                        }
                        break;
                }
            }
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                // Cells are drawn after the sprites and so cover them.
                this.grid[row][col].draw(g);
            }
        }
        // drawDropper also applies the held keys, so a queued move uses the dropper's position
        // after this frame's step.
        drawDropper(g);
        // run() requests a repaint every 150 ms, so elapsedTicks advances about every 11 × 150 =
        // 1650 ms. The loop body runs at most once, because it resets tickCounter.
        this.tickCounter++;
        while (this.tickCounter > 10) {
            this.tickCounter = 0;
            this.elapsedTicks++;
            this.elapsedMinutes = this.elapsedTicks / 60;
            this.elapsedSeconds = this.elapsedTicks % 60;
        }
        // A fire press only sets movePending. The move is applied here on the next board frame,
        // after drawDropper has moved the dropper, and every applied move costs one from movesLeft.
        if (this.movePending) {
            pressTile(this.dropperRow, this.dropperCol);
            this.movesLeft--;
            // Setting subScreen 3 here means drawGameBoard stops running from the next frame. A
            // chain started by the last move does not play out.
            if (this.movesLeft <= 0) {
                this.levelFailed = true;
                this.canSelect = true;
                this.movePending = false;
            }
            if (this.levelFailed) {
                this.subScreen = 3;
            }
        }
        // allClear and remaining both end up 1 only when every cell has variant 0.
        int allClear = 1;
        int remaining = 1;
        for (int r = 0; r < 6; r++) {
            for (int a = 0; a < 6; a++) {
                if (this.grid[r][a].variant != 0) {
                    allClear = 0;
                }
            }
        }
        int r = 5;
        while (r >= 0) {
            for (int a = 5; a >= 0; a--) {
                if (this.grid[r][a].variant != 0) {
                    remaining = 0;
                }
            }
            r--;
        }
        // The scan stops at the first sprite still moving, and finished sprites before it are
        // released by nulling their slots. The end-of-chain block runs only when the scan reaches
        // slot 29 and that slot is empty. A finished sprite left in slot 29 is nulled first, which
        // delays the block by one frame.
        for (int ai = 0; ai < 30; ai++) {
            if (this.sprites[ai] != null) {
                if (this.sprites[ai].moving) {
                    break;
                } else {
                    this.sprites[ai] = null;
                    continue;
                }
            }
            if (ai == 29) {
                g.setColor(238, 44, 44);
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                g.setFont(this.font);
                // comboCount counts idle frames after a chain. Frames 1 to 9 only show the praise
                // image. From the tenth on, moves are re-enabled and the end of the level is
                // checked. A move that pops a tile therefore waits for its chain plus these 9
                // frames, about 1.35 s at 150 ms a frame, before canSelect is set again.
                this.comboCount++;
                if (imgGoodWork == null) {
                    imgGoodWork = loadImage("/GOOD_WORK.png");
                }
                if (imgExcellentWork == null) {
                    imgExcellentWork = loadImage("/EXCELENT_WORK.png");
                }
                if (this.comboCount < 10) {
                    // clearedCount counts only cells popped by sprites, not the pressed tile. 4 or
                    // 5 such pops show GOOD_WORK, 6 or more show EXCELENT_WORK, and fewer show
                    // nothing.
                    if (this.clearedCount >= 4 && this.clearedCount < 6) {
                        g.drawImage(imgGoodWork,
                                    160 - imgGoodWork.getWidth() / 2,
                                    120 - imgGoodWork.getHeight() / 2, 0);
                        continue;
                    }
                    if (this.clearedCount >= 6) {
                        g.drawImage(imgExcellentWork,
                                    160 - imgExcellentWork.getWidth() / 2 - 7,
                                    120 - imgExcellentWork.getHeight() / 2, 0);
                    }
                    continue;
                }
                this.canSelect = true;
                this.movePending = false;
                // Below level 25 the level is advanced and the board refilled before the cleared
                // screen appears. resetLevel only resets moves on level 1, so the moves left over
                // carry into the next level.
                if (allClear != 0 && remaining != 0 && this.level < 25) {
                    this.subScreen = 4;
                    this.inLevel = false;
                    this.canSelect = true;
                    this.movePending = false;
                    this.level++;
                    this.resetLevel();
                } else if (allClear != 0 && remaining != 0 && this.level == 25) {
                    this.canSelect = true;
                    this.subScreen = 5;
                } else if (this.movesLeft == 0) {
                    this.subScreen = 3;
                }
            }
        }
        if (imgChance == null) {
            imgChance = loadImage("/chance.png");
        }
        if (imgMoveDigits == null) {
            imgMoveDigits = loadImage("/level_num1.png");
        }
        this.movesShown = this.movesLeft;
        g.drawImage(imgChance,
                    80 - imgChance.getWidth() / 2 - 20,
                    240 - imgChance.getHeight(), 0);
        drawMoveCount(this.movesShown,
                       80 + imgChance.getWidth() / 2 - 20,
                       240 - imgMoveDigits.getHeight(), imgMoveDigits, g);
        drawButton(10, g);
        setHudColor(g);
    }

    /**
     * Applies a moving sprite's hit to a cell.
     *
     * <p>Variant 1–3: increment variant and stop the sprite. Variant 4: zero out
     * the cell, add bonus moves at certain chain lengths, and spawn four
     * MovingSprite objects, one in each direction.
     *
     * @param row  row of the cell being hit
     * @param col  column of the cell being hit
     * @param sprite index of the sprite that hit the cell
     */
    void hitTile(int row, int col, int sprite) {
        // Variants 1 to 3 absorb the sprite and grow by one. Variant 0 is left unchanged and does
        // not stop the sprite, so sprites cross empty cells.
        if (this.grid[row][col].variant < 4 && this.grid[row][col].variant != 0) {
            this.grid[row][col].variant++;
            this.sprites[sprite].moving = false;
        } else if (this.grid[row][col].variant == 4) {
            this.sprites[sprite].moving = false;
            this.grid[row][col].variant = 0;
            // Bonus moves are granted as clearedCount reaches 3, 5, 7, 9, 11, 13 and 15. A chain
            // of 15 pops earns 1+2+2+2+3+3+4 = 17 moves in total, and pops beyond 15 earn nothing
            // more.
            this.clearedCount++;
            if (this.clearedCount == 3) {
                this.movesLeft++;
            }
            if (this.clearedCount == 5) {
                this.movesLeft += 2;
            }
            if (this.clearedCount == 7) {
                this.movesLeft += 2;
            }
            if (this.clearedCount == 9) {
                this.movesLeft += 2;
            }
            if (this.clearedCount == 11) {
                this.movesLeft += 3;
            }
            if (this.clearedCount == 13) {
                this.movesLeft += 3;
            }
            if (this.clearedCount == 15) {
                this.movesLeft += 4;
            }
            try {
                // Each direction takes the lowest slot that is empty or holds a stopped sprite,
                // and setting si to 30 ends the search. The slot of the sprite that just stopped
                // is eligible. If all 30 slots are moving, that direction gets no sprite.
                for (int si = 0; si < 30; si++) {
                    if (this.sprites[si] == null || !this.sprites[si].moving) {
                        this.sprites[si] = new MovingSprite(this, row, col, MovingSprite.DIR_UP);
                        si = 30;
                    }
                }
                for (int si = 0; si < 30; si++) {
                    if (this.sprites[si] == null || !this.sprites[si].moving) {
                        this.sprites[si] = new MovingSprite(this, row, col, MovingSprite.DIR_DOWN);
                        si = 30;
                    }
                }
                for (int si = 0; si < 30; si++) {
                    if (this.sprites[si] == null || !this.sprites[si].moving) {
                        this.sprites[si] = new MovingSprite(this, row, col, MovingSprite.DIR_LEFT);
                        si = 30;
                    }
                }
                for (int si = 0; si < 30; si++) {
                    if (this.sprites[si] == null || !this.sprites[si].moving) {
                        this.sprites[si] = new MovingSprite(this, row, col, MovingSprite.DIR_RIGHT);
                        si = 30;
                    }
                }
            } catch (Exception ex) {
                System.out.println("Exception in creating animation objects" + ex.toString());
            }
        }
    }

    /**
     * Applies the player's move to the tile at (row, col): increments its
     * variant, or when it is 4, plays the blob sound, clears it and spawns
     * four MovingSprite objects, one in each direction.
     *
     * @param row row of the tile
     * @param col column of the tile
     */
    void pressTile(int row, int col) {
        // Any variant other than 4, including 0, grows by one. The move ends at once, so canSelect
        // is restored here.
        if (this.grid[row][col].variant != 4) {
            this.grid[row][col].variant++;
            this.canSelect = true;
            this.movePending = false;
        } else if (this.grid[row][col].variant == 4) {
            this.movePending = false;
            if (this.soundOn) {
                this.soundCue = 5;
                this.menuMusicDue = false;
                stopSound(7);
                playSound(5);
            }
            this.grid[row][col].variant = 0;
            try {
                for (int i = 0; i < 30; i++) {
                    if (this.sprites[i] == null || !this.sprites[i].moving) {
                        this.sprites[i] = new MovingSprite(this, row, col, MovingSprite.DIR_UP);
                        i = 30;
                    }
                }
                for (int i = 0; i < 30; i++) {
                    if (this.sprites[i] == null || !this.sprites[i].moving) {
                        this.sprites[i] = new MovingSprite(this, row, col, MovingSprite.DIR_DOWN);
                        i = 30;
                    }
                }
                for (int i = 0; i < 30; i++) {
                    if (this.sprites[i] == null || !this.sprites[i].moving) {
                        this.sprites[i] = new MovingSprite(this, row, col, MovingSprite.DIR_LEFT);
                        i = 30;
                    }
                }
                for (int i = 0; i < 30; i++) {
                    if (this.sprites[i] == null || !this.sprites[i].moving) {
                        this.sprites[i] = new MovingSprite(this, row, col, MovingSprite.DIR_RIGHT);
                        i = 30;
                    }
                }
            } catch (Exception ex) {
                System.out.println("Exception in creating animation objects" + ex.toString());
            }
        }
    }

    /**
     * Sets the font and a dark blue colour for HUD text.
     *
     * @param g the graphics context
     */
    void setHudColor(Graphics g) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        g.setFont(this.font);
        g.setColor(0, 0, 139);
    }

    /**
     * Resets the board for a new level: recreates all grid cells with random
     * variants, resets counters, and on level 1 sets the moves to 10.
     */
    void resetLevel() {
        this.fourCount = 0;
        this.threeCount = 0;
        this.levelFailed = false;
        this.dropperCol = 0;
        this.dropperRow = 0;
        this.comboCount = 0;
        this.clearedCount = 0;
        // Later levels keep the moves left from the previous level, plus the one added when their
        // intro is confirmed.
        if (this.level == 1) {
            this.movesLeft = 10;
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                // Every cell is recreated with variant 0 before the random fill, so no Blob from
                // the previous level survives.
                this.grid[row][col] = new Blob(this, 0, (short) row, (short) col);
            }
        }
        for (int i = 0; i < 30; i++) {
            this.sprites[i] = null;
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                // Variants 0 to 4 are drawn until a fifth 4 or a tenth 3 has appeared; after that
                // only 0 to 3. A board therefore never holds more than five 4s, but 3s can keep
                // appearing after the switch.
                if (this.fourCount <= 4 && this.threeCount <= 9) {
                    this.newTile = randomInt(5);
                    if (this.newTile == 4) {
                        this.fourCount++;
                    }
                    if (this.newTile == 3) {
                        this.threeCount++;
                    }
                } else {
                    this.newTile = randomInt(4);
                }
                this.grid[row][col].variant = this.newTile;
                if (this.grid[row][col].variant != 0) {
                    this.grid[row][col].state = 0;
                }
            }
        }
    }

    /**
     * Draws a multi-digit number left to right from (x, y) using the digit sprite sheet.
     *
     * @param number the number to render
     * @param x      left edge X
     * @param y      top edge Y
     * @param img    digit sprite sheet image
     * @param g      the graphics context
     */
    public void drawNumber(int number, int x, int y, Image img, Graphics g) {
        int pos = 0;
        int remaining = number;
        // Digits are stored least significant first. 305 gives digitBuf {5, 0, 3} with pos 2, and
        // drawing from pos down prints 3, 0, 5. Ten slots hold any positive int.
        while (remaining != 0) {
            this.digitBuf[pos] = remaining % 10;
            remaining /= 10;
            if (remaining != 0) {
                pos++;
            }
        }
        for (int i = pos; i >= 0; i--) {
            // The sheet holds digits 0 to 9 in equal columns. Digit d comes from x = d × width /
            // 10, and each digit advances x by one column plus 2 px.
            drawImageClip(g, x, y, img,
                          img.getWidth() / 10 * this.digitBuf[i],
                          this.digitRow,
                          img.getWidth() / 10,
                          img.getWidth());
            x += (img.getWidth() / 10) + 2;
        }
    }

    /**
     * Draws a multi-digit number left to right from (x, y), clipping each digit
     * to the sheet's height. Used for the remaining-moves counter.
     *
     * @param number the number to render
     * @param x      left edge X
     * @param y      top edge Y
     * @param img    digit sprite sheet image
     * @param g      the graphics context
     */
    public void drawMoveCount(int number, int x, int y, Image img, Graphics g) {
        int pos = 0;
        int remaining = number;
        // A zero skips the loop and is drawn from digitBuf[0].
        this.digitBuf[0] = 0;
        while (remaining != 0) {
            this.digitBuf[pos] = remaining % 10;
            remaining /= 10;
            if (remaining != 0) {
                pos++;
            }
        }
        for (int i = pos; i >= 0; i--) {
            if (this.digitBuf[i] != 0) {
                drawImageClip(g, x, y, img,
                              img.getWidth() / 10 * this.digitBuf[i],
                              this.digitRow,
                              img.getWidth() / 10,
                              img.getHeight());
            } else {
                drawImageClip(g, x, y, img,
                              0,
                              this.digitRow,
                              img.getWidth() / 10,
                              img.getHeight());
            }
            x += (img.getWidth() / 10) + 2;
        }
    }

    /**
     * Draws a multi-digit number left to right from (x, y). Used for the level number.
     *
     * @param number the number to render
     * @param x      left edge X
     * @param y      top edge Y
     * @param img    digit sprite sheet image
     * @param g      the graphics context
     */
    public void drawLevelNumber(int number, int x, int y, Image img, Graphics g) {
        int pos = 0;
        int remaining = number;
        while (remaining != 0) {
            this.digitBuf[pos] = remaining % 10;
            remaining /= 10;
            if (remaining != 0) {
                pos++;
            }
        }
        for (int i = pos; i >= 0; i--) {
            if (this.digitBuf[i] != 0) {
                drawImageClip(g, x, y, img,
                              img.getWidth() / 10 * this.digitBuf[i],
                              this.digitRow,
                              img.getWidth() / 10,
                              img.getWidth());
            } else {
                drawImageClip(g, x, y, img,
                              0,
                              this.digitRow,
                              img.getWidth() / 10,
                              img.getWidth());
            }
            x += (img.getWidth() / 10) + 2;
        }
    }

    /**
     * Starts the Player for the given sound index, creating it if needed.
     *
     * <p>0 = background music (looped). 1 = game complete.
     * 2 = unsuccessful. 3 = game complete (second player). 4 = unsuccessful (second player).
     * 5 = blob. 6 = burst.
     *
     * @param id sound index (0–6)
     */
    public void playSound(int id) {
        try {
            switch (id) {
                case 0:
                    // Stream and Player are created on first use or after stopSound dropped the
                    // stream. Otherwise the existing Player is started again.
                    if (this.bgMusicStream == null || this.bgMusicPlayer == null) {
                        this.bgMusicStream = this.getClass().getResourceAsStream("/sound/background music.mid");
                        this.bgMusicPlayer = Manager.createPlayer(this.bgMusicStream, "audio/midi");
                    }
                    this.bgMusicPlayer.realize();
                    this.bgMusicPlayer.prefetch();
                    // A loop count of -1 repeats until stopped.
                    this.bgMusicPlayer.setLoopCount(-1);
                    this.bgMusicPlayer.start();
                    break;
                case 1:
                    if (this.completeStream == null || this.completePlayer == null) {
                        this.completeStream = this.getClass().getResourceAsStream("/sound/gamecomplete.mid");
                        this.completePlayer = Manager.createPlayer(this.completeStream, "audio/midi");
                    }
                    this.completePlayer.realize();
                    this.completePlayer.prefetch();
                    this.completePlayer.start();
                    break;
                case 2:
                    if (this.gameOverStream == null || this.gameOverPlayer == null) {
                        this.gameOverStream = this.getClass().getResourceAsStream("/sound/gameunsuccesful.mid");
                        this.gameOverPlayer = Manager.createPlayer(this.gameOverStream, "audio/midi");
                    }
                    this.gameOverPlayer.realize();
                    this.gameOverPlayer.prefetch();
                    this.gameOverPlayer.start();
                    break;
                // Ids 1 and 3 share a file, as do 2 and 4, but each id has its own Player.
                case 3:
                    if (this.completeStream2 == null || this.completePlayer2 == null) {
                        this.completeStream2 = this.getClass().getResourceAsStream("/sound/gamecomplete.mid");
                        this.completePlayer2 = Manager.createPlayer(this.completeStream2, "audio/midi");
                    }
                    this.completePlayer2.realize();
                    this.completePlayer2.prefetch();
                    this.completePlayer2.start();
                    break;
                case 4:
                    if (this.failStream == null || this.failPlayer == null) {
                        this.failStream = this.getClass().getResourceAsStream("/sound/gameunsuccesful.mid");
                        this.failPlayer = Manager.createPlayer(this.failStream, "audio/midi");
                    }
                    this.failPlayer.realize();
                    this.failPlayer.prefetch();
                    this.failPlayer.start();
                    break;
                case 5:
                    if (this.blobStream == null || this.blobPlayer == null) {
                        this.blobStream = this.getClass().getResourceAsStream("/sound/blob.mid");
                        this.blobPlayer = Manager.createPlayer(this.blobStream, "audio/midi");
                    }
                    this.blobPlayer.realize();
                    this.blobPlayer.prefetch();
                    this.blobPlayer.start();
                    break;
                case 6:
                    if (this.burstStream == null || this.burstPlayer == null) {
                        this.burstStream = this.getClass().getResourceAsStream("/sound/burst.mid");
                        this.burstPlayer = Manager.createPlayer(this.burstStream, "audio/midi");
                    }
                    this.burstPlayer.realize();
                    this.burstPlayer.prefetch();
                    this.burstPlayer.start();
                    break;
            }
        } catch (Exception ex) {
            log("error in play sound " + ex.toString());
        }
    }

    /**
     * Stops and deallocates the Player for the given sound index if it is
     * started, closing the music Player and its stream; 7 stops the first
     * started one.
     *
     * @param soundId sound index to stop
     */
    void stopSound(int soundId) {
        // Exceptions are ignored, so stopping a sound whose Player has not been created does
        // nothing.
        try {
            switch (soundId) {
                case 0:
                    // Only a playing Player is stopped. Nulling the stream makes playSound create a
                    // new stream and Player on its next call.
                    if (this.bgMusicPlayer.getState() == Player.STARTED) {
                        this.bgMusicPlayer.stop();
                        this.bgMusicPlayer.close();
                        this.bgMusicStream.close();
                        this.bgMusicStream = null;
                    }
                    break;
                case 1:
                    if (this.completePlayer.getState() == Player.STARTED) {
                        this.completePlayer.stop();
                        this.completePlayer.deallocate();
                        this.completeStream = null;
                    }
                    break;
                case 2:
                    if (this.gameOverPlayer.getState() == Player.STARTED) {
                        this.gameOverPlayer.stop();
                        this.gameOverPlayer.deallocate();
                        this.gameOverStream = null;
                    }
                    break;
                case 3:
                    if (this.completePlayer2.getState() == Player.STARTED) {
                        this.completePlayer2.stop();
                        this.completePlayer2.deallocate();
                        this.completeStream2 = null;
                    }
                    break;
                case 4:
                    if (this.failPlayer.getState() == Player.STARTED) {
                        this.failPlayer.stop();
                        this.failPlayer.deallocate();
                        this.failStream = null;
                    }
                    break;
                case 5:
                    if (this.blobPlayer.getState() == Player.STARTED) {
                        this.blobPlayer.stop();
                        this.blobPlayer.deallocate();
                        this.blobStream = null;
                    }
                    break;
                case 6:
                    if (this.burstPlayer.getState() == Player.STARTED) {
                        this.burstPlayer.stop();
                        this.burstPlayer.deallocate();
                        this.burstStream = null;
                    }
                    break;
                case 7:
                    // Id 7 stops at most one Player. They are checked in this order: background,
                    // game over, complete, fail, second complete, blob, burst. Players not created
                    // yet are skipped.
                    if (this.bgMusicPlayer.getState() == Player.STARTED) {
                        this.bgMusicPlayer.stop();
                        this.bgMusicPlayer.close();
                        this.bgMusicStream.close();
                        this.bgMusicStream = null;
                    } else if (this.gameOverPlayer != null && this.gameOverPlayer.getState() == Player.STARTED) {
                        this.gameOverPlayer.stop();
                        this.gameOverPlayer.deallocate();
                        this.gameOverStream = null;
                    } else if (this.completePlayer != null && this.completePlayer.getState() == Player.STARTED) {
                        this.completePlayer.stop();
                        this.completePlayer.deallocate();
                        this.completeStream = null;
                    } else if (this.failPlayer != null && this.failPlayer.getState() == Player.STARTED) {
                        this.failPlayer.stop();
                        this.failPlayer.deallocate();
                        this.failStream = null;
                    } else if (this.completePlayer2 != null && this.completePlayer2.getState() == Player.STARTED) {
                        this.completePlayer2.stop();
                        this.completePlayer2.deallocate();
                        this.completeStream2 = null;
                    } else if (this.blobPlayer != null && this.blobPlayer.getState() == Player.STARTED) {
                        this.blobPlayer.stop();
                        this.blobPlayer.deallocate();
                        this.blobStream = null;
                    } else if (this.burstPlayer != null && this.burstPlayer.getState() == Player.STARTED) {
                        this.burstPlayer.stop();
                        this.burstPlayer.deallocate();
                        this.burstStream = null;
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Handles key-release events — clears all held directional flags.
     *
     * @param keyCode the J2ME key code
     */
    public void keyReleased(int keyCode) {
        // Every release clears all four flags, so releasing one of two held keys stops both.
        this.upHeld = false;
        this.downHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
    }

    /**
     * Top-level key-press dispatcher. Routes to a sub-handler based on the current screen.
     *
     * @param keyCode the J2ME key code
     */
    public void keyPressed(int keyCode) {
        switch (this.screen) {
            case 3:
                this.handleKeyPrompt(keyCode);
                return;
            case 4:
                this.handleKeyMenu(keyCode);
                return;
            case 5:
                this.handleKeyGame(keyCode);
                return;
            case 6:
                this.handleKeySound(keyCode);
                return;
            case 7:
                this.handleKeyAbout(keyCode);
                return;
            case 8:
                this.handleKeyHelp(keyCode);
                return;
            case 10:
                this.handleSoundChoice(keyCode);
                return;
            default:
                return;
        }
    }

    /**
     * Handles key presses on screen 3.
     *
     * <p>Keys: Up/Down toggle, Fire/5 returns to the main menu.
     *
     * @param keyCode the J2ME key code
     */
    void handleKeyPrompt(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                this.screen = 4;
                // Clearing imgButtons makes loadScreenImages load buttons.png again.
                imgButtons = null;
                this.loadScreenImages();
                return;
            case -2:
            case -1:
            case KEY_NUM2:
            case KEY_NUM8:
                if (this.toggleKey == 0) {
                    this.toggleKey = 1;
                    return;
                } else {
                    this.toggleKey = 0;
                    return;
                }
            default:
                return;
        }
    }



    /**
     * Handles key presses on the About screen (screen 7).
     *
     * @param keyCode the J2ME key code
     */
    void handleKeyAbout(int keyCode) {
        switch (keyCode) {
            case -7:
                this.screen = 4;
                this.loadScreenImages();
                this.scrollOffset = 0;
                return;
            case -2:
            case KEY_NUM8:
                // Scrolling down is allowed only while the text bottom is below the screen, and
                // scrolling up stops at 0. drawScrollText also advances scrollOffset every frame.
                if (this.textBottom > 240) {
                    this.scrollOffset++;
                    return;
                }
                return;
            case -1:
            case KEY_NUM2:
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles key presses on the Instructions screen (screen 8).
     *
     * @param keyCode the J2ME key code
     */
    void handleKeyHelp(int keyCode) {
        switch (keyCode) {
            case -7:
                this.screen = 4;
                this.loadScreenImages();
                this.scrollOffset = 0;
                return;
            case -2:
            case KEY_NUM8:
                // Scrolling here follows the same rules as the About screen.
                if (this.textBottom > 240) {
                    this.scrollOffset++;
                    return;
                }
                return;
            case -1:
            case KEY_NUM2:
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles key presses on the Sound Options screen (screen 6).
     *
     * @param keyCode the J2ME key code
     */
    void handleKeySound(int keyCode) {
        switch (keyCode) {
            case -7:
                this.screen = 4;
                this.loadScreenImages();
                if (!this.soundOn) {
                    stopSound(7);
                }
                return;
            // Turning sound on restarts the menu music at once. menuMusicDue ends true, so
            // drawMainMenu starts it again when the menu is next drawn.
            case -6:
                if (this.soundOn) {
                    this.soundOn = false;
                    stopSound(7);
                    return;
                } else {
                    this.soundOn = true;
                    stopSound(7);
                    playSound(0);
                    this.menuMusicDue = true;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Handles key presses on the main menu (screen 4).
     *
     * <p>Up/Down cycle through the 6 items. Fire activates the selected
     * item: 0=Start, 1=Select Level, 2=Options, 3=Instructions, 4=About, 5=Exit.
     *
     * @param keyCode the J2ME key code
     */
    void handleKeyMenu(int keyCode) {
        switch (keyCode) {
            // -6 and -5 both select. KEY_NUM2 and KEY_NUM8 mirror up and down.
            case -6:
            case -5:
                switch (this.menuIndex) {
                    case 0:
                        try {
                            this.level = 1;
                            this.screen = 5;
                            this.movesLeft = 10;
                            this.canSave = true;
                            // Both branches leave level 1 at its intro with 10 moves and a new
                            // board.
                            if (this.savedGame && !this.levelFailed) {
                                this.subScreen = 0;
                                this.resetLevel();
                            } else {
                                this.resetLevel();
                                this.level = 1;
                                this.movesLeft = 10;
                                this.subScreen = 0;
                                this.levelFailed = false;
                            }
                            stopSound(7);
                            return;
                        } catch (Exception ex) {
                            System.out.println("REsume----" + ex);
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        this.screen = 6;
                        this.loadScreenImages();
                        return;
                    case 3:
                        this.loadTextFile("Instructions.txt");
                        this.screen = 8;
                        return;
                    case 4:
                        this.loadTextFile("About.txt");
                        this.screen = 7;
                        return;
                    case 5:
                        // Saving is skipped on level 10 and when canSave is false. The saved
                        // string holds only the sound setting.
                        if (this.canSave && this.level != 10) {
                            this.savedGame = true;
                            this.buildSaveString();
                        }
                        stopSound(7);
                        stopSound(0);
                        this.midlet.destroyApp(false);
                        return;
                    default:
                        return;
                }
                // Only item 1 reaches this point. In a paused game it resumes the board unless the
                // level was lost. Otherwise it shows passcodeForm, the level-selection screen.
                if (!this.paused) {
                    this.passcodeForm = new PasscodeForm(this.midlet, this);
                }
                if (this.paused && !this.levelFailed) {
                    this.screen = 5;
                    stopSound(7);
                }
                break;
            case -2:
            case KEY_NUM8:
                // Wraps at both ends over menuItemsEn.length items, six here. drawMainMenu draws
                // six fixed rows, so the two must change together.
                if (this.menuIndex < this.menuItemsEn.length - 1) {
                    this.menuIndex++;
                    break;
                } else {
                    this.menuIndex = 0;
                    break;
                }
            case -1:
            case KEY_NUM2:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    break;
                } else {
                    this.menuIndex = this.menuItemsEn.length - 1;
                    break;
                }
        }
    }

    /**
     * Handles key presses on the level screen (screen 5).
     *
     * <p>Routes by subScreen: 0=level intro, 2=board, 3=game over,
     * 5=game complete. On the board, directional keys move the dropper and
     * Fire/5 makes a move.
     *
     * @param keyCode the J2ME key code
     */
    void handleKeyGame(int keyCode) {
        switch (this.subScreen) {
            case 0:
                switch (keyCode) {
                    case -7:
                        this.screen = 4;
                        this.paused = true;
                        this.inLevel = false;
                        this.loadScreenImages();
                        if (this.soundOn) {
                            stopSound(7);
                            this.sfxDoneC = true;
                            this.menuMusicDue = true;
                        }
                        this.menuMusicDue = true;
                        break;
                    case -6:
                    case -5:
                        if (this.level <= 25) {
                            this.subScreen = 2;
                            // Moves for the board: a passcode start gives 10, and a level reached
                            // by play adds one to what was left. Level 1 keeps the 10 set by the
                            // Start item.
                            if (this.fromLevelSelect) {
                                this.movesLeft = 10;
                                this.fromLevelSelect = false;
                                break;
                            } else if (this.level > 1) {
                                this.movesLeft++;
                                break;
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        if (this.canSave && this.level != 10) {
                            this.savedGame = true;
                            this.buildSaveString();
                        }
                        // Board and level are left as they are, so the paused menu's item 1
                        // continues this board.
                        this.screen = 4;
                        this.paused = true;
                        this.loadScreenImages();
                        if (this.soundOn) {
                            stopSound(7);
                            this.sfxDoneC = true;
                            this.menuMusicDue = true;
                        }
                        imgMoveDigits = null;
                        break;
                    case -5:
                    case KEY_NUM5:
                        if (this.canSelect) {
                            // Fire only queues the move for drawGameBoard. clearedCount and
                            // comboCount restart so the praise and bonuses cover this move alone.
                            this.movePending = true;
                            this.canSelect = false;
                            this.clearedCount = 0;
                            this.comboCount = 0;
                            break;
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        // A held flag moves the dropper one cell per board frame until any key is
                        // released.
                        this.rightHeld = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        this.leftHeld = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        this.downHeld = true;
                        break;
                    case -1:
                    case KEY_NUM2:
                        this.upHeld = true;
                        break;
                }
                break;
            case 3:
                if (keyCode == -7) {
                    this.screen = 4;
                    // With paused false, menu item 1 opens level selection instead of resuming.
                    this.paused = false;
                    this.loadScreenImages();
                    if (this.soundOn) {
                        stopSound(7);
                        stopSound(4);
                        this.menuMusicDue = true;
                    }
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                        if (this.soundOn) {
                            stopSound(1);
                            stopSound(7);
                            this.sfxDoneC = true;
                            this.menuMusicDue = true;
                            this.resultSoundDue = true;
                        }
                        this.screen = 4;
                        this.paused = false;
                        this.loadScreenImages();
                        this.menuMusicDue = true;
                        break;
                }
                break;
        }
    }

    /**
     * Reads the entire text content of a JAR resource file into helpText.
     *
     * @param file resource filename (e.g. "About.txt")
     */
    void loadTextFile(String file) {
        try {
            InputStream is = this.getClass().getResourceAsStream("/" + file);
            InputStreamReader reader = new InputStreamReader(is);
            char[] buf = new char[32];
            StringBuffer sb = new StringBuffer();
            int bytesRead;
            while ((bytesRead = reader.read(buf, 0, buf.length)) > -1) {
                sb.append(buf, 0, bytesRead);
            }
            reader.close();
            this.helpText = sb.toString();
        } catch (IOException ex) {
            this.helpText = "Failed to load text";
        } catch (Exception ex) {
            System.out.println("Exception in readfile==>" + ex.toString());
        }
    }

    /**
     * Renders the scrolling About / Instructions text.
     *
     * <p>Parses special control characters in helpText:
     * <ul>
     *   <li>'#' — cycle text colour (yellow, then green)</li>
     *   <li>'*' — line break, indent to x 10</li>
     *   <li>'~' — start or end of a centered block</li>
     * </ul>
     * Each frame advances scrollOffset by 1 while the text extends past its start line.
     *
     * @param g the graphics context
     */
    public void drawScrollText(Graphics g) {
        if (imgBgOptions == null) {
            imgBgOptions = loadImage("/menu_bg.png");
        }
        g.drawImage(imgBgOptions, 0, 0, 0);
        if (imgInstructions == null) {
            imgInstructions = loadImage("/Instructionbg.png");
        }
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(this.font);
        g.setColor(255, 250, 240);
        // The clip keeps text between y 10 and y 225. drawButton later goes through drawImageClip,
        // which restores the full clip.
        g.setClip(5, 10, 310, 240 - this.menuPadding);
        this.cursorX = this.textLeft;
        // Text starts at y = 240 - 2 × 25 = 190 and moves up 7 px for each step of scrollOffset.
        this.cursorY = 240 - this.menuPadding * 2;
        this.lineHeight = this.font.getHeight() + 5;
        if (this.scrollOffset >= 0) {
            this.cursorY -= this.scrollOffset * 7;
        }
        while (this.textPos < this.helpText.length()) {
            // The inner loop gathers one word: it measures the printable characters and acts on
            // the markers. It stops at a space or at the end of helpText.
            while (this.textPos < this.helpText.length() && this.helpText.charAt(this.textPos) != ' ') {
                switch (this.helpText.charAt(this.textPos)) {
                    case '#':
                        // colorDepth is a field and is not reset between frames. Text with an odd
                        // number of '#' starts the next frame with the colour cycle shifted.
                        this.colorDepth++;
                        switch (this.colorDepth) {
                            case 1:
                                g.setColor(255, 255, 0);
                                break;
                            case 2:
                                g.setColor(124, 252, 0);
                                this.colorDepth = 0;
                                break;
                        }
                        this.textPos++;
                        break;
                    case '*':
                        this.cursorX = 10;
                        this.cursorY += this.lineHeight;
                        this.textPos++;
                        break;
                    case '~':
                        this.quoteDepth++;
                        switch (this.quoteDepth) {
                            case 1:
                                this.cursorX = 10;
                                // quoteStart skips the opening '~' and the character after it.
                                // quoteEnd likewise stops two characters before the closing '~'.
                                this.quoteStart = this.textPos + 2;
                                break;
                            case 2:
                                // cursorX was set to 10 at the opening '~', so quoteWidth - 10 is
                                // the block's measured width. Characters inside the block are only
                                // measured until the closing '~' is reached; they are drawn
                                // afterwards.
                                this.quoteWidth = this.cursorX;
                                this.quoteEnd = this.textPos - 2;
                                break;
                        }
                        this.textPos++;
                        break;
                    default:
                        this.cursorX += this.font.charWidth(this.helpText.charAt(this.textPos));
                        this.textPos++;
                        this.charCount++;
                        break;
                }
            }
            this.lineCharCount = this.charCount;
            this.charX = this.cursorX;
            if (this.quoteDepth == 0) {
                // Steps textPos back from the ending space to the word's last character.
                this.textPos--;
                if (this.cursorX >= 310) {
                    // word does not fit: wrap and draw it forwards on the next line
                    this.cursorX = 10;
                    this.cursorY += this.lineHeight;
                    // Restarts at the word's first character, which is lineCharCount - 1 places
                    // before the last one.
                    for (this.textPos = this.textPos - this.lineCharCount + 1; this.charCount >= 1; this.charCount--) {
                        g.drawChar(this.helpText.charAt(this.textPos), this.cursorX, this.cursorY, 0);
                        this.cursorX += this.font.charWidth(this.helpText.charAt(this.textPos));
                        this.textPos++;
                    }
                } else {
                    // word fits: draw it backwards from its measured end
                    while (this.charCount >= 1) {
                        this.charX -= this.font.charWidth(this.helpText.charAt(this.textPos));
                        g.drawChar(this.helpText.charAt(this.textPos), this.charX, this.cursorY, 0);
                        this.textPos--;
                        this.charCount--;
                    }
                    // Drawing backwards left textPos just before the word. Adding lineCharCount +
                    // 1 puts it back on the space that ended the word.
                    this.textPos += this.lineCharCount + 1;
                }
            }
            if (this.quoteDepth == 2) {
                // This centres the block on x 160. A 120 px block starts at 160 - 60 = 100.
                this.cursorX = 160 - (this.quoteWidth - 10) / 2;
                this.cursorY += this.lineHeight;
                while (this.quoteStart <= this.quoteEnd) {
                    g.drawChar(this.helpText.charAt(this.quoteStart), this.cursorX, this.cursorY, 0);
                    this.cursorX += this.font.charWidth(this.helpText.charAt(this.quoteStart));
                    this.quoteStart++;
                }
                this.quoteDepth = 0;
                this.cursorX = 10;
                // When another block follows right away, the extra blank line is skipped.
                if (this.textPos + 1 >= this.helpText.length() || this.helpText.charAt(this.textPos + 1) != '~') {
                    this.cursorY += this.lineHeight;
                }
            }
            // The character that ended the word, normally the space, is drawn and consumed here.
            // After the last word of helpText, textPos is already at its end.
            if (this.textPos < this.helpText.length()) {
                g.drawChar(this.helpText.charAt(this.textPos), this.cursorX, this.cursorY, 0);
                this.cursorX += this.font.charWidth(this.helpText.charAt(this.textPos));
            }
            this.textPos++;
            this.lineCharCount = 0;
            this.charCount = 0;
        }
        this.textBottom = this.cursorY + this.font.getHeight() + 5;
        g.setColor(0);
        this.cursorX = 10;
        this.cursorY = this.lineHeight;
        // textPos is a field shared across frames, so it is rewound for the next paint.
        this.textPos = 0;
        g.setClip(0, 0, 320, 240);
        // While the text bottom is still below one line height, scrollOffset grows every frame,
        // about 47 px per second at 150 ms a frame. Once the text has left the top, scrolling
        // starts over from y 190.
        if (this.textBottom > this.cursorY) {
            this.scrollOffset++;
        } else {
            this.scrollOffset = 0;
            this.cursorY = 240 - this.menuPadding * 2;
        }
        drawButton(13, g);
    }

    /**
     * Draws the sound ON/OFF options screen.
     *
     * <p>Draws the label row of SOUND.png, the ON or OFF row depending on
     * soundOn, and the buttons.
     *
     * @param g the graphics context
     */
    void drawSoundOptions(Graphics g) {
        if (imgBgSound == null) {
            imgBgSound = loadImage("/menu_bg.png");
        }
        g.drawImage(imgBgSound, 0, 0, 0);
        if (imgSoundToggle == null) {
            imgSoundToggle = loadImage("/SOUND.png");
        }
        // SOUND.png has three equal rows: the label, then ON, then OFF.
        drawImageClip(g, 106, 120, imgSoundToggle,
                      0, 0,
                      imgSoundToggle.getWidth(),
                      imgSoundToggle.getHeight() / 3);
        if (this.soundOn) {
            drawImageClip(g, 80 + imgSoundToggle.getWidth() / 2 + 42, 114, imgSoundToggle,
                          0, (imgSoundToggle.getHeight() / 3) * 1,
                          imgSoundToggle.getWidth(),
                          imgSoundToggle.getHeight() / 3);
        } else {
            drawImageClip(g, 80 + imgSoundToggle.getWidth() / 2 + 42, 114, imgSoundToggle,
                          0, (imgSoundToggle.getHeight() / 3) * 2,
                          imgSoundToggle.getWidth(),
                          imgSoundToggle.getHeight() / 3);
        }
        drawButton(13, g);
        drawButton(8, g);
    }

    /**
     * Draws the main menu background and menu items.
     *
     * <p>Starts the background music when due, then draws each menu item from
     * the 14-row menu_text_strip.png and the highlighted row for menuIndex.
     * The second item and the Y base depend on whether the menu was entered
     * from a running game.
     *
     * @param g the graphics context
     */
    public void drawMainMenu(Graphics g) {
        if (imgBgMain == null) {
            imgBgMain = loadImage("/menu_bg.png");
        }
        g.drawImage(imgBgMain, 0, 0, 0);
        // Re-arms the one-shot sounds of the cleared, game-over and game-complete screens.
        this.resultSoundDue = true;
        // menuMusicDue lets the music start once per visit. The handlers that return here from a
        // level set it true again.
        if (this.soundOn && this.menuMusicDue) {
            this.soundCue = 0;
            this.menuMusicDue = false;
            stopSound(7);
            playSound(0);
        }
        if (imgMenuText == null) {
            try {
                imgMenuText = loadImage("/menu_text_strip.png");
                this.stripWidth = imgMenuText.getWidth();
                this.stripRowHeight = imgMenuText.getHeight() / (this.menuItemsEn.length * 2);
            } catch (Exception ex) {
                System.out.println("error in create menuTextImg");
            }
        }
        // menu_text_strip.png has 14 equal rows. Row 0 is item 1 in its paused form, row 1 is item
        // 0, row 2 is item 1 unpaused, and rows 3 to 6 are items 2 to 5. Rows 7 to 13 are the
        // highlighted versions in the same order.
        if (this.paused) {
            // With a 420 px strip, the paused base is (240 - 210) / 2 = 15 and the unpaused base
            // is (240 - 180) / 2 - 20 = 10. Items then sit 30 px apart.
            this.menuY = (240 - imgMenuText.getHeight() / 2) / 2;
        } else {
            this.menuY = ((240 - imgMenuText.getHeight() / 14 * 6) / 2) - 20;
        }
        this.menuX = (320 - imgMenuText.getWidth()) / 2;
        if (this.paused) {
            drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 1, imgMenuText,
                          0, 0, this.stripWidth, imgMenuText.getHeight() / 14);
        }
        if (!this.paused) {
            drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 1, imgMenuText,
                          0, (imgMenuText.getHeight() / 14) * 2, this.stripWidth, imgMenuText.getHeight() / 14);
        }
        drawImageClip(g, this.menuX, this.menuY, imgMenuText, 0,
                      imgMenuText.getHeight() / 14, this.stripWidth, imgMenuText.getHeight() / 14);
        drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 2, imgMenuText, 0,
                      (imgMenuText.getHeight() / 14) * 3, this.stripWidth, imgMenuText.getHeight() / 14);
        drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 3, imgMenuText, 0,
                      (imgMenuText.getHeight() / 14) * 4, this.stripWidth, imgMenuText.getHeight() / 14);
        drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 4, imgMenuText, 0,
                      (imgMenuText.getHeight() / 14) * 5, this.stripWidth, imgMenuText.getHeight() / 14);
        drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 5, imgMenuText, 0,
                      (imgMenuText.getHeight() / 14) * 6, this.stripWidth, imgMenuText.getHeight() / 14);
        switch (this.menuIndex) {
            case 0:
                drawImageClip(g, this.menuX, this.menuY, imgMenuText, 0,
                              (imgMenuText.getHeight() / 14) * 8, this.stripWidth, imgMenuText.getHeight() / 14);
                break;
            case 1:
                if (this.paused) {
                    drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 1, imgMenuText, 0,
                                  (imgMenuText.getHeight() / 14) * 7, this.stripWidth, imgMenuText.getHeight() / 14);
                }
                if (!this.paused) {
                    drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 1, imgMenuText, 0,
                                  (imgMenuText.getHeight() / 14) * 9, this.stripWidth, imgMenuText.getHeight() / 14);
                }
                break;
            case 2:
                drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 2, imgMenuText, 0,
                              (imgMenuText.getHeight() / 14) * 10, this.stripWidth, imgMenuText.getHeight() / 14);
                break;
            case 3:
                drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 3, imgMenuText, 0,
                              (imgMenuText.getHeight() / 14) * 11, this.stripWidth, imgMenuText.getHeight() / 14);
                break;
            case 4:
                drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 4, imgMenuText, 0,
                              (imgMenuText.getHeight() / 14) * 12, this.stripWidth, imgMenuText.getHeight() / 14);
                break;
            case 5:
                drawImageClip(g, this.menuX, this.menuY + this.menuSpacing * 5, imgMenuText, 0,
                              (imgMenuText.getHeight() / 14) * 13, this.stripWidth, imgMenuText.getHeight() / 14);
                break;
        }
        drawButton(11, g);
    }

    /**
     * Draws a button from the six-row buttons.png at its fixed position.
     *
     * @param btnIndex button index (8–13)
     * @param g        the graphics context
     */
    void drawButton(int btnIndex, Graphics g) {
        if (imgButtons == null) {
            imgButtons = loadImage("/buttons.png");
        }
        // buttons.png has six equal rows: 10 uses row 0, 11 row 1, 8 row 2, 12 row 3, 13 row 4 and
        // 9 row 5.
        switch (btnIndex) {
            case 8:
                // y = 240 - rowHeight + 5 puts 5 px of each button below the bottom edge. Buttons
                // on the right also extend 10 px past the right edge.
                drawImageClip(g, 0, 240 - imgButtons.getHeight() / 6 + this.buttonBottomPad, imgButtons,
                              0, (imgButtons.getHeight() / 6) * 2,
                              imgButtons.getWidth(),
                              imgButtons.getHeight() / 6);
                break;
            case 9:
                drawImageClip(g, 0, 240 - imgButtons.getHeight() / 6 + this.buttonBottomPad, imgButtons,
                              0, (imgButtons.getHeight() / 6) * 5,
                              imgButtons.getWidth(),
                              imgButtons.getHeight() / 6);
                break;
            case 10:
                drawImageClip(g, 320 - imgButtons.getWidth() + this.buttonRightPad,
                              240 - imgButtons.getHeight() / 6 + this.buttonBottomPad, imgButtons,
                              0, 0,
                              imgButtons.getWidth(),
                              imgButtons.getHeight() / 6);
                break;
            case 11:
                drawImageClip(g, -4, 240 - imgButtons.getHeight() / 6 + this.buttonBottomPad, imgButtons,
                              0, imgButtons.getHeight() / 6,
                              imgButtons.getWidth(),
                              imgButtons.getHeight() / 6);
                break;
            case 12:
                drawImageClip(g, -8, 240 - imgButtons.getHeight() / 6 + this.buttonBottomPad, imgButtons,
                              0, (imgButtons.getHeight() / 6) * 3,
                              imgButtons.getWidth(),
                              imgButtons.getHeight() / 6);
                break;
            case 13:
                drawImageClip(g, 320 - imgButtons.getWidth() + this.buttonRightPad,
                              240 - imgButtons.getHeight() / 6 + this.buttonBottomPad, imgButtons,
                              0, (imgButtons.getHeight() / 6) * 4,
                              imgButtons.getWidth(),
                              imgButtons.getHeight() / 6);
                break;
        }
    }

    /**
     * Returns a random integer in [0, bound-1] using nextInt() >>> 1 to avoid negative values.
     *
     * @param bound upper bound (exclusive)
     * @return random value in [0, bound-1]
     */
    int randomInt(int bound) {
        // The unsigned shift clears the sign bit, so the value is in 0 to 2147483647 before the
        // modulo. For example, nextInt() = -1 gives 2147483647 % 5 = 2. A bound of 0 throws
        // ArithmeticException.
        return (this.random.nextInt() >>> 1) % bound;
    }

    /**
     * Moves the dropper by the held keys and draws it over the board.
     *
     * <p>Drawn at x = 71 + dropperCol×30 + 10, y = 30 + dropperRow×30 − 15.
     *
     * @param g the graphics context
     */
    public void drawDropper(Graphics g) {
        if (imgDropper == null) {
            imgDropper = loadImage("/droper.png");
        }
        // Each held key moves the dropper one cell per frame, clamped to 0 to 5, and two held keys
        // move it diagonally. Column 2, row 3 is drawn at (71 + 60 + 10, 30 + 90 - 15) = (141,
        // 105).
        if (this.downHeld && this.dropperRow < 5) {
            this.dropperRow++;
        }
        if (this.leftHeld && this.dropperCol > 0) {
            this.dropperCol--;
        }
        if (this.rightHeld && this.dropperCol < 5) {
            this.dropperCol++;
        }
        if (this.upHeld && this.dropperRow > 0) {
            this.dropperRow--;
        }
        g.drawImage(imgDropper,
                    this.dropperCol * 30 + 71 + 10,
                    this.dropperRow * 30 + 30 - 15, 0);
    }

    /** Stops sounds and leaves a running board for the main menu when the canvas is hidden. */
    protected void hideNotify() {
        if (this.soundOn) {
            stopSound(7);
            stopSound(3);
            stopSound(4);
        }
        // Hiding the canvas during a board acts like the back key: an optional save, then the
        // paused menu, whose item 1 resumes the board.
        if (this.subScreen == 2) {
            if (this.canSave && this.level != 10) {
                this.savedGame = true;
                this.buildSaveString();
            }
            this.screen = 4;
            this.paused = true;
            this.loadScreenImages();
            if (this.soundOn) {
                stopSound(7);
                stopSound(3);
                stopSound(4);
                this.sfxDoneC = true;
                this.menuMusicDue = true;
            }
            imgMoveDigits = null;
        }
    }

    /**
     * Draws a clipped rectangular region of the given image at (x, y) on the canvas.
     *
     * @param g      the graphics context
     * @param x      destination X on screen
     * @param y      destination Y on screen
     * @param img    source image
     * @param imgX   source clip origin X within the image
     * @param imgY   source clip origin Y within the image
     * @param width  clip width
     * @param height clip height
     */
    void drawImageClip(Graphics g, int x, int y, Image img,
                       int imgX, int imgY, int width, int height) {
        try {
            // Clipping to the destination rectangle and shifting the image by (imgX, imgY) shows
            // only that region of the sheet.
            g.setClip(x, y, width, height);
            g.drawImage(img, x - imgX, y - imgY, 0);
            // The clip is always reset to the full screen, so any clip set earlier is lost after
            // this call.
            g.setClip(0, 0, 320, 240);
        } catch (Exception ex) {
            log("exception: " + ex);
        }
    }

    /**
     * Reads the saved sound setting from the record store, if one record exists.
     */
    void loadSaveData() {
        try {
            this.recordStore = RecordStore.openRecordStore("gameRMS", true);
            // Only a store holding exactly one record is read. An empty store leaves soundOn
            // unchanged, and "gameRMS" is created if it is absent.
            switch (this.recordStore.getNumRecords()) {
                case 1:
                    this.parseSoundSetting(this.readRecords(this.recordStore)[0]);
                    break;
                default:
                    break;
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception ex) {
            System.out.println("Exception in retriveSaveData().." + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Persists the content to the record store, replacing any existing save.
     */
    void saveData(String content) {
        try {
            this.recordStore = RecordStore.openRecordStore("gameRMS", true);
            // The first record added to a new store gets ID 1, which is the record updateRecord
            // overwrites afterwards.
            if (this.recordStore.getNumRecords() == 0) {
                this.addRecord(this.recordStore, content);
            } else {
                this.updateRecord(this.recordStore, content);
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception ex) {
            this.recordStore = null;
        }
    }
}
