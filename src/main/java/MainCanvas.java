/*
 * Runs the game on a full-screen canvas with its own loop thread, and keeps almost all shared
 * program state in static fields. The platform thread calls keyPressed and keyReleased, which
 * append to a small queue locked on keyQueueCodes. hideNotify and showNotify set flags that the
 * loop reads. On each start, run() reads lookup tables from the resource "i" and builds the
 * sprites, sine table and records. It then loops: handle hide and show, update timing, dispatch
 * queued keys, run fixed 16-unit steps, advance either the game or the menus, and finally ask for
 * a repaint and wait for paint() to finish it. Setting gameThread to null through stopGame makes
 * the loop return at its next check.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] pngPalette;
    public static int pngWidth;
    public static int pngHeight;
    public static int pngDepth;
    /**
     * Chunk tags as bytes; getBytes uses the platform default charset, which gives four bytes for
     * each of these ASCII names.
     */
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static short[][] huffmanTables;
    /**
     * Starts false, so its first user sees the Huffman tables as not yet built.
     */
    public static boolean inflateReady = false;
    public static byte[] inflateWindow = new byte[4096];
    public static byte[] chunkBuffer = new byte[2004];
    public static int chunkLength;
    public static boolean bitsReady;
    public static int bitBuffer;
    public static int bitCount;
    /**
     * Same 2004-byte size as chunkBuffer.
     */
    public static byte[] outputBuffer = new byte[2004];
    public static int outputPos;
    /**
     * images and imageTransforms are parallel arrays of equal length, indexed by the same slot.
     */
    public static Image[] images = new Image[297];
    public static int[] imageTransforms = new int[297];
    public static int imageCount;
    /**
     * All four fonts are created once, when the class loads, and are shared by every drawing call.
     */
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font systemSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Reset to -1 at the start of every paint call, including calls that end up drawing nothing.
     */
    public static int buffer = -1;
    public static int currentColor = -1;
    public static Graphics lastFontGraphics = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int originX;
    public static int elapsedTime;
    public static int lastFrameTime;
    /**
     * Read by the loop each pass: added to tickAccumulator, scales held-key scrolling and becomes
     * lastDelta.
     */
    public static int frameDelta;
    public static boolean soundOn;
    public static int currentSound;
    public static boolean vibrationOn;
    public static int rawTime;
    public static int prevElapsedTime;
    public static int fpsCounter;
    public static int fpsValue;
    public static int startTime;
    /**
     * Fixed at four entries.
     */
    public static int[] directionKeys = new int[4];
    /**
     * Five bytes read from the "ropt" record; replaced by five zero bytes when the record is
     * missing or has another length.
     */
    public static byte[] options;
    /**
     * First 104 bytes of resource "i", read before shortTable and intTable come from the same
     * stream.
     */
    public static byte[] headerData;
    /**
     * 829 values read right after the header. Entry 21 is a key code injected on hide and show,
     * and entry 754 is an index into options, so it must fall in 0..4.
     */
    public static short[] shortTable;
    /**
     * 334 ints read after shortTable; it stays null if reading fails before this point.
     */
    public static int[] intTable;
    public static boolean initialized;
    /**
     * Set by hideNotify and showNotify on the platform thread, then read and cleared by the loop,
     * so each notification is acted on once.
     */
    private static boolean hideRequested;
    private static boolean showRequested;
    public static boolean startupComplete;
    public static long lastTick;
    public static boolean loadingFlag;
    public static int loadingDotCount;
    public static DataInputStream dataInput;
    /**
     * strings[17] is the loading label that paint draws with trailing dots.
     */
    public static String[] strings = new String[149];
    /**
     * Queued key events: codes shifted by +50 into 0..109 so they index keyStates, with
     * keyQueuePressed telling press from release. keyQueueCount is changed only while holding the
     * keyQueueCodes lock.
     */
    public static int[] keyQueueCodes = new int[20];
    public static boolean[] keyStates = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueCount = 0;
    /**
     * Set by every accepted key event. The repaint wait keeps yielding while it is set, so a key
     * that arrives during a paint delays the next pass until a quiet frame.
     */
    private static boolean keyEventPending;
    public static Graphics graphics;
    /**
     * paint draws only when requestRepaint set this, so repaints started by the system draw
     * nothing.
     */
    private static boolean paintRequested = false;
    /**
     * Cleared by requestRepaint and set at the end of paint; the loop waits on it after asking for
     * a frame.
     */
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream recordInput;
    public static boolean introShown;
    public static boolean inGame;
    public static boolean loading;
    public static boolean hiddenFlag;
    /**
     * When set, the loop ends its pass by requesting a repaint and waiting for it instead of just
     * yielding.
     */
    public static boolean repaintPending;
    /**
     * Set while the loop moves between game and menus; hide and show handling skip their key
     * injection and pause clearing while it is true.
     */
    public static boolean transitioning = false;
    public static S midlet;
    /**
     * The loop runs while this is non-null; stopGame sets it to null and the loop checks it after
     * each long step.
     */
    public static Thread gameThread;
    /**
     * Set by the second constructor; run uses it to inject keys and request repaints.
     */
    public static MainCanvas instance;
    public static boolean inputLocked;
    public static boolean titleScreen;
    public static boolean menuActive;
    public static boolean titleReady;
    public static boolean hasSelection;
    public static int menuItemCount;
    /**
     * menuItems[selectedIndex] is passed to rendering and key handling only when hasSelection is
     * set and selectedIndex is not negative; otherwise 0 is passed.
     */
    public static int[] menuItems = new int[5];
    public static int[] menuPositions = new int[5];
    public static int[] menuStack = new int[33];
    public static int selectedIndex;
    public static int menuOffset;
    public static int menuHeight;
    public static int screenId;
    public static int previousScreen;
    public static int screenTimer;
    public static int spawnIntervalOverride;
    public static int pendingScreen;
    public static int screenParam;
    public static String message;
    public static int lastDelta;
    public static int targetMode;
    public static boolean spritesEnabled;
    public static int[] spriteSlots;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static int[] spriteGroups;
    public static int nextSpriteId;
    public static int[] freeSpriteSlots;
    public static int freeSpriteCount;
    /**
     * Carries leftover time between passes so fixed steps stay in step with real frame time.
     */
    public static int tickAccumulator;
    public static int targetId;
    public static int viewX;
    public static int viewY;
    public static Effect[] keyBindings;
    public static int keyBindingCount;
    public static int viewWidth;
    public static int viewHeight;
    public static int worldWidth;
    public static int worldHeight;
    public static int scrollSpeed;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static int cameraZ;
    public static int cameraAngle;
    public static int cameraPitch;
    public static int cameraRoll;
    public static int inputMode;
    public static int inputTimer;
    public static int savedInputMode;
    public static String pendingText;
    public static short[] textRuns = new short[2100];
    /**
     * Line tops used as scroll stops; entry scrollStopCount - 1, shifted left by 10, caps held-key
     * scrolling.
     */
    public static short[] lineTops = new short[350];
    public static short[] textImages = new short[80];
    public static int levelCount;
    public static int levelStart;
    public static int frameTimeCount;
    public static int levelEnd;
    public static int levelType;
    public static int levelTheme;
    public static int levelMusic;
    public static int textStyle;
    public static int textColor;
    public static int textLines;
    public static int textScroll;
    public static int textPage;
    public static int textFont;
    public static int textWidth;
    public static int textHeight;
    public static String textContent;
    public static boolean textCentered;
    public static int savedBoxX;
    public static int savedBoxY;
    public static int savedBoxWidth;
    public static int savedBoxHeight;
    public static int savedBoxTextX;
    public static int savedBoxTextY;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxTextX;
    public static int boxTextY;
    public static int boxTimer;
    public static int boxLines;
    public static int boxScroll;
    public static boolean boxVisible;
    public static Random random;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int shakePower;
    public static short[] pathX;
    public static short[] pathY;
    public static int pathLength;
    public static boolean pathActive;
    public static int pickupCount;
    public static int pickupTimer;
    public static int[] counters;
    public static int eventTimer;
    public static int eventId;
    public static int eventX;
    public static int eventY;
    public static int eventType;
    public static int eventParam;
    public static int eventFlags;
    public static int eventDuration;
    public static int eventStep;
    public static int eventTarget;
    public static boolean eventRunning;
    public static int dialogId;
    public static boolean dialogOpen;
    public static int dialogLine;
    public static int dialogChar;
    public static int dialogSpeaker;
    public static int mapScrollX;
    public static int mapScrollY;
    public static int[] markerX;
    public static int[] markerY;
    public static boolean[] markerActive;
    public static int markerCount;
    public static int markerSelected;
    public static int markerBlink;
    public static boolean mapOpen;
    public static boolean mapZoomed;
    public static boolean mapDragging;
    public static boolean mapLocked;
    public static boolean mapDirty;
    public static int mapCursorX;
    public static int mapCursorY;
    public static int mapZoom;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean mapLoaded;
    public static int mapNumber;
    public static boolean cutscenePlaying;
    public static boolean controlsEnabled;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static boolean hudVisible;
    public static boolean tutorialEnabled;
    public static int score;
    /**
     * Built once in run(): index 128 holds the peak 1024 and index 384 holds -1024, and each entry
     * is the negative of the one 256 later, so 512 entries make one full turn.
     */
    public static short[] sinTable;
    public static int[] levelRecords;
    public static int cellCount;
    public static boolean cellsDirty;
    public static int cellCursor;
    public static int buildingCount;
    public static int buildingSelected;
    public static int[] worldVertices;
    public static int[] worldIndices;
    public static short[] terrainHeights;
    public static short[] terrainTypes;
    public static byte[] terrainFlags;
    public static int[] projectedX;
    public static int[] projectedY;
    public static int[] projectedZ;
    public static int[] visibleList;
    public static int[] sortKeys;
    public static int visibleCount;
    public static byte[] faceColors;
    public static int[] faceOrder;
    public static int faceCount;
    public static int[] faceDepths;
    public static byte[] textureData;
    public static byte[] textureMask;
    public static short[] texturePalette;
    public static int textureWidth;
    public static int textureHeight;
    public static int textureShift;
    public static int textureOffsetX;
    public static int textureOffsetY;
    public static short[] lightTable;
    public static int lightX;
    public static int lightY;
    public static boolean lightingEnabled;
    public static int fogStart;
    public static int fogEnd;
    public static int fogColor;
    public static boolean fogEnabled;
    public static boolean skyVisible;
    public static boolean groundVisible;
    public static int[] skyColors;
    public static int horizonY;
    public static int horizonShift;
    public static int horizonColor;
    public static int[] clipLeft;
    public static int[] clipRight;
    public static int clipTop;
    public static int clipBottom;
    public static int[] depthBuffer;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int camYaw;
    public static int camPitch;
    public static int camRoll;
    public static int camTargetX;
    public static int camTargetY;
    public static int camTargetZ;
    public static int camDistance;
    public static int camHeight;
    public static int camSpeed;
    public static int camFov;
    public static boolean camFollowing;
    public static boolean camShaking;
    public static boolean camLocked;
    public static int playerX;
    public static int playerY;
    public static int playerZ;
    public static int playerAngle;
    public static int playerSpeed;
    public static int[] playerPath;
    public static int playerPathLength;
    
    public static int enemyCount;
    public static int[] itemIds;
    public static int itemCount;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemZ;
    public static short[] itemTypes;
    public static int hitX;
    public static int hitY;
    public static int hitZ;
    public static int hitRadius;
    public static int hitTarget;
    public static int hitDamage;
    public static int hitTimer;
    public static int hitType;
    public static boolean hitActive;
    public static int comboCount;
    public static boolean comboActive;
    public static boolean bonusActive;
    public static int bonusValue;
    public static boolean bonusVisible;
    public static int bonusTime;
    public static int animFrame;
    public static int[] animFrames;
    public static int[] animDelays;
    public static int[] animLoops;
    public static boolean animPlaying;
    public static boolean animPaused;
    public static int[] animSequence;
    public static int animIndex;
    public static int animTimer;
    public static boolean flashActive;
    public static int flashColor;
    public static int[] flashPattern;
    public static boolean fadeActive;
    public static int fadeLevel;
    public static int fadeSpeed;
    public static int fadeColor;
    public static int fadeTarget;
    public static int transitionType;
    public static int transitionStep;
    public static int transitionTime;
    public static int transitionX;
    public static int transitionY;
    public static int transitionWidth;
    public static int transitionHeight;
    public static int transitionColor;
    public static int[] transitionMask;
    public static boolean transitionActive;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static int[] popupItems;
    public static int popupCount;
    public static int popupSelected;
    public static int popupScroll;
    public static boolean popupVisible;
    public static boolean popupModal;
    public static int popupResult;
    public static int[] popupValues;
    public static int statusX;
    public static int statusY;
    public static int statusValue;
    public static int statusMax;
    public static boolean statusVisible;
    public static int timerMinutes;
    public static int timerSeconds;
    public static int timerFrames;
    public static boolean timerRunning;
    public static int[] timerMarks;
    public static short[] routeX;
    public static short[] routeY;
    public static int routeLength;
    public static int routeIndex;
    public static int routeProgress;
    public static int[] routeNodes;
    public static int nodeCount;
    public static int nodeCurrent;
    public static int nodeTarget;
    public static boolean nodeReached;
    public static int sceneId;
    public static int sceneStep;
    public static int sceneTimer;
    public static int sceneX;
    public static int sceneY;
    public static int sceneWidth;
    public static int sceneHeight;
    public static int sceneState;
    public static int sceneNext;
    public static int[] sceneObjects;
    public static int[] sceneObjectX;
    public static int[] sceneObjectY;
    public static int[] sceneObjectType;
    public static int weatherType;
    public static int weatherTimer;
    public static int weatherDensity;
    public static int windX;
    public static int windY;
    public static int rainCount;
    public static int snowCount;
    public static int lightningTimer;
    public static int thunderTimer;
    public static boolean weatherEnabled;
    /**
     * Holds six Building objects, all created in run(), with queueCapacity set to 6 at the same
     * time.
     */
    public static Building[] messageQueue;
    public static int buildingX;
    public static int buildingY;
    public static int buildingType;
    public static int buildingLevel;
    public static int buildingProgress;
    public static int mapType;
    public static int mapId;
    public static boolean mapTerrainBaked;
    public static int mapReqFree;
    public static byte[] hintStates;
    public static byte[] hintX;
    public static byte[] hintY;
    public static byte[] hintIds;
    public static int[] hintAges;
    public static int[] tutorialMessages;
    public static byte[] tutorialMessageStates;
    public static int tutorialMessageCount;
    public static int[] hintOffsets;

    /**
     * Runs on the platform thread; it sets flags only and leaves the handling to the loop, which
     * pauses while hiddenFlag is true.
     */
    public final void hideNotify() {
        hideRequested = true;
        hiddenFlag = true;
    }

    /**
     * Clears hiddenFlag so the loop's sleep ends; showRequested then makes the loop redraw and
     * clear flags.
     */
    public final void showNotify() {
        showRequested = true;
        hiddenFlag = false;
    }

    public final void keyPressed(int keyCode) {
        // Accepts raw codes from -50 to 59 and ignores the rest; after the +50 shift they fill
        // 0..109, the size of keyStates. For example -7 becomes index 43.
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEventPending = true;

        // The limit is one below the queue's 20 slots; clearFlags runs before the event is
        // appended.
        if (keyCountFull()) {
            GameLogic.clearFlags();
        }

        keyCode += 50;
        // The same lock guards the loop's read of keyQueueCount and its reset to 0, so an event
        // cannot slip in between them.
        synchronized (keyQueueCodes) {
            keyQueueCodes[keyQueueCount] = keyCode;
            keyQueuePressed[keyQueueCount] = true;
            keyQueueCount++;
        }

        // These keys send no release event of their own
        if (GameUtils.containsValue(keyCode, 44) || GameUtils.containsValue(keyCode, 43)) {
            // Subtracts 50 because keyReleased applies the shift again; the release is queued
            // right after the press, so the loop sees both in order within the same pass.
            keyReleased(keyCode - 50);
        }
    }

    /**
     * Mirrors keyPressed but marks the entry as a release; the loop acts on it only if the key is
     * currently down in keyStates.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEventPending = true;

        if (keyCountFull()) {
            GameLogic.clearFlags();
        }

        keyCode += 50;
        synchronized (keyQueueCodes) {
            keyQueueCodes[keyQueueCount] = keyCode;
            keyQueuePressed[keyQueueCount] = false;
            keyQueueCount++;
        }
    }

    private static boolean keyCountFull() {
        return keyQueueCount >= 19;
    }

    /**
     * Called from the loop thread. serviceRepaints blocks until pending repaints are served, and
     * paintDone tells the loop when the frame has really been drawn.
     */
    public final void requestRepaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Chooses one of three views: the loading box or progress bar, the menu or title screens, or
     * the in-game view; then it marks the frame done.
     */
    public final void paint(Graphics g) {
        buffer = -1;

        if (!paintRequested) {
            return;
        }

        // Cleared right away so that a second system repaint before the next request draws
        // nothing.
        paintRequested = false;
        graphics = g;

        if (loading) {
            if (loadingFlag) {
                String dots = strings[17];

                // Draws 1, 2 or 3 dots as loadingDotCount counts 0, 1, 2 and then wraps.
                for (int i = 0; i < 1 + loadingDotCount % 3; i++) {
                    dots += ".";
                }

                loadingDotCount++;
                int labelWidth;
                // Box width is the full label with "..." plus a quarter of that, e.g. 40 pixels of
                // text gives 50. The box is centred on x = 64, half the 128-pixel clip width.
                int boxWidth = (labelWidth = GameUtils.measureText(0, strings[17] + "...")) + (labelWidth >> 2);
                int height = smallFont.getHeight();
                // Places a box two lines tall just above y = 80. With a 12-pixel font, boxY = 80 -
                // 6 - 12 = 62, so the box covers 62 to 86.
                int boxY = 80 - (height >> 1) - height;
                // The black copy is drawn first, one pixel left and two down, so it shows as a
                // shadow behind the filled box and its white outline.
                graphics.setColor(0);
                graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(7829367);
                graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                // The x position uses the width of the label with all three dots, so the text
                // stays still while the dot count changes.
                GameCore.drawText(0, dots, 64 - (GameUtils.measureText(0, strings[17] + "...") >> 1), 80, Graphics.BOTTOM | Graphics.LEFT);
                // Cleared so later paints show the progress bar unless the flag is set again.
                loadingFlag = false;
            } else {
                GameLogic.drawProgress();
            }
        } else if (!inGame) {
            GameUtils.setClipRect(0, 0, 128, 160);
            if (menuActive) {
                // The menu branch and the final else make the same call, so only the title screen
                // renders differently.
                GameLogic2.renderScreen(hasSelection && selectedIndex >= 0 ? menuItems[selectedIndex] : 0);
            } else if (titleScreen) {
                // On the title screen the update step runs inside paint, before the current menu
                // item is drawn.
                GameLogic3.update();
                GameEngine.handleMenuCode(GameEngine.currentMenuItem());
            } else {
                GameLogic2.renderScreen(hasSelection && selectedIndex >= 0 ? menuItems[selectedIndex] : 0);
            }
        } else if (inGame || !introShown) {
            GameEngine.handleMenuCode(GameEngine.currentMenuItem());
        }

        paintDone = true;
    }

    public MainCanvas() {
        // false keeps key events flowing to keyPressed and keyReleased instead of only to the
        // GameCanvas key state.
        super(false);
    }

    /**
     * Creates the loop thread without starting it; run() begins only once something calls start on
     * gameThread.
     */
    public MainCanvas(S midletApp) {
        super(false);
        midlet = midletApp;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Does one-time setup, then loops until gameThread becomes null. Each pass is ordered:
     * visibility, timing, input, fixed steps, per-frame updates, game or menu state, then
     * painting. Key dispatch comes before the fixed steps, so input seen in a pass affects that
     * pass's updates.
     */
    public final void run() {
        hideRequested = false;
        showRequested = false;
        initialized = false;
        paintDone = true;
        inputMode = 0;
        GameEngine.startTween(0, 0);
        scrollPos = 0;
        cameraRoll = 0;
        cameraZ = 0;
        pendingText = null;
        try {
            // The header, the 829 shorts and the 334 ints are read back to back from one stream,
            // so the counts must match the resource. Any exception stops reading and is ignored,
            // keeping whatever was read so far.
            GameScreen.openResourceAtOffset("i", 0L);
            headerData = new byte[104];
            GameEngine.readFully(0, 104, headerData);
            shortTable = new short[829];
            for (int i = 0; i < 829; i++) {
                shortTable[i] = dataInput.readShort();
            }

            intTable = new int[334];
            for (int i = 0; i < 334; i++) {
                intTable[i] = dataInput.readInt();
            }
            GameLogic2.closeStream();
        } catch (Exception e) {
        }

        introShown = false;
        inGame = false;
        loading = false;
        repaintPending = false;

        // initialized was set false at the start of run(), so this block runs every time run
        // starts.
        if (!initialized) {
            // Milliseconds are cut to int; the value is only used as a base for elapsed-time
            // fields.
            startTime = (int) System.currentTimeMillis();
            elapsedTime = 0;
            rawTime = 0;
            prevElapsedTime = 0;
            GameLogic.resetCounters();
            if ((options = GameScreen.readRecord("ropt")) == null || options.length != 5) {
                if (options != null) {
                    options = null;
                }
                options = new byte[5];
                for (int i = 0; i < 5; i++) {
                    options[i] = 0;
                }
            }
            spritesEnabled = true;
            // All 250 sprites and 25 key bindings are made up front, and every sprite slot starts at
            // -1.
            sprites = new Sprite[250];
            for (int i = 0; i < 250; i++) {
                sprites[i] = new Sprite();
            }

            spriteSlots = new int[250];
            for (int i = 0; i < 250; i++) {
                spriteSlots[i] = -1;
            }

            freeSpriteSlots = new int[250];
            freeSpriteCount = 0;

            spriteGroups = new int[4];
            keyBindings = new Effect[25];
            for (int i = 0; i < 25; i++) {
                keyBindings[i] = new Effect();
            }
            keyBindingCount = 0;
            nextSpriteId = 1;

            GameLogic3.initState();
            titleScreen = true;
            spawnIntervalOverride = -1;
            titleReady = false;
            hasSelection = false;
            previousScreen = -1;
            pendingScreen = -1;
            menuActive = false;
            tutorialEnabled = false;
            sceneState = 0;
            cutscenePlaying = false;
            controlsEnabled = true;
            eventId = 0;
            eventTimer = 0;
            score = 0;
            // Sixteen general counters, all starting at zero.
            counters = new int[16];

            // Khoi tao bang sin
            // 512-entry sine table scaled by 1024: entries 128..255 follow the recurrence
            // cos((n+1)t) = 2cos(t)cos(nt) - cos((n-1)t), the rest come from symmetry.
            short[] table = new short[512];
            // Fixed point with 30 fraction bits: previous starts at exactly 2^30 (1.0). The
            // multiplier in the loop is exactly twice current's start, the 2cos(t) of the
            // recurrence.
            long previous = 1073741824L;
            long current = 1073660973L;
            // The first two entries are set directly. They are the two seeds scaled to 1024,
            // because the loop only writes from index 130 on.
            table[128] = 1024;
            table[129] = 1023;
            for (int i = 2; i < 128; i++) {
                // The product has 60 fraction bits; >> 30 brings it back to 30 before previous is
                // subtracted.
                long next = (current * 2147321946L >> 30) - previous;
                // >> 20 turns the 2^30 scale into the table's 1024 scale, since 2^30 / 2^20 =
                // 1024.
                table[i + 128 & 0x1ff] = (short) (next >> 20);
                previous = current;
                current = next;
            }
            for (int i = 127; i >= 0; i--) {
                // Mirrors indices 128..255 onto 384 down to 257 with the sign flipped.
                table[384 - i & 0x1ff] = (short) -table[i + 128 & 0x1ff];
            }
            // Must run after the mirror loop, because it reads indices 257..383 that the mirror
            // loop writes. Index 256 is never written and stays 0, so table[0] comes out 0.
            for (int i = 255; i > 0; i--) {
                table[i + 384 & 0x1ff] = (short) -table[i + 128 & 0x1ff];
            }
            sinTable = table;

            hudVisible = true;
            mapScrollX = 0;
            mapScrollY = 0;
            animFrame = 0;
            buildingCount = 0;
            buildingSelected = 0;

            // Khoi tao building
            messageQueue = new Building[queueCapacity = 6];
            for (int i = 0; i < 6; i++) {
                messageQueue[i] = new Building();
            }

            GameEngine.clearMessageQueue();
            mapType = 6;
            mapId = 0;
            mapTerrainBaked = false;
            mapReqFree = 0;
            animPlaying = false;
            animPaused = false;
            cellCount = 0;
            cellsDirty = true;
            mapScrollX = 0;
            mapScrollY = 0;

            // Khoi tao cell map
            levelRecords = new int[150];
            for (int i = 0; i < 150; i++) {
                levelRecords[i] = 0;
            }
            // All 150 records are zeroed before record 0 is unlocked, so only the unlock call
            // leaves a nonzero entry.
            GameLogic3.unlockLevel(0, 0);
            // Index comes from the loaded shortTable; a value outside 0..4 throws, because options
            // always has five entries here.
            options[shortTable[754]] = 1;
            tutorialEnabled = true;

            hintStates = new byte[42];
            for (int i = 0; i < 42; i++) {
                hintStates[i] = 0;
            }

            hintX = new byte[8];
            hintY = new byte[8];
            hintIds = new byte[8];
            hintAges = new int[8];
            for (int i = 0; i < 8; i++) {
                // Only hintIds start at -1; the positions and ages in the other hint arrays stay
                // 0.
                hintIds[i] = -1;
            }

            hintOffsets = GameLogic3.readIntArray(1, 72, 120, null);
            // tutorialMessages holds two ints per tile, so 10 ints give tutorialMessageCount 5. An odd last int gets
            // no tutorialMessageStates entry.
            tutorialMessageStates = new byte[tutorialMessageCount = (tutorialMessages = GameLogic3.readIntArray(1, 0, 72, null)).length / 2];
            for (int i = 0; i < tutorialMessageCount; i++) {
                tutorialMessageStates[i] = 0;
            }

            gameOver = false;
            buildingSelected = 0;
            mapZoomed = false;
            mapDragging = false;
            levelComplete = false;
            pickupCount = 0;
            pickupTimer = 0;
            markerX = new int[10];
            markerY = new int[10];
            markerActive = new boolean[10];
            // Strings are loaded before initialized is set, and the image group after, with
            // startupComplete set last.
            GameEngine.loadStrings(0);
            initialized = true;
            GameUtils.loadImageGroup(0);
            startupComplete = true;
        }
        // The mode flags are reset again after setup, so the loop always starts outside the game
        // and outside loading.
        introShown = false;
        inGame = false;
        loading = false;
        repaintPending = false;

        loadingFlag = false;
        hiddenFlag = false;
        // The root menu is opened and flags cleared before the first pass, so the first frame has
        // a menu to show.
        GameLogic3.openRootMenu();
        GameLogic.clearFlags();

        while (gameThread != null) {
            if (hideRequested) {
                hideRequested = false;
                if (titleScreen && !menuActive && !transitioning) {
                    // Subtracts 50 because keyPressed adds it back. The key is only queued here;
                    // it is acted on in this pass's dispatch below.
                    instance.keyPressed(shortTable[21] - 50);
                }
                if (inGame && !transitioning) {
                    GameScreen.clearPauseState();
                }
            }

            // Sleeps in 100 ms steps while hidden and leaves run() at once if the game is stopped
            // meanwhile.
            while (hiddenFlag) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }

                if (gameThread == null) {
                    return;
                }
            }

            if (showRequested) {
                showRequested = false;
                GameLogic.clearFlags();

                // A hidden canvas gets no paint, so the frame is asked for again once it is shown.
                repaintPending = true;
                if (titleScreen && !menuActive && !transitioning) {
                    instance.keyPressed(shortTable[21] - 50);
                }
            }

            GameEngine.updateTiming();

            // Dispatch the key events queued by keyPressed/keyReleased. The queue's end is found
            // and the queue emptied under its lock, so a key appended meanwhile is not lost.
            for (int i = 0; ; i++) {
                synchronized (keyQueueCodes) {
                    if (i >= keyQueueCount) {
                        keyQueueCount = 0;
                        break;
                    }
                }

                // Entries below keyQueueCount are read outside the lock; keyPressed and
                // keyReleased only write at the current count.
                int keyCode = keyQueueCodes[i];
                if (keyQueuePressed[i]) {
                    // The state is recorded before any handler runs, so handlers that poll keys
                    // already see this key as down.
                    keyStates[keyCode] = true;
                    if (inputMode != 0) {
                        if (inputMode == 0) {
                            continue;
                        }
                        boolean handled;
                        // Only when bit 0 of inputMode is set do these two keys go to stepScroll;
                        // then they skip all other handling.
                        if ((inputMode & 1) == 1) {
                            if (GameUtils.containsValue(keyCode, 131089)) {
                                // Each of the two ids moves the scroll by a fixed step: 4 for the
                                // first and 2 for the second. The same ids are polled below for
                                // held-key scrolling.
                                GameLogic3.stepScroll(4);
                                handled = true;
                            } else if (GameUtils.containsValue(keyCode, 131091)) {
                                GameLogic3.stepScroll(2);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    // processKey gets the key first; the screen and game handlers run only when
                    // it returns false.
                    if (!GameLogic.processKey(keyCode, true)) {
                        if (!inGame) {
                            if (!inputLocked && !menuActive) {
                                if (titleScreen) {
                                    // Keys are ignored on the title screen until titleReady is
                                    // set. Leaving it unloads string group 1 and opens the root
                                    // menu.
                                    if (titleReady && GameUtils.containsValue(keyCode, 262170)) {
                                        titleScreen = false;
                                        GameCore.unloadStrings(1);
                                        GameLogic3.openRootMenu();
                                        GameLogic.clearFlags();
                                    }
                                } else {
                                    switch (screenId) {
                                        case 1:
                                            // Only screen 1 has its own key handler here; keys on
                                            // other screens go no further than processKey.
                                            if (GameCore.handleKeyPress(keyCode, hasSelection && selectedIndex >= 0 ? menuItems[selectedIndex] : 0)) {
                                                continue;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            // In the game, a press goes to handleKeyInput with 1 and a release
                            // with 2.
                            GameLogic.handleKeyInput(keyCode, 1);
                        }
                    }
                } else if (keyStates[keyCode]) {
                    keyStates[keyCode] = false;
                    if (!GameLogic.processKey(keyCode, false) && inGame) {
                        GameLogic.handleKeyInput(keyCode, 2);
                    }
                }
            }

            if (gameThread == null) {
                return;
            }
            // Held-key scrolling moves by 48 per time unit of frameDelta, e.g. 960 when frameDelta
            // is 20. Scrolling up stops at 0, and no scrolling happens while a slide runs.
            if (inputMode != 0 && (inputMode & 0x1) != 0) {
                if (GameUtils.isAnyKeyDown(131089) && !GameLogic.isSlideRunning() && scrollPos > 0) {
                    GameLogic2.scrollBy(-frameDelta * 48);
                }
                // scrollPos is compared with the line top shifted left by 10. A top of 30
                // allows scrollPos up to 30720.
                if (GameUtils.isAnyKeyDown(131091) && !GameLogic.isSlideRunning() && scrollStopCount > 0 && scrollPos < lineTops[scrollStopCount - 1] << 10) {
                    GameLogic2.scrollBy(frameDelta * 48);
                }
            }
            // delta keeps this pass's frameDelta for lastDelta, which is written only after the
            // fixed steps and per-frame updates.
            int delta = frameDelta;
            tickAccumulator += frameDelta;

            // Run fixed steps of 16 time units
            while (tickAccumulator >= 16) {
                // In targetMode 1 the target is dropped once its node no longer exists, checked
                // before each step.
                if (targetMode == 1 && !GameLogic3.hasNodeId(targetId)) {
                    targetId = 0;
                }

                // Each step updates sprites[0] and then its actor tree. Example: an accumulator of
                // 10 plus a delta of 40 gives 50, which runs three steps and leaves 2.
                GameLogic2.updateSprite(sprites[0]);
                GameEngine.updateActorTree(sprites[0]);

                tickAccumulator -= 16;
            }

            // These object updates run once per pass, however many fixed steps ran.
            GameLogic.updateObjectTree(sprites[0]);
            GameLogic.updateNextObject();
            lastDelta = delta;
            if (inGame) {
                // A false result ends the game. transitioning stays true until the loop is back at
                // the root menu, which blocks key injection from hide and show.
                if (!GameLogic.runGameFrame()) {
                    transitioning = true;
                    if (gameThread == null) {
                        return;
                    }
                    // Only when the current menu item is 4300 are the world data and caches freed
                    // before returning to the menu.
                    if (GameEngine.currentMenuItem() == 4300) {
                        worldVertices = null;
                        worldVertices = null;
                        GameScreen.releaseResources();
                        GameCore.releaseArrays();
                        GameCore.clearCaches();
                    }
                    GameLogic.resetCounters();
                    introShown = false;
                    inGame = false;
                    repaintPending = false;
                    GameLogic3.openRootMenu();
                    GameLogic.clearFlags();
                    transitioning = false;
                }
            } else if (!GameEngine.runStep()) {
                transitioning = true;
                if (gameThread == null) {
                    return;
                }
                repaintPending = false;
                inGame = true;
                if (!introShown) {
                    GameLogic2.initAll();
                    GameLogic.resetCounters();
                    introShown = true;
                    GameScreen.resetSelection();
                } else if (textContent != null) {
                    // The text is rewrapped first, then the box geometry and inputMode are
                    // restored from their saved copies.
                    GameCore.wrapText(textStyle, textFont, textContent, textWidth, textHeight, false, textCentered);
                    boxX = savedBoxX;
                    boxY = savedBoxY;
                    boxWidth = savedBoxWidth;
                    boxHeight = savedBoxHeight;
                    boxTextX = savedBoxTextX;
                    boxTextY = savedBoxTextY;
                    inputMode = savedInputMode;
                }
                GameLogic.clearFlags();
                transitioning = false;
            }
            if (gameThread == null) {
                return;
            }
            GameLogic.updateScrolling();

            if (repaintPending) {
                instance.requestRepaint();
                // Wait until the frame is painted and no key arrived in the meantime, or until the
                // canvas is hidden (no paint comes then; showNotify asks for the frame again) or
                // the game is stopped
                do {
                    // Cleared on every wait pass, so only a key that arrives during the latest
                    // yield keeps the loop waiting.
                    keyEventPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while ((!paintDone || keyEventPending) && !hiddenFlag && gameThread != null);
                repaintPending = false;
                // Skips the trailing yield, because the wait above has already yielded.
                continue;
            }

            if (gameThread == null) {
                return;
            }

            try {
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clearing gameThread makes run() return at its next check; the options are saved right away
     * on the calling thread.
     */
    public static void stopGame() {
        gameThread = null;
        GameCore.saveOptions();
    }

    
    public static int activeCount;
    public static int[] scriptedItems;
    public static int activeItem;
    public static int activeQueueItem;
    public static int activeUnitCount;
    /**
     * Fixed at 25 entries, the same as the number of keyBindings created in run().
     */
    public static int[] activeUnits = new int[25];
    public static int[] actorStates = new int[2];
    public static int animElapsed;
    public static int[] animSlots;
    public static int freeNodeHead;
    public static int pendingIndex;
    public static int auxBn;
    public static int auxBo;
    public static int auxBp;
    public static int auxBq;
    public static int auxBr;
    public static int floatingTextDelay;
    public static int playerUnit;
    public static int auxCL;
    public static int orderQueueCapacity;
    public static int orderQueueReady;
    public static int goalScore;
    public static int expertScore;
    public static int scriptedItemIndex;
    public static int queueFlashTimer;
    public static int maxLineWidth;
    public static int pageStartLine;
    public static int helpRoot;
    public static int availableItemCount;
    public static int bannerNode;
    public static int[] bonusConfig;
    public static int bonusCounter;
    public static int bonusTarget;
    public static int bonusX;
    public static int bonusY;
    public static int boostTime;
    public static int bootStage;
    public static boolean markersLoaded;
    public static int boundsMaxX;
    public static int boundsMaxY;
    public static int boundsMinX;
    public static int boundsMinY;
    public static int bufferBase;
    public static byte[] stationCandidates;
    public static int[] stationList;
    public static int[] stationRecords;
    public static int busyUnit;
    public static int captionNode;
    public static short[] pathNodes;
    /**
     * Fixed at four entries.
     */
    public static int[] frameTimes = new int[4];
    /**
     * Number of usable entries in lineTops; held-key scrolling down requires it to be above zero.
     */
    public static int scrollStopCount;
    public static int chosenMode;
    public static boolean coinFlag;
    public static int comboDelay;
    public static boolean comboPending;
    public static int comboTimer;
    public static int comboType;
    public static int commandFlags;
    public static boolean commandsReady;
    public static int companionX;
    public static int companionY;
    public static int cooldownEntry;
    public static boolean transposed;
    public static int contentHeight;
    public static int wrapStyle;
    public static int pageCount;
    public static int textRunsLength;
    public static int textImagesLength;
    public static int lineCount;
    public static int currentPage;
    public static int currentStage;
    public static int currentWorld;
    public static boolean cursorHidden;
    public static int cursorPacked;
    public static boolean cursorVisible;
    public static int dialogChoice;
    public static int dialogState;
    public static int dialogTimer;
    public static int difficulty;
    public static int displayedScore;
    public static boolean doneFlag;
    public static int effectDelta;
    /**
     * Fixed at four entries.
     */
    public static int[] lastKeyEvent = new int[4];
    public static int effectTime;
    public static int endDelay;
    public static int customerSpawnX;
    public static int customerSpawnY;
    public static short[] unitPaths;
    public static int eventCounter;
    public static int[] eventLog;
    public static int eventLogCount;
    public static int exitDelay;
    public static boolean exitFlag;
    public static boolean exitStarted;
    public static int exitTimer;
    public static boolean exitWalking;
    public static boolean inventoryOpen;
    public static boolean confirmed;
    public static boolean flagAi;
    public static int[] floatingTexts;
    public static boolean focusHighlight;
    public static int focusIndex;
    public static int focusMode;
    public static int focusTarget;
    public static int focusedUnit;
    public static int fontStyle;
    public static int frameCounter;
    public static int frameNumber;
    public static int crc;
    public static int freeCount;
    public static int gameDelta;
    public static int gameTime;
    public static int goalX;
    public static int goalY;
    public static int groupCounter;
    public static int highlightId;
    public static int highlightListItem;
    public static int highlightMenuItem;
    public static int highlightStep;
    public static int highlightTimer;
    public static boolean leavingLevel;
    public static boolean resultsPending;
    public static int[] hotspotRects;
    /**
     * Fixed at 318 entries, allocated when the class loads.
     */
    public static int[] hotspots = new int[318];
    public static int hoverTimer;
    public static int hoveredSlot;
    public static int iconNode;
    public static int[] iconTable;
    public static int idleTicks;
    public static int imageFlag;
    public static int imageHeight;
    public static int imageOffset;
    public static int imageWidth;
    public static int[] intListB3;
    public static int[] intListC3;
    public static int[] intListD3;
    public static int[] intListE3;
    public static int[] intListF3;
    public static int[] intListI3;
    public static int[] intListY;
    public static int introDelay;
    public static int introStartTime;
    public static int inventoryX;
    public static int inventoryY;
    public static short[] itemTable;
    public static boolean hasPartner;
    public static boolean levelEndPending;
    public static int[] customerUnits;
    public static int lastBlinkTime;
    public static int lastCheckTime;
    public static int lastEventTime;
    public static int lastFontId;
    public static int lastFontStyle;
    public static int lastHitX;
    public static int lastHitY;
    public static int lastScrollStop;
    public static long lastTimeMillis;
    public static byte[] blockedCells;
    public static int boxFont;
    public static short[] layoutResult;
    public static short[] layoutTable;
    public static int leftButtonId;
    public static int levelDuration;
    public static boolean levelEnding;
    public static int avgFrameTime;
    public static int[] levelObjects;
    public static int levelParam;
    public static int[] levelScript;
    public static boolean levelStarted;
    public static int listCount;
    public static int loadedModules;
    public static boolean lockedFlag;
    public static int lostCount;
    public static int markedObjectCount;
    public static int[] matchBuffer = new int[7];
    public static int matchPosition;
    public static int maxStationType;
    /**
     * Thirty-two short flags, allocated when the class loads and zero until set.
     */
    public static short[] menuFlags = new short[32];
    public static int menuKind;
    public static int menuList;
    public static short menuParam;
    public static int menuTick;
    public static int modeFlag;
    public static int modeVariant;
    public static boolean moveFlag;
    public static boolean musicFlag;
    public static int nearestActor;
    public static int offsetDown;
    public static int offsetLeft;
    public static int offsetRight;
    public static int offsetUp;
    public static int openListHead;
    /**
     * Nine bytes, separate from the five-byte options record.
     */
    public static byte[] optionBytes = new byte[9];
    public static boolean orderActive;
    public static int[] orderQueue;
    public static int orderStartTime;
    public static int orderStep;
    public static int orderTime;
    public static int orderTimeLimit;
    public static int orderX;
    public static int orderY;
    public static byte[] closedCells;
    public static int overlayId;
    public static int[] packedExtents;
    public static int pageScroller;
    public static int pageTimer;
    public static int pageWidth;
    public static int[] pairValues;
    public static int partnerUnit;
    public static int pathCost;
    public static int pathCursor;
    public static boolean palettesLoaded;
    public static int penaltyCounter;
    public static int pendingAction;
    public static int pendingCommands;
    /**
     * Starts at -1 rather than the default 0.
     */
    public static int pendingPush = -1;
    public static int pendingQueueItem;
    public static int pendingWorld;
    public static int petSlot;
    public static int[] petSlotItems;
    public static int[] petSlotStates;
    public static int[] petSlotTimers;
    public static int petTarget;
    public static int petTimer;
    public static int petUnit;
    public static boolean placementMode;
    public static int pngLength;
    public static int pngSize;
    public static int portalHeight;
    public static int portalWidth;
    public static int portalX;
    public static int portalY;
    public static boolean powerUpActive;
    public static int powerUpState;
    public static int pressTimer;
    public static int pressedItem;
    public static int[] priceTable;
    public static int primaryStock;
    /**
     * Set to 6 when messageQueue is allocated in run().
     */
    public static int queueCapacity;
    public static int queueHead;
    public static boolean queueHidden;
    public static int queueLength;
    public static int queueSlot;
    public static int queueStart;
    public static int queueTail;
    public static int queueTimer;
    public static int queueX;
    public static int queueY;
    public static int queuedAction;
    public static int[] queuedIds;
    public static boolean ready;
    public static int realDelta;
    public static int realTime;
    public static int[] recipeTable;
    public static short[] recordedCounts;
    public static int[] recordedEntries;
    public static int releaseTimer;
    public static boolean resumeFlag;
    public static int retriesLeft;
    public static boolean retryFlag;
    public static int retryTimer;
    public static int rightButtonId;
    public static int rootPanel;
    public static short[] routeTable;
    public static int rowHeight;
    public static int savedClipH;
    public static int savedClipW;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedCursorPacked;
    public static int savedMode;
    public static boolean sceneFlag;
    public static boolean sceneStarted;
    public static boolean scoreFlag;
    public static int scoreFlash;
    public static int[] crcTable;
    public static short[] scratchShorts;
    public static int[] scriptData;
    public static int[] scriptOffsets;
    public static int scrollContentHeight;
    public static int scrollOffset;
    /**
     * Holds a position scaled by 1024 (10 fraction bits); it is compared against lineTops values
     * shifted left by 10. run() sets it to 0 at start.
     */
    public static int scrollPos;
    public static int scrollStop;
    public static int scrollTargetFixed;
    public static boolean scrollable;
    public static int[] seatIds;
    public static int secondaryItem;
    public static int secondaryStock;
    public static int selectCount;
    public static int selectedActor;
    public static int selectedKey;
    public static int selectedStage;
    public static int comboStackTop;
    public static int selectedWorld;
    public static boolean selectionChanged;
    public static int selectionFirst;
    public static int selectionSecond;
    public static int selectionThird;
    public static int servedCount;
    public static boolean shakeFlag;
    public static boolean shopFlag;
    public static int simTime;
    public static boolean textLaidOut;
    public static int slideAccum;
    public static int slideBase;
    public static int slideDelta;
    public static int slideDuration;
    public static int slideStart;
    public static int slideVelocity;
    public static boolean spawnBlocked;
    public static int spawnIndex;
    public static int[] spawnOrder;
    public static int exitX;
    public static int exitY;
    public static int spawnTimer;
    public static int spawnX;
    public static int spawnY;
    public static boolean specialActive;
    public static int specialCharges;
    public static int specialSlot;
    public static int specialTarget;
    public static int specialTime;
    public static int specialTimer;
    public static int visibleLineLimit;
    public static int linesPerPage;
    public static int speedFactor;
    public static int speedOffset;
    public static int spriteLayoutCount;
    public static short[] spriteLayouts;
    public static int startCursorX;
    public static int startCursorY;
    public static int startDelay;
    public static boolean startFlag;
    public static int stateElapsed;
    public static int[] stationStates;
    public static int[] comboStack;
    public static int[] orderItems;
    public static int statusLabel;
    public static int stepCount;
    public static int stepAccumulator;
    public static int streakTimer;
    public static int streakValue;
    public static int stringIndex;
    public static int[] tableSlots;
    public static int targetObjectCount;
    public static int targetPage;
    public static int targetX;
    public static int targetY;
    public static int textPanel;
    public static int tickCounter;
    public static short[][] palettes;
    public static byte[] tileMap;
    public static int timeLeft;
    public static boolean timeUp;
    public static int timerPanelMode;
    public static int timerPanelX;
    public static int timerPanelY;
    public static int tipFactor;
    public static int tipOffset;
    public static int titleBaseY;
    public static int totalTime;
    public static int totalUnits;
    public static boolean transition;
    public static int treeCount;
    public static int turnCount;
    public static int turnPhase;
    public static int turnStartTime;
    public static int turnTarget;
    public static int uiDelta;
    public static int uiTime;
    /**
     * Parallel to unitTypes; both have five entries.
     */
    public static int[] unitCountsByType = new int[5];
    public static int[] unitData;
    public static int unitTypeCount;
    public static int[] unitTypes = new int[5];
    public static int upgradeLevel;
    public static String menuText;
    public static boolean blinkOn;
    public static boolean visibleFlag;
    public static int visibleHeight;
    public static boolean waitFlag;
    public static int[] waitingIds;
    public static boolean winFlag;
    public static int[] worldConfig;
    public static int worldSwitchDelay;
}
