import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the game, menus and score screens on a 128-pixel-wide area.
 * Layouts center on 112 pixels of height, and all blinking is driven by frameCounter.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private Image titleImage = null;
    private Image[] images = new Image[20];
    private int state;
    private int backState;
    private int mode;
    private int groundY;
    private int rowHeight;
    private int id = 0;
    private int frameCounter = 0;
    private int cursorIndex2 = 0;
    private int cursorIndex6 = 0;
    private int activeSlot = 0;
    private int cursorIndex32 = 0;
    private int optionIndex = 0;
    private int cursorIndex21 = 0;
    private int scrollOffset = 0;
    private int bestScore = 0;
    private int lineHeight = 8;
    private int menuMode = 0;
    private int[] ballX = new int[2];
    private int[] ballDirection = new int[2];
    private int[] bestTimes = new int[4];
    private int[] counterValues = new int[10];
    private int[] anchorPositions = new int[5];
    private int[] animValues = new int[13];
    private int[] ammoSlots = new int[9];
    private int[] counts = new int[12];
    private int score = 0;
    private int[] heroLane = new int[3];
    private int[] animFrames = new int[10];
    private int[] unitX = new int[10];
    private int[] unitY = new int[10];
    private int[] slotValues = new int[10];
    private int[] actorHealth = new int[10];
    protected static String[] strings = new String[102];

    private void drawGame(Graphics graphics) {
        int offsetY = 0;
        graphics.setColor(0, 64, 0);
        graphics.fillRect(0, 0, 128, 112);
        drawScene(graphics);
        drawUnits(graphics);
        if (mode == 20) {
            if (counterValues[0] > 0) {
                if (state == 18) {
                    // The countdown advances only while state is 18, one step per drawn frame. In
                    // any other state it pauses but is still shown.
                    counterValues[0]--;
                }
                // Example: 3725 gives 1 hour, 2 minutes and 5 seconds, stored as digits
                // 0,1,0,2,0,5 in counterValues[1..6]. The (digit / 2 << 1) term adds 2 pixels
                // after every pair, giving x = 29, 36, 45, 52, 61, 68, with the separators at 43
                // and 59.
                int hours = counterValues[0] / 3600;
                int minutes = (counterValues[0] - hours * 3600) / 60;
                int seconds = counterValues[0] % 60;
                counterValues[1] = hours / 10;
                counterValues[2] = hours % 10;
                counterValues[3] = minutes / 10;
                counterValues[4] = minutes % 10;
                counterValues[5] = seconds / 10;
                counterValues[6] = seconds % 10;
                for (int digit = 0; digit < 6; digit++) {
                    drawDigit(graphics, 29 + digit * 7 + (digit / 2 << 1), 104 + offsetY, counterValues[digit + 1], 2);
                }
            } else {
                // Runs on every frame once the countdown is at zero, not just once. The zeros
                // blink on odd frames in state 18 and stay lit otherwise.
                attackUnit(0);
                if (frameCounter % 2 > 0 || state != 18) {
                    for (int digit = 0; digit < 6; digit++) {
                        drawDigit(graphics, 29 + digit * 7 + (digit / 2 << 1), 104 + offsetY, 0, 2);
                    }
                }
            }
            drawClippedImage(graphics, images[1], 43, 104 + offsetY, 55, 46, 1, 5);
            drawClippedImage(graphics, images[1], 59, 104 + offsetY, 55, 46, 1, 5);
            drawClippedImage(graphics, images[0], 4, 103 + offsetY, 0, 22, 17, 7);
        } else {
            // Outside mode 20 the counter runs upward instead, wrapping from 3600 back to 1 and
            // counting each wrap in counterValues[8].
            counterValues[0]++;
            if (counterValues[0] > 3600) {
                counterValues[0] = 1;
                counterValues[8]++;
            }
        }
        int offsetX = 0;
        if (animFrames[0] > 0) {
            // While animFrames[0] is positive, the status bar jitters one pixel left on odd
            // frames.
            offsetX -= frameCounter % 2;
        }
        drawClippedImage(graphics, images[1], offsetX, 0, 0, 0, 40, 14);
        if (actorHealth[0] > 0) {
            // The divisor is anchorPositions[0] / 10, so anchorPositions[0] must be at least 10 or
            // this divides by zero. With anchorPositions[0] = 100, health 100 gives 24 - 0 = 24
            // pixels, and health 50 gives 24 - 15 * 23 / 30 = 24 - 11 = 13.
            int healthBarWidth = 24 - (30 - actorHealth[0] * 3 / (anchorPositions[0] / 10)) * 23 / 30;
            graphics.setColor(4, 154, 156);
            graphics.fillRect(offsetX + 10, 2, healthBarWidth, 3);
            graphics.setColor(4, 206, 156);
            graphics.drawLine(offsetX + 10, 3, offsetX + 9 + healthBarWidth - 1, 3);
        }
        if (anchorPositions[1] > 0) {
            // Same scale as the health bar, with anchorPositions[2] as the maximum (it must be at
            // least 10) and 23 pixels when full. Half the maximum gives 23 - 11 = 12.
            int barWidth = 23 - (30 - anchorPositions[1] * 3 / (anchorPositions[2] / 10)) * 23 / 30;
            graphics.setColor(252, 2, 4);
            graphics.drawLine(offsetX + 10, 6, offsetX + 10 + barWidth, 6);
            graphics.setColor(156, 2, 4);
            graphics.drawLine(offsetX + 10, 7, offsetX + 10 + barWidth, 7);
        }
        drawClippedImage(graphics, images[1], 96, 0, 0, 62, 32, 13);
        // ammoSlots[1..3] hold the ones, tens and hundreds of ammoSlots[0] and are drawn right to
        // left from x 110. Zero or negative values show as 000.
        ammoSlots[3] = 0;
        ammoSlots[2] = 0;
        ammoSlots[1] = 0;
        if (ammoSlots[0] > 0) {
            ammoSlots[3] = ammoSlots[0] / 100;
            ammoSlots[2] = ammoSlots[0] / 10 % 10;
            ammoSlots[1] = ammoSlots[0] % 10;
        }
        for (int digit = 0; digit < 3; digit++) {
            drawDigit(graphics, 110 - digit * 6, 1, ammoSlots[digit + 1], 0);
        }
        // ballX[0] indexes actorHealth for the unit whose bar is shown, and ballX[1] divides that
        // health into pixels, so ballX[1] must not be zero. The bar is capped at 100 pixels to fit
        // inside the 102-wide black box.
        if (ballX[0] > 0) {
            drawClippedImage(graphics, images[0], 10, 93, 0, 14, 17, 7);
            graphics.setColor(0);
            graphics.fillRect(9, 100, 102, 7);
            if (actorHealth[ballX[0]] > 0) {
                graphics.setColor(255, 0, 0);
                int healthPercent;
                if ((healthPercent = actorHealth[ballX[0]] / ballX[1]) > 100) {
                    healthPercent = 100;
                }
                graphics.fillRect(10, 101, healthPercent, 5);
            } else {
                // Reaching zero health sets id to 1 on every frame this is drawn.
                id = 1;
            }
        }
        // Copied after drawUnits, so it holds unit 0's position from this frame.
        anchorPositions[3] = unitX[0];
        anchorPositions[4] = unitY[0];
        // Blinks on two of every three frames, and only in state 18.
        if (bestTimes[3] > 0 && frameCounter % 3 > 0 && state == 18) {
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
        int itemCount = 0;
        int selected = 0;
        int visibleRows = 6;
        int scrollPixels = 0;
        String labels = "";
        String title = "";
        String footer = "";
        // menu labels are joined into one string, each ended by '&'
        switch (state) {
            case 2:
                selected = cursorIndex2;
                itemCount = 6;
                for (int index = 0; index < itemCount; index++) {
                    labels = new StringBuffer().append(labels).append(strings[index]).append("&").toString();
                }
                title = strings[7];
                footer = strings[1];
                break;
            case 6:
                selected = cursorIndex6;
                itemCount = 3;
                for (int index = 0; index < itemCount; index++) {
                    labels = new StringBuffer().append(labels).append(strings[18 + index]).append("&").toString();
                }
                title = strings[0];
                footer = strings[19];
                break;
            case 8:
                selected = activeSlot;
                itemCount = 7;
                // Seven items: six labels from strings[21..26], then strings[29] as the last.
                for (int index = 0; index < itemCount - 1; index++) {
                    labels = new StringBuffer().append(labels).append(strings[21 + index]).append("&").toString();
                }
                labels = new StringBuffer().append(labels).append(strings[29]).append("&").toString();
                title = "";
                footer = strings[26];
                break;
            case 21:
                selected = cursorIndex21;
                itemCount = 5;
                for (int index = 0; index < itemCount; index++) {
                    labels = new StringBuffer().append(labels).append(strings[1 + index]).append("&").toString();
                }
                title = strings[7];
                footer = strings[1];
                break;
            case 32:
                selected = cursorIndex32;
                itemCount = 8;
                for (int index = 0; index < itemCount; index++) {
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
            groundY = (112 - (21 + (lineHeight + 7) * itemCount)) / 2 + 21;
            int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(title) + 40;
            if (groundY >= 0) {
                drawPanel(graphics, title, groundY - 21, titleWidth, true);
            } else {
                drawPanel(graphics, title, 0, titleWidth, true);
                overflow = 1;
                groundY = 2;
            }
        } else {
            // Without a title one more row fits. Example: 8 untitled items need 120 pixels, so
            // groundY would be -4 and overflow is used.
            visibleRows++;
            groundY = (112 - (lineHeight + 7) * itemCount) / 2;
            if (groundY < 0) {
                overflow = 1;
                groundY = 2;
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
        for (; item < itemCount &&
                (overflow == 0 || groundY - scrollPixels + rowHeight * row <= rowHeight * visibleRows); row++,
                item++) {

            drawFrame(graphics, (128 - panelWidth) / 2 - xShift, groundY - scrollPixels + rowHeight * row, panelWidth, itemHeight);
            graphics.setColor(0xFFDB00);
            textIndex++;
            // The start index is read before the assignment in the same call runs, so the
            // substring spans from just past the previous '&' up to the next one, and textIndex is
            // left on that '&' for the next row. Rows are drawn in order from item 0, which keeps
            // this walk aligned; a label containing '&' would shift every later row.
            graphics.drawString(labels.substring(textIndex, textIndex = labels.indexOf('&', textIndex)), 64, groundY - scrollPixels + rowHeight * row + 3 + scrollOffset - 2, Graphics.HCENTER | Graphics.TOP);
            int highlight = 0;
            // On two of every three frames, the selected row's arrows switch to the sprite 6
            // pixels to the right.
            if (frameCounter % 3 > 0 && selected == item) {
                highlight = 6;
            }
            drawClippedImage(graphics, images[1], (128 - panelWidth - xShift) / 2 + 5, groundY - scrollPixels + itemHeight / 2 - 2 + rowHeight * row, 43 + highlight, 46, 5, 5);
            drawClippedImage(graphics, images[1], (128 - panelWidth - xShift) / 2 + panelWidth - 10, groundY - scrollPixels + itemHeight / 2 - 2 + rowHeight * row, 43 + highlight, 46, 5, 5);
            // Scroll arrows appear only for overflowing lists and blink on three of every six
            // frames.
            if (overflow != 0 && frameCounter % 6 > 2) {
                drawClippedImage(graphics, images[1], 121, groundY + 5, 42, 62, 7, 5);
                drawClippedImage(graphics, images[1], 121, groundY + rowHeight * visibleRows - 10, 42, 66, 7, 5);
            }
        }
    }

    private void drawRating(Graphics graphics) {
        String scoreText = new StringBuffer().append(strings[32]).append("/").append(strings[33]).toString();
        clearScreen(graphics);
        // With lineHeight 8, (112 - (25 + 19 * 3)) / 2 + 25 = 40, so the title panel sits at y 15
        // and the rows are 19 pixels apart.
        groundY = (112 - (25 + (lineHeight + 11) * 3)) / 2 + 25;
        int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[3]) + 40;
        drawPanel(graphics, strings[3], groundY - 25, titleWidth, true);
        // Despite its name this is the frame width, spanning x 2 to 126.
        int panelY = 124;
        int height = lineHeight + 8;
        rowHeight = height + 3;
        for (int row = 0; row < 3; row++) {
            drawFrame(graphics, 2, groundY + rowHeight * row, panelY, height);
            int highlight = 0;
            if (frameCounter % 3 > 0 && optionIndex == row) {
                highlight = 6;
            }
            drawClippedImage(graphics, images[1], 5, groundY + height / 2 - 2 + rowHeight * row, 43 + highlight, 46, 5, 5);
            drawClippedImage(graphics, images[1], 118, groundY + height / 2 - 2 + rowHeight * row, 43 + highlight, 46, 5, 5);
        }
        graphics.setColor(0xFFDB00);
        graphics.drawString(strings[34], 19, groundY + 4 + scrollOffset, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(strings[35], 19, groundY + rowHeight + 4 + scrollOffset, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(strings[36], 64, groundY + (rowHeight << 1) + 4 + scrollOffset, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(36, 73, 0);
        graphics.drawString(scoreText, 109, groundY + rowHeight + 4 + scrollOffset, Graphics.RIGHT | Graphics.TOP);
        // Five dim segments 4 pixels apart, then the first ballDirection[0] of them relit green.
        for (int star = 0; star < 5; star++) {
            graphics.setColor(36, 73, 0);
            graphics.fillRect(83 + (star << 2), groundY + 5, 3, 7);
        }
        for (int star = 1; star <= ballDirection[0]; star++) {
            graphics.setColor(0, 255, 0);
            graphics.fillRect(83 + (star - 1 << 2), groundY + 5, 3, 7);
        }
        // Lines forming a dash left of the meter and a cross right of it.
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(76, groundY + 8, 80, groundY + 8);
        graphics.drawLine(104, groundY + 8, 108, groundY + 8);
        graphics.drawLine(106, groundY + 6, 106, groundY + 6 + 4);
        // The full "a/b" text is drawn dim first; this overdraws one side in white. When
        // ballDirection[1] is 0 it is the right part; otherwise it is the left part, starting
        // where the right-aligned text begins.
        if (ballDirection[1] == 0) {
            graphics.drawString(strings[33], 109, groundY + rowHeight + 4 + scrollOffset, Graphics.RIGHT | Graphics.TOP);
        } else {
            graphics.drawString(strings[32], 109 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(scoreText), groundY + rowHeight + 4 + scrollOffset, Graphics.LEFT | Graphics.TOP);
        }
        drawClippedImage(graphics, images[1], 10, 100, 43, 40, 10, 5);
        drawClippedImage(graphics, images[1], 108, 100, 54, 40, 10, 5);
    }

    private void drawResults(Graphics graphics) {
        int shift = 0;
        clearScreen(graphics);
        // With lineHeight 8, (112 - (25 + 17 * 3 + 42)) / 2 + 23 = 20, so the title panel sits at
        // y 1.
        groundY = (112 - (25 + (lineHeight + 9) * 3 + 42)) / 2 + 23;
        if (backState != 18) {
            int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[2]) + 40;
            drawPanel(graphics, strings[2], groundY - 19, titleWidth, true);
        } else {
            int titleWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[37]) + 40;
            drawPanel(graphics, strings[37], groundY - 19, titleWidth, true);
        }
        drawClippedImage(graphics, images[1], 10, 10, 43, 40, 10, 5);
        drawClippedImage(graphics, images[1], 108, 10, 54, 40, 10, 5);
        // Shifts all results drawing 4 pixels right. It is paired with the reverse translate at
        // the end, so no early return may sit between them.
        graphics.translate(4, 0);
        int frameHeight = lineHeight + 5;
        rowHeight = frameHeight + 3;
        if (menuMode == 0) {
            drawFrame(graphics, 7 - shift / 2 - 6, groundY, 31 + shift + 6, frameHeight);
            drawFrame(graphics, 40 + shift / 2, groundY, 81, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, groundY + rowHeight, 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, groundY + (rowHeight << 1), 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, groundY + rowHeight * 3, 108 + shift + 12, 20);
            drawFrame(graphics, 7 - shift / 2 - 6, groundY + rowHeight * 3 + 23, 108 + shift + 12, 20);
            graphics.setColor(0xFFDB00);
            graphics.drawString(strings[39], 10 - shift / 2 - 7, groundY + 3 + scrollOffset - 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[40], 43 + shift / 2 - 1, groundY + 3 + scrollOffset - 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[41], 10 - shift / 2, groundY + rowHeight + 3 + scrollOffset - 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[42], 10 - shift / 2, groundY + (rowHeight << 1) + 3 + scrollOffset - 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[43], 12 - shift / 2, groundY + rowHeight * 3 + 6 + scrollOffset, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(strings[44], 12 - shift / 2, groundY + rowHeight * 3 + 23 + 6 + scrollOffset, Graphics.LEFT | Graphics.TOP);
            // animValues[9..12] are a scratch digit buffer reused for every number below, so
            // afterwards they hold only the last value split here.
            animValues[9] = bestTimes[0] / 10;
            animValues[10] = bestTimes[0] % 10;
            for (int digit = 0; digit < 2; digit++) {
                drawDigit(graphics, 26 + digit * 5 + shift / 2, groundY + 4, animValues[9 + digit], 1);
            }
            // Four-digit split: 1234 gives 1,2,3,4. Values must stay below 10000 to fit the four
            // digits.
            animValues[9] = bestTimes[1] / 1000;
            animValues[10] = bestTimes[1] / 100 % 10;
            animValues[11] = bestTimes[1] / 10 % 10;
            animValues[12] = bestTimes[1] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 66 + digit * 5 + shift / 2 + 2, groundY + 4, animValues[9 + digit], 1);
            }
            animValues[9] = bestTimes[2] / 1000;
            animValues[10] = bestTimes[2] / 100 % 10;
            animValues[11] = bestTimes[2] / 10 % 10;
            animValues[12] = bestTimes[2] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 92 + digit * 5 + shift / 2 + 2, groundY + 4, animValues[9 + digit], 1);
            }
            drawClippedImage(graphics, images[1], 87 + shift / 2 + 2, groundY + 5, 57, 46, 5, 5);
            animValues[9] = bestScore / 100;
            animValues[10] = bestScore / 10 % 10;
            animValues[11] = bestScore % 10;
            for (int digit = 0; digit < 3; digit++) {
                drawDigit(graphics, 90 + digit * 7 + shift / 2, groundY + rowHeight + 5, animValues[9 + digit], 2);
            }
            // counts[4..11] are drawn as eight single digits, the first at x 55.
            for (int digit = 4; digit < 12; digit++) {
                drawDigit(graphics, 27 + digit * 7 + shift / 2, groundY + (rowHeight << 1) + 5, counts[digit], 2);
            }
            animValues[9] = actorHealth[0] / 1000;
            animValues[10] = actorHealth[0] / 100 % 10;
            animValues[11] = actorHealth[0] / 10 % 10;
            animValues[12] = actorHealth[0] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 31 + digit * 5 + shift / 2 + 20, groundY + rowHeight * 3 + 2, animValues[9 + digit], 1);
            }
            animValues[9] = anchorPositions[0] / 1000;
            animValues[10] = anchorPositions[0] / 100 % 10;
            animValues[11] = anchorPositions[0] / 10 % 10;
            animValues[12] = anchorPositions[0] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 61 + digit * 5 + shift / 2 + 20, groundY + rowHeight * 3 + 2, animValues[9 + digit], 1);
            }
            drawClippedImage(graphics, images[1], 55 + shift / 2 + 20, groundY + rowHeight * 3 + 3, 57, 46, 5, 5);
            // Bar widths are value * 2 / 300. The outer bar gets 2 extra pixels, and the inner one
            // sits 1 pixel in and 2 down. A maximum of 1500 gives an outer width of 12; a current
            // value of 750 gives an inner width of 5.
            animValues[9] = (actorHealth[0] << 1) / 300;
            animValues[10] = (anchorPositions[0] << 1) / 300 + 2;
            graphics.setColor(146, 0, 0);
            graphics.fillRect(30 + shift / 2 + 20 + 10, groundY + rowHeight * 3 + 10, animValues[10], 8);
            if (animValues[9] > 0) {
                graphics.setColor(255, 36, 85);
                graphics.fillRect(31 + shift / 2 + 20 + 10, groundY + rowHeight * 3 + 12, animValues[9], 4);
            }
            animValues[9] = anchorPositions[1] / 1000;
            animValues[10] = anchorPositions[1] / 100 % 10;
            animValues[11] = anchorPositions[1] / 10 % 10;
            animValues[12] = anchorPositions[1] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 31 + digit * 5 + shift / 2 + 20, groundY + rowHeight * 3 + 23 + 2, animValues[9 + digit], 1);
            }
            animValues[9] = anchorPositions[2] / 1000;
            animValues[10] = anchorPositions[2] / 100 % 10;
            animValues[11] = anchorPositions[2] / 10 % 10;
            animValues[12] = anchorPositions[2] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 61 + digit * 5 + shift / 2 + 20, groundY + rowHeight * 3 + 23 + 2, animValues[9 + digit], 1);
            }
            drawClippedImage(graphics, images[1], 55 + shift / 2 + 20, groundY + rowHeight * 3 + 23 + 3, 57, 46, 5, 5);
            animValues[9] = (anchorPositions[1] << 1) / 300;
            animValues[10] = (anchorPositions[2] << 1) / 300 + 2;
            graphics.setColor(146, 0, 0);
            graphics.fillRect(30 + shift / 2 + 20 + 10, groundY + rowHeight * 3 + 23 + 10, animValues[10], 8);
            if (animValues[9] > 0) {
                graphics.setColor(255, 36, 85);
                graphics.fillRect(31 + shift / 2 + 20 + 10, groundY + rowHeight * 3 + 23 + 12, animValues[9], 4);
            }
        } else {
            drawFrame(graphics, 7 - shift / 2 - 6, groundY + rowHeight * 1, 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, groundY + (rowHeight << 1), 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, groundY + rowHeight * 3, 108 + shift + 12, frameHeight);
            drawFrame(graphics, 7 - shift / 2 - 6, groundY + (rowHeight << 2), 108 + shift + 12, frameHeight);
            graphics.setColor(0xFFDB00);
            graphics.drawString("\u5f53\u524d\u5f97\u5206", 10 - shift / 2, groundY + rowHeight * 1 + scrollOffset + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("\u7b2c\u4e00\u540d", 10 - shift / 2, groundY + (rowHeight << 1) + scrollOffset + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("\u7b2c\u4e8c\u540d", 10 - shift / 2, groundY + rowHeight * 3 + scrollOffset + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("\u7b2c\u4e09\u540d", 10 - shift / 2, groundY + (rowHeight << 2) + scrollOffset + 1, Graphics.LEFT | Graphics.TOP);
            animValues[9] = score / 1000;
            animValues[10] = score / 100 % 10;
            animValues[11] = score / 10 % 10;
            animValues[12] = score % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 83 + digit * 7 + shift / 2, groundY + rowHeight + 5, animValues[9 + digit], 2);
            }
            animValues[9] = heroLane[0] / 1000;
            animValues[10] = heroLane[0] / 100 % 10;
            animValues[11] = heroLane[0] / 10 % 10;
            animValues[12] = heroLane[0] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 83 + digit * 7 + shift / 2, groundY + (rowHeight << 1) + 5, animValues[9 + digit], 2);
            }
            animValues[9] = heroLane[1] / 1000;
            animValues[10] = heroLane[1] / 100 % 10;
            animValues[11] = heroLane[1] / 10 % 10;
            animValues[12] = heroLane[1] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 83 + digit * 7 + shift / 2, groundY + rowHeight * 3 + 5, animValues[9 + digit], 2);
            }
            animValues[9] = heroLane[2] / 1000;
            animValues[10] = heroLane[2] / 100 % 10;
            animValues[11] = heroLane[2] / 10 % 10;
            animValues[12] = heroLane[2] % 10;
            for (int digit = 0; digit < 4; digit++) {
                drawDigit(graphics, 83 + digit * 7 + shift / 2, groundY + (rowHeight << 2) + 5, animValues[9 + digit], 2);
            }
        }
        // Undoes the translate at the start of the method. The translation stays on the Graphics
        // object, so without this every later draw would land 4 pixels to the right.
        graphics.translate(-4, 0);
    }

}
