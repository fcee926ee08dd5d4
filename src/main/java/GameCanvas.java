/*
 * Runs every screen of the game on one full-screen canvas. A thread started in the constructor
 * loops over updateState, pads the frame to frameDelay when slowFrame is set, then repaints and
 * waits for the paint, and paint routes through drawScreen on the same state and subState pair
 * that the update step changes. State 1 holds the logo, loading, menu, help, ranking and purchase
 * screens; state 2 holds the pre-level dialogue, level loading, play and ending, with in-level
 * logic and drawing passed to a GameScene built with this canvas. Key events set static pressed
 * flags and also enter a 16-slot ring that the update methods read one event at a time. Images and
 * MIDI players are read from packed bank files through an index loaded once, falling back to plain
 * classpath resources, and three record values persist through a SaveStore.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * run is the game loop for the thread built in startThread, and commandAction reacts only to
 * commands of type EXIT, by quitting the application.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Fixed at 240 by 320 in the constructor through setScreenSize rather than read from the
     * canvas; every layout calculation in this class uses these two values.
     */
    public static int screenWidth;
    public static int screenHeight;

    // Menu
    public static int[] menuItems;
    /**
     * Position in menuItems, wrapped in both directions by updateMenu. savedMenuIndex keeps the
     * position while a sub-screen is open, so returning to the main menu puts the cursor back
     * where it was.
     */
    public static int menuIndex;
    public static int savedMenuIndex;

    public static int playerFrameBase = 0;
    /**
     * Index into all the per-chapter tables, kept within 0 to 4 by the level select screen.
     * subLevel indexes levelTiles[chapter], whose five chapters hold 2, 3, 3, 4 and 1 sub-levels.
     */
    public static int chapter = 0;
    public static int subLevel = 0;
    /**
     * savedChapter and savedScrollX are copied back into chapter and scrollX by the resume entry
     * (menu item 8).
     */
    public static int savedChapter = 0;
    public static int savedScrollX = 0;
    /**
     * Horizontal scroll added to tile and sprite x positions on the menu and level select screens;
     * updateLevelSelect drives it negative, one pixel per frame.
     */
    public static int scrollX = 0;
    public static int cameraSpeed = 4;
    public static int scrollSpeed = 4;
    /**
     * Toggles between 0 and 1 every six menu frames in updateAnimTimers and picks which frame of
     * the two-frame ground strip (ground id 4) is shown.
     */
    public static int animPhase;
    /**
     * A step counter rather than a percentage everywhere: the material load screen advances it
     * once per frame up to 21 and draws it scaled by 20, while the level loading bar scales it by
     * 100.
     */
    public static int loadProgress = 0;
    /**
     * Vertical lift in pixels subtracted from most menu and panel y positions, so those layouts
     * sit 16 px above the screen centre.
     */
    public static int pt = 16;

    // Frame counter
    public static long frameTick = 0L;

    /**
     * Set true on the menu and level select paths and false once a level starts or is resumed.
     */
    public boolean menuMode = true;
    /**
     * firstTileIndex and firstSpriteIndex are reset to 0 when Start is chosen and restored from
     * savedTileIndex and savedSpriteIndex on resume.
     */
    public int firstTileIndex = 0;
    public int firstSpriteIndex = 0;
    public int savedTileIndex;
    public int savedSpriteIndex;

    /**
     * menuSprites are drawn in layers 0 to 4 around the menu ground. stageBgSprites and
     * stageEnemySprites are indexed by chapter for the level select preview. focusSprite's
     * position and state are restored on resume, and startLevel sets its kind.
     */
    public static Sprite[] menuSprites = null;
    public static Sprite[][] stageBgSprites = null;
    public static Sprite[][] stageEnemySprites = null;
    public static Sprite[] bgSprites = null;
    public static Sprite[] enemySprites = null;
    public static Sprite focusSprite = null;

    // Soft keys
    public static boolean leftSoftPressed = false;
    /**
     * Together with leftSoftPressed, written only while not in play (anything but state 2 with
     * subState 23). Key codes -5 and -6 both set leftSoftPressed, and -7 sets this one.
     */
    public static boolean rightSoftPressed = false;

    // Up Down Left Right
    public static boolean leftPressed = false;
    /**
     * Direction, star and pound flags are written only during play and stay true from press to
     * release. Held movement relies on them, since keyRepeated does nothing.
     */
    public static boolean rightPressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean hashPressed = false;
    public static boolean starPressed = false;
    public static boolean playerHit = false;

    public static int hitOriginX;
    public static int hitKind = 2;
    public static int hitOriginY = 0;
    public static int hitShakeFrames = 0;
    public static int playerBaseY;
    public static int scrollStartX;

    // Records
    public static int savedScore = 0;
    /**
     * With savedScore and bestRecord, mirrors record ids 1 to 3 of the "RS" store. score, hitCount
     * and sessionRecord are the running session values that saveRecords copies into them when
     * sessionRecord beats bestRecord.
     */
    public static int savedStreak = 0;
    public static int score = 0;
    public static int deathCount = 0;
    public static int hitCount = 0;
    public static int playerKind = 10;
    public static int bestRecord = 0;
    public static int currentHp = 0;
    public static int savedSpriteState = 0;
    public static int maxHp = 0;
    public static int faceFrame = 0;
    public static int sessionRecord = 0;

    public int savedSpriteX;
    public int savedSpriteY;

    // Banners
    public static int bannerSpeed = 3;
    /**
     * Three banners, allocated lazily by updateBanners. x and y are screen pixels, the frame (0 to
     * 2) picks a column of the wave strip uiImages[6], and bannerActive marks a banner that
     * respawns on its next update.
     */
    public static int[] bannerX;
    public static int[] bannerY;
    public static int[] bannerFrame;
    public static boolean[] bannerActive;

    /**
     * When set, level select keeps the chapter from changing and the contact screen shows its
     * alternate block of text.
     */
    public boolean trialVersion = false;
    public static boolean gameOver = false;
    /**
     * run pads frames with sleep only while this is true; otherwise each frame takes exactly as
     * long as its update plus painting. The resume entry sets it.
     */
    public static boolean slowFrame;

    // Waiting animation
    private static int waitDirection = 0;
    /**
     * waitDirection 0 walks the figure right and 1 walks it left, and waitX is the figure's left
     * edge. waitImages holds the bar and the figure and is dropped when waiting ends.
     */
    private static int waitX = 0;
    private static Image[] waitImages;

    // Purchase
    public static boolean purchased = false;
    /**
     * True from the left soft press on the purchase prompt until the background thread has stored
     * its answer in purchaseResult, where -110 means no answer yet. skipLoad makes
     * updatePurchaseDone skip the image swap before starting the level.
     */
    public static boolean purchasePending = false;
    public static boolean skipLoad = false;
    public byte purchaseResult;
    /**
     * Text of the full-screen message box. null hides the box, and it is also the condition
     * updatePurchaseDone waits for before building the result text.
     */
    public String[] dialogLines;
    public GameResources smsHelper;

    // Fonts
    public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * state 1 is the menu group and 2 the level group, and subState picks the screen inside them;
     * 11 is the logo shown first. updateState and drawScreen both switch on this pair.
     */
    public int state = 1;
    public int subState = 11;

    // Scrolling text
    public String[] textLines;
    /**
     * Layout shared by the help, story and ending text and partly by the dialogue. textLines comes
     * from wrapText, scrollOffset is the y of the first drawn line, lineIndex is the first drawn
     * line (or the dialogue page), and tickCounter, scrollDelay and pauseCounter pace the motion.
     */
    public int lineHeight;
    public int lineSpacing;
    public int textX;
    public int textWidth;
    public int textHeight;
    public int textY;
    public int scrollOffset;
    public int savedScroll;
    public int lineIndex = 0;
    /**
     * Stays -1 until startScrollText works out how many lines fit the text box.
     */
    public int visibleLines = -1;
    public int scrollStep = 1;
    public int scrollDir = 1;
    public int scrollDelay = 0;
    public int tickCounter = 0;
    public int scrollPause = 10;
    public int pauseCounter = 0;

    // The Graphics object from paint()
    public Graphics canvasGraphics = null;

    // The delay for each frame
    private long frameDelay = 160L;

    // Input queue
    private int keyQueueSize = 16;
    /**
     * A 16-slot ring of key events. queueKey writes at keyWritePos, the update methods read the
     * event at keyReadPos and consumeKey advances it, and keyCount holds how many are pending. An
     * event that arrives while all 16 are pending is dropped.
     */
    private int keyCount;
    private int keyReadPos;
    private int keyWritePos;
    private int[] keyCodes = new int[keyQueueSize];
    private boolean[] keyStates = new boolean[keyQueueSize];

    /**
     * Frame counter shared by the logo screen's timed steps and by updateBanners, which rebuilds
     * the menu background after 1000 menu frames. introStep is the logo screen's step, 0 to 2.
     */
    private int waitCounter;
    private int introStep = 0;

    // Sound
    public Player[] sounds;
    /**
     * 1 means sound on and 0 off, starting off; isSoundOn reads it and the sound screen sets it.
     */
    private int soundOption = 0;
    /**
     * One MIDI player per name, loaded from "/name.mid". Index 0 is the menu theme, and 1 +
     * chapter is each chapter's theme on level select and in play.
     */
    private String[] themeNames = {"thm0", "thm1", "thm2", "thm3", "thm4", "thm5"};

    public Bullet[] playerBullets = null;
    public Bullet[] enemyBullets = null;
    // Running counters of the bullet rings; a slot is counter % pool length
    public int playerBulletHead = -1;
    public int playerBulletTail = 0;
    public int enemyBulletHead = -1;
    public int enemyBulletTail = 0;
    public int dialogueIndex = 0;
    public int endX = -1;
    public int endY = -1;
    public int playerState = -1;
    public int aidTimer = -1;
    public int weaponType = 0;
    public int specialAmmo = 0;
    public int specialAmmoGauge = 0;
    public int supplyAids = 0;
    public int medkitAids = 0;
    public int normalAmmoMax = 10;
    public int normalAmmo = 0;
    /**
     * While true, the play loop calls scene.updateBaoWuFloat every frame.
     */
    public boolean aidActive = false;
    public String[] aidMessage;

    // Dialogue
    public String loadingTitle;
    /**
     * The two dialogue strings. leftDialogue comes from "/hd_menu" and is typed in the top banner;
     * rightDialogue comes from "/hr_menu" or "/hr_game" and is typed in the bottom banner.
     */
    public String leftDialogue;
    public String rightDialogue;
    /**
     * Frame selectors for the two avatar images, each 0 or 1.
     */
    public int blinkLeft = 0;
    public int blinkRight = 0;
    /**
     * Page count of the current dialogue group, written only by right-side readTextLine calls;
     * updateDialogue steps lineIndex up to it before a level.
     */
    public int pageCount = 0;
    /**
     * Index of the last typed character on each side. -1 tells updateDialogue to set up that
     * side's text origin and wrap width on its next frame.
     */
    public int rightCharIndex = 0;
    public int rightX;
    public int rightY;
    public int leftCharIndex = 0;
    public int leftX;
    public int leftY;
    public int dialogueSide = 0; // -1 right speaker ---- 1 left speaker
    /**
     * Wrapped rows counted on earlier frames for each side; drawTextWrapped uses them to keep only
     * the last two rows visible.
     */
    public int rightLineCount = 0;
    public int leftLineCount = 0;
    public int[][] baoWuList;
    /**
     * Set by drawNumber when it draws type 4: one less than the count of thresholds reached, or 3
     * when none apply. drawRecordMenu draws a rank picture only when the value is not negative and
     * not 3.
     */
    public int rankIndex = 0;
    public boolean advancedStage = false;
    /**
     * While true in play, sprite management and bullet updates pause and updateDialogue runs each
     * frame.
     */
    public boolean dialogueActive = false;
    /**
     * While true in play, the end image is drawn over the scene and scene.slideFinishImages runs
     * each frame.
     */
    public boolean showDetail = false;
    public int[] stageFlags;
    /**
     * Set when the last sub-level's dialogue ends; stops sprite management and bullet updates.
     */
    public boolean finishedLevel;
    public boolean firstPlay;
    /**
     * Stops sprite management during play but leaves bullet updates running; the finish set-up
     * clears it.
     */
    public boolean stageLocked;
    public String finishMessage;

    // Image width/height data
    public int itemHeight;
    /**
     * Frame sizes measured from loaded images in loadSpriteSizes, loadNumberSizes and
     * drawDialogue. pieceWidth, sideWidth and bannerWidth with their heights start at -1, and
     * drawDialogue measures each pair while its checked value is not positive.
     */
    public int itemWidth;
    public int arrowWidth;
    public int arrowHeight;
    public int arrowFrame;
    public int panelWidth;
    public int panelHeight;
    public int rowHalfHeight;
    public int rowWidth;
    public int slotWidth;
    public int slotHeight;
    public int digitWidth;
    public int digitHeight;
    public int waveHeight;
    public int waveWidth;
    public int buttonWidth;
    public int buttonHeight;
    public int barHeight;
    public int barWidth;
    public int pieceWidth;
    public int pieceHeight;
    public int sideWidth;
    public int sideHeight;
    public int bannerWidth;
    public int bannerHeight;

    /**
     * Main menu ground layout: ids into groundImages, with negative entries skipped when drawing,
     * and an x position per entry in menuTileX.
     */
    public int[] menuTiles;
    public int[] menuTileX;
    public int menuWidth;
    public int[] menuSpriteKinds;
    public int[] menuSpriteCounts;
    public int[] menuSpriteModes;
    /**
     * Frame size of each ground image: its pixel size divided by its GameData.bgImageFrames grid.
     * Filled at load step 10 and again after the ending.
     */
    public int[] tileWidths;
    public int[] tileHeights;
    /**
     * levelTiles[chapter][subLevel] is the ground sequence of each sub-level. levelTileX and
     * levelWidth are indexed the same way and are passed together with it to the scene during
     * play.
     */
    public int[][][] levelTileX;
    public int[][] levelWidth;
    public int[][][] levelTiles;

    /**
     * Level select preview tables, one row per chapter 0 to 4. Rows need not be the same length:
     * stageTiles[3] has five entries and stageEnemyKinds[2] has seven.
     */
    public static int[][] stageTiles;
    public static int[][] stageTileX;
    public static int[] stageWidths;
    public static int[][] stageBgKinds;
    public static int[][] stageBgCounts;
    public static int[][] stageBgModes;
    public static int[][] stageEnemyKinds;
    public static int[][] stageEnemyCounts;
    public static int[][] stageEnemyModes;

    // Images
    public Image[] uiImages;
    /**
     * With uiImages, sets loaded from GameData name lists. uiImages serves the menus, rankImages
     * the ranking screen, bgSpriteImages and actorImages are indexed by Sprite.kind, groundImages
     * by tile id, and hudImages serves the dialogue and loading banners.
     */
    public Image[] rankImages;
    public Image[] bgSpriteImages;
    public Image[] groundImages;
    public Image[] actorImages;
    public Image[] hudImages;
    public Image[] bulletImages;
    public Image[] iconImages;
    /**
     * Frame width and height per bullet image, filled by loadImages from GameData.bulletFrames.
     */
    public int[][] bulletSizes;
    public int[][] iconSizes;
    public Image logoImage;
    public Image menuBackground;
    public Image titleImage;
    public Image creditsImage;
    public Image finishImage1;
    public Image finishImage2;
    /**
     * Width of menuBackground; drawLevelBackground repeats the image at this spacing.
     */
    public int bgTileWidth;
    public Image[] tileImages;
    public int frameIndex;
    public int frameCount;

    public Thread gameThread;
    public GameScene scene;
    public SaveStore storage;

    // Packed resource index
    private static String[] resourceNames;
    /**
     * The pack index, one entry per packed file: the name without a leading slash, the byte size,
     * the byte offset inside its bank file, and the bank number appended to the bank file's name.
     * resourceCount is the entry count read first.
     */
    private static int[] resourceSizes;
    private static int[] resourceOffsets;
    private static byte[] resourceBanks;
    private static int resourceCount;

    static {
        // Ground tile ids per chapter for the preview; negative ids are the placeholders that
        // drawLevelBackground skips.
        stageTiles = new int[][]{
            {0, 4, 1, -25, 1, 0},
            {1, 3, -23, 4, 4, 3},
            {2, 0, 4, 1, 2, 3},
            {2, -30, 0, 0, 3},
            {3, 3, 4, -35, 1, 0}};
        // Background sprite set-up per chapter; the kinds, counts and modes rows have matching
        // lengths.
        stageBgKinds = new int[][]{
            {0, 3, 0, 4, 0},
            {1, 4, 0, 3, 1},
            {1, 3, 2, 1, 2},
            {1, 2, 3, 0, 1},
            {1, 0, 2, 2, 0}};
        stageBgCounts = new int[][]{{3, 1, 3, 2, 4}, {3, 2, 4, 2, 3}, {3, 1, 3, 3, 3}, {3, 3, 2, 3, 3}, {3, 3, 2, 3, 3}};
        stageBgModes = new int[][]{{4, 1, 2, 1, 1}, {3, 1, 5, 1, 6}, {7, 1, 3, 4, 1}, {6, 3, 2, 5, 1}, {4, 1, 2, 6, 5}};
        // Enemy set-up per chapter; the kinds, counts and modes rows again have matching lengths,
        // six entries each except seven for chapter 2.
        stageEnemyKinds = new int[][]{
            {1, 1, 6, 6, 1, 6},
            {2, 6, 2, 0, 1, 0},
            {2, 4, 3, 0, 3, 0, 2},
            {3, 7, 8, 7, 2, 5},
            {2, 8, 5, 8, 1, 6}};
        stageEnemyCounts = new int[][]{{2, 3, 2, 3, 2, 2}, {3, 3, 2, 2, 3, 2}, {3, 2, 3, 3, 3, 2, 3}, {3, 1, 3, 1, 3, 3},
            {3, 2, 2, 1, 3, 2}};
        stageEnemyModes = new int[][]{{1, 4, 2, 5, 2, 3}, {3, 2, 5, 1, 4, 2}, {2, 2, 3, 1, 1, 2, 4}, {7, 2, 1, 7, 3, 2},
            {2, 7, 1, 1, 2, 3}};
    }

    /**
     * Construction order matters. The scene is built first, and the pack index is read before the
     * first image load so that lookups can find packed files. The thread starts on the logo screen
     * (state 1, subState 11) before records are read, so its first frames can run while
     * loadRecords is still working.
     */
    public GameCanvas(GameMidlet midlet) {
        stageFlags = new int[]{1, 0, 1, 0, 0};
        finishedLevel = false;
        stageLocked = false;
        // -1 marks each size as not yet measured.
        pieceWidth = -1;
        pieceHeight = -1;
        sideWidth = -1;
        sideHeight = -1;
        bannerWidth = -1;
        bannerHeight = -1;
        // Three entries; the -10 is a placeholder that drawMenuBackground skips.
        menuTiles = new int[]{1, -10, 3};
        menuSpriteKinds = new int[]{0, 4, 3, 0, 0};
        menuSpriteCounts = new int[]{3, 1, 1, 2, 2};
        menuSpriteModes = new int[]{4, 1, 1, 2, 5};
        tileWidths = null;
        tileHeights = null;
        levelTileX = null;
        levelWidth = null;
        levelTiles = new int[][][]{
            {
                {-18, 1, 1, 4, 1, 1, 0, 0, -22, 0, 0, 1, 4, 1, 1, -30, 1, 1, 4, -20, 1, 3, 3, 1, -35, 0, 1, 3, 4,
                    4, 0, -25, 1, 1},
                {1, 4, -20, 0, 0, -20, 1, 1, 0, 4, 4, 1, 1, -35, 3, 4, 4, -20, 0, 0, 1, 4, -33, 0, 3, -20, 0, 1, 3,
                    -23, 3, 3, 4, 4, 1, 1}},
            {
                {-10, 1, -20, 3, 4, -6, 0, -38, 1, 4, 4, 1, 3, -90, 1, 1, 0, -20, 4, 1, 4, 0, 1, 3, 3, -50, 3, 1},
                {0, -20, 3, -50, 1, 4, 4, -15, 1, 1, 3, -60, 0, 0, -20, 4, 1, -23, 0, 3, 4, -33, 0, -10, 2, 1, -45,
                    3},
                {2, -20, 1, 1, 3, 4, 4, 0, -30, 3, 3, -10, 2, -55, 2, -10, 0, 1, -23, 0, -20, 1, -10, 1, -15, 2}},
            {
                {3, -20, 3, 0, -60, 2, 2, 2, -10, 3, 0, -18, 3, 3, 2, -60, 3, 2, 3, -37, 2, 2, -30, 3, 3},
                {-30, 2, -32, 2, 3, 3, 3, -60, 0, 0, 2, -80, 0, 3, 3, -38, 0, -60, -32, 2, 2, -30, 2, 3, -12, 2},
                {2, 2, -40, 3, 0, 0, 3, -45, 3, 3, 2, -26, 1, 1, 0, -50, 0, 1, -35, 1, 2, -60, 2, 0, 2, -50, 0, 3}},
            {
                {1, -20, 3, -30, 1, -20, 2, -80, 2, 2, 0, -38, 0, 1, 1, -30, 3, 1, -60, 3, 0, 0, -48, 2, 2},
                {-30, 3, -28, 2, -60, 0, 0, 2, -18, 3, 2, 3, 0, -50, 3, 2, -28, 0, -30, 2, 2, 3, -30, 1, 3, -22, 2,
                    3},
                {-20, 3, 3, 2, 2, -45, 1, 0, 2, 0, 1, -20, 2, 3, -18, 3, 2, -20, 3, 3, 1, -35, 1, 3, -50, 2, -20, 2,
                    1, -35},
                {0, 2, 2, -23, 2, 1, -25, 0, 3, 0, -40, 2, 2, 3, -60, 3, 2, 1, 1, -35, 0, 0, 2, -65, 3, 3, 1, -10,
                    3, 0, 0}},
            {
                {3, 1, -25, 1, 1, 3, 4, 4, 1, -30, 1, 2, -30, 4, 3, -28, 1, 2, 1, 1, -20, 0, 2, 1, 1, -35, 4, 4, 1,
                    3, 1, -40, 0, -15, 3, 3, 1, 1, -13, 1}}};
        // One width and height pair per entry of GameData.effectFrames.
        iconSizes = new int[GameData.effectFrames.length][2];
        frameIndex = 0;
        frameCount = 0;
        setFullScreenMode(true);
        // The layout assumes 240 by 320 whatever size the device gives the canvas.
        setScreenSize(240, 320);
        createScene(this);
        // Must come before loadResourceImage below. If reading fails, lookups return -1 and images
        // come from plain classpath files instead.
        loadResourceIndex();
        logoImage = loadResourceImage("/monternet.png");
        storage = new SaveStore();
        startThread();
        loadRecords();
        logMessage("GameCanvas finished.");
    }

    /**
     * A zero or negative wait is skipped, so when a frame has already taken longer than
     * frameDelay, run adds no delay. An interrupt is swallowed.
     */
    private void sleep(long ms) {
        if (ms <= 0L) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    // Read saved records
    public final void loadRecords() {
        // Missing or empty records read as 0 through parseScore. Any exception, including
        // unparsable text, stops the reads and leaves the remaining fields at their previous
        // values.
        try {
            storage.openStore("RS");
            sessionRecord = 0;
            savedScore = parseScore(storage.readString(1));
            savedStreak = parseScore(storage.readString(2));
            bestRecord = parseScore(storage.readString(3));
            storage.closeStore();
        } catch (Exception e) {
            System.out.println("readRMS err:" + e);
        }
    }

    /**
     * Saves before zeroing, so the session that just ended is still compared with the stored best.
     */
    private void resetGame() {
        saveRecords();
        sessionRecord = 0;
        score = 0;
        deathCount = 0;
        hitCount = 0;
    }

    /**
     * null gives 0. Text that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException back to the caller.
     */
    public final int parseScore(String text) {
        if ((text != null) && (text != "")) {
            return Integer.parseInt(text);
        }

        return 0;
    }

    /**
     * Storage is written only when the session beats the stored best. Record ids 1–3 hold score,
     * hit count and session record as decimal text, matching loadRecords.
     */
    public final void saveRecords() {
        try {
            // A session equal to bestRecord writes nothing; only a strictly higher value replaces
            // all three stored values together.
            if (sessionRecord > bestRecord) {
                storage.openStore("RS");
                savedScore = score;
                savedStreak = hitCount;
                bestRecord = sessionRecord;
                storage.writeRecord(1, ("" + score).getBytes());
                storage.writeRecord(2, ("" + hitCount).getBytes());
                storage.writeRecord(3, ("" + sessionRecord).getBytes());
                storage.closeStore();
            }
        } catch (Exception e) {
            System.out.println("saveRMS err:" + e);
        }
    }

    // Waiting bar with a walking figure
    public final void drawWaiting(Graphics g, boolean waiting) {
        // sin records how far the method got, for the error log only.
        int sin = 1;
        try {
            // Passing false resets the walk to its left start and drops both images, so the next
            // waiting call loads them again.
            if (!waiting) {
                if ((waitImages != null) && (waitImages[0] != null)) {
                    waitX = (screenWidth - waitImages[0].getWidth()) / 2 + 12;
                }
                waitDirection = 0;
                waitImages = null;

                return;
            }

            sin = 2;

            if (waitImages == null) {
                waitImages = new Image[2];
                for (byte i = 0; i < 2; i++) {
                    waitImages[i] = loadResourceImage("/send" + (i + 1) + ".png");
                }

                System.gc();

                // Left limit of the walk, 12 px inside the bar's left edge. For a 240 px screen
                // and a 200 px bar it is 20 + 12 = 32.
                waitX = (screenWidth - waitImages[0].getWidth()) / 2 + 12;
            }

            sin = 3;

            // Background
            g.setColor(60, 60, 60);
            g.fillRect(0, 0, screenWidth, screenHeight);

            sin = 4;
            waitImages[1].getWidth();

            // Waiting bar position
            int py = screenHeight - waitImages[0].getHeight() / 2;

            // py puts the bar's centre half its height above the bottom, so its lower edge rests
            // on the screen's bottom edge.
            g.drawImage(waitImages[0], screenWidth / 2, py, Graphics.HCENTER | Graphics.VCENTER);

            sin = 5;

            // Moves 5 px per frame and turns when the next step would pass a limit. The right
            // limit is 12 px inside the bar's right edge minus the figure width: with a 200 px bar
            // and a 20 px figure, 220 - 12 - 20 = 188.
            if (waitDirection == 0) {
                // Walk to right
                if ((waitX + 5) <= ((screenWidth + waitImages[0].getWidth()) / 2 - 12 - waitImages[1].getWidth())) {
                    waitX += 5;
                } else {
                    waitDirection = 1;
                }
            }
            if (waitDirection == 1) {
                // Walk to left
                if ((waitX - 5) >= (screenWidth - waitImages[0].getWidth()) / 2 + 12) {
                    waitX -= 5;
                } else {
                    waitDirection = 0;
                }
            }
            g.drawImage(waitImages[1], waitX, py, Graphics.LEFT | Graphics.VCENTER);
        } catch (Exception e) {
            System.out.println("drawwait err:" + e + ",sin = " + sin);
        }
    }

    /**
     * A null message draws nothing, not even the background, which lets subState 31 show the wait
     * bar alone until result text arrives.
     */
    private void drawMessageBox(Graphics g, String[] message) {
        if (message == null) {
            return;
        }

        try {
            g.setColor(60, 60, 60);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(255, 0, 0);
            g.setFont(smallFont);
            // Subtraction binds tighter than the shift, so this is (screenHeight - fontHeight *
            // lines) / 2. With 320 px, a 16 px font and six lines, the block starts at (320 - 96)
            // >> 1 = 112.
            int yy = screenHeight - smallFont.getHeight() * message.length >> 1;
            for (int i = 0; i < message.length; i++) {
                g.drawString(message[i], screenWidth >> 1, yy, Graphics.TOP | Graphics.HCENTER);
                yy += smallFont.getHeight();
            }
        } catch (Exception e) {
            System.out.println("drawBox e:" + e);
        }
    }

    /**
     * The loop has no exit. An exception that escapes an update step ends the game thread for good
     * and is logged with the current state.
     */
    public final void run() {
        try {
            while (true) {
                // Collect garbage actively when memory runs low
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    // Below 50000 free bytes, a collection is requested before the frame's update.
                    System.gc();
                }
                long st = System.currentTimeMillis();
                updateState();

                if (slowFrame) {
                    // Sleeps only for what remains of frameDelay after this frame's update, not
                    // for a full delay.
                    sleep(frameDelay - (System.currentTimeMillis() - st));
                }
                repaint();
                // serviceRepaints returns after the pending paint has finished, so the next
                // updateState never runs while drawScreen is still reading the same fields.
                serviceRepaints();
            }
        } catch (Exception e) {
            logMessage("run err:" + e + " m_nState=" + state);
        }
    }

    public final void paint(Graphics g) {
        drawScreen(g);
    }

    /**
     * Commands of any other type are ignored.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.EXIT) {
            GameMidlet.quitApp();
        }
    }

    /**
     * Repeats add nothing: a held key produces one queued press, and continuous movement comes
     * from the pressed flags, which stay set until keyReleased.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Outside play only soft keys set flags. During play the codes -1 to -4, or keys 2, 8, 4 and
     * 6, set the direction flags, and * and # set their own. Every event, mapped or not, is
     * queued.
     */
    public final void keyPressed(int keyCode) {
        if (state != 2 || subState != 23) {
            if (keyCode == -5 || keyCode == -6) {
                leftSoftPressed = true;
            } else if (keyCode == -7) {
                rightSoftPressed = true;
            }
        } else {
            if (keyCode == -1 || keyCode == KEY_NUM2) {
                upPressed = true;
            } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                downPressed = true;
            } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                leftPressed = true;
            } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                rightPressed = true;
            }
            if (keyCode == KEY_STAR) {
                starPressed = true;
            }
            if (keyCode == KEY_POUND) {
                hashPressed = true;
            }
        }
        queueKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        // Uses the same mapping as keyPressed, with each release clearing only its own flag; the
        // event is queued as a release.
        if (state != 2 || subState != 23) {
            if (keyCode == -5 || keyCode == -6) {
                leftSoftPressed = false;
            } else if (keyCode == -7) {
                rightSoftPressed = false;
            }
        } else {
            if (keyCode == -1 || keyCode == KEY_NUM2) {
                upPressed = false;
            }
            if (keyCode == -2 || keyCode == KEY_NUM8) {
                downPressed = false;
            }
            if (keyCode == -3 || keyCode == KEY_NUM4) {
                leftPressed = false;
            }
            if (keyCode == -4 || keyCode == KEY_NUM6) {
                rightPressed = false;
            }
            if (keyCode == KEY_STAR) {
                starPressed = false;
            }
            if (keyCode == KEY_POUND) {
                hashPressed = false;
            }
        }
        queueKey(keyCode, false);
    }

    /**
     * A state other than 1 or 2 draws nothing.
     */
    private void drawScreen(Graphics g) {
        switch (state) {
            case 1: // Menus
                drawState1(g);
                return;

            case 2: // Level play
                drawState2(g);
                break;
            default:
                break;
        }
    }

    private void drawState1(Graphics g) {
        // Keeps the first Graphics passed to paint. wrapText and updateDialogue call setFont on it
        // from the game thread while measuring text, so a menu screen must have been painted
        // before help, story or dialogue starts; the logo screen, which is painted first, sees to
        // that.
        if (canvasGraphics == null) {
            canvasGraphics = g;
        }

        switch (subState) {
            case 3: // Loading image materials
                drawProgressBar(g);
                return;
            case 11: // Logo screen
                drawLogo(g);
                return;
            case 12: // Main menu
                drawMenuItems(g);
                return;
            case 13: // Choose the level
                drawLevelSelect(g);
                return;
            case 14: // Sound switch
                drawMenuPanel(g, 1);
                return;
            case 15: // Help
                drawScrollText(g, 2);
                return;
            case 16: // Story
                drawScrollText(g, 3);
                return;
            case 17: // Ranking
                drawRecordMenu(g, 4);
                return;
            // 18 is drawn exactly like the main menu.
            case 18:
                drawMenuItems(g);
                return;
            case 20:
                drawContactInfo(g);
                return;
            case 30:
                drawMessageBox(g, dialogLines);
                return;
            case 31:
                // The wait animation draws while purchasePending is set. drawMessageBox then
                // covers the whole screen once dialogLines is set, and draws nothing while it is
                // null.
                drawWaiting(g, purchasePending);
                drawMessageBox(g, dialogLines);
                break;
            default:
                break;
        }
    }

    /**
     * Play (23) draws the scene, plus the end image when showDetail is set. The ending (24) draws
     * the end image with the scrolling end text on top.
     */
    private void drawState2(Graphics g) {
        switch (subState) {
            case 21: // Dialogue before the level
                drawLevelClear(g);
                return;

            case 22: // Level loading
                drawLoadingBar(g);
                return;

            case 23: // Level ongoing
                scene.drawGame(g);

                if (showDetail) {
                    g.setFont(boldFont);
                    scene.drawEndImage(g);
                    return;
                }
                break;

            case 24: // Game ending
                g.setFont(boldFont);
                scene.drawEndImage(g);
                drawGameEndText(g);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the bottom third of the screen with one-pixel rows of shifting colour, then draws each
     * end line twice, the second copy 1 px lower in another colour, clipped to a 50 px band at the
     * top of that area. A textY of 0 or less becomes the band's top on the first draw, and
     * updateTaskEnd lowers scrollOffset to move the lines up.
     */
    private void drawGameEndText(Graphics g) {
        try {
            if (textLines == null) {
                logMessage("drawGameend text==null");
                return;
            }

            int tsw = screenWidth;
            int tsh = screenHeight / 3;

            for (int i = 0; i <= tsh; i++) {
                // Row 0 is (48, 62, 242). Each row down raises red and green by 2 and lowers blue
                // by 1, and the modulo keeps red and green within 0 to 254.
                g.setColor((24 + i) * 2 % 255, (62 + i * 2) % 255, 242 - i);
                g.fillRect(0, screenHeight - tsh + i, tsw, 1);
            }
            g.setClip(0, screenHeight - tsh, tsw, 50);

            if (textY <= 0) {
                textY = screenHeight - tsh;
            }
            for (int i = 0; i < textLines.length; i++) {
                g.setColor(155, 26, 50);
                g.drawString(textLines[i], screenWidth / 2, textY + scrollOffset
                        + (lineSpacing + lineHeight) * (i + 1), Graphics.TOP
                        | Graphics.HCENTER);

                g.setColor(155, 226, 50);
                g.drawString(textLines[i], screenWidth / 2, textY + scrollOffset
                        + (lineSpacing + lineHeight) * (i + 1) + 1, Graphics.TOP
                        | Graphics.HCENTER);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
            logMessage("drawGameend err:" + e);
        }
    }

    /**
     * Draws the blue backdrop and hudImages[1] centred, then both dialogue banners on top.
     */
    private void drawLevelClear(Graphics g) {
        g.setColor(0, 128, 235);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(hudImages[1], screenWidth >> 1, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);

        drawDialogue(g);
    }

    /**
     * Draws one banner at the top and one at the bottom, a two-frame avatar from hudImages[3] at
     * the top banner's right end and a six-frame strip from hudImages[4] at the bottom banner's
     * left end. Each image is cut to one frame by a clip and shifted by its blink value. The two
     * dialogue strings follow, with the speaking side typed up to its character index.
     */
    public final void drawDialogue(Graphics g) {
        try {
            g.setClip(0, 0, screenWidth, screenHeight);

            // Measured here on first use because hudImages is loaded only when a level is entered.
            // hudImages[4] is six frames wide and hudImages[3] two.
            if (pieceWidth <= 0) {
                pieceWidth = getImageWidth(hudImages[4]) / 6;
                pieceHeight = getImageHeight(hudImages[4]);
            }
            if (bannerWidth <= 0) {
                bannerWidth = getImageWidth(hudImages[2]);
                bannerHeight = getImageHeight(hudImages[2]);
            }
            if (sideHeight <= 0) {
                sideWidth = getImageWidth(hudImages[3]) / 2;
                sideHeight = getImageHeight(hudImages[3]);
            }

            g.drawImage(hudImages[2], screenWidth >> 1, 1, Graphics.HCENTER
                    | Graphics.TOP);
            g.drawImage(hudImages[2], screenWidth >> 1, screenHeight - 1,
                    Graphics.HCENTER | Graphics.BOTTOM);

            // Avatar
            g.setClip(screenWidth - (screenWidth - bannerWidth) / 2
                    - sideWidth - 7, 1 + (bannerHeight - sideHeight) / 2, sideWidth,
                    sideHeight);
            g.drawImage(hudImages[3], screenWidth - (screenWidth - bannerWidth) / 2
                    - sideWidth - 7 - blinkRight * sideWidth, 1
                    + (bannerHeight - sideHeight) / 2, Graphics.TOP
                    | Graphics.LEFT);

            g.setClip((screenWidth - bannerWidth) / 2 + 7, screenHeight - 1
                    - bannerHeight + (bannerHeight - pieceHeight) / 2, pieceWidth,
                    pieceHeight);
            g.drawImage(hudImages[4], (screenWidth - bannerWidth) / 2 + 7
                    - blinkLeft * pieceWidth, screenHeight - 1 - bannerHeight
                    + (bannerHeight - pieceHeight) / 2, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);

            // Any side other than 1 means the bottom text is being typed: the top text is drawn in
            // full and the bottom one up to rightCharIndex.
            if (dialogueSide != 1) {
                drawTextWrapped(g, leftDialogue.toCharArray(), smallFont,
                        leftDialogue.toCharArray().length - 1, leftX, leftY, 1);
                drawTextWrapped(g, rightDialogue.toCharArray(), smallFont,
                        rightCharIndex, rightX, rightY, -1);
                return;
            }
            // The top text is typed up to leftCharIndex. From the second page on, the previous
            // page's bottom text also stays visible in full.
            if (lineIndex < leftDialogue.toCharArray().length) {
                drawTextWrapped(g, leftDialogue.toCharArray(), smallFont, leftCharIndex, leftX, leftY, 1);
                if (lineIndex > 0) {
                    drawTextWrapped(g, rightDialogue.toCharArray(), smallFont,
                            rightDialogue.toCharArray().length - 1, rightX, rightY, -1);
                }
            }
        } catch (Exception e) {
            logMessage("managerDialogue err:" + e);
        }
    }

    /**
     * Typewriter drawing: only characters 0..lastChar are laid out, and nothing is drawn if
     * lastChar is past the end. Text wraps at textWidth. Only the last two wrapped rows are shown:
     * the older one at y, the newest half a banner lower (rowOffset).
     */
    private void drawTextWrapped(Graphics g, char[] text, Font font, int lastChar,
            int x, int y, int side) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);

        String out = "";
        int rowOffset = 0;
        int line = 0;
        int h;

        // Each side has its own colour and its own count of wrapped rows seen on earlier frames,
        // held in h.
        if (side == 1) {
            h = leftLineCount;
            g.setColor(3, 79, 94);
        } else {
            h = rightLineCount;
            g.setColor(0, 137, 3);
        }

        // The loop stops at once when lastChar is past the end, so an index that has run ahead of
        // the text draws nothing instead of throwing.
        for (int i = 0; (i <= lastChar) && (lastChar < text.length); i++) {
            if (font.stringWidth(charToString(text[i]) + out) < textWidth) {
                out += charToString(text[i]);
                // Rows numbered below h - 1 are laid out but not drawn. Once the count is 2, a
                // three-row text draws row 1 at y and row 2 at y plus rowOffset, and row 0 is
                // skipped.
                if (line >= h - 1) {
                    g.drawString(out, x, y + rowOffset, Graphics.TOP
                            | Graphics.LEFT);
                }
            } else {
                // Wrapping past the stored count moves the rows that follow half a banner lower,
                // less 6 px.
                if (++line >= h) {
                    rowOffset = (bannerHeight - 12) / 2;
                }
                out = charToString(text[i]);
            }
        }

        // Storing the larger count makes the next frame skip one more row, which is how older rows
        // leave the banner.
        if (line >= h) {
            if (side == 1) {
                leftLineCount = line;
                return;
            }
            rightLineCount = line;
        }
    }

    // Level loading screen
    private void drawLoadingBar(Graphics g) {
        try {
            g.setColor(3, 79, 94);
            g.fillRect(0, 0, screenWidth, screenHeight);

            int py = screenHeight >> 1;
            int px = screenWidth >> 1;

            g.drawImage(hudImages[0], px, py, Graphics.HCENTER
                    | Graphics.VCENTER);
            g.drawImage(hudImages[2], px, py, Graphics.HCENTER
                    | Graphics.VCENTER);

            g.setFont(boldFont);
            g.setColor(3, 79, 94);

            // The bar interior is the banner width less 28 px. For a 200 px banner that is 172 px,
            // and at loadProgress 50 the ticks below 172 * 50 / 100 = 86 are green.
            int tsw = bannerWidth - 12 - 16;
            int tsh = bannerHeight - 12 - boldFont.getHeight() - 6;
            int pxt = px - tsw / 2;
            int pyt = py - bannerHeight / 2 + 8;
            if (loadingTitle.length() > 0) {
                g.drawString(loadingTitle, pxt, pyt, Graphics.TOP
                        | Graphics.LEFT);
            }
            pyt += boldFont.getHeight() + 2;

            if (tickCounter > tsw) {
                tickCounter = screenWidth;
            }

            // A 2 px tick every 4 px: green up to the progress mark and grey after it.
            for (int i = 0; i <= tsw; i++) {
                if (i % 4 == 0) {
                    if (i < (tsw * loadProgress / 100)) {
                        g.setColor(0, 88, 37);
                    } else {
                        g.setColor(215, 215, 215);
                    }
                    g.fillRect(pxt + i, pyt, 2, tsh);
                }
            }
        } catch (Exception e) {
            logMessage("drawGameLoad err:" + e);
        }
    }

    // Menu background
    private void drawMenuBackground(Graphics g) {
        try {
            g.setColor(4, 22, 252);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(uiImages[3], screenWidth >> 1, screenHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);

            // Sprite layers 0 and 1 go behind the waves and ground, layers 2 to 4 in front of
            // them, and the frame image uiImages[2] is drawn last of all.
            scene.drawSprites(menuSprites, bgSpriteImages, 0, g);
            scene.drawSprites(menuSprites, bgSpriteImages, 1, g);

            drawWaves(g, bannerX, bannerY, bannerFrame);

            for (int i = 0; i < menuTiles.length; i++) {
                if (menuTiles[i] >= 0) {
                    // Ground id 4 is a two-frame strip: the clip keeps one frame width and
                    // animPhase shifts the image to show frame 0 or 1. Other ids are drawn whole,
                    // with their bottom edge on the screen's bottom.
                    if (menuTiles[i] == 4) {
                        g.setClip(menuTileX[i] + scrollX, screenHeight - barHeight,
                                barWidth, barHeight);

                        g.drawImage(groundImages[menuTiles[i]], menuTileX[i] - (animPhase * barWidth) + scrollX,
                                screenHeight - barHeight,
                                Graphics.LEFT | Graphics.TOP);

                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        g.drawImage(groundImages[menuTiles[i]], menuTileX[i] + scrollX,
                                screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }

            scene.drawSprites(menuSprites, bgSpriteImages, 2, g);
            scene.drawSprites(menuSprites, bgSpriteImages, 3, g);
            scene.drawSprites(menuSprites, bgSpriteImages, 4, g);

            g.drawImage(uiImages[2], screenWidth >> 1, (screenHeight >> 1) - pt,
                    Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
            logMessage("drawMenuGB err:" + e);
        }
    }

    /**
     * Paints white, then the menu background if it has been loaded, then whichever logo logoImage
     * holds at the current intro step.
     */
    private void drawLogo(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (menuBackground != null) {
            g.drawImage(menuBackground, screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The bar is three fifths of the screen wide and fills at loadProgress / 20, so it is full at
     * 20. On a 240 px screen tsw is 144, and at step 10 the ticks below 72 px are green.
     */
    private void drawProgressBar(Graphics g) {
        int tsw = (screenWidth * 3) / 5;
        int px = (screenWidth - tsw >> 1);
        for (int i = 0; i <= tsw; i++) {
            if (i % 4 == 0) {
                if (i < (tsw * loadProgress / 20)) {
                    g.setColor(0, 88, 37);
                } else {
                    g.setColor(215, 215, 215);
                }
                g.fillRect(px + i, screenHeight - 30, 2, 10);
            }
        }
    }

    /**
     * Main menu
     */
    private void drawMenuItems(Graphics g) {
        try {
            drawMenuBackground(g);

            int py;
            // Lists of two or fewer items are centred as if each row were 10 px taller, though the
            // rows are still drawn itemHeight apart.
            if (menuItems.length > 2) {
                py = (screenHeight - menuItems.length * itemHeight) >> 1;
            } else {
                py = (screenHeight - menuItems.length * (itemHeight + 10)) >> 1;
            }

            py -= pt;

            int px = (screenWidth - itemWidth) >> 1;
            for (int i = 0; i < menuItems.length; i++) {
                // Each item value selects its row of the 10-row label strip uiImages[0].
                drawClipped(g, uiImages[0], px, py + i * itemHeight, 0, -(menuItems[i])
                        * itemHeight, itemWidth, itemHeight, Graphics.LEFT
                        | Graphics.TOP);
            }

            // Both arrows come from the four-frame strip uiImages[1]: frames 0 and 1 on the left,
            // 2 and 3 on the right, alternated by arrowFrame.
            drawClipped(g, uiImages[1], (px - arrowWidth - 2), (py + (menuIndex)
                    * itemHeight), (-(arrowWidth) * (arrowFrame)), 0, (arrowWidth),
                    (arrowHeight), Graphics.LEFT | Graphics.TOP);
            drawClipped(g, uiImages[1], (px + itemWidth + 1), (py + (menuIndex)
                    * itemHeight), (-(arrowWidth) * (2 + arrowFrame)), 0, arrowWidth,
                    arrowHeight, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            logMessage("drawMenuitem err:" + e);
        }
    }

    /**
     * Sound on/off panel
     */
    private void drawMenuPanel(Graphics g, int type) {
        drawMenuBackground(g);

        int px = (screenWidth - itemWidth) >> 1;
        int py = (screenHeight - panelHeight) >> 1;

        py -= pt;
        // The title is row type of the label strip, placed one row height plus 4 px below the
        // panel's top.
        drawClipped(g, uiImages[0], px, (py + 4 + itemHeight), 0, 0 - type
                * itemHeight, itemWidth, itemHeight, Graphics.LEFT | Graphics.TOP);
        int p = py + (panelHeight + 20 + itemHeight - rowHalfHeight * 3
                - itemHeight) / 2;

        for (int i = 0; i < 2; i++) {
            // Each option clip starts at half i of uiImages[4]. The arrows mark row 0 when
            // soundOption is 1 and row 1 when it is 0.
            drawClipped(g, uiImages[4], px, p + i * 2 * rowHalfHeight, 0, 0 - i
                    * rowHalfHeight, itemWidth, itemHeight, Graphics.LEFT | Graphics.TOP);
            if ((soundOption == 1 && (i == 0)) || (soundOption == 0 && (i == 1))) {
                drawClipped(g, uiImages[1], (px - arrowWidth - 2), (p + i * 2
                        * rowHalfHeight - 2), (-(arrowWidth) * (arrowFrame)), 0,
                        (arrowWidth), (arrowHeight), Graphics.LEFT | Graphics.TOP);
                drawClipped(g, uiImages[1], (px + rowWidth + 1), (p + i * 2
                        * rowHalfHeight - 2), (-(arrowWidth) * (2 + arrowFrame)), 0,
                        arrowWidth, arrowHeight, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // The back button in the bottom-right corner shows the top half of uiImages[5]; the same
        // call also ends drawContactInfo, drawScrollText and drawRecordMenu.
        int x = screenWidth - buttonWidth - 2;
        int y = screenHeight - buttonHeight - 2;
        drawClipped(g, uiImages[5], x, y, 0, 0, buttonWidth, buttonHeight, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws five fixed lines of contact text centred below the panel's top, 15 px apart in green
     * when trialVersion is set and 17 px apart in yellow otherwise, then the back button.
     */
    private void drawContactInfo(Graphics g) {
        drawMenuBackground(g);

        g.setFont(smallFont);

        int pgy = (screenHeight - panelHeight >> 1);
        pgy += 20;
        g.setColor(10, 100, 37);
        if (trialVersion) {
            g.drawString("北辰软件:", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
            pgy += 15;
            g.drawString("www.studio.example", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
            pgy += 15;
            g.drawString("客服电话：55501234", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
            pgy += 15;
            g.drawString("客服邮箱:", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
            pgy += 15;
            g.drawString("service@studio.example", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
        } else {
            g.setColor(255, 255, 0);
            g.drawString("客服电话:", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
            pgy += 17;
            g.drawString("02055501234", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
            pgy += 17;
            g.drawString("客服邮箱", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
            pgy += 17;
            g.drawString("game@", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
            pgy += 17;
            g.drawString("publisher.example", screenWidth / 2, pgy, Graphics.TOP
                    | Graphics.HCENTER);
        }
        int x = screenWidth - buttonWidth - 2;
        int y = screenHeight - buttonHeight - 2;
        drawClipped(g, uiImages[5], x, y, 0, 0, buttonWidth, buttonHeight, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws nothing until wrapped text exists (lineHeight above 0 and textLines set). Text is
     * clipped to the box startScrollText computed, lifted by pt like the panel, and at most
     * visibleLines lines from lineIndex are drawn, each lineHeight + lineSpacing below the last,
     * starting at scrollOffset.
     */
    private void drawScrollText(Graphics g, int type) {
        int i;
        int sin = 0;
        if (lineHeight <= 0) {
            return;
        }
        if ((lineIndex < 0) || (textLines == null)) {
            return;
        }
        try {
            drawMenuBackground(g);

            g.setFont(smallFont);

            int px = (screenWidth - itemWidth) >> 1;
            int py = (screenHeight - panelHeight) >> 1;

            py -= pt;
            g.setClip(px, py + 8, itemWidth, itemHeight);
            g.drawImage(uiImages[0], px, py + 8 - type * itemHeight,
                    Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 0);

            g.setClip(textX, textY - 1 - pt, textWidth, textHeight + 1);
            for (i = 0; (i < visibleLines)
                    && (i + lineIndex < textLines.length); i++) {
                if (textLines[i + lineIndex] != null) {
                    g.drawString(textLines[i + lineIndex], textX, scrollOffset
                            + (lineHeight + lineSpacing) * i - pt, Graphics.LEFT
                            | Graphics.TOP);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            int x = screenWidth - buttonWidth - 2;
            int y = screenHeight - buttonHeight - 2;
            drawClipped(g, uiImages[5], x, y, 0, 0, buttonWidth, buttonHeight, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            logMessage("paintFont err:" + e + " sin=" + sin);
        }
    }

    /**
     * Draws the title row, four record slots and, when a rank applies, the rank picture.
     * drawNumber for slot 4 is what sets rankIndex, so the rank section below must follow the slot
     * loop.
     */
    private void drawRecordMenu(Graphics g, int type) {
        int sin = 0;
        try {
            drawMenuBackground(g);

            sin = 1;

            int px = (screenWidth - itemWidth) >> 1;
            int py = (screenHeight - panelHeight) >> 1;

            py -= pt;

            g.setClip(px, py + 4, itemWidth, itemHeight);
            g.drawImage(uiImages[0], px, py + 4 - type * itemHeight,
                    Graphics.LEFT | Graphics.TOP);

            sin = 2;

            py += itemHeight + 6;

            // Centres the slot label, a 10 px gap and four digits of width digitWidth + 2 across
            // the screen, then moves the group 6 px left.
            int slotX = ((screenWidth - slotWidth - 10 - ((digitWidth + 2) * 4)) / 2) - 6;
            for (int k = 0; k < 5; k++) {
                // Slot 2 is skipped, and drawNumber would draw nothing for type 2 anyway.
                if (k != 2) {
                    g.setClip(slotX, py + k * (slotHeight + 2), slotWidth,
                            slotHeight);
                    // Placing the strip at py + 2k puts its row k exactly inside the clip at py +
                    // k * (slotHeight + 2), so slot k shows label row k.
                    g.drawImage(rankImages[3], slotX, py + k * 2,
                            Graphics.LEFT | Graphics.TOP);

                    drawNumber(g, slotX + slotWidth + 5, py + k * (slotHeight + 2),
                            k);
                }
            }

            sin = 3;

            // The rank picture is drawn to the right of label row 5, whose clip is centred on the
            // picture's vertical middle.
            if ((rankIndex != 3) && (rankIndex >= 0)) {
                int ty = py + (slotHeight + 2) * 5;
                g.setClip(slotX, ty - slotHeight / 2 + rankImages[rankIndex].getHeight() / 2,
                        slotWidth, slotHeight);

                // Shifting the strip up by 5 * slotHeight places its row 5 inside the clip above.
                g.drawImage(rankImages[3], slotX, ty + rankImages[rankIndex].getHeight() / 2
                        - slotHeight / 2 - 5 * slotHeight,
                        Graphics.LEFT | Graphics.TOP);

                g.setClip(0, 0, screenWidth, screenHeight);

                g.drawImage(rankImages[rankIndex], slotX + slotWidth + 10, ty,
                        Graphics.LEFT | Graphics.TOP);
            }

            sin = 4;

            g.setClip(0, 0, screenWidth, screenHeight);

            int x = screenWidth - buttonWidth - 2;
            int y = screenHeight - buttonHeight - 2;
            drawClipped(g, uiImages[5], x, y, 0, 0, buttonWidth, buttonHeight, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            logMessage("drawMenuRecd " + e + " sin=" + sin);
        }
    }

    /**
     * Use g.setClip to cut image on graphics and display
     */
    private void drawClipped(Graphics g, Image image, int clipx, int clipy,
            int offsetX, int offsetY, int clipwidth, int clipheight, int anchor) {
        g.setClip(clipx, clipy, clipwidth, clipheight);
        // offsetX and offsetY are negative frame offsets: frame 3 of a strip with 20 px rows uses
        // offsetY -60, so only that row falls inside the clip.
        g.drawImage(image, clipx + offsetX, clipy + offsetY, anchor);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draw a record value with digit images, or the rank name for type 4
     */
    private void drawNumber(Graphics g, int px, int py, int type) {
        try {
            int tmpNum = 0;
            if (type == 0) {
                tmpNum = bestRecord;
            } else if (type == 1) {
                tmpNum = savedStreak;
            } else if (type == 2) {
                return;
            } else if (type == 3) {
                tmpNum = savedScore;
            } else if (type == 4) {
                tmpNum = bestRecord;
            }
            if (type != 4) {
                // Digits are drawn left to right from the decimal string, each from its row of the
                // ten-row strip rankImages[4], centred vertically in the slot; 305 becomes rows 3,
                // 0 and 5.
                String snum = tmpNum + "";
                int line = 0;
                for (byte j = 0; j < snum.length(); j++) {
                    int num = Integer.parseInt(snum.substring(j, j + 1));

                    drawClipped(g, rankImages[4], px + digitWidth * j, py
                            + (slotHeight - digitHeight) / 2, 0, -(num)
                            * digitHeight, digitWidth, digitHeight, Graphics.LEFT
                            | Graphics.TOP);
                }
                return;
            }
            if (type == 4) {
                // Starts at -1 and gains one for each threshold in GameData.unlockScores that
                // tmpNum reaches, so reaching two thresholds gives 1. A value of 0 or less gives
                // 3, and so does one that reaches no threshold.
                rankIndex = -1;
                if (tmpNum > 0) {
                    for (int i = 0; i < GameData.unlockScores.length; i++) {
                        if (tmpNum >= GameData.unlockScores[i]) {
                            rankIndex++;
                        }
                    }
                } else {
                    rankIndex = 3;
                }
                if (rankIndex < 0) {
                    rankIndex = 3;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(240, 0, 27);
                g.setFont(smallFont);
                g.drawString(GameData.rankNames[rankIndex], px - 5, py + 3,
                        Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception e) {
            logMessage("drawRectNumber err:" + e);
        }
    }

    /**
     * Waves are clipped so nothing shows above the y = topLimits[chapter] line. For a line at
     * 50, a 20 px wave at y = 40 is clipped to start at 50 with height 10. Waves wholly above the
     * line are skipped.
     */
    public final void drawWaves(Graphics g, int[] bannerX, int[] bannerY,
            int[] bannerFrame) {
        if ((bannerX == null) || (bannerY == null)) {
            return;
        }
        for (byte i = 0; i < bannerX.length; i++) {
            if (bannerY[i] + waveHeight > GameData.topLimits[chapter]) {
                if (bannerY[i] >= GameData.topLimits[chapter]) {
                    g.setClip(bannerX[i], bannerY[i], waveWidth, waveHeight);
                } else {
                    g.setClip(bannerX[i], GameData.topLimits[chapter], waveWidth,
                            bannerY[i] + waveHeight - GameData.topLimits[chapter]);
                }

                // bannerFrame picks one of the three columns of uiImages[6].
                g.drawImage(uiImages[6], bannerX[i] - bannerFrame[i] * waveWidth,
                        bannerY[i], Graphics.LEFT | Graphics.TOP);

                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    // Level selection screen
    private void drawLevelSelect(Graphics g) {
        g.setColor(4, 22, 252);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(uiImages[3], screenWidth >> 1, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);

        drawLevelBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(uiImages[2], screenWidth >> 1, (screenHeight >> 1) - pt,
                Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(titleFont);
        // The name box is 10 px wider and 4 px taller than the text and sits halfway between the
        // panel's bottom and the screen's bottom, lifted by pt.
        int tsw = titleFont.stringWidth(GameData.stageNames[chapter]) + 10;
        int tsh = titleFont.getHeight() + 4;
        int px = screenWidth / 2 - tsw / 2;
        int py = screenHeight / 2 + panelHeight / 2 + (screenHeight - panelHeight) / 4 - pt;
        drawGradientRect(g, px, py, tsw, tsh);
        // The text colour rotates through three shades, one per frame.
        if (frameTick % 3 == 0) {
            g.setColor(150, 237, 130);
        } else if (frameTick % 3 == 1) {
            g.setColor(130, 242, 120);
        } else {
            g.setColor(149, 250, 119);
        }

        int pxf = screenWidth / 2 - titleFont.stringWidth(GameData.stageNames[chapter])
                / 2;

        g.drawString(GameData.stageNames[chapter], pxf, py + 4, Graphics.LEFT
                | Graphics.TOP);

        int pxt = screenWidth / 2 - tsw / 2;
        // A mark shows only toward a chapter that exists within 0 to 4, and both marks vanish one
        // frame in six, which makes them blink.
        if ((chapter > 0) && (frameTick % 6 != 2)) {
            drawStripes(g, pxt - 5, py + 6, tsh + 4, tsh - 8, 0);
        }
        if ((chapter < 4) && (frameTick % 6 != 2)) {
            drawStripes(g, pxt + tsw + 5, py + 6, tsh + 4, tsh - 8, 1);
        }
    }

    /**
     * Fills one-pixel rows from the top, with blue falling by one per row and red and green
     * rising.
     */
    private void drawGradientRect(Graphics g, int px, int py, int tsw, int tsh) {
        for (int i = 0; i <= tsh; i++) {
            g.setColor(4 + (i * 3) % 255, 22 + i * 4 % 255, (252 - i));
            g.fillRect(px, py + i, tsw, 1);
        }
    }

    /**
     * Draws the chapter preview inside the panel window. py shifts full-screen y values so that
     * screenHeight + py is the panel's inner bottom edge, where bottom-aligned ground lands.
     */
    private void drawLevelBackground(Graphics g) {
        int px = 0;
        int py = -(screenHeight - panelHeight) / 2 - pt - 6;

        px = (screenWidth - panelWidth) / 2 + 6;
        int tsw = panelWidth - 12;
        int tsh = panelHeight - 12;
        int pyc = (screenHeight - panelHeight) / 2 + 6 - pt;
        g.setClip(px, pyc, tsw, tsh);

        // Chapters 0 and 4 scroll the background with scrollX and draw one extra copy to fill the
        // gap the scroll opens. The others keep it still but shift it vertically each frame by
        // scene.randomSigned(2).
        if (chapter == 0 || chapter == 4) {
            int tileCount = screenWidth / bgTileWidth + 1;
            for (int i = 0; i < tileCount + 1; i++) {
                g.drawImage(menuBackground, scrollX % bgTileWidth + px + bgTileWidth
                        * i, py + 0, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            int tileCount = screenWidth / bgTileWidth + 1;
            for (int i = 0; i < tileCount; i++) {
                g.drawImage(menuBackground, px + bgTileWidth * i, py + 0 + scene.randomSigned(2),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // Background sprite variants 0 and 1 go behind the ground, and the other layers are drawn
        // in front of it.
        drawSprites(stageBgSprites[chapter], bgSpriteImages, 0, 1, g);

        g.setClip(px, pyc, tsw, tsh);

        // Negative ids in stageTiles are placeholders and are skipped. Id 4 is the two-frame
        // animated strip, cut by hand at the panel's edges; ids that would fall fully outside are
        // skipped.
        for (int i = 0; i < stageTiles[chapter].length; i++) {
            if (stageTiles[chapter][i] >= 0) {
                if (stageTiles[chapter][i] == 4) {
                    int x;
                    // With px 26, a 200 px panel and a 40 px strip, the right limit is 26 + 200 -
                    // 18 = 208, so a strip starting at x 190 is clipped to 26 + 200 - 12 - 190 =
                    // 24 px.
                    if (((x = stageTileX[chapter][i] + scrollX + px) + barWidth > px
                            + panelWidth - 18) && (x <= px + panelWidth - 18)) {
                        g.setClip(x, screenHeight - barHeight + py, (px + panelWidth - 12)
                                - x, barHeight);
                    } else if ((x <= px) && (x + barWidth > px)) {
                        g.setClip(px, screenHeight - barHeight + py, x + barWidth - px,
                                barHeight);
                    } else if ((x < px) || (x + barWidth > px + panelWidth - 18)) {
                        continue;
                    } else {
                        g.setClip(x, screenHeight - barHeight + py, barWidth, barHeight);
                    }
                    g.drawImage(groundImages[stageTiles[chapter][i]], px + stageTileX[chapter][i]
                            + scrollX
                            - (animPhase * barWidth),
                            py + screenHeight - barHeight, Graphics.LEFT
                            | Graphics.TOP);

                    g.setClip(px, (screenHeight - panelHeight) / 2 + 6 - pt, tsw,
                            tsh);
                } else {
                    g.drawImage(groundImages[stageTiles[chapter][i]], stageTileX[chapter][i]
                            + scrollX + px, screenHeight + py,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
        drawSprites(stageEnemySprites[chapter], actorImages, 0, 3, g);
        drawSprites(stageBgSprites[chapter], bgSpriteImages, 2, 4, g);
        drawSprites(stageEnemySprites[chapter], actorImages, 3, 4, g);
    }

    /**
     * Draws only sprites whose variant lies in [type1, type2], which lets callers split one list
     * into depth layers around other drawing. Each sprite is clipped to the inner panel rectangle
     * (6 px inset), and sprites wholly outside are skipped.
     */
    private void drawSprites(Sprite[] sprite, Image[] images, int type1,
            int type2, Graphics g) {
        try {
            if ((sprite == null) || (images == null)) {
                logMessage("sprite==null || images==null");
                return;
            }

            int px = 0;
            int py = 0;
            int width = 0;
            int height = 0;
            int pyc = (screenHeight - panelHeight) / 2 + 6 - pt;
            int shiftY = -(screenHeight - panelHeight) / 2 - pt - 6;

            int panelX = (screenWidth - panelWidth) / 2 + 6;
            for (short i = 0; i < sprite.length; i++) {
                // Sprite x is measured from the panel's inner left edge plus scrollX, and y is
                // shifted the same way as the ground in drawLevelBackground.
                px = sprite[i].x + panelX + scrollX;
                py = sprite[i].y + shiftY;

                width = sprite[i].frameWidth;
                height = sprite[i].frameHeight;

                // Kind 3 sprites are drawn 30 px further left, and every sprite 20 px left of its
                // computed position.
                int drawX = ((sprite[i].kind == 3) ? (-30) : 0) + px;
                drawX -= 20;

                if (sprite[i].variant < type1) {
                    continue;
                }
                if (sprite[i].variant > type2) {
                    continue;
                }

                if (sprite[i].kind == 7) {
                    g.setClip(panelX, pyc, panelWidth - 12, panelHeight - 6);
                }
                // The nine cases pair the horizontal position (crossing the left edge, inside,
                // crossing the right edge) with the vertical one (crossing the top, inside,
                // crossing the bottom) and clip to the visible part; a sprite matching none is
                // skipped.
                if ((drawX <= panelX) && (py >= pyc)
                        && (py + height <= screenHeight + shiftY)) {
                    g.setClip(panelX, py, width + drawX - panelX, height);
                } else if ((drawX <= panelX) && (py < pyc) && (py + height > pyc)) {
                    g.setClip(panelX, pyc, width + drawX - panelX, height + py - pyc);
                } else if ((drawX <= panelX) && (py < screenHeight + shiftY)
                        && (py + height >= screenHeight + shiftY)) {
                    g.setClip(panelX, py, width + drawX - panelX, screenHeight + shiftY - py);
                } else if ((drawX >= panelX) && (drawX + width <= panelX + panelWidth - 12)
                        && (py < pyc) && (py + height > pyc)) {
                    g.setClip(drawX, pyc, width, height + py - pyc);
                } else if ((drawX >= panelX) && (drawX + width <= panelX + panelWidth - 12)
                        && (py >= pyc) && (py + height <= screenHeight + shiftY)) {
                    g.setClip(drawX, py, width, height);
                } else if ((drawX >= panelX) && (drawX + width <= panelX + panelWidth - 12)
                        && (py < screenHeight + shiftY) && (py + height >= screenHeight + shiftY)) {
                    g.setClip(drawX, py, width, screenHeight + shiftY - py);
                } else if ((drawX <= panelX + panelWidth - 12)
                        && (drawX + width >= panelX + panelWidth - 12) && (py < pyc)
                        && (py + height > pyc)) {
                    g.setClip(drawX, pyc, panelX + panelWidth - 12 - drawX, py + height
                            - pyc);
                } else if ((drawX <= panelX + panelWidth - 12)
                        && (drawX + width >= panelX + panelWidth - 12) && (py >= pyc)
                        && (py + height <= screenHeight + shiftY)) {
                    g.setClip(drawX, py, panelX + panelWidth - 12 - drawX, height);
                } else if ((drawX <= panelX + panelWidth - 12)
                        && (drawX + width >= panelX + panelWidth - 12)
                        && (py < screenHeight + shiftY) && (py + height >= screenHeight + shiftY)) {
                    g.setClip(drawX, py, panelX + panelWidth - 12 - drawX, screenHeight + shiftY
                            - py);
                } else {
                    continue;
                }
                // For kind 7 the clip is then replaced by the whole inner panel.
                if (sprite[i].kind == 7) {
                    g.setClip(panelX, pyc, panelWidth - 12, panelHeight - 12);
                }

                // frameCol and frameRow select the frame inside the sprite's image.
                g.drawImage(images[sprite[i].kind], drawX
                        - sprite[i].frameCol * width, py - sprite[i].frameRow * height,
                        Graphics.LEFT | Graphics.TOP);

                g.setClip(0, 0, screenWidth, screenHeight);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
            logMessage("drawLeveBGSprite err:" + e);
        }
    }

    /**
     * Draw the small arrow marks beside the level name
     */
    private void drawStripes(Graphics g, int pointX, int pointY, int tsw, int tsh,
            int dir) {
        // Each column is 2 px shorter than the last and starts 1 px lower, so the columns taper to
        // a point; dir 0 steps left and 1 steps right. With tsh 8 the columns are 8, 6, 4 and 2 px
        // tall.
        for (int i = 0; i <= tsw; i++) {
            if (tsh - i * 2 <= 0) {
                break;
            }
            g.fillRect(pointX + i * ((dir == 0) ? -1 : 1), pointY + i, 1, tsh - i
                    * 2);
        }
    }

    /**
     * One game step. State 1 advances the menu animation timers before handling the current
     * screen; state 2 runs the current level screen. Screens change by assigning subState (and
     * state), which takes effect on the next frame.
     */
    private void updateState() {
        switch (state) {
            case 1: // Menus
                updateAnimTimers();

                switch (subState) {
                    case 3: // Load image materials
                        updateLoad();
                        break;
                    case 11: // Logo
                        updateIntro();
                        break;
                    case 12: // Main menu
                        // The main menu pins the frame delay to 160 ms on every frame.
                        setFrameDelay(160L);
                        updateMenu();
                        updateBanners(false);
                        scene.updateBgSprites(menuSprites, menuTileX, menuTiles, menuWidth);
                        break;
                    case 13: // Level selection
                        updateLevelSelect();
                        // The preview animates the chosen chapter's background and enemy sprites
                        // from the stage tables.
                        scene.updateBgSprites(stageBgSprites[chapter], stageTileX[chapter],
                                stageTiles[chapter], stageWidths[chapter]);
                        scene.manageSprites(stageTileX[chapter], stageTiles[chapter],
                                stageEnemySprites[chapter], focusSprite);
                        break;
                    case 14: // Sound switch
                        updateSoundOption();
                        updateBanners(false);
                        scene.updateBgSprites(menuSprites, menuTileX, menuTiles, menuWidth);
                        break;
                    case 15: // Help
                        updateScrollText();
                        updateBanners(false);
                        scene.updateBgSprites(menuSprites, menuTileX, menuTiles, menuWidth);
                        break;
                    case 16: // Story
                        updateScrollText();
                        updateBanners(false);
                        scene.updateBgSprites(menuSprites, menuTileX, menuTiles, menuWidth);
                        break;
                    case 17: // Ranking
                        updateBanners(false);
                        updateRecords();
                        scene.updateBgSprites(menuSprites, menuTileX, menuTiles, menuWidth);
                        break;
                    case 20:
                        updateContact();
                        updateBanners(false);
                        scene.updateBgSprites(menuSprites, menuTileX, menuTiles, menuWidth);
                        break;
                    case 30:
                        updatePurchaseDialog();
                        break;
                    case 31:
                        updatePurchaseDone();
                        break;
                    default:
                        break;
                }
                return;

            case 2: // Level play
                switch (subState) {
                    case 21: // Dialogue before the level
                        // 200 ms per frame. The tickCounter increment is what lets updateDialogue
                        // type one character per frame while scrollDelay is 0.
                        setFrameDelay(200L);
                        tickCounter++;
                        updateDialogue(true);
                        return;

                    case 22: // Level loading
                        // The scene's stage set-up is called once per frame while loadProgress
                        // counts up, at 40 ms per frame.
                        loadProgress++;
                        setFrameDelay(40L);
                        scene.initGameStage(false);
                        return;

                    case 23: // Level ongoing
                        // playSound runs every frame while sound is on and no dialogue is active.
                        if (isSoundOn() && !dialogueActive) {
                            playSound(1 + chapter);
                        }
                        if (aidActive) {
                            scene.updateBaoWuFloat();
                        }

                        scene.updateBgSprites(bgSprites,
                                levelTileX[chapter][subLevel],
                                levelTiles[chapter][subLevel], levelWidth[chapter][subLevel]);

                        // Sprite management pauses during dialogue, after the level is finished
                        // and while the stage is locked. Bullets pause during dialogue, after the
                        // level is finished and after game over.
                        if (!dialogueActive && !finishedLevel && !stageLocked) {
                            scene.manageSprites(levelTileX[chapter][subLevel],
                                    levelTiles[chapter][subLevel],
                                    enemySprites, focusSprite);
                        }
                        if (!gameOver && !dialogueActive && !finishedLevel) {
                            scene.updateBullets();
                        }

                        if (showDetail) {
                            scene.slideFinishImages();
                        }
                        updateBanners(true);
                        scene.updateGame();
                        // An in-level dialogue advances after the scene's own update in the same
                        // frame.
                        if (dialogueActive) {
                            tickCounter++;
                            updateDialogue(false);
                            return;
                        }
                        return;
                    case 24: // Game ending
                        updateTaskEnd();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * On the purchase prompt, the right soft key returns to the main menu. The left soft key,
     * while the prompt text is up, clears the text, marks the request pending with -110 as the
     * no-answer value and moves to the wait screen (31). A separate thread asks smsHelper for the
     * result and clears purchasePending when that call returns.
     */
    private void updatePurchaseDialog() {
        if (rightSoftPressed) {
            rightSoftPressed = false;
            dialogLines = null;
            subState = 12;
            return;
        }
        if (leftSoftPressed) {
            System.out.println("softleftkey send");
            leftSoftPressed = false;
            if (dialogLines != null) {
                purchasePending = true;
                dialogLines = null;
                purchaseResult = -110;
                try {
                    new Thread() {
                        public final void run() {
                            if (smsHelper == null) {
                                smsHelper = new GameResources();
                            }

                            purchaseResult = smsHelper.fetchPurchaseResult((byte) 12);
                            purchasePending = false;
                        }
                    }.start();
                } catch (Exception e) {
                }
                subState = 31;
            }
        }
    }

    /**
     * Waits until the thread has finished and the text is gone, then builds the result text. A
     * result of 0 marks the game purchased and shows the confirmation lines; any other result
     * except -110 shows GameResources.purchaseLines.
     */
    private void updatePurchaseDone() {
        if ((!purchasePending) && (dialogLines == null)) {
            if (purchaseResult == 0) {
                purchased = true;
                dialogLines = new String[]{"星河工作室", "你已付费一元", "购买一条游戏命.", "右键返回菜单.", "左键进入游戏."};
            } else if (purchaseResult != -110) {
                dialogLines = GameResources.purchaseLines;
            }
        }

        // With text up, a left soft press after a 0 result swaps the menu images for the dialogue
        // images (unless skipLoad is set), resets the session and enters the pre-level dialogue;
        // after any other result it returns to the main menu. A right soft press returns to the
        // menu.
        if (dialogLines != null) {
            if (leftSoftPressed) {
                leftSoftPressed = false;
                if (purchaseResult == 0) {
                    if (!skipLoad) {
                        releaseImages(uiImages);
                        if (hudImages == null) {
                            hudImages = new Image[GameData.panelImageNames.length];
                        }
                        loadImages(hudImages, GameData.panelImageNames, null, null);
                    }

                    skipLoad = false;
                    resetGame();
                    startLevel();
                    firstPlay = true;
                    menuMode = false;
                    state = 2;
                    subState = 21;
                } else {
                    subState = 12;
                }
                // Keys queued on the purchase screens would otherwise act on the next screen.
                clearKeys();
                dialogLines = null;
                return;
            }
            if (rightSoftPressed) {
                rightSoftPressed = false;
                subState = 12;
                dialogLines = null;
                return;
            }
        } else {
            // While no text is shown, soft key presses are discarded, so none can act the moment
            // the text appears.
            rightSoftPressed = false;
            leftSoftPressed = false;
        }
    }

    /**
     * frameTick advances once per menu frame. arrowFrame flips when frameTick % 4 is 2, once every
     * four frames, and animPhase flips when frameTick % 6 is 5, once every six.
     */
    private void updateAnimTimers() {
        frameTick += 1L;
        if (frameTick % 4 == 2) {
            arrowFrame = (++arrowFrame) % 2;
        }
        if (frameTick % 6 == 5) {
            animPhase = (animPhase + 1) % 2;
        }
    }

    // Load image materials
    private void updateLoad() {
        // Loads the menu materials one step per frame so the progress bar repaints between steps:
        // arrays at step 3, UI images at 5, ground images and frame sizes at 7, background sprite
        // images at 8, tile sizes at 10, background, actor and bullet images at 12, chapter
        // previews at 14, the menu background at 16, sounds at 18, and the main menu from 21 on.
        loadProgress++;
        System.gc();

        try {
            if (loadProgress == 3) {
                if (uiImages == null) {
                    uiImages = new Image[GameData.uiImageNames.length];
                }

                if (groundImages == null) {
                    groundImages = new Image[GameData.bgImageNames.length];
                }

                if (bgSpriteImages == null) {
                    bgSpriteImages = new Image[GameData.fishNames.length];
                }
            }

            if (loadProgress == 5) {
                loadImages(uiImages, GameData.uiImageNames, null, null);
            }

            // loadSpriteSizes needs both uiImages (step 5) and groundImages (this step), so it has
            // to stay after both loads.
            if (loadProgress == 7) {
                loadImages(groundImages, GameData.bgImageNames, null, null);
                loadSpriteSizes();
            }

            if (loadProgress == 8) {
                loadImages(bgSpriteImages, GameData.fishNames, null, null);
            }

            if (loadProgress == 10) {
                if (tileWidths == null) {
                    tileWidths = new int[groundImages.length];
                }

                if (tileHeights == null) {
                    tileHeights = new int[groundImages.length];
                }

                for (byte i = 0; i < groundImages.length; i++) {
                    // Each ground image is divided by its GameData.bgImageFrames columns and rows;
                    // an image that failed to load measures 0.
                    tileWidths[i] = getImageWidth(groundImages[i]) / GameData.bgImageFrames[i][0];
                    tileHeights[i] = getImageHeight(groundImages[i]) / GameData.bgImageFrames[i][1];
                }
            }

            if (loadProgress == 12) {
                loadBackground();
                loadMenuImages();
            }

            if (loadProgress == 14) {
                for (int i = 0; i < 5; i++) {
                    scene.initGameMenuBg(i);
                }
            }
            if (loadProgress == 16) {
                scene.initMainMenuBg();
            }
            if (loadProgress == 18) {
                // Loading realizes every player; when sound is on, all of them are then stopped,
                // and the menu later starts its own theme.
                loadSounds();
                if (isSoundOn()) {
                    releaseSounds();
                }
            }

            if (loadProgress >= 21) {
                frameDelay = 80L;
                clearKeys();
                subState = 12;
                // Values 0, 1, 2, 3, 4, 9 and 5 are Start, Sound, Help, Story, Ranking, Contact
                // and Quit in updateMenu's switch.
                menuItems = new int[]{0, 1, 2, 3, 4, 9, 5};
                menuIndex = 0;
                savedMenuIndex = menuIndex;
                frameTick = 0L;
                return;
            }
        } catch (Exception e) {
            System.out.println("prMenuLoad err:" + e + ",loadpsnt = " + loadProgress);
        }
    }

    /**
     * Three timed steps. Steps 0 and 1 each wait 12 frames with an extra 100 ms sleep, then
     * replace logoImage with the next logo; step 1 also loads the menu background. Step 2 waits
     * for a key press or 12 more frames at 80 ms, then opens the material load screen with a 20 ms
     * frame delay.
     */
    private void updateIntro() {
        if (introStep == 0) {
            if (waitCounter < 12) {
                waitCounter++;
                sleep(100L);
            } else {
                logoImage = loadResourceImage("/logo.png");

                introStep++;
                waitCounter = 0;
            }
        } else if (introStep == 1) {
            if (waitCounter < 12) {
                waitCounter++;
                sleep(100L);
            } else {
                logoImage = loadResourceImage("/mslogo.png");

                menuBackground = loadResourceImage("/menubg.png");
                introStep++;
                waitCounter = 0;
            }
        } else if ((hasInput() && currentKeyPressed()) || waitCounter >= 12) {
            if ((currentKeyCode() == KEY_NUM5) || (currentKeyCode() == -5)
                    || (currentKeyCode() == -6)) {
                waitCounter = 0;
            }

            logoImage = null;
            loadProgress = 0;
            frameDelay = 20L;
            subState = 3;
        } else {
            waitCounter++;
            sleep(80L);
        }
        // One queued event is consumed per frame on this screen, whichever branch ran.
        consumeKey();
    }

    // Main menu input
    private void updateMenu() {
        if (isSoundOn()) {
            playSound(0);
        }

        // Only the event at the head of the queue counts; clearKeys at the end drops the rest, so
        // at most one action happens per frame.
        if (hasInput() && currentKeyPressed()) {
            if (currentKeyCode() == -2) { // Down
                // Up wraps too: from index 0 with seven items, (-1 + 7) % 7 = 6 selects the last
                // item.
                menuIndex = (++menuIndex) % menuItems.length;
            } else if (currentKeyCode() == -1) { // Up
                menuIndex = (--menuIndex + menuItems.length) % menuItems.length;
            } else if ((currentKeyCode() == -5) || (currentKeyCode() == -6)) {
                savedMenuIndex = menuIndex;
                switch (menuItems[menuIndex]) {
                    case 0: // Start
                        // Start opens level select with the scroll and first indices reset and the
                        // menu theme stopped.
                        loadBackground();
                        scrollX = 0;
                        firstTileIndex = 0;
                        firstSpriteIndex = 0;
                        menuMode = true;
                        if (isSoundOn()) {
                            stopSound(0);
                        }
                        subState = 13;
                        break;
                    case 1: // Sound setting
                        subState = 14;
                        break;
                    case 2: // Help
                        tickCounter = 0;
                        startScrollText("help", smallFont, panelWidth - 20,
                                canvasGraphics);
                        subState = 15;
                        break;
                    case 3: // Story
                        tickCounter = 0;
                        startScrollText("history", smallFont, panelWidth - 20,
                                canvasGraphics);
                        subState = 16;
                        break;
                    case 4: // Ranking
                        // Ranking loads its images and sizes and saves records first, so the
                        // screen shows the latest best.
                        if (rankImages == null) {
                            rankImages = new Image[GameData.soldierNames.length];
                        }
                        loadImages(rankImages, GameData.soldierNames, null, null);
                        loadNumberSizes();
                        saveRecords();
                        subState = 17;
                        break;
                    case 5: // Quit game
                        releaseGame();
                        break;
                    case 7:
                        // When the game is not purchased, this entry opens the purchase prompt;
                        // otherwise it resets the session and enters the pre-level dialogue.
                        if (!purchased) {
                            dialogLines = new String[]{"本游戏按命收费", "资费标准:", "星河工作室", "继续游戏前需",
                                "付费一元买命。", "左键确定右键返回"};
                            subState = 30;
                            clearKeys();
                            leftSoftPressed = false;
                            return;
                        }
                        firstPlay = true;
                        menuMode = false;
                        resetGame();
                        startLevel();
                        state = 2;
                        subState = 21;
                        break;
                    case 8: // Resume
                        // Resume copies the saved chapter, scroll, focusSprite position and state,
                        // and the first indices back, reloads the background, and goes straight to
                        // play with frame padding on.
                        if (isSoundOn()) {
                            releaseSounds();
                        }
                        scrollX = savedScrollX;
                        chapter = savedChapter;
                        focusSprite.x = savedSpriteX;
                        focusSprite.y = savedSpriteY;
                        firstSpriteIndex = savedSpriteIndex;
                        firstTileIndex = savedTileIndex;
                        loadBackground();
                        menuMode = false;
                        slowFrame = true;
                        focusSprite.state = savedSpriteState;
                        state = 2;
                        subState = 23;
                        break;
                    case 9: // Contact information
                        subState = 20;
                        break;
                    default:
                        break;
                }
            }
        }
        clearKeys();
    }

    // Contact information
    private void updateContact() {
        // Only a right soft press (-7) leaves this screen; every other queued event is dropped.
        if (hasInput() && currentKeyPressed() && currentKeyCode() == -7) {
            System.gc();
            menuIndex = savedMenuIndex;
            subState = 12;
        }
        clearKeys();
    }

    // Scroll help/story text
    private void updateScrollText() {
        if (isSoundOn()) {
            playSound(0);
        }
        pauseCounter++;

        if (hasInput() && currentKeyPressed()) {
            if (currentKeyCode() == -2) { // Down
                // Early in a pause the method returns before consumeKey, so the same key stays at
                // the head of the queue and is read again on the next frame.
                if (pauseCounter < scrollPause) {
                    return;
                }
                scrollDir = 1;
            } else if (currentKeyCode() == -1) { // Up
                if (pauseCounter < scrollPause) {
                    return;
                }
                savedScroll = scrollOffset;
                scrollDir = -1;
            } else if (currentKeyCode() == -7) { // Right soft key
                textLines = null;
                System.gc();
                menuIndex = savedMenuIndex;
                subState = 12;
                clearKeys();
                return;
            }
        }
        consumeKey();
        tickCounter++;

        if ((scrollDir == 1) && (tickCounter > scrollDelay)
                && ((lineHeight + lineSpacing) * textLines.length > textHeight
                + lineHeight)) {
            if ((lineIndex == 0) && (scrollOffset == textY)) {
                if (pauseCounter < scrollPause) {
                    return;
                }
            }
            if (lineIndex < textLines.length - 1) {
                scrollOffset -= scrollStep;
                // With textY 100, lineHeight 12 and step 1, the offset falls from 100 to 87; at
                // 100 - 87 = 13 it is set back to textY and lineIndex moves on by one.
                if (textY - scrollOffset > lineHeight) {
                    scrollOffset += textY - scrollOffset;
                    lineIndex++;
                    tickCounter = 0;
                }
            }

            if (lineIndex < textLines.length - 1) {
                // While lines remain, pauseCounter is held at twice scrollPause, so at the last
                // line another scrollPause frames must pass before 3 * scrollPause allows the
                // rewind.
                pauseCounter = 2 * scrollPause;
            }
            if (lineIndex == (textLines.length - 1)) {
                if (pauseCounter < 3 * scrollPause) {
                    return;
                }

                if (tickCounter > scrollDelay + 1) {
                    tickCounter = 0;
                    lineIndex = 0;
                    scrollOffset = textY;
                    return;
                }
            }
        } else if ((scrollDir == -1) && (tickCounter > scrollDelay)
                && ((lineHeight + lineSpacing) * textLines.length > textHeight
                + lineHeight)) {
            if (lineIndex > 0) {
                if ((textY - savedScroll < lineHeight) && (lineIndex > 0)) {
                    if (savedScroll == scrollOffset) {
                        lineIndex--;

                        savedScroll -= lineHeight + lineSpacing;

                        scrollOffset -= lineHeight + lineSpacing;
                    }
                }
                scrollOffset += scrollStep;
                if (scrollOffset - savedScroll > lineHeight) {
                    if (scrollOffset - savedScroll > lineHeight) {
                        scrollOffset = savedScroll;
                    }
                    lineIndex--;
                    tickCounter = 0;
                }
            }

            if ((lineIndex == 0) && textY - scrollOffset > scrollStep) {
                scrollOffset += scrollStep;
                return;
            } else if (lineIndex == 0) {
                scrollOffset = textY;
                lineIndex = 0;
                tickCounter = 0;
                pauseCounter = 0;
                scrollDir = 1;
            }
        }
    }

    // Turn sound on/off
    private void updateSoundOption() {
        // Up turns sound on; down turns it off and stops the menu theme at once. With sound on,
        // playSound(0) runs on every frame of this screen.
        if (isSoundOn()) {
            playSound(0);
        }
        if (hasInput() && currentKeyPressed()) {
            if (currentKeyCode() == -1) {
                soundOption = 1;
            } else if (currentKeyCode() == -2) {
                soundOption = 0;
                stopSound(0);
            } else if (currentKeyCode() == -7) { // Right soft key
                menuIndex = savedMenuIndex;
                subState = 12;
            }
        }
        clearKeys();
    }

    /**
     * Plays the menu theme. A right soft press rebuilds the main menu background, releases the
     * rank images and returns to the main menu.
     */
    public final void updateRecords() {
        if (isSoundOn()) {
            playSound(0);
        }
        if (hasInput() && currentKeyPressed() && currentKeyCode() == -7) {
            scene.initMainMenuBg();
            releaseImages(rankImages);
            scrollX = 0;
            menuIndex = savedMenuIndex;
            subState = 12;
        }
        clearKeys();
    }

    /**
     * Three banners, created lazily. inLevel true is the in-level mode; its limits are measured
     * from the topLimits line rather than the screen.
     */
    public final void updateBanners(boolean inLevel) {
        if (bannerFrame == null) {
            bannerFrame = new int[3];
        }
        if (bannerX == null) {
            bannerX = new int[3];
        }
        if (bannerY == null) {
            bannerY = new int[3];
        }
        if (bannerActive == null) {
            bannerActive = new boolean[3];

            for (int k = 0; k < 3; k++) {
                bannerActive[k] = true;
            }
        }

        // Menu frames count toward a rebuild of the menu background every 1000 frames.
        if (!inLevel) {
            waitCounter++;
        }

        if ((waitCounter > 1000) && (!inLevel)) {
            waitCounter = 0;
            scene.initMainMenuBg();
        }

        for (int i = 0; i < 3; i++) {
            if (bannerActive[i]) {
                // A banner marked active respawns at a random x and a y in the lower half of the
                // screen, showing frame 0.
                bannerX[i] = scene.randomSigned(screenWidth);
                bannerY[i] = screenHeight - scene.randomAbs(screenHeight / 2);
                bannerFrame[i] = 0;
                bannerActive[i] = false;
            } else {
                // Rising past half the screen in the menu, or past three quarters of the span
                // below topLimits in a level, ends the rise. In the menu the banner is marked for
                // respawn and the method returns, skipping the remaining banners this frame. In a
                // level it shows frame 2 and respawns when scene.randomAbs(5) gives 0. With screen
                // 320 and limit 50 the span is 270: frame 1 after 135 px, frame 2 from 202.
                if (screenHeight - bannerY[i] >= (inLevel
                        ? (screenHeight - GameData.topLimits[chapter]) * 3 / 4
                        : screenHeight / 2)) {
                    if (!inLevel) {
                        bannerActive[i] = true;
                        return;
                    }
                    bannerFrame[i] = 2;
                    if (scene.randomAbs(5) == 0) {
                        bannerActive[i] = true;
                    }
                } else if (screenHeight - bannerY[i] > (inLevel
                        ? (screenHeight - GameData.topLimits[chapter]) / 2
                        : screenHeight / 3)) {
                    bannerFrame[i] = 1;
                }
                // Banners rise bannerSpeed px per frame and respawn once they pass above the
                // topLimits line by up to 20 random pixels.
                bannerY[i] -= bannerSpeed;
                if (bannerY[i] < GameData.topLimits[chapter] - scene.randomAbs(20)) {
                    bannerActive[i] = true;
                }
            }
        }
    }

    private void updateLevelSelect() {
        // Plays the chosen chapter's theme every frame while sound is on.
        if (isSoundOn()) {
            playSound(1 + chapter);
        }
        // Pre-decrement, then Java's %, which keeps the sign of the dividend. scrollX therefore
        // runs 0, -1, … down to -(m-1), then back to 0, where m = stageWidths[chapter] -
        // panelWidth + 18. For example, with range 400 and panel width 200, m = 218. m must not be
        // 0.
        scrollX = --scrollX
                % (stageWidths[chapter] - panelWidth + 18);

        if (hasInput() && currentKeyPressed()) {
            if (currentKeyCode() == -3) {
                // Left and right stop the current theme before the chapter changes, so the next
                // frame starts the new chapter's theme.
                if (chapter > 0) {
                    if (isSoundOn()) {
                        stopSound(1 + chapter);
                    }
                    // Chapter changes are blocked while trialVersion is set. The background is
                    // still reloaded and the scroll reset.
                    if (!trialVersion) {
                        --chapter;
                    }
                    loadBackground();
                    scrollX = 0;

                    menuMode = true;
                }
            } else if (currentKeyCode() == -4) {
                if (chapter < 4) {
                    if (isSoundOn()) {
                        stopSound(1 + chapter);
                    }
                    if (!trialVersion) {
                        ++chapter;
                    }

                    loadBackground();
                    scrollX = 0;

                    menuMode = true;
                }
            } else if (currentKeyCode() == -7) {
                // A right soft press returns to the main menu, stopping all themes and rebuilding
                // the menu background.
                menuMode = false;
                if (isSoundOn()) {
                    releaseSounds();
                }
                scene.initMainMenuBg();
                releaseImages(hudImages);

                menuIndex = savedMenuIndex;
                subState = 12;
            } else if ((currentKeyCode() == -6) || (currentKeyCode() == -5)) {
                if (isSoundOn()) {
                    releaseSounds();
                }

                // Starting a level without a purchase opens the purchase prompt (subState 30). The key
                // queue and the left soft flag are cleared so the same press does not confirm it.
                if (!purchased) {
                    dialogLines = new String[]{"本游戏按命收费", "资费标准:", "星河工作室", "开始游戏前需",
                        "付费一元买命。", "左键确定右键返回"};
                    subState = 30;
                    clearKeys();
                    leftSoftPressed = false;
                    return;
                }
                // Entering a level swaps the menu images for the dialogue and loading images, then
                // starts the pre-level dialogue (state 2, subState 21).
                releaseImages(uiImages);
                if (hudImages == null) {
                    hudImages = new Image[GameData.panelImageNames.length];
                }
                loadImages(hudImages, GameData.panelImageNames, null, null);

                startLevel();
                menuMode = false;
                firstPlay = true;
                resetGame();
                state = 2;
                subState = 21;
            }
        }
        clearKeys();
    }

    // Game ending
    private void updateTaskEnd() {
        // Runs the ending. The first frame wraps the end text to nine tenths of the screen width
        // less 4 px and resets the scroll. Later frames lower scrollOffset by 1 until textHeight +
        // scrollOffset reaches screenHeight / 5 - 1 - lineHeight - lineSpacing, wait five more
        // frames, then reload the menu images and sizes and open the ranking screen at chapter 0.
        // On a 320 px screen with 15 px lines, 200 px of text stops at offset -157.
        try {
            if (textLines == null) {
                wrapText(readUtfResource("/gameend").toCharArray(), boldFont,
                        screenWidth * 9 / 10 - 4, canvasGraphics);

                lineHeight = boldFont.getHeight();
                // Line spacing is a third of the bold font's height.
                lineSpacing = lineHeight / 3;
                textHeight = (textLines.length) * (lineSpacing + lineHeight)
                        - lineSpacing;
                textY = -1;
                scrollOffset = 0;
                frameTick = 0L;
                return;
            }

            if (textHeight + scrollOffset > screenHeight / 5 - 1 - lineHeight
                    - lineSpacing) {
                scrollOffset--;
                return;
            }
            if (frameTick < 5L) {
                frameTick += 1L;
                return;
            }
            if (frameTick >= 5L) {
                releaseImage(finishImage1);
                releaseImage(finishImage2);
                releaseImage(creditsImage);
                releaseImage(titleImage);
                releaseImages(bulletImages);
                releaseImages(rankImages);
                releaseSprites(enemySprites);
                releaseSprites(enemySprites);

                if (uiImages == null) {
                    uiImages = new Image[GameData.uiImageNames.length];
                }

                if (groundImages == null) {
                    groundImages = new Image[GameData.bgImageNames.length];
                }

                if (rankImages == null) {
                    rankImages = new Image[GameData.soldierNames.length];
                }

                loadImages(uiImages, GameData.uiImageNames, null, null);
                loadImages(groundImages, GameData.bgImageNames, null, null);
                loadImages(rankImages, GameData.soldierNames, null, null);
                loadSpriteSizes();
                loadNumberSizes();

                if (tileWidths == null) {
                    tileWidths = new int[groundImages.length];
                }

                if (tileHeights == null) {
                    tileHeights = new int[groundImages.length];
                }

                for (byte i = 0; i < groundImages.length; i++) {
                    tileWidths[i] = getImageWidth(groundImages[i]) / GameData.bgImageFrames[i][0];
                    tileHeights[i] = getImageHeight(groundImages[i]) / GameData.bgImageFrames[i][1];
                }

                scene.initMainMenuBg();
                menuItems = new int[]{0, 1, 2, 3, 4, 9, 5};

                state = 1;
                subState = 17;
                savedMenuIndex = 0;
                menuIndex = 0;
                chapter = 0;
                frameTick = 0L;
                scrollX = 0;
                return;
            }
        } catch (Exception e) {
            logMessage("proTaskEnd err:" + e);
        }
    }

    // Dialogue before and during a level
    public final void updateDialogue(boolean beforeLevel) {
        // Types the dialogue one character per tick past scrollDelay: first the top text (side 1),
        // then the bottom reply (side -1), with a five-frame pause between. Before a level, a
        // select key (5, -5 or -6) moves to loading and a right soft press returns to level
        // select; pages are stepped up to pageCount, then loading begins. In a level, the end of
        // the reply advances the sub-level or sets up the finish.
        try {
            if (beforeLevel) {
                if (hasInput() && currentKeyPressed()) {
                    if ((currentKeyCode() == KEY_NUM5) || (currentKeyCode() == -6)
                            || (currentKeyCode() == -5)) {
                        subState = 22;
                        dialogueActive = false;
                    } else if (currentKeyCode() == -7) {
                        menuMode = true;
                        menuIndex = savedMenuIndex;
                        state = 1;
                        subState = 13;
                        consumeKey();
                        return;
                    }
                }
                consumeKey();
            }

            if (dialogueSide == 1) {
                blinkLeft = 0;
                // A negative character index marks a side's first frame: the top text's origin and
                // wrap width are set here, leaving room for the avatar.
                if ((leftCharIndex < 0) && (lineIndex <= 0)) {
                    lineIndex = 0;
                    leftCharIndex = 0;

                    leftX = (screenWidth - bannerWidth) / 2 + 7 + 2;
                    leftY = 8;

                    canvasGraphics.setFont(smallFont);
                    lineHeight = smallFont.getHeight();

                    textWidth = bannerWidth - 14 - sideWidth - 2;
                }

                // blinkRight toggles on every frame while the top text is typed.
                blinkRight = (++blinkRight) % 2;

                if (tickCounter > scrollDelay) {
                    tickCounter = 0;
                    if (leftCharIndex < leftDialogue.toCharArray().length - 1) {
                        leftCharIndex++;
                        return;
                    }
                    tickCounter = 0;
                    sleep(frameDelay * 5L);

                    rightDialogue = null;
                    System.gc();

                    // Before a level, the reply is page lineIndex of "/hr_menu". In a level it
                    // comes from "/hr_game" at subLevel, or at subLevel + 1 once firstPlay is
                    // cleared. Reading it also sets pageCount.
                    if (beforeLevel) {
                        rightDialogue = readTextLine("/hr_menu", chapter,
                                lineIndex, -1);
                    } else if (!firstPlay) {
                        rightDialogue = readTextLine("/hr_game", chapter,
                                subLevel + 1, -1);
                    } else {
                        rightDialogue = readTextLine("/hr_game", chapter,
                                subLevel, -1);
                    }

                    dialogueSide = -1;
                    rightLineCount = 0;
                    return;
                }
            } else if (dialogueSide == -1) {
                blinkRight = 1;
                if ((rightCharIndex < 0) && (lineIndex <= 0)) {
                    lineIndex = 0;
                    rightCharIndex = 0;

                    rightX = (screenWidth - bannerWidth) / 2 + 7
                            + pieceWidth + 1 + 2;
                    rightY = screenHeight - 1 - bannerHeight + 8;

                    canvasGraphics.setFont(smallFont);
                    lineHeight = smallFont.getHeight();

                    textWidth = bannerWidth - 14 - pieceWidth - 2;
                }

                if (tickCounter > scrollDelay) {
                    if (rightCharIndex < rightDialogue.toCharArray().length - 1) {
                        rightCharIndex++;
                        blinkLeft = (++blinkLeft) % 2;
                        return;
                    }
                    sleep(frameDelay * 5L);

                    // More pages remain only before a level: the next top line is read and typing
                    // restarts on side 1.
                    if ((lineIndex < pageCount - 1) && beforeLevel) {
                        tickCounter = 0;
                        leftCharIndex = 0;
                        rightCharIndex = 0;
                        lineIndex++;

                        leftDialogue = null;
                        leftDialogue = readTextLine("/hd_menu", chapter,
                                lineIndex, 1);

                        dialogueSide = 1;
                        leftLineCount = 0;
                        return;
                    }

                    clearKeys();
                    loadProgress = 0;

                    leftLineCount = 0;
                    rightLineCount = 0;
                    leftDialogue = null;
                    System.gc();
                    rightDialogue = null;
                    System.gc();

                    releaseImages(hudImages);

                    if (beforeLevel) {
                        subState = 22;
                        return;
                    }
                    // Once firstPlay is cleared, a finished dialogue advances subLevel while
                    // sub-levels remain; after the last one, scene.allocBaoWuSlots receives 5 plus
                    // scene.randomAbs(6), scene.initBaoWuList runs, and the level is marked
                    // finished.
                    if (!firstPlay && (subLevel < GameData.enemyKinds[chapter].length - 1)) {
                        subLevel++;
                        scene.initGameStage(true);
                    } else if (!firstPlay) {
                        scene.allocBaoWuSlots(5 + scene.randomAbs(6));

                        scene.initBaoWuList(baoWuList, false);
                        stageLocked = false;
                        finishedLevel = true;
                    }

                    dialogueActive = false;
                    sleep(frameDelay * 5L);
                    return;
                }
            }
        } catch (Exception e) {
            logMessage("proSetDialogue err" + e);
        }
    }

    /**
     * Quitting releases every image set and the sounds, saves records and then ends the
     * application.
     */
    private void releaseGame() {
        releaseImages(uiImages);
        releaseImages(rankImages);
        releaseImages(bgSpriteImages);
        releaseImages(groundImages);
        releaseImages(hudImages);
        releaseImages(bulletImages);
        releaseImages(iconImages);
        releaseImage(creditsImage);
        releaseImage(titleImage);
        releaseImage(menuBackground);

        bulletSizes = null;
        iconSizes = null;

        System.gc();
        releaseSounds();
        sounds = null;
        saveRecords();

        GameMidlet.quitApp();
    }

    /**
     * Restarts the dialogue at page 0 on side 1. The -1 character indices make updateDialogue lay
     * out each side on its first frame.
     */
    public final void resetDialogue() {
        tickCounter = 0;
        dialogueSide = 1;
        lineIndex = 0;
        rightLineCount = 0;
        leftLineCount = 0;
        blinkRight = 0;
        blinkLeft = 0;
        rightCharIndex = -1;
        leftCharIndex = -1;
    }

    /**
     * Prepares the pre-level dialogue: resets the scroll, timers and progress, drops the menu
     * sprites and text, and reads the chapter's first top line from "/hd_menu".
     */
    private void startLevel() {
        loadingTitle = "游戏载入";

        tickCounter = 0;
        frameTick = 0L;
        scrollX = 0;
        animPhase = 0;

        loadProgress = 0;

        gameOver = false;

        menuSprites = null;
        menuSprites = null;
        System.gc();

        textLines = null;
        System.gc();

        dialogueSide = 1;
        resetDialogue();

        leftDialogue = readTextLine("/hd_menu", chapter, lineIndex, 1);

        dialogueActive = false;
        showDetail = false;

        // Chapters above 1, and chapter 1 from sub-level 1 on, use the advanced setup. Every other
        // case writes 50 into the shared GameData.topLimits entry for the chapter.
        if ((chapter > 1) || ((chapter == 1) && (subLevel >= 1))) {
            advancedStage = true;
            playerKind = 9;
            dialogueIndex = 0;

            focusSprite.kind = playerKind;
            return;
        }
        GameData.topLimits[chapter] = 50;
    }

    private void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        System.out.println("s_SW = " + width + ",s_SH = " + height);
    }

    /**
     * Creates the thread once and starts it. Thread.start may be called only once per thread, so
     * this method must not run a second time.
     */
    private void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        gameThread.start();
    }

    private void createScene(GameCanvas canvas) {
        scene = new GameScene(canvas);
    }

    private void logMessage(String msg) {
        System.out.println(msg);
    }

    // Sound resources
    public final void loadSounds() {
        // Loads and realizes one player per theme. A load or realize failure ends the loop and is
        // logged; on the first load, the slots after it stay null, and playSound skips null slots.
        try {
            if (sounds == null) {
                sounds = new Player[themeNames.length];
            }

            for (byte i = 0; i < themeNames.length; i++) {
                sounds[i] = loadPlayer("/" + themeNames[i] + ".mid");
                sounds[i].realize();
            }
        } catch (Exception e) {
            logMessage("load all Sound err:" + e);
        }
    }

    /**
     * Stops every player but keeps them, so playSound can start them again.
     */
    public final void releaseSounds() {
        try {
            for (byte i = 0; i < themeNames.length; i++) {
                stopSound(i);
            }
        } catch (Exception e) {
        }
    }

    public final void stopSound(int index) {
        try {
            if (sounds[index] == null) {
                return;
            }

            sounds[index].stop();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the players on first use, and starts the one at index only while sound is on.
     */
    public final void playSound(int index) {
        try {
            if (sounds == null) {
                loadSounds();
            }

            if (sounds[index] == null) {
                return;
            }

            if (isSoundOn()) {
                if (sounds[index].getState() == Player.UNREALIZED) {
                    sounds[index].realize();
                }

                sounds[index].start();
            }
        } catch (Exception e) {
            logMessage("playSound err:" + e);
        }
    }

    /**
     * Frame grids: uiImages[0] has 10 rows, [1] 4 columns, [4] and [5] 2 rows each, [6] 3 columns,
     * and groundImages[4] 2 columns. Changing an image's layout means changing its divisor here.
     */
    private void loadSpriteSizes() {
        itemWidth = getImageWidth(uiImages[0]);
        itemHeight = getImageHeight(uiImages[0]) / 10;

        arrowWidth = getImageWidth(uiImages[1]) / 4;
        arrowHeight = getImageHeight(uiImages[1]);

        panelWidth = getImageWidth(uiImages[2]);
        panelHeight = getImageHeight(uiImages[2]);

        buttonWidth = getImageWidth(uiImages[5]);
        buttonHeight = getImageHeight(uiImages[5]) / 2;

        rowWidth = getImageWidth(uiImages[4]);
        rowHalfHeight = getImageHeight(uiImages[4]) / 2;

        waveWidth = getImageWidth(uiImages[6]) / 3;
        waveHeight = getImageHeight(uiImages[6]);

        barWidth = getImageWidth(groundImages[4]) / 2;
        barHeight = getImageHeight(groundImages[4]);
    }

    /**
     * rankImages[3] is a six-row label strip and rankImages[4] a ten-row digit strip.
     */
    private void loadNumberSizes() {
        slotWidth = getImageWidth(rankImages[3]);
        slotHeight = getImageHeight(rankImages[3]) / 6;

        digitWidth = getImageWidth(rankImages[4]);
        digitHeight = getImageHeight(rankImages[4]) / 10;
    }

    public final void releaseImage(Image img) {
        try {
            if (img == null) {
                return;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    public final void releaseImages(Image[] imgs) {
        if (imgs == null) {
            return;
        }

        for (byte i = 0; i < imgs.length; i++) {
            releaseImage(imgs[i]);
        }
    }

    public final void releaseSprite(Sprite sprite) {
        try {
            if (sprite == null) {
                return;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    private void releaseSprites(Sprite[] sprites) {
        if (sprites == null) {
            return;
        }

        for (byte i = 0; i < sprites.length; i++) {
            releaseSprite(sprites[i]);
        }
    }

    /**
     * A null image measures 0 by 0, so sizes taken from images that failed to load come out as 0
     * instead of throwing.
     */
    private int getImageWidth(Image img) {
        if (img == null) {
            return 0;
        }

        return img.getWidth();
    }

    private int getImageHeight(Image img) {
        if (img == null) {
            return 0;
        }

        return img.getHeight();
    }

    /**
     * Wraps the resource text to width, then lays out the box below the panel's title row. Line
     * spacing equals scrollStep, the box height is the panel less the title and 20 px, and
     * visibleLines adds three lines to cover lines partly in view while scrolling; a 120 px box
     * with 12 px lines and 1 px spacing gives 120 / 13 + 3 = 12.
     */
    private void startScrollText(String filename, Font font, int width, Graphics g) {
        try {
            wrapText(readUtfResource("/" + filename).toCharArray(), font, width, g);

            lineIndex = 0;
            pauseCounter = 0;
            lineSpacing = scrollStep;

            textHeight = panelHeight - itemHeight - 20;

            visibleLines = textHeight / (lineHeight + lineSpacing) + 3;

            textWidth = width;

            textY = scrollOffset = (screenHeight - panelHeight) / 2 + 10 + itemHeight;

            textX = (screenWidth - textWidth) / 2 + 2;
            scrollDir = 1;
        } catch (Exception e) {
            logMessage("slipText err:" + e);
        }
    }

    // Split text into lines that fit the width; '#' forces a line break
    private void wrapText(char[] text, Font font, int width, Graphics g) {
        try {
            if (text.length <= 0) {
                return;
            }

            textLines = null;
            System.gc();
            g.setFont(font);

            int length = text.length;
            int line = 0;
            int charHeight = font.getHeight();

            // At least two slots: resizeLines reads a newSize of 1 on a one-slot array as a trim.
            textLines = new String[(length * 8 / width) + 2];

            String tmpstr = null;
            String out = "";

            for (int i = 0; i < length; i++) {
                font.stringWidth(charToString(text[i]));

                // When the estimate runs out, resizeLines with a size of 1 grows textLines by one
                // slot. It replaces the field, so the loop then writes into the larger array.
                if (line >= textLines.length) {
                    resizeLines(textLines, 1);
                }

                if (textLines[line] == null) {
                    textLines[line] = "";
                }

                // A '#' ends the current line and starts an empty one. Any other character is
                // appended until the line would reach width, and then it starts the next line.
                if (!charToString(text[i]).equals("#")) {
                    tmpstr = charToString(text[i]);

                    if (font.stringWidth(tmpstr + out) < width) {
                        out += tmpstr;
                    } else {
                        textLines[line++] = out;
                        out = tmpstr;
                    }
                } else if (charToString(text[i]).equals("#")) {
                    textLines[line++] = out;
                    out = "";
                }
            }

            if (out != "") {
                if (line >= textLines.length) {
                    resizeLines(textLines, 1);
                }

                textLines[line] = out;
            }

            // Passing the current length selects the trim mode, which drops trailing empty slots.
            resizeLines(textLines, textLines.length);
            lineHeight = charHeight;
        } catch (Exception e) {
            logMessage("slip err:" + e);
        }
    }

    /**
     * newSize picks one of two modes. Below the array's length, it grows the array by newSize
     * slots and copies the entries over; otherwise it drops trailing entries that are null, the
     * empty literal or a single-space literal. Either way the result replaces the textLines field,
     * not the caller's variable.
     */
    private void resizeLines(String[] lines, int newSize) {
        try {
            int trailing = 0;
            if (newSize < lines.length) {
                String[] resized = new String[lines.length + newSize];

                for (int k = 0; k < lines.length; k++) {
                    resized[k] = lines[k];
                }

                textLines = null;
                textLines = resized;
                System.gc();
                return;
            }

            for (int i = lines.length - 1; i >= 0; i--) {
                if ((lines[i] == null) || (lines[i] == "") || (lines[i] == " ")) {
                    trailing++;
                } else {
                    break;
                }
            }

            if (trailing > 0) {
                String[] resized = new String[lines.length - trailing];

                for (int q = 0; q < resized.length; q++) {
                    resized[q] = lines[q];
                }

                textLines = null;
                textLines = resized;
                System.gc();
                return;
            }
        } catch (Exception e) {
            logMessage("setArraySize err:" + e);
        }
    }

    private String charToString(char ch) {
        StringBuffer str = new StringBuffer();
        str.append(ch);

        return str.toString();
    }

    // Key queue
    public final boolean hasInput() {
        if (keyCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * Advances the read position with wrap-around, so position 15 moves to 0; with nothing pending
     * it does nothing.
     */
    public final synchronized void consumeKey() {
        if (keyCount > 0) {
            keyCount--;
            keyReadPos++;

            if (keyReadPos >= keyQueueSize) {
                keyReadPos -= keyQueueSize;
            }
        }
    }

    /**
     * This method and currentKeyCode read the head slot without checking keyCount, so callers test
     * hasInput first.
     */
    public final boolean currentKeyPressed() {
        return keyStates[keyReadPos];
    }

    public final int currentKeyCode() {
        return keyCodes[keyReadPos];
    }

    /**
     * Runs on the key event thread. When all 16 slots are pending, the new event is dropped.
     */
    public final synchronized void queueKey(int key, boolean pressed) {
        if (keyCount < keyQueueSize) {
            keyCodes[keyWritePos] = key;
            keyStates[keyWritePos] = pressed;
            keyWritePos++;
            keyCount++;

            if (keyWritePos >= keyQueueSize) {
                keyWritePos -= keyQueueSize;
            }
        }
    }

    /**
     * Drops every pending event and moves both positions back to slot 0.
     */
    public final synchronized void clearKeys() {
        keyCount = 0;
        keyReadPos = 0;
        keyWritePos = 0;
    }

    // Resource reading
    public final String readUtfResource(String filename) {
        // Reads one string in the DataOutputStream.writeUTF format: a two-byte length, then
        // modified UTF-8. Any failure, including a missing resource, returns "".
        try {
            InputStream in = getClass().getResourceAsStream(filename);
            DataInputStream datain = new DataInputStream(in);
            String text = datain.readUTF();
            datain.close();
            return text;
        } catch (Exception exception) {
            logMessage("getFileUTF err:" + exception);
            return "";
        }
    }

    /**
     * Reads a dialogue file laid out as an int group count, one int per group whose value modulo
     * 100 is that group's string count, then all strings in order. It returns string index of the
     * given group. A right-side call also stores that group's count in pageCount. Errors return
     * "".
     */
    public final String readTextLine(String filename, int group, int index, int side) {
        try {
            InputStream ins = getClass().getResourceAsStream(filename);
            DataInputStream datain = new DataInputStream(ins);
            int line = 0;
            int lines = datain.readInt();

            for (int k = 0; k < lines; k++) {
                int len = datain.readInt();

                if (k <= group - 1) {
                    // len - len / 100 * 100 equals len % 100 for non-negative len, so 203 counts
                    // as 3. The counts of all groups before the wanted one add up to the number of
                    // strings to skip.
                    line += len - len / 100 * 100;
                }

                // Only right-side reads (side != 1) update pageCount. That makes the reply group's
                // size the page count that updateDialogue steps through.
                if ((group == k) && (side != 1)) {
                    pageCount = len - len / 100 * 100;
                }
            }

            // Worked example: with group counts 3 and 5, reading group 1, index 2 skips 3 + 2 = 5
            // strings and returns the sixth.
            int skip = line + index;

            for (int s = 0; s < skip; s++) {
                datain.readUTF();
            }

            String text = datain.readUTF();
            datain.close();
            return text;
        } catch (Exception e) {
            logMessage("getFileUTF err:" + e + ",filename = " + filename);
            return "";
        }
    }

    /**
     * Values of zero or less are ignored.
     */
    public final void setFrameDelay(long delay) {
        if (delay <= 0L) {
            return;
        }

        frameDelay = delay;
    }

    /**
     * Chooses the second background for chapters 2 and 3 and for chapter 1 from sub-level 1 on,
     * and the first one otherwise, chapter 4 included. bgTileWidth follows the loaded image and is
     * 0 if loading failed.
     */
    public final void loadBackground() {
        releaseImage(menuBackground);

        if (((chapter > 1) && (chapter < 4))
                || ((chapter == 1) && (subLevel >= 1))) {
            menuBackground = loadResourceImage("/bg2.png");
        } else {
            menuBackground = loadResourceImage("/bg1.png");
        }

        bgTileWidth = getImageWidth(menuBackground);
    }

    /**
     * Loads one image per name, from "/name.png", into imgs, which must be at least as long as
     * filenames. When both sizes and frames are given, each sizes row receives its image's frame
     * width and height, the image size divided by the matching frames row, for sizes.length
     * entries.
     */
    public final void loadImages(Image[] imgs, String[] filenames, int[][] sizes,
            byte[][] frames) {
        for (byte q = 0; q < filenames.length; q++) {
            imgs[q] = loadResourceImage("/" + filenames[q] + ".png");
        }

        if ((sizes == null) || (frames == null)) {
            return;
        }

        for (byte k = 0; k < sizes.length; k++) {
            sizes[k][0] = imgs[k].getWidth() / frames[k][0];
            sizes[k][1] = imgs[k].getHeight() / frames[k][1];
        }
    }

    /**
     * Loads the actor images named by GameData.enemyNames, then the bullet images with their frame
     * sizes, with a collection requested before and after.
     */
    public final void loadMenuImages() {
        System.gc();
        if (actorImages == null) {
            actorImages = new Image[GameData.enemyNames.length];
        }

        for (int l = 0; l < GameData.enemyNames.length; l++) {
            actorImages[l] = loadResourceImage("/" + GameData.enemyNames[l] + ".png");
        }

        if (bulletImages == null) {
            bulletImages = new Image[GameData.bulletNames.length];
        }

        if (bulletSizes == null) {
            bulletSizes = new int[GameData.bulletFrames.length][2];
        }

        loadImages(bulletImages, GameData.bulletNames, bulletSizes, GameData.bulletFrames);
        System.gc();
    }

    /**
     * Loads the bullet images and sizes, then passes some of them to releaseImage, choosing which
     * by whether chapter is below 2.
     */
    public final void loadEffectImages() {
        if (bulletImages == null) {
            bulletImages = new Image[GameData.bulletNames.length];
        }

        if (bulletSizes == null) {
            bulletSizes = new int[GameData.bulletFrames.length][2];
        }

        loadImages(bulletImages, GameData.bulletNames, bulletSizes, GameData.bulletFrames);

        if (chapter < 2) {
            releaseImage(bulletImages[1]);
            releaseImage(bulletImages[2]);
            releaseImage(bulletImages[2]);
            releaseImage(bulletImages[5]);
            return;
        }
        releaseImage(bulletImages[0]);
    }

    public final boolean isSoundOn() {
        if (soundOption == 1) {
            return true;
        }

        return false;
    }

    // Read the index of the packed resource files
    public final void loadResourceIndex() {
        // Reads the pack index: an int entry count, then for each entry a UTF name, an int size,
        // an int offset and a byte bank number. The name has no leading slash, so
        // Class.getResourceAsStream resolves it against this class's package, the default package
        // here. On failure the arrays stay null and lookups fall back to classpath files.
        try {
            DataInputStream input = new DataInputStream(
                    getClass().getResourceAsStream("searisk_sms_240_h"));

            resourceCount = input.readInt();
            resourceNames = new String[resourceCount];
            resourceSizes = new int[resourceCount];
            resourceOffsets = new int[resourceCount];
            resourceBanks = new byte[resourceCount];

            for (int ii = 0; ii < resourceCount; ii++) {
                resourceNames[ii] = input.readUTF();
                resourceSizes[ii] = input.readInt();
                resourceOffsets[ii] = input.readInt();
                resourceBanks[ii] = input.readByte();
            }

            input.close();
        } catch (Exception exception) {
            System.out.println("getFileUTF err:" + exception + ",filename="
                    + "searisk_sms_240_h");
        }
    }

    /**
     * Skips n bytes even where skip stops short, reading a byte when it makes no progress. A pack
     * that ends early throws EOFException.
     */
    private static void skipFully(DataInputStream input, int n) throws IOException {
        while (n > 0) {
            int skipped = input.skipBytes(n);
            if (skipped <= 0) {
                input.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /**
     * Linear search by exact name; the first match wins. Returns -1 when the name is absent, or
     * when the index was never loaded, since the exception from the null array is caught.
     */
    private int findResource(String name) {
        try {
            for (int i = 0; i < resourceNames.length; i++) {
                if (resourceNames[i].equals(name)) {
                    return i;
                }
            }
            return -1;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Loads a plain classpath image, adding a leading slash; returns null on failure.
     */
    public final Image loadImage(String path) {
        try {
            return Image.createImage("/" + path);
        } catch (Exception e) {
            System.out.println("getImage err:" + e + " filename=" + path);
            return null;
        }
    }

    /**
     * Strips one leading slash or backslash, then reads the entry from its bank file: it opens the
     * pack whose name ends in the bank number, skips offset bytes and decodes size bytes as an
     * image. For bank 2, offset 1000 and size 500, bytes 1000 to 1499 of the ".2" pack are
     * decoded. Names not in the index load from the classpath, and any failure returns null.
     */
    public final Image loadResourceImage(String path) {
        if ((path.charAt(0) == '/') || (path.charAt(0) == '\\')) {
            path = path.substring(1);
        }

        int index = findResource(path);

        try {
            if (index >= 0) {
                DataInputStream input = new DataInputStream(getClass().getResourceAsStream(
                        "searisk_sms_240." + resourceBanks[index]));

                skipFully(input, resourceOffsets[index]);
                byte[] data = new byte[resourceSizes[index]];
                input.readFully(data);
                input.close();

                return Image.createImage(data, 0, data.length);
            }

            // loadImage adds the leading slash itself
            return loadImage(path);
        } catch (Exception exception) {
            System.out.println("getImage err:" + exception + " filename=" + path);
            return null;
        }
    }

    /**
     * Uses the same lookup as loadResourceImage but wraps the bytes in a MIDI player; names not in
     * the index are streamed from the classpath. Failure returns null, and loadSounds stops at
     * that slot when it tries to realize it.
     */
    public final Player loadPlayer(String path) {
        if ((path.charAt(0) == '/') || (path.charAt(0) == '\\')) {
            path = path.substring(1);
        }

        int index = findResource(path);

        try {
            if (index >= 0) {
                DataInputStream input = new DataInputStream(getClass().getResourceAsStream(
                        "searisk_sms_240." + resourceBanks[index]));

                skipFully(input, resourceOffsets[index]);
                byte[] data = new byte[resourceSizes[index]];
                input.readFully(data);
                input.close();
                return Manager.createPlayer(new ByteArrayInputStream(data),
                        "audio/midi");
            }

            return Manager.createPlayer(getClass().getResourceAsStream("/" + path),
                    "audio/midi");
        } catch (Exception exception) {
            System.out.println("getImage err:" + exception + " filename=" + path);
            return null;
        }
    }
}
