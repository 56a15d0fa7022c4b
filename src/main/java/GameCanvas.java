import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs itself on the thread started in the constructor and moves between
 * screens through changeState.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private static final int[][] STAGE_PARAMS = {
        {60, 0, 60},
        {100, 0, 100},
        {150, 0, 150},
        {0, 350, 250},
        {0, 475, 300},
        {0, 300, 200},
        {1600, 1500, 1000}
    };

    private static final int[] scoreThresholds = {
        10, 30, 50, 70, 90, 110, 135, 160, 200, 220,
        250, 290, 350, 420, 470, 515, 555, 600, 645,
        700, 750, 830, 870, 910, 1070, 1150, 1230,
        1310, 1490, 1550, 1800, 1930, 2080, 2190,
        2270, 2380, 2430, 2510, 2690, 2800, 2950,
        3130, 3210, 3390, 3470, 3550, 3630, 3710, 3890, 4000
    };

    /**
     * Read with stage % 6 in resetLevel, one entry for each index from 0 to 5.
     */
    private static final int[] priceTable = {
        2600, 800, 1800, 1000, 1000, 1000
    };

    private static final int[] comboOffsets = {100, -1, 2, -1, 1, -2, 4, -5,
        7, -6, 1};
    private static final byte[] indexMap = {3, 4, 5, 6, 7, 1, 2};

    /**
     * Parallel to rewardRates, with six entries each.
     */
    private static final byte[] rewardValues = {4, 3, 6, 5, 7, 12};
    private static final byte[] delayValues = {20, 30, 10, 20, 25, 15};

    private static final int[] palettePrimary = {
        0, 6566404, 10236420, 6579716, 3420676, 6554116, 3408388, 13422132,
        6593076, 16580348, 16527876, 13369860, 16580100};
    private static final int[] paletteSecondary = {
        6554164, 10224132, 16527924, 16527924, 10224132,
        10224132, 6554164, 16554652, 16527924, 16554652,
        16527924, 10224132, 16554652};
    private static final int[] paletteAccent = {
        6579812, 10249828, 13395556, 10263140, 6579812, 10249828, 6579812,
        13422180, 10276452, 16580348, 16541284, 13395556, 16580196};
    private static final int[] paletteBackdrop = {
        0, 301724, 275044, 327372, 288412,
        3460812, 13369860, 16527876, 16580148, 262708};
    private static final int[] paletteHighlight = {
        6579812, 6606540, 6579868, 6618828, 6593228, 6606540, 13395556,
        16541284, 16580196, 6579812};
    private static final int[] paletteWater = {
        2697513, 10263708, 8092539, 14079702, 5395026};
    private static final int[] paletteTerrain = {
        2171203, 9797336, 8621264, 13092858, 4279975};
    private static final int[] paletteSky = {
        4401441, 16429478, 15048286, 16630700, 12598846};
    private static final int[] demonSourceColors = {
        16233835, 8421504, 14033226, 12417874, 5416357, 3236781};
    private static final int[] PALETTE_COLORS = {
        16310520, 6834320, 10039016, 11573448, 9482563, 6975498};
    private static final int[] demonStage4Colors = {
        11788793, 8421504, 14033226, 12417874, 14843388, 9309350};
    private static final int[] fireSourceColors = {14352384, 16749056, 16767744};
    private static final int[] fireStage1Colors = {10195846, 13683135, 16777215};
    private static final int[] fireStage2Colors = {164166, 3849447, 12123560};
    private static final int[] fireStage5Colors = {21486, 1759740, 16711422};

    private int lives = 5;
    private Midlet midlet;
    private Thread gameThread = null;
    private Random random = new Random(System.currentTimeMillis());
    private Sound[] sounds = new Sound[5];
    private DirectGraphics directGraphics = null;
    private Image backBuffer = null;
    private Image avatarImage = null;
    private Image titleImage = null;
    private Image[] bannerImages = new Image[2];
    private Image[] boss2Images = new Image[5];
    private Image[] arrowImages = new Image[2];
    private Image[] cursorImages = new Image[3];
    private Image[] images = new Image[20];
    private Image[] characterImages = new Image[19];
    private Image[] bannerImages2 = new Image[5];
    private Image[] frameImages = new Image[6];
    private int state;
    private int dragging;

    private int frameCounter2;
    private int cursorX;
    private int cursorY;
    private int backState;
    private int confirmState;
    private int mode;
    private int gold;
    private int cycleCount;
    private int groundY;
    private int rowHeight;
    private int clampActorY = 0;

    private int offsetY = 0;
    private int scrollX = 0;

    private int scrollY = 0;
    private int laneMax = 0;
    private int footerY = 0;
    private int animTick = 0;
    private int levelWidth = 0;
    private int cameraY = 0;
    private int menuIndex = 0;
    private int bounceIndex = 0;
    private int stage = 0;
    private int unitCount = 0;
    private int frameLimit = 0;
    private int bonusScore = 0;
    private int hitValue = 0;
    private byte difficulty = 0;
    private int comboCount = 0;
    private int bonusScore2 = 0;
    private int comboCount2 = 0;
    private int actorIndex = 0;
    private int activeSlot2 = -1;
    private int itemGained = 0;
    private int frameCounter = 0;
    private int pauseFlag = 0;
    private int tickCount = 0;
    private int blinkTimer = 0;
    private int rowCount = 0;
    private int lastStep = 0;
    private int helpScroll = 0;
    private int creditsScroll = 0;
    private int pauseSelection = 0;
    private int noticeLineCount = 0;
    private int resultLineCount = 0;
    private int optionLineCount = 0;
    private int enemyTimer = 0;
    private int attackTimer = 0;
    private int shakeTimer = 0;
    private int flashTimer = 0;
    private int speedLevel = 2;
    private int bonusTimer = 0;
    private int bonusType = 0;
    private int hitTimer = 0;
    private int selectedItem = -1;
    private int itemCount = 0;
    private int maxItems = 8;
    private int delayCounter = 0;
    private int savedOffsetY = 0;
    private int[] moveFlags = new int[2];
    private int[] progress = new int[2];
    private int[] playerState = new int[2];
    private int[] options = new int[2];
    private int[] bonusFlags = new int[3];
    private int[] stats = new int[4];
    private int[] timeData = new int[10];
    private int[] playerStats = new int[5];
    private int[] trackLayout = new int[5];
    private int[] enemyTypes = new int[6];
    private int[] enemyCounts = new int[6];
    private int[] scoreDigits = new int[10];
    private int[] resultData = new int[13];
    private int[] itemCounts = new int[10];
    private int[] slotLimits = new int[8];
    private int[] tempValues = new int[11];
    private int[] bonusCounters = new int[14];
    private int[] tilePositions = new int[18];
    private int[] tileHeights = new int[18];
    private int[] tileTypes = new int[18];
    private int[] laneFlags = new int[9];
    private int[] animFrames = new int[12];
    private int bonusIndex = 0;
    private int bonusFrame = 0;
    private int[] bonusPos = new int[3];
    private int[] particleData = new int[36];
    private int[] rewardRates = new int[6];
    private int[] laneY = new int[10];
    private int[] laneSpeeds = new int[10];
    private int[] unitOrder = new int[10];
    private int[] unitStates = new int[10];
    private int[] unitTypes = new int[10];
    private int[] unitX = new int[10];
    private int[] unitY = new int[10];
    private int[] unitFrames = new int[10];
    private int[] unitSpeeds = new int[10];
    private int[] unitHealth = new int[10];
    private int[] unitTimers = new int[10];
    private int[] unitPower = new int[10];
    private int[] unitRange = new int[10];
    private int[] unitDirections = new int[10];
    private int[] unitCooldowns = new int[10];
    private int[] unitEnergy = new int[10];
    private long[] timestamps = new long[256];
    private boolean optionChanged = false;
    private boolean timeAttack = false;
    private boolean paused = false;
    private boolean firstVisit = true;
    private boolean allowBack = true;
    private boolean fullScreen = false;
    private boolean allowInput = true;
    private String textBuffer = "";
    private String creditsText = "";
    private String messageText = "";

    private String message = "";
    private String[] menuTexts = new String[7];
    private String infoText = "";
    private boolean busy = false;
    private static int tickDelay = 10;
    private Image spriteSheet;
    private int spriteFrame = 0;
    private static final byte[][] SPRITE_OFFSETS = {{0, 0}, {6, 0}, {14, 0}, {22, 0}, {22, 4}, {0, 4}, {0, 34}};
    private static final byte[][] SPRITE_SIZES = {{6, 4}, {8, 8}, {8, 8}, {4, 4}, {4, 4}, {4, 4}, {11, 4}};
    private static final byte[][] SPRITE_PIVOTS = {{2, 1}, {4, 4}, {4, 4}, {2, 2}, {2, 2}, {2, 2}, {4, 1}};
    private int labelNone = -1;
    private int labelMenu = 0;
    private int labelSelect = 1;
    private int labelExit = 2;
    private int labelSkip = 3;
    private int labelBack = 4;
    private int labelReturn = 5;
    private int labelYes = 6;
    private int labelNo = 7;
    private int labelContinue = 8;
    private int labelNext = 9;
    private int leftLabel = labelNone;
    private int rightLabel = labelNone;
    private int softKeyTimer = 0;
    private boolean softKeyPressed = false;

    // ############## CONSTANTS ###################

    static final int MAX_LEVEL_CODE = 5;
    protected static int lastStatus;
    protected static final int STATE_MENU = 1;
    protected static final int CODE_2 = 2;
    protected static final int FRAME_SKIP = 3;
    protected static final int CODE_4 = 4;
    protected static final int CODE_5 = 5;
    protected static final int CODE_6 = 6;
    protected static final int STATE_INTRO = 7;
    protected static final int CODE_8 = 8;
    protected static final int CODE_9 = 9;
    protected static final int CODE_10 = 10;
    protected static final int CODE_11 = 11;
    protected static final int CODE_12 = 12;
    protected static final int CODE_13 = 13;
    protected static final int CODE_14 = 14;
    protected static final int CODE_15 = 15;
    protected static final int CODE_16 = 16;
    protected static final int CODE_17 = 17;
    protected static final int CODE_18 = 18;
    protected static final int STATE_PLAY = 19;
    protected static final int CODE_20 = 20;
    protected static final int STATE_PAUSE = 21;
    protected static final int CODE_22 = 22;
    protected static final int CODE_23 = 23;
    protected static final int CODE_24 = 24;
    protected static final int CODE_25 = 25;
    protected static final int CODE_26 = 26;
    protected static final int CODE_27 = 27;
    protected static final int CODE_28 = 28;
    protected static final int CODE_29 = 29;
    protected static final int CODE_30 = 30;
    protected static final int CODE_31 = 31;
    protected static final int BAR_HEIGHT = 32;
    protected static final int CODE_33 = 33;
    protected static final int CODE_34 = 34;
    protected static final int CODE_35 = 35;
    protected static final int CODE_36 = 36;
    protected static final int CODE_37 = 37;
    protected static final int CODE_38 = 38;
    protected static final int BAR_HEIGHT2 = 39;
    protected static final int CODE_40 = 40;
    protected static final int CODE_41 = 41;
    protected static final int CODE_42 = 42;
    protected static final int CODE_43 = 43;
    protected static final int CODE_44 = 44;
    protected static final int CODE_45 = 45;
    protected static final int CODE_46 = 46;
    protected static final int CODE_47 = 47;
    protected static final int CODE_48 = 48;
    protected static final int CODE_49 = 49;
    protected static final int CODE_50 = 50;
    protected static final int CODE_51 = 51;
    protected static final int CODE_52 = 52;
    protected static final int CODE_53 = 53;
    protected static final int CODE_54 = 54;
    protected static final int CODE_55 = 55;
    protected static final int CODE_56 = 56;
    protected static final int CODE_57 = 57;
    protected static final int CODE_58 = 58;
    protected static final int CODE_59 = 59;
    protected static final int CODE_60 = 60;
    protected static final int CODE_61 = 61;
    protected static final int STATE_SCORE = 62;
    protected static final int CODE_63 = 63;
    protected static final int CODE_64 = 64;
    protected static final int CODE_65 = 65;
    protected static final int CODE_66 = 66;
    protected static final int CODE_67 = 67;
    protected static final int STATE_PREVIEW = 68;
    protected static final int CODE_69 = 69;
    protected static final int CODE_70 = 70;
    protected static final int CODE_71 = 71;
    protected static final int CODE_72 = 72;
    protected static final int CODE_73 = 73;
    protected static final int CODE_74 = 74;
    protected static final int CODE_75 = 75;
    protected static final int STATE_CONFIRM = 76;
    protected static final int STATE_ABOUT = 77;
    protected static final int CODE_78 = 78;
    protected static final int CODE_79 = 79;
    protected static final int CODE_80 = 80;
    protected static final int CODE_81 = 81;
    protected static final int STATE_CREDITS2 = 82;
    protected static final int STATE_CREDITS = 83;
    protected static final int SCREEN_LIMIT = 84;
    protected static final int CODE_85 = 85;
    protected static final int CODE_86 = 86;
    protected static final int CODE_87 = 87;
    protected static final int CODE_88 = 88;
    protected static final int STATE_BONUS = 89;
    protected static final int STATE_EXTRA = 90;
    protected static final int STATE_EXIT = 91;
    protected static final int SCREEN_BOTTOM = 92;
    protected static final int CODE_93 = 93;
    protected static final int CODE_94 = 94;
    protected static final int CODE_95 = 95;
    protected static final int CODE_96 = 96;
    protected static final int CODE_97 = 97;
    protected static final int CODE_98 = 98;
    protected static final int CODE_99 = 99;
    protected static final int CODE_100 = 100;
    protected static final int CODE_101 = 101;
    protected static final int CODE_102 = 102;

    /**
     * The array holds 102 entries, so the highest index is 101, which is read for the stage 999
     * result text.
     */
    protected static String[] strings = new String[CODE_102];
    protected static final String[] langFiles = {"/lang.ch"};


    protected int[] keyCodes = {-1, -1, -1, -1, -1};
    protected int keyState = 0;

    /**
     * Strings load before the canvas becomes current. The game thread starts only once, after
     * offsetY is set to 70.
     */
    public GameCanvas(Midlet midlet) {
        this.midlet = midlet;
        loadStrings("/lang.ch");
        Display.getDisplay(midlet).setCurrent(this);
        try {
            if (gameThread == null) {
                offsetY = 70;
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception e) {
        }
    }

    public void startGame() {
        // State 0 has no case of its own, so this call only clears the texts and soft keys, sets
        // dragging to 0 and sets state 0.
        changeState(0, 0);
        repaint();
        menuTexts[0] = "";
        itemCounts[9] = 1;
        itemCounts[8] = 0;
        // Slot 8 receives the sum of slots 1..7, slot 9 serves as the loop index
        itemCounts[9] = 1;
        while (itemCounts[9] < 8) {
            itemCounts[8] += itemCounts[itemCounts[9]];
            itemCounts[9]++;
        }
        // resetLevel reads options, progress and playerStats, so it comes after loadData.
        loadData();
        resetLevel();
    }

    /**
     * When the canvas is shown again, the menu (state 1) moves to state 2 and states 18 to 20 move
     * to pause state 21; -1 keeps the current dragging value.
     */
    protected void showNotify() {
        restoreDisplay();
        if (state == 1) {
            changeState(-1, 2);
        } else if (state >= 18 && state < 21) {
            changeState(-1, 21);
        }
        repaint();
    }

    private void resetLevel() {
        trackLayout[0] = 0;
        trackLayout[1] = 0;
        trackLayout[2] = 5;
        trackLayout[3] = 32;
        // trackLayout[4] lies 128 past trackLayout[3], which makes it 160 here.
        trackLayout[4] = 128 + trackLayout[3];
        // Energy is refilled only when it has run out; a positive carried-over value is kept, and
        // so is playerStats[1].
        if (unitEnergy[0] <= 0) {
            unitEnergy[0] = playerStats[0];
            playerStats[1] = playerStats[2] / 2;
        }
        // Mode 20 uses seven units and every other mode uses six; frameLimit and bonusScore are
        // derived from this count.
        if (mode == 20) {
            unitCount = 7;
        } else {
            unitCount = 6;
        }
        frameLimit = unitCount;
        bonusScore = unitCount + 1;
        // All ten slots get type 0 before the first unitCount are filled, so slots from unitCount
        // onward keep type 0.
        for (int i = 0; i < 10; i++) {
            unitTypes[i] = 0;
            initUnit(i);
        }
        playerState[0] = 0;
        bonusScore2 = 0;
        // Each step of options[0] lowers offsetY by 30: 0 gives 170 and 5 gives 20.
        offsetY = (5 - options[0]) * 30 + 20;
        resetScroll();
        itemCounts[0] = 0;
        comboCount = 0;
        activeSlot2 = -1;
        clampActorY = 43;
        scrollY = 10;
        if (mode == 20) {
            // In mode 20, gold picks the stage, and the starting timer grows with cycleCount and
            // stage. With cycleCount 1 and stage 2 it is 360 + 45 + 80 + 60 + 120 = 665.
            stage = gold;
            timeData[0] = 360 + cycleCount * 45 + stage * 40 + 60;
            timeData[0] += 120;
        } else {
            // A stage of 999 stays as it is unless timeAttack is set; every other stage is
            // reloaded from progress[0].
            if (timeAttack || stage != 999) {
                stage = progress[0];
            }
            timeData[0] = 0;
        }
        // Taking stage % 6 keeps any stage inside priceTable. Stage 999 maps to index 3, giving
        // laneMax 1000 and levelWidth 872. Stage 0 gives 2600 and 2472.
        laneMax = priceTable[stage % 6];
        levelWidth = laneMax - 128;
        // footerY sits 57 below clampActorY, which makes it 100.
        footerY = clampActorY + 57;
        comboCount2 = 1;
        moveFlags[0] = 1;
        moveFlags[1] = 1;
        for (int i = 0; i < 13; i++) {
            bonusCounters[i] = 0;
        }
        if (mode == 20) {
            for (int i = 0; i < 9; i++) {
                // Mode 20 alternates lanes between 10 and 90 and spaces nine tiles 16 apart.
                if (i % 2 == 1) {
                    laneY[i] = 10;
                } else {
                    laneY[i] = 90;
                }
                tilePositions[i] = i * 16;
                tileTypes[i] = i;
            }
        } else {
            // Other modes lay out trackLayout[2] tiles 32 apart, with types cycling from 0 to 4.
            for (int i = 0; i < trackLayout[2]; i++) {
                tilePositions[i] = i * 32;
                tileTypes[i] = i % 5;
            }
            for (int i = 0; i < 10; i++) {
                laneY[i] = randomRange(5, 90);
                // A laneY above 50 gets speed 2; the rest get speed 3.
                if (laneY[i] > 50) {
                    laneSpeeds[i] = 2;
                } else {
                    laneSpeeds[i] = 3;
                }
            }
        }
        // Stage 999 skips unit placement, slot limits and reward rates.
        if (stage != 999) {
            for (int i = 0; i < unitCount; i++) {
                if (i == 0) {
                    // Slot 0 is always type 10, and scrollX places the view 30 to the left of it.
                    unitTypes[0] = 10;
                } else {
                    unitTypes[i] = randomUnitType();
                }
                initUnit(i);
            }
            scrollX = unitX[0] - 30;
            // unitOrder fills unitCount + 2 entries, at most 9, so it stays within its ten slots.
            for (int i = 0; i < unitCount + 2; i++) {
                unitOrder[i] = i;
            }
            // Slot limits are set before setupSlots runs; slot 0 allows 4 and the rest allow 10.
            slotLimits[0] = 4;
            slotLimits[1] = 10;
            slotLimits[2] = 10;
            slotLimits[3] = 10;
            slotLimits[4] = 10;
            slotLimits[5] = 10;
            slotLimits[6] = 10;
            slotLimits[7] = 10;
            setupSlots();
            for (int i = 0; i < 6; i++) {
                // Integer math truncates, so 4 * 110 / 100 = 4 and 12 * 110 / 100 = 13.
                // Multiplying before dividing keeps what precision is left.
                rewardRates[i] = rewardValues[i] * 110 / 100;
                if (mode == 10 && progress[1] < 6) {
                    // In mode 10 the rate rises by 10 percent for each step of progress[1] below
                    // 6. A rate of 13 with progress[1] = 5 becomes 13 * 150 / 100 = 19.
                    rewardRates[i] *= 100 + 10 * progress[1];
                    rewardRates[i] /= 100;
                }
            }
        }
    }

    /**
     * Clears all per-screen text, holds busy true while the switch runs, and blanks both soft keys
     * first, so a case that sets no labels shows none. A dragging of -1 keeps the current value; a
     * newState of -1 only clears.
     */
    private void changeState(int dragging, int newState) {
        creditsText = "";
        messageText = "";
        message = "";
        for (int i = 0; i < 7; i++) {
            menuTexts[i] = "";
        }
        System.gc();
        busy = true;
        // frameCounter is reset again after the switch, so this reset matters only when newState
        // is -1.
        if (dragging != -1) {
            frameCounter = 0;
            this.dragging = dragging;
        }
        setSoftKeys(labelNone, labelNone);
        if (newState != -1) {
            switch (newState) {
                case 1:
                    if (backBuffer != null) {
                        backBuffer = null;
                    }
                    if (titleImage == null) {
                        loadImages(0, newState);
                    }
                    menuIndex = 0;
                    bounceIndex = 0;
                    mode = 10;
                    if (stage != 999) {
                        stage = progress[0];
                    }
                    resetLevel();
                    setSoftKeys(labelMenu, labelExit);
                    playMusic(4);
                    break;
                // Resets unit 0, then falls through into the handling shared by states 2, 6 and 8.
                case 32:
                    unitHealth[0] = 10;
                    unitDirections[0] = 0;
                    unitTimers[0] = 0;
                case 2:
                case 6:
                case 8:
                    titleImage = null;
                    System.gc();
                    // Banner images load only when entering state 8, not from state 7, and only
                    // while they are not yet loaded.
                    if (this.state != 7 && newState == 8 && bannerImages2[0] == null) {
                        loadImages(1, newState);
                    }
                    setSoftKeys(labelSelect, labelBack);
                    break;
                case 3:
                case 23:
                    helpScroll = 0;
                    setSoftKeys(labelNone, labelReturn);
                    break;
                case 4:
                case 24:
                    optionChanged = false;
                    // The return value of wrapText is kept as the line count, and the wrapped text
                    // is then copied from textBuffer; 124 is the width used in every call.
                    optionLineCount = wrapText(strings[98], true, 124);
                    message = textBuffer;
                    setSoftKeys(labelYes, labelNo);
                    break;
                case 5:
                case 22:
                    {
                        // backState records the screen to go back to.
                        backState = this.state;
                        creditsScroll = 0;
                        wrapText(strings[65] + strings[66] + strings[67] + " &", false, 124);
                        menuTexts[0] = textBuffer;
                        setSoftKeys(labelNone, labelReturn);
                        break;
                    }
                case 7:
                    // offsetY is raised by 30 here. State 18 restores it only while savedOffsetY
                    // is positive and then clears savedOffsetY, so a later entry to 18 leaves
                    // offsetY alone.
                    savedOffsetY = offsetY;
                    offsetY += 30;
                    if (this.dragging == 1) {
                        loadImages(1, newState);
                    }
                    setSoftKeys(labelNone, labelReturn);
                    break;
                case 9:
                    backState = this.state;
                    setSoftKeys(labelNone, labelReturn);
                    break;
                case 15:
                    noticeLineCount = wrapText(strings[99], true, 124);
                    creditsText = textBuffer;
                    break;
                case 16:
                    resultData[6] = 112;
                    resultData[5] = 0;
                    if (mode == 10) {
                        if (stage != 999) {
                            stage = progress[0];
                        }
                    } else {
                        stage = gold;
                    }
                    if (stage == 999) {
                        timeAttack = true;
                        resultData[9] = stats[0] / 10;
                        resultData[10] = stats[0] % 10;
                        // Splits the elapsed time into single digits. With timeData[7] = 754, the
                        // minutes 12 go to slots 5 and 6 as 1 and 2, and the seconds 34 go to
                        // slots 1 and 2 as 3 and 4. Slots 3 and 4 take the digits of timeData[8].
                        timeData[3] = timeData[8] / 10;
                        timeData[4] = timeData[8] % 10;
                        timeData[5] = timeData[7] / 60 / 10;
                        timeData[6] = timeData[7] / 60 % 10;
                        timeData[1] = timeData[7] % 60 / 10;
                        timeData[2] = timeData[7] % 60 % 10;
                        // Records are saved before the rank is worked out, so the stats[3]
                        // increase below is not part of this save.
                        saveRecords();
                        timeData[9] = randomRange(0, 6);
                        // Rank by the total time played
                        int totalTime;
                        // Rank drops by one for each further 1000 of total time: 3999 gives 5,
                        // 4000 gives 4, 8000 or more gives 0. With timeData[8] = 1 and timeData[7]
                        // = 754 the total is 4354, so the rank is 4.
                        if ((totalTime = timeData[8] * 3600 + timeData[7]) < 4000) {
                            timeData[9] = 5;
                        } else if (totalTime < 5000) {
                            timeData[9] = 4;
                        } else if (totalTime < 6000) {
                            timeData[9] = 3;
                        } else if (totalTime < 7000) {
                            timeData[9] = 2;
                        } else if (totalTime < 8000) {
                            timeData[9] = 1;
                        } else {
                            timeData[9] = 0;
                        }
                        stats[3] += timeData[9];
                        // stats[3] never goes above 99.
                        if (stats[3] > 99) {
                            stats[3] = 99;
                        }
                    }
                    break;
                case 17:
                    this.state = 17;
                    break;
                case 18:
                    if (savedOffsetY > 0) {
                        offsetY = savedOffsetY;
                        savedOffsetY = 0;
                    }
                    // State 18 reloads its images only when arriving from state 17, 32 or 7.
                    if (this.state == 17 || this.state == 32 || this.state == 7) {
                        loadImages(2, newState);
                    }
                    setSoftKeys(labelMenu, labelNone);
                    break;
                case 21:
                    pauseSelection = 0;
                    setSoftKeys(labelSelect, labelBack);
                    break;
                case 25:
                    pauseSelection = 0;
                    setSoftKeys(labelSelect, labelReturn);
                    break;
                case 26:
                    backState = this.state;
                    saveRecords();
                    setSoftKeys(labelNone, labelReturn);
                    break;
                case 29:
                    playMusic(3);
                    prepareBonus();
                    resultData[0] = 0;
                    setSoftKeys(labelNone, labelSkip);
                    break;
                case 31:
                    timeData[7] += timeData[0];
                    // Carries one block of 3600 from timeData[7] into timeData[8]. For example,
                    // 3500 + 200 leaves 100, with timeData[8] one higher.
                    if (timeData[7] > 3600) {
                        timeData[8]++;
                        timeData[7] -= 3600;
                    }
                    timeData[0] = 0;
                    setSoftKeys(labelYes, labelNo);
                    break;
                default:
                    break;
            }
            frameCounter = 0;
            // this.state changes only after the switch, so every case above still sees the
            // previous screen; the backState copies and the image-loading checks for states 8 and
            // 18 rely on that.
            this.state = newState;
            // In mode 10 the result text depends on the stage, and stage 999 gets no Next key;
            // other modes show Continue.
            if (this.state == 16) {
                if (mode == 10) {
                    if (stage != 999) {
                        setSoftKeys(labelNone, labelNext);
                    }
                    pauseFlag = 0;
                    switch (stage) {
                        case 0:
                            resultLineCount = wrapText(strings[69] + strings[73], false, 124);
                            break;
                        case 1:
                            resultLineCount = wrapText(strings[68] + strings[78], false, 124);
                            break;
                        case 2:
                            resultLineCount = wrapText(strings[68] + strings[82], false, 124);
                            break;
                        case 3:
                            resultLineCount = wrapText(strings[68] + strings[85], false, 124);
                            break;
                        case 4:
                            resultLineCount = wrapText(strings[68] + strings[89], false, 124);
                            break;
                        case 5:
                            resultLineCount = wrapText(strings[70] + strings[93], false, 124);
                            break;
                        case 999:
                            resultLineCount = wrapText(strings[101], false, 124);
                            break;
                        default:
                            break;
                    }
                    messageText = textBuffer;
                } else {
                    setSoftKeys(labelNone, labelContinue);
                }
            }
        }
        busy = false;
    }
}
