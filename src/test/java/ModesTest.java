/*
 * Tests for time mode, skill practice, the pause menu and the skills screen. They mostly start
 * through Emulator.startWithSave with the named slots, so that the game loads a chosen speed,
 * level, stage or skill points. Pressing keys and then reading fields and the save shows both what
 * the game shows and what it stores. StoryTest's clearStage and fightToContinue play time mode
 * through to its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Time mode, skill practice, the pause menu and the skills screen, played with the keys. */
public class ModesTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
    // Save slots (../shared/RESOURCES.md section 5).
    static final int LEVEL = 2, POINTS = 7, LAPS = 8, SPEED = 9, TIME_STAGE = 23;

    /** From the title, the game-mode menu's time mode through its round screen into play. */
    static void playTimeMode(GameCanvas canvas) throws Exception {
        // The right soft key opens the game-mode menu, one DOWN moves to time mode, and SELECT
        // takes it.
        Emulator.press(RIGHT_SOFT, Canvas.KEY_NUM8, SELECT);
        Emulator.waitForState(canvas, 16, 2000);
        assertEquals(20, Emulator.getInt(canvas, "mode"));
        assertEquals("Continue", 8, Emulator.getInt(canvas, "rightLabel"));
        StartTest.assertPaintedThrough();
        // On this round screen the right soft key, labelled Continue, starts play.
        Emulator.press(RIGHT_SOFT);
        Emulator.waitForState(canvas, 18, 5000);
    }

    @Test
    public void timeModeRoundsRunAgainstTheClockAndLapAfterTheLastStage() throws Exception {
        // The pairs give speed 0, level 50 and time stage 5, plus slot 0 at 3000 and slot 12 at
        // 10. Those are the slots StoryTest calls LIFE and MAX_LIFE_UP.
        final GameCanvas canvas = Emulator.startWithSave(SPEED, 0, LEVEL, 50, TIME_STAGE, 5, 0, 3000, 12, 10);
        playTimeMode(canvas);
        assertEquals(5, Emulator.getInt(canvas, "stage"));
        assertEquals("seven units in time mode", 7, Emulator.getInt(canvas, "unitCount"));
        // The clock is read twice, 500 ms apart, so a lower second reading shows that it runs
        // during play.
        int clock = Emulator.getInts(canvas, "timeData")[0];
        Thread.sleep(500);
        assertTrue("the clock counts down", Emulator.getInts(canvas, "timeData")[0] < clock);
        StoryTest.clearStage(canvas);
        // The 1.5 s wait comes before the banner will take a key, as StoryTest checks.
        Thread.sleep(1500);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitForState(canvas, 16, 2000);
        // Stage 5 is the last one here: clearing it adds a lap and puts timeModeStage back to 0,
        // and the next round plays stage 0.
        assertEquals("after the last stage the laps rise", 1, Emulator.getInt(canvas, "cycleCount"));
        assertEquals("and the stages start again", 0, Emulator.getInt(canvas, "timeModeStage"));
        Emulator.press(RIGHT_SOFT);
        Emulator.waitForState(canvas, 18, 5000);
        assertEquals(0, Emulator.getInt(canvas, "stage"));
        // The lap is already in the save by the time play resumes.
        assertEquals(1, Emulator.readSave()[LAPS]);
    }

    @Test
    public void timeModeEndsInGameOverWhenTheClockHasRunOut() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        playTimeMode(canvas);
        // getInts returns the game's live array, so this write sets the game's clock to 1 tick.
        int[] clock = Emulator.getInts(canvas, "timeData");
        clock[0] = 1;
        // This waits up to 300 × 50 ms = 15 s for play to end.
        for (int i = 0; i < 300 && Emulator.getInt(canvas, "state") == 18; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, clock[0]);
        // Play has already ended, so fight returns at once and only the Game Over handling
        // remains.
        StoryTest.fightToContinue(canvas);
        // The left soft key continues, back to the round screen, still in time mode 20.
        Emulator.press(LEFT_SOFT);
        Emulator.waitForState(canvas, 16, 2000);
        assertEquals(20, Emulator.getInt(canvas, "mode"));
    }

    @Test
    public void practiceListsTheSkillsShowsEachOnTheDummyAndItsTipOnce() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        // Two DOWNs reach the third item of the game-mode menu, and that opens state 8.
        Emulator.press(RIGHT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT);
        assertEquals(8, Emulator.getInt(canvas, "state"));
        Emulator.press(Canvas.KEY_NUM2);
        // There are seven entries, 0 to 6, and the last is Back.
        assertEquals("UP at the first skill wraps to Back", 6, Emulator.getInt(canvas, "demoSkill"));
        // Two DOWNs from 6 go to 0 and then 1, and SELECT opens skill 1 on the dummy in state 7.
        Emulator.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT);
        assertEquals(7, Emulator.getInt(canvas, "state"));
        // The dummy sits two slots past unitCount.
        int dummy = Emulator.getInt(canvas, "unitCount") + 2;
        assertEquals("the practice dummy", 34, Emulator.getInts(canvas, "unitTypes")[dummy]);
        StartTest.assertPaintedThrough();
        Emulator.press(Canvas.KEY_NUM5);
        // 5 puts the player into unitState 51, the attack state that StoryTest checks too.
        assertEquals(51, Emulator.getInts(canvas, "unitState")[0]);
        Emulator.press(RIGHT_SOFT);
        assertEquals(8, Emulator.getInt(canvas, "state"));

        // From skill 1, two UPs go to 0 and then to 6, Back, and leaving through Back brings up
        // the tip.
        Emulator.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, SELECT);
        assertTrue("leaving shows the tip", Emulator.getBoolean(canvas, "paused"));
        StartTest.assertPaintedThrough();
        Emulator.press(RIGHT_SOFT);
        assertEquals(6, Emulator.getInt(canvas, "state"));
        assertEquals("the tip is saved as shown", 0, Emulator.readSave()[29]);
        // The screen is opened again and left through Back. No tip appears now, because slot 29
        // already says it was shown.
        Emulator.press(SELECT, Canvas.KEY_NUM2, SELECT);
        assertFalse(Emulator.getBoolean(canvas, "paused"));
        assertEquals(6, Emulator.getInt(canvas, "state"));
    }

    @Test
    public void pauseMenuItemsReturnToItAndBackResumesPlay() throws Exception {
        // With speed 0 the game runs at its 170 ms tick, the value RecordsAndSettingsTest ties to
        // speed 0.
        GameCanvas canvas = Emulator.startWithSave(SPEED, 0);
        Emulator.playStory(canvas);
        Emulator.press(LEFT_SOFT);
        assertEquals(21, Emulator.getInt(canvas, "state"));
        Emulator.press(Canvas.KEY_NUM2);
        // UP from item 0 wraps to 4, so the pause menu has five items, 0 to 4.
        assertEquals("UP at the first item wraps to the last", 4, Emulator.getInt(canvas, "pauseMenuIndex"));
        Emulator.press(Canvas.KEY_NUM8);
        // Each pair is a pause-menu item and the state it opens. The loop steps the cursor with
        // DOWN until it reaches that item.
        int[][] items = {{0, 22}, {1, 26}, {2, 3}, {3, 9}};
        for (int[] item : items) {
            while (Emulator.getInt(canvas, "pauseMenuIndex") != item[0]) {
                Emulator.press(Canvas.KEY_NUM8);
            }
            Emulator.press(SELECT);
            assertEquals(item[1], Emulator.getInt(canvas, "state"));
            StartTest.assertPaintedThrough();
            // Item 2 opens state 3. From there two DOWNs and SELECT open state 4, and the right
            // soft key returns to 3, so the state-4 path is walked before leaving.
            if (item[1] == 3) {
                Emulator.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT);
                assertEquals(4, Emulator.getInt(canvas, "state"));
                Emulator.press(RIGHT_SOFT);
                assertEquals(3, Emulator.getInt(canvas, "state"));
            }
            Emulator.press(RIGHT_SOFT);
            // Some screens show a tip on the first leave, and a second right soft key dismisses
            // it.
            if (Emulator.getBoolean(canvas, "paused")) {
                Emulator.press(RIGHT_SOFT);
            }
            assertEquals(21, Emulator.getInt(canvas, "state"));
        }
        Emulator.press(RIGHT_SOFT);
        assertEquals("Back resumes play", 18, Emulator.getInt(canvas, "state"));

        // UP then SELECT takes the pause-menu item that saves and quits to the title. Slot 3 is
        // then saved as 0.
        Emulator.press(LEFT_SOFT, Canvas.KEY_NUM2, SELECT);
        Emulator.waitForState(canvas, 1, 5000);
        assertEquals("save and quit", 0, Emulator.readSave()[3]);
    }

    @Test
    public void skillPointsRaiseSkillsAndStatsUpToTheirLimit() throws Exception {
        // Two skill points, with slot 17, the dash skill, already at 10.
        GameCanvas canvas = Emulator.startWithSave(SPEED, 0, POINTS, 2, 17, 10);
        Emulator.playStory(canvas);
        // # opens the skills screen, state 32, from play.
        Emulator.press(Canvas.KEY_POUND);
        assertEquals(32, Emulator.getInt(canvas, "state"));
        Emulator.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT);
        assertTrue("the third skill needs the second first", Emulator.getBoolean(canvas, "paused"));
        Emulator.press(RIGHT_SOFT);
        assertFalse(Emulator.getBoolean(canvas, "paused"));

        // The live array is kept, so later purchases show in it without another read.
        int[] bonus = Emulator.getInts(canvas, "upgrades");
        // Three more DOWNs take the cursor from 2 to 5.
        Emulator.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT);
        assertEquals("max life", 5, Emulator.getInt(canvas, "skillMenuIndex"));
        assertEquals(25, Emulator.getInt(canvas, "state"));
        StartTest.assertPaintedThrough();
        // Buying spends one of the two points, so levelStats[3] goes from 2 to 1 and max life
        // rises to 1200.
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(1, bonus[1]);
        assertEquals("one point spent", 1, Emulator.getInts(canvas, "levelStats")[3]);
        assertEquals("max life rises", 1200, Emulator.getInts(canvas, "playerStats")[0]);
        Emulator.press(RIGHT_SOFT);
        assertEquals(32, Emulator.getInt(canvas, "state"));

        // DOWN moves to 6 and SELECT opens it; 5 spends the last point.
        Emulator.press(Canvas.KEY_NUM8, SELECT, Canvas.KEY_NUM5);
        assertEquals("max spirit", 1, bonus[2]);
        assertEquals(0, Emulator.getInts(canvas, "levelStats")[3]);
        // With 0 points a second 5 only brings up a message and buys nothing.
        Emulator.press(Canvas.KEY_NUM5);
        assertTrue("no points left", Emulator.getBoolean(canvas, "paused"));
        assertEquals(1, bonus[2]);
        // The first right soft key closes the message and the second leaves to state 32.
        Emulator.press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(32, Emulator.getInt(canvas, "state"));
        // The purchase is already in the save while the skills screen is still open.
        assertEquals(1, Emulator.readSave()[13]);
        assertEquals("the dash skill at its limit stays", 10, Emulator.readSave()[17]);

        // DOWN moves to the next entry, and SELECT leaves the screen, showing the tip on the first
        // leave.
        Emulator.press(Canvas.KEY_NUM8, SELECT);
        assertTrue("leaving the first time shows the tip", Emulator.getBoolean(canvas, "paused"));
        Thread.sleep(500);
        // Two right soft keys, one for the tip and one for the screen, return to play, state 18.
        Emulator.press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(18, Emulator.getInt(canvas, "state"));
    }
}
