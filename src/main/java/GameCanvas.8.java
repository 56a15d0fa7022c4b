import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in parallel arrays indexed by unit slot, 10 slots each. Slot 0 is the unit
 * every position, facing and range test is measured against, and loops over the others run from 1
 * to unitCount. Facing codes are 1 and 2, so 3 - f turns one into the other.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Row 6, column 1 is the base of the morale cap in getMoraleLevel.
     */
    private static final int[][] STAGE_PARAMS = new int[][]{{60, 0, 60}, {100, 0, 100}, {150, 0, 150}, {0, 350, 250}, {0, 475, 300}, {0, 300, 200}, {1600, 1500, 1000}};
    private static final int[] PALETTE_COLORS = new int[]{16310520, 6834320, 10039016, 11573448, 9482563, 6975498};
    private Image[] cursorImages = new Image[3];
    private int state;
    private int cursorX;
    private int mode;
    private int cycleCount;
    private int auxCounter = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int stage = 0;
    private int unitCount = 0;
    private int frameLimit = 0;
    private int bonusScore = 0;
    private int comboCount = 0;
    private int bonusScore2 = 0;
    private int activeSlot2 = -1;
    private int cursorIndex2 = 0;
    private int cooldown = 0;
    private int[] bestScores = new int[2];
    private int[] flashTimers = new int[3];
    private int[] bestTimes = new int[4];
    private int[] counterValues = new int[10];
    private int[] anchorPositions = new int[5];
    private int[] animValues = new int[13];
    private int[] bonusTable = new int[10];
    private int[] animationIds = new int[11];
    private int[] rewardValues2 = new int[14];
    private int[] ammoSlots = new int[9];
    private int[] counts = new int[12];
    private int score = 0;
    private int savedScore = 0;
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
    private int selectedIndex = -1;
    private int dodgeCounter = 0;
    private boolean alternateAnim = false;
    protected static final int BAR_OFFSET = 19;
    protected static final int BAR_HEIGHT = 32;
    protected static final int BAR_HEIGHT2 = 39;
    protected static final int SCREEN_LIMIT = 84;
    protected static final int SCREEN_BOTTOM = 92;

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
                if (this.unitState[unit] != 99 && this.actorHealth[unit] > -500 && this.unitTypes[unit] < 40 && this.unitState[unit] != 14 && this.unitState[unit] != 15 && isInRange(this.unitY[unit], this.unitY[0], 9) && this.slotValues[unit] < 30 && (this.unitX[unit] > this.unitX[0] && this.unitX[unit] < frontX || this.unitX[unit] < this.unitX[0] && this.unitX[unit] > frontX)) {
                    if (this.unitTypes[unit] > 21) {
                        this.updateScore(action, unit);
                        switch(action) {
                        case 51:
                        case 52:
                            this.playSound(0);
                            this.damageUnit(unit, this.animationIds[8]);
                            if (this.slotValues[unit] <= 0 && this.actorHealth[unit] >= 0) {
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
                                        this.unitX[unit] -= 20;                                     }                                     this.clampActorY(unit);
                                } else {
                                    this.unitState[unit] = 60;
                                    this.unitTimer[unit] = this.randomInRange(7, 12);
                                }                                 this.actionArgs[unit] = 1;
                            } else {
                                this.facing[unit] = 3 - this.facing[0];
                                this.unitState[unit] = 40;
                                this.unitTimer[unit] = 13;
                                this.actionArgs[unit] = 1;
                            }                             break;
                        case 53:
                            this.damageUnit(unit, this.animationIds[3]);
                            this.playSound(0);
                            this.facing[unit] = 3 - this.facing[0];
                            // State becomes 40 either way; only actionArgs differs, 1 at or below
                            // 0 and 2 above.
                            if (this.slotValues[unit] <= 0) {
                                this.unitState[unit] = 40;
                                this.actionArgs[unit] = 1;
                                this.unitTimer[unit] = 13;
                            } else {
                                this.facing[unit] = 3 - this.facing[0];
                                this.unitState[unit] = 40;
                                this.unitTimer[unit] = 13;
                                this.actionArgs[unit] = 2;
                            }                             break;
                        case 54:
                            this.damageUnit(unit, this.animationIds[7]);
                            this.playSound(0);
                            this.unitState[unit] = 72;
                            this.unitTimer[unit] = 3 + this.randomInRange(0, 4);
                            // Adding 40 lifts a unit that was at 0 or above to 40 or more. It then
                            // fails the slotValues test here (below 30) and in checkThreats (below
                            // 25) until something lowers it again.
                            this.slotValues[unit] += 40;
                            this.actionArgs[unit] = 1;
                        }                     } else if (this.unitTypes[unit] > 10) {
                        // Types 11 to 21 get state 62 with actionArgs equal to the random timer.
                        // Types 10 and below are never touched here, and an action outside 51 to
                        // 54 deals 0 damage.
                        this.playSound(0);
                        this.unitState[unit] = 62;
                        this.animFrames[unit] = 5;
                        this.unitTimer[unit] = this.randomInRange(2, 6);
                        switch(action) {
                        case 51:
                        case 52:
                            damage = this.animationIds[8];
                            break;
                        case 53:
                            damage = this.animationIds[3];
                            this.animFrames[unit] = 6;
                            break;
                        case 54:
                            damage = this.animationIds[7];
                            this.animFrames[unit] = 10;                         }                         this.actionArgs[unit] = this.unitTimer[unit];
                        this.damageUnit(unit, damage);
                    }                 }             }             if (this.randomInRange(0, 3) == 0) {
                this.playSound(-1);
            }         }     }

    /**
     * Hits units whose span overlaps the stretch between unit 0 and anchorPositions[3], or whose x
     * lies between unit 0's leading edge and anchorPositions[3], in either order. Every match
     * takes animationIds[6] damage and a sound, including types 10 and below, which get no state
     * change. The slotValues limit here is 25, lower than performAttack's 30.
     */
    private void checkThreats() {
        int reach;
        if (this.facing[0] == 2) {
            reach = this.unitX[0] - this.unitRadius[0];         } else {
            reach = this.unitX[0] + this.unitRadius[0];         }         int margin = 0;
        if (this.state != 7) {
            for(int unit = 1; unit < this.unitCount; ++unit) {
                if (isInRange(this.unitY[unit], this.unitY[0], 9) && this.unitState[unit] != 99 && this.slotValues[unit] < 25 && this.actorHealth[unit] > -500 && this.unitTypes[unit] < 40 && this.unitState[unit] != 14 && this.unitState[unit] != 15) {
                    if (Math.min(this.anchorPositions[3], this.unitX[0]) - margin < this.unitX[unit] + this.unitRadius[unit] && Math.max(this.unitX[0], this.anchorPositions[3]) + margin > this.unitX[unit] - this.unitRadius[unit] || this.unitX[unit] >= reach && this.unitX[unit] <= this.anchorPositions[3] || this.unitX[unit] <= reach && this.unitX[unit] >= this.anchorPositions[3]) {
                        if (this.unitTypes[unit] > 21) {
                            this.updateScore(this.unitState[0], unit);
                            this.facing[unit] = 3 - this.facing[0];
                            this.unitState[unit] = 40;
                            this.actionArgs[unit] = 1;
                            this.unitTimer[unit] = 13;
                        } else if (this.unitTypes[unit] > 10 && this.slotValues[unit] < 30) {
                            this.unitState[unit] = 62;
                            this.animFrames[unit] = 5;
                            // Type 21 recovers after 1 tick instead of 5.
                            if (this.unitTypes[unit] == 21) {
                                this.unitTimer[unit] = 1;
                                this.actionArgs[unit] = 1;
                            } else {
                                this.unitTimer[unit] = 5;
                                this.actionArgs[unit] = 5;
                            }                         }                          this.playSound(-1);
                        this.damageUnit(unit, this.animationIds[6]);
                    }                 }             }         }     }

    /**
     * Knocks units lying strictly between pivot and targetX in x, and close to pivot in slotValues
     * (14) and y (7), along pivot's facing. Slot 0 and pivot itself are never moved.
     */
    private void separateUnits(int pivot, int targetX) {
        for(int other = 1; other < this.unitCount; ++other) {
            if (other != pivot && this.unitState[other] != 99 && isInRange(this.slotValues[other], this.slotValues[pivot], 14) && this.unitTypes[other] < 40 && this.unitState[other] != 14 && this.unitState[other] != 15 && (this.unitX[other] < targetX && this.unitX[other] > this.unitX[pivot] || this.unitX[other] > targetX && this.unitX[other] < this.unitX[pivot]) && isInRange(this.unitY[other], this.unitY[pivot], 7)) {
                this.updateScore(this.unitState[0], other);
                this.facing[other] = this.facing[pivot];
                if (this.alternateAnim) {
                    this.damageUnit(other, this.animationIds[4]);                 } else {
                    this.damageUnit(other, this.animationIds[9]);                 }                  if (this.unitTypes[other] > 21) {
                    this.unitState[other] = 72;
                    this.playSound(-1);
                    // Timer and slotValues grow with distance from pivot: 45 apart gives 45 / 10 +
                    // 2 = 6.
                    this.unitTimer[other] = Math.abs(this.unitX[pivot] - this.unitX[other]) / 10 + 2;
                    this.slotValues[other] += Math.abs(this.unitX[pivot] - this.unitX[other]) / 10 + 2;
                    this.actionArgs[other] = 1;
                } else if (this.unitTypes[other] > 10) {
                    this.damageUnit(other, this.animationIds[4]);
                    this.unitState[other] = 62;
                    this.unitTimer[other] = 12;
                    this.actionArgs[other] = 5;
                    this.animFrames[other] = 12;
                }             }         }     }

    /**
     * The unit's type decides the points awarded. Nothing happens while unitState[0] is 101. Each
     * call takes one off ammoSlots[0] and adds one to the counts counter.
     */
    private void updateTick(int unit) {
        if (this.unitState[0] != 101) {
            --this.ammoSlots[0];
            // three-part counter, each part rolls over past 999
            ++this.counts[2];
            // Example: counts of 0, 999, 999 tick over to 1, 0, 0.
            if (this.counts[2] > 999) {
                this.counts[2] = 0;
                ++this.counts[1];
                if (this.counts[1] > 999) {
                    this.counts[1] = 0;
                    ++this.counts[0];
                }             }              if (this.ammoSlots[0] == 0) {
                if (this.mode == 10) {
                    if (this.stage != 2 && this.stage != 5 && this.stage != 8) {
                        this.bonusScore2 = 1;
                        this.savedScore = this.score;
                        this.insertTopScore();
                        this.writeSave();
                    } else {
                        this.comboCount = 1;
                    }                 } else {
                    this.bonusScore2 = 1;
                    this.savedScore = this.score;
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
            }              this.bestTimes[1] += points;
            // enough points collected: level up
            if (this.bestTimes[2] <= this.bestTimes[1]) {
                this.playSound(3);
                this.cooldown = 5;
                this.actorHealth[0] = this.anchorPositions[0];
                this.anchorPositions[1] = this.anchorPositions[2];
                // Progress past the threshold carries over. With bestTimes[2] at 100 and
                // bestTimes[1] at 130, 30 remains.
                this.bestTimes[1] = this.bestTimes[1] - this.bestTimes[2];
                this.flashTimers[0] = 20;
                this.flashTimers[1] = this.unitX[0];
                this.flashTimers[2] = this.unitY[0];
                this.bonusTable[9] = 1;
                this.bonusTable[8] = 0;

                // Sums bonusTable[1..7] into bonusTable[8], using bonusTable[9] as the loop index;
                // it ends at 8.
                for(this.bonusTable[9] = 1; this.bonusTable[9] < 8; ++this.bonusTable[9]) {
                    this.bonusTable[8] += this.bonusTable[this.bonusTable[9]];                 }                  if (this.bestTimes[0] < 50) {
                    ++this.bestTimes[0];
                    this.setupStage();
                } else {
                    // At the cap of 50, bestTimes[0] stops rising, setupStage is skipped and
                    // progress is zeroed instead of carried.
                    this.bestTimes[1] = 0;
                }                  if (this.bestTimes[3] < 99) {
                    ++this.bestTimes[3];
                }                  if (this.bestTimes[1] < 0) {
                    this.bestTimes[1] = 0;
                }                  System.gc();
            }         }     }

    private void updateCommandState() {
        this.activeSlot2 = -1;

        // Reads slots 0 through unitCount + 2 inclusive. With 10-slot arrays, unitCount must stay
        // at 7 or below or this throws ArrayIndexOutOfBoundsException. When several slots are in
        // state 31, the highest index wins.
        for(int index = 0; index <= this.unitCount + 2; ++index) {
            if (this.unitState[index] == 31) {
                this.activeSlot2 = index;
            }         }          if (this.activeSlot2 > -1) {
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
    private void advanceState() {
        if (this.unitState[0] == 20 && (this.state == 7 || this.bonusTable[6] > 0)) {
            this.unitState[0] = 21;
            this.playSound(-1);
            this.actionArgs[0] = 4;
            // checkThreats runs while state still holds its old value, and it does nothing when
            // that value is 7. The old state is kept in cursorX before switching to 19.
            this.checkThreats();
            this.cursorX = this.state;
            this.state = 19;
        } else if (this.unitState[0] == 51 && this.unitTimer[0] < 3) {
            this.unitTimer[0] = 4;
            this.animFrame[0] = 17;
            this.unitState[0] = 52;
        } else if (this.unitTimer[0] < 3) {
            this.unitTimer[0] = 4;
            this.animFrame[0] = 13;
            this.actionArgs[0] = 1;
            this.unitState[0] = 51;
        }     }

    private void spawnUnit(int x, int y, int dir) {
        // Slot frameLimit is reserved for the shot. While it still holds type 6 a new call changes
        // nothing, so only one shot is live at a time.
        if (this.unitTypes[this.frameLimit] != 6) {
            this.unitTypes[this.frameLimit] = 6;
            this.unitState[this.frameLimit] = 81;
            this.unitTimer[this.frameLimit] = 50;
            this.unitX[this.frameLimit] = x;
            this.unitY[this.frameLimit] = y;
            this.actionDirs[this.frameLimit] = dir;
            this.slotValues[this.frameLimit] = 0;
            this.facing[this.frameLimit] = dir;
            this.actionArgs[this.frameLimit] = 0;
            this.actorHealth[this.frameLimit] = 0;

            for(int k = 0; k < 6; ++k) {
                // rewardValues2[1] is -34 when facing 2 and 34 otherwise, so its sign follows the
                // shot's direction.
                this.rewardValues2[k] = 0;             }              if (this.facing[this.frameLimit] == 2) {
                this.rewardValues2[1] = -34;             } else {
                this.rewardValues2[1] = 34;             }         }     }

    private void turnAround(int unit) {
        // Turns the unit toward unit 0: a unit at greater x gets facing 2, one at the same or
        // smaller x gets 1.
        this.unitState[unit] = 12;
        if (this.unitX[unit] - this.unitX[0] > 0) {
            this.facing[unit] = 2;
            this.actionDirs[unit] = 2;
        } else {
            this.facing[unit] = 1;
            this.actionDirs[unit] = 1;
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
     * bestScores[1]. Type 21 uses it as the number of 953 states it may take in a row before a
     * 954.
     */
    private int getMoraleLevel(int unit) {
        // With the table value of 1500 and bestScores[1] at 2, the cap is 1500 + 2 * 1500 / 2 =
        // 3000. Level 4 then needs at least 2100, level 3 at least 1200 and level 2 at least 300.
        int maxMorale = STAGE_PARAMS[6][1] + this.bestScores[1] * STAGE_PARAMS[6][1] / 2;
        byte[][] thresholds = new byte[][]{{70, 40, 10, 0}, {70, 40, 10, 0}, {70, 40, 10, 0}};
        int level;
        // Rows are picked by unitTypes - 20, so only types 20 to 22 are valid here; any other type
        // throws ArrayIndexOutOfBoundsException. All three rows hold the same cut-offs of 70, 40
        // and 10 percent.
        if (this.actorHealth[unit] >= maxMorale * thresholds[this.unitTypes[unit] - 20][0] / 100) {
            level = 4;         } else if (this.actorHealth[unit] >= maxMorale * thresholds[this.unitTypes[unit] - 20][1] / 100) {
            level = 3;         } else if (this.actorHealth[unit] >= maxMorale * thresholds[this.unitTypes[unit] - 20][2] / 100) {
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
            // lowered one. So when bestScores[1] is under 5, rolls land past the early thresholds
            // more often. Example: type 31 at bestScores[1] 2 rolls against 70 but is compared
            // against 55.
            range = 100;         }          int roll = this.randomInRange(0, range);
        if (this.bestScores[1] < 5) {
            range -= (5 - this.bestScores[1]) * 5;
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
                    this.facing[unit] = 2;                 }                  this.actionDirs[unit] = this.facing[unit];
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
                        this.actionDirs[unit] = 3;                     } else {
                        this.actionDirs[unit] = 4;                     }                 }             } else if (Math.abs(this.unitX[0] - this.unitX[unit]) < 60) {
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
                        this.actionDirs[unit] = 2;
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(5, 8);
                        break;
                    case 1:
                    case 4:
                    case 7:
                    default:
                        this.facing[unit] = 2;
                        this.actionDirs[unit] = 1;
                        this.unitState[unit] = 950;
                        this.unitTimer[unit] = 10;
                        break;
                    case 2:
                    case 5:
                    case 8:
                        this.facing[unit] = 2;
                        this.actionDirs[unit] = 1;
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(5, 8);                     }                 }             } else {
                if (this.unitX[unit] > this.unitX[0]) {
                    this.facing[unit] = 2;                 } else {
                    this.facing[unit] = 1;                 }                  this.actionDirs[unit] = this.facing[unit];
                this.unitState[unit] = 950;
                // Timer grows by 1 per 10 of distance, capped at 30: 150 away gives 15.
                this.unitTimer[unit] = Math.min(Math.abs(this.unitX[unit] - this.unitX[0]) / 10, 30);
            }              if (this.unitState[unit] == 950 && this.unitY[unit] - 20 - 30 < this.unitY[0] && this.unitY[unit] - 20 + 30 > this.unitY[0] && this.unitX[unit] - 10 - 30 < this.unitX[0] && this.unitX[unit] + 10 + 40 >= this.unitX[0]) {
                this.attackUnit(unit);
                return;             }              break;
        }
        case 21:
        {
            int dist = this.unitX[0] - this.unitX[unit];
            if (roll < range - 40) {
                if (dist > 0) {
                    this.facing[unit] = 1;                 } else {
                    this.facing[unit] = 2;                 }                  this.actionDirs[unit] = this.facing[unit];
                if (Math.abs(this.unitY[0] - this.unitY[unit]) < 8) {
                    if (Math.abs(dist) < 55) {
                        this.unitState[unit] = 952;
                        this.unitTimer[unit] = 15;
                    } else if (this.unitState[unit] != 953) {
                        // Type 21 takes 953 up to getMoraleLevel times in a row, counted in
                        // dodgeCounter, then one 954 with timer 30 that resets the count. A unit
                        // already in 953 keeps it.
                        if (this.dodgeCounter < this.getMoraleLevel(unit)) {
                            this.unitState[unit] = 953;
                            this.unitTimer[unit] = 15;
                            ++this.dodgeCounter;
                        } else {
                            this.unitState[unit] = 954;
                            this.unitTimer[unit] = 30;
                            this.dodgeCounter = 0;
                        }                     }                 } else {
                    this.unitState[unit] = 12;
                    this.unitTimer[unit] = this.randomInRange(1, 3);
                    if (this.unitY[unit] > this.unitY[0]) {
                        this.actionDirs[unit] = 3;                     } else {
                        this.actionDirs[unit] = 4;                     }                 }             } else if (Math.abs(this.unitX[0] - this.unitX[unit]) < 100) {
                if (this.facing[0] == this.facing[unit]) {
                    // In this branch dodgeCounter is neither raised nor reset.
                    if (this.unitState[unit] != 953) {
                        if (this.dodgeCounter < this.getMoraleLevel(unit)) {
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
                        this.actionDirs[unit] = 2;
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(5, 8);
                        break;
                    case 1:
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(1, 3);
                        this.actionDirs[unit] = 4;
                        break;
                    case 2:
                    case 5:
                    case 8:
                        this.facing[unit] = 2;
                        this.actionDirs[unit] = 1;
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(5, 8);
                        break;
                    // Zone 4, on unit 0's own cell, goes straight to 952 with actionArgs 4.
                    case 4:
                        this.facing[unit] = 2;
                        this.actionDirs[unit] = 1;
                        this.actionArgs[unit] = 4;
                        this.unitState[unit] = 952;
                        this.unitTimer[unit] = 15;
                        break;
                    case 7:
                        this.unitState[unit] = 12;
                        this.unitTimer[unit] = this.randomInRange(1, 3);
                        this.actionDirs[unit] = 3;                     }                 }             } else {
                if (this.unitX[unit] > this.unitX[0]) {
                    this.facing[unit] = 2;                 } else {
                    this.facing[unit] = 1;                 }                  this.actionDirs[unit] = this.facing[unit];
                this.unitState[unit] = 12;
                // Unlike type 20, a distant type 21 gets state 12 rather than 950.
                this.unitTimer[unit] = Math.min(Math.abs(this.unitX[unit] - this.unitX[0]) / 10, 30);
            }              if (this.unitState[unit] == 952 && this.unitY[unit] - 8 < this.unitY[0] && this.unitY[unit] + 8 > this.unitY[0] && this.unitX[unit] - 30 < this.unitX[0] && this.unitX[unit] + 30 > this.unitX[0]) {
                this.attackUnit(unit);
                return;             }              break;
        }
        default:
            if (roll < range - 25) {
                switch(this.getRelativeZone(unit)) {
                case 0:
                case 2:
                    this.unitState[unit] = 12;
                    this.unitTimer[unit] = this.randomInRange(2, 4);
                    this.actionDirs[unit] = 4;
                    this.facing[unit] = 3 - this.facing[0];
                    break;
                case 1:
                case 7:
                    this.unitState[unit] = 12;
                    // 3 - facing[unit] gives the horizontal direction opposite the unit's facing.
                    this.actionDirs[unit] = 3 - this.facing[unit];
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
                                this.actionDirs[unit] = 2;                             } else {
                                this.facing[unit] = 1;
                                this.actionDirs[unit] = 1;                             }                              break;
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
                                den = 3;                             }                              this.actionArgs[unit] = 15 * num / den;
                            this.unitTimer[unit] = 15 * num / den;
                            if (this.unitX[unit] > this.unitX[0]) {
                                this.facing[unit] = 2;
                                this.actionDirs[unit] = 2;                             } else {
                                this.facing[unit] = 1;
                                this.actionDirs[unit] = 1;                             }                              break;
                        }

                        this.turnAround(unit);
                        break;
                    case 35:
                    case 36:
                        if (Math.abs(this.unitX[unit] - this.unitX[0]) < 40) {
                            this.unitState[unit] = 500;
                            int num = 4;
                            int den = 3;
                            this.actionArgs[unit] = 15 * num / den;
                            this.unitTimer[unit] = 15 * num / den;
                            if (this.unitX[unit] > this.unitX[0]) {
                                this.facing[unit] = 2;
                                this.actionDirs[unit] = 2;                             } else {
                                this.facing[unit] = 1;
                                this.actionDirs[unit] = 1;                             }                              break;
                        }

                        if (Math.abs(this.unitX[unit] - this.unitX[0]) < 100) {
                            this.unitState[unit] = 601;
                            this.unitTimer[unit] = 10;
                            if (this.unitX[unit] - this.unitX[0] > 0) {
                                this.facing[unit] = 2;
                                this.actionDirs[unit] = 2;                             } else {
                                this.facing[unit] = 1;
                                this.actionDirs[unit] = 1;                             }                              break;
                        }

                        this.turnAround(unit);                     }                  if (this.bestScores[1] < 5) {
                    // Applies to every unit in zones 3 to 5, including types outside 31 to 36. At
                    // bestScores[1] 0 it subtracts 5, bringing turnAround's 5 to 0 and a type 32
                    // timer from 10 to 5.
                    this.unitTimer[unit] -= 5 - this.bestScores[1];
                }                  break;
                case 6:
                case 8:
                    this.unitState[unit] = 12;
                    this.unitTimer[unit] = this.randomInRange(2, 4);
                    this.actionDirs[unit] = 3;
                    this.facing[unit] = 3 - this.facing[0];                 }              } else if (roll < range - 15) {
                this.unitState[unit] = 10;
                this.unitTimer[unit] = this.randomInRange(3, 10);
            } else if (roll < range - 5) {
                this.unitState[unit] = 12;
                this.unitTimer[unit] = this.randomInRange(6, 10);
                if (this.unitY[0] > this.unitY[unit]) {
                    this.actionDirs[unit] = 3;                 } else {
                    this.actionDirs[unit] = 4;                 }             } else {
                this.unitState[unit] = 12;
                this.unitTimer[unit] = this.randomInRange(2, 4);
                // Turns units back toward the view: more than 128 past scrollX picks direction 2,
                // under 10 picks 1. The y bounds 0 and 112 pick 4 and 3.
                if (this.unitX[unit] - this.scrollX > 128) {
                    this.actionDirs[unit] = 2;
                } else if (this.unitX[unit] - this.scrollX < 10) {
                    this.actionDirs[unit] = 1;
                } else if (this.unitY[unit] + this.scrollY < 0) {
                    this.actionDirs[unit] = 4;
                } else if (this.unitY[unit] + this.scrollY > 112) {
                    this.actionDirs[unit] = 3;
                } else {
                    // Only directions 1 and 2 are copied into facing; 3 and 4 leave it unchanged.
                    this.actionDirs[unit] = 1 + this.randomInRange(0, 4);                 }             }              if (this.actionDirs[unit] == 2 || this.actionDirs[unit] == 1) {
                this.facing[unit] = this.actionDirs[unit];
            }         }     }
}
