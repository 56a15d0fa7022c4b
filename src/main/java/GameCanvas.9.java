import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Per-actor data lives in parallel arrays of 10 slots, with one index addressing the same actor in
 * every array. Slot 0 is read as the reference actor by several updates. Most updates count their
 * actor's unitTimer down by one per call.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private static final int[] PALETTE_COLORS = {16310520, 6834320, 10039016, 11573448, 9482563, 6975498};
    /**
     * Seeded from the clock, so the sequence differs between runs.
     */
    private Random random = new Random(System.currentTimeMillis());
    private Image[] cursorImages = new Image[3];
    private int state;
    private int cursorX;
    private int lastClampY = 0;
    private int scrollX = 0;
    private int laneMax = 0;
    private int footerY = 0;
    private int animTick = 0;
    private int levelWidth = 0;
    private int menuIndex = 0;
    private int stage = 0;
    private int unitCount = 0;
    private int frameLimit = 0;
    private int hitValue = 0;
    private byte difficulty = 0;
    private int comboCount = 0;
    private int bonusScore2 = 0;
    private int comboCount2 = 0;
    private int actorIndex = 0;
    /**
     * -1 means no slot. Every read checks for a value above -1 before using it as an index.
     */
    private int activeSlot2 = -1;
    private int frameCounter = 0;
    private int[] playerSpeed = new int[2];
    private int[] ballX = new int[2];
    private int[] anchorPositions = new int[5];
    private int[] bossStats = new int[10];
    private int[] bonusTable = new int[10];
    private int[] animationIds = new int[11];
    /**
     * Index 0 holds a count capped at 5, so the trail shift writes no higher than index 6.
     */
    private int[] rewardValues2 = new int[14];
    private int score = 0;
    private int[] animFrames = new int[10];
    private int[] unitTypes = new int[10];
    private int[] unitX = new int[10];
    private int[] unitY = new int[10];
    private int[] unitRadius = new int[10];
    private int[] slotValues = new int[10];
    private int[] unitState = new int[10];
    private int[] unitTimer = new int[10];
    private int[] actionDirs = new int[10];
    private int[] facing = new int[10];
    private int[] animFrame = new int[10];
    private int[] actionArgs = new int[10];
    private int[] actorHealth = new int[10];
    private static final byte[][] positionTable = {{0, 0}, {6, 0}, {14, 0}, {22, 0}, {22, 4}, {0, 4}, {0, 34}};
    private int selectedIndex = -1;
    private int cmdRestart = 2;
    private int cmdAdvance = 3;
    private boolean alternateAnim = false;
    protected static final int STATE_MENU = 1;
    protected static final int STATE_INTRO = 7;
    protected static final int STATE_PLAY = 19;
    protected static final int STATE_PAUSE = 21;
    protected static final int BAR_HEIGHT2 = 39;
    protected static final int STATE_SCORE = 62;
    protected static final int STATE_LEVEL_SELECT = 75;
    protected static final int STATE_CONFIRM = 76;
    protected static final int STATE_ABOUT = 77;
    protected static final int STATE_CREDITS2 = 82;
    protected static final int STATE_CREDITS = 83;
    protected static final int STATE_BONUS = 89;
    protected static final int STATE_EXTRA = 90;
    protected static final int STATE_EXIT = 91;
    protected static final int SCREEN_BOTTOM = 92;
    protected static final String[] LANGUAGE_FILES = {"/lang.ch"};

    /**
     * The timer counts down. From 5 upward the frame is 14, and at exactly 5 the game state
     * switches to 20. At 4 the held target is released, and below 4 the actor lunges.
     */
    private void updateAttack() {
        this.slotValues[this.actorIndex] = (sinScaled(this.unitTimer[this.actorIndex] * 17) / 2);
        if (this.unitTimer[this.actorIndex] == 4) {
            this.animFrame[this.actorIndex] = 15;
            int dx = this.activeSlot2;
            // In state 7 the target is always slot unitCount + 2, not activeSlot2. unitCount must
            // therefore stay at 7 or below to keep that index inside the 10 slots.
            if (this.state == 7) {
                dx = this.unitCount + 2;
            }
            // Only a target still in state 31 is released. It moves to state 41 with timer 20, is
            // pushed 10 px, and then clampActorY may push it further past a lane edge.
            if (dx > -1 && this.unitState[dx] == 31) {
                this.activeSlot2 = -1;
                this.unitState[dx] = 41;
                this.unitTimer[dx] = 20;
                if (this.facing[dx] == 1) {
                    this.unitX[dx] += 10;
                } else {
                    this.unitX[dx] -= 10;
                }
                clampActorY(dx);
            }
        } else if (this.unitTimer[this.actorIndex] > 4) {
            if (this.unitTimer[this.actorIndex] == 5) {
                // The state being left is kept in cursorX before the switch to 20. The same
                // pairing appears in the other updates that change state mid-action.
                this.cursorX = this.state;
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
            clampActorY(this.actorIndex);
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * This works on slot 0 only, whatever actorIndex holds.
     */
    private void updateLeader() {
        // At timer 20, a held unit is let go into state 42 with timer 15.
        if (this.unitTimer[0] == 20) {
            if (this.activeSlot2 > -1) {
                this.unitState[this.activeSlot2] = 42;
                this.unitTimer[this.activeSlot2] = 15;
                this.activeSlot2 = -1;
            }
        } else if (this.unitTimer[0] > 12) {
            this.animFrames[0] = frameCounter % 3;
        } else {
            this.animFrame[0] = 21;
        }
        // Once the timer reaches 1 it is no longer decremented. State 30 and setStatus are then
        // applied on every call while this update keeps running.
        if (this.unitTimer[0] <= 1) {
            this.state = 30;
            setStatus(this.selectedIndex, this.cmdAdvance);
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
     * along X within [10, laneMax - 10], and 3 and 4 move along Y within [animTick, footerY].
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
        this.slotValues[this.actorIndex] = 0;
        switch (this.actionDirs[this.actorIndex]) {
            case 1:
                // The step shrinks with the timer: timer 10 gives 10 / 2 + 2 = 7 px, and timers 0
                // and 1 give 2 px.
                this.unitX[this.actorIndex] += (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitX[this.actorIndex] > this.laneMax - 10) {
                    this.unitX[this.actorIndex] = this.laneMax - 10;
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
                if (this.unitY[this.actorIndex] < this.animTick) {
                    // This adds back exactly the overshoot, which leaves unitY at animTick.
                    this.unitY[this.actorIndex] = this.unitY[this.actorIndex] + (this.animTick - this.unitY[this.actorIndex]);
                    break;
                }
                break;
            case 4:
                this.unitY[this.actorIndex] += (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitY[this.actorIndex] > this.footerY) {
                    // This removes exactly the overshoot, which leaves unitY at footerY.
                    this.unitY[this.actorIndex] = this.unitY[this.actorIndex] - (this.unitY[this.actorIndex] - this.footerY);
                    break;
                }
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * The movement and bounds match updateWalk, but frames loop from 7 to 10 and slotValues is
     * left unchanged.
     */
    private void updateRun() {
        this.animFrame[this.actorIndex] = this.animFrame[this.actorIndex] + 1;
        if (this.animFrame[this.actorIndex] > 10) {
            this.animFrame[this.actorIndex] = 7;
        }
        switch (this.actionDirs[this.actorIndex]) {
            case 1:
                this.unitX[this.actorIndex] += (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitX[this.actorIndex] > this.laneMax - 10) {
                    this.unitX[this.actorIndex] = this.laneMax - 10;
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
                if (this.unitY[this.actorIndex] < this.animTick) {
                    this.unitY[this.actorIndex] = this.unitY[this.actorIndex] + (this.animTick - this.unitY[this.actorIndex]);
                    break;
                }
                break;
            case 4:
                this.unitY[this.actorIndex] += (this.unitTimer[this.actorIndex] / 2) + 2;
                if (this.unitY[this.actorIndex] > this.footerY) {
                    this.unitY[this.actorIndex] = this.unitY[this.actorIndex] - (this.unitY[this.actorIndex] - this.footerY);
                    break;
                }
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    private void updateDrop() {
        this.animFrame[this.actorIndex] = 12;
        switch (this.actionDirs[this.actorIndex]) {
            case 1: {
                // The step is the timer plus 20 per whole pair in actionArgs, then halved. Timer 6
                // with actionArgs 3 gives (6 + 20) / 2 = 13 px. actionArgs 1 adds nothing because
                // of integer division.
                int step = this.unitTimer[this.actorIndex] + (this.actionArgs[this.actorIndex] / 2) * 20;
                this.unitX[this.actorIndex] += step / 2;
                if (this.unitX[this.actorIndex] > this.laneMax - 10) {
                    this.unitX[this.actorIndex] = this.laneMax - 10;
                }
                // This checks slot 0's timer, not this actor's. Threats are checked only for an
                // actor in state 21, while bonusTable[6] is positive and slot 0's timer is 3 to 5.
                if (this.unitState[this.actorIndex] == 21 && this.bonusTable[6] > 0 && this.unitTimer[0] > 2 && this.unitTimer[0] < 6) {
                    checkThreats();
                    break;
                }
                break;
            }
            case 2: {
                int step = this.unitTimer[this.actorIndex] + (this.actionArgs[this.actorIndex] / 2) * 20;
                this.unitX[this.actorIndex] -= step / 2;
                if (this.unitX[this.actorIndex] < 10) {
                    this.unitX[this.actorIndex] = 10;
                }
                if (this.unitState[this.actorIndex] == 21 && this.bonusTable[6] > 0 && this.unitTimer[0] > 2 && this.unitTimer[0] < 6) {
                    checkThreats();
                    break;
                }
                break;
            }
        }
        // Moving against its facing costs 3 timer steps per call instead of 1, so the drop ends
        // sooner.
        if (this.facing[this.actorIndex] != this.actionDirs[this.actorIndex]) {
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
                this.actionArgs[this.actorIndex] = 1;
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
        switch (this.actionDirs[this.actorIndex]) {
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
    private void updateBounce() {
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
            if (this.unitX[this.actorIndex] > this.laneMax - 10) {
                this.unitX[this.actorIndex] = this.laneMax - 10;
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
     * to 15 each raise slotValues by 60. At 11 it is set to 60, and at 10 to -2. At 9 it is reset
     * and actionArgs[0] is set to 4. Other timer values only count down.
     */
    private void updateEnter() {
        switch (this.unitTimer[this.actorIndex]) {
            case 9:
                this.slotValues[this.actorIndex] = 0;
                this.actionArgs[0] = 4;
                playSound(2);
                break;
            case 10:
                this.slotValues[this.actorIndex] = -2;
                this.animFrame[this.actorIndex] = 16;
                this.menuIndex = 10;
                break;
            case 11:
                this.slotValues[this.actorIndex] = 60;
                this.animFrame[this.actorIndex] = 16;
                break;
            case 15:
            case 16:
            case 17:
                if (this.unitTimer[this.actorIndex] == 17) {
                    playSound(1);
                }
                this.slotValues[this.actorIndex] += 60;
                this.animFrame[this.actorIndex] = 14;
                break;
            case 20:
                this.animFrame[this.actorIndex] = 12;
                this.slotValues[this.actorIndex] = -1;
                ((Canvas) this).repaint();
                this.cursorX = this.state;
                this.state = 20;
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }

    /**
     * Each of states 51 to 54 runs its own sequence keyed on the timer. Other states only count
     * the timer down.
     */
    private void updateStun() {
        switch (this.unitState[this.actorIndex]) {
            case 53:
                // The slide is timer * 4: 16, 12, 8 and 4 px for timers 4 to 1.
                if (this.unitTimer[this.actorIndex] < 5) {
                    switch (this.facing[this.actorIndex]) {
                        case 1:
                            this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] << 2;
                            if (this.unitX[this.actorIndex] > this.laneMax - 10) {
                                this.unitX[this.actorIndex] = this.laneMax - 10;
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
                // At timer 3, after checkThreats, the game state switches to 19, with the old
                // state kept in cursorX.
                if (this.unitTimer[this.actorIndex] == 3) {
                    checkThreats();
                    this.cursorX = this.state;
                    this.state = 19;
                    this.actionArgs[0] = 2;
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
                        this.actionArgs[0] = 1;
                        break;
                }
                break;
            case 54:
                switch (this.facing[this.actorIndex]) {
                    case 1:
                        // The slide is timer + 1 px per call, for example 6 px at timer 5.
                        this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] + 1;
                        if (this.unitX[this.actorIndex] > this.laneMax - 10) {
                            this.unitX[this.actorIndex] = this.laneMax - 10;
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
                        ((Canvas) this).repaint();
                        this.cursorX = this.state;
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
    private void updateReturn() {
        if (this.unitTimer[this.actorIndex] > 18) {
            if (this.facing[0] == 2) {
                this.unitX[this.actorIndex] = this.unitX[0] - this.unitRadius[0];
                this.facing[this.actorIndex] = 1;
            } else {
                this.unitX[this.actorIndex] = this.unitX[0] + this.unitRadius[0];
                this.facing[this.actorIndex] = 2;
            }
            this.unitY[this.actorIndex] = this.unitY[0] - 1;
            this.slotValues[this.actorIndex] = 10 + this.slotValues[0];
            this.animFrame[0] = 11;
            this.unitTimer[this.actorIndex]--;
            this.animFrame[this.actorIndex] = 0;
            return;
        }
        this.unitX[this.actorIndex] = this.unitX[0];
        this.unitY[this.actorIndex] = this.unitY[0] + 1;
        // 3 - facing maps 1 to 2 and 2 to 1.
        this.facing[this.actorIndex] = 3 - this.facing[0];
        this.slotValues[this.actorIndex] = 30 + this.slotValues[0];
        this.animFrame[this.actorIndex] = 4;
    }

    /**
     * This returns false only when there is no held target in state 31. A true result means the
     * input was used, even if nothing changed.
     */
    private boolean tryGrab(int mode) {
        int dx = this.activeSlot2;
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
        this.activeSlot2 = -1;
        // Mode 1 gives state 46 and sets alternateAnim. Any other mode gives state 45.
        if (mode == 1) {
            this.alternateAnim = true;
            this.unitState[dx] = 46;
        } else {
            this.unitState[dx] = 45;
        }
        this.actionArgs[dx] = 4;
        this.unitTimer[dx] = 15;
        if (this.facing[dx] == 1) {
            this.unitX[dx] += 20;
            if (this.unitX[dx] > this.laneMax - 10) {
                this.unitX[dx] = this.laneMax - 10;
            }
        } else {
            this.unitX[dx] -= 20;
            if (this.unitX[dx] < 10) {
                this.unitX[dx] = 10;
            }
        }
        this.slotValues[dx] -= 20;
        // Slot 0 is put into state 43 for 2 timer steps as part of the throw.
        this.unitState[0] = 43;
        this.unitTimer[0] = 2;
        return true;
    }

    /**
     * This is scripted by timer. At 20 slotValues is halved and at 19 it is zeroed. At 18 it is
     * set to -5 and damage is dealt. At 17 and 16 it is set to 3 and 2, and any other value zeroes
     * it.
     */
    private void updateHurt() {
        switch (this.unitTimer[this.actorIndex]) {
            case 16:
                this.slotValues[this.actorIndex] = 2;
                break;
            case 17:
                this.slotValues[this.actorIndex] = 3;
                break;
            case 18:
                this.slotValues[this.actorIndex] = -5;
                this.menuIndex = 5;
                damageUnit(this.actorIndex, this.animationIds[5]);
                playSound(2);
                // This runs only when actorIndex is below unitCount. The hit then spreads to every
                // slot from 1 to unitCount - 1 whose unitTypes is above 21. Each of those other
                // slots gets state 60, a timer from randomInRange(6, 18) and damage of
                // animationIds[8].
                if (this.actorIndex < this.unitCount) {
                    for (int idx = 1; idx < this.unitCount; idx++) {
                        if (this.unitTypes[idx] > 21) {
                            if (idx != this.actorIndex) {
                                this.unitState[idx] = 60;
                                this.unitTimer[idx] = randomInRange(6, 18);
                                this.actionArgs[idx] = 1;
                                damageUnit(idx, this.animationIds[8]);
                            }
                            // This check also covers the acting slot when it is in the loop range
                            // with a kind above 21. Slot 0 is never checked, because the loop
                            // starts at 1.
                            if (this.actorHealth[idx] <= 0) {
                                this.unitState[idx] = 42;
                                this.unitTimer[idx] = 19;
                            }
                        }
                    }
                    break;
                }
                break;
            case 19:
                this.slotValues[this.actorIndex] = 0;
                this.animFrame[this.actorIndex] = 4;
                break;
            case 20:
                this.slotValues[this.actorIndex] = this.slotValues[this.actorIndex] / 2;
                this.animFrame[this.actorIndex] = 4;
                break;
            default:
                this.slotValues[this.actorIndex] = 0;
                break;
        }
        // The pushback is timer / 2 while the timer is above 15: 10, 9, 9, 8 and 8 px for timers
        // 20 to 16, or 44 px in all before clamping.
        if (this.unitTimer[this.actorIndex] > 15) {
            if (this.facing[this.actorIndex] == 2) {
                this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] / 2;
                if (this.unitX[this.actorIndex] > this.laneMax - 10) {
                    this.unitX[this.actorIndex] = this.laneMax - 10;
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
    private void finishAction() {
        if (this.unitTimer[0] == 1) {
            this.animFrame[0] = 16;
            // 40 restores health from anchorPositions[0], and 41 copies anchorPositions[2] into
            // [1]. 42 to 44 add 5, 10 or 20 to score, and any other value gives nothing.
            switch (this.hitValue) {
                case 40:
                    this.actorHealth[0] = this.anchorPositions[0];
                    break;
                case 41:
                    this.anchorPositions[1] = this.anchorPositions[2];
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
            this.hitValue = 0;
            // difficulty is used as a slot index and must be 0 to 9. At 0 the slot replaced is
            // slot 0 itself.
            clearUnit(this.difficulty);
            this.unitTypes[this.difficulty] = pickSpawnKind();
            configureUnit(this.difficulty);
            this.difficulty = 0;
        }
        this.unitTimer[0]--;
    }

    /**
     * rewardValues2 holds a trail: [0] is its length, capped at 5, and [1] is the newest offset.
     */
    private void updateChase() {
        if (this.rewardValues2[0] < 5) {
            this.rewardValues2[0] = this.rewardValues2[0] + 1;
        }
        // The copy runs downward so each entry is moved before it is overwritten. Afterwards [1]
        // and [2] hold the same value, and [1] is then changed in place.
        for (int idx = this.rewardValues2[0]; idx >= 1; idx--) {
            this.rewardValues2[idx + 1] = this.rewardValues2[idx];
        }
        if (this.facing[this.actorIndex] == 2) {
            // The new offset grows by 50 - timer each call, so it speeds up as the timer falls:
            // timer 48 adds 2, and timer 40 adds 10.
            this.rewardValues2[1] = this.rewardValues2[1] - (50 - this.unitTimer[this.actorIndex]);
        } else {
            this.rewardValues2[1] = this.rewardValues2[1] + (50 - this.unitTimer[this.actorIndex]);
        }
        checkHitPlayer(this.unitX[this.actorIndex] + this.rewardValues2[1], this.unitY[this.actorIndex], 10);
        if (this.unitTimer[this.actorIndex] > 2) {
            this.unitTimer[this.actorIndex]--;
            return;
        }
        // At timer 2 or below the actor is removed by setting its kind to 0. The timer is not
        // decremented in that call.
        this.unitTypes[this.actorIndex] = 0;
    }

    /**
     * Frames loop from 29 to 32. The trail is shifted as in updateChase but gets no new offset.
     */
    private void updateFall() {
        this.animFrame[this.actorIndex] = this.animFrame[this.actorIndex] + 1;
        if (this.animFrame[this.actorIndex] > 32) {
            this.animFrame[this.actorIndex] = 29;
        }
        if (this.rewardValues2[0] < 5) {
            this.rewardValues2[0] = this.rewardValues2[0] + 1;
        }
        for (int idx = this.rewardValues2[0]; idx >= 1; idx--) {
            this.rewardValues2[idx + 1] = this.rewardValues2[idx];
        }
        if (this.unitTimer[this.actorIndex] > 2) {
            this.unitTimer[this.actorIndex]--;
            return;
        }
        this.unitTypes[this.actorIndex] = 0;
    }

    /**
     * Timers 5 to 1 give offsets -2, 30, 20, 15 and 2, a net 65 px along actionDirs. Other timers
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
        switch (this.actionDirs[this.actorIndex]) {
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
            updateTick(this.actorIndex);
            // A pending combo forces kind 20 on stage 2 and kind 21 on stage 5. On other stages
            // the current kind is kept.
            if (this.comboCount == 1) {
                switch (this.stage) {
                    case 2:
                        this.unitTypes[this.actorIndex] = 20;
                        break;
                    case 5:
                        this.unitTypes[this.actorIndex] = 21;
                        break;
                }
                this.comboCount = 0;
                this.ballX[0] = this.actorIndex;
                configureUnit(this.actorIndex);
                // This keeps whole hundreds of health: 450 gives 4.
                this.ballX[1] = this.actorHealth[this.actorIndex] / 100;
                return;
            }
            assignUnitKind(this.actorIndex);
            if (this.unitTypes[this.actorIndex] == 0) {
                this.unitTypes[this.actorIndex] = pickSpawnKind();
                configureUnit(this.actorIndex);
                // spawn on the side of the view farther from the level edge
                if (this.scrollX + 64 < this.levelWidth / 2) {
                    this.unitX[this.actorIndex] = this.scrollX + 128 + 20;
                } else {
                    this.unitX[this.actorIndex] = this.scrollX - 20;
                }
            } else {
                spawnUnit(this.actorIndex, this.unitTypes[this.actorIndex], this.unitX[this.actorIndex], this.unitY[this.actorIndex]);
            }
        }
    }

    private void clampActorY(int idx) {
        // This changes X, not Y. A position past laneMax is set 6 px beyond it, and a negative one
        // is set to -6. Values from 0 to laneMax are left alone.
        if (this.unitX[idx] > this.laneMax - 0) {
            this.unitX[idx] = this.laneMax + 6;
        } else if (this.unitX[idx] < 0) {
            this.unitX[idx] = -6;
        }
    }

    private void clampScroll() {
        if (this.scrollX < -10) {
            this.scrollX = -10;
        } else if (this.scrollX > this.levelWidth) {
            this.scrollX = this.levelWidth;
        }
    }

    /**
     * The actor moves only while the timer is below 14, and the sound is chosen once, at 13.
     * Facing 1 moves left, and any other facing moves right.
     */
    private void updateWalkIn() {
        this.comboCount2 = 0;
        if (this.unitTimer[this.actorIndex] < 14) {
            if (this.unitTimer[this.actorIndex] == 13) {
                this.actionArgs[this.actorIndex] = 1;
                if (this.unitState[this.actorIndex] == 46) {
                    playSound(2);
                } else {
                    playSound(0);
                }
            }
            switch (this.facing[this.actorIndex]) {
                case 1:
                    // Coming within 5 px of the view's left edge stops the actor there. It then
                    // gets state 42 with timer 30 and takes animationIds[4] damage. The 123 on the
                    // right is 128 - 5, the same margin.
                    if (this.unitX[this.actorIndex] - this.scrollX < 5) {
                        this.unitX[this.actorIndex] = this.scrollX + 5;
                        this.unitState[this.actorIndex] = 42;
                        this.unitTimer[this.actorIndex] = 30;
                        damageUnit(this.actorIndex, this.animationIds[4]);
                        break;
                    } else {
                        // The step is timer * 4: 52 px at 13, or 364 px over timers 13 to 0 if no
                        // wall is reached.
                        this.unitX[this.actorIndex] -= this.unitTimer[this.actorIndex] << 2;
                        clampActorY(this.actorIndex);
                        // playerSpeed[0] is a one-shot flag: the view follows by timer px and the
                        // flag is cleared.
                        if (this.playerSpeed[0] == 1) {
                            this.scrollX -= this.unitTimer[this.actorIndex];
                            clampScroll();
                            this.playerSpeed[0] = 0;
                        }
                        break;
                    }
                default:
                    if (this.unitX[this.actorIndex] - this.scrollX > 123) {
                        this.unitX[this.actorIndex] = 128 + this.scrollX - 5;
                        this.unitState[this.actorIndex] = 42;
                        this.unitTimer[this.actorIndex] = 30;
                        damageUnit(this.actorIndex, this.animationIds[4]);
                        break;
                    } else {
                        this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] << 2;
                        clampActorY(this.actorIndex);
                        if (this.playerSpeed[0] == 1) {
                            this.scrollX += this.unitTimer[this.actorIndex];
                            clampScroll();
                            this.playerSpeed[0] = 0;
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
     * This matches updateWalkIn, plus a rise of 7 per call in state 46 and separation from other
     * units outside state 7.
     */
    private void updateCharge() {
        // This is captured before moving so that separateUnits gets the starting X.
        int startX = this.unitX[this.actorIndex];
        this.comboCount2 = 0;
        if (this.unitTimer[this.actorIndex] < 14) {
            if (this.unitTimer[this.actorIndex] == 13) {
                this.actionArgs[this.actorIndex] = 1;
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
                        if (this.unitState[this.actorIndex] == 46) {
                            damageUnit(this.actorIndex, this.animationIds[4] << 1);
                        } else {
                            damageUnit(this.actorIndex, this.animationIds[4]);
                        }
                        break;
                    } else {
                        this.unitX[this.actorIndex] -= this.unitTimer[this.actorIndex] << 2;
                        clampActorY(this.actorIndex);
                        if (this.playerSpeed[0] == 1) {
                            this.scrollX -= this.unitTimer[this.actorIndex];
                            clampScroll();
                            this.playerSpeed[0] = 0;
                        }
                        if (this.unitState[this.actorIndex] == 46) {
                            this.slotValues[this.actorIndex] += 7;
                            break;
                        }
                    }
                    break;
                default:
                    if (this.unitX[this.actorIndex] - this.scrollX > 123) {
                        this.unitX[this.actorIndex] = 128 + this.scrollX - 5;
                        this.unitState[this.actorIndex] = 42;
                        this.unitTimer[this.actorIndex] = 30;
                        if (this.unitState[this.actorIndex] == 46) {
                            damageUnit(this.actorIndex, this.animationIds[4] << 1);
                        } else {
                            damageUnit(this.actorIndex, this.animationIds[4]);
                        }
                        break;
                    } else {
                        this.unitX[this.actorIndex] += this.unitTimer[this.actorIndex] << 2;
                        clampActorY(this.actorIndex);
                        if (this.playerSpeed[0] == 1) {
                            this.scrollX += this.unitTimer[this.actorIndex];
                            clampScroll();
                            this.playerSpeed[0] = 0;
                        }
                        if (this.unitState[this.actorIndex] == 46) {
                            this.slotValues[this.actorIndex] += 7;
                            break;
                        }
                    }
                    break;
            }
            this.animFrame[this.actorIndex] = 2;
            if (this.state != 7) {
                separateUnits(this.actorIndex, startX);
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
            // actor lands at -2, comboCount2 becomes 1, and the actor moves to state 97 with timer
            // 10.
            this.slotValues[this.actorIndex] -= 23 - this.unitTimer[this.actorIndex];
            if (this.slotValues[this.actorIndex] < 0) {
                this.slotValues[this.actorIndex] = -2;
                this.comboCount2 = 1;
                this.animFrame[this.actorIndex] = 4;
                this.unitState[this.actorIndex] = 97;
                this.unitTimer[this.actorIndex] = 10;
            }
            this.alternateAnim = false;
        }
        clampActorY(this.actorIndex);
        // This decrement also applies to a timer just set to 10 above, so the next call sees 9.
        this.unitTimer[this.actorIndex]--;
    }

    private void updateDying() {
        switch (this.unitTimer[this.actorIndex]) {
            case 8:
                this.slotValues[this.actorIndex] = 0;
                // In state 7, slot unitCount + 2 becomes kind 34 in state 12 instead of this actor
                // losing health.
                if (this.state == 7) {
                    this.unitTypes[this.unitCount + 2] = 34;
                    this.animFrame[this.unitCount + 2] = 1;
                    this.unitState[this.unitCount + 2] = 12;
                    break;
                } else {
                    this.actorHealth[this.actorIndex] = this.actorHealth[this.actorIndex] - 1;
                    // Health drops by 1 each time timer 8 is reached. The 99 check stops an actor
                    // that is already dying from being reset.
                    if (this.unitState[this.actorIndex] != 99 && this.actorHealth[this.actorIndex] <= 0) {
                        this.slotValues[this.actorIndex] = 0;
                        this.unitState[this.actorIndex] = 99;
                        this.unitTimer[this.actorIndex] = 20;
                        this.actionArgs[this.actorIndex] = 20;
                        this.animFrames[this.actorIndex] = 20;
                        this.animFrame[this.actorIndex] = 1;
                        break;
                    }
                }
                break;
            case 9:
            case 10:
                this.slotValues[this.actorIndex] = 3;
                break;
        }
        this.unitTimer[this.actorIndex]--;
    }
}
