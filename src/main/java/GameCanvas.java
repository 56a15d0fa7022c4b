import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen canvas that runs itself on the thread started in the constructor and moves between
 * screens through changeScreen.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private static final int[][] HEALTH_PARAMS = {
        {60, 0, 60},
        {100, 0, 100},
        {150, 0, 150},
        {0, 350, 250},
        {0, 475, 300},
        {0, 300, 200},
        {1600, 1500, 1000}
    };

    private static final int[] expGoals = {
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
    private static final int[] levelLengths = {
        2600, 800, 1800, 1000, 1000, 1000
    };

    private static final int[] shakeOffsets = {100, -1, 2, -1, 1, -2, 4, -5,
        7, -6, 1};
    private static final byte[] itemOrder = {3, 4, 5, 6, 7, 1, 2};

    /**
     * Parallel to enemyDamage, with six entries each.
     */
    private static final byte[] baseEnemyDamage = {4, 3, 6, 5, 7, 12};
    private static final byte[] stageEnemyCounts = {20, 30, 10, 20, 25, 15};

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
    private static final int[] skeletonSourceColors = {
        2697513, 10263708, 8092539, 14079702, 5395026};
    private static final int[] skeletonStage1Colors = {
        2171203, 9797336, 8621264, 13092858, 4279975};
    private static final int[] skeletonStage2Colors = {
        4401441, 16429478, 15048286, 16630700, 12598846};
    private static final int[] demonSourceColors = {
        16233835, 8421504, 14033226, 12417874, 5416357, 3236781};
    private static final int[] demonStage5Colors = {
        16310520, 6834320, 10039016, 11573448, 9482563, 6975498};
    private static final int[] demonStage4Colors = {
        11788793, 8421504, 14033226, 12417874, 14843388, 9309350};
    private static final int[] fireSourceColors = {14352384, 16749056, 16767744};
    private static final int[] fireStage1Colors = {10195846, 13683135, 16777215};
    private static final int[] fireStage2Colors = {164166, 3849447, 12123560};
    private static final int[] fireStage5Colors = {21486, 1759740, 16711422};

    private int lastHelpPage = 5;
    private Midlet midlet;
    private Thread gameThread = null;
    private Random random = new Random(System.currentTimeMillis());
    private Sound[] sounds = new Sound[5];
    private DirectGraphics directGraphics = null;
    private Image backBuffer = null;
    private Image bannerImage = null;
    private Image titleImage = null;
    private Image[] boss1Images = new Image[2];
    private Image[] boss2Images = new Image[5];
    private Image[] fireImages = new Image[2];
    private Image[] stageImages = new Image[3];
    private Image[] images = new Image[20];
    private Image[] characterImages = new Image[19];
    private Image[] demonImages = new Image[5];
    private Image[] skeletonImages = new Image[6];
    private int state;
    private int playing;

    private int skillBackState;
    private int resumeState;
    private int modeMenuBackState;
    private int backState;
    private int confirmState;
    private int mode;
    private int timeModeStage;
    private int cycleCount;
    private int panelTop;
    private int rowHeight;
    private int walkTop = 0;

    private int tickDelay = 0;
    private int scrollX = 0;

    private int scrollY = 0;
    private int levelLength = 0;
    private int maxUnitY = 0;
    private int minUnitY = 0;
    private int maxScrollX = 0;
    private int cameraY = 0;
    private int shakeTimerX = 0;
    private int shakeTimerY = 0;
    private int stage = 0;
    private int unitCount = 0;
    private int shotSlot = 0;
    private int bonusScore = 0;
    private int pickupType = 0;
    private byte pickupSlot = 0;
    private int bossPending = 0;
    private int stageCleared = 0;
    private int cameraFollow = 0;
    private int actorIndex = 0;
    private int heldUnit = -1;
    private int itemGained = 0;
    private int frameCounter = 0;
    private int storyPage = 0;
    private int mainMenuIndex = 0;
    private int modeMenuIndex = 0;
    private int demoSkill = 0;
    private int skillMenuIndex = 0;
    private int optionIndex = 0;
    private int helpPage = 0;
    private int pauseMenuIndex = 0;
    private int prologueLineCount = 0;
    private int messageLineCount = 0;
    private int confirmLineCount = 0;
    private int loadProgress = 0;
    private int scrollOffset = 0;
    private int tipLineCount = 0;
    private int maxCombo = 0;
    private int savedFacing = 2;
    private int savedX = 0;
    private int savedY = 0;
    private int cooldown = 0;
    private int currentSoundIndex = -1;
    private int crcTableReady = 0;
    private int lineHeight = 8;
    private int recordsPage = 0;
    private int savedTickDelay = 0;
    private int[] throwScroll = new int[2];
    private int[] progress = new int[2];
    private int[] bossBar = new int[2];
    private int[] options = new int[2];
    private int[] levelUpFlash = new int[3];
    private int[] levelStats = new int[4];
    private int[] timeData = new int[10];
    private int[] playerStats = new int[5];
    private int[] layout = new int[5];
    private int[] trailX = new int[6];
    private int[] trailY = new int[6];
    private int[] comboData = new int[10];
    private int[] animValues = new int[13];
    private int[] upgrades = new int[10];
    private int[] slotLimits = new int[8];
    private int[] attackDamage = new int[11];
    private int[] bossData = new int[14];
    private int[] columnX = new int[18];
    private int[] columnSkewX = new int[18];
    private int[] columnLane = new int[18];
    private int[] enemiesLeft = new int[9];
    private int[] kills = new int[12];
    private int score = 0;
    private int checkpointScore = 0;
    private int[] topScores = new int[3];
    private int[] saveSlots = new int[36];
    private int[] enemyDamage = new int[6];
    private int[] particleDepth = new int[10];
    private int[] particleSize = new int[10];
    private int[] drawOrder = new int[10];
    private int[] blinkTimer = new int[10];
    private int[] unitTypes = new int[10];
    private int[] unitX = new int[10];
    private int[] unitY = new int[10];
    private int[] unitRadius = new int[10];
    private int[] unitHeight = new int[10];
    private int[] unitState = new int[10];
    private int[] unitTimer = new int[10];
    private int[] moveDir = new int[10];
    private int[] facing = new int[10];
    private int[] animFrame = new int[10];
    private int[] effectTimer = new int[10];
    private int[] unitHealth = new int[10];
    private long[] crcTable = new long[256];
    private boolean optionChanged = false;
    private boolean endingShown = false;
    private boolean paused = false;
    private boolean recordsTipPending = true;
    private boolean skillTipPending = true;
    private boolean prerequisiteTip = false;
    private boolean practiceTipPending = true;
    private String textBuffer = "";
    private String prologueText = "";
    private String messageText = "";

    private String confirmText = "";
    private String[] menuTexts = new String[7];
    private String tipText = "";
    private boolean busy = false;
    private static int logoTicks = 10;
    private Image logoImage;
    private int spriteFrame = 0;
    private static final byte[][] SPRITE_OFFSETS = {{0, 0}, {6, 0}, {14, 0}, {22, 0}, {22, 4}, {0, 4}, {0, 34}};
    private static final byte[][] SPRITE_SIZES = {{6, 4}, {8, 8}, {8, 8}, {4, 4}, {4, 4}, {4, 4}, {11, 4}};
    private static final byte[][] SPRITE_PIVOTS = {{2, 1}, {4, 4}, {4, 4}, {2, 2}, {2, 2}, {2, 2}, {4, 1}};
    private int labelNone = -1;
    private int labelMenu = 0;
    private int labelSelect = 1;
    private int labelStart = 2;
    private int labelSkip = 3;
    private int labelBack = 4;
    private int labelReturn = 5;
    private int labelYes = 6;
    private int labelNo = 7;
    private int labelContinue = 8;
    private int labelNext = 9;
    private int leftLabel = labelNone;
    private int rightLabel = labelNone;
    private int bossAttackStreak = 0;
    private boolean hurled = false;

    protected static final int STRING_COUNT = 102;

    /**
     * The array holds 102 entries, so the highest index is 101, which is read for the stage 999
     * result text.
     */
    protected static String[] strings = new String[STRING_COUNT];
    protected static final String[] langFiles = {"/lang.ch"};


    protected int[] keyCodes = {-1, -1, -1, -1, -1};
    protected int keyState = 0;
    private int bestCombo = 0;
    private int currentCombo = 0;

    /**
     * Strings load before the canvas becomes current. The game thread starts only once, after
     * tickDelay is set to 70.
     */
    public GameCanvas(Midlet midlet) {
        this.midlet = midlet;
        loadStrings("/lang.ch");
        Display.getDisplay(midlet).setCurrent(this);
        try {
            if (gameThread == null) {
                tickDelay = 70;
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception e) {
        }
    }

    public void startGame() {
        // State 0 has no case of its own, so this call only clears the texts and soft keys, sets
        // playing to 0 and sets state 0.
        changeScreen(0, 0);
        repaint();
        menuTexts[0] = "";
        upgrades[9] = 1;
        upgrades[8] = 0;
        // Slot 8 receives the sum of slots 1..7, slot 9 serves as the loop index
        upgrades[9] = 1;
        while (upgrades[9] < 8) {
            upgrades[8] += upgrades[upgrades[9]];
            upgrades[9]++;
        }
        // resetLevel reads options, progress and playerStats, so it comes after loadSave.
        loadSave();
        resetLevel();
    }

    /**
     * When the canvas is shown again, the menu (state 1) moves to state 2 and states 18 to 20 move
     * to pause state 21; -1 keeps the current playing value.
     */
    protected void showNotify() {
        restoreDisplay();
        if (state == 1) {
            changeScreen(-1, 2);
        } else if (state >= 18 && state < 21) {
            changeScreen(-1, 21);
        }
        repaint();
    }

    /**
     * The Graphics that paint is given may change while the canvas is hidden, so the next paint
     * takes a new DirectGraphics from the one it gets.
     */
    private void restoreDisplay() {
        directGraphics = null;
    }

    private void resetLevel() {
        layout[0] = 0;
        layout[1] = 0;
        layout[2] = 5;
        layout[3] = 32;
        // layout[4] lies 128 past layout[3], which makes it 160 here.
        layout[4] = 128 + layout[3];
        // Energy is refilled only when it has run out; a positive carried-over value is kept, and
        // so is playerStats[1].
        if (unitHealth[0] <= 0) {
            unitHealth[0] = playerStats[0];
            playerStats[1] = playerStats[2] / 2;
        }
        // Mode 20 uses seven units and every other mode uses six; shotSlot and bonusScore are
        // derived from this count.
        if (mode == 20) {
            unitCount = 7;
        } else {
            unitCount = 6;
        }
        shotSlot = unitCount;
        bonusScore = unitCount + 1;
        // All ten slots get type 0 before the first unitCount are filled, so slots from unitCount
        // onward keep type 0.
        for (int i = 0; i < 10; i++) {
            unitTypes[i] = 0;
            configureUnit(i);
        }
        bossBar[0] = 0;
        stageCleared = 0;
        // Each step of options[0] lowers tickDelay by 30: 0 gives 170 and 5 gives 20.
        tickDelay = (5 - options[0]) * 30 + 20;
        resetScroll();
        upgrades[0] = 0;
        bossPending = 0;
        heldUnit = -1;
        walkTop = 43;
        scrollY = 10;
        if (mode == 20) {
            // In mode 20, timeModeStage picks the stage, and the starting timer grows with cycleCount
            // and stage. With cycleCount 1 and stage 2 it is 360 + 45 + 80 + 60 + 120 = 665.
            stage = timeModeStage;
            timeData[0] = 360 + cycleCount * 45 + stage * 40 + 60;
            timeData[0] += 120;
        } else {
            // A stage of 999 stays as it is unless endingShown is set; every other stage is
            // reloaded from progress[0].
            if (endingShown || stage != 999) {
                stage = progress[0];
            }
            timeData[0] = 0;
        }
        // Taking stage % 6 keeps any stage inside levelLengths. Stage 999 maps to index 3, giving
        // levelLength 1000 and maxScrollX 872. Stage 0 gives 2600 and 2472.
        levelLength = levelLengths[stage % 6];
        maxScrollX = levelLength - 128;
        // maxUnitY sits 57 below walkTop, which makes it 100.
        maxUnitY = walkTop + 57;
        cameraFollow = 1;
        throwScroll[0] = 1;
        throwScroll[1] = 1;
        for (int i = 0; i < 13; i++) {
            bossData[i] = 0;
        }
        if (mode == 20) {
            for (int i = 0; i < 9; i++) {
                // Mode 20 alternates lanes between 10 and 90 and spaces nine tiles 16 apart.
                if (i % 2 == 1) {
                    particleDepth[i] = 10;
                } else {
                    particleDepth[i] = 90;
                }
                columnX[i] = i * 16;
                columnLane[i] = i;
            }
        } else {
            // Other modes lay out layout[2] tiles 32 apart, with types cycling from 0 to 4.
            for (int i = 0; i < layout[2]; i++) {
                columnX[i] = i * 32;
                columnLane[i] = i % 5;
            }
            for (int i = 0; i < 10; i++) {
                particleDepth[i] = randomInRange(5, 90);
                // A particleDepth above 50 gets size 2; the rest get size 3.
                if (particleDepth[i] > 50) {
                    particleSize[i] = 2;
                } else {
                    particleSize[i] = 3;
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
                    unitTypes[i] = pickSpawnKind();
                }
                configureUnit(i);
            }
            scrollX = unitX[0] - 30;
            // drawOrder fills unitCount + 2 entries, at most 9, so it stays within its ten slots.
            for (int i = 0; i < unitCount + 2; i++) {
                drawOrder[i] = i;
            }
            // Slot limits are set before computeLevelStats runs; slot 0 allows 4 and the rest allow 10.
            slotLimits[0] = 4;
            slotLimits[1] = 10;
            slotLimits[2] = 10;
            slotLimits[3] = 10;
            slotLimits[4] = 10;
            slotLimits[5] = 10;
            slotLimits[6] = 10;
            slotLimits[7] = 10;
            computeLevelStats();
            for (int i = 0; i < 6; i++) {
                // Integer math truncates, so 4 * 110 / 100 = 4 and 12 * 110 / 100 = 13.
                // Multiplying before dividing keeps what precision is left.
                enemyDamage[i] = baseEnemyDamage[i] * 110 / 100;
                if (mode == 10 && progress[1] < 6) {
                    // In mode 10 the rate rises by 10 percent for each step of progress[1] below
                    // 6. A rate of 13 with progress[1] = 5 becomes 13 * 150 / 100 = 19.
                    enemyDamage[i] *= 100 + 10 * progress[1];
                    enemyDamage[i] /= 100;
                }
            }
        }
    }

    /**
     * Puts the view back at the start of the level and stops both shakes of drawScene.
     */
    private void resetScroll() {
        scrollX = 0;
        shakeTimerX = 0;
        shakeTimerY = 0;
    }

    /**
     * Keeps the stage-clear tune that has just started from being cut off by the sounds of the
     * units that still move on screen 29, as a level-up does.
     */
    private void prepareBonus() {
        cooldown = 5;
    }

    /**
     * Clears all per-screen text, holds busy true while the switch runs, and blanks both soft keys
     * first, so a case that sets no labels shows none. A playing value of -1 keeps the current one; a
     * newState of -1 only clears.
     */
    private void changeScreen(int playing, int newState) {
        prologueText = "";
        messageText = "";
        confirmText = "";
        for (int i = 0; i < 7; i++) {
            menuTexts[i] = "";
        }
        System.gc();
        busy = true;
        // frameCounter is reset again after the switch, so this reset matters only when newState
        // is -1.
        if (playing != -1) {
            frameCounter = 0;
            this.playing = playing;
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
                    shakeTimerX = 0;
                    shakeTimerY = 0;
                    mode = 10;
                    if (stage != 999) {
                        stage = progress[0];
                    }
                    resetLevel();
                    setSoftKeys(labelMenu, labelStart);
                    playSound(4);
                    break;
                // Resets unit 0, then falls through into the handling shared by states 2, 6 and 8.
                case 32:
                    unitState[0] = 10;
                    animFrame[0] = 0;
                    unitTimer[0] = 0;
                case 2:
                case 6:
                case 8:
                    titleImage = null;
                    System.gc();
                    // Demon images load only when entering state 8, not from state 7, and only
                    // while they are not yet loaded.
                    if (this.state != 7 && newState == 8 && demonImages[0] == null) {
                        loadImages(1, newState);
                    }
                    setSoftKeys(labelSelect, labelBack);
                    break;
                case 3:
                case 23:
                    optionIndex = 0;
                    setSoftKeys(labelNone, labelReturn);
                    break;
                case 4:
                case 24:
                    optionChanged = false;
                    // The return value of wrapTextLines is kept as the line count, and the wrapped text
                    // is then copied from textBuffer; 124 is the width used in every call.
                    confirmLineCount = wrapTextLines(strings[98], true, 124);
                    confirmText = textBuffer;
                    setSoftKeys(labelYes, labelNo);
                    break;
                case 5:
                case 22:
                    {
                        // backState records the screen to go back to.
                        backState = this.state;
                        helpPage = 0;
                        wrapTextLines(strings[65] + strings[66] + strings[67] + " &", false, 124);
                        menuTexts[0] = textBuffer;
                        setSoftKeys(labelNone, labelReturn);
                        break;
                    }
                case 7:
                    // tickDelay is raised by 30 here. State 18 restores it only while savedTickDelay
                    // is positive and then clears savedTickDelay, so a later entry to 18 leaves
                    // tickDelay alone.
                    savedTickDelay = tickDelay;
                    tickDelay += 30;
                    if (this.playing == 1) {
                        loadImages(1, newState);
                    }
                    setSoftKeys(labelNone, labelReturn);
                    break;
                case 9:
                    backState = this.state;
                    setSoftKeys(labelNone, labelReturn);
                    break;
                case 15:
                    prologueLineCount = wrapTextLines(strings[99], true, 124);
                    prologueText = textBuffer;
                    break;
                case 16:
                    animValues[6] = 112;
                    animValues[5] = 0;
                    if (mode == 10) {
                        if (stage != 999) {
                            stage = progress[0];
                        }
                    } else {
                        stage = timeModeStage;
                    }
                    if (stage == 999) {
                        endingShown = true;
                        animValues[9] = levelStats[0] / 10;
                        animValues[10] = levelStats[0] % 10;
                        // Splits the elapsed time into single digits. With timeData[7] = 754, the
                        // minutes 12 go to slots 5 and 6 as 1 and 2, and the seconds 34 go to
                        // slots 1 and 2 as 3 and 4. Slots 3 and 4 take the digits of timeData[8].
                        timeData[3] = timeData[8] / 10;
                        timeData[4] = timeData[8] % 10;
                        timeData[5] = timeData[7] / 60 / 10;
                        timeData[6] = timeData[7] / 60 % 10;
                        timeData[1] = timeData[7] % 60 / 10;
                        timeData[2] = timeData[7] % 60 % 10;
                        // Records are saved before the rank is worked out, so the levelStats[3]
                        // increase below is not part of this save.
                        splitDigits();
                        timeData[9] = randomInRange(0, 6);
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
                        levelStats[3] += timeData[9];
                        // levelStats[3] never goes above 99.
                        if (levelStats[3] > 99) {
                            levelStats[3] = 99;
                        }
                    }
                    break;
                case 17:
                    this.state = 17;
                    break;
                case 18:
                    if (savedTickDelay > 0) {
                        tickDelay = savedTickDelay;
                        savedTickDelay = 0;
                    }
                    // State 18 reloads its images only when arriving from state 17, 32 or 7.
                    if (this.state == 17 || this.state == 32 || this.state == 7) {
                        loadImages(2, newState);
                    }
                    setSoftKeys(labelMenu, labelNone);
                    break;
                case 21:
                    pauseMenuIndex = 0;
                    setSoftKeys(labelSelect, labelBack);
                    break;
                case 25:
                    pauseMenuIndex = 0;
                    setSoftKeys(labelSelect, labelReturn);
                    break;
                case 26:
                    backState = this.state;
                    splitDigits();
                    setSoftKeys(labelNone, labelReturn);
                    break;
                case 29:
                    playSound(3);
                    prepareBonus();
                    animValues[0] = 0;
                    setSoftKeys(labelNone, labelSkip);
                    break;
                case 31:
                    timeData[7] += timeData[0];
                    // Carries one block of 3600 from timeData[7] into timeData[8]. For example,
                    // 3500 + 200 leaves 100, with timeData[8] one higher.
                    if (timeData[7] >= 3600) {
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
                    storyPage = 0;
                    switch (stage) {
                        case 0:
                            messageLineCount = wrapTextLines(strings[69] + strings[73], false, 124);
                            break;
                        case 1:
                            messageLineCount = wrapTextLines(strings[68] + strings[78], false, 124);
                            break;
                        case 2:
                            messageLineCount = wrapTextLines(strings[68] + strings[82], false, 124);
                            break;
                        case 3:
                            messageLineCount = wrapTextLines(strings[68] + strings[85], false, 124);
                            break;
                        case 4:
                            messageLineCount = wrapTextLines(strings[68] + strings[89], false, 124);
                            break;
                        case 5:
                            messageLineCount = wrapTextLines(strings[70] + strings[93], false, 124);
                            break;
                        case 999:
                            messageLineCount = wrapTextLines(strings[101], false, 124);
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

	public void onCommand(int action, Displayable displayable) {
		if (state >= 1) {
			if (action == labelMenu) {
				if (state == 1) {
					playSound(3);
					changeScreen(-1, 2);
				} else {
					if (unitState[0] != 101) changeScreen(-1, 21);
				}
			}
			if (action == labelSelect) {
				switch (state) {
					case 2:
						switch (mainMenuIndex) {
							case 0:
								// Remembered so that labelBack on screen 6 returns to the screen
								// that opened it.
								modeMenuBackState = state;
								changeScreen(-1, 6);
								break;
							case 1:
								changeScreen(-1, 5);
								break;
							case 2:
								changeScreen(-1, 26);
								break;
							case 3:
								// The options screen returns to backState on labelReturn, so this must
								// be set before the switch.
								backState = state;
								changeScreen(-1, 3);
								break;
							case 4:
								changeScreen(-1, 9);
								break;
							case 5:
								midlet.destroyApp(false);
								midlet.notifyDestroyed();
								break;
						}
						break;
					case 6:
						playSound(-1);
						switch (modeMenuIndex) {
							case 0:
								mode = 10;
								if (progress[0] == 0) {
									timeData[7] = 0;
									timeData[8] = 0;
									animValues[1] = 112;
									changeScreen(-1, 15);
								} else {
									animValues[4] = 26;
									changeScreen(1, 16);
								}
								break;
							case 1:
								mode = 20;
								animValues[4] = 5;
								changeScreen(1, 16);
								break;
							case 2:
								demoSkill = 0;
								changeScreen(-1, 8);
								break;
						}
						break;
					case 8:
						if (demoSkill == 6) {
							if (practiceTipPending) {
								paused = true;
								setSoftKeys(labelNone, labelReturn);
							} else {
								changeScreen(-1, 6);
							}
						} else {
							facing[0] = 2;
							// Index unitCount + 2 must stay below 10, the size of every unit
							// array, so unitCount may be at most 7.
							unitTypes[unitCount + 2] = 34;
							animFrame[unitCount + 2] = 1;
							unitState[unitCount + 2] = 12;
							// Screen 7 returns to skillBackState on labelReturn and treats the value 8
							// specially: it skips the pause prompt and the jump to screen 25.
							skillBackState = state; // Save previous screen
							changeScreen(-1, 7);
						}
						break;
					case 21:
						switch (pauseMenuIndex) {
							case 0:
								changeScreen(-1, 22);
								break;
							case 1:
								insertTopScore();
								changeScreen(-1, 26);
								break;
							case 2:
								backState = state;
								changeScreen(-1, 3);
								break;
							case 3:
								changeScreen(-1, 9);
								break;
							case 4:
								insertTopScore();
								score = checkpointScore;
								writeSave();
								changeScreen(0,1);
								break;
						}
						break;
					case 25:
						handleItemKey(8);
						break;
					case 32:
						if (skillMenuIndex == 7) {
							if (skillTipPending) {
								paused = true;
								setSoftKeys(labelNone, labelReturn);
							} else {
								releaseHeldUnit();
								changeScreen(-1, skillBackState); // Return
							}
						} else if (skillMenuIndex == 2 && upgrades[4] == 0) {
							prerequisiteTip = true;
							paused = true;
							setSoftKeys(labelNone, labelReturn);
						} else {
							changeScreen(-1, 25);
						}
						break;
				}
			}
			if (action == labelStart) {
				modeMenuBackState = state;
				playSound(3);
				changeScreen(-1, 6);
			}
			if (action == labelBack) {
				switch (state) {
					case 2:
						changeScreen(-1, 1);
						break;
					case 6:
						changeScreen(-1, modeMenuBackState); // Return
						break;
					case 8:
						if (practiceTipPending) {
							paused = true;
							setSoftKeys(labelNone, labelReturn);
						} else {
							changeScreen(-1, 6);
						}
						break;
					case 21:
						changeScreen(-1, 18);
						break;
					case 32:
						if (skillTipPending) {
							paused = true;
							setSoftKeys(labelNone, labelReturn);
						} else {
							releaseHeldUnit();
							changeScreen(-1, skillBackState); // Return
						}
						break;
				}
			}
			if (action == labelReturn) {
				if (paused) {
					tipText = "";
					// State 7 is left paused here because its case below uses paused as a toggle.
					// The first labelReturn pauses, and the second unpauses and restores the unit.
					if (state != 7) paused = false;
				}
				switch (state) {
					case 3:
					case 5:
					case 9:
					case 22:
					case 23:
					case 26:
						if (state == 3) {
							// options[0] stays within 0 to 5, so tickDelay runs from 170 down
							// to 20; for example, 2 gives (5 - 2) * 30 + 20 = 110.
							tickDelay = (5 - options[0]) * 30 + 20;
							writeSave();
						}
						// The first labelReturn on screen 26 shows a status prompt instead of leaving.
						// recordsTipPending is then cleared, so later visits return at once.
						if (state == 26 && recordsTipPending) {
							paused = true;
							recordsTipPending = false;
							setSoftKeys(labelNone, labelReturn);
						} else {
							changeScreen(-1, backState); // Return
						}
						break;
					case 7:
						if (skillBackState != 8) {
							if (paused) {
								paused = false;
							} else if (practiceTipPending || skillTipPending) {
								paused = true;
								setSoftKeys(labelNone, labelReturn);
								break;
							}
						}
						if (playing != 1) {
							shakeTimerX = 0;
							shakeTimerY = 0;
						}
						releaseHeldUnit();
						unitX[0] = savedX;
						unitY[0] = savedY;
						facing[0] = savedFacing;
						unitState[0] = 10;
						animFrame[0] = 0;
						unitTimer[0] = 0;
						unitTypes[unitCount + 2] = 0;
						configureUnit(unitCount + 2);
						// Screen 25 is shown only when levelStats[3] is positive and the unit
						// screen was not opened from screen 8.
						if (levelStats[3] > 0 && skillBackState != 8) changeScreen(-1, 25);
						else {
							writeSave();
							changeScreen(-1, skillBackState); // Return
						}
						break;
					case 8:
						practiceTipPending = false;
						writeSave();
						changeScreen(-1, 6);
						break;
					case 25:
						itemGained = 0;
						writeSave();
						changeScreen(-1, 32);
						break;
					case 32:
						if (prerequisiteTip) prerequisiteTip = false;
						setSoftKeys(labelSelect, labelBack);
						break;
				}
			}
			if (action == labelYes) {
				switch (state) {
					case 4:
					case 24:
						levelUpFlash[0] = 0;
						resetSave();
						resetLevel();
						changeScreen(0, 1);
						break;
					case 31:
						animValues[4] = 26;
						changeScreen(-1, 16);
						break;
				}
			}
			if (action == labelNo) {
				switch (state) {
					case 4:
					case 24:
						changeScreen(-1, confirmState); // Return
						break;
					case 31:
						changeScreen(0,1);
						break;
				}
			}
			// Each call advances storyPage by one page of the current stage's text, wrapped to
			// 124. The last page of a stage also binds labelContinue to the right soft key.
			if (action == labelNext) {
				storyPage++;
				if (stage == 0) {
					if (storyPage == 1) messageLineCount = wrapTextLines(strings[69] + strings[74], false, 124);
					else if (storyPage == 2) messageLineCount = wrapTextLines(strings[68] + strings[75], false, 124);
					else if (storyPage == 3) messageLineCount = wrapTextLines(strings[69] + strings[76], false, 124);
					else {
						messageLineCount = wrapTextLines(strings[68] + strings[77], false, 124);
						setSoftKeys(labelNone, labelContinue);
					}
				} else if (stage == 1) {
					if (storyPage == 1) messageLineCount = wrapTextLines(strings[69] + strings[79], false, 124);
					else if (storyPage == 2) messageLineCount = wrapTextLines(strings[68] + strings[80], false, 124);
					else {
						messageLineCount = wrapTextLines(strings[69] + strings[81], false, 124);
						setSoftKeys(labelNone, labelContinue);
					}
				} else if (stage == 2) {
					if (storyPage == 1) messageLineCount = wrapTextLines(strings[70] + strings[83], false, 124);
					else {
						messageLineCount = wrapTextLines(strings[68] + strings[84], false, 124);
						setSoftKeys(labelNone, labelContinue);
					}
				} else if (stage == 3) {
					if (storyPage == 1) messageLineCount = wrapTextLines(strings[69] + strings[86], false, 124);
					else if (storyPage == 2) messageLineCount = wrapTextLines(strings[68] + strings[87], false, 124);
					else {
						messageLineCount = wrapTextLines(strings[69] + strings[88], false, 124);
						setSoftKeys(labelNone, labelContinue);
					}
				} else if (stage == 4) {
					if (storyPage == 1) messageLineCount = wrapTextLines(strings[70] + strings[90], false, 124);
					else if (storyPage == 2) messageLineCount = wrapTextLines(strings[70] + strings[91], false, 124);
					else {
						messageLineCount = wrapTextLines(strings[68] + strings[92], false, 124);
						setSoftKeys(labelNone, labelContinue);
					}
				} else if (stage == 5) {
					if (storyPage == 1) messageLineCount = wrapTextLines(strings[68] + strings[94], false, 124);
					else if (storyPage == 2) messageLineCount = wrapTextLines(strings[70] + strings[95], false, 124);
					else if (storyPage == 3) messageLineCount = wrapTextLines(strings[70] + strings[96], false, 124);
					else {
						messageLineCount = wrapTextLines(strings[68] + strings[97], false, 124);
						setSoftKeys(labelNone, labelContinue);
					}
				}
				messageText = textBuffer;
			}
			if (action == labelContinue) {
				if (stage == 2 && storyPage == 3) storyPage = 3;
				else if ((stage == 0 || stage == 5) && storyPage == 5) storyPage = 5;
				else if ((stage == 1 || stage == 3 || stage == 4) && storyPage == 4) storyPage = 4;
				advanceStage();
			}
			if (action == labelSkip) {
				if (state == 30) {
					changeScreen(-1, 31);
				} else if (state == 29) {
					// labelSkip is ignored on screen 29 until animValues[0] exceeds 5.
					if (animValues[0] > 5) {
						if (mode == 20) {
							// In mode 20 the first cycle wraps only at exactly stage 5, later
							// cycles at 5 or above. On the wrap, cycleCount grows and timeModeStage
							// restarts at 0; otherwise timeModeStage follows stage.
							if (cycleCount == 0 && stage == 5 || cycleCount > 0 && stage >= 5) {
								stage = 0;
								cycleCount++;
								timeModeStage = 0;
							} else {
								stage++;
								timeModeStage = stage;
							}
							animValues[4] = 5;
						} else {
							// In mode 10, stages 0 to 5 are recorded in progress[0]. Passing
							// stage 5 clears it, counts one more completion in progress[1]
							// (capped at 9999) and marks the end with stage 999.
							if (stage < 5) {
								stage++;
								progress[0] = stage;
							} else {
								progress[0] = 0;
								if (++progress[1] > 9999) progress[1] = 9999;
								writeSave();
								stage = 999;
								endingShown = false;
							}
							animValues[4] = 26;
						}
						// Each stage advance moves playerStats[1] forward by 400, clamped to
						// playerStats[2].
						playerStats[1] += 400;
						if (playerStats[1] > playerStats[2]) playerStats[1] = playerStats[2];
						if (stage == 999) animValues[6] -= 10;
						changeScreen(-1, 16);
					}
				}
			}
		}
	}

	/**
	 * Puts the unit in heldUnit back to state 10 and marks no slot active with -1. A second
	 * call does nothing.
	 */
	private void releaseHeldUnit() {
		if (heldUnit > -1) {
			unitState[heldUnit] = 10;
			unitTimer[heldUnit] = 0;
			unitHeight[heldUnit] = 0;
			heldUnit = -1;
		}
	}

	/**
	 * Any key leaves state -1 for state 0. Command handling starts only from state 1.
	 */
	protected void keyPressed(int keyCode) {
		if (state == -1) {
			state = 0;
			repaint();
			return;
		}
		if (state >= 1) {
			// Map digit keys and game actions onto the same action codes
			int action = keyCode;
			if ((keyCode == KEY_NUM2 || getGameAction(keyCode) == UP)) action = UP;
			if ((keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN)) action = DOWN;
			if ((keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT)) action = LEFT;
			if ((keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT)) action = RIGHT;
			if ((keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE)) action = FIRE;
			if (keyCode == KEY_SOFTKEY1) {
				onCommand(leftLabel, this);
				return;
			} else if ((keyCode == KEY_SOFTKEY3 && getGameAction(keyCode) != FIRE) || keyCode == KEY_SOFTKEY2) {
				onCommand(rightLabel, this);
				return;
			}
			// While paused, only the soft keys above are handled.
			if (!paused) {
				if (state == 18) {
					handleKeyAction(action);
					return;
				}
				switch (state) {
					case 0:
						changeScreen(-1, 1);
						break;
					case 1:
						onCommand(labelStart, this);
						break;
					case 2:
						if (action == UP) {
							// Adding the item count before subtracting keeps the value
							// non-negative for Java's %, so UP wraps from 0 to 5.
							mainMenuIndex = (mainMenuIndex + 6 - 1) % 6;
							frameCounter = 0;
						} else if (action == DOWN) {
							mainMenuIndex = (mainMenuIndex + 1) % 6;
							frameCounter = 0;
						} else if (action == FIRE) {
							onCommand(labelSelect, this);
						}
						break;
					case 3:
					case 23:
						switch (action) {
							case UP:
								optionIndex = (optionIndex + 3 - 1) % 3;
								repaint();
								return;
							case LEFT:
							case RIGHT:
							case FIRE:
							case KEY_POUND:
							case KEY_STAR:
								// Option 0 moves options[0] within 0 to 5, option 1 flips
								// options[1] between 0 and 1, and option 2 opens the confirm
								// screen. labelNo on that screen returns to confirmState.
								if (optionIndex == 0) {
									if (action != LEFT && action != KEY_STAR) {
										if (options[0] < 5) options[0]++;
									} else {
										if (options[0] > 0) options[0]--;
									}
									return;
								} else if (optionIndex == 1) {
									options[1] = 1 - options[1];
									return;
								} else if (optionIndex == 2) {
									confirmState = state;
									if (state == 3) changeScreen(-1, 4);
									else if (state == 23) changeScreen(-1, 24);
								}
								break;
							case DOWN:
								optionIndex = (optionIndex + 1) % 3;
								return;
						}
						break;
					case 5:
					case 22:
						switch (action) {
							case LEFT:
							case KEY_STAR:
								if (helpPage > 0) helpPage--;
								break;
							case RIGHT:
							case KEY_POUND:
								// helpPage is limited to 0 through lastHelpPage.
								if (helpPage < lastHelpPage) helpPage++;
								break;
							case FIRE:
								changeScreen(-1, backState); // Return
								return;
						}
						break;
					case 6:
						if (action == UP) {
							modeMenuIndex = (modeMenuIndex + 3 - 1) % 3;
							frameCounter = 0;
						} else if (action == DOWN) {
							modeMenuIndex = (modeMenuIndex + 1) % 3;
							frameCounter = 0;
						} else if (action == FIRE) {
							onCommand(labelSelect, this);
						}
						break;
					case 7:
						handleKeyAction(action);
						return;
					case 8:
						switch (action) {
							case UP:
								// demoSkill wraps within 0 to 6; slot 6 is the entry that leaves
								// screen 8.
								if (--demoSkill < 0) demoSkill = 6;
								break;
							case DOWN:
								if (++demoSkill > 6) demoSkill = 0;
								break;
							case FIRE:
								onCommand(labelSelect, this);
								break;
						}
						break;
					case 9:
						if (action == FIRE) {
							changeScreen(-1, backState); // Return
						}
						break;
					case 15:
						// Any key on screen 15 lowers animValues[1], which onCommand sets to 112
						// on entry, by 20.
						animValues[1] -= 20;
						break;
					case 16:
						if (action == FIRE) {
							if (mode == 20) {
								onCommand(labelContinue, this);
							} else if (stage == 999) {
								// On the ending screen, FIRE scrolls animValues[6] by 30, stopping
								// at -357.
								animValues[6] -= 30;
								if (animValues[6] < -357) animValues[6] = -357;
							} else {
								// FIRE pages through the stage text with labelNext until storyPage
								// reaches 5 for stages 0 and 5, 3 for stage 2, or 4 for the rest;
								// these limits must stay equal to the ones onCommand checks for
								// labelContinue.
								if ((stage == 0 || stage == 5) && storyPage < 5) onCommand(labelNext, this);
								else if (stage == 2 && storyPage < 3) onCommand(labelNext, this);
								else if ((stage == 1 || stage == 3 || stage == 4) && storyPage < 4) onCommand(labelNext, this);
								else onCommand(labelContinue, this);
							}
						}
						break;
					case 21:
						if (action == UP) {
							pauseMenuIndex = (pauseMenuIndex + 5 - 1) % 5;
							frameCounter = 0;
						} else if (action == DOWN) {
							pauseMenuIndex = (pauseMenuIndex + 1) % 5;
							frameCounter = 0;
						} else if (action == FIRE) {
							onCommand(labelSelect, this);
						}
						break;
					case 25:
						handleItemKey(action);
						break;
					case 26:
						if (action == LEFT || action == RIGHT || action == KEY_STAR || action == KEY_POUND) {
							if (recordsPage == 0) recordsPage = 1;
							else recordsPage = 0;
						}
						if (action == FIRE) {
							onCommand(labelReturn, this);
							return;
						}
						break;
					case 29:
						if (action == FIRE) onCommand(labelSkip, this);
						break;
					case 30:
						if (action == FIRE) onCommand(labelSkip, this);
						break;
					case 31:
						if (action == FIRE) onCommand(labelYes, this);
						break;
					case 32:
						switch (action) {
							case UP:
								// skillMenuIndex wraps within 0 to 7; entry 7 is the one that
								// leaves screen 32.
								if (--skillMenuIndex < 0) skillMenuIndex = 7;
								break;
							case DOWN:
								if (++skillMenuIndex > 7) skillMenuIndex = 0;
								break;
							case FIRE:
								onCommand(labelSelect, this);
								break;
						}
						break;
				}
			}
		}
	}

    /*
     * ===================================================================
     * 按键与游戏逻辑
     * ===================================================================
     */

    /**
     * 处理方向/功能按键（游戏角色移动与攻击）。
     */
    private void handleKeyAction(int action) {
        int special = 0;
        if (demoSkill == 2 || demoSkill == 3) {
            special = 1;
        }

        // Input is ignored while the player is in one of these states. States 35 and 70 are
        // started by this method, so presses during those moves are dropped.
        if (unitState[0] == 101 || unitState[0] == 43 ||
            unitState[0] == 35 || unitState[0] == 70) {
            return;
        }

        if (state == 18) {
            if (action == Canvas.KEY_POUND) {
                skillBackState = state;
                changeScreen(-1, 32);
            }
            if (action == Canvas.KEY_STAR) {
                skillBackState = state;
                changeScreen(-1, 26);
            }
        }

        switch (action) {
            case Canvas.UP:
                // UP while already in state 13 heading up (direction 3) starts move 35 for 7
                // ticks. It is allowed in state 7 or when upgrades[5] > 0.
                if (unitState[0] == 13 && (
                    state == 7 || upgrades[5] > 0
                    ) && moveDir[0] == 3) {
                    playSound(1);
                    unitState[0] = 35;
                    unitTimer[0] = 7;
                    moveDir[0] = 0;
                    return;
                }
                // States 52/53, and 21 below, all lead to move 54 when state is 7 or upgrades[7]
                // > 0. Any other case becomes a plain step up.
                if (!(unitState[0] == 52 || unitState[0] == 53
                    ) || !(state == 7 || upgrades[7] > 0)) {
                    if (unitState[0] == 21 && (state == 7 || upgrades[7] > 0)) {
                        unitState[0] = 54;
                        unitTimer[0] = 5;
                        animFrame[0] = 1;
                        effectTimer[0] = 4;
                        return;
                    }
                    // heldUnit is -1 when no slot is active (see releaseHeldUnit). That picks state 12
                    // instead of 13.
                    if (heldUnit < 0) {
                        unitState[0] = 12;
                    } else {
                        unitState[0] = 13;
                    }
                    unitTimer[0] = 4;
                    moveDir[0] = 3;
                    return;
                }
                unitState[0] = 54;
                unitTimer[0] = 5;
                animFrame[0] = 1;
                effectTimer[0] = 4;
                return;

            case Canvas.DOWN:
                // Mirrors UP: move 53 is gated on upgrades[3] instead of upgrades[7].
                if (!(unitState[0] == 52 || unitState[0] == 54
                    ) || !(state == 7 || upgrades[3] > 0)) {
                    if (unitState[0] == 21 && (state == 7 || upgrades[3] > 0)) {
                        unitState[0] = 53;
                        unitTimer[0] = 5;
                        animFrame[0] = 6;
                        return;
                    }
                    if (heldUnit < 0) {
                        unitState[0] = 12;
                    } else {
                        unitState[0] = 13;
                    }
                    unitTimer[0] = 4;
                    moveDir[0] = 4;
                    return;
                }
                unitState[0] = 53;
                unitTimer[0] = 5;
                animFrame[0] = 6;
                return;

            case Canvas.LEFT:
                // A press against the current facing only turns the player. The next press moves.
                if (facing[0] == 1) {
                    facing[0] = 2;
                    return;
                }
                // Slot unitCount+2 indexes arrays of length 10, so unitCount must stay at 7 or
                // below.
                if (state == 7 && special != 0 && unitState[unitCount + 2] == 60) {
                    unitState[0] = 13;
                    unitState[unitCount + 2] = 31;
                    unitTimer[unitCount + 2] = 20;
                    return;
                }
                // Pressing again in the direction already being walked in state 12 starts state 20
                // for 10 ticks.
                if (unitState[0] == 12 && moveDir[0] == 2) {
                    unitState[0] = 20;
                    unitTimer[0] = 10;
                    return;
                }
                startWalk();
                facing[0] = 2;
                moveDir[0] = 2;
                return;

            case Canvas.RIGHT:
                // In state 7 with demoSkill 2 or 3, RIGHT does nothing at all.
                if (state == 7 && special != 0) {
                    return;
                }
                if (facing[0] == 2) {
                    facing[0] = 1;
                    return;
                }
                if (unitState[0] == 12 && moveDir[0] == 1) {
                    unitState[0] = 20;
                    unitTimer[0] = 10;
                    return;
                }
                startWalk();
                facing[0] = 1;
                moveDir[0] = 1;
                return;

            case Canvas.FIRE:
                if (animFrame[0] == 11) {
                    return;
                }
                if (state == 18) {
                    // tryThrow(0) is tried only when upgrades[4] > 0. The search runs only when
                    // that throw did not happen.
                    if ((upgrades[4] <= 0 || !tryThrow(0
                        )) && unitState[0] >= 10 && unitState[0] <= 13) {
                        // 查找附近可交互的单位
                        for (int i = 1; i < unitCount; i++) {
                            // Matches a unit of type 40 or more within ±10 horizontally and ±6
                            // vertically. The loop has no break, so the last match wins. Index 0
                            // is the player and is skipped.
                            if (unitX[0] >= unitX[i] - 10 && unitX[0] <= unitX[i] + 10
                                && unitY[0] >= unitY[i] - 6 && unitY[0] <= unitY[i] + 6
                                && unitTypes[i] >= 40) {
                                pickupType = unitTypes[i];
                                pickupSlot = (byte) i;
                            }
                        }
                    }
                    if (unitState[0] >= 10 && unitState[0] <= 13
                        && pickupType > 0 && pickupSlot > 0) {
                        unitState[0] = 16;
                        unitTimer[0] = 2;
                        return;
                    }
                    advanceAttack();
                    return;
                }
                // While the companion slot is in state 31, FIRE first tries tryThrow(0).
                // advanceAttack runs only if that fails.
                if (unitState[unitCount + 2] == 31) {
                    if (!tryThrow(0
                        )) {
                        advanceAttack();
                    }
                    return;
                }
                advanceAttack();
                // Facing left in special mode, FIRE also starts the companion slot: 61 if the
                // player is in state 21, otherwise 60, with a random timer.
                if (special != 0 && facing[0] == 2
                    && unitState[unitCount + 2] != 60) {
                    if (unitState[0] == 21) {
                        unitState[unitCount + 2] = 61;
                    } else {
                        unitState[unitCount + 2] = 60;
                    }
                    unitTimer[unitCount + 2] = randomInRange(7, 12
                        );
                }
                return;

            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                if (animFrame[0] == 11) {
                    return;
                }
                // '1' and '3'. && binds tighter than ||, so in state 7 these are free unless
                // playing is 1. In state 18 they cost playerStats[1]: 100 for the first
                // action (needs an active slot) and 400 for the second (needs unitHeight[0] <= 0).
                if ((playing != 1 && state == 7 || state == 18 && playerStats[1] >= 100
                    ) && heldUnit > -1) {
                    if (state == 18) {
                        playerStats[1] -= 100;
                    }
                    tryThrow(1);
                    return;
                }
                if ((playing != 1 && state == 7 || state == 18 && playerStats[1] >= 400
                    ) && unitHeight[0] <= 0) {
                    if (state == 18) {
                        playerStats[1] -= 400;
                    }
                    unitState[0] = 70;
                    unitTimer[0] = 20;
                    effectTimer[0] = 0;
                    return;
                }
                return;

            default:
                break;
        }
    }

    /**
     * 处理道具使用按键。
     */
    private void handleItemKey(int key) {
        switch (key) {
            case Canvas.FIRE:
                // levelStats[3] is the remaining use count. At zero, the paused guard makes
                // setSoftKeys run once, not on every press.
                if (levelStats[3] <= 0) {
                    if (!paused) {
                        paused = true;
                        setSoftKeys(labelNone, labelReturn);
                    }
                } else if (upgrades[itemOrder[skillMenuIndex]] < 10) {
                    playSound(3);
                    levelStats[3]--;
                    itemGained = itemOrder[skillMenuIndex];
                    // This check runs before the increment below. itemGained survives only for
                    // items 3 to 7 whose count was 0 before this use. Repeat purchases and items 1
                    // and 2 give 0.
                    if (itemGained < 3 || itemGained > 7
                        || upgrades[itemOrder[skillMenuIndex]] > 0
                        ) {
                        itemGained = 0;
                    }
                    upgrades[itemOrder[skillMenuIndex]]++;
                    if (itemOrder[skillMenuIndex] == 1) {
                        // Item 1 adds 100 health, capped at playerStats[0]. For example, 950
                        // with a cap of 1000 becomes 1000.
                        unitHealth[0] += 100;
                        if (unitHealth[0] > playerStats[0]
                        ) {
                            unitHealth[0] = playerStats[0];
                        }
                    } else if (itemOrder[skillMenuIndex] == 2
                        ) {
                        // Item 2 adds 100 to playerStats[1], capped at playerStats[2].
                        playerStats[1] += 100;
                        if (playerStats[1] > playerStats[2]
                        ) {
                            playerStats[1] = playerStats[2];
                        }
                    }
                    computeStats();
                } else if (skillMenuIndex == 5) {
                    // A full refill costs one use only when the value is below its maximum. At the
                    // maximum the press changes nothing.
                    if (unitHealth[0] < playerStats[0]) {
                        playSound(3);
                        levelStats[3]--;
                        unitHealth[0] = playerStats[0];
                        itemGained = 37;
                    }
                } else if (skillMenuIndex == 6 && playerStats[1] < playerStats[2]
                    ) {
                    playSound(3);
                    levelStats[3]--;
                    playerStats[1] = playerStats[2];
                    itemGained = 38;
                }
                // Runs after every FIRE outcome, including when nothing was bought.
                computeLevelStats();
                return;

            default:
                return;
        }
    }

    /**
     * 进入下一关或胜利。
     */
    private void advanceStage() {
        // In mode 10, finishing past stage 5 resets progress, restores health and
        // playerStats[1], and returns to screen 1.
        if (mode == 10 && stage > 5
            ) {
            stage = 0;
            progress[0] = 0;
            unitHealth[0] = playerStats[0];
            playerStats[1] = playerStats[2];
            writeSave();
            changeScreen(0, 1);
            return;
        }
        if (mode == 20) {
            // Mode 20 ammo grows with cycleCount and is capped at 99. cycleCount 0 gives 20, 15
            // gives 95, and 16 gives 100, which is clamped to 99.
            enemiesLeft[0] = 5 * (cycleCount + 1) + 15;
            if (enemiesLeft[0] > 99
                ) {
                enemiesLeft[0] = 99;
            }
        } else {
            // stageEnemyCounts is indexed by stage, so it covers stages 0 to 5.
            enemiesLeft[0] = stageEnemyCounts[stage];
        }
        resetLevel();
        writeSave();
        changeScreen(-1, 17);
    }

    /*
     * ===================================================================
     * 游戏主循环
     * ===================================================================
     */

    public void run() {
        try {
            logoImage = Image.createImage("/logo.png"
            );
        } catch (Exception e) {
        }
        sleep(100);
        state = -1;
        try {
            // Shows the logo while state stays -1, repainting every 100 ms. With logoTicks 10 the
            // loop runs 11 times, about 1.1 s. logoTicks is static and ends at -1, so a later run
            // of this method skips the loop.
            while (state == -1 && logoTicks > -1
                ) {
                repaint();
                Thread.sleep(100L);
                logoTicks--;
            }
            if (logoImage != null
                ) {
                // The image is dropped once the loop ends. State stays -1 while the game loads,
                // and paint then draws the frame alone.
                logoImage = null;
            }
            startGame();
            loadCoreImages();
            changeScreen(-1, 1);
            while (true) {
                // While busy, the loop does no update or repaint. paint also returns early when
                // busy.
                if (!busy) {
                    // Wraps at 1000. State 0 waits for frameCounter to pass 10.
                    if (++frameCounter > 1000
                        ) {
                        frameCounter = 0;
                    }
                    sleep(10);
                    sleep(tickDelay);
                    if (cooldown > 0
                        ) {
                        cooldown--;
                    }
                    switch (state) {
                        // State 19 resolves to resumeState. State 20 goes to 19 first, so it reaches
                        // resumeState one tick later.
                        case 19:
                            state = resumeState;
                            break;

                        case 20:
                            state = 19;
                            break;

                        case 0:
                            if (frameCounter > 10) {
                                changeScreen(-1, 1);
                            }
                            break;

                        case 17:
                            changeScreen(-1, 18);
                            break;

                        case 1:
                            scrollX += 2;
                            break;

                        case 2:
                        case 6:
                            scrollX += 4;
                            break;

                        case 18:
                            throwScroll[0] = 1;
                            throwScroll[1] = 1;
                            updateUnits();
                            if (stageCleared == 1 && stage <= 5
                                ) {
                                changeScreen(-1, 28);
                            }
                            break;

                        case 7:
                            sleep(10);
                            updateUnits();
                            break;

                        case 16:
                            if (animValues[4] <= 0 || stage == 999
                                ) {
                                if (stage == 999) {
                                    if (animValues[6] <= -357 && animValues[4] <= 0
                                        ) {
                                        advanceStage();
                                    } else {
                                        // Equivalent to animValues[3] <= -218. It then waits 1 s
                                        // and forces the values that trigger advanceStage on the
                                        // next tick.
                                        if (animValues[3] + 300 <= 82
                                        ) {
                                            sleep(1000);
                                            animValues[6] = -357;
                                            animValues[4] = 0;
                                        } else {
                                            sleep(100);
                                        }
                                    }
                                }
                            } else {
                                animValues[4]--;
                            }
                            break;

                        case 28:
                            if (unitTimer[0] <= 1) {
                                // Adds timeData[0] to timeData[7] and carries into
                                // timeData[8] from 3600. For example, 3500 + 200 gives a
                                // carry and leaves 100. Only one carry happens per tick.
                                timeData[7] += timeData[0];
                                if (timeData[7] >= 3600
                                    ) {
                                    timeData[8]++;
                                    timeData[7] -= 3600;
                                }
                                timeData[0] = 0;
                                blinkTimer[0] = 0;
                                changeScreen(-1, 29);
                            } else {
                                updateUnits();
                            }
                            break;
                    }

                    if (comboData[8] > 0) {
                        comboData[8]--;
                    }
                    // comboData[0] counts down every tick. Once it drops below 1, comboData[1] and
                    // comboData[8] are cleared.
                    if (--comboData[0] < 1
                        ) {
                        comboData[1] = 0;
                        comboData[8] = 0;
                    }
                    comboData[2] = 1;
                    // The camera follows the player one pixel per tick to keep them 42 to 85
                    // pixels from the left edge. It does this only while scrollX is strictly
                    // between 0 and maxScrollX and cameraFollow > 0.
                    if (scrollX > 0 && scrollX < maxScrollX && cameraFollow > 0
                        ) {
                        if (unitX[0] - scrollX < 42) {
                            scrollX--;
                        } else if (unitX[0] - scrollX > 85
                            ) {
                            scrollX++;
                        }
                    }
                    repaint();
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     * ===================================================================
     * 画面绘制
     * ===================================================================
     */

    private void drawWrappedText(Graphics graphics, String text, int lines, int x, int y, int spacing, int anchor) {
        // Text is a list of lines, each ending in '&', including the last one. Each pass starts
        // just after the previous '&' and cuts up to the next one. If there are fewer '&' than
        // lines, indexOf returns -1 and substring throws.
        int start = -1;
        for (int line = 0; line < lines
            ; line++) {
            start++;
            graphics.drawString(
                text.substring(start, start = text.indexOf("&", start
                )), x, y + line * spacing, anchor);
        }
    }

    public void drawFrame(Graphics graphics, int color) {
        // Limits drawing to the 128x112 area.
        graphics.setClip(0, 0, 128, 112);
        graphics.setColor(color);
        graphics.drawRect(0, 0, 127, 111);
    }

    private void drawLogo(Graphics graphics) {
        drawFrame(graphics, 0xffffff);
        if (logoImage != null) graphics.drawImage(logoImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 主绘制入口：根据 state 和暂停状态调用相应方法绘制画面。
     */
    protected void paint(Graphics graphics) {
        if (state == -1) {
            drawLogo(graphics);
            return;
        }
        if (busy) {
            return;
        }
        int skip = 0;
        // Taken from the first Graphics passed in and reused for later frames.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(graphics
            );
        }
        try {
            if (paused) {
                // The tip is built only while tipText is empty, so it is computed once and
                // then reused on each repaint of the pause screen.
                if (tipText.equals("")) {
                    switch (state) {
                        case 25:
                            skip = 2;
                            break;

                        case 32:
                            if (prerequisiteTip) {
                                skip = 4;
                            } else {
                                skillTipPending = false;
                                skip = 1;
                            }
                            break;

                        case 8:
                            skip = 3;
                            break;

                        case 7:
                            if (skillTipPending) {
                                skillTipPending = false;
                                skip = 1;
                            } else {
                                practiceTipPending = false;
                                skip = 3;
                            }
                            break;
                    }

                    // Finds where segment number skip of the '&'-separated strings[58] starts.
                    // With skip 0, pos stays -1 and becomes 0, the first segment. With skip 2, pos
                    // lands on the second '&' and the increment below moves to the third segment.
                    int pos = -1;
                    for (int n = 0; n < skip
                        ; n++) {
                        pos++;
                        pos = strings[58].indexOf("&", pos);
                    }

                    StringBuffer buffer = new StringBuffer();
                    pos++;
                    tipLineCount = wrapTextLines(
                        buffer.append(strings[58].substring(pos, strings[58].indexOf("&", pos)
                        )).append("&").toString(), true, 124);
                    tipText = textBuffer;
                }
                clearScreen(graphics);
                drawPanel(graphics, strings[57], 2, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[57]
                 ) + 40, true);
                drawWrappedText(graphics, tipText, tipLineCount, 4, 20, lineHeight + 6, Graphics.TOP | Graphics.LEFT);
                drawStatusBar(graphics);
                return;
            }

            switch (state) {
                case 0:
                    if (loadProgress < 6) {
                        return;
                    }

                    int fill;
                    // The bar stays hidden until loadProgress reaches 6. The fill scales 36 steps
                    // onto 113 pixels: 18 gives 56, and 36 or more gives 113.
                    if ((fill = 113 * loadProgress / 36
                        ) > 113
                        ) {
                        fill = 113;
                    }

                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    graphics.setColor(0xffffff);
                    graphics.drawRect(5,
                        101 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() - 2, 118,
                        11 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
                    graphics.drawString(strings[17], 7,
                        101 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawRect(7, 102, 114, 5);
                    graphics.setColor(0xff3742);
                    graphics.fillRect(8, 103, fill, 4);
                    break;

                case 1:
                    drawTitle(graphics);
                    break;

                case 2:
                case 6:
                case 8:
                case 21:
                case 32:
                    drawMenu(graphics);
                    break;

                case 7:
                    drawSkillFormula(graphics);
                    break;

                case 3:
                case 23:
                    drawSettings(graphics);
                    break;

                case 4:
                case 24:
                    clearScreen(graphics);
                    drawPanel(graphics, strings[57], 2, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[57]
                     ) + 40, true);
                    drawWrappedText(graphics, confirmText, confirmLineCount, 4, 20, lineHeight + 6, Graphics.TOP | Graphics.LEFT);
                    break;

                case 5:
                case 22:
                    drawHelpPages(graphics);
                    break;

                case 9:
                    clearScreen(graphics);
                    drawPanel(graphics, strings[4], 2, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[4]
                     ) + 40, true);
                    graphics.setColor(0xffdb00);
                    graphics.drawString("\u5ba2\u670d\u7535\u8bdd", 64, 22 + 0 * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("\u7535\u5b50\u90ae\u4ef6", 64, 22 + 2 * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("\u516c\u53f8\u4e3b\u9875", 64, 22 + 4 * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("010-55501234", 64, 22 + 1 * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("support@publisher.example", 64, 22 + 3 * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("www.publisher.example", 64, 22 + 5 * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
                    break;

                case 15:
                    drawPrologue(graphics);
                    break;

                case 16:
                    drawStoryScreen(graphics);
                    break;

                case 17:
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    graphics.setColor(0xffffff);
                    graphics.drawString(strings[17], 64, 87 + scrollOffset, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 18:
                case 28:
                    drawGame(graphics);
                    break;

                case 25:
                    drawUpgradePanel(graphics);
                    // This paint branch also changes game state. A gained item (3 to 7) saves the
                    // player's position and facing in the default fields and resets the player to
                    // state 10. It fills slot unitCount+2 with type 34 and switches to state 7.
                    // Clearing itemGained makes this happen only once. The refills at cursor 5 and
                    // 6 set 37/38 and are excluded by the cursor check.
                    if (itemGained > 0 && skillMenuIndex < 5
                        ) {
                        demoSkill = skillMenuIndex + 1;
                        if (heldUnit > -1
                            ) {
                            unitState[heldUnit] = 42;
                            unitTimer[heldUnit] = 15;
                            heldUnit = -1;
                        }
                        savedX = unitX[0];
                        savedY = unitY[0];
                        savedFacing = facing[0];
                        unitState[0] = 10;
                        animFrame[0] = 0;
                        unitTimer[0] = 0;
                        facing[0] = 2;
                        unitTypes[unitCount + 2] = 34;
                        animFrame[unitCount + 2] = 1;
                        unitState[unitCount + 2] = 12;
                        changeScreen(-1, 7);
                        itemGained = 0;
                    }
                    break;

                case 26:
                    drawRecords(graphics);
                    break;

                case 29:
                    drawGame(graphics);
                    if (mode == 10 && (stage == 2 || stage == 5))
                        {
                        bossData[12] = 0;
                        // bossData[12] is the loop counter. Ten explosions are scattered around
                        // unit bossBar[0].
                        while (bossData[12] < 10) {
                            drawExplosion(graphics,
                                unitX[bossBar[0]] - scrollX + randomInRange(-30, 30),
                                unitY[bossBar[0]] - randomInRange(10, 40),
                                randomInRange(0, 4), 0);
                            bossData[12]++;
                        }
                    }
                    animValues[0]++;
                    // Random offsets around the screen centre (64, 56) give a shaking effect.
                    animValues[7] = 64 + randomInRange(-10, 11
                        );
                    animValues[8] = 56 + randomInRange(-3, 4
                        );
                    drawOutlinedText(graphics, strings[54], 64, animValues[8] - 7 + scrollOffset, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 30:
                    animValues[7] = 64 + randomInRange(-10, 11
                        );
                    animValues[8] = 56 + randomInRange(-3, 4
                        );
                    drawGame(graphics);
                    drawOutlinedText(graphics, strings[53], 64, animValues[8] - 7 + scrollOffset, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 31:
                    drawGame(graphics);
                    drawOutlinedText(graphics, strings[49], 64, 56 - lineHeight + scrollOffset, Graphics.HCENTER | Graphics.TOP);
                    break;
            }
            // The status bar is drawn on every state except the loading screen.
            if (state != 0) {
                drawStatusBar(graphics);
            }
        } catch (Exception e) {
        }
    }

    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        // The title uses the small font.
        if (state == 1) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        } else {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        }
        graphics.setColor(0);
        // Draws the text in black at every offset from -1 to +1 around the point, then in yellow
        // on top, which leaves a one-pixel outline.
        for (int dx = 0; dx < 3
            ; dx++) {
            for (int dy = 0; dy < 3
                ; dy++) {
                graphics.drawString(text, x - 1 + dx, y - 1 + dy, anchor);
            }
        }
        graphics.setColor(0xffdb00);
        graphics.drawString(text, x, y, anchor);
    }

    private void drawScene(Graphics g) {
        // Camera following and the stage 3 to 5 column overlays run only while playing is
        // non-zero and the state is neither 32 nor 21.
        boolean moving = playing != 0 && this.state != 32 && this.state != 21;
        // shakeTimerX and shakeTimerY index shakeOffsets, so neither may be set above 10.
        if (this.shakeTimerX > 0) {
            this.scrollX += shakeOffsets[this.shakeTimerX];
            updateUnits();
            // This runs on the tick when shakeTimerX reads 9, before the decrement. It starts the
            // vertical shake at 10, so the vertical shake begins on the same tick.
            if (this.shakeTimerX == 9) {
                this.shakeTimerY = 10;
                // Unit 0 is skipped here. Its x drives the camera follow below.
                for (int u = 1; u < this.unitCount; u++) {
                    if (this.unitState[u] != 14 && this.unitState[u] != 15
                            && this.unitTypes[u] < 40) {
                        this.unitState[u] = 71;
                        this.unitTimer[u] = 7 + randomInRange(0, 4);
                        this.unitHeight[u] += 15;
                        damageUnit(u, this.attackDamage[10]);
                    }
                }
            }
            this.shakeTimerX--;
        }
        if (this.shakeTimerY > 0) {
            this.scrollY += shakeOffsets[this.shakeTimerY];
            this.shakeTimerY--;
        }
        this.minUnitY = this.scrollY + this.walkTop;
        this.cameraY = this.minUnitY - 13;
        // This keeps unitX[0] between screen x 20 and 108 on the 128 pixel wide view (108 = 128 -
        // 20). For example, unitX[0] = 300 with scrollX = 180 puts it at 120, so scrollX becomes
        // 192.
        if (moving) {
            if (this.unitX[0] - this.scrollX > 108) {
                this.scrollX = this.unitX[0] - 128 + 20;
            } else if (this.unitX[0] - this.scrollX < 20) {
                this.scrollX = this.unitX[0] - 20;
            }
            updateUnits();
        }
        if ((this.mode == 10 && moving)
                || this.state == 1) {
            if (this.stage < 3) {
                g.setColor(0xFFD300);
                g.fillRect(0, 0, 128, 10);
                g.setColor(0xFFBE00);
                g.fillRect(0, 10, 128, 10);
                g.setColor(0xFF8100);
                g.fillRect(0, 20, 128, 10);
                g.setColor(0xFF3000);
                g.fillRect(0, 30, 128, 25);
                g.drawImage(this.stageImages[1], 64, 33, Graphics.TOP
                        | Graphics.HCENTER);

            } else {
                g.setColor(0x100000);
                g.fillRect(0, 0, 128, 15);
                g.setColor(0x610101);
                g.fillRect(0, 15, 128, 10);
                g.setColor(0xB30000);
                g.fillRect(0, 25, 128, 13);
                g.setColor(0xFF0000);
                g.fillRect(0, 38, 128, 22);
            }
        }
        // layout[2] must be non-zero, or the modulo throws. A negative scrollX gives a negative
        // offset, since Java's % keeps the sign of the dividend. For example, layout[2] = 5 gives
        // a period of 160, and scrollX = 170 gives offset 10.
        int offset = this.scrollX
                % (32 * this.layout[2]);
        // columnX has 18 slots. In stages 3 to 5 particleDepth is also read at col + 5 from 10
        // slots, so there layout[2] may be at most 5.
        for (int col = 0; col < this.layout[2]; col++) {
            this.columnX[col] = -offset + col * this.layout[3];
            // The skewed x moves at twice the scroll rate, so it wraps with twice the period
            // below.
            this.columnSkewX[col] = (-offset * 2)
                    + (col - 1) * this.layout[3] * 2;
            // Wrapping keeps each column within -32 to 32 * (layout[2] - 1). That lets the strip
            // repeat seamlessly as scrollX grows.
            if (this.columnX[col] > 32
                    * (this.layout[2] - 1)) {
                this.columnX[col] -= this.layout[2]
                        * 32;
                this.columnSkewX[col] -= this.layout[2]
                        * 32 * 2;
            } else if (this.columnX[col] < -32) {
                this.columnX[col] += this.layout[2]
                        * 32;
                this.columnSkewX[col] += this.layout[2]
                        * 32 * 2;
            }
            if (this.stage < 3) {
                for (int row = 0; row < 4; row++) {
                    g.drawImage(this.stageImages[2], 32 * col + columnX[col]
                            - this.columnLane[col] * 32, 112 - this.cameraY
                            - 10 + row * 16, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.stageImages[2], 32 * col + columnX[col]
                            - this.columnLane[col] * 32 + 16, 112
                            - this.cameraY - 10 + row * 16, Graphics.TOP
                            | Graphics.LEFT);
                }

                g.drawImage(this.stageImages[0], 32 * col + columnX[col]
                        - this.columnLane[col] * 32, 112 - this.cameraY - 10
                        - 15, Graphics.TOP | Graphics.LEFT);
            } else {
                for (int row = 0; row < 4; row++) {
                    g.drawImage(this.stageImages[2], 32 * col + columnX[col]
                            - this.columnLane[col] * 32, 112 - this.cameraY
                            - 10 + row * 16, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.stageImages[2], 32 * col + columnX[col]
                            - this.columnLane[col] * 32 + 16, 112
                            - this.cameraY - 10 + row * 16, Graphics.TOP
                            | Graphics.LEFT);
                }

                g.drawImage(this.stageImages[0], 32 * col + columnX[col]
                        - this.columnLane[col] * 32, 112 - this.cameraY - 10
                        - 15, Graphics.TOP | Graphics.LEFT);
            }
            if (this.mode != 20 && this.state != 15) {
                if (moving
                        || this.state == 1) {
                    switch (this.stage) {
                        case 3:
                        case 4:
                        case 5:
                            int x = interpolate(this.columnX[col],
                                    this.columnSkewX[col],
                                    this.particleDepth[col]);
                            int y = interpolate(this.cameraY + 3, 112,
                                    this.particleDepth[col]);
                            // Each column carries two overlay items: slot col and slot col + 5. A
                            // flag value of 2 picks the small clip, and any other value picks the
                            // larger one.
                            if (this.particleSize[col] == 2) {
                                drawClippedImage(g, this.stageImages[1], x, y,
                                        0, 0, 5, 3);
                            } else {
                                drawClippedImage(g, this.stageImages[1], x, y,
                                        2, 5, 14, 16);
                            }
                            int x2 = interpolate(this.columnX[col],
                                    this.columnSkewX[col],
                                    this.particleDepth[col + 5]);
                            int y2 = interpolate(this.cameraY + 3, 112,
                                    this.particleDepth[col + 5]);
                            if (this.particleSize[col + 5] == 2) {
                                drawClippedImage(g, this.stageImages[1], x2, y2,
                                        0, 0, 5, 3);
                            } else {
                                drawClippedImage(g, this.stageImages[1], x2, y2,
                                        2, 5, 14, 16);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // In mode 20 or state 15, each column is instead drawn as a three-segment line. It
                // runs from the skewed x at the top, to the column x at y 20, down to cameraY +
                // 13, then out to the skewed x at y 112.
                g.setColor(32, 96, 32);
                g.drawLine(this.columnSkewX[col],
                        0,
                        this.columnX[col], 20);
                g.drawLine(this.columnX[col], 20, this.columnX[col],
                        this.cameraY + 13);
                g.drawLine(this.columnX[col], this.cameraY + 13,
                        this.columnSkewX[col], 112);
            }

        }
    }

    /**
     * Parts 5 and 19 draw nothing. Image indices skip over them, so part 6 uses image 5 and part
     * 20 uses image 18.
     */
    private void drawCharacterPart(Graphics g, int x, int y, int partId,
            int mirror, int frame) {
        int imageIndex = partId;
        if (partId != 5 && partId != 19) {
            if (partId > 5) {
                imageIndex--;
            }
            if (partId > 18) {
                imageIndex--;
            }
            // Clamping to 9 keeps frameIndex + 10 within the 20 entries of anchorsB.
            int frameIndex = this.frameCounter;
            if (frameIndex > 9) {
                frameIndex = 9;
            }
            // The anchor tables are built fresh on every call, so the mirrored x written below
            // lasts only for this call.
            byte[][] anchors = { { 11, 27 }, { 10, 25 }, { 8, 27 },
                    { 9, 26 }, { 8, 27 }, { 19, 37 }, { 12, 32 }, { 11, 32 },
                    { 10, 31 }, { 11, 30 }, { 12, 30 }, { 10, 24 },
                    { 13, 26 }, { 10, 27 }, { 13, 36 }, { 15, 35 },
                    { 15, 26 }, { 14, 29 }, { 11, 42 }, { 16, 27 },
                    { 17, 45 }, { 17, 45 }, };
            // Entries 0 to 9 and 10 to 19 are two sets of per-frame offsets, both indexed by the
            // clamped frame counter.
            byte[][] anchorsB = { { 8, 1 }, { 14, -3 }, { 21, 3 },
                    { 25, 9 }, { 29, 15 }, { 31, 20 }, { 34, 17 },
                    { 37, 20 }, { 37, 20 }, { 37, 20 },
                    { 2, 6 }, { 8, -1 }, { 8, -3 }, { 14, -3 }, { 21, 3 },
                    { 25, 9 }, { 29, 15 },
                    { 31, 17 }, { 34, 17 }, { 37, 20 } };
            // Mirroring reflects the anchor across the image width. Parts 20 and up skip this and
            // draw image 18 at fixed offsets instead.
            if (mirror == 1 && partId < 20) {
                anchors[partId][0] = (byte) (characterImages[imageIndex]
                        .getWidth() - anchors[partId][0]);
            }
            int drawX = x - anchors[partId][0];
            int drawY = y - anchors[partId][1];
            if (partId < 21) {
                if (mirror == 0) {
                    if (partId >= 20) {
                        // The mirrored branch below negates these per-frame offsets and adds 10 to
                        // the image x and 15 to the shadow x.
                        drawShadow(g, drawX + 15  - anchorsB[frameIndex][0], drawY + 45, 0);
                        g.drawImage(this.characterImages[18], drawX - anchorsB[frameIndex + 10][0], drawY + (anchorsB[frameIndex + 10][1] + 7), Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.characterImages[18], drawX - anchorsB[frameIndex][0], drawY + (anchorsB[frameIndex][1] + 7), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.characterImages[imageIndex], drawX,
                                drawY, Graphics.TOP | Graphics.LEFT);
                    }

                } else if (mirror == 1) {
                    if (partId >= 20) {
                        drawShadow(g, drawX + 30  + anchorsB[frameIndex][0], drawY + 45, 0);
                        drawDirectImage(g, this.characterImages[18], drawX + anchorsB[frameIndex + 10][0] + 10, drawY + (anchorsB[frameIndex + 10][1] + 7) );
                        drawDirectImage(g, this.characterImages[18], drawX + anchorsB[frameIndex][0] + 10, drawY + (anchorsB[frameIndex][1] + 7));
                    }  else {
                        drawDirectImage(g, this.characterImages[imageIndex], drawX, drawY);
                    }
                }

            } else {
                // Parts 21 and up use the fixed offsets 37 and 20, which equal the final entries
                // of anchorsB. They show the last frame's pose regardless of the frame counter.
                if (mirror == 0) {
                    drawShadow(g, drawX + 15 - 37, drawY + 45, 0);
                } else if (mirror == 1) {
                    drawShadow(g, drawX + 30 + 37, drawY + 45, 0);
                }

                if (mirror == 0) {
                    g.drawImage(this.characterImages[18], drawX - 37, drawY + 20 + 7, Graphics.TOP | Graphics.LEFT);
                } else if (mirror == 1) {
                    drawDirectImage(g, this.characterImages[18], drawX + 37 + 10, drawY + 20 + 7);
                }
            }
        }
    }

    private void drawSkeleton(Graphics g, int x, int y, int index, int mirror,
            int frame) {
        byte[][] anchors = { { 8, 22 }, { 8, 21 }, { 3, 3 }, { 11, 8 },
                { 7, 20 }, { 8, 18 } };
        // Index 0 maps to image 4 and every other index shifts down by one, so indices 1 to 6 use
        // images 0 to 5.
        if (index == 0) {
            index = 4;
        } else {
            index--;
        }
        if (mirror == 1) {
            anchors[index][0] = (byte) (skeletonImages[index].getWidth() - anchors[index][0]);
        }
        int drawX = x - anchors[index][0];
        int drawY = y - anchors[index][1];
        // Sprites with an anchor-adjusted left edge beyond x 128 or left of x -31 are skipped.
        if (drawX <= 128 && drawX >= -31) {
            if (mirror == 0) {
                g.drawImage(skeletonImages[index], drawX, drawY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (mirror == 1) {
                drawDirectImage(g, skeletonImages[index], drawX, drawY);
            }
        }
    }

    private void drawDemon(Graphics g, int x, int y, int index,
            int mirror, int blockImageIndex, boolean checkX) {
        byte[][] anchors = { { 7, 18 }, { 9, 17 }, { 8, 17 }, { 11, 18 },
                { 11, 12 } };
        if (mirror == 1) {
            anchors[index][0] = (byte) (demonImages[index].getWidth() - anchors[index][0]);
        }
        int drawX = x - anchors[index][0];
        int drawY = y - anchors[index][1];
        // With checkX false, the sprite is drawn wherever it lands.
        if (!checkX
                || (drawX <= 128 && drawX >= -43)) {
            if (mirror == 0) {
                g.drawImage(demonImages[index], drawX, drawY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (mirror == 1) {
                drawDirectImage(g, demonImages[index], drawX, drawY);
            }
        }
    }

    private void drawBoss1(Graphics g, int x, int y, int index, int mirror) {
        if (mirror == 0) {
            g.drawImage(this.boss1Images[0], x - 24 + 8 * mirror, y - 40,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            drawDirectImage(g, this.boss1Images[0], x - 24 + 8 * mirror, y - 40);
        }
    }

    private void drawBoss2(Graphics g, int x, int y, int frame, int mirror) {
        if (mirror == 0) {
            // Each frame is drawn one pixel higher than the previous one, since y is offset by the
            // frame index.
            g.drawImage(this.boss2Images[frame], x - 9, y - 21 - frame,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            drawDirectImage(g, this.boss2Images[frame], x - 9, y - 21 - frame);
        }
    }

    private void drawExplosion(Graphics g, int x, int y, int index, int mirror) {
        // index must be 0 to 3, which selects images 16 to 19.
        byte[][] anchors = { { 5, 6 }, { 8, 8 }, { 11, 11 }, { 11, 11 } };
        int drawX = x - anchors[index][0];
        int drawY = y - anchors[index][1];
        if (mirror == 0) {
            g.drawImage(this.images[16 + index], drawX, drawY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            drawDirectImage(g, this.images[16 + index], drawX, drawY);
        }
    }

    private void drawShot(Graphics g, int x, int y, int index, int mirror) {
        if (index == 6) {
            g.drawImage(this.boss1Images[1], x, y + 5, Graphics.TOP
                    | Graphics.LEFT);
        }
        if (mirror == 1) {
            SPRITE_PIVOTS[index][0] = (byte) (SPRITE_SIZES[index][0] - SPRITE_PIVOTS[index][0]);
        }
        int drawX = x - SPRITE_PIVOTS[index][0];
        int drawY = y - SPRITE_PIVOTS[index][1];
    }

    /**
     * size 0, 1 or 2 selects one of three sizes cut from row 14 of images[1]. Each is placed by
     * its own origin, for example a 19 by 6 clip offset by (10, 2) for size 0.
     */
    private void drawShadow(Graphics g, int x, int y, int size) {
        byte[] clipStart = { 0, 19, 30 };
        byte[][] clipSize = { { 19, 6 }, { 12, 4 }, { 8, 3 } };
        byte[][] origin = { { 10, 2 }, { 6, 2 }, { 4, 2 } };
        int drawX = x - origin[size][0];
        int drawY = y - origin[size][1];
        drawClippedImage(g, this.images[1], drawX, drawY, clipStart[size], 14,
                clipSize[size][0], clipSize[size][1]);
    }

    // draws the image mirrored horizontally
    private void drawDirectImage(Graphics g, Image img, int x, int y) {
        // directGraphics must be obtained before any mirrored draw, since it starts out null.
        directGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }

    private void drawPrologue(Graphics g) {
        int charIndex = -1;
        clearScreen(g);
        // Moving both the scroll and unit 0 by the same amount keeps their gap fixed, so the
        // follow logic in drawScene does not trigger.
        this.scrollX += 2;
        this.unitX[0] += 2;
        drawScene(g);
        this.animValues[2] = 0;
        // Lines are 15 pixels apart. Every line of prologueText, including the last, must end with
        // '&', or substring receives -1 as its end.
        while (this.animValues[2] < this.prologueLineCount) {
            this.animValues[3] = this.animValues[1] + this.animValues[2] * 15;
            int color;
            // Lines between y 22 and 78 are brightest, those between 11 and 94 are dimmer, and the
            // rest are dimmest.
            if (this.animValues[3] >= 11 && this.animValues[3] <= 94) {
                if (this.animValues[3] >= 22 && this.animValues[3] <= 78) {
                    color = 0xFF00;
                } else {
                    color = 0xC000;
                }
            } else {
                color = 0x8000;
            }
            if (this.animValues[3] > -15) {
                g.setColor(color);
                g.drawString(this.prologueText.substring(charIndex + 1,
                        charIndex = this.prologueText.indexOf("&", charIndex + 1)), 64,
                        this.animValues[3] + this.scrollOffset,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // A line scrolled fully off the top is not drawn, but the cursor still advances so
                // the next line starts at the right character.
                charIndex = this.prologueText.indexOf("&", charIndex + 1);
            }
            this.animValues[2]++;
        }
        // The net effect is a scroll of 2 pixels up per frame.
        this.animValues[1] -= 4;
        this.animValues[1] += 2;
        // After the loop, animValues[3] holds the last line's y, so the screen changes once that
        // line passes the top. If prologueLineCount is 0, this tests whatever value was left there
        // before.
        if (this.animValues[3] < 0) {
            this.animValues[4] = 26;
            changeScreen(1, 16);
        }
    }

    private void drawStoryScreen(Graphics g) {
        int xShift = 0;
        int textIndex = -1;
        String title;
        clearScreen(g);
        if (this.mode == 20) {
            // The four digits are read as thousands, hundreds, tens and ones, so 1234 shows as 1 2
            // 3 4. The thousands digit is not reduced mod 10, so a round of 10000 or more passes a
            // value above 9.
            int round = this.timeModeStage + this.cycleCount * 6 + 1;
            g.setColor(0xFFDB00);
            g.drawString(strings[38], 64,
                    56 - (this.lineHeight + 5), Graphics.TOP
                            | Graphics.HCENTER);
            drawDigit(g, 51, 56 + 1, round / 1000, 2);
            drawDigit(g, 58, 56 + 1, round / 100 % 10, 2);
            drawDigit(g, 65, 56 + 1, round % 100 / 10, 2);
            drawDigit(g, 72, 56 + 1, round % 10, 2);
        } else {
            // Stages 0 to 5 are labelled as two worlds of three levels each. Any other stage uses
            // strings[72].
            switch (this.stage) {
                case 0:
                    title = strings[71] + " 1-1";
                    break;
                case 1:
                    title = strings[71] + " 1-2";
                    break;
                case 2:
                    title = strings[71] + " 1-3";
                    break;
                case 3:
                    title = strings[71] + " 2-1";
                    break;
                case 4:
                    title = strings[71] + " 2-2";
                    break;
                case 5:
                    title = strings[71] + " 2-3";
                    break;
                default:
                    title = strings[72];
                    break;
            }
            g.setColor(0xFFDB00);
            if (this.stage != 999) {
                g.drawString(title, 64, 4, Graphics.TOP
                        | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                drawWrappedText(g, this.messageText, this.messageLineCount, 2,
                        40, (this.lineHeight + 6),
                        Graphics.TOP | Graphics.LEFT);
            } else {
                int yOffset = 0;
                g.drawString(title, 64, 10,
                        Graphics.TOP | Graphics.HCENTER);
                // In this branch the summary scrolls up 2 pixels per frame. It stops at -357 and
                // clears animValues[4] when it gets there.
                this.animValues[6] -= 4;
                this.animValues[6] += 2;
                if (this.animValues[6] < -357) {
                    this.animValues[6] = -357;
                    this.animValues[4] = 0;
                }
                g.setColor(0xFFFFFF);
                // Here messageLineCount is the number of '&'-separated lines, and each must end with
                // '&'. Lines are drawn only below y 26 + yOffset so they stay clear of the title.
                for (int k = 0; k < this.messageLineCount; k++) {
                    this.animValues[3] = this.animValues[6] - 10 + k * 15
                            + yOffset;
                    if (this.animValues[3] > (26 + yOffset)) {
                        g.drawString(this.messageText.substring(textIndex + 1,
                                textIndex = this.messageText.indexOf("&",
                                        textIndex + 1)), 64,
                                this.animValues[3] + this.scrollOffset,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        textIndex = this.messageText.indexOf("&", textIndex + 1);
                    }
                }
                // All rows after the message are positioned from the last message line's y. line
                // counts 15 pixel steps below it.
                int line = 4;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    g.drawString(strings[39], 64, this.animValues[3] + line
                            * 15, Graphics.TOP | Graphics.RIGHT);
                    for (int j = 0; j < 2; j++) {
                        drawDigit(g, 67 + j * 7, this.animValues[3] + line
                                * 15 + 3, this.animValues[9 + j], 2);
                    }
                }
                line += 2;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    g.drawString(strings[55], 64, this.animValues[3] + line
                            * 15, Graphics.TOP | Graphics.HCENTER);
                    line++;
                    int completions = this.progress[1];
                    drawDigit(g, 50, this.animValues[3] + line * 15 + 3,
                            completions / 1000, 2);
                    drawDigit(g, 57, this.animValues[3] + line * 15 + 3,
                            completions / 100 % 10, 2);
                    drawDigit(g, 64, this.animValues[3] + line * 15 + 3,
                            completions % 100 / 10, 2);
                    drawDigit(g, 71, this.animValues[3] + line * 15 + 3,
                            completions % 10, 2);
                } else {
                    line++;
                }
                line += 2;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    g.drawString(strings[42], 18 - xShift, this.animValues[3]
                            + line * 15, Graphics.TOP | Graphics.LEFT);
                    // kills[3] to kills[11] are drawn as nine single digits from x 48 to 104.
                    for (int c = 3; c < 12; c++) {
                        drawDigit(g, 27 + xShift + c * 7, this.animValues[3]
                                + line * 15 + 3, this.kills[c], 2);
                    }
                }
                line += 2;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    int rowY = this.animValues[3] + line * 15 + 3;
                    int shift = 4;
                    g.drawString(strings[50], 26 - shift, rowY - 3,
                            Graphics.TOP | Graphics.LEFT);
                    // The six digits form three pairs. Thin 1 by 5 marks are drawn between the
                    // pairs at x 75 and 91.
                    drawDigit(g, 64 + shift - 7, rowY, this.timeData[3], 2);
                    drawDigit(g, 64 + shift, rowY, this.timeData[4], 2);
                    drawDigit(g, 64 + shift + 9, rowY, this.timeData[5], 2);
                    drawDigit(g, 64 + shift + 16, rowY, this.timeData[6], 2);
                    drawDigit(g, 64 + shift + 25, rowY, this.timeData[1], 2);
                    drawDigit(g, 64 + shift + 32, rowY, this.timeData[2], 2);
                    drawClippedImage(g, this.images[1], 71 + shift, rowY, 55,
                            46, 1, 5);
                    drawClippedImage(g, this.images[1], 87 + shift, rowY, 55,
                            46, 1, 5);
                }
                line += 2;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    g.drawString(strings[51], 64, this.animValues[3]
                            + line * 15, Graphics.TOP | Graphics.HCENTER);
                }
                line++;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    // Five slots are shown: the first timeData[9] are drawn with one clip,
                    // and the rest with the other.
                    for (int s = 0; s < 5; s++) {
                        if (this.timeData[9] > s) {
                            drawClippedImage(g, this.bannerImage, 42 + s * 9,
                                    this.animValues[3] + line * 15, 28, 0, 7, 8);
                        } else {
                            drawClippedImage(g, this.bannerImage, 42 + s * 9,
                                    this.animValues[3] + line * 15, 35, 0, 7, 8);
                        }
                    }
                }
                line += 2;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    g.drawString(strings[52], 4, this.animValues[3]
                            + line * 15, Graphics.TOP | Graphics.LEFT);
                    // The two digits are a fixed 0 followed by the ones digit of timeData[9].
                    drawDigit(g, 111, this.animValues[3] + line * 15 + 3, 0, 2);
                    drawDigit(g, 118, this.animValues[3] + line * 15 + 3,
                            this.timeData[9] % 10, 2);
                }
                line += 2;
                line += 2;
                g.setColor(0xFFFFFF);
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    g.drawString(strings[100], 64, this.animValues[3] + line
                            * 15, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws the units, their shadows, edge arrows and timed effects for one frame, and counts
     * down effectTimer and levelUpFlash[0] as it goes. Calling it more than once per frame makes
     * those effects run faster.
     */
    private void drawUnits(Graphics g) {
        int ix = 0;
        int footY = 0;
        int isSpecialFrame = 0;
        int drawY = 0;

        // A positive type in the extra slot unitCount + 2, or state 25, switches to a fixed view.
        // In it one unit is drawn at x 64 and y panelTop + 47, with no sorting. Every per-unit
        // array has 10 entries, so unitCount must stay at 7 or below for this index.
        if (unitTypes[unitCount + 2] > 0 || state == 25) {
            ix = 64;
            footY = panelTop + 47;
            drawY = panelTop + 47;
        } else {
            // Painter's algorithm: sort units by Y-coordinate for proper depth
            // Uses an exchange sort on drawOrder[] indices
            for (int i = 0; i < unitCount + 1; i++) {
                for (int j = i + 1; j < unitCount + 2; j++) {
                    if (unitY[drawOrder[i]] > unitY[drawOrder[j]]) {
                        int temp = drawOrder[i];
                        drawOrder[i] = drawOrder[j];
                        drawOrder[j] = temp;
                    }
                }
            }
        }

        for (int i = 0; i < unitCount + 2; i++) {
            int unit;
            if (state != 25 && unitTypes[unitCount + 2] <= 0) {
                unit = drawOrder[i];
            } else {
                // only the first unit is drawn in this mode
                unit = 0;
                i = unitCount + 2;
            }
            if (unitTypes[unit] != 0) {
                // footY is the screen y of the unit's ground point, and drawY raises
                // the sprite by unitHeight. For example, unitY 80, scrollY 4 and unitHeight 10
                // give footY 84 and drawY 74.
                if (unitTypes[unitCount + 2] == 0 && state != 25) {
                    ix = unitX[unit] - scrollX;
                    footY = unitY[unit] + scrollY;
                    drawY = footY - unitHeight[unit];
                }

                // While unit 0 is in state 21 with a countdown, this block takes one step off
                // effectTimer and the effect block below takes another. The countdown therefore
                // falls by two per frame until it reaches 1, and unitTimer[0] is held at 6
                // meanwhile.
                if (unit == 0 && effectTimer[unit] > 0 && unitState[unit] == 21) {
                    if (facing[unit] == 2) {
                        drawDirectImage(g, characterImages[11], (ix + 20 + 10) - 21, drawY - 26);
                    } else {
                        g.drawImage(characterImages[11], (ix - 20 - 10) - 10, drawY - 26, Graphics.TOP | Graphics.LEFT);
                    }
                    unitTimer[unit] = 6;
                    if (facing[unit] == 2) {
                        drawDirectImage(g, characterImages[11], ix + 20 - 21, drawY - 26);
                    } else {
                        g.drawImage(characterImages[11], (ix - 20) - 10, drawY - 26, Graphics.TOP | Graphics.LEFT);
                    }
                    effectTimer[unit] = effectTimer[unit] - 1;
                }

                // Types 6 and 21 are never replaced by an edge arrow, and neither is anything in
                // the fixed view.
                int onScreen = 0;
                if (unitTypes[unit] != 6 && unitTypes[unit] != 21 && unitTypes[unitCount + 2] == 0 && state != 25) {
                    onScreen = 1;
                }

                // units beyond the screen edge get an edge arrow instead of their sprite
                if (onScreen > 0 && ix < -unitRadius[unit]) {
                    drawClippedImage(g, images[1], 0, drawY - 16, 33, 62, 5, 7);
                } else if (onScreen > 0 && ix > 128 + unitRadius[unit]) {
                    drawClippedImage(g, images[1], 122, drawY - 16, 37, 62, 5, 7);
                } else {
                    switch (unitTypes[unit]) {
                        case 10:
                            // The shadow is drawn only while animFrame is below 20.
                            if (animFrame[unit] < 20) {
                                if (unitHeight[unit] > 0) {
                                    drawShadow(g, ix, footY, 1);
                                } else {
                                    drawShadow(g, ix, footY, 0);
                                }
                            }
                            if (state == 18 && blinkTimer[0] > 0) {
                                drawCharacterPart(g, ix, drawY, animFrame[unit], facing[unit] - 1, 1);
                            } else {
                                drawCharacterPart(g, ix, drawY, animFrame[unit], facing[unit] - 1, 0);
                            }
                            if (state == 18) {
                                if (comboData[0] > 0) {
                                    if (comboData[8] > 0) {
                                        int bx = (comboData[5] - scrollX) + randomInRange(-10, 11) - 20;
                                        if (comboData[9] > 0) {
                                            bx = bx - 10;
                                        }
                                        int by = ((comboData[7] - 20) - comboData[0]) + randomInRange(-3, 4);
                                        // comboData[9] picks the strip width: 19, 22, or 22 plus a
                                        // 3-pixel tail. It lifts the strip 7 pixels plus 7 per
                                        // step, so with comboData[9] = 2 the strip sits 21 pixels
                                        // above by and 10 pixels further left.
                                        int stripY = by - 7 - 7 * comboData[9];
                                        if (comboData[9] == 0) {
                                            drawClippedImage(g, bannerImage, bx, stripY, 0, 0, 19, 10);
                                        }
                                        if (comboData[9] == 1) {
                                            drawClippedImage(g, bannerImage, bx, stripY, 0, 0, 22, 10);
                                        }
                                        if (comboData[9] == 2) {
                                            drawClippedImage(g, bannerImage, bx, stripY, 0, 0, 22, 10);
                                            drawClippedImage(g, bannerImage, bx + 22, stripY, 19, 0, 3, 10);
                                        }
                                    } else {
                                        // Without comboData[8], the value is shown as two digits 5
                                        // pixels apart, comboData[3] then comboData[4], with a
                                        // label 8 pixels after the second. A larger comboData[0]
                                        // places it higher.
                                        int msgX = comboData[5] - scrollX;
                                        int msgY = comboData[7] - 36 - comboData[0];
                                        drawDigit(g, msgX - 4, msgY, comboData[3], 0);
                                        drawDigit(g, msgX + 1, msgY, comboData[4], 0);
                                        drawClippedImage(g, images[0], msgX + 9, msgY - 1, 0, 39, 16, 8);
                                    }
                                }
                                // levelUpFlash[0] counts down here, once for every type-10 unit
                                // drawn in state 18. The overlay stops moving while no such unit
                                // is drawn, for example while that unit is shown as an edge arrow.
                                if (levelUpFlash[0] > 0) {
                                    levelUpFlash[0] = levelUpFlash[0] - 1;
                                    int fx = ix + randomInRange(-10, 11) - 16;
                                    // The overlay sinks as the countdown runs out: with base 80, a
                                    // count of 10 gives y 50 and a count of 1 gives y 59.
                                    int fy = (levelUpFlash[2] - 20) - levelUpFlash[0] + randomInRange(-3, 4);
                                    drawClippedImage(g, images[0], fx, fy, 0, 0, 20, 13);
                                }
                                break;
                            }
                            break;
                        case 20:
                            if (state != 30 && state != 31) {
                                // Switching between 0 and 1 makes the boss bob by one pixel.
                                // drawY for this frame was already computed from the old value, so
                                // the change shows on the next frame.
                                unitHeight[unit] = frameCounter % 2;
                            }
                            // Any exception from drawBoss1 is swallowed, so a failing draw skips
                            // only this sprite and the remaining units still draw.
                            try {
                                drawBoss1(g, ix, drawY, blinkTimer[unit] % 2, facing[unit] - 1);
                                break;
                            } catch (Exception e2) {
                                break;
                            }
                        case 21:
                            // The unit is drawn only when blinkTimer is even, so an odd value
                            // hides it for that frame. blinkTimer and animFrame are separate
                            // arrays.
                            if (blinkTimer[unit] % 2 == 0) {
                                if (unitHeight[unit] > 0) {
                                    drawShadow(g, ix, footY, 1);
                                } else {
                                    drawShadow(g, ix, footY, 0);
                                }
                                drawBoss2(g, ix, drawY, animFrame[unit], facing[unit] - 1);
                                break;
                            }
                            break;
                        case 31:
                        case 32:
                        case 33:
                            if (blinkTimer[unit] % 2 == 0) {
                                if (unitHeight[unit] > 0) {
                                    // These types use shadow sizes 2 and 1 instead of the 1 and 0
                                    // used elsewhere.
                                    drawShadow(g, ix, footY, 2);
                                } else {
                                    drawShadow(g, ix, footY, 1);
                                }
                                if (unitState[unit] == 14 || unitState[unit] == 15) {
                                    // In states 14 and 15 the skeleton is clipped to a 20 by 20 box
                                    // just above the ground point. The clip must then be reset to
                                    // the full 128 by 112 screen, because the same Graphics draws
                                    // everything after it.
                                    g.setClip(ix - 10, footY - 20, 20, 20);
                                    drawSkeleton(g, ix, drawY, animFrame[unit], facing[unit] - 1, unitTypes[unit] - 31);
                                    g.setClip(0, 0, 128, 112);
                                    break;
                                }
                                drawSkeleton(g, ix, drawY, animFrame[unit], facing[unit] - 1, unitTypes[unit] - 31);
                                break;
                            }
                            break;
                        case 34:
                        case 35:
                        case 36:
                            if (blinkTimer[unit] % 2 == 0) {
                                if (unitHeight[unit] > 0) {
                                    drawShadow(g, ix, footY, 1);
                                } else {
                                    drawShadow(g, ix, footY, 0);
                                }
                                drawDemon(g, ix, drawY, animFrame[unit], facing[unit] - 1, unitTypes[unit] - 34, true);
                                break;
                            }
                            break;
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            drawShadow(g, ix, footY, 1);
                            // Each of types 40 to 44 uses its own 14-pixel column of images[15];
                            // for example, type 42 starts at x 28.
                            drawClippedImage(g, images[15], ix - 7, drawY, 14 * (unitTypes[unit] - 40), 0, 14, 14);
                            break;
                        case 6:
                            if (unitState[unit] == 82) {
                                // In state 82 the explosion sits 2 pixels below drawY - 40 for each
                                // unitTimer step, so unitTimer 5 puts it at drawY - 30.
                                drawExplosion(g, ix + bossData[1], (drawY - 40) + (unitTimer[unit] << 1), animFrame[unit] - 29, facing[unit] - 1);
                            } else {
                                drawShot(g, ix + bossData[1], drawY - 26, 6, facing[unit] - 1);
                            }
                            // bossData[0] is the number of followers, bossData[1] the
                            // lead's x offset, and bossData[2..count + 1] the followers'
                            // offsets. The array has 14 entries, which caps the count at 12.
                            // Followers are drawn from the last one back to the first.
                            for (int r = bossData[0]; r > 0; r--) {
                                drawShot(g, ix + bossData[r + 1], drawY - 26, r, facing[unit] - 1);
                            }
                            break;
                    }
                }

                // Effects still run and count down for units shown as edge arrows, because this
                // block is outside the sprite branch. Each effect lasts effectTimer frames, since
                // the counter drops by one after drawing.
                if (effectTimer[unit] > 0) {
                    switch (unitState[unit]) {
                        case 40:
                        case 45:
                            if (effectTimer[unit] == 1) {
                                // Drawn only on the final frame of the countdown. Direction comes
                                // from unit 0's facing, which picks the 6-pixel row of images[1]
                                // and shifts x by 40.
                                drawClippedImage(g, images[1], (ix + (-41) + (40 * (facing[0] - 1))), drawY - 20, 0, 40 + ((facing[0] - 1) * 6), 42, 6);
                                if (facing[0] == 1) {
                                    g.drawImage(images[5], ((ix + 1) + 10), drawY - 30, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    drawDirectImage(g, images[5], ix + 1 + (-8), drawY - 30);
                                }
                            }
                            break;
                        case 44:
                        case 51:
                            if (facing[unit] > 0) {
                                if (facing[unit] == 2) {
                                    drawDirectImage(g, images[9], (ix + (-29)) + 3, drawY - 28);
                                    drawDirectImage(g, images[11], ix + (-17), drawY - 30);
                                } else {
                                    g.drawImage(images[9], ((ix + 17) + 4), drawY - 28, Graphics.TOP | Graphics.LEFT);
                                    g.drawImage(images[11], (ix + (-23)) + 13 + 4, drawY - 30, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            break;
                        case 52:
                            if (facing[unit] > 0) {
                                if (facing[unit] == 1) {
                                    g.drawImage(images[6], ix + 10, drawY - 28, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    drawDirectImage(g, images[6], ix + 15 + (-32), drawY - 28);
                                }
                            }
                            break;
                        case 53:
                            if (facing[unit] > 0) {
                                // The two-image variant is chosen when unit 0's counter is exactly
                                // 2.
                                if (effectTimer[0] == 2) {
                                    if (facing[unit] == 1) {
                                        g.drawImage(images[10], (ix + (-30)) + 16, (drawY - 32) + 6, Graphics.TOP | Graphics.LEFT);
                                        g.drawImage(images[4], ix + 8 + 5, (drawY - 36) + 6, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        drawDirectImage(g, images[10], (ix + (-36)) + 16, (drawY - 32) + 6);
                                        drawDirectImage(g, images[4], ix + 2 + (-36), (drawY - 36) + 6);
                                    }
                                } else {
                                    if (facing[unit] == 1) {
                                        g.drawImage(images[3], ix + 3 + 6, (drawY - 31) + 6, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        drawDirectImage(g, images[3], ix + 3 + (-37), (drawY - 31) + 6);
                                    }
                                }
                            }
                            break;
                        case 54:
                            // Drawn only while the counter is exactly 2.
                            if (effectTimer[unit] == 2) {
                                if (facing[unit] - 1 > 0) {
                                    g.drawImage(images[2], ix + (-29) + 7, drawY - 45, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    drawDirectImage(g, images[2], ix + 7 + (-7), drawY - 45);
                                }
                            }
                            break;
                        case 60:
                        case 61:
                        case 72:
                            int rndM = randomInRange(0, 2);
                            if (facing[0] == 2) {
                                randomInRange(0, 2);
                                if (rndM == 0) {
                                    drawDirectImage(g, images[7], ix + (-10), drawY - 24);
                                } else {
                                    drawDirectImage(g, images[8], ix + (-10), drawY - 24);
                                }
                            } else {
                                randomInRange(0, 2);
                                if (rndM == 0) {
                                    g.drawImage(images[7], ix + (-15), drawY - 24, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawImage(images[8], ix + (-15), drawY - 24, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            break;
                        case 62:
                            drawExplosion(g, ix + randomInRange(-10, 11), drawY - effectTimer[unit] * 5, effectTimer[unit] % 3, 0);
                            break;
                        case 70:
                            // The two pairs of pieces spread apart as unit 0's counter drops: 4
                            // gives offset 0, 3 gives 15 and 1 gives 45, and the pieces also move
                            // down by half the offset. A counter above 4 makes the offset
                            // negative, so the pieces cross over.
                            int ofx = (4 - effectTimer[0]) * 15;
                            g.drawImage(images[13], ((ix + ofx) + 14), ((drawY + (ofx / 2)) - 79), Graphics.TOP | Graphics.LEFT);
                            g.drawImage(images[14], ((ix + ofx) + 11), ((drawY + (ofx / 2)) - 30), Graphics.TOP | Graphics.LEFT);
                            drawDirectImage(g, images[13], ((ix - ofx) + (-59)) - 0, ((drawY + (ofx / 2)) - 79));
                            drawDirectImage(g, images[14], ((ix - ofx) + (-44)) - 0, ((drawY + (ofx / 2)) - 30));
                            break;
                        case 99:
                            // The pile shrinks in stages as the counter falls past 16, 8, 4 and 1;
                            // at 1 nothing is drawn.
                            if (effectTimer[unit] > 16) {
                                drawFlippedIcon(g, 0, ix + (-4), drawY);
                                drawFlippedIcon(g, 0, ix + 4, drawY);
                                drawFlippedIcon(g, 0, ix, drawY - 9);
                            } else if (effectTimer[unit] > 8) {
                                drawFlippedIcon(g, 0, ix + (-4), drawY);
                                drawFlippedIcon(g, 0, ix + 4, drawY);
                                drawFlippedIcon(g, 0, ix, drawY - 9);
                                drawFlippedIcon(g, 0, ix, drawY - 3);
                                drawFlippedIcon(g, 0, ix + (-4), drawY - 7);
                                drawFlippedIcon(g, 1, ix + 2, drawY - 15);
                            } else if (effectTimer[unit] > 4) {
                                drawFlippedIcon(g, 0, ix, drawY - 9);
                                drawFlippedIcon(g, 1, ix + 5, drawY - 5);
                                drawFlippedIcon(g, 0, ix + (-4), drawY - 7);
                                drawFlippedIcon(g, 1, ix + 2, drawY - 19);
                            } else if (effectTimer[unit] > 1) {
                                drawFlippedIcon(g, 1, ix + 2, drawY - 19);
                                drawFlippedIcon(g, 1, ix + (-3), drawY - 11);
                                drawFlippedIcon(g, 1, ix + 5, drawY - 9);
                            }
                            break;
                        case 300:
                            if (facing[unit] == 1) {
                                // Counter values 10, 9 and 8 draw the piece rising 30, 60 and 90
                                // pixels above this unit, and 7 to 3 draw nothing. Values 2 and 1
                                // bring it down above unit 0, and hurtPlayer runs on 1 only, so
                                // once per countdown. These positions use unitX and unitY
                                // directly, so unitHeight is ignored.
                                if (effectTimer[unit] == 10) {
                                    g.drawImage(skeletonImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 30, Graphics.TOP | Graphics.LEFT);
                                } else if (effectTimer[unit] == 9) {
                                    g.drawImage(skeletonImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 60, Graphics.TOP | Graphics.LEFT);
                                } else if (effectTimer[unit] == 8) {
                                    g.drawImage(skeletonImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 90, Graphics.TOP | Graphics.LEFT);
                                } else if (effectTimer[unit] == 2) {
                                    g.drawImage(skeletonImages[2], unitX[0] - scrollX, (unitY[0] + scrollY) - 90, Graphics.TOP | Graphics.LEFT);
                                } else if (effectTimer[unit] == 1) {
                                    g.drawImage(skeletonImages[2], unitX[0] - scrollX, (unitY[0] + scrollY) - 30, Graphics.TOP | Graphics.LEFT);
                                    hurtPlayer(unit);
                                }
                            } else if (effectTimer[unit] == 10) {
                                drawDirectImage(g, skeletonImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 30);
                            } else if (effectTimer[unit] == 9) {
                                drawDirectImage(g, skeletonImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 60);
                            } else if (effectTimer[unit] == 8) {
                                drawDirectImage(g, skeletonImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 90);
                            } else if (effectTimer[unit] == 2) {
                                drawDirectImage(g, skeletonImages[2], unitX[0] - scrollX, (unitY[0] + scrollY) - 90);
                            } else if (effectTimer[unit] == 1) {
                                drawDirectImage(g, skeletonImages[2], unitX[0] - scrollX, (unitY[0] + scrollY) - 30);
                                hurtPlayer(unit);
                            }
                            break;
                        case 500:
                            int ht = 0;
                            // Types 34 and up draw the fire 5 pixels lower.
                            if (unitTypes[unit] >= 34) {
                                ht = 5;
                            }
                            if (facing[unit] - 1 > 0) {
                                // Frame parity switches between the two fire images on each
                                // frame.
                                drawDirectImage(g, fireImages[frameCounter % 2], ix + (-40), (drawY - 28) + ht);
                            } else {
                                g.drawImage(fireImages[frameCounter % 2], ix + 5, (drawY - 28) + ht, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 953:
                            if (facing[unit] - 1 > 0) {
                                // For both facings, plain and direct drawing alternate on frame
                                // parity.
                                if (frameCounter % 2 == 0) {
                                    drawDirectImage(g, boss2Images[3], ix + (-44), drawY - 25);
                                } else {
                                    g.drawImage(boss2Images[3], ix + (-44), drawY - 25, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (frameCounter % 2 == 0) {
                                g.drawImage(boss2Images[3], ix + 9, drawY - 25, Graphics.TOP | Graphics.LEFT);
                            } else {
                                drawDirectImage(g, boss2Images[3], ix + 9, drawY - 25);
                            }
                            break;
                        case 954:
                            if (facing[unit] - 1 > 0) {
                                if (frameCounter % 2 == 0) {
                                    drawDirectImage(g, boss2Images[4], ix + (-44), drawY - 25);
                                } else {
                                    g.drawImage(boss2Images[4], ix + (-44), drawY - 25, Graphics.TOP | Graphics.LEFT);
                                }
                            } else if (frameCounter % 2 == 0) {
                                g.drawImage(boss2Images[4], ix + 9, drawY - 25, Graphics.TOP | Graphics.LEFT);
                            } else {
                                drawDirectImage(g, boss2Images[4], ix + 9, drawY - 25);
                            }
                            break;
                        case 960:
                            drawExplosion(g, ix + randomInRange(-10, 11), drawY - randomInRange(20, 40), effectTimer[unit] % 3, 0);
                            break;
                    }
                    effectTimer[unit] = effectTimer[unit] - 1;
                }
            }
        }

        // This is the extra drawing for the fixed view. ix and drawY still hold 64 and panelTop +
        // 47 here, because the loop only recomputes them outside this view.
        if (unitTypes[unitCount + 2] > 0 || state == 25) {
            // A demoSkill outside 0 to 5 leaves isSpecialFrame at 0.
            switch (demoSkill) {
                case 1: isSpecialFrame = unitState[0] == 53 ? 1 : 0; break;
                case 2: isSpecialFrame = unitState[0] == 43 ? 1 : 0; break;
                case 3: isSpecialFrame = unitState[0] == 35 ? 1 : 0; break;
                case 4: isSpecialFrame = unitState[0] == 21 ? 1 : 0; break;
                case 5: isSpecialFrame = unitState[0] == 54 ? 1 : 0; break;
                case 0: isSpecialFrame = unitState[0] == 70 ? 1 : 0; break;
            }
            // A negative animFrame in the extra slot hides it.
            if (state == 7 && (demoSkill == 2 || demoSkill == 3) && animFrame[unitCount + 2] >= 0) {
                if (unitState[unitCount + 2] != 31 && unitState[0] != 43) {
                    if (unitHeight[unitCount + 2] > 0) {
                        drawShadow(g, ix + (-20), drawY, 2);
                    } else {
                        drawShadow(g, ix + (-20), drawY, 1);
                    }
                }
                switch (unitState[unitCount + 2]) {
                    case 31:
                        if (unitState[0] == 35) {
                            if (unitTimer[0] >= 4) {
                                drawDemon(g, ix, drawY - 34, 4, 0, 0, true);
                            } else {
                                drawDemon(g, ix + (-20), drawY - 10, 4, 0, 0, true);
                            }
                        } else if (animFrame[0] == 11 || unitTimer[unitCount + 2] > 18) {
                            drawDemon(g, ix + (-20), drawY, 1, 0, 0, true);
                        } else {
                            drawDemon(g, ix, drawY - 24, 4, 0, 0, true);
                        }
                        break;
                    case 41:
                    case 42:
                        if (unitTimer[unitCount + 2] > 19) {
                            drawDemon(g, ix + (-20), drawY - 10, 2, 0, 0, true);
                        } else {
                            drawDemon(g, ix + (-20), drawY, 4, 0, 0, true);
                        }
                        break;
                    case 45:
                    case 46:
                        if (unitTimer[unitCount + 2] > 14) {
                            drawDemon(g, ix, drawY - 30, 4, 0, 0, true);
                        } else if (unitTimer[unitCount + 2] == 14) {
                            drawDemon(g, ix + 15, drawY - 10, 4, 0, 0, true);
                        } else {
                            drawDemon(g, ix + (-20), drawY - 10, 2, 0, 0, true);
                        }
                        break;
                    case 97:
                        drawDemon(g, ix + (-20), drawY, 4, 0, 0, true);
                        break;
                    default:
                        drawDemon(g, ix + (-20), drawY, animFrame[unitCount + 2], 0, 0, true);
                        break;
                }
            }
        }

        // Drawn after every unit so it ends up on top; only the fixed view can set isSpecialFrame.
        if (isSpecialFrame != 0) {
            int sx = (ix + randomInRange(-10, 11)) - 40;
            int sy = ((drawY - 20) + randomInRange(-3, 4)) - 7;
            drawClippedImage(g, bannerImage, sx, sy, 0, 0, 28, 10);
        }
    }

    private void drawGame(Graphics graphics) {
        graphics.setColor(0, 64, 0);
        graphics.fillRect(0, 0, 128, 112);
        drawScene(graphics);
        drawUnits(graphics);
        if (mode == 20) {
            if (timeData[0] > 0) {
                if (state == 18) {
                    // The countdown advances only while state is 18, one step per drawn frame. In
                    // any other state it pauses but is still shown.
                    timeData[0]--;
                }
                // Example: 3725 gives 1 hour, 2 minutes and 5 seconds, stored as digits
                // 0,1,0,2,0,5 in timeData[1..6]. The (digit / 2 << 1) term adds 2 pixels
                // after every pair, giving x = 29, 36, 45, 52, 61, 68, with the separators at 43
                // and 59.
                int hours = timeData[0] / 3600;
                int minutes = (timeData[0] - hours * 3600) / 60;
                int seconds = timeData[0] % 60;
                timeData[1] = hours / 10;
                timeData[2] = hours % 10;
                timeData[3] = minutes / 10;
                timeData[4] = minutes % 10;
                timeData[5] = seconds / 10;
                timeData[6] = seconds % 10;
                for (int digit = 0; digit < 6; digit++) {
                    drawDigit(graphics, 29 + digit * 7 + (digit / 2 << 1), 104, timeData[digit + 1], 2);
                }
            } else {
                // Runs on every frame once the countdown is at zero, not just once. The zeros
                // blink on odd frames in state 18 and stay lit otherwise.
                hurtPlayer(0);
                if (frameCounter % 2 > 0 || state != 18) {
                    for (int digit = 0; digit < 6; digit++) {
                        drawDigit(graphics, 29 + digit * 7 + (digit / 2 << 1), 104, 0, 2);
                    }
                }
            }
            drawClippedImage(graphics, images[1], 43, 104, 55, 46, 1, 5);
            drawClippedImage(graphics, images[1], 59, 104, 55, 46, 1, 5);
            drawClippedImage(graphics, images[0], 4, 103, 0, 22, 17, 7);
        } else {
            // Outside mode 20 the counter runs upward instead, wrapping from 3600 back to 1 and
            // counting each wrap in timeData[8].
            timeData[0]++;
            if (timeData[0] > 3600) {
                timeData[0] = 1;
                timeData[8]++;
            }
        }
        int offsetX = 0;
        if (blinkTimer[0] > 0) {
            // While blinkTimer[0] is positive, the status bar jitters one pixel left on odd
            // frames.
            offsetX -= frameCounter % 2;
        }
        drawClippedImage(graphics, images[1], offsetX, 0, 0, 0, 40, 14);
        if (unitHealth[0] > 0) {
            // The divisor is playerStats[0] / 10, so playerStats[0] must be at least 10 or
            // this divides by zero. With playerStats[0] = 100, health 100 gives 24 - 0 = 24
            // pixels, and health 50 gives 24 - 15 * 23 / 30 = 24 - 11 = 13.
            int healthBarWidth = 24 - (30 - unitHealth[0] * 3 / (playerStats[0] / 10)) * 23 / 30;
            graphics.setColor(4, 154, 156);
            graphics.fillRect(offsetX + 10, 2, healthBarWidth, 3);
            graphics.setColor(4, 206, 156);
            graphics.drawLine(offsetX + 10, 3, offsetX + 9 + healthBarWidth - 1, 3);
        }
        if (playerStats[1] > 0) {
            // Same scale as the health bar, with playerStats[2] as the maximum (it must be at
            // least 10) and 23 pixels when full. Half the maximum gives 23 - 11 = 12.
            int barWidth = 23 - (30 - playerStats[1] * 3 / (playerStats[2] / 10)) * 23 / 30;
            graphics.setColor(252, 2, 4);
            graphics.drawLine(offsetX + 10, 6, offsetX + 10 + barWidth, 6);
            graphics.setColor(156, 2, 4);
            graphics.drawLine(offsetX + 10, 7, offsetX + 10 + barWidth, 7);
        }
        drawClippedImage(graphics, images[1], 96, 0, 0, 62, 32, 13);
        // enemiesLeft[1..3] hold the ones, tens and hundreds of enemiesLeft[0] and are drawn right to
        // left from x 110. Zero or negative values show as 000.
        enemiesLeft[3] = 0;
        enemiesLeft[2] = 0;
        enemiesLeft[1] = 0;
        if (enemiesLeft[0] > 0) {
            enemiesLeft[3] = enemiesLeft[0] / 100;
            enemiesLeft[2] = enemiesLeft[0] / 10 % 10;
            enemiesLeft[1] = enemiesLeft[0] % 10;
        }
        for (int digit = 0; digit < 3; digit++) {
            drawDigit(graphics, 110 - digit * 6, 1, enemiesLeft[digit + 1], 0);
        }
        // bossBar[0] indexes unitHealth for the unit whose bar is shown, and bossBar[1] divides that
        // health into pixels, so bossBar[1] must not be zero. The bar is capped at 100 pixels to fit
        // inside the 102-wide black box.
        if (bossBar[0] > 0) {
            drawClippedImage(graphics, images[0], 10, 93, 0, 14, 17, 7);
            graphics.setColor(0);
            graphics.fillRect(9, 100, 102, 7);
            if (unitHealth[bossBar[0]] > 0) {
                graphics.setColor(255, 0, 0);
                int healthPercent;
                if ((healthPercent = unitHealth[bossBar[0]] / bossBar[1]) > 100) {
                    healthPercent = 100;
                }
                graphics.fillRect(10, 101, healthPercent, 5);
            } else {
                // Reaching zero health sets stageCleared to 1 on every frame this is drawn.
                stageCleared = 1;
            }
        }
        // Copied after drawUnits, so it holds unit 0's position from this frame.
        playerStats[3] = unitX[0];
        playerStats[4] = unitY[0];
        // Blinks on two of every three frames, and only in state 18.
        if (levelStats[3] > 0 && frameCounter % 3 > 0 && state == 18) {
            drawClippedImage(graphics, images[0], 83, 100, 0, 29, 40, 10);
        }
    }

    private void drawTitle(Graphics graphics) {
        int shiftY = 0;
        clearScreen(graphics);
        drawScene(graphics);
        drawClippedImage(graphics, titleImage, 20, 0, 0, 0, 91, 87);
        drawClippedImage(graphics, titleImage, 22, 99, 0, 89, 91, 13);
        graphics.setColor(0xFFFFFF);
        // blinking prompt
        if (frameCounter % 10 > 4) {
            // With shiftY 0 and lineHeight 8, y is (100 + 88 - 8 - 6) / 2 = 87 plus scrollOffset.
            drawOutlinedText(graphics, strings[56], 64, (100 + shiftY + 88 - lineHeight - 2 - 4) / 2 + scrollOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws a framed, centered one-line panel of height lineHeight + 8. The optional arrows sit 5
     * pixels inside each side, vertically centered.
     */
    private void drawPanel(Graphics graphics, String text, int y, int width, boolean withArrows) {
        int height = lineHeight + 8;
        drawFrame(graphics, (128 - width) / 2, y, width, height);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, 64, y + 4 + scrollOffset - 2, Graphics.HCENTER | Graphics.TOP);
        if (withArrows) {
            drawClippedImage(graphics, images[1], (128 - width) / 2 + 5, y + height / 2 - 2, 43, 46, 5, 5);
            drawClippedImage(graphics, images[1], (128 - width) / 2 + width - 10, y + height / 2 - 2, 43, 46, 5, 5);
        }
    }

    private void drawMenu(Graphics graphics) {
        int overflow = 0;
        int crcTableReady = 0;
        int selected = 0;
        int visibleRows = 6;
        int scrollPixels = 0;
        String labels = "";
        String title = "";
        String footer = "";
        // menu labels are joined into one string, each ended by '&'
        switch (state) {
            case 2:
                selected = mainMenuIndex;
                crcTableReady = 6;
                for (int index = 0; index < crcTableReady; index++) {
                    labels = new StringBuffer().append(labels).append(strings[index]).append("&").toString();
                }
                title = strings[7];
                footer = strings[1];
                break;
            case 6:
                selected = modeMenuIndex;
                crcTableReady = 3;
                for (int index = 0; index < crcTableReady; index++) {
                    labels = new StringBuffer().append(labels).append(strings[18 + index]).append("&").toString();
                }
                title = strings[0];
                footer = strings[19];
                break;
            case 8:
                selected = demoSkill;
                crcTableReady = 7;
                // Seven items: six labels from strings[21..26], then strings[29] as the last.
                for (int index = 0; index < crcTableReady - 1; index++) {
                    labels = new StringBuffer().append(labels).append(strings[21 + index]).append("&").toString();
                }
                labels = new StringBuffer().append(labels).append(strings[29]).append("&").toString();
                title = "";
                footer = strings[26];
                break;
            case 21:
                selected = pauseMenuIndex;
                crcTableReady = 5;
                for (int index = 0; index < crcTableReady; index++) {
                    labels = new StringBuffer().append(labels).append(strings[1 + index]).append("&").toString();
                }
                title = strings[7];
                footer = strings[1];
                break;
            case 32:
                selected = skillMenuIndex;
                crcTableReady = 8;
                for (int index = 0; index < crcTableReady; index++) {
                    labels = new StringBuffer().append(labels).append(strings[22 + index]).append("&").toString();
                }
                title = "";
                footer = strings[26];
                break;
            default:
                break;
        }
        int textIndex = -1;
        clearScreen(graphics);
        if (!title.equals("")) {
            // With lineHeight 8 and 6 items, (112 - (21 + 15 * 6)) / 2 + 21 = 21, so the title
            // panel lands at y 0. Lists too tall to center fall back to y 2 and turn on overflow,
            // which clips rows and shows scroll arrows.
            panelTop = (112 - (21 + (lineHeight + 7) * crcTableReady)) / 2 + 21;
            int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(title) + 40;
            if (panelTop >= 0) {
                drawPanel(graphics, title, panelTop - 21, titleWidth, true);
            } else {
                drawPanel(graphics, title, 0, titleWidth, true);
                overflow = 1;
                panelTop = 2;
            }
        } else {
            // Without a title one more row fits. Example: 8 untitled items need 120 pixels, so
            // panelTop would be -4 and overflow is used.
            visibleRows++;
            panelTop = (112 - (lineHeight + 7) * crcTableReady) / 2;
            if (panelTop < 0) {
                overflow = 1;
                panelTop = 2;
            }
        }
        int xShift = 0;
        int row = 0;
        int itemHeight = lineHeight + 6 - 1;
        // Every row gets the width of the footer string plus 40, whatever the width of its own
        // label.
        int panelWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(footer) + 27 + 13;
        rowHeight = itemHeight + 2;
        // Scrolls just far enough that the selected row is the last visible one. With 7 visible
        // rows of 15 pixels, selecting item 7 scrolls by 15.
        if (selected >= visibleRows) {
            scrollPixels = rowHeight * (selected - visibleRows + 1);
        }

        int item = 0;
        for (; item < crcTableReady &&
                (overflow == 0 || panelTop - scrollPixels + rowHeight * row <= rowHeight * visibleRows); row++,
                item++) {

            drawFrame(graphics, (128 - panelWidth) / 2 - xShift, panelTop - scrollPixels + rowHeight * row, panelWidth, itemHeight);
            graphics.setColor(0xFFDB00);
            textIndex++;
            // The start index is read before the assignment in the same call runs, so the
            // substring spans from just past the previous '&' up to the next one, and textIndex is
            // left on that '&' for the next row. Rows are drawn in order from item 0, which keeps
            // this walk aligned; a label containing '&' would shift every later row.
            graphics.drawString(labels.substring(textIndex, textIndex = labels.indexOf('&', textIndex)), 64, panelTop - scrollPixels + rowHeight * row + 3 + scrollOffset - 2, Graphics.HCENTER | Graphics.TOP);
            int highlight = 0;
            // On two of every three frames, the selected row's arrows switch to the sprite 6
            // pixels to the right.
            if (frameCounter % 3 > 0 && selected == item) {
                highlight = 6;
            }
            drawClippedImage(graphics, images[1], (128 - panelWidth - xShift) / 2 + 5, panelTop - scrollPixels + itemHeight / 2 - 2 + rowHeight * row, 43 + highlight, 46, 5, 5);
            drawClippedImage(graphics, images[1], (128 - panelWidth - xShift) / 2 + panelWidth - 10, panelTop - scrollPixels + itemHeight / 2 - 2 + rowHeight * row, 43 + highlight, 46, 5, 5);
            // Scroll arrows appear only for overflowing lists and blink on three of every six
            // frames.
            if (overflow != 0 && frameCounter % 6 > 2) {
                drawClippedImage(graphics, images[1], 121, panelTop + 5, 42, 62, 7, 5);
                drawClippedImage(graphics, images[1], 121, panelTop + rowHeight * visibleRows - 10, 42, 66, 7, 5);
            }
        }
    }

    private void drawSettings(Graphics graphics) {
        String scoreText = new StringBuffer().append(strings[32]).append("/").append(strings[33]).toString();
        clearScreen(graphics);
        // With lineHeight 8, (112 - (25 + 19 * 3)) / 2 + 25 = 40, so the title panel sits at y 15
        // and the rows are 19 pixels apart.
        panelTop = (112 - (25 + (lineHeight + 11) * 3)) / 2 + 25;
        int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[3]) + 40;
        drawPanel(graphics, strings[3], panelTop - 25, titleWidth, true);
        // The frames span x 2 to 126.
        int frameWidth = 124;
        int height = lineHeight + 8;
        rowHeight = height + 3;
        for (int row = 0; row < 3; row++) {
            drawFrame(graphics, 2, panelTop + rowHeight * row, frameWidth, height);
            int highlight = 0;
            if (frameCounter % 3 > 0 && optionIndex == row) {
                highlight = 6;
            }
            drawClippedImage(graphics, images[1], 5, panelTop + height / 2 - 2 + rowHeight * row, 43 + highlight, 46, 5, 5);
            drawClippedImage(graphics, images[1], 118, panelTop + height / 2 - 2 + rowHeight * row, 43 + highlight, 46, 5, 5);
        }
        graphics.setColor(0xFFDB00);
        graphics.drawString(strings[34], 19, panelTop + 4 + scrollOffset, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(strings[35], 19, panelTop + rowHeight + 4 + scrollOffset, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(strings[36], 64, panelTop + (rowHeight << 1) + 4 + scrollOffset, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(36, 73, 0);
        graphics.drawString(scoreText, 109, panelTop + rowHeight + 4 + scrollOffset, Graphics.RIGHT | Graphics.TOP);
        // Five dim segments 4 pixels apart, then the first options[0] of them relit green.
        for (int star = 0; star < 5; star++) {
            graphics.setColor(36, 73, 0);
            graphics.fillRect(83 + (star << 2), panelTop + 5, 3, 7);
        }
        for (int star = 1; star <= options[0]; star++) {
            graphics.setColor(0, 255, 0);
            graphics.fillRect(83 + (star - 1 << 2), panelTop + 5, 3, 7);
        }
        // Lines forming a dash left of the meter and a cross right of it.
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(76, panelTop + 8, 80, panelTop + 8);
        graphics.drawLine(104, panelTop + 8, 108, panelTop + 8);
        graphics.drawLine(106, panelTop + 6, 106, panelTop + 6 + 4);
        // The full "a/b" text is drawn dim first; this overdraws one side in white. When
        // options[1] is 0 it is the right part; otherwise it is the left part, starting
        // where the right-aligned text begins.
        if (options[1] == 0) {
            graphics.drawString(strings[33], 109, panelTop + rowHeight + 4 + scrollOffset, Graphics.RIGHT | Graphics.TOP);
        } else {
            graphics.drawString(strings[32], 109 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(scoreText), panelTop + rowHeight + 4 + scrollOffset, Graphics.LEFT | Graphics.TOP);
        }
        drawClippedImage(graphics, images[1], 10, 100, 43, 40, 10, 5);
        drawClippedImage(graphics, images[1], 108, 100, 54, 40, 10, 5);
    }

    private void drawRecords(Graphics graphics) {
        int shift = 0;
        clearScreen(graphics);
        // With lineHeight 8, (112 - (25 + 17 * 3 + 42)) / 2 + 23 = 20, so the title panel sits at
        // y 1.
        panelTop = (112 - (25 + (lineHeight + 9) * 3 + 42)) / 2 + 23;
        if (backState != 18) {
            int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[2]) + 40;
            drawPanel(graphics, strings[2], panelTop - 19, titleWidth, true);
        } else {
            int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[37]) + 40;
            drawPanel(graphics, strings[37], panelTop - 19, titleWidth, true);
        }
        drawClippedImage(graphics, images[1], 10, 10, 43, 40, 10, 5);
        drawClippedImage(graphics, images[1], 108, 10, 54, 40, 10, 5);
        // Shifts all results drawing 4 pixels right. It is paired with the reverse translate at
        // the end, so no early return may sit between them.
        graphics.translate(4, 0);
        int frameHeight = lineHeight + 5;
        rowHeight = frameHeight + 3;
        if (recordsPage == 0) {
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop, 31 + shift + 6, frameHeight);
            drawFrame(graphics, 40 + shift / 2, panelTop, 81, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop + rowHeight, 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop + (rowHeight << 1), 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop + rowHeight * 3, 108 + shift + 12, 20);
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop + rowHeight * 3 + 23, 108 + shift + 12, 20);
            graphics.setColor(0xFFDB00);
            graphics.drawString(strings[39], 10 - shift / 2 - 7, panelTop + 3 + scrollOffset - 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[40], 43 + shift / 2 - 1, panelTop + 3 + scrollOffset - 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[41], 10 - shift / 2, panelTop + rowHeight + 3 + scrollOffset - 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[42], 10 - shift / 2, panelTop + (rowHeight << 1) + 3 + scrollOffset - 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[43], 12 - shift / 2, panelTop + rowHeight * 3 + 6 + scrollOffset, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[44], 12 - shift / 2, panelTop + rowHeight * 3 + 23 + 6 + scrollOffset, Graphics.LEFT | Graphics.TOP);
            // animValues[9..12] are a scratch digit buffer reused for every number below, so
            // afterwards they hold only the last value split here.
            animValues[9] = levelStats[0] / 10;
            animValues[10] = levelStats[0] % 10;
            for (int digit = 0; digit < 2; digit++) {
                drawDigit(graphics, 26 + digit * 5 + shift / 2, panelTop + 4, animValues[9 + digit], 1);
            }
            // Four-digit split: 1234 gives 1,2,3,4. Values must stay below 10000 to fit the four
            // digits.
            animValues[9] = levelStats[1] / 1000;
            animValues[10] = levelStats[1] / 100 % 10;
            animValues[11] = levelStats[1] / 10 % 10;
            animValues[12] = levelStats[1] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 66 + digit * 5 + shift / 2 + 2, panelTop + 4, animValues[9 + digit], 1);
            }
            animValues[9] = levelStats[2] / 1000;
            animValues[10] = levelStats[2] / 100 % 10;
            animValues[11] = levelStats[2] / 10 % 10;
            animValues[12] = levelStats[2] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 92 + digit * 5 + shift / 2 + 2, panelTop + 4, animValues[9 + digit], 1);
            }
            drawClippedImage(graphics, images[1], 87 + shift / 2 + 2, panelTop + 5, 57, 46, 5, 5);
            animValues[9] = maxCombo / 100;
            animValues[10] = maxCombo / 10 % 10;
            animValues[11] = maxCombo % 10;
            for (int digit = 0; digit < 3; digit++) {
                drawDigit(graphics, 90 + digit * 7 + shift / 2, panelTop + rowHeight + 5, animValues[9 + digit], 2);
            }
            // kills[4..11] are drawn as eight single digits, the first at x 55.
            for (int digit = 4; digit < 12; digit++) {
                drawDigit(graphics, 27 + digit * 7 + shift / 2, panelTop + (rowHeight << 1) + 5, kills[digit], 2);
            }
            animValues[9] = unitHealth[0] / 1000;
            animValues[10] = unitHealth[0] / 100 % 10;
            animValues[11] = unitHealth[0] / 10 % 10;
            animValues[12] = unitHealth[0] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 31 + digit * 5 + shift / 2 + 20, panelTop + rowHeight * 3 + 2, animValues[9 + digit], 1);
            }
            animValues[9] = playerStats[0] / 1000;
            animValues[10] = playerStats[0] / 100 % 10;
            animValues[11] = playerStats[0] / 10 % 10;
            animValues[12] = playerStats[0] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 61 + digit * 5 + shift / 2 + 20, panelTop + rowHeight * 3 + 2, animValues[9 + digit], 1);
            }
            drawClippedImage(graphics, images[1], 55 + shift / 2 + 20, panelTop + rowHeight * 3 + 3, 57, 46, 5, 5);
            // Bar widths are value * 2 / 300. The outer bar gets 2 extra pixels, and the inner one
            // sits 1 pixel in and 2 down. A maximum of 1500 gives an outer width of 12; a current
            // value of 750 gives an inner width of 5.
            animValues[9] = (unitHealth[0] << 1) / 300;
            animValues[10] = (playerStats[0] << 1) / 300 + 2;
            graphics.setColor(146, 0, 0);
            graphics.fillRect(30 + shift / 2 + 20 + 10, panelTop + rowHeight * 3 + 10, animValues[10], 8);
            if (animValues[9] > 0) {
                graphics.setColor(255, 36, 85);
                graphics.fillRect(31 + shift / 2 + 20 + 10, panelTop + rowHeight * 3 + 12, animValues[9], 4);
            }
            animValues[9] = playerStats[1] / 1000;
            animValues[10] = playerStats[1] / 100 % 10;
            animValues[11] = playerStats[1] / 10 % 10;
            animValues[12] = playerStats[1] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 31 + digit * 5 + shift / 2 + 20, panelTop + rowHeight * 3 + 23 + 2, animValues[9 + digit], 1);
            }
            animValues[9] = playerStats[2] / 1000;
            animValues[10] = playerStats[2] / 100 % 10;
            animValues[11] = playerStats[2] / 10 % 10;
            animValues[12] = playerStats[2] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 61 + digit * 5 + shift / 2 + 20, panelTop + rowHeight * 3 + 23 + 2, animValues[9 + digit], 1);
            }
            drawClippedImage(graphics, images[1], 55 + shift / 2 + 20, panelTop + rowHeight * 3 + 23 + 3, 57, 46, 5, 5);
            animValues[9] = (playerStats[1] << 1) / 300;
            animValues[10] = (playerStats[2] << 1) / 300 + 2;
            graphics.setColor(146, 0, 0);
            graphics.fillRect(30 + shift / 2 + 20 + 10, panelTop + rowHeight * 3 + 23 + 10, animValues[10], 8);
            if (animValues[9] > 0) {
                graphics.setColor(255, 36, 85);
                graphics.fillRect(31 + shift / 2 + 20 + 10, panelTop + rowHeight * 3 + 23 + 12, animValues[9], 4);
            }
        } else {
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop + rowHeight * 1, 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop + (rowHeight << 1), 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop + rowHeight * 3, 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, panelTop + (rowHeight << 2), 108 + shift + 12, frameHeight);
            graphics.setColor(0xFFDB00);
            graphics.drawString("\u5f53\u524d\u5f97\u5206", 10 - shift / 2, panelTop + rowHeight * 1 + scrollOffset + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("\u7b2c\u4e00\u540d", 10 - shift / 2, panelTop + (rowHeight << 1) + scrollOffset + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("\u7b2c\u4e8c\u540d", 10 - shift / 2, panelTop + rowHeight * 3 + scrollOffset + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("\u7b2c\u4e09\u540d", 10 - shift / 2, panelTop + (rowHeight << 2) + scrollOffset + 1, Graphics.LEFT | Graphics.TOP);
            animValues[9] = score / 1000;
            animValues[10] = score / 100 % 10;
            animValues[11] = score / 10 % 10;
            animValues[12] = score % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 83 + digit * 7 + shift / 2, panelTop + rowHeight + 5, animValues[9 + digit], 2);
            }
            animValues[9] = topScores[0] / 1000;
            animValues[10] = topScores[0] / 100 % 10;
            animValues[11] = topScores[0] / 10 % 10;
            animValues[12] = topScores[0] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 83 + digit * 7 + shift / 2, panelTop + (rowHeight << 1) + 5, animValues[9 + digit], 2);
            }
            animValues[9] = topScores[1] / 1000;
            animValues[10] = topScores[1] / 100 % 10;
            animValues[11] = topScores[1] / 10 % 10;
            animValues[12] = topScores[1] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 83 + digit * 7 + shift / 2, panelTop + rowHeight * 3 + 5, animValues[9 + digit], 2);
            }
            animValues[9] = topScores[2] / 1000;
            animValues[10] = topScores[2] / 100 % 10;
            animValues[11] = topScores[2] / 10 % 10;
            animValues[12] = topScores[2] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 83 + digit * 7 + shift / 2, panelTop + (rowHeight << 2) + 5, animValues[9 + digit], 2);
            }
        }
        // Undoes the translate at the start of the method. The translation stays on the Graphics
        // object, so without this every later draw would land 4 pixels to the right.
        graphics.translate(-4, 0);
    }

	private void drawSkillFormula(Graphics g) {
		String title = "";
		String formula = "";
		switch (this.demoSkill) {
		case 0:
			title = strings[21];
			formula = "1" + strings[48] + "3";
			break;

		case 1:
			title = strings[22];
			formula = strings[45] + "+" + strings[45] + "+" + strings[47];
			break;

		case 2:
			title = strings[23];
			formula = strings[45] + "+<-(4)+" + strings[45];
			break;

		case 3:
			title = strings[24];
			formula = strings[45] + "+<-(4)+" + strings[46] + "+" + strings[46];
			break;

		case 4:
			title = strings[25];
			if (this.facing[0] == 1) {
				formula = "->(6)+->(6)+" + strings[45];
			} else {
				formula = "<-(4)+<-(4)+" + strings[45];
			}
			break;

		case 5:
			title = strings[26];
			formula = strings[45] + "+" + strings[45] + "+" + strings[46];
			break;
		}
		clearScreen(g);
		int len = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL).stringWidth(formula);
		// The offset cycles over the text width plus a 10-pixel gap. For example, a 150-pixel
		// formula gives offsets 0 to 159, so the scroll repeats every 160 frames.
		int nOff = this.frameCounter % (len + 10);
		this.panelTop = 20;
		// With lineHeight 8 this gives a 13-pixel title frame.
		int nh = this.lineHeight + 6 - 1;
		g.translate(4, 0);
		drawFrame(g, 4, this.panelTop - 17, 112, nh);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(36, 73, 85);
		g.fillRect(8, this.panelTop + 1, 104, 53);
		g.setColor(146, 146, 171);
		g.drawRect(7, this.panelTop, 105, 54);
		drawFrame(g, 4, this.panelTop + 57, 112, 26);
		g.setColor(16767744);
		if (len > 106) {
			// 文字过长时循环滚动显示
			g.setClip(6, this.panelTop + 57 + 9 + this.scrollOffset, 106, 10);
			g.drawString(formula, 6 - nOff, this.panelTop + 57 + 9
					+ this.scrollOffset, Graphics.TOP | Graphics.LEFT);
			// A second copy is drawn one period (len + 10) to the right, so the gap closes as the
			// first copy scrolls out and the loop shows no blank stretch.
			g.drawString(formula, 6 + len + 10 - nOff, this.panelTop + 57 + 9
					+ this.scrollOffset, Graphics.TOP | Graphics.LEFT);
			// Both branches undo the 4-pixel translate before the title is drawn, so x = 64
			// centres the title on the 128-pixel screen.
			g.setClip(0, 0, 128, 112);
			g.translate(-4, 0);
		} else {
			g.translate(-4, 0);
			g.drawString(formula, 64, this.panelTop + 57 + 9 + this.scrollOffset,
					Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(16777215);
		g.drawString(title, 64, this.panelTop - 17 + 3 + this.scrollOffset - 2,
				Graphics.HCENTER | Graphics.TOP);
		drawUnits(g);
	}

	private void drawUpgradePanel(Graphics g) {
		clearScreen(g);
		this.panelTop = 20;
		// A string comes first, so the two parts are joined as text, not added. For example, 7
		// shows as "07" and 12 shows as "12".
		drawPanel(g, strings[52] + this.levelStats[3] / 10
				+ this.levelStats[3] % 10, this.panelTop - 17, 112, false);
		g.translate(4, 0);
		g.setColor(36, 73, 85);
		g.fillRect(8, this.panelTop + 1, 104, 53);
		g.setColor(146, 146, 171);
		g.drawRect(7, this.panelTop, 105, 54);
		drawFrame(g, 4, this.panelTop + 57, 112, 31);
		g.setColor(36, 73, 0);
		for (int i = 0; i < 10; i++) {
			g.fillRect(22 + i * 5, this.panelTop + 57 + 19, 3, 7);
		}
		g.setColor(65280);
		// One lit bar per point of the upgrades entry chosen through itemOrder. itemOrder has 7 entries,
		// so skillMenuIndex must stay within 0 to 6.
		for (int i = 0; i < this.upgrades[itemOrder[this.skillMenuIndex]]; i++) {
			g.fillRect(22 + i * 5, this.panelTop + 57 + 19, 3, 7);
		}
		g.setColor(146, 0, 0);
		g.fillRect(74, this.panelTop + 57 + 19, 14, 7);
		g.drawLine(74, this.panelTop + 57 + 18, 87, this.panelTop + 57 + 18);
		g.drawLine(74, this.panelTop + 57 + 18 + 8, 87, this.panelTop + 57 + 18
				+ 8);
		g.drawLine(73, this.panelTop + 57 + 19, 73, this.panelTop + 57 + 19 + 6);
		g.drawLine(88, this.panelTop + 57 + 19, 88, this.panelTop + 57 + 19 + 6);
		g.setColor(16767744);
		g.drawLine(74, this.panelTop + 57 + 22, 76, this.panelTop + 57 + 22);
		g.drawLine(75, this.panelTop + 57 + 21, 75, this.panelTop + 57 + 21 + 2);
		// Panels 0 to 4 show the hundreds and tens digits of attackDamage[3..7]; 250 shows as 2
		// and 5. Panels 5 and 6 show two digits of upgrades[1] and upgrades[2], the same
		// entries itemOrder picks for them.
		if (this.skillMenuIndex < 5) {
			drawDigit(g, 77, this.panelTop + 57 + 20,
					this.attackDamage[3 + this.skillMenuIndex] / 100, 0);
			drawDigit(g, 82, this.panelTop + 57 + 20,
					(this.attackDamage[3 + this.skillMenuIndex] / 10) % 10, 0);
		} else {
			drawDigit(g, 77, this.panelTop + 57 + 20,
					this.upgrades[this.skillMenuIndex - 4] / 10, 0);
			drawDigit(g, 82, this.panelTop + 57 + 20,
					this.upgrades[this.skillMenuIndex - 4] % 10, 0);
		}
		g.translate(-4, 0);
		drawClippedImage(g, this.images[1], 12, this.panelTop + 57 + 5 + 2, 43,
				46, 5, 5);
		drawClippedImage(g, this.images[1], 128 - 8 - 10,
				this.panelTop + 57 + 5 + 2, 43, 46, 5, 5);
		g.setColor(16767744);
		switch (this.skillMenuIndex) {
		case 0:
			g.drawString(strings[22], 64, this.panelTop + 57 + 5
					+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			this.animFrame[0] = 13;
			break;

		case 1:
			g.drawString(strings[23], 64, this.panelTop + 57 + 5
					+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			this.animFrame[0] = 11;
			break;

		case 2:
			g.drawString(strings[24], 64, this.panelTop + 57 + 5
					+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			this.animFrame[0] = 15;
			break;

		case 3:
			g.drawString(strings[25], 64, this.panelTop + 57 + 5
					+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			this.animFrame[0] = 12;
			break;

		case 4:
			g.drawString(strings[26], 64, this.panelTop + 57 + 5
					+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			this.animFrame[0] = 18;
			break;

		case 5:
			// Above 9 points, a different caption replaces the usual one.
			if (this.upgrades[itemOrder[this.skillMenuIndex]] > 9)
				g.drawString(strings[30], 64, this.panelTop + 57 + 5
						+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			else
				g.drawString(strings[27], 64, this.panelTop + 57 + 5
						+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			this.animFrame[0] = 0;
			break;

		case 6:
			if (this.upgrades[itemOrder[this.skillMenuIndex]] > 9)
				g.drawString(strings[31], 64, this.panelTop + 57 + 5
						+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			else
				g.drawString(strings[28], 64, this.panelTop + 57 + 5
						+ this.scrollOffset, Graphics.HCENTER | Graphics.TOP);
			this.animFrame[0] = 0;
			break;
		}
		drawUnits(g);
	}

	private void drawHelpPages(Graphics g) {
		clearScreen(g);
		drawPanel(g, strings[1], 2, Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[1]) + 40,
				true);
		g.setColor(16767744);
		if (this.helpPage == 0) {
			for (int i = 0; i < 6; i++) {
				// Each help line is lineHeight + 6 pixels below the previous one, which is 14
				// pixels with lineHeight 8.
				g.drawString(strings[59 + i], 2, 25 + (this.lineHeight + 6)
						* i + this.scrollOffset,
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			switch (this.helpPage) {
			case 1:
				g.drawString("情节模式：必须完成每", 2, 25 + (this.lineHeight + 6)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("一个章节的任务，您可", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("以通过经验值来提升狼", 2, 25 + (this.lineHeight + 6) * 3 - 14,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("人的等级", 2, 25 + ((this.lineHeight + 6) << 2) - 14,
						Graphics.TOP | Graphics.LEFT);
				break;

			case 2:
				g.drawString("时间模式：在限定时间", 2, 25 + (this.lineHeight + 6)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("内消灭所有的敌人", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, Graphics.TOP | Graphics.LEFT);
				break;

			case 3:
				g.drawString("提示：情节模式与时间", 2, 25 + (this.lineHeight + 6)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("模式共享狼人的技能并", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("且具有相同的升级系统", 2, 25 + (this.lineHeight + 6) * 3 - 14,
						Graphics.TOP | Graphics.LEFT);
				break;

			case 4:
				g.drawString("技巧：在狼人使用“特", 2, 25 + (this.lineHeight + 6)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("殊技”(数字键1,", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("3)时精神条会减少，", 2, 25 + (this.lineHeight + 6) * 3 - 14,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("您可以利用连续快速的", 2, 25 + ((this.lineHeight + 6) << 2)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("攻击将其重新填满", 2, 25 + (this.lineHeight + 6) * 5 - 14,
						Graphics.TOP | Graphics.LEFT);
				break;

			case 5:
				g.drawString("恢复：您可以利用技能", 2, 25 + (this.lineHeight + 6)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("点数来增加生命和精神", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, Graphics.TOP | Graphics.LEFT);
				g.drawString("的最大值", 2, 25 + (this.lineHeight + 6) * 3 - 14,
						Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
		if (this.helpPage > 0) {
			drawClippedImage(g, this.images[1], 10, 100, 43, 40, 10, 5);
		}
		// The right arrow hides on the last page.
		if (this.helpPage < this.lastHelpPage) {
			drawClippedImage(g, this.images[1], 108, 100, 54, 40, 10, 5);
		}
	}

	private void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(0);
		g.fillRect(x + 1, y + 1, width - 2, height - 1);
		g.setColor(146, 146, 171);
		g.drawLine(x + 3, y, x + width - 4, y);
		g.drawLine(x + 3, y + height, x + width - 4, y + height);
		g.drawLine(x, y + 3, x, y + height - 3);
		g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 3);
		drawClippedImage(g, this.images[1], x, y, 34, 69, 4, 3);
		drawClippedImage(g, this.images[1], x, y + height - 2, 34, 72, 4, 3);
		drawClippedImage(g, this.images[1], x + width - 4, y, 38, 69, 4, 3);
		drawClippedImage(g, this.images[1], x + width - 4, y + height - 2, 38,
				72, 4, 3);
	}

	/**
	 * Passing labelNone (-1) leaves that soft-key label empty.
	 */
	private void setSoftKeys(int left, int right) {
		this.leftLabel = labelNone;
		this.rightLabel = labelNone;
		if (left != labelNone)
			this.leftLabel = left;
		if (right != labelNone)
			this.rightLabel = right;
	}

	private void drawStatusBar(Graphics g) {
		int textOffset = 3;
		g.setColor(16718080);
		// The status bar is lineHeight * 2 pixels (16) high below the play area.
		g.setClip(0, 112, 128, this.lineHeight << 1);
		g.fillRect(0, 112, 128, this.lineHeight << 1);
		g.setColor(16777215);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		if (this.leftLabel != labelNone) {
			switch (this.leftLabel) {
			case 0:
				g.drawString(strings[8], 2, 112 + textOffset, Graphics.TOP | Graphics.LEFT);
				break;

			case 1:
				g.drawString(strings[9], 2, 112 + textOffset, Graphics.TOP | Graphics.LEFT);
				break;

			case 6:
				g.drawString(strings[13], 2, 112 + textOffset, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
		if (this.rightLabel != labelNone) {
			switch (this.rightLabel) {
			case 0:
				g.drawString(strings[8], 126, 112 + textOffset, Graphics.TOP | Graphics.RIGHT);
				break;

			case 2:
				g.drawString(strings[6], 126, 112 + textOffset, Graphics.TOP | Graphics.RIGHT);
				break;

			case 3:
				g.drawString(strings[12], 126, 112 + textOffset, Graphics.TOP | Graphics.RIGHT);
				break;

			case 4:
				g.drawString(strings[10], 126, 112 + textOffset, Graphics.TOP | Graphics.RIGHT);
				break;

			case 5:
				g.drawString(strings[11], 126, 112 + textOffset, Graphics.TOP | Graphics.RIGHT);
				break;

			case 7:
				g.drawString(strings[14], 126, 112 + textOffset, Graphics.TOP | Graphics.RIGHT);
				break;

			case 8:
				g.drawString(strings[15], 126, 112 + textOffset, Graphics.TOP | Graphics.RIGHT);
				break;

			case 9:
				g.drawString(strings[16], 126, 112 + textOffset, Graphics.TOP | Graphics.RIGHT);
				break;
			}
		}
		g.setClip(0, 0, 128, 112);
	}

	/**
	 * Draws an nW by nH cut from (nLeft, nTop) of the image at (x, y). A negative size means the
	 * full image dimension. The clip is reset to the 128x112 play area afterwards.
	 */
	private void drawClippedImage(Graphics g, Image image, int x, int y,
			int nLeft, int nTop, int nW, int nH) {
		if (nW < 0)
			nW = image.getWidth();
		if (nH < 0)
			nH = image.getHeight();
		g.setClip(x, y, nW, nH);
		g.drawImage(image, x - nLeft, y - nTop, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 112);
	}

	private void drawFlippedIcon(Graphics g, int flip, int x, int y) {
		g.setClip(x - 4, y - 9, 8, 9);
		// With a HCENTER|TOP anchor and an 8-pixel clip, flip 0 shows the 8 columns just left of
		// the image centre, and flip 1 shows the 8 columns just right of it.
		g.drawImage(this.images[12], x + 4 - 8 * flip, y - 9, Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, 128, 112);
	}

	private void clearScreen(Graphics g) {
		g.setColor(0);
		// Only state 0 also blanks the status-bar strip below y = 112.
		if (this.state == 0)
			g.fillRect(0, 112, 128, 20);
		g.fillRect(0, 0, 128, 112);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
	}

	private void drawDigit(Graphics g, int x, int y, int n, int i) {
		// Digit n, from 0 to 9, is a 6-pixel-wide cell in row 20 + 7i, and odd values of i trim
		// the height.
		drawClippedImage(g, this.images[1], x, y, n * 6, i * 7 + 7 + 7 + 6, 6,
				7 - i / 2);
	}

	private boolean isInRange(int center, int value, int range) {
		// Both bounds are strict, so a value exactly range away is outside, and a range of 0 never
		// matches.
		if (center - range < value && value < center + range) {
			return true;
		}
		return false;
	}

	private int interpolate(int from, int to, int percent) { // 起点,目标,百分之几
		// Integer division truncates toward zero. For example, from 10 to 20 at 25 percent gives
		// 10 + 250 / 100 = 12.
		return from + (((to - from) * percent) / 100);
	}

	private void updateCombo(int kind, int index) {
		// comboData[2] is a one-shot flag: it is cleared here, so each hit counts once toward the
		// combo.
		if (this.comboData[2] == 1) {
			this.comboData[2] = 0;
			if (kind != 54)
				this.comboData[0] = 10;
			else
				this.comboData[0] = 25;
			if (this.comboData[0] > 0) {
				// The combo stops counting at 99. Each step adds the new combo count to
				// playerStats[1], capped at playerStats[2]; combo 5 adds 5.
				if (this.comboData[1] < 99) {
					this.comboData[1]++;
					this.playerStats[1] += this.comboData[1];
					if (this.playerStats[1] > this.playerStats[2])
						this.playerStats[1] = this.playerStats[2];
				}
				if (this.comboData[1] % 10 == 0) {
					this.comboData[8] = 10;
					if (this.comboData[1] <= 5)
						this.comboData[9] = 0;
					else if (this.comboData[1] <= 10)
						this.comboData[9] = 1;
					else
						this.comboData[9] = 2;
				}
			} else {
				this.comboData[1] = 1;
			}
			// Tens and units digits are stored for display; the cap of 99 keeps them to two
			// digits.
			this.comboData[3] = this.comboData[1] / 10;
			this.comboData[4] = this.comboData[1] % 10;
			// The popup goes midway between the hit unit and the player.
			this.comboData[5] = (this.unitX[index] + this.unitX[0]) / 2;
			this.comboData[6] = kind;
			this.comboData[7] = this.unitY[0];
			if (this.maxCombo < this.comboData[1])
				this.maxCombo = this.comboData[1];
		}
	}

	// 敌人攻击命中主角时扣除主角生命值
	private void hurtPlayer(int unitIndex) {
		int nHurt = 0;
		// Damage applies only when the player is not in unit state 101 or 70, unitHeight[0] is not
		// positive, and the game state is 18.
		if (this.unitState[0] != 101 && this.unitState[0] != 70
				&& this.unitHeight[0] <= 0 && this.state == 18) {
			switch (this.unitTypes[unitIndex]) {
			case 6:
				if (this.stage < 3) {
					// The extra damage grows with progress[1] and is capped. For example, 3
					// gives 100 + 60 = 160 below stage 3, and the cap makes 300 the most possible.
					int nt = 20 * this.progress[1];
					if (nt > 100)
						nt = 100;
					nHurt = 100 + nt;
				} else {
					int nt = 40 * this.progress[1];
					if (nt > 200)
						nt = 200;
					nHurt = 200 + nt;
				}
				break;

			case 10:
				if (this.unitHeight[0] == 0) {
					nHurt = 10;
				} else
					nHurt = 0;
				break;

			case 20:
				int nt = 4 * this.progress[1];
				if (nt > 20)
					nt = 20;
				nHurt = 20 + nt;
				break;

			case 21:
				nt = 2 * this.progress[1];
				if (nt > 10)
					nt = 10;
				nHurt = 10 + nt;
				break;

			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				// Unit types 31 to 36 map to enemyDamage[0..5].
				nHurt = this.enemyDamage[this.unitTypes[unitIndex] - 31];
				break;
			}
			this.unitHealth[0] -= nHurt;
			// Health is clamped at 0 and the player enters unit state 101 with a 20-tick timer.
			// frameCounter restarts so the death sequence counts from zero.
			if (this.unitHealth[0] <= 0) {
				this.unitHealth[0] = 0;
				this.unitState[0] = 101;
				this.unitHeight[0] = 0;
				this.unitTimer[0] = 20;
				this.animFrame[0] = 20;
				this.frameCounter = 0;
			} else
				this.blinkTimer[0] = 1;
		}
	}

	private void damageUnit(int unitIndex, int amount) {
		this.unitHealth[unitIndex] -= amount;
		if (this.unitHealth[unitIndex] <= 0) {
			if (this.unitTypes[unitIndex] <= 21) {
				if (this.unitTypes[unitIndex] == 20)
					this.score += 50;
				else
					this.score += 200;
				this.unitHeight[unitIndex] = 0;
				this.unitState[unitIndex] = 960;
				// The reward position is kept in screen coordinates, so the map scroll is
				// subtracted.
				this.bossData[10] = this.unitX[unitIndex] - this.scrollX;
				this.bossData[11] = this.unitY[unitIndex];
				this.blinkTimer[unitIndex] = 30;
				this.unitTimer[unitIndex] = 30;
				// checkpointScore is updated before saving, so a later player death rolls back only to
				// this kill.
				this.checkpointScore = this.score;
				insertTopScore();
				writeSave();
			} else {
				if (unitIndex == 0) {
					this.unitHealth[0] = 0;
					this.unitState[0] = 101;
					this.unitTimer[0] = 20;
					this.animFrame[0] = 20;
					this.frameCounter = 0;
					// The top-score insert runs before score is rolled back to checkpointScore.
					insertTopScore();
					this.score = this.checkpointScore;
					writeSave();
				} else {
					if (this.heldUnit == unitIndex)
						this.heldUnit = -1;
				}
			}
		}
	}

	private void checkHitPlayer(int centerX, int centerY, int size) {
		if (isInRange(this.unitY[0], centerY, size)) {
			int theX;
			// Facing 2 shifts the attack box to the left of the attacker. For example, size 20
			// centres it 10 pixels left, and it hits when the player's x is within 10 plus the
			// player's radius of that point.
			if (this.facing[this.shotSlot] == 2) {
				theX = centerX - (size / 2);
			} else {
				theX = centerX + (size / 2);
			}
			if (isInRange(this.unitX[0], theX, (size / 2) + this.unitRadius[0])
					&& this.unitHeight[0] < 20) {
				hurtPlayer(this.shotSlot);
				// The push on bossData[1] follows the attacker's facing and shrinks as the
				// attacker's timer grows: 50 - 30 = 20.
				if (this.facing[this.shotSlot] == 2)
					this.bossData[1] -= 50 - this.unitTimer[this.shotSlot];
				else
					this.bossData[1] += 50 - this.unitTimer[this.shotSlot];
				this.unitState[this.shotSlot] = 82;
				this.unitTimer[this.shotSlot] = 14;
				this.animFrame[this.shotSlot] = 29;
			}
		}
	}

	private void checkUnitHit(int unitIndex, int length, int range) {
		if (isInRange(this.unitY[0], this.unitY[unitIndex], range)
				&& this.unitHeight[0] < 5) {
			int theX;
			if (this.facing[unitIndex] == 2) {
				theX = this.unitX[unitIndex] - (length / 2);
			} else {
				theX = this.unitX[unitIndex] + (length / 2);
			}
			if (isInRange(this.unitX[0], theX, (length / 2) + this.unitRadius[0])
					&& this.unitHeight[0] < 20) {
				hurtPlayer(unitIndex);
			}
		}
	}

    /**
     * Hits every other unit between unit 0 and a point 10 plus unitRadius[0] ahead of it, using an
     * isInRange y tolerance of 9. Nothing is hit while state is 7. If facing[0] is neither 1 nor
     * 2, frontX stays 0.
     */
    private void performAttack(int action) {
        int frontX = 0;
        int damage = 0;
        if (this.facing[0] == 2) {
            frontX = this.unitX[0] - 10 - this.unitRadius[0];         } else if (this.facing[0] == 1) {
            frontX = this.unitX[0] + 10 + this.unitRadius[0];         }         this.animValues[0] = frontX;
        if (this.state != 7) {
            for(int unit = 1; unit < this.unitCount; ++unit) {
                // Both x bounds are strict, so a unit at exactly unitX[0] or frontX is not hit.
                if (this.unitState[unit] != 99 && this.unitHealth[unit] > -500 && this.unitTypes[unit] < 40 && this.unitState[unit] != 14 && this.unitState[unit] != 15 && isInRange(this.unitY[unit], this.unitY[0], 9) && this.unitHeight[unit] < 30 && (this.unitX[unit] > this.unitX[0] && this.unitX[unit] < frontX || this.unitX[unit] < this.unitX[0] && this.unitX[unit] > frontX)) {
                    if (this.unitTypes[unit] > 21) {
                        this.updateCombo(action, unit);
                        switch(action) {
                        case 51:
                        case 52:
                            this.playSound(0);
                            this.damageUnit(unit, this.attackDamage[8]);
                            if (this.unitHeight[unit] <= 0 && this.unitHealth[unit] >= 0) {
                                // 3 - facing[0] turns the hit unit to face unit 0.
                                this.facing[unit] = 3 - this.facing[0];
                                // A second hit while already in state 60 escalates to 61. It
                                // pushes the unit 20 away from unit 0, since the push follows its
                                // new facing, and then clamps its y.
                                if (this.unitState[unit] == 60) {
                                    this.unitState[unit] = 61;
                                    this.unitTimer[unit] = 2;
                                    if (this.facing[unit] == 2) {
                                        this.unitX[unit] += 20;                                     } else {
                                        this.unitX[unit] -= 20;                                     }                                     this.clampUnitX(unit);
                                } else {
                                    this.unitState[unit] = 60;
                                    this.unitTimer[unit] = this.randomInRange(7, 12);
                                }                                 this.effectTimer[unit] = 1;
                            } else {
                                this.facing[unit] = 3 - this.facing[0];
                                this.unitState[unit] = 40;
                                this.unitTimer[unit] = 13;
                                this.effectTimer[unit] = 1;
                            }                             break;
                        case 53:
                            this.damageUnit(unit, this.attackDamage[3]);
                            this.playSound(0);
                            this.facing[unit] = 3 - this.facing[0];
                            // State becomes 40 either way; only effectTimer differs, 1 at or below
                            // 0 and 2 above.
                            if (this.unitHeight[unit] <= 0) {
                                this.unitState[unit] = 40;
                                this.effectTimer[unit] = 1;
                                this.unitTimer[unit] = 13;
                            } else {
                                this.facing[unit] = 3 - this.facing[0];
                                this.unitState[unit] = 40;
                                this.unitTimer[unit] = 13;
                                this.effectTimer[unit] = 2;
                            }                             break;
                        case 54:
                            this.damageUnit(unit, this.attackDamage[7]);
                            this.playSound(0);
                            this.unitState[unit] = 72;
                            this.unitTimer[unit] = 3 + this.randomInRange(0, 4);
                            // Adding 40 lifts a unit that was at 0 or above to 40 or more. It then
                            // fails the unitHeight test here (below 30) and in hitSweptUnits (below
                            // 25) until something lowers it again.
                            this.unitHeight[unit] += 40;
                            this.effectTimer[unit] = 1;
                        }                     } else if (this.unitTypes[unit] > 10) {
                        // Types 11 to 21 get state 62 with effectTimer equal to the random timer.
                        // Types 10 and below are never touched here, and an action outside 51 to
                        // 54 deals 0 damage.
                        this.playSound(0);
                        this.unitState[unit] = 62;
                        this.blinkTimer[unit] = 5;
                        this.unitTimer[unit] = this.randomInRange(2, 6);
                        switch(action) {
                        case 51:
                        case 52:
                            damage = this.attackDamage[8];
                            break;
                        case 53:
                            damage = this.attackDamage[3];
                            this.blinkTimer[unit] = 6;
                            break;
                        case 54:
                            damage = this.attackDamage[7];
                            this.blinkTimer[unit] = 10;                         }                         this.effectTimer[unit] = this.unitTimer[unit];
                        this.damageUnit(unit, damage);
                    }                 }             }             if (this.randomInRange(0, 3) == 0) {
                this.playSound(-1);
            }         }     }

    /**
     * Hits units whose span overlaps the stretch between unit 0 and playerStats[3], or whose x
     * lies between unit 0's leading edge and playerStats[3], in either order. Every match
     * takes attackDamage[6] damage and a sound, including types 10 and below, which get no state
     * change. The unitHeight limit here is 25, lower than performAttack's 30.
     */
    private void hitSweptUnits() {
        int reach;
        if (this.facing[0] == 2) {
            reach = this.unitX[0] - this.unitRadius[0];         } else {
            reach = this.unitX[0] + this.unitRadius[0];         }         int margin = 0;
        if (this.state != 7) {
            for(int unit = 1; unit < this.unitCount; ++unit) {
                if (isInRange(this.unitY[unit], this.unitY[0], 9) && this.unitState[unit] != 99 && this.unitHeight[unit] < 25 && this.unitHealth[unit] > -500 && this.unitTypes[unit] < 40 && this.unitState[unit] != 14 && this.unitState[unit] != 15) {
                    if (Math.min(this.playerStats[3], this.unitX[0]) - margin < this.unitX[unit] + this.unitRadius[unit] && Math.max(this.unitX[0], this.playerStats[3]) + margin > this.unitX[unit] - this.unitRadius[unit] || this.unitX[unit] >= reach && this.unitX[unit] <= this.playerStats[3] || this.unitX[unit] <= reach && this.unitX[unit] >= this.playerStats[3]) {
                        if (this.unitTypes[unit] > 21) {
                            this.updateCombo(this.unitState[0], unit);
                            this.facing[unit] = 3 - this.facing[0];
                            this.unitState[unit] = 40;
                            this.effectTimer[unit] = 1;
                            this.unitTimer[unit] = 13;
                        } else if (this.unitTypes[unit] > 10 && this.unitHeight[unit] < 30) {
                            this.unitState[unit] = 62;
                            this.blinkTimer[unit] = 5;
                            // Type 21 recovers after 1 tick instead of 5.
                            if (this.unitTypes[unit] == 21) {
                                this.unitTimer[unit] = 1;
                                this.effectTimer[unit] = 1;
                            } else {
                                this.unitTimer[unit] = 5;
                                this.effectTimer[unit] = 5;
                            }                         }                          this.playSound(-1);
                        this.damageUnit(unit, this.attackDamage[6]);
                    }                 }             }         }     }

    /**
     * Knocks units lying strictly between pivot and targetX in x, and close to pivot in unitHeight
     * (14) and y (7), along pivot's facing. Slot 0 and pivot itself are never moved.
     */
    private void hitUnitsInPath(int pivot, int targetX) {
        for(int other = 1; other < this.unitCount; ++other) {
            if (other != pivot && this.unitState[other] != 99 && isInRange(this.unitHeight[other], this.unitHeight[pivot], 14) && this.unitTypes[other] < 40 && this.unitState[other] != 14 && this.unitState[other] != 15 && (this.unitX[other] < targetX && this.unitX[other] > this.unitX[pivot] || this.unitX[other] > targetX && this.unitX[other] < this.unitX[pivot]) && isInRange(this.unitY[other], this.unitY[pivot], 7)) {
                this.updateCombo(this.unitState[0], other);
                this.facing[other] = this.facing[pivot];
                if (this.hurled) {
                    this.damageUnit(other, this.attackDamage[4]);                 } else {
                    this.damageUnit(other, this.attackDamage[9]);                 }                  if (this.unitTypes[other] > 21) {
                    this.unitState[other] = 72;
                    this.playSound(-1);
                    // Timer and unitHeight grow with distance from pivot: 45 apart gives 45 / 10 +
                    // 2 = 6.
                    this.unitTimer[other] = Math.abs(this.unitX[pivot] - this.unitX[other]) / 10 + 2;
                    this.unitHeight[other] += Math.abs(this.unitX[pivot] - this.unitX[other]) / 10 + 2;
                    this.effectTimer[other] = 1;
                } else if (this.unitTypes[other] > 10) {
                    this.damageUnit(other, this.attackDamage[4]);
                    this.unitState[other] = 62;
                    this.unitTimer[other] = 12;
                    this.effectTimer[other] = 5;
                    this.blinkTimer[other] = 12;
                }             }         }     }

    /**
     * The unit's type decides the points awarded. Nothing happens while unitState[0] is 101. Each
     * call takes one off enemiesLeft[0] and adds one to the kill counter.
     */
    private void countKill(int unit) {
        if (this.unitState[0] != 101) {
            --this.enemiesLeft[0];
            // three-part counter, each part rolls over past 999
            ++this.kills[2];
            // Example: kills of 0, 999, 999 tick over to 1, 0, 0.
            if (this.kills[2] > 999) {
                this.kills[2] = 0;
                ++this.kills[1];
                if (this.kills[1] > 999) {
                    this.kills[1] = 0;
                    ++this.kills[0];
                }             }              if (this.enemiesLeft[0] == 0) {
                if (this.mode == 10) {
                    if (this.stage != 2 && this.stage != 5 && this.stage != 8) {
                        this.stageCleared = 1;
                        this.checkpointScore = this.score;
                        this.insertTopScore();
                        this.writeSave();
                    } else {
                        this.bossPending = 1;
                    }                 } else {
                    this.stageCleared = 1;
                    this.checkpointScore = this.score;
                    this.insertTopScore();
                    this.writeSave();
                }             }              int currentStage;
            // Mode 10 scales points by stage; other modes use cycleCount.
            if (this.mode == 10) {
                currentStage = this.stage;
            } else {
                currentStage = this.cycleCount;
            }              int points;
            // Points grow with currentStage and are capped at 100. At stage 3, type 34 gives 5 + 3
            // * 5 = 20 and type 31 gives 1 + 3 * 2 = 7. Types not listed give 0.
            switch(this.unitTypes[unit]) {
            case 31:
            case 32:
                points = 1 + (currentStage << 1);
                break;
            case 33:
                points = 2 + (currentStage << 1);
                break;
            case 34:
                points = 5 + currentStage * 5;
                break;
            case 35:
                points = currentStage * 5 + 8;
                break;
            case 36:
                points = currentStage * 5 + 10;
                break;
            default:
                points = 0;             }              if (points > 100) {
                points = 100;
            }              this.levelStats[1] += points;
            // enough points collected: level up
            if (this.levelStats[2] <= this.levelStats[1]) {
                this.playSound(3);
                this.cooldown = 5;
                this.unitHealth[0] = this.playerStats[0];
                this.playerStats[1] = this.playerStats[2];
                // Progress past the threshold carries over. With levelStats[2] at 100 and
                // levelStats[1] at 130, 30 remains.
                this.levelStats[1] = this.levelStats[1] - this.levelStats[2];
                this.levelUpFlash[0] = 20;
                this.levelUpFlash[1] = this.unitX[0];
                this.levelUpFlash[2] = this.unitY[0];
                this.upgrades[9] = 1;
                this.upgrades[8] = 0;

                // Sums upgrades[1..7] into upgrades[8], using upgrades[9] as the loop index;
                // it ends at 8.
                for(this.upgrades[9] = 1; this.upgrades[9] < 8; ++this.upgrades[9]) {
                    this.upgrades[8] += this.upgrades[this.upgrades[9]];                 }                  if (this.levelStats[0] < 50) {
                    ++this.levelStats[0];
                    this.computeLevelStats();
                } else {
                    // At the cap of 50, levelStats[0] stops rising, computeLevelStats is skipped and
                    // progress is zeroed instead of carried.
                    this.levelStats[1] = 0;
                }                  if (this.levelStats[3] < 99) {
                    ++this.levelStats[3];
                }                  if (this.levelStats[1] < 0) {
                    this.levelStats[1] = 0;
                }                  System.gc();
            }         }     }

    private void startWalk() {
        this.heldUnit = -1;

        // Reads slots 0 through unitCount + 2 inclusive. With 10-slot arrays, unitCount must stay
        // at 7 or below or this throws ArrayIndexOutOfBoundsException. When several slots are in
        // state 31, the highest index wins.
        for(int index = 0; index <= this.unitCount + 2; ++index) {
            if (this.unitState[index] == 31) {
                this.heldUnit = index;
            }         }          if (this.heldUnit > -1) {
            this.unitState[0] = 13;
            this.unitTimer[0] = 4;
        } else {
            this.unitState[0] = 12;
            this.unitTimer[0] = 4;
        }     }

    /**
     * Steps unit 0's attack chain. Each step happens only once unitTimer[0] has dropped below 3,
     * and each step resets it to 4.
     */
    private void advanceAttack() {
        if (this.unitState[0] == 20 && (this.state == 7 || this.upgrades[6] > 0)) {
            this.unitState[0] = 21;
            this.playSound(-1);
            this.effectTimer[0] = 4;
            // hitSweptUnits runs while state still holds its old value, and it does nothing when
            // that value is 7. The old state is kept in resumeState before switching to 19.
            this.hitSweptUnits();
            this.resumeState = this.state;
            this.state = 19;
        } else if (this.unitState[0] == 51 && this.unitTimer[0] < 3) {
            this.unitTimer[0] = 4;
            this.animFrame[0] = 17;
            this.unitState[0] = 52;
        } else if (this.unitTimer[0] < 3) {
            this.unitTimer[0] = 4;
            this.animFrame[0] = 13;
            this.effectTimer[0] = 1;
            this.unitState[0] = 51;
        }     }

    private void spawnUnit(int x, int y, int dir) {
        // Slot shotSlot is reserved for the shot. While it still holds type 6 a new call changes
        // nothing, so only one shot is live at a time.
        if (this.unitTypes[this.shotSlot] != 6) {
            this.unitTypes[this.shotSlot] = 6;
            this.unitState[this.shotSlot] = 81;
            this.unitTimer[this.shotSlot] = 50;
            this.unitX[this.shotSlot] = x;
            this.unitY[this.shotSlot] = y;
            this.moveDir[this.shotSlot] = dir;
            this.unitHeight[this.shotSlot] = 0;
            this.facing[this.shotSlot] = dir;
            this.effectTimer[this.shotSlot] = 0;
            this.unitHealth[this.shotSlot] = 0;

            for(int k = 0; k < 6; ++k) {
                // bossData[1] is -34 when facing 2 and 34 otherwise, so its sign follows the
                // shot's direction.
                this.bossData[k] = 0;             }              if (this.facing[this.shotSlot] == 2) {
                this.bossData[1] = -34;             } else {
                this.bossData[1] = 34;             }         }     }

    private void turnAround(int unit) {
        // Turns the unit toward unit 0: a unit at greater x gets facing 2, one at the same or
        // smaller x gets 1.
        this.unitState[unit] = 12;
        if (this.unitX[unit] - this.unitX[0] > 0) {
            this.facing[unit] = 2;
            this.moveDir[unit] = 2;
        } else {
            this.facing[unit] = 1;
            this.moveDir[unit] = 1;
        }          this.unitTimer[unit] = 5;
    }

    // cell of a 3x3 grid around the player (0..8, row-major)
    private int getRelativeZone(int unit) {
        int zoneX;
        // Example: a unit 40 less in x and 5 less in y than unit 0 gives zoneX 0, zoneY 1, zone 3.
        // Offsets of exactly 30 or 10 count as middle.
        if (this.unitX[unit] < this.unitX[0] - 30) {
            zoneX = 0;         } else if (this.unitX[unit] > this.unitX[0] + 30) {
            zoneX = 2;         } else {
            zoneX = 1;         }          int zoneY;
        if (this.unitY[unit] < this.unitY[0] - 10) {
            zoneY = 0;         } else if (this.unitY[unit] > this.unitY[0] + 10) {
            zoneY = 2;         } else {
            zoneY = 1;         }          return zoneX + zoneY * 3;
    }

    /**
     * Returns 1 to 4 by how much health the unit has left against a cap that grows with
     * progress[1]. Type 21 uses it as the number of 953 states it may take in a row before a
     * 954.
     */
    private int getHealthLevel(int unit) {
        // With the table value of 1500 and progress[1] at 2, the cap is 1500 + 2 * 1500 / 2 =
        // 3000. Level 4 then needs at least 2100, level 3 at least 1200 and level 2 at least 300.
        int maxHealth = HEALTH_PARAMS[6][1] + this.progress[1] * HEALTH_PARAMS[6][1] / 2;
        byte[][] thresholds = new byte[][]{{70, 40, 10, 0}, {70, 40, 10, 0}, {70, 40, 10, 0}};
        int level;
        // Rows are picked by unitTypes - 20, so only types 20 to 22 are valid here; any other type
        // throws ArrayIndexOutOfBoundsException. All three rows hold the same cut-offs of 70, 40
        // and 10 percent.
        if (this.unitHealth[unit] >= maxHealth * thresholds[this.unitTypes[unit] - 20][0] / 100) {
            level = 4;         } else if (this.unitHealth[unit] >= maxHealth * thresholds[this.unitTypes[unit] - 20][1] / 100) {
            level = 3;         } else if (this.unitHealth[unit] >= maxHealth * thresholds[this.unitTypes[unit] - 20][2] / 100) {
            level = 2;         } else {
            level = 1;         }          return level;
    }

    private void updateUnitAi(int unit) {
        int range;
        switch(this.unitTypes[unit]) {
        case 31:
        case 32:
        case 33:
            // Types 31, 32 and 33 get ranges 70, 80 and 90; all other types get 100.
            range = 70 + 10 * (this.unitTypes[unit] - 31);
            break;
        default:
            // The roll is drawn from the unadjusted range, and only the thresholds below use the
            // lowered one. So when progress[1] is under 5, rolls land past the early thresholds
            // more often. Example: type 31 at progress[1] 2 rolls against 70 but is compared
            // against 55.
            range = 100;         }          int roll = this.randomInRange(0, range);
        if (this.progress[1] < 5) {
            range -= (5 - this.progress[1]) * 5;
        }          switch(this.unitTypes[unit]) {
        // Types 0 and 40 to 44 make no decision here.
        case 0:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
            break;
        case 20:
        {
            int dist = this.unitX[0] - this.unitX[unit];
            if (roll < range - 40) {
                if (dist > 0) {
                    this.facing[unit] = 1;                 } else {
                    this.facing[unit] = 2;                 }                  this.moveDir[unit] = this.facing[unit];
                if (Math.abs(this.unitY[0] - this.unitY[unit]) < 20) {
                    if (Math.abs(dist) < 60) {
                        this.unitState[unit] = 950;
                        this.unitTimer[unit] = 10;
                    } else {
                        // The state becomes 951 even when spawnUnit does nothing because the shot
                        // slot is busy.
                        this.spawnUnit(this.unitX[unit], this.unitY[unit], this.facing[unit]);
                        this.unitState[unit] = 951;
                        this.unitTimer[unit] = 10;
                    }                 } else {
                    this.unitState[unit] = 12;
                    this.unitTimer[unit] = this.randomInRange(1, 3);
                    if (this.unitY[unit] > this.unitY[0]) {
                        this.moveDir[unit] = 3;                     } else {
                        this.moveDir[unit] = 4;                     }                 }             } else if (Math.abs(this.unitX[0] - this.unitX[unit]) < 60) {
                if (this.facing[0] == this.facing[unit]) {
                    this.spawnUnit(this.unitX[unit], this.unitY[unit], this.facing[unit]);
                    this.unitState[unit] = 951;
                    this.unitTimer[unit] = 10;
                } else {
                    switch(this.getRelativeZone(unit)) {
                    case 0:
                    case 3:
                    case 6:
                        // Left-column zones face 1 but move with direction 2, and right-column
                        // zones the reverse. Facing and movement point opposite ways here.
                        this.facing[unit] = 1;
                        this.moveDir[unit] = 2;
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(5, 8);
                        break;
                    case 1:
                    case 4:
                    case 7:
                    default:
                        this.facing[unit] = 2;
                        this.moveDir[unit] = 1;
                        this.unitState[unit] = 950;
                        this.unitTimer[unit] = 10;
                        break;
                    case 2:
                    case 5:
                    case 8:
                        this.facing[unit] = 2;
                        this.moveDir[unit] = 1;
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(5, 8);                     }                 }             } else {
                if (this.unitX[unit] > this.unitX[0]) {
                    this.facing[unit] = 2;                 } else {
                    this.facing[unit] = 1;                 }                  this.moveDir[unit] = this.facing[unit];
                this.unitState[unit] = 950;
                // Timer grows by 1 per 10 of distance, capped at 30: 150 away gives 15.
                this.unitTimer[unit] = Math.min(Math.abs(this.unitX[unit] - this.unitX[0]) / 10, 30);
            }              if (this.unitState[unit] == 950 && this.unitY[unit] - 20 - 30 < this.unitY[0] && this.unitY[unit] - 20 + 30 > this.unitY[0] && this.unitX[unit] - 10 - 30 < this.unitX[0] && this.unitX[unit] + 10 + 40 >= this.unitX[0]) {
                this.hurtPlayer(unit);
                return;             }              break;
        }
        case 21:
        {
            int dist = this.unitX[0] - this.unitX[unit];
            if (roll < range - 40) {
                if (dist > 0) {
                    this.facing[unit] = 1;                 } else {
                    this.facing[unit] = 2;                 }                  this.moveDir[unit] = this.facing[unit];
                if (Math.abs(this.unitY[0] - this.unitY[unit]) < 8) {
                    if (Math.abs(dist) < 55) {
                        this.unitState[unit] = 952;
                        this.unitTimer[unit] = 15;
                    } else if (this.unitState[unit] != 953) {
                        // Type 21 takes 953 up to getHealthLevel times in a row, counted in
                        // bossAttackStreak, then one 954 with timer 30 that resets the count. A unit
                        // already in 953 keeps it.
                        if (this.bossAttackStreak < this.getHealthLevel(unit)) {
                            this.unitState[unit] = 953;
                            this.unitTimer[unit] = 15;
                            ++this.bossAttackStreak;
                        } else {
                            this.unitState[unit] = 954;
                            this.unitTimer[unit] = 30;
                            this.bossAttackStreak = 0;
                        }                     }                 } else {
                    this.unitState[unit] = 12;
                    this.unitTimer[unit] = this.randomInRange(1, 3);
                    if (this.unitY[unit] > this.unitY[0]) {
                        this.moveDir[unit] = 3;                     } else {
                        this.moveDir[unit] = 4;                     }                 }             } else if (Math.abs(this.unitX[0] - this.unitX[unit]) < 100) {
                if (this.facing[0] == this.facing[unit]) {
                    // In this branch bossAttackStreak is neither raised nor reset.
                    if (this.unitState[unit] != 953) {
                        if (this.bossAttackStreak < this.getHealthLevel(unit)) {
                            this.unitState[unit] = 953;
                            this.unitTimer[unit] = 15;
                        } else {
                            this.unitState[unit] = 954;
                            this.unitTimer[unit] = 30;
                        }                     }                 } else {
                    switch(this.getRelativeZone(unit)) {
                    case 0:
                    case 3:
                    case 6:
                        this.facing[unit] = 1;
                        this.moveDir[unit] = 2;
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(5, 8);
                        break;
                    case 1:
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(1, 3);
                        this.moveDir[unit] = 4;
                        break;
                    case 2:
                    case 5:
                    case 8:
                        this.facing[unit] = 2;
                        this.moveDir[unit] = 1;
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(5, 8);
                        break;
                    // Zone 4, on unit 0's own cell, goes straight to 952 with effectTimer 4.
                    case 4:
                        this.facing[unit] = 2;
                        this.moveDir[unit] = 1;
                        this.effectTimer[unit] = 4;
                        this.unitState[unit] = 952;
                        this.unitTimer[unit] = 15;
                        break;
                    case 7:
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(1, 3);
                        this.moveDir[unit] = 3;                     }                 }             } else {
                if (this.unitX[unit] > this.unitX[0]) {
                    this.facing[unit] = 2;                 } else {
                    this.facing[unit] = 1;                 }                  this.moveDir[unit] = this.facing[unit];
                this.unitState[unit] = 12;
                // Unlike type 20, a distant type 21 gets state 12 rather than 950.
                this.unitTimer[unit] = Math.min(Math.abs(this.unitX[unit] - this.unitX[0]) / 10, 30);
            }              if (this.unitState[unit] == 952 && this.unitY[unit] - 8 < this.unitY[0] && this.unitY[unit] + 8 > this.unitY[0] && this.unitX[unit] - 30 < this.unitX[0] && this.unitX[unit] + 30 > this.unitX[0]) {
                this.hurtPlayer(unit);
                return;             }              break;
        }
        default:
            if (roll < range - 25) {
                switch(this.getRelativeZone(unit)) {
                case 0:
                case 2:
                    this.unitState[unit] = 12;
                    this.unitTimer[unit] = this.randomInRange(2, 4);
                    this.moveDir[unit] = 4;
                    this.facing[unit] = 3 - this.facing[0];
                    break;
                case 1:
                case 7:
                    this.unitState[unit] = 12;
                    // 3 - facing[unit] gives the horizontal direction opposite the unit's facing.
                    this.moveDir[unit] = 3 - this.facing[unit];
                    this.unitTimer[unit] = this.randomInRange(4, 8);
                    break;
                case 3:
                case 4:
                case 5:
                    switch(this.unitTypes[unit]) {
                    case 31:
                        // Type 31 enters 300 only while state is 18 and it lies strictly between
                        // scrollX and scrollX + 128; otherwise it turns toward unit 0.
                        if (this.state == 18 && this.unitX[unit] > this.scrollX && this.unitX[unit] < 128 + this.scrollX) {
                            this.unitState[unit] = 300;
                            this.unitTimer[unit] = 15;
                            if (this.unitX[unit] > this.unitX[0]) {
                                this.facing[unit] = 2;
                                this.moveDir[unit] = 2;                             } else {
                                this.facing[unit] = 1;
                                this.moveDir[unit] = 1;                             }                              break;
                        }

                        this.turnAround(unit);
                        break;
                    case 32:
                    case 33:
                    case 34:
                        if (this.unitX[unit] > this.scrollX && this.unitX[unit] < 128 + this.scrollX) {
                            this.unitState[unit] = 500;
                            int num;
                            int den;
                            if (this.unitTypes[unit] == 32) {
                                num = 2;
                                den = 3;                             } else {
                                num = 4;
                                // Integer arithmetic: type 32 gets 15 * 2 / 3 = 10, and types 33
                                // and 34 get 15 * 4 / 3 = 20.
                                den = 3;                             }                              this.effectTimer[unit] = 15 * num / den;
                            this.unitTimer[unit] = 15 * num / den;
                            if (this.unitX[unit] > this.unitX[0]) {
                                this.facing[unit] = 2;
                                this.moveDir[unit] = 2;                             } else {
                                this.facing[unit] = 1;
                                this.moveDir[unit] = 1;                             }                              break;
                        }

                        this.turnAround(unit);
                        break;
                    case 35:
                    case 36:
                        if (Math.abs(this.unitX[unit] - this.unitX[0]) < 40) {
                            this.unitState[unit] = 500;
                            int num = 4;
                            int den = 3;
                            this.effectTimer[unit] = 15 * num / den;
                            this.unitTimer[unit] = 15 * num / den;
                            if (this.unitX[unit] > this.unitX[0]) {
                                this.facing[unit] = 2;
                                this.moveDir[unit] = 2;                             } else {
                                this.facing[unit] = 1;
                                this.moveDir[unit] = 1;                             }                              break;
                        }

                        if (Math.abs(this.unitX[unit] - this.unitX[0]) < 100) {
                            this.unitState[unit] = 601;
                            this.unitTimer[unit] = 10;
                            if (this.unitX[unit] - this.unitX[0] > 0) {
                                this.facing[unit] = 2;
                                this.moveDir[unit] = 2;                             } else {
                                this.facing[unit] = 1;
                                this.moveDir[unit] = 1;                             }                              break;
                        }

                        this.turnAround(unit);                     }                  if (this.progress[1] < 5) {
                    // Applies to every unit in zones 3 to 5, including types outside 31 to 36. At
                    // progress[1] 0 it subtracts 5, bringing turnAround's 5 to 0 and a type 32
                    // timer from 10 to 5.
                    this.unitTimer[unit] -= 5 - this.progress[1];
                }                  break;
                case 6:
                case 8:
                    this.unitState[unit] = 12;
                    this.unitTimer[unit] = this.randomInRange(2, 4);
                    this.moveDir[unit] = 3;
                    this.facing[unit] = 3 - this.facing[0];                 }              } else if (roll < range - 15) {
                this.unitState[unit] = 10;
                this.unitTimer[unit] = this.randomInRange(3, 10);
            } else if (roll < range - 5) {
                this.unitState[unit] = 12;
                this.unitTimer[unit] = this.randomInRange(6, 10);
                if (this.unitY[0] > this.unitY[unit]) {
                    this.moveDir[unit] = 3;                 } else {
                    this.moveDir[unit] = 4;                 }             } else {
                this.unitState[unit] = 12;
                this.unitTimer[unit] = this.randomInRange(2, 4);
                // Turns units back toward the view: more than 128 past scrollX picks direction 2,
                // under 10 picks 1. The y bounds 0 and 112 pick 4 and 3.
                if (this.unitX[unit] - this.scrollX > 128) {
                    this.moveDir[unit] = 2;
                } else if (this.unitX[unit] - this.scrollX < 10) {
                    this.moveDir[unit] = 1;
                } else if (this.unitY[unit] + this.scrollY < 0) {
                    this.moveDir[unit] = 4;
                } else if (this.unitY[unit] + this.scrollY > 112) {
                    this.moveDir[unit] = 3;
                } else {
                    // Only directions 1 and 2 are copied into facing; 3 and 4 leave it unchanged.
                    this.moveDir[unit] = 1 + this.randomInRange(0, 4);                 }             }              if (this.moveDir[unit] == 2 || this.moveDir[unit] == 1) {
                this.facing[unit] = this.moveDir[unit];
            }         }     }

    /**
     * The timer counts down. From 5 upward the frame is 14, and at exactly 5 the game state
     * switches to 20. At 4 the held target is released, and below 4 the actor lunges.
     */
    private void updateLeap() {
        this.unitHeight[this.actorIndex] = (sinScaled(this.unitTimer[this.actorIndex] * 17) / 2);
        if (this.unitTimer[this.actorIndex] == 4) {
            this.animFrame[this.actorIndex] = 15;
            int dx = this.heldUnit;
            // In state 7 the target is always slot unitCount + 2, not heldUnit. unitCount must
            // therefore stay at 7 or below to keep that index inside the 10 slots.
            if (this.state == 7) {
                dx = this.unitCount + 2;
            }
            // Only a target still in state 31 is released. It moves to state 41 with timer 20, is
            // pushed 10 px, and then clampUnitX may push it further past a lane edge.
            if (dx > -1 && this.unitState[dx] == 31) {
                this.heldUnit = -1;
                this.unitState[dx] = 41;
                this.unitTimer[dx] = 20;
                if (this.facing[dx] == 1) {
                    this.unitX[dx] += 10;
                } else {
                    this.unitX[dx] -= 10;
                }
                clampUnitX(dx);
            }
        } else if (this.unitTimer[this.actorIndex] > 4) {
            if (this.unitTimer[this.actorIndex] == 5) {
                // The state being left is kept in resumeState before the switch to 20. The same
                // pairing appears in the other updates that change state mid-action.
                this.resumeState = this.state;
                this.state = 20;
            }
            this.animFrame[this.actorIndex] = 14;
        } else {
            this.animFrame[this.actorIndex] = 15;
            if (this.facing[this.actorIndex] == 2) {
                // The lunge step is timer + 4: 7, 6, 5 and 4 px for timers 3 to 0.
                this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] + 4;
            } else {
                this.unitX[this.actorIndex] -= this.unitTimer[this.actorIndex] + 4;
            }
            clampUnitX(this.actorIndex);
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * This works on slot 0 only, whatever actorIndex holds.
     */
    private void updatePlayerDeath() {
        // At timer 20, a held unit is let go into state 42 with timer 15.
        if (this.unitTimer[0] == 20) {
            if (this.heldUnit > -1) {
                this.unitState[this.heldUnit] = 42;
                this.unitTimer[this.heldUnit] = 15;
                this.heldUnit = -1;
            }
        } else if (this.unitTimer[0] > 12) {
            this.blinkTimer[0] = frameCounter % 3;
        } else {
            this.animFrame[0] = 21;
        }
        // Once the timer reaches 1 it is no longer decremented. Play then ends in state 30; the
        // later screens 30 and 31 keep their state and soft keys while this update keeps running.
        if (this.unitTimer[0] <= 1) {
            if (this.state == 18) {
                this.state = 30;
                setSoftKeys(this.labelNone, this.labelSkip);
            }
        } else {
            this.unitTimer[0]--;
        }
        // This blocks the calling thread for 100 ms on each call while frameCounter is below 9.
        if (frameCounter < 9) {
            sleep(100);
        }
    }

    /**
     * Kind 10 cycles frames 1 to 4, and other kinds alternate 0 and 1. Directions 1 and 2 move
     * along X within [10, levelLength - 10], and 3 and 4 move along Y within [minUnitY, maxUnitY].
     * Other directions do not move the actor.
     */
    private void updateWalk() {
        switch (this.unitTypes[this.actorIndex]) {
            case 10:
                this.animFrame[this.actorIndex] = this.animFrame[this.actorIndex] + 1;
                if (this.animFrame[this.actorIndex] > 4) {
                    this.animFrame[this.actorIndex] = 1;
                    break;
                }
                break;
            default:
                this.animFrame[this.actorIndex] = this.animFrame[this.actorIndex] + 1;
                if (this.animFrame[this.actorIndex] > 1) {
                    this.animFrame[this.actorIndex] = 0;
                    break;
                }
                break;
        }
        this.unitHeight[this.actorIndex] = 0;
        switch (this.moveDir[this.actorIndex]) {
            case 1:
                // The step shrinks with the timer: timer 10 gives 10 / 2 + 2 = 7 px, and timers 0
                // and 1 give 2 px.
                this.unitX[this.actorIndex] += (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitX[this.actorIndex] > this.levelLength - 10) {
                    this.unitX[this.actorIndex] = this.levelLength - 10;
                    break;
                }
                break;
            case 2:
                this.unitX[this.actorIndex] -= (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitX[this.actorIndex] < 10) {
                    this.unitX[this.actorIndex] = 10;
                    break;
                }
                break;
            case 3:
                this.unitY[this.actorIndex] -= (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitY[this.actorIndex] < this.minUnitY) {
                    // This adds back exactly the overshoot, which leaves unitY at minUnitY.
                    this.unitY[this.actorIndex] = this.unitY[this.actorIndex] + (this.minUnitY - this.unitY[this.actorIndex]);
                    break;
                }
                break;
            case 4:
                this.unitY[this.actorIndex] += (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitY[this.actorIndex] > this.maxUnitY) {
                    // This removes exactly the overshoot, which leaves unitY at maxUnitY.
                    this.unitY[this.actorIndex] = this.unitY[this.actorIndex] - (this.unitY[this.actorIndex] - this.maxUnitY);
                    break;
                }
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * The movement and bounds match updateWalk, but frames loop from 7 to 10 and unitHeight is
     * left unchanged.
     */
    private void updateRun() {
        this.animFrame[this.actorIndex] = this.animFrame[this.actorIndex] + 1;
        if (this.animFrame[this.actorIndex] > 10) {
            this.animFrame[this.actorIndex] = 7;
        }
        switch (this.moveDir[this.actorIndex]) {
            case 1:
                this.unitX[this.actorIndex] += (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitX[this.actorIndex] > this.levelLength - 10) {
                    this.unitX[this.actorIndex] = this.levelLength - 10;
                    break;
                }
                break;
            case 2:
                this.unitX[this.actorIndex] -= (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitX[this.actorIndex] < 10) {
                    this.unitX[this.actorIndex] = 10;
                    break;
                }
                break;
            case 3:
                this.unitY[this.actorIndex] -= (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitY[this.actorIndex] < this.minUnitY) {
                    this.unitY[this.actorIndex] = this.unitY[this.actorIndex] + (this.minUnitY - this.unitY[this.actorIndex]);
                    break;
                }
                break;
            case 4:
                this.unitY[this.actorIndex] += (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitY[this.actorIndex] > this.maxUnitY) {
                    this.unitY[this.actorIndex] = this.unitY[this.actorIndex] - (this.unitY[this.actorIndex] - this.maxUnitY);
                    break;
                }
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    private void updateDash() {
        this.animFrame[this.actorIndex] = 12;
        switch (this.moveDir[this.actorIndex]) {
            case 1: {
                // The step is the timer plus 20 per whole pair in effectTimer, then halved. Timer 6
                // with effectTimer 3 gives (6 + 20) / 2 = 13 px. effectTimer 1 adds nothing because
                // of integer division.
                int step = this.unitTimer[this.actorIndex] + (this.effectTimer[this.actorIndex] / 2) * 20;
                this.unitX[this.actorIndex] += step / 2;
                if (this.unitX[this.actorIndex] > this.levelLength - 10) {
                    this.unitX[this.actorIndex] = this.levelLength - 10;
                }
                // This checks slot 0's timer, not this actor's. Threats are checked only for an
                // actor in state 21, while upgrades[6] is positive and slot 0's timer is 3 to 5.
                if (this.unitState[this.actorIndex] == 21 && this.upgrades[6] > 0 && this.unitTimer[0] > 2 && this.unitTimer[0] < 6) {
                    hitSweptUnits();
                    break;
                }
                break;
            }
            case 2: {
                int step = this.unitTimer[this.actorIndex] + (this.effectTimer[this.actorIndex] / 2) * 20;
                this.unitX[this.actorIndex] -= step / 2;
                if (this.unitX[this.actorIndex] < 10) {
                    this.unitX[this.actorIndex] = 10;
                }
                if (this.unitState[this.actorIndex] == 21 && this.upgrades[6] > 0 && this.unitTimer[0] > 2 && this.unitTimer[0] < 6) {
                    hitSweptUnits();
                    break;
                }
                break;
            }
        }
        // Moving against its facing costs 3 timer steps per call instead of 1, so the drop ends
        // sooner.
        if (this.facing[this.actorIndex] != this.moveDir[this.actorIndex]) {
            this.unitTimer[this.actorIndex] -= 2;
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * Timers 8 down to 1 play a fixed table of frames and offsets. The offsets sum to -1, so a
     * full swing ends 1 px from where it began. Timer 0 and timers above 8 jitter by 1 px, chosen
     * by frameCounter parity.
     */
    private void updateSwing() {
        int offset = 0;
        switch (this.unitTimer[this.actorIndex]) {
            case 1:
                this.animFrame[this.actorIndex] = 1;
                offset = -2;
                break;
            case 2:
                this.animFrame[this.actorIndex] = 2;
                offset = -34;
                break;
            case 3:
                this.animFrame[this.actorIndex] = 2;
                offset = -30;
                break;
            case 4:
                this.animFrame[this.actorIndex] = 2;
                offset = 2;
                this.effectTimer[this.actorIndex] = 1;
                break;
            case 5:
                this.animFrame[this.actorIndex] = 2;
                offset = 15;
                break;
            case 6:
                this.animFrame[this.actorIndex] = 2;
                offset = 20;
                break;
            case 7:
                this.animFrame[this.actorIndex] = 2;
                offset = 30;
                break;
            case 8:
                this.animFrame[this.actorIndex] = 1;
                offset = -2;
                break;
            default:
                // jitter while waiting
                if (frameCounter % 2 > 0) {
                    this.unitX[this.actorIndex]++;
                    break;
                } else {
                    this.unitX[this.actorIndex]--;
                    break;
                }
        }
        // The hit test uses the position from before this call's offset is applied.
        checkUnitHit(this.actorIndex, 36, 10);
        switch (this.moveDir[this.actorIndex]) {
            case 1:
                this.unitX[this.actorIndex] += offset;
                break;
            case 2:
                this.unitX[this.actorIndex] -= offset;
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * Timers 4 to 0 give offsets -3, 4, -2, 1 and 0, which sum to 0. Higher timers alternate -4 on
     * even values and 4 on odd values.
     */
    private void updateStagger() {
        this.animFrame[this.actorIndex] = 2;
        int offset;
        switch (this.unitTimer[this.actorIndex]) {
            case 0:
                offset = 0;
                break;
            case 1:
                offset = 1;
                break;
            case 2:
                offset = -2;
                break;
            case 3:
                offset = 4;
                break;
            case 4:
                offset = -3;
                break;
            default:
                if (this.unitTimer[this.actorIndex] % 2 <= 0) {
                    offset = -4;
                    break;
                } else {
                    offset = 4;
                    break;
                }
        }
        if (this.facing[this.actorIndex] == 1) {
            this.unitX[this.actorIndex] += offset;
            if (this.unitX[this.actorIndex] > this.levelLength - 10) {
                this.unitX[this.actorIndex] = this.levelLength - 10;
            }
        } else {
            this.unitX[this.actorIndex] -= offset;
            if (this.unitX[this.actorIndex] < 10) {
                this.unitX[this.actorIndex] = 10;
            }
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * This is scripted by exact timer values. At 20 the state is saved and switched to 20, and 17
     * to 15 each raise unitHeight by 60. At 11 it is set to 60, and at 10 to -2. At 9 it is reset
     * and effectTimer[0] is set to 4. Other timer values only count down.
     */
    private void updateSlam() {
        switch (this.unitTimer[this.actorIndex]) {
            case 9:
                this.unitHeight[this.actorIndex] = 0;
                this.effectTimer[0] = 4;
                playSound(2);
                break;
            case 10:
                this.unitHeight[this.actorIndex] = -2;
                this.animFrame[this.actorIndex] = 16;
                this.shakeTimerX = 10;
                break;
            case 11:
                this.unitHeight[this.actorIndex] = 60;
                this.animFrame[this.actorIndex] = 16;
                break;
            case 15:
            case 16:
            case 17:
                if (this.unitTimer[this.actorIndex] == 17) {
                    playSound(1);
                }
                this.unitHeight[this.actorIndex] += 60;
                this.animFrame[this.actorIndex] = 14;
                break;
            case 20:
                this.animFrame[this.actorIndex] = 12;
                this.unitHeight[this.actorIndex] = -1;
                repaint();
                this.resumeState = this.state;
                this.state = 20;
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * Each of states 51 to 54 runs its own sequence keyed on the timer. Other states only count
     * the timer down.
     */
    private void updateAttack() {
        switch (this.unitState[this.actorIndex]) {
            case 53:
                // The slide is timer * 4: 16, 12, 8 and 4 px for timers 4 to 1.
                if (this.unitTimer[this.actorIndex] < 5) {
                    switch (this.facing[this.actorIndex]) {
                        case 1:
                            this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] << 2;
                            if (this.unitX[this.actorIndex] > this.levelLength - 10) {
                                this.unitX[this.actorIndex] = this.levelLength - 10;
                                break;
                            }
                            break;
                        case 2:
                            this.unitX[this.actorIndex] -= this.unitTimer[this.actorIndex] << 2;
                            if (this.unitX[this.actorIndex] < 10) {
                                this.unitX[this.actorIndex] = 10;
                                break;
                            }
                            break;
                    }
                }
                // At timer 3, after hitSweptUnits, the game state switches to 19, with the old
                // state kept in resumeState.
                if (this.unitTimer[this.actorIndex] == 3) {
                    hitSweptUnits();
                    this.resumeState = this.state;
                    this.state = 19;
                    this.effectTimer[0] = 2;
                }
                // falls through to the frame sequence of 51
            case 51:
                switch (this.unitTimer[this.actorIndex]) {
                    case 1:
                    case 2:
                        this.animFrame[this.actorIndex] = 0;
                        break;
                    case 3:
                        this.animFrame[this.actorIndex] = 12;
                        break;
                    case 4:
                        this.animFrame[this.actorIndex] = 13;
                        // The attack kind comes from slot 0's state, not this actor's.
                        performAttack(this.unitState[0]);
                        break;
                    case 5:
                        this.animFrame[this.actorIndex] = 6;
                        break;
                }
                break;
            case 52:
                switch (this.unitTimer[this.actorIndex]) {
                    case 1:
                    case 2:
                        this.animFrame[this.actorIndex] = 6;
                        break;
                    case 3:
                        performAttack(this.unitState[0]);
                        this.animFrame[this.actorIndex] = 6;
                        break;
                    case 4:
                        this.animFrame[this.actorIndex] = 17;
                        this.effectTimer[0] = 1;
                        break;
                }
                break;
            case 54:
                switch (this.facing[this.actorIndex]) {
                    case 1:
                        // The slide is timer + 1 px per call, for example 6 px at timer 5.
                        this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] + 1;
                        if (this.unitX[this.actorIndex] > this.levelLength - 10) {
                            this.unitX[this.actorIndex] = this.levelLength - 10;
                            break;
                        }
                        break;
                    case 2:
                        this.unitX[this.actorIndex] -= this.unitTimer[this.actorIndex] + 1;
                        if (this.unitX[this.actorIndex] < 10) {
                            this.unitX[this.actorIndex] = 10;
                            break;
                        }
                        break;
                }
                switch (this.unitTimer[this.actorIndex]) {
                    case 1:
                    case 2:
                    case 3:
                        this.animFrame[this.actorIndex] = 18;
                        break;
                    case 4:
                        this.animFrame[this.actorIndex] = 18;
                        performAttack(this.unitState[0]);
                        break;
                    case 5:
                        this.animFrame[this.actorIndex] = 1;
                        repaint();
                        this.resumeState = this.state;
                        this.state = 20;
                        break;
                }
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * While the timer is above 18, the actor is placed beside slot 0, unitRadius[0] away on the
     * side opposite slot 0's facing. The timer is decremented only in this branch, so from 18 down
     * the actor stays attached to slot 0 on every call.
     */
    private void updateHeld() {
        if (this.unitTimer[this.actorIndex] > 18) {
            if (this.facing[0] == 2) {
                this.unitX[this.actorIndex] = this.unitX[0] - this.unitRadius[0];
                this.facing[this.actorIndex] = 1;
            } else {
                this.unitX[this.actorIndex] = this.unitX[0] + this.unitRadius[0];
                this.facing[this.actorIndex] = 2;
            }
            this.unitY[this.actorIndex] = this.unitY[0] - 1;
            this.unitHeight[this.actorIndex] = 10 + this.unitHeight[0];
            this.animFrame[0] = 11;
            this.unitTimer[this.actorIndex]--;
            this.animFrame[this.actorIndex] = 0;
            return;
        }
        this.unitX[this.actorIndex] = this.unitX[0];
        this.unitY[this.actorIndex] = this.unitY[0] + 1;
        // 3 - facing maps 1 to 2 and 2 to 1.
        this.facing[this.actorIndex] = 3 - this.facing[0];
        this.unitHeight[this.actorIndex] = 30 + this.unitHeight[0];
        this.animFrame[this.actorIndex] = 4;
    }

    /**
     * This returns false only when there is no held target in state 31. A true result means the
     * input was used, even if nothing changed.
     */
    private boolean tryThrow(int mode) {
        int dx = this.heldUnit;
        if (this.state == 7) {
            dx = this.unitCount + 2;
        }
        if (dx <= -1 || this.unitState[dx] != 31) {
            return false;
        }
        // While the target's timer is above 18 the grab holds, and nothing else changes.
        if (this.unitTimer[dx] > 18) {
            return true;
        }
        this.heldUnit = -1;
        // Mode 1 gives state 46 and sets hurled. Any other mode gives state 45.
        if (mode == 1) {
            this.hurled = true;
            this.unitState[dx] = 46;
        } else {
            this.unitState[dx] = 45;
        }
        this.effectTimer[dx] = 4;
        this.unitTimer[dx] = 15;
        if (this.facing[dx] == 1) {
            this.unitX[dx] += 20;
            if (this.unitX[dx] > this.levelLength - 10) {
                this.unitX[dx] = this.levelLength - 10;
            }
        } else {
            this.unitX[dx] -= 20;
            if (this.unitX[dx] < 10) {
                this.unitX[dx] = 10;
            }
        }
        this.unitHeight[dx] -= 20;
        // Slot 0 is put into state 43 for 2 timer steps as part of the throw.
        this.unitState[0] = 43;
        this.unitTimer[0] = 2;
        return true;
    }

    /**
     * This is scripted by timer. At 20 unitHeight is halved and at 19 it is zeroed. At 18 it is
     * set to -5 and damage is dealt. At 17 and 16 it is set to 3 and 2, and any other value zeroes
     * it.
     */
    private void updateHurt() {
        switch (this.unitTimer[this.actorIndex]) {
            case 16:
                this.unitHeight[this.actorIndex] = 2;
                break;
            case 17:
                this.unitHeight[this.actorIndex] = 3;
                break;
            case 18:
                this.unitHeight[this.actorIndex] = -5;
                this.shakeTimerX = 5;
                damageUnit(this.actorIndex, this.attackDamage[5]);
                playSound(2);
                // This runs only when actorIndex is below unitCount. The hit then spreads to every
                // slot from 1 to unitCount - 1 whose unitTypes is above 21. Each of those other
                // slots gets state 60, a timer from randomInRange(6, 18) and damage of
                // attackDamage[8].
                if (this.actorIndex < this.unitCount) {
                    for (int idx = 1; idx < this.unitCount; idx++) {
                        if (this.unitTypes[idx] > 21) {
                            if (idx != this.actorIndex) {
                                this.unitState[idx] = 60;
                                this.unitTimer[idx] = randomInRange(6, 18);
                                this.effectTimer[idx] = 1;
                                damageUnit(idx, this.attackDamage[8]);
                            }
                            // This check also covers the acting slot when it is in the loop range
                            // with a kind above 21. Slot 0 is never checked, because the loop
                            // starts at 1.
                            if (this.unitHealth[idx] <= 0) {
                                this.unitState[idx] = 42;
                                this.unitTimer[idx] = 19;
                            }
                        }
                    }
                    break;
                }
                break;
            case 19:
                this.unitHeight[this.actorIndex] = 0;
                this.animFrame[this.actorIndex] = 4;
                break;
            case 20:
                this.unitHeight[this.actorIndex] = this.unitHeight[this.actorIndex] / 2;
                this.animFrame[this.actorIndex] = 4;
                break;
            default:
                this.unitHeight[this.actorIndex] = 0;
                break;
        }
        // The pushback is timer / 2 while the timer is above 15: 10, 9, 9, 8 and 8 px for timers
        // 20 to 16, or 44 px in all before clamping.
        if (this.unitTimer[this.actorIndex] > 15) {
            if (this.facing[this.actorIndex] == 2) {
                this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] / 2;
                if (this.unitX[this.actorIndex] > this.levelLength - 10) {
                    this.unitX[this.actorIndex] = this.levelLength - 10;
                }
            } else {
                this.unitX[this.actorIndex] -= this.unitTimer[this.actorIndex] / 2;
                if (this.unitX[this.actorIndex] < 10) {
                    this.unitX[this.actorIndex] = 10;
                }
            }
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * This acts once, at slot 0's timer 1. The timer keeps counting down past 1 on later calls.
     */
    private void pickUpItem() {
        if (this.unitTimer[0] == 1) {
            this.animFrame[0] = 16;
            // 40 restores health from playerStats[0], and 41 copies playerStats[2] into
            // [1]. 42 to 44 add 5, 10 or 20 to score, and any other value gives nothing.
            switch (this.pickupType) {
                case 40:
                    this.unitHealth[0] = this.playerStats[0];
                    break;
                case 41:
                    this.playerStats[1] = this.playerStats[2];
                    break;
                case 42:
                    this.score = this.score + 5;
                    break;
                case 43:
                    this.score += 10;
                    break;
                case 44:
                    this.score += 20;
                    break;
            }
            this.pickupType = 0;
            // pickupSlot is used as a slot index and must be 0 to 9. At 0 the slot replaced is
            // slot 0 itself.
            clearUnit(this.pickupSlot);
            this.unitTypes[this.pickupSlot] = pickSpawnKind();
            configureUnit(this.pickupSlot);
            this.pickupSlot = 0;
        }
        this.unitTimer[0]--;
    }

    /**
     * bossData holds a trail: [0] is its length, capped at 5, and [1] is the newest offset.
     */
    private void updateShot() {
        if (this.bossData[0] < 5) {
            this.bossData[0] = this.bossData[0] + 1;
        }
        // The copy runs downward so each entry is moved before it is overwritten. Afterwards [1]
        // and [2] hold the same value, and [1] is then changed in place.
        for (int idx = this.bossData[0]; idx >= 1; idx--) {
            this.bossData[idx + 1] = this.bossData[idx];
        }
        if (this.facing[this.actorIndex] == 2) {
            // The new offset grows by 50 - timer each call, so it speeds up as the timer falls:
            // timer 48 adds 2, and timer 40 adds 10.
            this.bossData[1] = this.bossData[1] - (50 - this.unitTimer[this.actorIndex]);
        } else {
            this.bossData[1] = this.bossData[1] + (50 - this.unitTimer[this.actorIndex]);
        }
        checkHitPlayer(this.unitX[this.actorIndex] + this.bossData[1], this.unitY[this.actorIndex], 10);
        if (this.unitTimer[this.actorIndex] > 2) {
            this.unitTimer[this.actorIndex]--;
            return;
        }
        // At timer 2 or below the actor is removed by setting its kind to 0. The timer is not
        // decremented in that call.
        this.unitTypes[this.actorIndex] = 0;
    }

    /**
     * Frames loop from 29 to 32. The trail is shifted as in updateShot but gets no new offset.
     */
    private void updateShotHit() {
        this.animFrame[this.actorIndex] = this.animFrame[this.actorIndex] + 1;
        if (this.animFrame[this.actorIndex] > 32) {
            this.animFrame[this.actorIndex] = 29;
        }
        if (this.bossData[0] < 5) {
            this.bossData[0] = this.bossData[0] + 1;
        }
        for (int idx = this.bossData[0]; idx >= 1; idx--) {
            this.bossData[idx + 1] = this.bossData[idx];
        }
        if (this.unitTimer[this.actorIndex] > 2) {
            this.unitTimer[this.actorIndex]--;
            return;
        }
        this.unitTypes[this.actorIndex] = 0;
    }

    /**
     * Timers 5 to 1 give offsets -2, 30, 20, 15 and 2, a net 65 px along moveDir. Other timers
     * keep offset 0 and the current frame.
     */
    private void updateLaunch() {
        int offset = 0;
        switch (this.unitTimer[this.actorIndex]) {
            case 1:
                this.animFrame[this.actorIndex] = 1;
                offset = 2;
                break;
            case 2:
                this.animFrame[this.actorIndex] = 3;
                offset = 15;
                break;
            case 3:
                this.animFrame[this.actorIndex] = 3;
                offset = 20;
                break;
            case 4:
                this.animFrame[this.actorIndex] = 3;
                offset = 30;
                break;
            case 5:
                this.animFrame[this.actorIndex] = 3;
                offset = -2;
                break;
        }
        checkUnitHit(this.actorIndex, 36, 10);
        switch (this.moveDir[this.actorIndex]) {
            case 1:
                this.unitX[this.actorIndex] += offset;
                break;
            case 2:
                this.unitX[this.actorIndex] -= offset;
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * The timer is decremented before the check, so a timer of 1 respawns on this call.
     */
    private void updateRespawn() {
        this.unitTimer[this.actorIndex] = this.unitTimer[this.actorIndex] - 1;
        if (this.unitTimer[this.actorIndex] <= 0) {
            countKill(this.actorIndex);
            // A pending combo forces kind 20 on stage 2 and kind 21 on stage 5. On other stages
            // the current kind is kept.
            if (this.bossPending == 1) {
                switch (this.stage) {
                    case 2:
                        this.unitTypes[this.actorIndex] = 20;
                        break;
                    case 5:
                        this.unitTypes[this.actorIndex] = 21;
                        break;
                }
                this.bossPending = 0;
                this.bossBar[0] = this.actorIndex;
                configureUnit(this.actorIndex);
                // This keeps whole hundreds of health: 450 gives 4.
                this.bossBar[1] = this.unitHealth[this.actorIndex] / 100;
                return;
            }
            assignUnitKind(this.actorIndex);
            if (this.unitTypes[this.actorIndex] == 0) {
                this.unitTypes[this.actorIndex] = pickSpawnKind();
                configureUnit(this.actorIndex);
                // spawn on the side of the view farther from the level edge
                if (this.scrollX + 64 < this.maxScrollX / 2) {
                    this.unitX[this.actorIndex] = this.scrollX + 128 + 20;
                } else {
                    this.unitX[this.actorIndex] = this.scrollX - 20;
                }
            } else {
                spawnUnit(this.actorIndex, this.unitTypes[this.actorIndex], this.unitX[this.actorIndex], this.unitY[this.actorIndex]);
            }
        }
    }

    private void clampUnitX(int idx) {
        // This changes X, not Y. A position past levelLength is set 6 px beyond it, and a negative one
        // is set to -6. Values from 0 to levelLength are left alone.
        if (this.unitX[idx] > this.levelLength - 0) {
            this.unitX[idx] = this.levelLength + 6;
        } else if (this.unitX[idx] < 0) {
            this.unitX[idx] = -6;
        }
    }

    private void clampScroll() {
        if (this.scrollX < -10) {
            this.scrollX = -10;
        } else if (this.scrollX > this.maxScrollX) {
            this.scrollX = this.maxScrollX;
        }
    }

    /**
     * The actor moves only while the timer is below 14, and the sound is chosen once, at 13.
     * Facing 1 moves left, and any other facing moves right.
     */
    private void updateSlide() {
        this.cameraFollow = 0;
        if (this.unitTimer[this.actorIndex] < 14) {
            if (this.unitTimer[this.actorIndex] == 13) {
                this.effectTimer[this.actorIndex] = 1;
                if (this.unitState[this.actorIndex] == 46) {
                    playSound(2);
                } else {
                    playSound(0);
                }
            }
            switch (this.facing[this.actorIndex]) {
                case 1:
                    // Coming within 5 px of the view's left edge stops the actor there. It then
                    // gets state 42 with timer 30 and takes attackDamage[4] damage. The 123 on the
                    // right is 128 - 5, the same margin.
                    if (this.unitX[this.actorIndex] - this.scrollX < 5) {
                        this.unitX[this.actorIndex] = this.scrollX + 5;
                        this.unitState[this.actorIndex] = 42;
                        this.unitTimer[this.actorIndex] = 30;
                        damageUnit(this.actorIndex, this.attackDamage[4]);
                        break;
                    } else {
                        // The step is timer * 4: 52 px at 13, or 364 px over timers 13 to 0 if no
                        // wall is reached.
                        this.unitX[this.actorIndex] -= this.unitTimer[this.actorIndex] << 2;
                        clampUnitX(this.actorIndex);
                        // throwScroll[0] is a one-shot flag: the view follows by timer px and the
                        // flag is cleared.
                        if (this.throwScroll[0] == 1) {
                            this.scrollX -= this.unitTimer[this.actorIndex];
                            clampScroll();
                            this.throwScroll[0] = 0;
                        }
                        break;
                    }
                default:
                    if (this.unitX[this.actorIndex] - this.scrollX > 123) {
                        this.unitX[this.actorIndex] = 128 + this.scrollX - 5;
                        this.unitState[this.actorIndex] = 42;
                        this.unitTimer[this.actorIndex] = 30;
                        damageUnit(this.actorIndex, this.attackDamage[4]);
                        break;
                    } else {
                        this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] << 2;
                        clampUnitX(this.actorIndex);
                        if (this.throwScroll[0] == 1) {
                            this.scrollX += this.unitTimer[this.actorIndex];
                            clampScroll();
                            this.throwScroll[0] = 0;
                            break;
                        }
                    }
                    break;
            }
            switch (this.unitTypes[this.actorIndex]) {
                case 10:
                    this.animFrame[this.actorIndex] = this.animFrame[this.actorIndex] + 1;
                    if (this.animFrame[this.actorIndex] > 4) {
                        this.animFrame[this.actorIndex] = 1;
                        break;
                    }
                    break;
                default:
                    this.animFrame[this.actorIndex] = 2;
                    break;
            }
        }
        // This decrement also runs after the wall hit above, so a timer just set to 30 is already
        // 29 when the next update reads it.
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * This matches updateSlide, plus a rise of 7 per call in state 46 and separation from other
     * units outside state 7.
     */
    private void updateThrown() {
        // This is captured before moving so that hitUnitsInPath gets the starting X.
        int startX = this.unitX[this.actorIndex];
        // So is the state, since a wall hit sets 42 before it deals the doubled state-46 damage.
        int startState = this.unitState[this.actorIndex];
        this.cameraFollow = 0;
        if (this.unitTimer[this.actorIndex] < 14) {
            if (this.unitTimer[this.actorIndex] == 13) {
                this.effectTimer[this.actorIndex] = 1;
                if (this.unitState[this.actorIndex] == 46) {
                    playSound(2);
                } else {
                    playSound(0);
                }
            }
            switch (this.facing[this.actorIndex]) {
                case 1:
                    if (this.unitX[this.actorIndex] - this.scrollX < 5) {
                        this.unitX[this.actorIndex] = this.scrollX + 5;
                        this.unitState[this.actorIndex] = 42;
                        this.unitTimer[this.actorIndex] = 30;
                        if (startState == 46) {
                            damageUnit(this.actorIndex, this.attackDamage[4] << 1);
                        } else {
                            damageUnit(this.actorIndex, this.attackDamage[4]);
                        }
                        break;
                    } else {
                        this.unitX[this.actorIndex] -= this.unitTimer[this.actorIndex] << 2;
                        clampUnitX(this.actorIndex);
                        if (this.throwScroll[0] == 1) {
                            this.scrollX -= this.unitTimer[this.actorIndex];
                            clampScroll();
                            this.throwScroll[0] = 0;
                        }
                        if (this.unitState[this.actorIndex] == 46) {
                            this.unitHeight[this.actorIndex] += 7;
                            break;
                        }
                    }
                    break;
                default:
                    if (this.unitX[this.actorIndex] - this.scrollX > 123) {
                        this.unitX[this.actorIndex] = 128 + this.scrollX - 5;
                        this.unitState[this.actorIndex] = 42;
                        this.unitTimer[this.actorIndex] = 30;
                        if (startState == 46) {
                            damageUnit(this.actorIndex, this.attackDamage[4] << 1);
                        } else {
                            damageUnit(this.actorIndex, this.attackDamage[4]);
                        }
                        break;
                    } else {
                        this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] << 2;
                        clampUnitX(this.actorIndex);
                        if (this.throwScroll[0] == 1) {
                            this.scrollX += this.unitTimer[this.actorIndex];
                            clampScroll();
                            this.throwScroll[0] = 0;
                        }
                        if (this.unitState[this.actorIndex] == 46) {
                            this.unitHeight[this.actorIndex] += 7;
                            break;
                        }
                    }
                    break;
            }
            this.animFrame[this.actorIndex] = 2;
            if (this.state != 7) {
                hitUnitsInPath(this.actorIndex, startX);
            }
        }
        this.unitTimer[this.actorIndex]--;
    }

    private void updateKnockback() {
        switch (this.unitTypes[this.actorIndex]) {
            case 10:
                this.animFrame[this.actorIndex] = this.animFrame[this.actorIndex] + 1;
                if (this.animFrame[this.actorIndex] > 4) {
                    this.animFrame[this.actorIndex] = 1;
                    break;
                }
                break;
            default:
                this.animFrame[this.actorIndex] = 4;
                break;
        }
        // At timers 30, 29 and 28 the actor shakes -2, +3 and -1 px relative to facing 1, ending
        // where it started.
        if (this.unitTimer[this.actorIndex] == 30) {
            if (this.facing[this.actorIndex] == 1) {
                this.unitX[this.actorIndex] -= 2;
            } else {
                this.unitX[this.actorIndex] += 2;
            }
        } else if (this.unitTimer[this.actorIndex] == 29) {
            if (this.facing[this.actorIndex] == 1) {
                this.unitX[this.actorIndex] += 3;
            } else {
                this.unitX[this.actorIndex] -= 3;
            }
        } else if (this.unitTimer[this.actorIndex] == 28) {
            if (this.facing[this.actorIndex] == 1) {
                this.unitX[this.actorIndex]--;
            } else {
                this.unitX[this.actorIndex]++;
            }
        } else if (this.unitTimer[this.actorIndex] < 20) {
            // The lift drops by 23 - timer: 4 at timer 19 and 5 at 18. Once it goes below 0, the
            // actor lands at -2, cameraFollow becomes 1, and the actor moves to state 97 with timer
            // 10.
            this.unitHeight[this.actorIndex] -= 23 - this.unitTimer[this.actorIndex];
            if (this.unitHeight[this.actorIndex] < 0) {
                this.unitHeight[this.actorIndex] = -2;
                this.cameraFollow = 1;
                this.animFrame[this.actorIndex] = 4;
                this.unitState[this.actorIndex] = 97;
                this.unitTimer[this.actorIndex] = 10;
            }
            this.hurled = false;
        }
        clampUnitX(this.actorIndex);
        // This decrement also applies to a timer just set to 10 above, so the next call sees 9.
        this.unitTimer[this.actorIndex]--;
    }

    private void updateDying() {
        switch (this.unitTimer[this.actorIndex]) {
            case 8:
                this.unitHeight[this.actorIndex] = 0;
                // In state 7, slot unitCount + 2 becomes kind 34 in state 12 instead of this actor
                // losing health.
                if (this.state == 7) {
                    this.unitTypes[this.unitCount + 2] = 34;
                    this.animFrame[this.unitCount + 2] = 1;
                    this.unitState[this.unitCount + 2] = 12;
                    break;
                } else {
                    this.unitHealth[this.actorIndex] = this.unitHealth[this.actorIndex] - 1;
                    // Health drops by 1 each time timer 8 is reached. The 99 check stops an actor
                    // that is already dying from being reset.
                    if (this.unitState[this.actorIndex] != 99 && this.unitHealth[this.actorIndex] <= 0) {
                        this.unitHeight[this.actorIndex] = 0;
                        this.unitState[this.actorIndex] = 99;
                        this.unitTimer[this.actorIndex] = 20;
                        this.effectTimer[this.actorIndex] = 20;
                        this.blinkTimer[this.actorIndex] = 20;
                        this.animFrame[this.actorIndex] = 1;
                        break;
                    }
                }
                break;
            case 9:
            case 10:
                this.unitHeight[this.actorIndex] = 3;
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    private void grabStaggeredUnit()
    {
        // Skipped in state 7, while a slot is already in state 31, or while upgrades[4] is 0.
        if (state != 7 && heldUnit <= -1 && upgrades[4] > 0) {
            int unit = 1;

            while (unit < unitCount) {
                // A candidate must be alive and in state 60 with unitHeight 0. It must also pass
                // isInRange on y with 5, and on x with the two radii summed.
                if (unitHealth[unit] > 0 && unitState[unit] == 60 && unitHeight[unit] == 0 && isInRange(unitY[0],unitY[unit],5) && isInRange(unitX[0],unitX[unit],unitRadius[0] + unitRadius[unit])) {
                    unitState[0] = 13;
                    unitState[unit] = 31;
                    unitTimer[unit] = 20;
                    // Only one unit is paired per call; setting the index to unitCount ends the
                    // scan after the first match.
                    unit = unitCount;
                }
                ++unit;
            }
        }
    }

    private void updateUnits()
    {
        heldUnit = -1;
        int unit = 0;

        // This pass covers slots 0 to unitCount+2, so unitCount must stay at 7 or below for
        // the 10-slot arrays.
        while (unit <= unitCount + 2) {
            if (unitState[unit] == 10) {
                animFrame[unit] = 0;
            }

            if (unitState[unit] == 31) {
                // If several slots hold state 31, the highest one wins.
                heldUnit = unit;
            }

            // blinkTimer counts down only for slots below unitCount, and it stops at 0.
            if (unit < unitCount && blinkTimer[unit] > 0)
            {
                blinkTimer[unit]--;
            }

            ++unit;
        }

        actorIndex = 0;
        if (unitTimer[0] > 0) {
            switch(unitState[0]) {
            case 11:
                animFrame[actorIndex] = 10;
                unitTimer[actorIndex]--;
                break;
            case 12:
                updateWalk();
                grabStaggeredUnit();
                break;
            case 13:
                updateRun();
                break;
            case 16:
                pickUpItem();
                break;
            case 20:
            case 21:
                updateDash();
                break;
            case 35:
                updateLeap();
                break;
            case 43:
                switch(unitTimer[actorIndex]) {
                case 1:
                    unitState[actorIndex] = 44;
                    // Set to 4 and decremented below in the same frame, so state 44 starts at 3.
                    unitTimer[actorIndex] = 4;
                    effectTimer[actorIndex] = 1;
                    break;
                case 2:
                case 3:
                    animFrame[actorIndex] = 6;
                    break;
                default:
                    break;
                }

                unitTimer[actorIndex]--;
                break;
            case 44:
                if (unitTimer[actorIndex] < 5) {
                    animFrame[actorIndex] = 12;
                    // Coming from state 43 with 3 left, the unit moves 3+2+1 = 6 pixels left in
                    // total.
                    unitX[actorIndex] -= unitTimer[actorIndex];
                    clampUnitX(actorIndex);
                    unitTimer[actorIndex]--;
                } else {
                    unitTimer[actorIndex]--;
                }
                break;
            case 51:
            case 52:
            case 53:
            case 54:
                updateAttack();
                break;
            case 70:
                updateSlam();
                break;
            case 101:
                updatePlayerDeath();
                break;
            default:
                break;
            }
        } else {
            // Once unit 0's countdown ends, it waits in state 10. It waits in state 11 for 15
            // frames instead while some slot holds state 31.
            if (heldUnit > -1) {
                unitState[0] = 11;
                unitTimer[0] = 15;
            } else {
                unitState[0] = 10;
            }

            unitHeight[0] = 0;
        }

        unit = 1;

        while (unit < unitCount + 4) {
            // The slot named by heldUnit is skipped unless it is still in state 31 with frames
            // left.
            if (heldUnit != unit || unitState[unit] == 31 && unitTimer[unit] > 0) {
                // Reaching slot unitCount+2 ends the pass before that slot is updated.
                if (unit >= unitCount + 2) {
                    return;
                }

                // In state 7 only slot unitCount+2 is updated: the index jumps to it, and the
                // next pass returns.
                if (state == 7) {
                    unit = unitCount + 2;
                }

                actorIndex = unit;

                if (unitTimer[unit] > 0) {
                    switch(unitState[unit]) {
                    case 10:
                        unitTimer[unit]--;
                        break;
                    case 12:
                        updateWalk();
                        break;
                    case 14:
                        // The unit leaves state 14 once x is more than 10 inside the 128-wide span
                        // starting at scrollX, or on its last frame regardless.
                        if (unitX[unit] > scrollX + 10 && unitX[unit] < scrollX + 128 - 10 || unitTimer[unit] == 1) {
                            unitState[unit] = 15;
                            unitTimer[unit] = 10;
                        }

                        unitTimer[unit]--;
                        break;
                    case 15:
                        // Units configured with unitHeight -15 take 8 frames here: -15 + 8*2 = 1,
                        // which then snaps to 0.
                        unitHeight[unit] = unitHeight[unit] + 2;

                        if (unitHeight[unit] >= 0) {
                            unitHeight[unit] = 0;
                            unitState[unit] = 12;
                            unitTimer[unit] = randomInRange(0,10);
                        }
                        break;
                    case 20:
                        updateDash();
                        break;
                    case 31:
                        updateHeld();
                        break;
                    case 40:
                        updateSlide();
                        break;
                    case 41:
                        updateHurt();
                        break;
                    case 42:
                        updateKnockback();
                        break;
                    case 45:
                    case 46:
                        updateThrown();
                        break;
                    case 60:
                    case 61:
                        updateStagger();
                        break;
                    case 62:
                        unitTimer[unit]--;
                        break;
                    case 71:
                        if (unitTimer[actorIndex] == 1) {
                            unitState[actorIndex] = 42;
                            unitTimer[actorIndex] = 27;
                        } else {
                            animFrame[actorIndex] = 4;
                            unitHeight[actorIndex] = unitHeight[actorIndex] + unitTimer[actorIndex] / 3;

                            if (facing[actorIndex] == 2) {
                                unitX[actorIndex] += unitTimer[actorIndex] / 4;
                            } else {
                                unitX[actorIndex] -= unitTimer[actorIndex];
                            }

                            clampUnitX(actorIndex);
                        }

                        unitTimer[actorIndex]--;
                        break;
                    case 72:
                        if (unitTimer[actorIndex] == 1) {
                            unitState[actorIndex] = 42;
                            unitTimer[actorIndex] = 24;
                        } else {
                            animFrame[actorIndex] = 4;
                            unitHeight[actorIndex] = unitHeight[actorIndex] + unitTimer[actorIndex];
                        }

                        unitTimer[actorIndex]--;
                        break;
                    case 80:
                        // Blinks every other frame while stepping back through the stored positions
                        if (unitHealth[actorIndex] > 0) {
                            // unitTimer must stay within 1 to 6 to index these 6-entry arrays. Each
                            // entry is held for two frames, because this branch runs only while
                            // unitHealth is 1.
                            unitX[actorIndex] = trailX[unitTimer[actorIndex] - 1];
                            unitY[actorIndex] = trailY[unitTimer[actorIndex] - 1];
                            unitTimer[actorIndex]--;

                            if (unitTimer[actorIndex] <= 0) {
                                unitTypes[actorIndex] = 0;
                            } else {
                                checkUnitHit(actorIndex,5,5);
                            }
                        }

                        // Toggles between 1 and 0, which gates the step above.
                        unitHealth[actorIndex] = 1 - unitHealth[actorIndex];
                        break;
                    case 81:
                        updateShot();
                        break;
                    case 82:
                        updateShotHit();
                        break;
                    case 97:
                        updateDying();
                        break;
                    case 99:
                        updateRespawn();
                        break;
                    case 300:
                        animFrame[actorIndex] = 6;

                        // Y moves up and down by one on alternate frames, so it returns to its
                        // start every two frames.
                        if (frameCounter % 2 > 0) {
                            ++unitY[actorIndex];
                        } else {
                            --unitY[actorIndex];
                        }

                        if (unitTimer[actorIndex] == 10 && randomInRange(0,3) > 0) {
                            effectTimer[actorIndex] = 10;
                        }

                        unitTimer[actorIndex]--;
                        break;
                    case 500:
                        if (frameCounter % 2 > 0) {
                            ++unitY[actorIndex];
                            checkUnitHit(actorIndex,50,10);
                        } else {
                            --unitY[actorIndex];
                        }

                        animFrame[actorIndex] = 1;
                        unitTimer[actorIndex]--;
                        break;
                    case 601:
                        updateLaunch();
                        break;
                    case 950:
                        updateDash();
                        break;
                    case 951:
                        unitTimer[actorIndex]--;
                        break;
                    case 952:
                        updateSwing();
                        break;
                    case 953:
                        animFrame[actorIndex] = 0;

                        if (frameCounter % 2 > 0) {
                            ++unitY[actorIndex];
                        } else {
                            --unitY[actorIndex];
                        }

                        unitTimer[actorIndex]--;

                        if (unitTimer[actorIndex] == 5) {
                            effectTimer[actorIndex] = 5;
                        }

                        // Hits exactly once per run, on the frame the count reaches 3.
                        if (unitTimer[actorIndex] == 3) {
                            checkUnitHit(actorIndex,44,14);
                        }
                        break;
                    case 954:
                        animFrame[actorIndex] = 0;

                        if (frameCounter % 2 > 0) {
                            ++unitY[actorIndex];
                        } else {
                            --unitY[actorIndex];
                        }

                        if (unitTimer[actorIndex] == 20) {
                            effectTimer[actorIndex] = 20;
                        }

                        // Hits land at 20, 15, 10 and 5, which gives four hits per run.
                        if (unitTimer[actorIndex] % 5 == 0 && unitTimer[actorIndex] <= 20) {
                            checkUnitHit(actorIndex,44,14);
                        }

                        unitTimer[actorIndex]--;
                        break;
                    case 960:
                        // Only mode 10 ends the stage here.
                        if (unitTimer[actorIndex] <= 1 && mode == 10) {
                            stageCleared = 1;
                            animFrame[actorIndex] = 4;
                        }

                        unitTimer[actorIndex]--;
                        break;
                    default:
                        break;
                    }
                } else {
                    updateUnitAi(unit);
                }
            }

            ++unit;
        }
    }

    private void insertTopScore() {
        // Keeps topScores in descending order. A tie ranks above the stored score, and a score below
        // all three is dropped.
        if (score >= topScores[0]) {
            topScores[2] = topScores[1];
            topScores[1] = topScores[0];
            topScores[0] = score;
        } else if (score >= topScores[1]) {
            topScores[2] = topScores[1];
            topScores[1] = score;
        } else if (score >= topScores[2]) {
            topScores[2] = score;
        }
    }

    private void splitDigits() {
        for(int i = 0; i < 3; i++) {
            // Writes the hundreds, tens and ones of kills[i] to slots 3i+3 to 3i+5, so 247
            // gives 2, 4, 7. Values over 999 leave more than one digit in the hundreds slot.
            kills[i*3 + 5] = kills[i] % 10;
            kills[i*3 + 4] = (kills[i] / 10) % 10;
            kills[i*3 + 3] = kills[i] / 100;
        }
    }

    // The save is one record of 36 ints, 4 bytes each
    private void loadSave()
    {
        RecordStore store = null;
        int loaded = 0;

        byte[] data = new byte[144];
        try {
            store = RecordStore.openRecordStore("dataHulk",false);
            loaded = 1;
        } catch(RecordStoreNotFoundException notFound) {
            try {
                // Only a missing store is recreated. A zeroed record is added first so that it
                // gets record ID 1, which writeSave later overwrites through resetSave.
                store = RecordStore.openRecordStore("dataHulk",true);
                int index = 0;

                while (index < 36) {
                    writeInt(index * 4,data,0);
                    ++index;
                }
                store.addRecord(data,0,data.length);
                store.closeRecordStore();
            } catch(RecordStoreException createError) {}

            // resetSave runs after the new store is closed, because writeSave reopens it by name
            // without create.
            resetSave();
        } catch(RecordStoreException openError) {}

        if (loaded != 0) {
            try {
                // If the read fails, the freshly allocated buffer is parsed in place of the
                // record.
                data = store.getRecord(1);
            } catch(Exception readError) {}

            int index = 0;

            while (index < 36) {
                // Slot i sits at byte offset i*4, so slot 23 occupies bytes 92 to 95.
                saveSlots[index] = readInt(index << 2,data);
                ++index;
            }

            // This slot map must match writeSave one for one. playerStats[0], playerStats[2] and
            // levelStats[2] are not stored; computeLevelStats rebuilds them.
            playerStats[1] = saveSlots[1];
            levelStats[0] = saveSlots[2];
            levelStats[3] = saveSlots[7];
            progress[0] = saveSlots[3];
            kills[0] = saveSlots[4];
            kills[1] = saveSlots[5];
            kills[2] = saveSlots[6];
            int slot = 11;

            while (slot < 20) {
                upgrades[slot - 11] = saveSlots[slot];
                ++slot;
            }

            timeData[0] = saveSlots[20];
            levelStats[1] = saveSlots[21];
            enemiesLeft[0] = saveSlots[22];
            options[0] = saveSlots[9];
            options[1] = saveSlots[10];
            unitHealth[0] = saveSlots[0];
            timeModeStage = saveSlots[23];
            cycleCount = saveSlots[8];
            timeData[7] = saveSlots[24];
            timeData[8] = saveSlots[25];
            progress[1] = saveSlots[26];
            recordsTipPending = false;
            // Only a stored 1 reads as true; any other value gives false.
            if (saveSlots[27] == 1) {
                recordsTipPending = true;
            }

            skillTipPending = false;
            if (saveSlots[28] == 1) {
                skillTipPending = true;
            }

            practiceTipPending = false;
            if (saveSlots[29] == 1) {
                practiceTipPending = true;
            }

            maxCombo = saveSlots[30];
            score = saveSlots[31];
            checkpointScore = saveSlots[32];
            topScores[0] = saveSlots[33];
            topScores[1] = saveSlots[34];
            topScores[2] = saveSlots[35];

            try {
                store.closeRecordStore();
            } catch(Exception closeError) {}

        }
    }

    private void resetSave()
    {
        unitHealth[0] = 1000;
        playerStats[0] = 1000;
        playerStats[1] = 1000;
        playerStats[2] = 1000;
        levelStats[0] = 1;
        progress[0] = 0;
        progress[1] = 0;
        stage = 0;
        kills[0] = 0;
        kills[1] = 0;
        kills[2] = 0;
        int slot = 11;

        while (slot < 20) {
            upgrades[slot - 11] = 0;
            ++slot;
        }

        timeData[0] = 0;
        levelStats[1] = 0;
        levelStats[3] = 0;
        // stage and progress[1] are zeroed above first, so this gives stageEnemyCounts[0] + 0 = 20. The
        // second term is capped at 10.
        enemiesLeft[0] = stageEnemyCounts[stage] + (progress[1] * 2 > 10 ? 10 : progress[1] * 2);

        options[0] = 5;
        options[1] = 1;
        timeModeStage = 0;
        cycleCount = 0;
        timeData[7] = 0;
        timeData[8] = 0;
        currentCombo = 0;
        bestCombo = 0;
        maxCombo = 0;
        score = 0;
        checkpointScore = 0;
        topScores[0] = 0;
        topScores[1] = 0;
        topScores[2] = 0;
        recordsTipPending = true;
        skillTipPending = true;
        practiceTipPending = true;
        // Persists the defaults at once.
        writeSave();
    }

    private void writeSave()
    {
        byte[] data = new byte[144];
        saveSlots[0] = unitHealth[0];
        saveSlots[1] = playerStats[1];
        saveSlots[2] = levelStats[0];
        saveSlots[3] = progress[0];
        saveSlots[4] = kills[0];
        saveSlots[5] = kills[1];
        saveSlots[6] = kills[2];
        saveSlots[7] = levelStats[3];
        saveSlots[8] = cycleCount;
        saveSlots[9] = options[0];
        saveSlots[10] = options[1];

        int index;
        // Slots 11 to 19 hold upgrades[0] to [8]. upgrades[9] is never stored.
        for (index = 11; index < 20; ++index) {
            saveSlots[index] = upgrades[index - 11];
        }

        saveSlots[20] = timeData[0];
        saveSlots[21] = levelStats[1];

        // A negative value is clamped in the field itself, not just in the stored copy.
        if (enemiesLeft[0] < 0) {
            enemiesLeft[0] = 0;
        }

        saveSlots[22] = enemiesLeft[0];
        saveSlots[23] = timeModeStage;

        saveSlots[24] = timeData[7];
        saveSlots[25] = timeData[8];
        saveSlots[26] = progress[1];

        saveSlots[27] = 0;
        if (recordsTipPending) {
            saveSlots[27] = 1;
        }

        saveSlots[28] = 0;
        if (skillTipPending) {
            saveSlots[28] = 1;
        }

        saveSlots[29] = 0;
        if (practiceTipPending) {
            saveSlots[29] = 1;
        }

        saveSlots[30] = maxCombo;
        saveSlots[31] = score;
        saveSlots[32] = checkpointScore;
        saveSlots[33] = topScores[0];
        saveSlots[34] = topScores[1];
        saveSlots[35] = topScores[2];

        for (index = 0; index < 36; ++index) {
            writeInt(index * 4,data,saveSlots[index]);
        }

        try {
            // The store is opened without create, so nothing is written if it is missing. Every
            // failure is swallowed.
            RecordStore store = RecordStore.openRecordStore("dataHulk",false);
            store.setRecord(1,data,0,data.length);
            store.closeRecordStore();
        } catch(Exception saveError) {}
    }

    private void assignUnitKind(int unit)
    {
        int roll;
        // Thresholds on the roll: 0 gives 40, 1 gives 41, 2 to 21 give 42, 22 to 36 give 43, 37 to
        // 41 give 44, and anything higher gives 0. The result goes to the slot in actorIndex, so
        // actorIndex must point at the unit first.
        if ((roll = randomInRange(0,60)) < 1) {
            unitTypes[actorIndex] = 40;
        } else if (roll < 2) {
            unitTypes[actorIndex] = 41;
        } else if (roll < 22) {
            unitTypes[actorIndex] = 42;
        } else if (roll < 37) {
            unitTypes[actorIndex] = 43;
        } else if (roll < 42) {
            unitTypes[actorIndex] = 44;
        } else {
            unitTypes[actorIndex] = 0;
        }
    }

    /**
     * Starts a unit in state 10 with 30 frames and health 0.
     */
    private void spawnUnit(int unit, int kind, int x, int y)
    {
        unitTypes[unit] = kind;
        unitX[unit] = x;
        unitY[unit] = y;
        unitState[unit] = 10;
        unitTimer[unit] = 30;
        moveDir[unit] = 0;
        unitHeight[unit] = 10;
        unitRadius[unit] = 7;
        animFrame[unit] = 0;
        facing[unit] = 0;
        effectTimer[unit] = 1;
        blinkTimer[unit] = 0;
        unitHealth[unit] = 0;
    }

    /**
     * Marks a slot free, with -1 fields and action 0. unitHealth is left as it is.
     */
    private void clearUnit(int unit)
    {
        unitTypes[unit] = 0;
        unitX[unit] = -1;
        unitY[unit] = -1;
        unitState[unit] = -1;
        unitTimer[unit] = -1;
        moveDir[unit] = -1;
        unitHeight[unit] = -1;
        unitRadius[unit] = -1;
        animFrame[unit] = -1;
        facing[unit] = -1;
        effectTimer[unit] = -1;
        blinkTimer[unit] = 0;
    }

    private void configureUnit(int unit)
    {
        // Selects rows 0 to 5 of HEALTH_PARAMS for kinds 31 to 36. Other kinds do not read it.
        int rangeIndex = unitTypes[unit] - 31;
        int[] difficulty = new int[2];

        // Outside mode 10, difficulty[1] is 0, so health is the base value plus 10%.
        if (mode == 10) {
            difficulty[0] = stage;
            difficulty[1] = progress[1];
        } else {
            if (cycleCount > 5) {
                difficulty[0] = 5;
            } else {
                difficulty[0] = stage;
            }

            difficulty[1] = 0;
        }

        blinkTimer[unit] = 0;
        switch (unitTypes[unit]) {
            case 10:
                // Half the levelLengths entry for stage % 6, e.g. 1300 on level 0.
                unitX[unit] = levelLengths[stage % 6] / 2;
                unitY[unit] = 76;
                unitState[unit] = 10;
                unitTimer[unit] = 0;
                moveDir[unit] = 1;
                unitHeight[unit] = 0;
                unitRadius[unit] = 21;
                animFrame[unit] = 0;
                facing[unit] = 1;
                effectTimer[unit] = 0;
                break;
            case 20:
                unitX[unit] = unitX[0] + 70;
                unitY[unit] = 76;
                unitState[unit] = 951;
                unitTimer[unit] = 10;
                moveDir[unit] = 1;
                unitHeight[unit] = 0;
                unitRadius[unit] = 21;
                animFrame[unit] = 0;
                facing[unit] = 1;
                effectTimer[unit] = 0;
                // Kind 20 with difficulty[1] of 3 gets 1600 + 3*1600/3 = 3200.
                unitHealth[unit] = HEALTH_PARAMS[6][0] + difficulty[1] * HEALTH_PARAMS[6][0] / 3;
                break;
            case 21:
                bossData[13] = -55;
                unitX[unit] = scrollX + bossData[13];
                unitY[unit] = 86;
                unitState[unit] = 953;
                unitTimer[unit] = 10;
                moveDir[unit] = 1;
                unitHeight[unit] = 0;
                unitRadius[unit] = 28;
                animFrame[unit] = 0;
                facing[unit] = 1;
                effectTimer[unit] = 0;
                unitHealth[unit] = HEALTH_PARAMS[6][1] + difficulty[1] * HEALTH_PARAMS[6][1] / 2;
                break;
            case 31:
            case 32:
            case 33:
                unitX[unit] = unitX[0] + 70 - randomInRange(0,30);
                unitY[unit] = 86 - randomInRange(0,40);
                unitState[unit] = 14;
                unitTimer[unit] = 100;
                moveDir[unit] = 1;
                unitHeight[unit] = -15;
                unitRadius[unit] = 9;
                animFrame[unit] = 0;
                facing[unit] = 1;
                effectTimer[unit] = 0;
                // The base comes from column 0 and is scaled by column 2. Kind 31 with
                // difficulty[1] of 3 gets (60 + 3*60)*110/100 = 264.
                unitHealth[unit] = (HEALTH_PARAMS[rangeIndex][0] + difficulty[1] * HEALTH_PARAMS[rangeIndex][2]) * 110 / 100;
                break;
            case 34:
            case 35:
            case 36:
                unitX[unit] = unitX[0] + 70 - randomInRange(0,30);
                unitY[unit] = 86 - randomInRange(0,40);
                unitState[unit] = 12;
                unitTimer[unit] = randomInRange(0,10);
                moveDir[unit] = 1;
                unitHeight[unit] = 0;
                unitRadius[unit] = 11;
                animFrame[unit] = 0;
                facing[unit] = 1;
                effectTimer[unit] = 0;
                // The base comes from column 1. Kind 36 with difficulty[1] of 1 gets (300 +
                // 200)*110/100 = 550.
                unitHealth[unit] = (HEALTH_PARAMS[rangeIndex][1] + difficulty[1] * HEALTH_PARAMS[rangeIndex][2]) * 110 / 100;
                break;
            default:
                unitX[unit] = -1;
                unitY[unit] = -1;
                unitState[unit] = -1;
                unitTimer[unit] = -1;
                moveDir[unit] = -1;
                unitHeight[unit] = -1;
                unitRadius[unit] = -1;
                animFrame[unit] = -1;
                facing[unit] = -1;
                effectTimer[unit] = -1;
                break;
        }

        // A product that overflowed to a negative value is replaced by 30000.
        if (unitHealth[unit] < 0) {
            unitHealth[unit] = 30000;
        }

    }

    private int pickSpawnKind()
    {
        int active = 0;
        int unit = 1;

        while (unit < unitCount) {
            if (unitTypes[unit] != 0) {
                ++active;
            }
            ++unit;
        }

        // Counts occupied slots 1 to unitCount-1. In mode 20, or in mode 10 on levels where
        // stage % 3 is not 2, nothing spawns once the count exceeds enemiesLeft[0]. Otherwise the
        // kind follows the level, starting at 31 on level 0.
        if ((mode == 10 && stage % 3 != 2 || mode == 20) && enemiesLeft[0] < active) {
            return 0;
        }
        return 31 + stage;
    }

    private void computeStats()
    {
        attackDamage[10] = 0;
        // Each stat grows linearly with its upgrade level, e.g. upgrades[3] = 2 gives 60.
        attackDamage[3] = upgrades[3] * 10 + 40;
        attackDamage[4] = upgrades[4] * 12 + 60;
        attackDamage[5] = upgrades[5] * 25 + 80;
        attackDamage[6] = (upgrades[6] * 15 + 30) / 2;
        attackDamage[7] = upgrades[7] * 25 + 35;
        attackDamage[8] = (levelStats[0] << 1) + 10;
        attackDamage[9] = attackDamage[4] / 2;

        // attackDamage[10] totals stats 3 to 6.
        for (int i = 3; i < 7; i++) {
            attackDamage[10] += attackDamage[i];
        }

        // upgrades[8] is rebuilt as the sum of upgrades[1] to [7], replacing the loaded value.
        upgrades[9] = 1;
        upgrades[8] = 0;
        upgrades[9] = 1;

        // Slot 9 serves as the loop index, slot 8 collects the sum of slots 1 to 7
        while (upgrades[9] < 8) {
            upgrades[8] += upgrades[upgrades[9]];
            ++upgrades[9];
        }

    }

    private void computeLevelStats()
    {
        if (levelStats[0] < 50) {
            // levelStats[0] must be at least 1 here. From 50 on, the goal is fixed at 9999.
            levelStats[2] = expGoals[levelStats[0] - 1];
        } else {
            levelStats[2] = 9999;
        }

        // Adds 200 per upgrade level, so level 3 gives 1600.
        playerStats[0] = 1000 + upgrades[1] * 200;
        playerStats[2] = 1000 + upgrades[2] * 200;
        computeStats();
    }

    // Breaks the text into lines that fit the given width, stores them in textBuffer separated by '&'
    // and pads the last page with empty lines; returns the number of non-empty lines.
    private int wrapTextLines(String text, boolean indent, int maxWidth)
    {
        int lineCount = 0;
        int pos = -1;
        int width = maxWidth;
        // Pages hold 16 lines in state 6 and 7 otherwise.
        int linesPerPage = 7;
        int finished = 0;
        if (state == 16) {
            linesPerPage = 7;
        }

        if (state == 6) {
            linesPerPage = 16;
        }

        String source;
        // The text must contain '&' as a separate word to end it. The trailing space lets indexOf
        // find the last word.
        if (indent) {
            source = "  " + text + " ";
        } else {
            source = text + " ";
        }

        textBuffer = "";

        do {
            int line = 0;

            while (line < linesPerPage) {
                String current = "";

                while (true) {
                    int wordStart = pos;
                    ++pos;
                    String word;
                    // pos is left on the space after the word, so the next ++pos skips it.
                    if ((word = source.substring(pos,pos = source.indexOf(' ',pos))).equals("&")) {
                        finished = 1;
                        break;
                    }

                    if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(current + word) > width) {
                        // Rewinds so the word that did not fit starts the next line. Every word
                        // must fit within maxWidth on its own.
                        pos = wordStart;
                        break;
                    }

                    current = current + word + " ";
                }

                if (!current.equals("")) {
                    ++lineCount;
                }

                textBuffer = textBuffer + current + "&";

                if (finished == 0) {
                    ++line;
                    continue;
                }

                // Pads by the non-empty count. 9 lines at 7 per page adds 5 blanks, and an exact
                // multiple adds a whole blank page.
                for (int pad = 0; pad < linesPerPage - lineCount % linesPerPage; ++pad) {
                    textBuffer = textBuffer + " &";
                }

                break;
            }
        } while (finished == 0);

        return lineCount;
    }

    private void stopSound() {
        try
        {
            if (currentSoundIndex != -1) {
                if (sounds[currentSoundIndex] != null) {
                    sounds[currentSoundIndex].stop();
                }
            }
        }
        catch (Exception e) {}

        // Cleared even if stop throws, so -1 marks no tracked sound after this call.
        currentSoundIndex = -1;
    }

    private void playSound(int sound) {
        // Sound plays only while options[1] is nonzero, and is muted while cooldown is
        // positive.
        if (options[1] == 0) return;
        if (sound < 0) return;
        if (cooldown > 0) return;
        if (sounds[sound] == null) return;
        // Only one sound plays at a time. The previous one is stopped before the new index is
        // recorded.
        stopSound();
        currentSoundIndex = sound;
        try {
            // Sound 4 is started with a loop count of 200, and every other sound plays once.
            if (sound == 4) sounds[sound].play(200);
            else sounds[sound].play(1);
        } catch (Exception e) {}
    }

    /**
     * Result lies in [min, max). max must be greater than min, since equal bounds divide by zero.
     */
    private int randomInRange(int min, int max) {
        int rand = Math.abs(random.nextInt());
        return rand % (max - min) + min;
    }

    /**
     * Returns roughly 100 * sin(deg), truncated toward zero. The table holds sin * 1000 for 0..90
     * degrees. For example, deg 30 gives 500 / 10 = 50, deg 150 folds to 30 and gives 50, and deg
     * 210 gives -50.
     */
    private int sinScaled(int deg) {
        int[] sincos = new int[] {0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 
                                  174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 
                                  342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 
                                  500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 
                                  643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 
                                  766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 
                                  866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 
                                  940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 
                                  985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000};
        int sign = 0;
        // Folds each quadrant onto 0..90. sign 0 and 1 give positive values, and 2 and 3 give
        // negative ones.
        if (deg < 91) sign = 0;
        else if (deg < 181) { sign = 1; deg = 180 - deg; } 
        else if (deg < 271) { sign = 2; deg -= 180; } 
        else { sign = 3; deg = 360 - deg; }
        // Angles below 0 or above 360 fold outside the table and return 0.
        if (!(deg >= 0 && deg <= 90)) return 0;
        int value = 0;
        if (sign < 2) value = sincos[deg] / 10;
        else value = -(sincos[deg] / 10);
        return value;
    }

    /**
     * Big-endian: byte 0 is the most significant. For example, bytes 00 00 01 02 give 258. The &
     * 0xff stops signed bytes from spreading ones into the higher bits.
     */
    private int readInt(int offset, byte[] data) {
        return ((data[0+offset] & 0xff) << 24) | ((data[1+offset] & 0xff) << 16) | 
               ((data[2+offset] & 0xff) << 8) | ((data[3+offset] & 0xff) << 0);
    }

    private void writeInt(int offset, byte[] data, int value) {
        data[0+offset] = (byte)((value >> 24) & 0xff);
        data[1+offset] = (byte)((value >> 16) & 0xff);
        data[2+offset] = (byte)((value >> 8) & 0xff);
        data[3+offset] = (byte)((value >> 0) & 0xff);
    }

    // Each entry in a resource pack is a 5-digit ASCII length followed by that many bytes.
    protected void loadSounds(String resourceName) {
        byte[] buffer = new byte[5];
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
            // Reads exactly five entries, one for each slot in sounds. A failure stops loading
            // silently and leaves the later slots null, which playSound skips.
            for (int i = 0; i < 5; i++) {
                in.readFully(buffer);
                // The length header is 5 ASCII decimal digits, so one entry can be at most 99999
                // bytes.
                int size = Integer.parseInt(new String(buffer));
                byte[] data = new byte[size];
                in.readFully(data);
                sounds[i] = new Sound(data, 1);
            }
            in.close();
        } catch (Exception e) {}
    }

    /**
     * Channel 0 is red, 1 is green and 2 is blue, and any other channel gives 0. The cast to byte
     * makes values above 127 negative, which matches how the signed PNG bytes are compared.
     */
    private byte colorComponent(int rgb, int channel) {
        switch (channel) {
            case 0: return (byte)((rgb & 0xff0000) >> 16);
            case 1: return (byte)((rgb & 0xff00) >> 8);
            case 2: return (byte)((rgb & 0xff) >> 0);
        }
        return 0;
    }

    // Swaps colours in the PNG's PLTE chunk and rewrites the chunk's CRC.
    private Image recolorImage(byte[] data, int len, int[] sourceColors, int[] targetColors) {
        int paletteOffset = 0;
        // Byte 25 is the colour-type field of the PNG IHDR chunk. Only type 3 (indexed colour) has
        // a PLTE palette to rewrite, so any other image returns null and its slot stays empty.
        if (data[25] != 3) return null;
        for (int i = 25; i < data.length; i++) {
            // Finds the first "PLTE" chunk type after the header. paletteOffset points at the type
            // field, and the 4-byte big-endian chunk length ends just before it.
            if (data[i] == 80 && data[i+1] == 76 && data[i+2] == 84 && data[i+3] == 69) {
                paletteOffset = i;
                break;
            }
        }
        byte[] buf = null;
        // The palette length fits in the length field's lowest byte. buf holds the type plus the
        // palette data, which is exactly what the PNG chunk CRC covers. For example, five colours
        // give a length of 15 and a size of 19.
        int size = 4 + data[paletteOffset-1];
        buf = new byte[size];
        for (int i = 0; i < buf.length; i++) buf[i] = data[paletteOffset+i];
        // Palette entries are 3-byte RGB triples that start right after the 4-byte type.
        for (int i = paletteOffset + 4; i < paletteOffset + size; i += 3) {
            // sourceColors[j] maps to targetColors[j], so targetColors must be at least as long as
            // sourceColors.
            for (int j = 0; j < sourceColors.length; j++) {
                if (data[i] != colorComponent(sourceColors[j], 0) || 
                    data[i+1] != colorComponent(sourceColors[j], 1) || 
                    data[i+2] != colorComponent(sourceColors[j], 2)) 
                    continue;
                int localOffset = i - paletteOffset;
                byte r = colorComponent(targetColors[j], 0);
                byte g = colorComponent(targetColors[j], 1);
                byte b = colorComponent(targetColors[j], 2);
                // Both copies are patched. buf feeds the CRC and data feeds the decoder, so they
                // must stay identical or the chunk CRC will not match.
                buf[localOffset+0] = r;
                data[paletteOffset+localOffset+0] = r;
                buf[localOffset+1] = g;
                data[paletteOffset+localOffset+1] = g;
                buf[localOffset+2] = b;
                data[paletteOffset+localOffset+2] = b;
                // Ends the search after the first match, so an entry is recoloured at most once
                // even if a target colour also appears later in sourceColors.
                j = sourceColors.length + 1;
            }
        }
        // The CRC sits directly after the chunk data and is written big-endian. data is changed in
        // place, so the caller's byte array no longer holds the original image.
        int pos = paletteOffset + size;
        long crc = crc32(buf, buf.length);
        data[pos+0] = (byte)((crc & 0xFF000000) >> 24);
        data[pos+1] = (byte)((crc & 0xFF0000) >> 16);
        data[pos+2] = (byte)((crc & 0xFF00) >> 8);
        data[pos+3] = (byte)((crc & 0xFF) >> 0);
        return Image.createImage(data, 0, len);
    }

    private long crc32(byte[] chunk, int size) {
        // Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) once, on first use.
        if (crcTableReady == 0) {
            for (int i = 0; i < 256; i++) {
                long value = i;
                for (int j = 0; j < 8; j++) {
                    if (((int)value & 1) != 0) value = (value >> 1) ^ 0xEDB88320L;
                    else value = value >> 1;
                }
                crcTable[i] = value;
            }
            crcTableReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < size; i++) {
            // The chunk bytes are signed, but masking after the XOR keeps only the low 8 bits, so
            // the table index is always 0..255.
            crc = crcTable[((int)crc ^ chunk[i]) & 0xFF] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    private void loadImages(int group, int newState) {
        // Frees the previous group's images before allocating new ones. The System.gc calls
        // between packs serve the same aim of keeping peak memory low.
        unloadImages();
        try {
            DataInputStream in = null;
            int size;
            byte[] buffer = new byte[5];
            switch (group) {
                case 0: {
                    if (stage < 3) in = new DataInputStream(getClass().getResourceAsStream("/Image_Stage1.dat"));
                    else in = new DataInputStream(getClass().getResourceAsStream("/Image_Stage2.dat"));
                    for (int i = 0; i < 3; i++) {
                        in.readFully(buffer);
                        size = Integer.parseInt(new String(buffer));
                        byte[] data = new byte[size];
                        in.readFully(data);
                        stageImages[i] = Image.createImage(data, 0, size);
                    }
                    in.close();
                    System.gc();
                    in = new DataInputStream(getClass().getResourceAsStream("/Image_Title.dat"));
                    in.readFully(buffer);
                    size = Integer.parseInt(new String(buffer));
                    byte[] data = new byte[size];
                    in.readFully(data);
                    titleImage = Image.createImage(data, 0, size);
                } break;
                
                case 1: {
                    in = new DataInputStream(getClass().getResourceAsStream("/Image_Demon.dat"));
                    for (int i = 0; i < 5; i++) {
                        in.readFully(buffer);
                        size = Integer.parseInt(new String(buffer));
                        byte[] data = new byte[size];
                        in.readFully(data);
                        demonImages[i] = Image.createImage(data, 0, size);
                    }
                } break;
                
                case 2: {
                    if (stage < 3) {
                        in = new DataInputStream(getClass().getResourceAsStream("/Image_Stage1.dat"));
                        for (int i = 0; i < 3; i++) {
                            in.readFully(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.readFully(data);
                            stageImages[i] = Image.createImage(data, 0, size);
                        }
                        in.close();
                        System.gc();
                        in = new DataInputStream(getClass().getResourceAsStream("/Image_Skeleton.dat"));
                        for (int i = 0; i < 6; i++) {
                            in.readFully(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.readFully(data);
                            if (stage == 0) {
                                skeletonImages[i] = Image.createImage(data, 0, size);
                            } else if (stage == 1) {
                                skeletonImages[i] = recolorImage(data, size, skeletonSourceColors, skeletonStage1Colors);
                            } else if (stage == 2) {
                                skeletonImages[i] = recolorImage(data, size, skeletonSourceColors, skeletonStage2Colors);
                            }
                        }
                    } else {
                        in = new DataInputStream(getClass().getResourceAsStream("/Image_Stage2.dat"));
                        for (int i = 0; i < 3; i++) {
                            in.readFully(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.readFully(data);
                            stageImages[i] = Image.createImage(data, 0, size);
                        }
                        in.close();
                        System.gc();
                        in = new DataInputStream(getClass().getResourceAsStream("/Image_Demon.dat"));
                        for (int i = 0; i < 5; i++) {
                            in.readFully(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.readFully(data);
                            if (stage == 3) {
                                demonImages[i] = Image.createImage(data, 0, size);
                            } else if (stage == 4) {
                                demonImages[i] = recolorImage(data, size, demonSourceColors, demonStage4Colors);
                            } else if (stage == 5) {
                                demonImages[i] = recolorImage(data, size, demonSourceColors, demonStage5Colors);
                            }
                        }
                    }
                    // Stage 0 loads no fire images. Stages 3 and 4 use the fire art unchanged,
                    // while 1, 2 and 5 recolour it.
                    if (stage > 0 && stage <= 5) {
                        in.close();
                        System.gc();
                        in = new DataInputStream(getClass().getResourceAsStream("/Image_Fire.dat"));
                        for (int i = 0; i < 2; i++) {
                            in.readFully(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.readFully(data);
                            if (stage == 3 || stage == 4) {
                                fireImages[i] = Image.createImage(data, 0, size);
                            } else if (stage == 1) {
                                fireImages[i] = recolorImage(data, size, fireSourceColors, fireStage1Colors);
                            } else if (stage == 2) {
                                fireImages[i] = recolorImage(data, size, fireSourceColors, fireStage2Colors);
                            } else if (stage == 5) {
                                fireImages[i] = recolorImage(data, size, fireSourceColors, fireStage5Colors);
                            }
                        }
                    }
                    if (stage == 2) {
                        in.close();
                        System.gc();
                        in = new DataInputStream(getClass().getResourceAsStream("/Image_Boss1.dat"));
                        for (int i = 0; i < 2; i++) {
                            in.readFully(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.readFully(data);
                            boss1Images[i] = Image.createImage(data, 0, size);
                        }
                    }
                    if (stage == 5) {
                        in.close();
                        System.gc();
                        in = new DataInputStream(getClass().getResourceAsStream("/Image_Boss2.dat"));
                        for (int i = 0; i < 5; i++) {
                            in.readFully(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.readFully(data);
                            boss2Images[i] = Image.createImage(data, 0, size);
                        }
                    }
                    if (stage == 2 || stage == 5) {
                        in.close();
                        System.gc();
                        in = new DataInputStream(getClass().getResourceAsStream("/Image_Etc.dat"));
                        // All 21 entries are read to move through the stream in order. Entries
                        // 0..16 are already loaded by loadCoreImages, so only entries 17..20 are
                        // kept, in images[16..19].
                        for (int i = 0; i < 21; i++) {
                            in.readFully(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.readFully(data);
                            if (i <= 16) continue;
                            images[i-1] = Image.createImage(data, 0, size);
                        }
                    }
                } break;
            }
            // This closes whichever pack was opened last, because each branch closes the previous
            // stream before it opens another.
            in.close();
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Clears only the title and the stage-dependent arrays. Stage, character, misc and avatar
     * images survive.
     */
    private void unloadImages() {
        titleImage = null;
        System.gc();
        for (int i = 0; i < 6; i++) {
            if (i < 2) {
                boss1Images[i] = null;
                System.gc();
            }
            if (i < 5) {
                boss2Images[i] = null;
                System.gc();
                demonImages[i] = null;
                System.gc();
            }
            skeletonImages[i] = null;
            System.gc();
            if (i < 2) {
                fireImages[i] = null;
                System.gc();
            }
        }
    }

    private void loadCoreImages() {
        int size;
        byte[] buffer = new byte[5];
        loadSounds("compressedOTT.dat");
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/Image_Hulk.dat"));
            for (int i = 0; i < 19; i++) {
                in.readFully(buffer);
                size = Integer.parseInt(new String(buffer));
                byte[] data = new byte[size];
                in.readFully(data);
                characterImages[i] = Image.createImage(data, 0, size);
                // Advances the progress counter once per image, 36 in all, and repaints so the
                // loading screen updates.
                loadProgress++;
                repaint();
            }
            in.close();
            System.gc();
            in = new DataInputStream(getClass().getResourceAsStream("/Image_Etc.dat"));
            // Entry 0 is the avatar, and entries 1..16 fill images[0..15], which leaves slots
            // 16..19 for loadImages.
            for (int i = 0; i < 17; i++) {
                in.readFully(buffer);
                size = Integer.parseInt(new String(buffer));
                byte[] data = new byte[size];
                in.readFully(data);
                if (i == 0) bannerImage = Image.createImage(data, 0, size);
                else if (i < 17) images[i-1] = Image.createImage(data, 0, size);
                loadProgress++;
                repaint();
            }
            in.close();
            System.gc();
        } catch (Exception e) {}
    }

    protected void loadStrings(String resourceName) {
        InputStream in = getClass().getResourceAsStream(resourceName);
        DataInputStream dis = new DataInputStream(in);
        try {
            // Expects exactly 102 readUTF entries, each with a 2-byte length prefix, to match the
            // size of strings.
            for (int i = 0; i < STRING_COUNT; i++) {
                strings[i] = dis.readUTF();
            }
            in.close();
            System.gc();
            System.gc();
        } catch (Exception e) {}
    }

    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {}
    }
}
