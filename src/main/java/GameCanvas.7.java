import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	private static final byte[] byMap = {3, 4, 5, 6, 7, 1, 2}; // 面板序号对应的 bonusTable 下标
	private int lives = 5; // 帮助页的最大序号
	private Image[] images = new Image[20]; // 图像载入缓冲区
	private int state; // 当前游戏状态
	private int groundY; // 面板基准Y坐标
	private int scrollX = 0; // 地图滚动量
	private int stage = 0;
	private int frameLimit = 0;
	private int activeSlot2 = -1;
	private int frameCounter = 0; // 游戏主循环使用的计数器
	private int cursorIndex2 = 0;
	private int activeSlot = 0;
	private int cursorIndex32 = 0; // 技能查询选择位置
	private int cursorRow = 0; // 帮助页序号
	private int scrollOffset = 0; // 上下选择的几个时用以控制滚动的变量
	private int bestScore = 0; // 最高连击数
	private int lineHeight = 8; // 字符高度
	private int[] bestScores = new int[2];
	private int[] bestTimes = new int[4];
	private int[] anchorPositions = new int[5];
	private int[] bossStats = new int[10]; // 连击相关数据
	private int[] bonusTable = new int[10];
	private int[] animationIds = new int[11];
	private int[] rewardValues2 = new int[14];
	private int score = 0;
	private int savedScore = 0;
	private int[] skillCosts = new int[6];
	private int[] animFrames = new int[10];
	private int[] unitTypes = new int[10]; // 人物种类
	private int[] unitX = new int[10]; // 人物X坐标
	private int[] unitY = new int[10]; // 人物Y坐标
	private int[] unitRadius = new int[10];
	private int[] slotValues = new int[10];
	private int[] unitState = new int[10];
	private int[] unitTimer = new int[10];
	private int[] facing = new int[10]; // 人物朝向
	private int[] animFrame = new int[10];
	private int[] actorHealth = new int[10]; // 人物生命值
	private int selectedIndex = -1; // 表示“无”的标记值
	private int leftScreen = selectedIndex; // 左软键标签
	private int pendingPanel = selectedIndex; // 右软键标签

	protected static final int BAR_HEIGHT = 32;
	protected static final int STATE_SCORE = 62;

	// 静态的资源数据保存
	protected static String[] strings = new String[102]; // 游戏使用的字符串内容

	private void drawSkillFormula(Graphics g) {
		String title = "";
		String formula = "";
		switch (this.activeSlot) {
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
		int len = Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN,
				Font.SIZE_SMALL).stringWidth(formula);
		// The offset cycles over the text width plus a 10-pixel gap. For example, a 150-pixel
		// formula gives offsets 0 to 159, so the scroll repeats every 160 frames.
		int nOff = this.frameCounter % (len + 10);
		this.groundY = 20;
		// With lineHeight 8 this gives a 13-pixel title frame.
		int nh = this.lineHeight + 6 - 1;
		g.translate(4, 0);
		drawFrame(g, 4, this.groundY - 17, 112, nh);
		g.setFont(Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(36, 73, 85);
		g.fillRect(8, this.groundY + 1, 104, 53);
		g.setColor(146, 146, 171);
		g.drawRect(7, this.groundY, 105, 54);
		drawFrame(g, 4, this.groundY + 57, 112, 26);
		g.setColor(16767744);
		if (len > 106) {
			// 文字过长时循环滚动显示
			g.setClip(6, this.groundY + 57 + 9 + this.scrollOffset, 106, 10);
			g.drawString(formula, 6 - nOff, this.groundY + 57 + 9
					+ this.scrollOffset, 20);
			// A second copy is drawn one period (len + 10) to the right, so the gap closes as the
			// first copy scrolls out and the loop shows no blank stretch.
			g.drawString(formula, 6 + len + 10 - nOff, this.groundY + 57 + 9
					+ this.scrollOffset, 20);
			// Both branches undo the 4-pixel translate before the title is drawn, so x = 64
			// centres the title on the 128-pixel screen.
			g.setClip(0, 0, 128, 112);
			g.translate(-4, 0);
		} else {
			g.translate(-4, 0);
			g.drawString(formula, 64, this.groundY + 57 + 9 + this.scrollOffset,
					17);
		}
		g.setColor(16777215);
		g.drawString(title, 64, this.groundY - 17 + 3 + this.scrollOffset - 2,
				17);
		drawUnits(g);
	}

	private void drawLevelPanel(Graphics g) {
		clearScreen(g);
		this.groundY = 20;
		// A string comes first, so the two parts are joined as text, not added. For example, 7
		// shows as "07" and 12 shows as "12".
		drawPanel(g, strings[52] + this.bestTimes[3] / 10
				+ this.bestTimes[3] % 10, this.groundY - 17, 112, false);
		g.translate(4, 0);
		g.setColor(36, 73, 85);
		g.fillRect(8, this.groundY + 1, 104, 53);
		g.setColor(146, 146, 171);
		g.drawRect(7, this.groundY, 105, 54);
		drawFrame(g, 4, this.groundY + 57, 112, 31);
		g.setColor(36, 73, 0);
		for (int i = 0; i < 10; i++) {
			g.fillRect(22 + i * 5, this.groundY + 57 + 19, 3, 7);
		}
		g.setColor(65280);
		// One lit bar per point of the bonusTable entry chosen through byMap. byMap has 7 entries,
		// so cursorIndex32 must stay within 0 to 6.
		for (int i = 0; i < this.bonusTable[byMap[this.cursorIndex32]]; i++) {
			g.fillRect(22 + i * 5, this.groundY + 57 + 19, 3, 7);
		}
		g.setColor(146, 0, 0);
		g.fillRect(74, this.groundY + 57 + 19, 14, 7);
		g.drawLine(74, this.groundY + 57 + 18, 87, this.groundY + 57 + 18);
		g.drawLine(74, this.groundY + 57 + 18 + 8, 87, this.groundY + 57 + 18
				+ 8);
		g.drawLine(73, this.groundY + 57 + 19, 73, this.groundY + 57 + 19 + 6);
		g.drawLine(88, this.groundY + 57 + 19, 88, this.groundY + 57 + 19 + 6);
		g.setColor(16767744);
		g.drawLine(74, this.groundY + 57 + 22, 76, this.groundY + 57 + 22);
		g.drawLine(75, this.groundY + 57 + 21, 75, this.groundY + 57 + 21 + 2);
		// Panels 0 to 4 show the hundreds and tens digits of animationIds[3..7]; 250 shows as 2
		// and 5. Panels 5 and 6 show two digits of bonusTable[1] and bonusTable[2], the same
		// entries byMap picks for them.
		if (this.cursorIndex32 < 5) {
			drawDigit(g, 77, this.groundY + 57 + 20,
					this.animationIds[3 + this.cursorIndex32] / 100, 0);
			drawDigit(g, 82, this.groundY + 57 + 20,
					(this.animationIds[3 + this.cursorIndex32] / 10) % 10, 0);
		} else {
			drawDigit(g, 77, this.groundY + 57 + 20,
					this.bonusTable[this.cursorIndex32 - 4] / 10, 0);
			drawDigit(g, 82, this.groundY + 57 + 20,
					this.bonusTable[this.cursorIndex32 - 4] % 10, 0);
		}
		g.translate(-4, 0);
		drawClippedImage(g, this.images[1], 12, this.groundY + 57 + 5 + 2, 43,
				46, 5, 5);
		drawClippedImage(g, this.images[1], 128 - 8 - 10,
				this.groundY + 57 + 5 + 2, 43, 46, 5, 5);
		g.setColor(16767744);
		switch (this.cursorIndex32) {
		case 0:
			g.drawString(strings[22], 64, this.groundY + 57 + 5
					+ this.scrollOffset, 17);
			this.animFrame[0] = 13;
			break;

		case 1:
			g.drawString(strings[23], 64, this.groundY + 57 + 5
					+ this.scrollOffset, 17);
			this.animFrame[0] = 11;
			break;

		case 2:
			g.drawString(strings[24], 64, this.groundY + 57 + 5
					+ this.scrollOffset, 17);
			this.animFrame[0] = 15;
			break;

		case 3:
			g.drawString(strings[25], 64, this.groundY + 57 + 5
					+ this.scrollOffset, 17);
			this.animFrame[0] = 12;
			break;

		case 4:
			g.drawString(strings[26], 64, this.groundY + 57 + 5
					+ this.scrollOffset, 17);
			this.animFrame[0] = 18;
			break;

		case 5:
			// Above 9 points, a different caption replaces the usual one.
			if (this.bonusTable[byMap[this.cursorIndex32]] > 9)
				g.drawString(strings[30], 64, this.groundY + 57 + 5
						+ this.scrollOffset, 17);
			else
				g.drawString(strings[27], 64, this.groundY + 57 + 5
						+ this.scrollOffset, 17);
			this.animFrame[0] = 0;
			break;

		case 6:
			if (this.bonusTable[byMap[this.cursorIndex32]] > 9)
				g.drawString(strings[31], 64, this.groundY + 57 + 5
						+ this.scrollOffset, 17);
			else
				g.drawString(strings[28], 64, this.groundY + 57 + 5
						+ this.scrollOffset, 17);
			this.animFrame[0] = 0;
			break;
		}
		drawUnits(g);
	}

	private void drawHelpPages(Graphics g) {
		clearScreen(g);
		drawPanel(g, strings[1], 2, Font.getFont(Font.FONT_STATIC_TEXT,
				Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(strings[1]) + 40,
				true);
		g.setColor(16767744);
		if (this.cursorRow == 0) {
			int nSize = 6;
			int nSpl = 0;
			for (int i = 0; i < nSize; i++) {
				// Each help line is lineHeight + 6 pixels below the previous one, which is 14
				// pixels with lineHeight 8.
				g.drawString(strings[59 + i], 2, 25 + (this.lineHeight + 6)
						* (i + nSpl) + this.scrollOffset,
						20);
			}
		} else {
			switch (this.cursorRow) {
			case 1:
				g.drawString("情节模式：必须完成每", 2, 25 + (this.lineHeight + 6)
						- 14, 20);
				g.drawString("一个章节的任务，您可", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, 20);
				g.drawString("以通过经验值来提升狼", 2, 25 + (this.lineHeight + 6) * 3 - 14,
						20);
				g.drawString("人的等级", 2, 25 + ((this.lineHeight + 6) << 2) - 14,
						20);
				break;

			case 2:
				g.drawString("时间模式：在限定时间", 2, 25 + (this.lineHeight + 6)
						- 14, 20);
				g.drawString("内消灭所有的敌人", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, 20);
				break;

			case 3:
				g.drawString("提示：情节模式与时间", 2, 25 + (this.lineHeight + 6)
						- 14, 20);
				g.drawString("模式共享狼人的技能并", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, 20);
				g.drawString("且具有相同的升级系统", 2, 25 + (this.lineHeight + 6) * 3 - 14,
						20);
				break;

			case 4:
				g.drawString("技巧：在狼人使用“特", 2, 25 + (this.lineHeight + 6)
						- 14, 20);
				g.drawString("殊技”(数字键1,", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, 20);
				g.drawString("3)时精神条会减少，", 2, 25 + (this.lineHeight + 6) * 3 - 14,
						20);
				g.drawString("您可以利用连续快速的", 2, 25 + ((this.lineHeight + 6) << 2)
						- 14, 20);
				g.drawString("攻击将其重新填满", 2, 25 + (this.lineHeight + 6) * 5 - 14,
						20);
				break;

			case 5:
				g.drawString("恢复：您可以利用技能", 2, 25 + (this.lineHeight + 6)
						- 14, 20);
				g.drawString("点数来增加生命和精神", 2, 25 + ((this.lineHeight + 6) << 1)
						- 14, 20);
				g.drawString("的最大值", 2, 25 + (this.lineHeight + 6) * 3 - 14,
						20);
				break;
			}
		}
		if (this.cursorRow > 0) {
			drawClippedImage(g, this.images[1], 10, 100, 43, 40, 10, 5);
		}
		// lives holds the last help page index, so the right arrow hides on the final page.
		if (this.cursorRow < this.lives) {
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
	 * Passing selectedIndex (-1) leaves that soft-key label empty.
	 */
	private void setStatus(int nLf, int nRi) {
		this.leftScreen = selectedIndex;
		this.pendingPanel = selectedIndex;
		if (nLf != selectedIndex)
			this.leftScreen = nLf;
		if (nRi != selectedIndex)
			this.pendingPanel = nRi;
	}

	private void drawStatusBar(Graphics g) {
		int textOffset = 3;
		g.setColor(16718080);
		// The status bar is lineHeight * 2 pixels (16) high below the play area. Anchor 20 is
		// TOP|LEFT and 24 is TOP|RIGHT.
		g.setClip(0, 112, 128, this.lineHeight << 1);
		g.fillRect(0, 112, 128, this.lineHeight << 1);
		g.setColor(16777215);
		g.setFont(Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		if (this.leftScreen != selectedIndex) {
			switch (this.leftScreen) {
			case 0:
				g.drawString(strings[8], 2, 112 + textOffset, 20);
				break;

			case 1:
				g.drawString(strings[9], 2, 112 + textOffset, 20);
				break;

			case 6:
				g.drawString(strings[13], 2, 112 + textOffset, 20);
				break;
			}
		}
		if (this.pendingPanel != selectedIndex) {
			switch (this.pendingPanel) {
			case 0:
				g.drawString(strings[8], 126, 112 + textOffset, 24);
				break;

			case 2:
				g.drawString(strings[6], 126, 112 + textOffset, 24);
				break;

			case 3:
				g.drawString(strings[12], 126, 112 + textOffset, 24);
				break;

			case 4:
				g.drawString(strings[10], 126, 112 + textOffset, 24);
				break;

			case 5:
				g.drawString(strings[11], 126, 112 + textOffset, 24);
				break;

			case 7:
				g.drawString(strings[14], 126, 112 + textOffset, 24);
				break;

			case 8:
				g.drawString(strings[15], 126, 112 + textOffset, 24);
				break;

			case 9:
				g.drawString(strings[16], 126, 112 + textOffset, 24);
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
		g.drawImage(image, x - nLeft, y - nTop, 20);
		g.setClip(0, 0, 128, 112);
	}

	private void drawFlippedIcon(Graphics g, int flip, int x, int y) {
		g.setClip(x - 4, y - 9, 8, 9);
		// With a HCENTER|TOP anchor and an 8-pixel clip, flip 0 shows the 8 columns just left of
		// the image centre, and flip 1 shows the 8 columns just right of it.
		g.drawImage(this.images[12], x + 4 - 8 * flip, y - 9, 17);
		g.setClip(0, 0, 128, 112);
	}

	private void clearScreen(Graphics g) {
		g.setColor(0);
		// Only state 0 also blanks the status-bar strip below y = 112.
		if (this.state == 0)
			g.fillRect(0, 112, 128, 20);
		g.fillRect(0, 0, 128, 112);
		g.setFont(Font.getFont(Font.FONT_STATIC_TEXT, Font.STYLE_PLAIN,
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

	private void updateScore(int kind, int index) {
		// bossStats[2] is a one-shot flag: it is cleared here, so each hit counts once toward the
		// combo.
		if (this.bossStats[2] == 1) {
			this.bossStats[2] = 0;
			if (kind != 54)
				this.bossStats[0] = 10;
			else
				this.bossStats[0] = 25;
			if (this.bossStats[0] > 0) {
				// The combo stops counting at 99. Each step adds the new combo count to
				// anchorPositions[1], capped at anchorPositions[2]; combo 5 adds 5.
				if (this.bossStats[1] < 99) {
					this.bossStats[1]++;
					this.anchorPositions[1] += this.bossStats[1];
					if (this.anchorPositions[1] > this.anchorPositions[2])
						this.anchorPositions[1] = this.anchorPositions[2];
				}
				if (this.bossStats[1] % 10 == 0) {
					this.bossStats[8] = 10;
					if (this.bossStats[1] <= 5)
						this.bossStats[9] = 0;
					else if (this.bossStats[1] <= 10)
						this.bossStats[9] = 1;
					else
						this.bossStats[9] = 2;
				}
			} else {
				this.bossStats[1] = 1;
			}
			// Tens and units digits are stored for display; the cap of 99 keeps them to two
			// digits.
			this.bossStats[3] = this.bossStats[1] / 10;
			this.bossStats[4] = this.bossStats[1] % 10;
			// The popup goes midway between the hit unit and the player.
			this.bossStats[5] = (this.unitX[index] + this.unitX[0]) / 2;
			this.bossStats[6] = kind;
			this.bossStats[7] = this.unitY[0];
			if (this.bestScore < this.bossStats[1])
				this.bestScore = this.bossStats[1];
		}
	}

	// 敌人攻击命中主角时扣除主角生命值
	private void attackUnit(int unitIndex) {
		int nHurt = 0;
		// Damage applies only when the player is not in unit state 101 or 70, slotValues[0] is not
		// positive, and the game state is 18.
		if (this.unitState[0] != 101 && this.unitState[0] != 70
				&& this.slotValues[0] <= 0 && this.state == 18) {
			switch (this.unitTypes[unitIndex]) {
			case 6:
				if (this.stage < 3) {
					// The extra damage grows with bestScores[1] and is capped. For example, 3
					// gives 100 + 60 = 160 below stage 3, and the cap makes 300 the most possible.
					int nt = 20 * this.bestScores[1];
					if (nt > 100)
						nt = 100;
					nHurt = 100 + nt;
				} else {
					int nt = 40 * this.bestScores[1];
					if (nt > 200)
						nt = 200;
					nHurt = 200 + nt;
				}
				break;

			case 10:
				if (this.slotValues[0] == 0) {
					nHurt = 10;
				} else
					nHurt = 0;
				break;

			case 20:
				int nt = 4 * this.bestScores[1];
				if (nt > 20)
					nt = 20;
				nHurt = 20 + nt;
				break;

			case 21:
				nt = 2 * this.bestScores[1];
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
				// Unit types 31 to 36 map to skillCosts[0..5].
				nHurt = this.skillCosts[this.unitTypes[unitIndex] - 31];
				break;
			}
			this.actorHealth[0] -= nHurt;
			// Health is clamped at 0 and the player enters unit state 101 with a 20-tick timer.
			// frameCounter restarts so the death sequence counts from zero.
			if (this.actorHealth[0] <= 0) {
				this.actorHealth[0] = 0;
				this.unitState[0] = 101;
				this.slotValues[0] = 0;
				this.unitTimer[0] = 20;
				this.animFrame[0] = 20;
				this.frameCounter = 0;
			} else
				this.animFrames[0] = 1;
		}
	}

	private void damageUnit(int unitIndex, int amount) {
		this.actorHealth[unitIndex] -= amount;
		if (this.actorHealth[unitIndex] <= 0) {
			if (this.unitTypes[unitIndex] <= 21) {
				if (this.unitTypes[unitIndex] == 20)
					this.score += 50;
				else
					this.score += 200;
				this.slotValues[unitIndex] = 0;
				this.unitState[unitIndex] = 960;
				// The reward position is kept in screen coordinates, so the map scroll is
				// subtracted.
				this.rewardValues2[10] = this.unitX[unitIndex] - this.scrollX;
				this.rewardValues2[11] = this.unitY[unitIndex];
				this.animFrames[unitIndex] = 30;
				this.unitTimer[unitIndex] = 30;
				// savedScore is updated before saving, so a later player death rolls back only to
				// this kill.
				this.savedScore = this.score;
				insertTopScore();
				writeSave();
			} else {
				if (unitIndex == 0) {
					this.actorHealth[0] = 0;
					this.unitState[0] = 101;
					this.unitTimer[0] = 20;
					this.animFrame[0] = 20;
					this.frameCounter = 0;
					// The top-score insert runs before score is rolled back to savedScore.
					insertTopScore();
					this.score = this.savedScore;
					writeSave();
				} else {
					if (this.activeSlot2 == unitIndex)
						this.activeSlot2 = -1;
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
			if (this.facing[this.frameLimit] == 2) {
				theX = centerX - (size / 2);
			} else {
				theX = centerX + (size / 2);
			}
			if (isInRange(this.unitX[0], theX, (size / 2) + this.unitRadius[0])
					&& this.slotValues[0] < 20) {
				attackUnit(this.frameLimit);
				// The push on rewardValues2[1] follows the attacker's facing and shrinks as the
				// attacker's timer grows: 50 - 30 = 20.
				if (this.facing[this.frameLimit] == 2)
					this.rewardValues2[1] -= 50 - this.unitTimer[this.frameLimit];
				else
					this.rewardValues2[1] += 50 - this.unitTimer[this.frameLimit];
				this.unitState[this.frameLimit] = 82;
				this.unitTimer[this.frameLimit] = 14;
				this.animFrame[this.frameLimit] = 29;
			}
		}
	}

	private void checkUnitHit(int unitIndex, int length, int range) {
		if (isInRange(this.unitY[0], this.unitY[unitIndex], range)
				&& this.slotValues[0] < 5) {
			int theX;
			if (this.facing[unitIndex] == 2) {
				theX = this.unitX[unitIndex] - (length / 2);
			} else {
				theX = this.unitX[unitIndex] + (length / 2);
			}
			if (isInRange(this.unitX[0], theX, (length / 2) + this.unitRadius[0])
					&& this.slotValues[0] < 20) {
				attackUnit(unitIndex);
			}
		}
	}

}
