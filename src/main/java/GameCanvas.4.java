import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shake table is read only at indices 1 to 10, because both counters are used only while above
 * zero. Entries 1 to 10 sum to 0, so a full run from 10 down to 1 returns scrollX or scrollY to
 * where it started.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    // screen shake offsets, indexed by the remaining shake ticks
    private static final int comboOffsets[] = { 100, -1, 2, -1, 1, -2, 4, -5, 7, -6, 1 };
    /*
     * Images
     */
    private Image avatarImage = null;

    private Image[] bannerImages = new Image[2];
    private Image[] boss2Images = new Image[5];
    private Image[] cursorImages = new Image[3];
    private Image[] images = new Image[20];
    private Image[] characterImages = new Image[19];
    private Image[] bannerImages2 = new Image[5];
    private Image[] frameImages = new Image[6];
    private int state;
    private int dragging;
    private int mode;

    /*
     * Score
     */
    private int gold;
    private int cycleCount;

    private int clampActorY = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int animTick = 0;
    private int cameraY = 0;

    private int menuIndex = 0;

    private int bounceIndex = 0;
    private int stage = 0; // = level
    private int unitCount = 0;

    private int bonusScore = 0;
    private int frameCounter = 0;
    private int optionIndex = 0;
    private int lineCount2 = 0;
    private int messageWidth = 0;
    private int scrollOffset = 0;
    private int lineHeight = 8;

    private int[] bestScores = new int[2];
    private int[] counterValues = new int[10];
    private int[] layout = new int[5];
    private int[] animValues = new int[13];
    private int[] hudValues = new int[8];

    private int animationIds[] = new int[11];

    private int[] columnX = new int[18];
    private int[] columnSkewX = new int[18];
    private int[] columnLane = new int[18];
    private int[] counts = new int[12];
    private int[] columnFlagsA = new int[10];
    private int[] columnFlagsB = new int[10];
    private int[] unitTypes = new int[10];
    private int[] unitX = new int[10];
    private int[] slotValues = new int[10];
    private int[] unitState = new int[10];
    private int[] unitTimer = new int[10];
    private String creditsText = "";
    private String messageText = "";
    private static final byte[][] bannerSizes = { { 6, 4 }, { 8, 8 }, { 8, 8 }, { 4, 4 }, { 4, 4 }, { 4, 4 },
            { 11, 4 } };
    private static final byte[][] bannerSources = { { 2, 1 }, { 4, 4 }, { 4, 4 }, { 2, 2 }, { 2, 2 }, { 2, 2 },
            { 4, 1 } };
    private int selectedIndex = -1;

    protected static final int BAR_HEIGHT = 32;

    // limit: 101
    protected static String[] strings = new String[102];

    private DirectGraphics directGraphics = null;

    private void drawScene(Graphics g) {
        // Camera following and the stage 3 to 5 column overlays run only while dragging is
        // non-zero and the state is neither 32 nor 21.
        boolean moving = dragging != 0 && this.state != 32 && this.state != 21;
        // menuIndex and bounceIndex index comboOffsets, so neither may be set above 10.
        if (this.menuIndex > 0) {
            this.scrollX += comboOffsets[this.menuIndex];
            updateUnits();
            // This runs on the tick when menuIndex reads 9, before the decrement. It starts the
            // vertical shake at 10, so the vertical shake begins on the same tick.
            if (this.menuIndex == 9) {
                this.bounceIndex = 10;
                // Unit 0 is skipped here. Its x drives the camera follow below.
                for (int u = 1; u < this.unitCount; u++) {
                    if (this.unitState[u] != 14 && this.unitState[u] != 15
                            && this.unitTypes[u] < 40) {
                        this.unitState[u] = 71;
                        this.unitTimer[u] = 7 + randomInRange(0, 4);
                        this.slotValues[u] += 15;
                        damageUnit(u, this.animationIds[10]);
                    }
                }
            }
            this.menuIndex--;
        }
        if (this.bounceIndex > 0) {
            this.scrollY += comboOffsets[this.bounceIndex];
            this.bounceIndex--;
        }
        this.animTick = this.scrollY + this.clampActorY;
        this.cameraY = this.animTick - 13;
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
                g.drawImage(this.cursorImages[1], 64, 33, Graphics.TOP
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
        // columnX has 18 slots. In stages 3 to 5 columnFlagsA is also read at col + 5 from 10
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
                    g.drawImage(this.cursorImages[2], 32 * col + columnX[col]
                            - this.columnLane[col] * 32, 112 - this.cameraY
                            - 10 + row * 16, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.cursorImages[2], 32 * col + columnX[col]
                            - this.columnLane[col] * 32 + 16, 112
                            - this.cameraY - 10 + row * 16, Graphics.TOP
                            | Graphics.LEFT);
                }

                g.drawImage(this.cursorImages[0], 32 * col + columnX[col]
                        - this.columnLane[col] * 32, 112 - this.cameraY - 10
                        - 15, Graphics.TOP | Graphics.LEFT);
            } else {
                for (int row = 0; row < 4; row++) {
                    g.drawImage(this.cursorImages[2], 32 * col + columnX[col]
                            - this.columnLane[col] * 32, 112 - this.cameraY
                            - 10 + row * 16, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.cursorImages[2], 32 * col + columnX[col]
                            - this.columnLane[col] * 32 + 16, 112
                            - this.cameraY - 10 + row * 16, Graphics.TOP
                            | Graphics.LEFT);
                }

                g.drawImage(this.cursorImages[0], 32 * col + columnX[col]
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
                                    this.columnFlagsA[col]);
                            int y = interpolate(this.cameraY + 3, 112,
                                    this.columnFlagsA[col]);
                            // Each column carries two overlay items: slot col and slot col + 5. A
                            // flag value of 2 picks the small clip, and any other value picks the
                            // larger one.
                            if (this.columnFlagsB[col] == 2) {
                                drawClippedImage(g, this.cursorImages[1], x, y,
                                        0, 0, 5, 3);
                            } else {
                                drawClippedImage(g, this.cursorImages[1], x, y,
                                        2, 5, 14, 16);
                            }
                            int x2 = interpolate(this.columnX[col],
                                    this.columnSkewX[col],
                                    this.columnFlagsA[col + 5]);
                            int y2 = interpolate(this.cameraY + 3, 112,
                                    this.columnFlagsA[col + 5]);
                            if (this.columnFlagsB[col + 5] == 2) {
                                drawClippedImage(g, this.cursorImages[1], x2, y2,
                                        0, 0, 5, 3);
                            } else {
                                drawClippedImage(g, this.cursorImages[1], x2, y2,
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
                        // the image x and 15 to the icon x.
                        drawLifeIcon(g, drawX + 15  - anchorsB[frameIndex][0], drawY + 45, 0);
                        g.drawImage(this.characterImages[18], drawX - anchorsB[frameIndex + 10][0], drawY + (anchorsB[frameIndex + 10][1] + 7), Graphics.TOP | Graphics.LEFT);
                        g.drawImage(this.characterImages[18], drawX - anchorsB[frameIndex][0], drawY + (anchorsB[frameIndex][1] + 7), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.characterImages[imageIndex], drawX,
                                drawY, Graphics.TOP | Graphics.LEFT);
                    }

                } else if (mirror == 1) {
                    if (partId >= 20) {
                        drawLifeIcon(g, drawX + 30  + anchorsB[frameIndex][0], drawY + 45, 0);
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
                    drawLifeIcon(g, drawX + 15 - 37, drawY + 45, 0);
                } else if (mirror == 1) {
                    drawLifeIcon(g, drawX + 30 + 37, drawY + 45, 0);
                }

                if (mirror == 0) {
                    g.drawImage(this.characterImages[18], drawX - 37, drawY + 20 + 7, Graphics.TOP | Graphics.LEFT);
                } else if (mirror == 1) {
                    drawDirectImage(g, this.characterImages[18], drawX + 37 + 10, drawY + 20 + 7);
                }
            }
        }
    }

    private void drawBanner(Graphics g, int x, int y, int index, int mirror,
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
            anchors[index][0] = (byte) (frameImages[index].getWidth() - anchors[index][0]);
        }
        int drawX = x - anchors[index][0];
        int drawY = y - anchors[index][1];
        // Sprites with an anchor-adjusted left edge beyond x 128 or left of x -31 are skipped.
        if (drawX <= 128 && drawX >= -31) {
            if (mirror == 0) {
                g.drawImage(frameImages[index], drawX, drawY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (mirror == 1) {
                drawDirectImage(g, frameImages[index], drawX, drawY);
            }
        }
    }

    private void drawBushSprite(Graphics g, int x, int y, int index,
            int mirror, int blockImageIndex, boolean checkX) {
        byte[][] anchors = { { 7, 18 }, { 9, 17 }, { 8, 17 }, { 11, 18 },
                { 11, 12 } };
        if (mirror == 1) {
            anchors[index][0] = (byte) (bannerImages2[index].getWidth() - anchors[index][0]);
        }
        int drawX = x - anchors[index][0];
        int drawY = y - anchors[index][1];
        // With checkX false, the sprite is drawn wherever it lands.
        if (!checkX
                || (drawX <= 128 && drawX >= -43)) {
            if (mirror == 0) {
                g.drawImage(bannerImages2[index], drawX, drawY,
                        Graphics.TOP | Graphics.LEFT);
            } else if (mirror == 1) {
                drawDirectImage(g, bannerImages2[index], drawX, drawY);
            }
        }
    }

    private void drawBadge(Graphics g, int x, int y, int index, int mirror) {
        if (mirror == 0) {
            g.drawImage(this.bannerImages[0], x - 24 + 8 * mirror, y - 40,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            drawDirectImage(g, this.bannerImages[0], x - 24 + 8 * mirror, y - 40);
        }

        if (this.state != 30) {
            int currentState = this.state;
        }
    }

    private void drawPin(Graphics g, int x, int y, int index, int mirror) {
        int frame = index;
        if (mirror == 0) {
            // Each frame is drawn one pixel higher than the previous one, since y is offset by the
            // frame index.
            g.drawImage(this.boss2Images[frame], x - 9, y - 21 - frame,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            drawDirectImage(g, this.boss2Images[frame], x - 9, y - 21 - frame);
        }
    }

    private void drawMarker(Graphics g, int x, int y, int index, int mirror) {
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

    private void drawFlag(Graphics g, int x, int y, int index, int mirror) {
        if (index == 6) {
            g.drawImage(this.bannerImages[1], x, y + 5, Graphics.TOP
                    | Graphics.LEFT);
        }
        if (mirror == 1) {
            bannerSources[index][0] = (byte) (bannerSizes[index][0] - bannerSources[index][0]);
        }
        int drawX = x - bannerSources[index][0];
        int drawY = y - bannerSources[index][1];
    }

    /**
     * mode 0, 1 or 2 selects one of three sizes cut from row 14 of images[1]. Each is placed by
     * its own origin, for example a 19 by 6 clip offset by (10, 2) for mode 0.
     */
    private void drawLifeIcon(Graphics g, int x, int y, int mode) {
        byte[] clipStart = { 0, 19, 30 };
        byte[][] clipSize = { { 19, 6 }, { 12, 4 }, { 8, 3 } };
        byte[][] origin = { { 10, 2 }, { 6, 2 }, { 4, 2 } };
        int drawX = x - origin[mode][0];
        int drawY = y - origin[mode][1];
        drawClippedImage(g, this.images[1], drawX, drawY, clipStart[mode], 14,
                clipSize[mode][0], clipSize[mode][1]);
    }

    // draws the image mirrored horizontally
    private void drawDirectImage(Graphics g, Image img, int x, int y) {
        // Anchor 20 is TOP | LEFT (16 + 4). directGraphics must be obtained before any mirrored
        // draw, since it starts out null.
        directGraphics.drawImage(img, x, y, 20, DirectGraphics.FLIP_HORIZONTAL);
    }

    private void drawCredits(Graphics g) {
        int charIndex = -1;
        clearScreen(g);
        // Moving both the scroll and unit 0 by the same amount keeps their gap fixed, so the
        // follow logic in drawScene does not trigger.
        this.scrollX += 2;
        this.unitX[0] += 2;
        drawScene(g);
        this.animValues[2] = 0;
        // Lines are 15 pixels apart. Every line of creditsText, including the last, must end with
        // '&', or substring receives -1 as its end.
        while (this.animValues[2] < this.lineCount2) {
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
                g.drawString(this.creditsText.substring(charIndex + 1,
                        charIndex = this.creditsText.indexOf("&", charIndex + 1)), 64,
                        this.animValues[3] + this.scrollOffset,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // A line scrolled fully off the top is not drawn, but the cursor still advances so
                // the next line starts at the right character.
                charIndex = this.creditsText.indexOf("&", charIndex + 1);
            }
            this.animValues[2]++;
        }
        // The net effect is a scroll of 2 pixels up per frame.
        this.animValues[1] -= 4;
        this.animValues[1] += 2;
        // After the loop, animValues[3] holds the last line's y, so the screen changes once that
        // line passes the top. If lineCount2 is 0, this tests whatever value was left there
        // before.
        if (this.animValues[3] < 0) {
            this.animValues[4] = 26;
            changeScreen(1, 16);
        }
    }

    private void drawStatusScreen(Graphics g) {
        int xShift = 0;
        int textIndex = -1;
        String title;
        clearScreen(g);
        if (this.mode == 20) {
            // The four digits are read as thousands, hundreds, tens and ones, so 1234 shows as 1 2
            // 3 4. The thousands digit is not reduced mod 10, so a score of 10000 or more passes a
            // value above 9.
            int score = this.gold + this.cycleCount * 6 + 1;
            g.setColor(0xFFDB00);
            g.drawString(strings[38], 64,
                    56 - (this.lineHeight + 5), Graphics.TOP
                            | Graphics.HCENTER);
            drawDigit(g, 51, 56 + 1, score / 1000, 2);
            drawDigit(g, 58, 56 + 1, score / 100 % 10, 2);
            drawDigit(g, 65, 56 + 1, score % 100 / 10, 2);
            drawDigit(g, 72, 56 + 1, score % 10, 2);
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
                drawWrappedText(g, this.messageText, this.messageWidth, 2,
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
                // Here messageWidth is the number of '&'-separated lines, and each must end with
                // '&'. Lines are drawn only below y 26 + yOffset so they stay clear of the title.
                for (int k = 0; k < this.messageWidth; k++) {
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
                    int bestScore = this.bestScores[1];
                    drawDigit(g, 50, this.animValues[3] + line * 15 + 3,
                            bestScore / 1000, 2);
                    drawDigit(g, 57, this.animValues[3] + line * 15 + 3,
                            bestScore / 100 % 10, 2);
                    drawDigit(g, 64, this.animValues[3] + line * 15 + 3,
                            bestScore % 100 / 10, 2);
                    drawDigit(g, 71, this.animValues[3] + line * 15 + 3,
                            bestScore % 10, 2);
                } else {
                    line++;
                }
                line += 2;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    g.drawString(strings[42], 18 - xShift, this.animValues[3]
                            + line * 15, Graphics.TOP | Graphics.LEFT);
                    // counts[3] to counts[11] are drawn as nine single digits from x 48 to 104.
                    for (int c = 3; c < 12; c++) {
                        drawDigit(g, 27 + xShift + c * 7, this.animValues[3]
                                + line * 15 + 3, this.counts[c], 2);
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
                    drawDigit(g, 64 + shift - 7, rowY, this.counterValues[3], 2);
                    drawDigit(g, 64 + shift, rowY, this.counterValues[4], 2);
                    drawDigit(g, 64 + shift + 9, rowY, this.counterValues[5], 2);
                    drawDigit(g, 64 + shift + 16, rowY, this.counterValues[6], 2);
                    drawDigit(g, 64 + shift + 25, rowY, this.counterValues[1], 2);
                    drawDigit(g, 64 + shift + 32, rowY, this.counterValues[2], 2);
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
                    // Five slots are shown: the first counterValues[9] are drawn with one clip,
                    // and the rest with the other.
                    for (int s = 0; s < 5; s++) {
                        if (this.counterValues[9] > s) {
                            drawClippedImage(g, this.avatarImage, 42 + s * 9,
                                    this.animValues[3] + line * 15, 28, 0, 7, 8);
                        } else {
                            drawClippedImage(g, this.avatarImage, 42 + s * 9,
                                    this.animValues[3] + line * 15, 35, 0, 7, 8);
                        }
                    }
                }
                line += 2;
                if (this.animValues[3] + line * 15 > 26 + yOffset) {
                    g.drawString(strings[52], 4, this.animValues[3]
                            + line * 15, Graphics.TOP | Graphics.LEFT);
                    // The two digits are a fixed 0 followed by the ones digit of counterValues[9].
                    drawDigit(g, 111, this.animValues[3] + line * 15 + 3, 0, 2);
                    drawDigit(g, 118, this.animValues[3] + line * 15 + 3,
                            this.counterValues[9] % 10, 2);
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
}
