import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    private int state;
    private Image avatarImage = null;
    private int scrollX = 0;
    private int groundY;
    private Image[] images = new Image[20];

    private Image[] boss2Images = new Image[5];
    /**
     * Permutation of unit indices in back-to-front draw order.
     */
    private int[] drawOrder = new int[10];
    private int scrollY = 0;
    private int selectedIndex = -1;
    private int[] slotValues = new int[10];
    private int[] bossStats = new int[10];
    private Image[] characterImages = new Image[19];
    private int[] unitX = new int[10];
    private int[] unitY = new int[10];
    private int unitCount = 0;
    private int[] animFrames = new int[10];
    private Image[] arrowImages = new Image[2];
    /**
     * In the per-unit arrays, indices 0 to unitCount + 1 are the regular units and unitCount + 2
     * is the extra slot. A type of 0 marks an empty slot, which is skipped along with its effect
     * countdown.
     */
    private int[] unitTypes = new int[10];
    private int frameCounter = 0;
    private Image[] frameImages = new Image[6];
    private int[] facing = new int[10];
    private int activeSlot = 0;
    private int[] actionArgs = new int[10];
    private int[] unitState = new int[10];
    private int[] animFrame = new int[10];
    /** [0] countdown of the overlay drawn in state 18, [2] its base y */
    private int[] flashTimers = new int[3];
    private int[] rewardValues2 = new int[14];
    private int optionIndex = 0;
    private int[] unitTimer = new int[10];
    private int[] unitRadius = new int[10];

    /**
     * Draws the units, their ground icons, edge arrows and timed effects for one frame, and counts
     * down actionArgs and flashTimers[0] as it goes. Calling it more than once per frame makes
     * those effects run faster.
     */
    private void drawUnits(Graphics g) {
        int ix = 0;
        int facingDir = 0;
        int isSpecialFrame = 0;
        int drawY = 0;

        // A positive type in the extra slot unitCount + 2, or state 25, switches to a fixed view.
        // In it one unit is drawn at x 64 and y groundY + 47, with no sorting. Every per-unit
        // array has 10 entries, so unitCount must stay at 7 or below for this index.
        if (unitTypes[unitCount + 2] > 0 || state == 25) {
            ix = 64;
            facingDir = groundY + 47;
            drawY = groundY + 47;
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
                // Here facingDir holds the screen y of the unit's ground point, and drawY raises
                // the sprite by slotValues. For example, unitY 80, scrollY 4 and slotValues 10
                // give facingDir 84 and drawY 74.
                if (unitTypes[unitCount + 2] == 0 && state != 25) {
                    ix = unitX[unit] - scrollX;
                    facingDir = unitY[unit] + scrollY;
                    drawY = facingDir - slotValues[unit];
                }

                // While unit 0 is in state 21 with a countdown, this block takes one step off
                // actionArgs and the effect block below takes another. The countdown therefore
                // falls by two per frame until it reaches 1, and unitTimer[0] is held at 6
                // meanwhile.
                if (unit == 0 && actionArgs[unit] > 0 && unitState[unit] == 21) {
                    if (facing[unit] == 2) {
                        drawDirectImage(g, characterImages[11], (ix + 20 + 10) - 21, drawY - 26);
                    } else {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y give the
                        // image's top-left corner. This holds for every drawImage call in this
                        // method.
                        g.drawImage(characterImages[11], (ix - 20 - 10) - 10, drawY - 26, 20);
                    }
                    unitTimer[unit] = 6;
                    if (facing[unit] == 2) {
                        drawDirectImage(g, characterImages[11], ix + 20 - 21, drawY - 26);
                    } else {
                        g.drawImage(characterImages[11], (ix - 20) - 10, drawY - 26, 20);
                    }
                    actionArgs[unit] = actionArgs[unit] - 1;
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
                            // The ground icon is drawn only while animFrame is below 20.
                            if (animFrame[unit] < 20) {
                                if (slotValues[unit] > 0) {
                                    drawLifeIcon(g, ix, facingDir, 1);
                                } else {
                                    drawLifeIcon(g, ix, facingDir, 0);
                                }
                            }
                            if (state == 18 && animFrames[0] > 0) {
                                drawCharacterPart(g, ix, drawY, animFrame[unit], facing[unit] - 1, 1);
                            } else {
                                drawCharacterPart(g, ix, drawY, animFrame[unit], facing[unit] - 1, 0);
                            }
                            if (state == 18) {
                                if (bossStats[0] > 0) {
                                    if (bossStats[8] > 0) {
                                        int bx = (bossStats[5] - scrollX) + randomInRange(-10, 11) - 20;
                                        if (bossStats[9] > 0) {
                                            bx = bx - 10;
                                        }
                                        int by = ((bossStats[7] - 20) - bossStats[0]) + randomInRange(-3, 4);
                                        int by2 = by - 7;
                                        // bossStats[9] picks the strip width: 19, 22, or 22 plus a
                                        // 3-pixel tail. It lifts the strip 7 pixels plus 7 per
                                        // step, so with bossStats[9] = 2 the strip sits 21 pixels
                                        // above by and 10 pixels further left.
                                        int by3 = by2 - 7 * bossStats[9];
                                        if (bossStats[9] == 0) {
                                            drawClippedImage(g, avatarImage, bx, by3, 0, 0, 19, 10);
                                        }
                                        if (bossStats[9] == 1) {
                                            drawClippedImage(g, avatarImage, bx, by3, 0, 0, 22, 10);
                                        }
                                        if (bossStats[9] == 2) {
                                            drawClippedImage(g, avatarImage, bx, by3, 0, 0, 22, 10);
                                            drawClippedImage(g, avatarImage, bx + 22, by3, 19, 0, 3, 10);
                                        }
                                    } else {
                                        // Without bossStats[8], the value is shown as two digits 5
                                        // pixels apart, bossStats[3] then bossStats[4], with a
                                        // label 8 pixels after the second. A larger bossStats[0]
                                        // places it higher.
                                        int msgX = bossStats[5] - scrollX;
                                        int msgMessage = bossStats[7] - 36;
                                        int msgMsg = msgMessage - bossStats[0];
                                        drawDigit(g, msgX - 4, msgMsg, bossStats[3], 0);
                                        drawDigit(g, msgX + 1, msgMsg, bossStats[4], 0);
                                        drawClippedImage(g, images[0], msgX + 9, msgMsg - 1, 0, 39, 16, 8);
                                    }
                                }
                                // flashTimers[0] counts down here, once for every type-10 unit
                                // drawn in state 18. The overlay stops moving while no such unit
                                // is drawn, for example while that unit is shown as an edge arrow.
                                if (flashTimers[0] > 0) {
                                    flashTimers[0] = flashTimers[0] - 1;
                                    int fx = ix + randomInRange(-10, 11) - 16;
                                    // The overlay sinks as the countdown runs out: with base 80, a
                                    // count of 10 gives y 50 and a count of 1 gives y 59.
                                    int fy = (flashTimers[2] - 20) - flashTimers[0];
                                    int fy2 = fy + randomInRange(-3, 4);
                                    drawClippedImage(g, images[0], fx, fy2, 0, 0, 20, 13);
                                }
                                break;
                            }
                            break;
                        case 20:
                            if (state != 30 && state != 31) {
                                // Switching between 0 and 1 makes the badge bob by one pixel.
                                // drawY for this frame was already computed from the old value, so
                                // the change shows on the next frame.
                                slotValues[unit] = frameCounter % 2;
                            }
                            // Any exception from drawBadge is swallowed, so a failing draw skips
                            // only this sprite and the remaining units still draw.
                            try {
                                drawBadge(g, ix, drawY, animFrames[unit] % 2, facing[unit] - 1);
                                break;
                            } catch (Exception e2) {
                                break;
                            }
                        case 21:
                            // The unit is drawn only when animFrames is even, so an odd value
                            // hides it for that frame. animFrames and animFrame are separate
                            // arrays.
                            if (animFrames[unit] % 2 == 0) {
                                if (slotValues[unit] > 0) {
                                    drawLifeIcon(g, ix, facingDir, 1);
                                } else {
                                    drawLifeIcon(g, ix, facingDir, 0);
                                }
                                drawPin(g, ix, drawY, animFrame[unit], facing[unit] - 1);
                                break;
                            }
                            break;
                        case 31:
                        case 32:
                        case 33:
                            if (animFrames[unit] % 2 == 0) {
                                if (slotValues[unit] > 0) {
                                    // These types use icon variants 2 and 1 instead of the 1 and 0
                                    // used elsewhere.
                                    drawLifeIcon(g, ix, facingDir, 2);
                                } else {
                                    drawLifeIcon(g, ix, facingDir, 1);
                                }
                                if (unitState[unit] == 14 || unitState[unit] == 15) {
                                    // In states 14 and 15 the banner is clipped to a 20 by 20 box
                                    // just above the ground point. The clip must then be reset to
                                    // the full 128 by 112 screen, because the same Graphics draws
                                    // everything after it.
                                    g.setClip(ix - 10, facingDir - 20, 20, 20);
                                    drawBanner(g, ix, drawY, animFrame[unit], facing[unit] - 1, unitTypes[unit] - 31);
                                    g.setClip(0, 0, 128, 112);
                                    break;
                                }
                                drawBanner(g, ix, drawY, animFrame[unit], facing[unit] - 1, unitTypes[unit] - 31);
                                break;
                            }
                            break;
                        case 34:
                        case 35:
                        case 36:
                            if (animFrames[unit] % 2 == 0) {
                                if (slotValues[unit] > 0) {
                                    drawLifeIcon(g, ix, facingDir, 1);
                                } else {
                                    drawLifeIcon(g, ix, facingDir, 0);
                                }
                                drawBushSprite(g, ix, drawY, animFrame[unit], facing[unit] - 1, unitTypes[unit] - 34, true);
                                break;
                            }
                            break;
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            drawLifeIcon(g, ix, facingDir, 1);
                            // Each of types 40 to 44 uses its own 14-pixel column of images[15];
                            // for example, type 42 starts at x 28.
                            drawClippedImage(g, images[15], ix - 7, drawY, 14 * (unitTypes[unit] - 40), 0, 14, 14);
                            break;
                        case 6:
                            if (unitState[unit] == 82) {
                                // In state 82 the marker sits 2 pixels below drawY - 40 for each
                                // unitTimer step, so unitTimer 5 puts it at drawY - 30.
                                drawMarker(g, ix + rewardValues2[1], (drawY - 40) + (unitTimer[unit] << 1), animFrame[unit] - 29, facing[unit] - 1);
                            } else {
                                drawFlag(g, ix + rewardValues2[1], drawY - 26, 6, facing[unit] - 1);
                            }
                            // rewardValues2[0] is the number of followers, rewardValues2[1] the
                            // lead's x offset, and rewardValues2[2..count + 1] the followers'
                            // offsets. The array has 14 entries, which caps the count at 12.
                            // Followers are drawn from the last one back to the first.
                            for (int r = rewardValues2[0]; r > 0; r--) {
                                drawFlag(g, ix + rewardValues2[r + 1], drawY - 26, r, facing[unit] - 1);
                            }
                            break;
                    }
                }

                // Effects still run and count down for units shown as edge arrows, because this
                // block is outside the sprite branch. Each effect lasts actionArgs frames, since
                // the counter drops by one after drawing.
                if (actionArgs[unit] > 0) {
                    switch (unitState[unit]) {
                        case 40:
                        case 45:
                            if (actionArgs[unit] == 1) {
                                // Drawn only on the final frame of the countdown. Direction comes
                                // from unit 0's facing, which picks the 6-pixel row of images[1]
                                // and shifts x by 40.
                                drawClippedImage(g, images[1], (ix + (-41) + (40 * (facing[0] - 1))), drawY - 20, 0, 40 + ((facing[0] - 1) * 6), 42, 6);
                                if (facing[0] == 1) {
                                    g.drawImage(images[5], ((ix + 1) + 10), drawY - 30, 20);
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
                                    g.drawImage(images[9], ((ix + 17) + 4), drawY - 28, 20);
                                    g.drawImage(images[11], (ix + (-23)) + 13 + 4, drawY - 30, 20);
                                }
                            }
                            break;
                        case 52:
                            if (facing[unit] > 0) {
                                if (facing[unit] == 1) {
                                    g.drawImage(images[6], ix + 10, drawY - 28, 20);
                                } else {
                                    drawDirectImage(g, images[6], ix + 15 + (-32), drawY - 28);
                                }
                            }
                            break;
                        case 53:
                            if (facing[unit] > 0) {
                                // The two-image variant is chosen when unit 0's counter is exactly
                                // 2.
                                if (actionArgs[0] == 2) {
                                    if (facing[unit] == 1) {
                                        g.drawImage(images[10], (ix + (-30)) + 16, (drawY - 32) + 6, 20);
                                        g.drawImage(images[4], ix + 8 + 5, (drawY - 36) + 6, 20);
                                    } else {
                                        drawDirectImage(g, images[10], (ix + (-36)) + 16, (drawY - 32) + 6);
                                        drawDirectImage(g, images[4], ix + 2 + (-36), (drawY - 36) + 6);
                                    }
                                } else {
                                    if (facing[unit] == 1) {
                                        g.drawImage(images[3], ix + 3 + 6, (drawY - 31) + 6, 20);
                                    } else {
                                        drawDirectImage(g, images[3], ix + 3 + (-37), (drawY - 31) + 6);
                                    }
                                }
                            }
                            break;
                        case 54:
                            // Drawn only while the counter is exactly 2.
                            if (actionArgs[unit] == 2) {
                                if (facing[unit] - 1 > 0) {
                                    g.drawImage(images[2], ix + (-29) + 7, drawY - 45, 20);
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
                                    g.drawImage(images[7], ix + (-15), drawY - 24, 20);
                                } else {
                                    g.drawImage(images[8], ix + (-15), drawY - 24, 20);
                                }
                            }
                            break;
                        case 62:
                            drawMarker(g, ix + randomInRange(-10, 11), drawY - actionArgs[unit] * 5, actionArgs[unit] % 3, 0);
                            break;
                        case 70:
                            // The two pairs of pieces spread apart as unit 0's counter drops: 4
                            // gives offset 0, 3 gives 15 and 1 gives 45, and the pieces also move
                            // down by half the offset. A counter above 4 makes the offset
                            // negative, so the pieces cross over.
                            int ofx = (4 - actionArgs[0]) * 15;
                            g.drawImage(images[13], ((ix + ofx) + 14), ((drawY + (ofx / 2)) - 79), 20);
                            g.drawImage(images[14], ((ix + ofx) + 11), ((drawY + (ofx / 2)) - 30), 20);
                            drawDirectImage(g, images[13], ((ix - ofx) + (-59)) - 0, ((drawY + (ofx / 2)) - 79));
                            drawDirectImage(g, images[14], ((ix - ofx) + (-44)) - 0, ((drawY + (ofx / 2)) - 30));
                            break;
                        case 99:
                            // The pile shrinks in stages as the counter falls past 16, 8, 4 and 1;
                            // at 1 nothing is drawn.
                            if (actionArgs[unit] > 16) {
                                drawFlippedIcon(g, 0, ix + (-4), drawY);
                                drawFlippedIcon(g, 0, ix + 4, drawY);
                                drawFlippedIcon(g, 0, ix, drawY - 9);
                            } else if (actionArgs[unit] > 8) {
                                drawFlippedIcon(g, 0, ix + (-4), drawY);
                                drawFlippedIcon(g, 0, ix + 4, drawY);
                                drawFlippedIcon(g, 0, ix, drawY - 9);
                                drawFlippedIcon(g, 0, ix, drawY - 3);
                                drawFlippedIcon(g, 0, ix + (-4), drawY - 7);
                                drawFlippedIcon(g, 1, ix + 2, drawY - 15);
                            } else if (actionArgs[unit] > 4) {
                                drawFlippedIcon(g, 0, ix, drawY - 9);
                                drawFlippedIcon(g, 1, ix + 5, drawY - 5);
                                drawFlippedIcon(g, 0, ix + (-4), drawY - 7);
                                drawFlippedIcon(g, 1, ix + 2, drawY - 19);
                            } else if (actionArgs[unit] > 1) {
                                drawFlippedIcon(g, 1, ix + 2, drawY - 19);
                                drawFlippedIcon(g, 1, ix + (-3), drawY - 11);
                                drawFlippedIcon(g, 1, ix + 5, drawY - 9);
                            }
                            break;
                        case 300:
                            if (facing[unit] == 1) {
                                // Counter values 10, 9 and 8 draw the piece rising 30, 60 and 90
                                // pixels above this unit, and 7 to 3 draw nothing. Values 2 and 1
                                // bring it down above unit 0, and attackUnit runs on 1 only, so
                                // once per countdown. These positions use unitX and unitY
                                // directly, so the unit's height in slotValues is ignored.
                                if (actionArgs[unit] == 10) {
                                    g.drawImage(frameImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 30, 20);
                                } else if (actionArgs[unit] == 9) {
                                    g.drawImage(frameImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 60, 20);
                                } else if (actionArgs[unit] == 8) {
                                    g.drawImage(frameImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 90, 20);
                                } else if (actionArgs[unit] == 2) {
                                    g.drawImage(frameImages[2], unitX[0] - scrollX, (unitY[0] + scrollY) - 90, 20);
                                } else if (actionArgs[unit] == 1) {
                                    g.drawImage(frameImages[2], unitX[0] - scrollX, (unitY[0] + scrollY) - 30, 20);
                                    attackUnit(unit);
                                }
                            } else if (actionArgs[unit] == 10) {
                                drawDirectImage(g, frameImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 30);
                            } else if (actionArgs[unit] == 9) {
                                drawDirectImage(g, frameImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 60);
                            } else if (actionArgs[unit] == 8) {
                                drawDirectImage(g, frameImages[2], unitX[unit] - scrollX, (unitY[unit] + scrollY) - 90);
                            } else if (actionArgs[unit] == 2) {
                                drawDirectImage(g, frameImages[2], unitX[0] - scrollX, (unitY[0] + scrollY) - 90);
                            } else if (actionArgs[unit] == 1) {
                                drawDirectImage(g, frameImages[2], unitX[0] - scrollX, (unitY[0] + scrollY) - 30);
                                attackUnit(unit);
                            }
                            break;
                        case 500:
                            int ht = 0;
                            // Types 34 and up draw the arrow 5 pixels lower.
                            if (unitTypes[unit] >= 34) {
                                ht = 5;
                            }
                            if (facing[unit] - 1 > 0) {
                                // Frame parity switches between the two arrow images on each
                                // frame.
                                drawDirectImage(g, arrowImages[frameCounter % 2], ix + (-40), (drawY - 28) + ht);
                            } else {
                                g.drawImage(arrowImages[frameCounter % 2], ix + 5, (drawY - 28) + ht, 20);
                            }
                            break;
                        case 953:
                            if (facing[unit] - 1 > 0) {
                                // For both facings, plain and direct drawing alternate on frame
                                // parity.
                                if (frameCounter % 2 == 0) {
                                    drawDirectImage(g, boss2Images[3], ix + (-44), drawY - 25);
                                } else {
                                    g.drawImage(boss2Images[3], ix + (-44), drawY - 25, 20);
                                }
                            } else if (frameCounter % 2 == 0) {
                                g.drawImage(boss2Images[3], ix + 9, drawY - 25, 20);
                            } else {
                                drawDirectImage(g, boss2Images[3], ix + 9, drawY - 25);
                            }
                            break;
                        case 954:
                            if (facing[unit] - 1 > 0) {
                                if (frameCounter % 2 == 0) {
                                    drawDirectImage(g, boss2Images[4], ix + (-44), drawY - 25);
                                } else {
                                    g.drawImage(boss2Images[4], ix + (-44), drawY - 25, 20);
                                }
                            } else if (frameCounter % 2 == 0) {
                                g.drawImage(boss2Images[4], ix + 9, drawY - 25, 20);
                            } else {
                                drawDirectImage(g, boss2Images[4], ix + 9, drawY - 25);
                            }
                            break;
                        case 960:
                            drawMarker(g, ix + randomInRange(-10, 11), drawY - randomInRange(20, 40), actionArgs[unit] % 3, 0);
                            break;
                    }
                    actionArgs[unit] = actionArgs[unit] - 1;
                }
            }
        }

        // This is the extra drawing for the fixed view. ix and drawY still hold 64 and groundY +
        // 47 here, because the loop only recomputes them outside this view.
        if (unitTypes[unitCount + 2] > 0 || state == 25) {
            // An activeSlot outside 0 to 5 leaves isSpecialFrame at 0.
            switch (activeSlot) {
                case 1: isSpecialFrame = unitState[0] == 53 ? 1 : 0; break;
                case 2: isSpecialFrame = unitState[0] == 43 ? 1 : 0; break;
                case 3: isSpecialFrame = unitState[0] == 35 ? 1 : 0; break;
                case 4: isSpecialFrame = unitState[0] == 21 ? 1 : 0; break;
                case 5: isSpecialFrame = unitState[0] == 54 ? 1 : 0; break;
                case 0: isSpecialFrame = unitState[0] == 70 ? 1 : 0; break;
            }
            // A negative animFrame in the extra slot hides it.
            if (state == 7 && (activeSlot == 2 || activeSlot == 3) && animFrame[unitCount + 2] >= 0) {
                if (unitState[unitCount + 2] != 31 && unitState[0] != 43) {
                    if (slotValues[unitCount + 2] > 0) {
                        drawLifeIcon(g, ix + (-20), drawY, 2);
                    } else {
                        drawLifeIcon(g, ix + (-20), drawY, 1);
                    }
                }
                switch (unitState[unitCount + 2]) {
                    case 31:
                        if (unitState[0] == 35) {
                            if (unitTimer[0] >= 4) {
                                drawBushSprite(g, ix, drawY - 34, 4, 0, 0, true);
                            } else {
                                drawBushSprite(g, ix + (-20), drawY - 10, 4, 0, 0, true);
                            }
                        } else if (animFrame[0] == 11 || unitTimer[unitCount + 2] > 18) {
                            drawBushSprite(g, ix + (-20), drawY, 1, 0, 0, true);
                        } else {
                            drawBushSprite(g, ix, drawY - 24, 4, 0, 0, true);
                        }
                        break;
                    case 41:
                    case 42:
                        if (unitTimer[unitCount + 2] > 19) {
                            drawBushSprite(g, ix + (-20), drawY - 10, 2, 0, 0, true);
                        } else {
                            drawBushSprite(g, ix + (-20), drawY, 4, 0, 0, true);
                        }
                        break;
                    case 45:
                    case 46:
                        if (unitTimer[unitCount + 2] > 14) {
                            drawBushSprite(g, ix, drawY - 30, 4, 0, 0, true);
                        } else if (unitTimer[unitCount + 2] == 14) {
                            drawBushSprite(g, ix + 15, drawY - 10, 4, 0, 0, true);
                        } else {
                            drawBushSprite(g, ix + (-20), drawY - 10, 2, 0, 0, true);
                        }
                        break;
                    case 97:
                        drawBushSprite(g, ix + (-20), drawY, 4, 0, 0, true);
                        break;
                    default:
                        drawBushSprite(g, ix + (-20), drawY, animFrame[unitCount + 2], 0, 0, true);
                        break;
                }
            }
        }

        // Drawn after every unit so it ends up on top; only the fixed view can set isSpecialFrame.
        if (isSpecialFrame != 0) {
            int sx = (ix + randomInRange(-10, 11)) - 40;
            int sy = ((drawY - 20) + randomInRange(-3, 4)) - 7;
            drawClippedImage(g, avatarImage, sx, sy, 0, 0, 28, 10);
        }
    }

}
