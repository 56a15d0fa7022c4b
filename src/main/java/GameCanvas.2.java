import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable {
	private int lives = 5;
	private Midlet midlet;
	// Integer values
	private int state;
	private int dragging;
	private int frameCounter2;
	private int cursorY;
	private int backState;
	private int confirmState;
	private int mode;
	private int gold;
	private int cycleCount;
	private int offsetY = 0;
	private int menuIndex = 0;
	private int bounceIndex = 0;
	private int stage = 0;
	private int unitCount = 0;
	private int activeSlot2 = -1;
	private int itemGained = 0;
	private int frameCounter = 0;
	private int pauseFlag = 0;
	private int cursorIndex2 = 0;
	private int cursorIndex6 = 0;
	private int activeSlot = 0;
	private int cursorIndex32 = 0;
	private int optionIndex = 0;
	private int cursorRow = 0;
	private int cursorIndex21 = 0;
	private int messageWidth = 0;
	private int defaultCount = 2;
	private int defaultX = 0;
	private int defaultY = 0;
	private int menuMode = 0;
	// Integer arrays
	private int[] bestScores = new int[2];
	private int[] ballDirection = new int[2];
	private int[] flashTimers = new int[3];
	private int[] bestTimes = new int[4];
	private int[] counterValues = new int[10];
	private int[] anchorPositions = new int[5];
	private int[] animValues = new int[13];
	private int[] bonusTable = new int[10];
	private int score = 0;
	private int savedScore = 0;
	// Unit integer arrays
	private int[] unitTypes = new int[10];
	private int[] unitX = new int[10];
	private int[] unitY = new int[10];
	private int[] slotValues = new int[10];
	private int[] unitState = new int[10];
	private int[] unitTimer = new int[10];
	private int[] facing = new int[10];
	private int[] animFrame = new int[10];
	// Boolean values
	private boolean levelDone = false;
	private boolean paused = false;
	private boolean firstVisit = true;
	private boolean allowBack = true;
	private boolean fullScreen = false;
	private boolean allowInput = true;
	// String values
	private String textBuffer = "";
	private String messageText = "";
	private String infoText = "";
	// Command ids
	private int selectedIndex = -1;
	private int cmdSoftLeft = 0;
	private int cmdOk = 1;
	private int cmdRestart = 2;
	private int cmdAdvance = 3;
	private int cmdCancel = 4;
	private int cmdMenu = 5;
	private int cmdBegin = 6;
	private int cmdExit = 7;
	private int cmdContinue = 8;
	private int cmdRetry = 9;
	// Commands bound to the soft keys
	private int leftScreen = selectedIndex;
	private int pendingPanel = selectedIndex;
	// Constants
	protected static final int FRAME_SKIP = 3;
	protected static final int STATE_PLAY = 19;
	protected static final int BAR_HEIGHT = 32;
	// Text strings
	protected static String[] strings = new String[102];

	public void onCommand(int action, Displayable displayable) {
		if (state >= 1) {
			if (action == cmdSoftLeft) {
				if (state == 1) {
					playSound(3);
					changeScreen(-1, 2);
				} else {
					if (unitState[0] != 101) changeScreen(-1, 21);
				}
			}
			if (action == cmdOk) {
				switch (state) {
					case 2:
						switch (cursorIndex2) {
							case 0:
								// Remembered so that cmdCancel on screen 6 returns to the screen
								// that opened it.
								cursorY = state;
								changeScreen(-1, 6);
								break;
							case 1:
								changeScreen(-1, 5);
								break;
							case 2:
								changeScreen(-1, 26);
								break;
							case 3:
								// The options screen returns to backState on cmdMenu, so this must
								// be set before the switch.
								backState = state;
								changeScreen(-1, 3);
								break;
							case 4:
								changeScreen(-1, 9);
								break;
							case 5:
								midlet.destroyApp(false);
								((MIDlet)midlet).notifyDestroyed();
								break;
						}
						break;
					case 6:
						playSound(-1);
						switch (cursorIndex6) {
							case 0:
								mode = 10;
								if (bestScores[0] == 0) {
									counterValues[7] = 0;
									counterValues[8] = 0;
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
								activeSlot = 0;
								changeScreen(-1, 8);
								break;
						}
						break;
					case 8:
						if (activeSlot == 6) {
							if (allowInput) {
								paused = true;
								setStatus(selectedIndex, cmdMenu);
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
							// Screen 7 returns to frameCounter2 on cmdMenu and treats the value 8
							// specially: it skips the pause prompt and the jump to screen 25.
							frameCounter2 = state; // Save previous screen
							changeScreen(-1, 7);
						}
						break;
					case 21:
						switch (cursorIndex21) {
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
								score = savedScore;
								writeSave();
								changeScreen(0,1);
								break;
						}
						break;
					case 25:
						handleItemKey(8);
						break;
					case 32:
						if (cursorIndex32 == 7) {
							if (allowBack) {
								paused = true;
								setStatus(selectedIndex, cmdMenu);
							} else {
								clearActiveSlot();
								changeScreen(-1, frameCounter2); // Return
							}
						} else if (cursorIndex32 == 2 && bonusTable[4] == 0) {
							fullScreen = true;
							paused = true;
							setStatus(selectedIndex, cmdMenu);
						} else {
							changeScreen(-1, 25);
						}
						break;
				}
			}
			if (action == cmdRestart) {
				cursorY = state;
				playSound(3);
				changeScreen(-1, 6);
			}
			if (action == cmdCancel) {
				switch (state) {
					case 2:
						changeScreen(-1, 1);
						break;
					case 6:
						changeScreen(-1, cursorY); // Return
						break;
					case 8:
						if (allowInput) {
							paused = true;
							setStatus(selectedIndex, cmdMenu);
						} else {
							changeScreen(-1, 6);
						}
						break;
					case 21:
						changeScreen(-1, 18);
						break;
					case 32:
						if (allowBack) {
							paused = true;
							setStatus(selectedIndex, cmdMenu);
						} else {
							clearActiveSlot();
							changeScreen(-1, frameCounter2); // Return
						}
						break;
				}
			}
			if (action == cmdMenu) {
				if (paused) {
					infoText = "";
					// State 7 is left paused here because its case below uses paused as a toggle.
					// The first cmdMenu pauses, and the second unpauses and restores the unit.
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
							// ballDirection[0] stays within 0 to 5, so offsetY runs from 170 down
							// to 20; for example, 2 gives (5 - 2) * 30 + 20 = 110.
							offsetY = (5 - ballDirection[0]) * 30 + 20;
							writeSave();
						}
						// The first cmdMenu on screen 26 shows a status prompt instead of leaving.
						// firstVisit is then cleared, so later visits return at once.
						if (state == 26 && firstVisit) {
							paused = true;
							firstVisit = false;
							setStatus(selectedIndex, cmdMenu);
						} else {
							changeScreen(-1, backState); // Return
						}
						break;
					case 7:
						if (frameCounter2 != 8) {
							if (paused) {
								paused = false;
							} else if (allowInput || allowBack) {
								paused = true;
								setStatus(selectedIndex, cmdMenu);
								break;
							}
						}
						if (dragging != 1) {
							menuIndex = 0;
							bounceIndex = 0;
						}
						clearActiveSlot();
						unitX[0] = defaultX;
						unitY[0] = defaultY;
						facing[0] = defaultCount;
						unitState[0] = 10;
						animFrame[0] = 0;
						unitTimer[0] = 0;
						unitTypes[unitCount + 2] = 0;
						configureUnit(unitCount + 2);
						// Screen 25 is shown only when bestTimes[3] is positive and the unit
						// screen was not opened from screen 8.
						if (bestTimes[3] > 0 && frameCounter2 != 8) changeScreen(-1, 25);
						else {
							writeSave();
							changeScreen(-1, frameCounter2); // Return
						}
						break;
					case 8:
						allowInput = false;
						writeSave();
						changeScreen(-1, 6);
						break;
					case 25:
						itemGained = 0;
						writeSave();
						changeScreen(-1, 32);
						break;
					case 32:
						if (fullScreen) fullScreen = false;
						setStatus(cmdOk, cmdCancel);
						break;
				}
			}
			if (action == cmdBegin) {
				switch (state) {
					case 4:
					case 24:
						flashTimers[0] = 0;
						resetSave();
						initLevel();
						changeScreen(0, 1);
						break;
					case 31:
						animValues[4] = 26;
						changeScreen(-1, 16);
						break;
				}
			}
			if (action == cmdExit) {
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
			// Each call advances pauseFlag by one page of the current stage's text, wrapped to
			// 124. The last page of a stage also binds cmdContinue to the right soft key.
			if (action == cmdRetry) {
				pauseFlag++;
				if (stage == 0) {
					if (pauseFlag == 1) messageWidth = wrapTextLines(strings[69] + strings[74], false, 124);
					else if (pauseFlag == 2) messageWidth = wrapTextLines(strings[68] + strings[75], false, 124);
					else if (pauseFlag == 3) messageWidth = wrapTextLines(strings[69] + strings[76], false, 124);
					else {
						messageWidth = wrapTextLines(strings[68] + strings[77], false, 124);
						setStatus(selectedIndex, cmdContinue);
					}
				} else if (stage == 1) {
					if (pauseFlag == 1) messageWidth = wrapTextLines(strings[69] + strings[79], false, 124);
					else if (pauseFlag == 2) messageWidth = wrapTextLines(strings[68] + strings[80], false, 124);
					else {
						messageWidth = wrapTextLines(strings[69] + strings[81], false, 124);
						setStatus(selectedIndex, cmdContinue);
					}
				} else if (stage == 2) {
					if (pauseFlag == 1) messageWidth = wrapTextLines(strings[70] + strings[83], false, 124);
					else {
						messageWidth = wrapTextLines(strings[68] + strings[84], false, 124);
						setStatus(selectedIndex, cmdContinue);
					}
				} else if (stage == 3) {
					if (pauseFlag == 1) messageWidth = wrapTextLines(strings[69] + strings[86], false, 124);
					else if (pauseFlag == 2) messageWidth = wrapTextLines(strings[68] + strings[87], false, 124);
					else {
						messageWidth = wrapTextLines(strings[69] + strings[88], false, 124);
						setStatus(selectedIndex, cmdContinue);
					}
				} else if (stage == 4) {
					if (pauseFlag == 1) messageWidth = wrapTextLines(strings[70] + strings[90], false, 124);
					else if (pauseFlag == 2) messageWidth = wrapTextLines(strings[70] + strings[91], false, 124);
					else {
						messageWidth = wrapTextLines(strings[68] + strings[92], false, 124);
						setStatus(selectedIndex, cmdContinue);
					}
				} else if (stage == 5) {
					if (pauseFlag == 1) messageWidth = wrapTextLines(strings[68] + strings[94], false, 124);
					else if (pauseFlag == 2) messageWidth = wrapTextLines(strings[70] + strings[95], false, 124);
					else if (pauseFlag == 3) messageWidth = wrapTextLines(strings[70] + strings[96], false, 124);
					else {
						messageWidth = wrapTextLines(strings[68] + strings[97], false, 124);
						setStatus(selectedIndex, cmdContinue);
					}
				}
				messageText = textBuffer;
			}
			if (action == cmdContinue) {
				if (stage == 2 && pauseFlag == 3) pauseFlag = 3;
				else if ((stage == 0 || stage == 5) && pauseFlag == 5) pauseFlag = 5;
				else if ((stage == 1 || stage == 3 || stage == 4) && pauseFlag == 4) pauseFlag = 4;
				advanceStage();
			}
			if (action == cmdAdvance) {
				if (state == 30) {
					changeScreen(-1, 31);
				} else if (state == 29) {
					// cmdAdvance is ignored on screen 29 until animValues[0] exceeds 5.
					if (animValues[0] > 5) {
						if (mode == 20) {
							// In mode 20 the first cycle wraps only at exactly stage 5, later
							// cycles at 5 or above. On the wrap, cycleCount grows and gold
							// restarts at 0; otherwise gold follows stage.
							if (cycleCount == 0 && stage == 5 || cycleCount > 0 && stage >= 5) {
								stage = 0;
								cycleCount++;
								gold = 0;
							} else {
								stage++;
								gold = stage;
							}
							animValues[4] = 5;
						} else {
							// In mode 10, stages 0 to 5 are recorded in bestScores[0]. Passing
							// stage 5 clears it, counts one more completion in bestScores[1]
							// (capped at 9999) and marks the end with stage 999.
							if (stage < 5) {
								stage++;
								bestScores[0] = stage;
							} else {
								bestScores[0] = 0;
								writeSave();
								if (++bestScores[1] > 9999) bestScores[1] = 9999;
								stage = 999;
								levelDone = false;
							}
							animValues[4] = 26;
						}
						// Each stage advance moves anchorPositions[1] forward by 400, clamped to
						// anchorPositions[2].
						anchorPositions[1] += 400;
						if (anchorPositions[1] > anchorPositions[2]) anchorPositions[1] = anchorPositions[2];
						if (stage == 999) animValues[6] -= 10;
						changeScreen(-1, 16);
					}
				}
			}
		}
	}
	/**
	 * Puts the unit in activeSlot2 back to state 10 and marks no slot active with -1. A second
	 * call does nothing.
	 */
	private void clearActiveSlot() {
		if (activeSlot2 > -1) {
			unitState[activeSlot2] = 10;
			unitTimer[activeSlot2] = 0;
			slotValues[activeSlot2] = 0;
			activeSlot2 = -1;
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
				onCommand(leftScreen, this);
				return;
			} else if ((keyCode == KEY_SOFTKEY3 && getGameAction(keyCode) != FIRE) || keyCode == KEY_SOFTKEY2) {
				onCommand(pendingPanel, this);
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
						onCommand(cmdRestart, this);
						break;
					case 2:
						if (action == UP) {
							// Adding the item count before subtracting keeps the value
							// non-negative for Java's %, so UP wraps from 0 to 5.
							cursorIndex2 = (cursorIndex2 + 6 - 1) % 6;
							frameCounter = 0;
						} else if (action == DOWN) {
							cursorIndex2 = (cursorIndex2 + 1) % 6;
							frameCounter = 0;
						} else if (action == FIRE) {
							onCommand(cmdOk, this);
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
								// Option 0 moves ballDirection[0] within 0 to 5, option 1 flips
								// ballDirection[1] between 0 and 1, and option 2 opens the confirm
								// screen. cmdExit on that screen returns to confirmState.
								if (optionIndex == 0) {
									if (action != LEFT && action != KEY_STAR) {
										if (ballDirection[0] < 5) ballDirection[0]++;
									} else {
										if (ballDirection[0] > 0) ballDirection[0]--;
									}
									return;
								} else if (optionIndex == 1) {
									ballDirection[1] = 1 - ballDirection[1];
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
								if (cursorRow > 0) cursorRow--;
								break;
							case RIGHT:
							case KEY_POUND:
								// cursorRow is limited to 0 through lives.
								if (cursorRow < lives) cursorRow++;
								break;
							case FIRE:
								changeScreen(-1, backState); // Return
								return;
						}
						break;
					case 6:
						if (action == UP) {
							cursorIndex6 = (cursorIndex6 + 3 - 1) % 3;
							frameCounter = 0;
						} else if (action == DOWN) {
							cursorIndex6 = (cursorIndex6 + 1) % 3;
							frameCounter = 0;
						} else if (action == FIRE) {
							onCommand(cmdOk, this);
						}
						break;
					case 7:
						handleKeyAction(action);
						return;
					case 8:
						switch (action) {
							case UP:
								// activeSlot wraps within 0 to 6; slot 6 is the entry that leaves
								// screen 8.
								if (--activeSlot < 0) activeSlot = 6;
								break;
							case DOWN:
								if (++activeSlot > 6) activeSlot = 0;
								break;
							case FIRE:
								onCommand(cmdOk, this);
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
								onCommand(cmdContinue, this);
							} else if (stage == 999) {
								// On the ending screen, FIRE scrolls animValues[6] by 30, stopping
								// at -357.
								animValues[6] -= 30;
								if (animValues[6] < -357) animValues[6] = -357;
							} else {
								// FIRE pages through the stage text with cmdRetry until pauseFlag
								// reaches 5 for stages 0 and 5, 3 for stage 2, or 4 for the rest;
								// these limits must stay equal to the ones onCommand checks for
								// cmdContinue.
								if ((stage == 0 || stage == 5) && pauseFlag < 5) onCommand(cmdRetry, this);
								else if (stage == 2 && pauseFlag < 3) onCommand(cmdRetry, this);
								else if ((stage == 1 || stage == 3 || stage == 4) && pauseFlag < 4) onCommand(cmdRetry, this);
								else onCommand(cmdContinue, this);
							}
						}
						break;
					case 21:
						if (action == UP) {
							cursorIndex21 = (cursorIndex21 + 5 - 1) % 5;
							frameCounter = 0;
						} else if (action == DOWN) {
							cursorIndex21 = (cursorIndex21 + 1) % 5;
							frameCounter = 0;
						} else if (action == FIRE) {
							onCommand(cmdOk, this);
						}
						break;
					case 25:
						handleItemKey(action);
						break;
					case 26:
						if (action == LEFT || action == RIGHT || action == KEY_STAR || action == KEY_POUND) {
							if (menuMode == 0) menuMode = 1;
							else menuMode = 0;
						}
						if (action == FIRE) {
							onCommand(cmdMenu, this);
							return;
						}
						break;
					case 29:
						if (action == FIRE) onCommand(cmdAdvance, this);
						break;
					case 30:
						if (action == FIRE) onCommand(cmdAdvance, this);
						break;
					case 31:
						if (action == FIRE) onCommand(cmdBegin, this);
						break;
					case 32:
						switch (action) {
							case UP:
								// cursorIndex32 wraps within 0 to 7; entry 7 is the one that
								// leaves screen 32.
								if (--cursorIndex32 < 0) cursorIndex32 = 7;
								break;
							case DOWN:
								if (++cursorIndex32 > 7) cursorIndex32 = 0;
								break;
							case FIRE:
								onCommand(cmdOk, this);
								break;
						}
						break;
				}
			}
		}
	}
}
