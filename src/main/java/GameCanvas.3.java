import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas.java
 * 游戏画面绘制类
 *
 * 负责画面绘制、屏幕切换、状态管理、按键处理、游戏画面渲染等。
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /*
     * ===================================================================
     * 绘制与常量相关引用
     * ===================================================================
     */
    
    private static final byte[] itemOrder = {
        3, 4, 5, 6, 7, 1, 2
    };

    /**
     * Six entries, one for each stage 0 to 5 (see advanceStage).
     */
    private static final byte[] delayValues = {
        20, 30, 10, 20, 25, 15
    };
    private DirectGraphics directGraphics = null;
    private Image[] images = new Image[0x14];
    private int state;
    private int dragging;
    private int frameCounter2;
    private int cursorX;
    private int mode;
    private int cycleCount;
    private int offsetY = 0;
    private int scrollX = 0;
    private int levelWidth = 0;
    private int stage = 0;
    private int unitCount = 0;
    private int hitValue = 0;
    private byte difficulty = 0;
    private int bonusScore2 = 0;
    private int comboCount2 = 0;
    private int activeSlot2 = -1;
    private int itemGained = 0;
    private int frameCounter = 0;
    private int activeSlot = 0;
    private int cursorIndex32 = 0;
    private int hintWidth = 0;
    private int loadProgress = 0;
    private int scrollOffset = 0;
    private int lineCount = 0;
    private int defaultCount = 2;
    private int defaultX = 0;
    private int defaultY = 0;
    private int cooldown = 0;
    private int lineHeight = 8;
    private int[] playerSpeed = new int[2];
    private int[] bestScores = new int[2];
    private int[] ballX = new int[2];
    private int[] flashTimers = new int[3];
    private int[] bestTimes = new int[4];
    private int[] counterValues = new int[10];
    private int[] anchorPositions = new int[5];
    private int[] bossStats = new int[0xa];
    private int[] animValues = new int[0xd];
    private int[] bonusTable = new int[0xa];
    private int[] hudValues = new int[8];
    private int[] rewardValues2 = new int[0xe];
    private int[] ammoSlots = new int[9];
    private int[] animFrames = new int[0xa];
    private int[] unitTypes = new int[0xa];
    private int[] unitX = new int[0xa];
    private int[] unitY = new int[0xa];
    private int[] slotValues = new int[0xa];
    private int[] unitState = new int[0xa];
    private int[] unitTimer = new int[0xa];
    private int[] actionDirs = new int[0xa];
    private int[] facing = new int[0xa];
    private int[] animFrame = new int[0xa];
    private int[] actionArgs = new int[0xa];
    private int[] actorHealth = new int[0xa];
    private boolean paused = false;
    private boolean allowBack = true;
    private boolean fullScreen = false;
    private boolean allowInput = true;
    private String textBuffer = "";
    private String message = "";
    private String infoText = "";
    private boolean busy = false;
    private static int frameDelay = 10;
    private Image logoImage;
    private int selectedIndex = -1;
    private int cmdMenu = 5;
    static final int MAX_LEVEL_CODE = 5;

    protected static final int FRAME_SKIP = 3;
    protected static final int STATE_PLAY = 19;
    protected static final int BAR_HEIGHT = 32;
    protected static final int BAR_HEIGHT2 = 39;
    protected static final int SCREEN_LIMIT = 84;
    protected static String[] strings = new String[0x66];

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
        if (activeSlot == 2 || activeSlot == 3) {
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
                frameCounter2 = state;
                changeScreen(-1, 0x20);
            }
            if (action == Canvas.KEY_STAR) {
                frameCounter2 = state;
                changeScreen(-1, 0x1a);
            }
        }

        switch (action) {
            case Canvas.UP:
                // UP while already in state 13 heading up (direction 3) starts move 35 for 7
                // ticks. It is allowed in state 7 or when bonusTable[5] > 0.
                if (unitState[0] == 13 && (
                    state == 7 || bonusTable[5] > 0
                    ) && actionDirs[0] == 3) {
                    playSound(1);
                    unitState[0] = 35;
                    unitTimer[0] = 7;
                    actionDirs[0] = 0;
                    return;
                }
                // States 52/53, and 21 below, all lead to move 54 when state is 7 or bonusTable[7]
                // > 0. Any other case becomes a plain step up.
                if (!(unitState[0] == 52 || unitState[0] == 53
                    ) || !(state == 7 || bonusTable[7] > 0)) {
                    if (unitState[0] == 21 && (state == 7 || bonusTable[7] > 0)) {
                        unitState[0] = 54;
                        unitTimer[0] = 5;
                        animFrame[0] = 1;
                        actionArgs[0] = 4;
                        return;
                    }
                    // activeSlot2 is -1 when no slot is active (see 746). That picks state 12
                    // instead of 13.
                    if (activeSlot2 < 0) {
                        unitState[0] = 12;
                    } else {
                        unitState[0] = 13;
                    }
                    unitTimer[0] = 4;
                    actionDirs[0] = 3;
                    return;
                }
                unitState[0] = 54;
                unitTimer[0] = 5;
                animFrame[0] = 1;
                actionArgs[0] = 4;
                return;

            case Canvas.DOWN:
                // Mirrors UP: move 53 is gated on bonusTable[3] instead of bonusTable[7].
                if (!(unitState[0] == 52 || unitState[0] == 54
                    ) || !(state == 7 || bonusTable[3] > 0)) {
                    if (unitState[0] == 21 && (state == 7 || bonusTable[3] > 0)) {
                        unitState[0] = 53;
                        unitTimer[0] = 5;
                        animFrame[0] = 6;
                        return;
                    }
                    if (activeSlot2 < 0) {
                        unitState[0] = 12;
                    } else {
                        unitState[0] = 13;
                    }
                    unitTimer[0] = 4;
                    actionDirs[0] = 4;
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
                if (state == 7 && special != 0 && unitState[unitCount + 2] == 0x3c) {
                    unitState[0] = 13;
                    unitState[unitCount + 2] = 31;
                    unitTimer[unitCount + 2] = 20;
                    return;
                }
                // Pressing again in the direction already being walked in state 12 starts state 20
                // for 10 ticks.
                if (unitState[0] == 12 && actionDirs[0] == 2) {
                    unitState[0] = 20;
                    unitTimer[0] = 10;
                    return;
                }
                updateCommandState();
                facing[0] = 2;
                actionDirs[0] = 2;
                return;

            case Canvas.RIGHT:
                // In state 7 with activeSlot 2 or 3, RIGHT does nothing at all.
                if (state == 7 && special != 0) {
                    return;
                }
                if (facing[0] == 2) {
                    facing[0] = 1;
                    return;
                }
                if (unitState[0] == 12 && actionDirs[0] == 1) {
                    unitState[0] = 20;
                    unitTimer[0] = 10;
                    return;
                }
                updateCommandState();
                facing[0] = 1;
                actionDirs[0] = 1;
                return;

            case Canvas.FIRE:
                if (animFrame[0] == 11) {
                    return;
                }
                if (state == 18) {
                    // tryGrab(0) is tried only when bonusTable[4] > 0. The search runs only when
                    // that grab did not happen.
                    if ((bonusTable[4] <= 0 || !tryGrab(0
                        )) && unitState[0] >= 10 && unitState[0] <= 13) {
                        // 查找附近可交互的单位
                        for (int i = 1; i < unitCount; i++) {
                            // Matches a unit of type 40 or more within ±10 horizontally and ±6
                            // vertically. The loop has no break, so the last match wins. Index 0
                            // is the player and is skipped.
                            if (unitX[0] >= unitX[i] - 10 && unitX[0] <= unitX[i] + 10
                                && unitY[0] >= unitY[i] - 6 && unitY[0] <= unitY[i] + 6
                                && unitTypes[i] >= 40) {
                                hitValue = unitTypes[i];
                                difficulty = (byte) i;
                            }
                        }
                    }
                    if (unitState[0] >= 10 && unitState[0] <= 13
                        && hitValue > 0 && difficulty > 0) {
                        unitState[0] = 16;
                        unitTimer[0] = 2;
                        return;
                    }
                    advanceState();
                    return;
                }
                // While the companion slot is in state 31, FIRE first tries tryGrab(0).
                // advanceState runs only if that fails.
                if (unitState[unitCount + 2] == 31) {
                    if (!tryGrab(0
                        )) {
                        advanceState();
                    }
                    return;
                }
                advanceState();
                // Facing left in special mode, FIRE also starts the companion slot: 0x3d if the
                // player is in state 21, otherwise 0x3c, with a random timer.
                if (special != 0 && facing[0] == 2
                    && unitState[unitCount + 2] != 0x3c) {
                    if (unitState[0] == 21) {
                        unitState[unitCount + 2] = 0x3d;
                    } else {
                        unitState[unitCount + 2] = 0x3c;
                    }
                    unitTimer[unitCount + 2] = randomInRange(7, 12
                        );
                }
                return;

            case 0x31: // '1' 49
            case 0x33: // '3' 51
                if (animFrame[0] == 11) {
                    return;
                }
                // '1' and '3'. && binds tighter than ||, so in state 7 these are free unless
                // dragging is 1. In state 18 they cost anchorPositions[1]: 100 for the first
                // action (needs an active slot) and 400 for the second (needs slotValues[0] <= 0).
                if ((dragging != 1 && state == 7 || state == 18 && anchorPositions[1] >= 100
                    ) && activeSlot2 > -1) {
                    if (state == 18) {
                        anchorPositions[1] -= 100;
                    }
                    tryGrab(1);
                    return;
                }
                if ((dragging != 1 && state == 7 || state == 18 && anchorPositions[1] >= 400
                    ) && slotValues[0] <= 0) {
                    if (state == 18) {
                        anchorPositions[1] -= 400;
                    }
                    unitState[0] = 70;
                    unitTimer[0] = 20;
                    actionArgs[0] = 0;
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
                // bestTimes[3] is the remaining use count. At zero, the paused guard makes
                // setStatus run once, not on every press.
                if (bestTimes[3] <= 0) {
                    if (!paused) {
                        paused = true;
                        setStatus(selectedIndex, cmdMenu);
                    }
                } else if (bonusTable[itemOrder[cursorIndex32]] < 10) {
                    playSound(3);
                    bestTimes[3]--;
                    itemGained = itemOrder[cursorIndex32];
                    // This check runs before the increment at 333. itemGained survives only for
                    // items 3 to 7 whose count was 0 before this use. Repeat purchases and items 1
                    // and 2 give 0.
                    if (itemGained < 3 || itemGained > 7
                        || bonusTable[itemOrder[cursorIndex32]] > 0
                        ) {
                        itemGained = 0;
                    }
                    bonusTable[itemOrder[cursorIndex32]]++;
                    if (itemOrder[cursorIndex32] == 1) {
                        // Item 1 adds 100 health, capped at anchorPositions[0]. For example, 950
                        // with a cap of 1000 becomes 1000.
                        actorHealth[0] += 100;
                        if (actorHealth[0] > anchorPositions[0]
                        ) {
                            actorHealth[0] = anchorPositions[0];
                        }
                    } else if (itemOrder[cursorIndex32] == 2
                        ) {
                        // Item 2 adds 100 to anchorPositions[1], capped at anchorPositions[2].
                        anchorPositions[1] += 100;
                        if (anchorPositions[1] > anchorPositions[2]
                        ) {
                            anchorPositions[1] = anchorPositions[2];
                        }
                    }
                    computeStats();
                } else if (cursorIndex32 == 5) {
                    // A full refill costs one use only when the value is below its maximum. At the
                    // maximum the press changes nothing.
                    if (actorHealth[0] < anchorPositions[0]) {
                        playSound(3);
                        bestTimes[3]--;
                        actorHealth[0] = anchorPositions[0];
                        itemGained = 0x25;
                    }
                } else if (cursorIndex32 == 6 && anchorPositions[1] < anchorPositions[2]
                    ) {
                    playSound(3);
                    bestTimes[3]--;
                    anchorPositions[1] = anchorPositions[2];
                    itemGained = 0x26;
                }
                // Runs after every FIRE outcome, including when nothing was bought.
                setupStage();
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
        // anchorPositions[1], and returns to screen 1.
        if (mode == 0x0a && stage > 5
            ) {
            stage = 0;
            bestScores[0] = 0;
            actorHealth[0] = anchorPositions[0];
            anchorPositions[1] = anchorPositions[2];
            writeSave();
            changeScreen(0, 1);
            return;
        }
        if (mode == 0x14) {
            // Mode 20 ammo grows with cycleCount and is capped at 99. cycleCount 0 gives 20, 15
            // gives 95, and 16 gives 100, which is clamped to 99.
            ammoSlots[0] = 5 * (cycleCount + 1) + 15;
            if (ammoSlots[0] > 99
                ) {
                ammoSlots[0] = 99;
            }
        } else {
            // delayValues is indexed by stage, so it covers stages 0 to 5.
            ammoSlots[0] = delayValues[stage];
        }
        initLevel();
        writeSave();
        changeScreen(-1, 0x11);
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
            // Shows the logo while state stays -1, repainting every 100 ms. With frameDelay 10 the
            // loop runs 11 times, about 1.1 s. frameDelay is static and ends at -1, so a later run
            // of this method skips the loop.
            while (state == -1 && frameDelay > -1
                ) {
                repaint();
                Thread.sleep(100L);
                frameDelay--;
            }
            if (logoImage != null
                ) {
                // paint draws the logo only in state -1, so the image can be dropped once the loop
                // ends.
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
                    sleep(offsetY);
                    if (cooldown > 0
                        ) {
                        cooldown--;
                    }
                    switch (state) {
                        // State 19 resolves to cursorX. State 20 goes to 19 first, so it reaches
                        // cursorX one tick later.
                        case 19:
                            state = cursorX;
                            break;

                        case 20:
                            state = 0x13;
                            break;

                        case 0:
                            if (frameCounter > 10) {
                                changeScreen(-1, 1);
                            }
                            break;

                        case 17:
                            changeScreen(-1, 0x12);
                            break;

                        case 1:
                            scrollX += 2;
                            break;

                        case 2:
                        case 6:
                            scrollX += 4;
                            break;

                        case 18:
                            playerSpeed[0] = 1;
                            playerSpeed[1] = 1;
                            updateUnits();
                            if (bonusScore2 == 1 && stage <= 5
                                ) {
                                changeScreen(-1, 0x1c);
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
                                // Adds counterValues[0] to counterValues[7] and carries into
                                // counterValues[8] above 3600. For example, 3500 + 200 gives a
                                // carry and leaves 100. Only one carry happens per tick, and
                                // exactly 3600 does not carry.
                                counterValues[7] += counterValues[0];
                                if (counterValues[7] > 3600
                                    ) {
                                    counterValues[8]++;
                                    counterValues[7] -= 3600;
                                }
                                counterValues[0] = 0;
                                animFrames[0] = 0;
                                changeScreen(-1, 0x1d);
                            } else {
                                updateUnits();
                            }
                            break;
                    }

                    if (bossStats[8] > 0) {
                        bossStats[8]--;
                    }
                    // bossStats[0] counts down every tick. Once it drops below 1, bossStats[1] and
                    // bossStats[8] are cleared.
                    if (--bossStats[0] < 1
                        ) {
                        bossStats[1] = 0;
                        bossStats[8] = 0;
                    }
                    bossStats[2] = 1;
                    // The camera follows the player one pixel per tick to keep them 42 to 85
                    // pixels from the left edge. It does this only while scrollX is strictly
                    // between 0 and levelWidth and comboCount2 > 0.
                    if (scrollX > 0 && scrollX < levelWidth && comboCount2 > 0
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

    private void drawWrappedText(Graphics graphics, String text, int lines, int x, int y, int spacing, int color) {
        // Text is a list of lines, each ending in '&', including the last one. Each pass starts
        // just after the previous '&' and cuts up to the next one. If there are fewer '&' than
        // lines, indexOf returns -1 and substring throws.
        int start = -1;
        for (int line = 0; line < lines
            ; line++) {
            start++;
            graphics.drawString(
                text.substring(start, start = text.indexOf("&", start
                )), x, y + line * spacing, color);
        }
    }

    public void drawFrame(Graphics graphics, int color) {
        // Limits drawing to the 128x112 area. Anchor 17 is HCENTER|TOP and 20 is LEFT|TOP.
        graphics.setClip(0, 0, 128, 112);
        graphics.setColor(color);
        graphics.drawRect(0, 0, 128, 112);
    }

    private void drawLogo(Graphics graphics) {
        drawFrame(graphics, 0xffffff);
        graphics.drawImage(logoImage, 64, 0, 17);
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
                // The message is built only while infoText is empty, so it is computed once and
                // then reused on each repaint of the pause screen.
                if (infoText.equals("")) {
                    switch (state) {
                        case 25:
                            skip = 2;
                            break;

                        case 32:
                            if (fullScreen) {
                                skip = 4;
                            } else {
                                allowBack = false;
                                skip = 1;
                            }
                            break;

                        case 8:
                            skip = 3;
                            break;

                        case 7:
                            if (allowBack) {
                                allowBack = false;
                                skip = 1;
                            } else {
                                allowInput = false;
                                skip = 3;
                            }
                            break;
                    }

                    // Finds where segment number skip of the '&'-separated strings[0x3a] starts.
                    // With skip 0, pos stays -1 and becomes 0, the first segment. With skip 2, pos
                    // lands on the second '&' and the increment at 632 moves to the third segment.
                    int pos = -1;
                    for (int n = 0; n < skip
                        ; n++) {
                        pos++;
                        pos = strings[0x3a].indexOf("&", pos);
                    }

                    StringBuffer buffer = new StringBuffer();
                    String s1 = strings[0x3a];
                    pos++;
                    lineCount = wrapTextLines(
                        buffer.append(s1.substring(pos, strings[0x3a].indexOf("&", pos)
                        )).append("&").toString(), true, 124);
                    infoText = textBuffer;
                }
                clearScreen(graphics);
                drawPanel(graphics, strings[0x39], 2, Font.getFont(0, 0, 8).stringWidth(strings[0x39]
                 ) + 40, true);
                drawWrappedText(graphics, infoText, lineCount, 4, 20, lineHeight + 6, 0x14);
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

                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.setColor(0xffffff);
                    graphics.drawRect(5,
                        101 - Font.getFont(0, 0, 0).getHeight() - 2, 118,
                        11 + Font.getFont(0, 0, 0).getHeight());
                    graphics.drawString(strings[0x11], 7,
                        101 - Font.getFont(0, 0, 0).getHeight() + scrollOffset, 20);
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
                    drawRating(graphics);
                    break;

                case 4:
                case 24:
                    clearScreen(graphics);
                    drawPanel(graphics, strings[0x39], 2, Font.getFont(0, 0, 8).stringWidth(strings[0x39]
                     ) + 40, true);
                    drawWrappedText(graphics, message, hintWidth, 4, 20, lineHeight + 6, 0x14);
                    break;

                case 5:
                case 22:
                    drawHelpPages(graphics);
                    break;

                case 9:
                    clearScreen(graphics);
                    drawPanel(graphics, strings[4], 2, Font.getFont(0, 0, 8).stringWidth(strings[4]
                     ) + 40, true);
                    graphics.setColor(0xffdb00);
                    graphics.drawString("\u5ba2\u670d\u7535\u8bdd", 64, 22 + 0 * (lineHeight + 5), 17);
                    graphics.drawString("\u7535\u5b50\u90ae\u4ef6", 64, 22 + 2 * (lineHeight + 5), 17);
                    graphics.drawString("\u516c\u53f8\u4e3b\u9875", 64, 22 + 4 * (lineHeight + 5), 17);
                    graphics.drawString("010-55501234", 64, 22 + 1 * (lineHeight + 5), 17);
                    graphics.drawString("support@publisher.example", 64, 22 + 3 * (lineHeight + 5), 17);
                    graphics.drawString("www.publisher.example", 64, 22 + 5 * (lineHeight + 5), 17);
                    break;

                case 15:
                    drawCredits(graphics);
                    break;

                case 16:
                    drawStatusScreen(graphics);
                    break;

                case 17:
                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.setColor(0xffffff);
                    graphics.drawString(strings[0x11], 64, 87 + scrollOffset, 17);
                    break;

                case 18:
                case 28:
                    drawGame(graphics);
                    break;

                case 25:
                    drawLevelPanel(graphics);
                    // This paint branch also changes game state. A gained item (3 to 7) saves the
                    // player's position and facing in the default fields and resets the player to
                    // state 10. It fills slot unitCount+2 with type 0x22 and switches to state 7.
                    // Clearing itemGained makes this happen only once. The refills at cursor 5 and
                    // 6 set 0x25/0x26 and are excluded by the cursor check.
                    if (itemGained > 0 && cursorIndex32 < 5
                        ) {
                        activeSlot = cursorIndex32 + 1;
                        if (activeSlot2 > -1
                            ) {
                            unitState[activeSlot2] = 42;
                            unitTimer[activeSlot2] = 15;
                            activeSlot2 = -1;
                        }
                        defaultX = unitX[0];
                        defaultY = unitY[0];
                        defaultCount = facing[0];
                        unitState[0] = 10;
                        animFrame[0] = 0;
                        unitTimer[0] = 0;
                        facing[0] = 2;
                        unitTypes[unitCount + 2] = 0x22;
                        animFrame[unitCount + 2] = 1;
                        unitState[unitCount + 2] = 12;
                        changeScreen(-1, 7);
                        itemGained = 0;
                    }
                    break;

                case 26:
                    drawResults(graphics);
                    break;

                case 29:
                    drawGame(graphics);
                    if (mode == 0x0a && (stage == 2 || stage == 5))
                        {
                        rewardValues2[12] = 0;
                        // rewardValues2[12] is the loop counter. Ten markers are scattered around
                        // unit ballX[0].
                        while (rewardValues2[12] < 10) {
                            drawMarker(graphics,
                                unitX[ballX[0]] - scrollX + randomInRange(-30, 30),
                                unitY[ballX[0]] - randomInRange(10, 40),
                                randomInRange(0, 4), 0);
                            rewardValues2[12]++;
                        }
                    }
                    animValues[0]++;
                    // Random offsets around the screen centre (64, 56) give a shaking effect.
                    animValues[7] = 64 + randomInRange(-10, 11
                        );
                    animValues[8] = 56 + randomInRange(-3, 4
                        );
                    drawOutlinedText(graphics, strings[0x36], 64, animValues[8] - 7 + scrollOffset, 17);
                    break;

                case 30:
                    animValues[7] = 64 + randomInRange(-10, 11
                        );
                    animValues[8] = 56 + randomInRange(-3, 4
                        );
                    drawGame(graphics);
                    drawOutlinedText(graphics, strings[0x35], 64, animValues[8] - 7 + scrollOffset, 17);
                    break;

                case 31:
                    drawGame(graphics);
                    drawOutlinedText(graphics, strings[0x31], 64, 56 - lineHeight + scrollOffset, 17);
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
        // Size 8 is Font.SIZE_SMALL and 0 is SIZE_MEDIUM. The title uses the small font.
        if (state == 1) {
            graphics.setFont(Font.getFont(0, 0, 8));
        } else {
            graphics.setFont(Font.getFont(0, 0, 0));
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

}
