/*
 * Tests for the records screen and the settings screen. Each test checks the canvas fields while
 * the screen is open, and then the save record after leaving. playedSave plants known figures in a
 * saved game, so the tests can check where each figure appears. Emulator.startAtTitle and
 * Emulator.restartAtTitle decide whether a test sees a new save or one that is already there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The records screen and the settings, with what they save. */
public class RecordsAndSettingsTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;

    /** A new player's save, then an earlier game's figures written over it. */
    static int[] playedSave() throws Exception {
        // The slots are written over a new player's save, but the game is not restarted here.
        // Callers must restart so that the game loads these figures.
        Emulator.startAtTitle();
        int[] save = Emulator.readSave();
        save[2] = 12;    // level
        save[3] = 3;     // stage reached
        save[4] = 1;     // kills: 1 234 567
        save[5] = 234;
        save[6] = 567;
        save[21] = 345;  // exp
        save[30] = 87;   // best combo
        save[31] = 250;  // score
        save[33] = 900;
        save[34] = 500;
        save[35] = 100;
        Emulator.writeSave(save);
        return save;
    }

    @Test
    public void recordsShowTheSavedFiguresOnTwoPagesAndTheTipOnlyOnce() throws Exception {
        playedSave();
        GameCanvas canvas = Emulator.restartAtTitle();
        // Two DOWNs from item 0 reach item 2, which opens the records screen, state 26.
        Emulator.press(LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT);
        assertEquals(26, Emulator.getInt(canvas, "state"));
        assertEquals(12, Emulator.getInts(canvas, "levelStats")[0]);
        assertEquals("the exp goal of level 12", 290, Emulator.getInts(canvas, "levelStats")[2]);
        assertEquals(87, Emulator.getInt(canvas, "maxCombo"));
        int[] kills = Emulator.getInts(canvas, "kills");
        // The kills kept in three slots, 1, 234 and 567, show as nine digits, 001234567, in
        // kills[3] to kills[11]; the end index 12 of copyOfRange is exclusive.
        assertArrayEquals(new int[] {0, 0, 1, 2, 3, 4, 5, 6, 7}, java.util.Arrays.copyOfRange(kills, 3, 12));
        StartTest.assertPaintedThrough();
        // 6 turns to the second page and * back to the first.
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals(1, Emulator.getInt(canvas, "recordsPage"));
        StartTest.assertPaintedThrough();
        Emulator.press(Canvas.KEY_STAR);
        assertEquals(0, Emulator.getInt(canvas, "recordsPage"));

        Emulator.press(RIGHT_SOFT);
        assertTrue("the first leave shows the tip", Emulator.getBoolean(canvas, "paused"));
        StartTest.assertPaintedThrough();
        Emulator.press(RIGHT_SOFT);
        assertEquals(2, Emulator.getInt(canvas, "state"));
        // The cursor is still on records, so SELECT opens it again and SELECT leaves it. No tip
        // appears now.
        Emulator.press(SELECT, SELECT);
        assertFalse(Emulator.getBoolean(canvas, "paused"));
        assertEquals(2, Emulator.getInt(canvas, "state"));
    }

    @Test
    public void speedAndSoundChangeTheGameAndAreSavedOnLeaving() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        // Three DOWNs reach item 3, which opens the settings, state 3.
        Emulator.press(LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT);
        assertEquals(3, Emulator.getInt(canvas, "state"));
        // A new save starts at speed 5. RIGHT keeps it at 5, and six LEFTs bring it to 0, the last
        // one pressing against the floor.
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals("RIGHT at speed 5 stays 5", 5, Emulator.getInts(canvas, "options")[0]);
        for (int i = 0; i < 6; i++) {
            Emulator.press(Canvas.KEY_NUM4);
        }
        assertEquals(0, Emulator.getInts(canvas, "options")[0]);
        StartTest.assertPaintedThrough();
        // Leaving applies the speed as a 170 ms tick delay at speed 0 and writes it to slot 9.
        Emulator.press(RIGHT_SOFT);
        assertEquals(2, Emulator.getInt(canvas, "state"));
        assertEquals(170, Emulator.getInt(canvas, "tickDelay"));
        assertEquals(0, Emulator.readSave()[9]);

        // SELECT opens the settings again. # and four 6s make five steps right, from 0 to 5, so #
        // counts as RIGHT.
        Emulator.press(SELECT, Canvas.KEY_POUND, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        assertEquals(5, Emulator.getInts(canvas, "options")[0]);
        // DOWN moves to sound, and each SELECT toggles options[1]: 1 goes to 0, then 1, then 0.
        Emulator.press(Canvas.KEY_NUM8, SELECT);
        assertEquals(0, Emulator.getInts(canvas, "options")[1]);
        Emulator.press(SELECT);
        assertEquals(1, Emulator.getInts(canvas, "options")[1]);
        Emulator.press(SELECT);
        assertEquals(0, Emulator.getInts(canvas, "options")[1]);
        // At speed 5 the tick delay is 20 ms, and both speed and sound are in the save only now,
        // after leaving.
        Emulator.press(RIGHT_SOFT);
        assertEquals(20, Emulator.getInt(canvas, "tickDelay"));
        assertEquals(5, Emulator.readSave()[9]);
        assertEquals(0, Emulator.readSave()[10]);
        Emulator.press(RIGHT_SOFT);
        assertEquals(1, Emulator.getInt(canvas, "state"));
        // With sound turned off while running, the title shows index 3. MenuTest's start with
        // sound already off shows -1.
        assertEquals("the title music is muted", 3, Emulator.getInt(canvas, "currentSoundIndex"));
    }

    @Test
    public void resetAsksAndYesPutsTheSaveBackToItsDefaults() throws Exception {
        Emulator.startAtTitle();
        // The defaults are read before playedSave replaces the store with played figures.
        int[] defaults = Emulator.readSave();
        playedSave();
        GameCanvas canvas = Emulator.restartAtTitle();
        Emulator.press(LEFT_SOFT, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT);
        // UP from the first row wraps to the reset row, and SELECT asks for confirmation, state 4.
        Emulator.press(Canvas.KEY_NUM2, SELECT);
        assertEquals(4, Emulator.getInt(canvas, "state"));
        StartTest.assertPaintedThrough();
        // The right soft key answers no. It goes back to state 3 and leaves the played level 12 in
        // the save.
        Emulator.press(RIGHT_SOFT);
        assertEquals(3, Emulator.getInt(canvas, "state"));
        assertEquals(12, Emulator.readSave()[2]);
        // This time the left soft key answers yes. The game returns to the title, and the save
        // equals the defaults read earlier.
        Emulator.press(Canvas.KEY_NUM2, SELECT, LEFT_SOFT);
        assertEquals(1, Emulator.getInt(canvas, "state"));
        assertArrayEquals(defaults, Emulator.readSave());
        assertEquals(0, Emulator.getInts(canvas, "progress")[0]);
    }
}
