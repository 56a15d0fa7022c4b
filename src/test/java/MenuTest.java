/*
 * Each test starts at the title from a new save, presses keys and checks the game's fields at
 * once. That works because Emulator.press returns only after the canvas has handled the keys.
 * Screens that are reached are also checked with StartTest.assertPaintedThrough. The last two
 * tests hide the canvas behind a Form and show it again to see how the game answers being shown
 * anew.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The title, the main menu and the screens it opens, played with the keys. */
public class MenuTest {
    /**
     * Soft-key and select codes as the emulated device sends them to the canvas. They are negative
     * and are not Canvas constants.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;

    @Test
    public void titleStartsItsMusicAndItsSoftKeysOpenTheMenus() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        // The new save has sound on, so the title starts sound 4.
        assertEquals(4, Emulator.getInt(canvas, "currentSoundIndex"));
        Emulator.press(LEFT_SOFT);
        assertEquals(2, Emulator.getInt(canvas, "state"));
        Emulator.press(RIGHT_SOFT);
        // The right soft key takes state 2 back to 1, and from the title it opens state 6, the
        // game-mode menu that playStory opens with the same key.
        assertEquals(1, Emulator.getInt(canvas, "state"));
        Emulator.press(RIGHT_SOFT);
        assertEquals(6, Emulator.getInt(canvas, "state"));
    }

    @Test
    public void titleMusicStaysOffWhileSoundIsOff() throws Exception {
        Emulator.startAtTitle();
        int[] save = Emulator.readSave();
        // Slot 10 at 0 means sound off. The save is read only at start, hence the restart; -1
        // means nothing is playing.
        save[10] = 0;
        Emulator.writeSave(save);
        GameCanvas canvas = Emulator.restartAtTitle();
        assertEquals(-1, Emulator.getInt(canvas, "currentSoundIndex"));
    }

    @Test
    public void mainMenuCursorWrapsAndOpensTheChosenItem() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        // The cursor starts on item 0, so wrapping to 5 shows that there are six items, 0 to 5.
        Emulator.press(LEFT_SOFT, Canvas.KEY_NUM2);
        assertEquals("UP at the first item wraps to the last", 5, Emulator.getInt(canvas, "mainMenuIndex"));
        Emulator.press(Canvas.KEY_NUM8);
        assertEquals(0, Emulator.getInt(canvas, "mainMenuIndex"));
        // Four DOWNs take the cursor from 0 to 4, and 5 chooses that item, like select.
        Emulator.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals("item 4 is About", 9, Emulator.getInt(canvas, "state"));
        StartTest.assertPaintedThrough();
        Emulator.press(SELECT);
        assertEquals(2, Emulator.getInt(canvas, "state"));
        // With the cursor still on item 4, the left soft key opens About again from the main menu.
        Emulator.press(LEFT_SOFT);
        assertEquals(9, Emulator.getInt(canvas, "state"));
        Emulator.press(RIGHT_SOFT);
        assertEquals(2, Emulator.getInt(canvas, "state"));
        // Three UPs from item 4 land on item 1.
        Emulator.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, SELECT);
        assertEquals("item 1 is Help", 5, Emulator.getInt(canvas, "state"));
    }

    @Test
    public void helpPagesStopAtBothEndsAndReturnWhereOpened() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        // A new start puts the cursor on item 0, and one DOWN moves it to Help.
        Emulator.press(LEFT_SOFT, Canvas.KEY_NUM8, SELECT);
        assertEquals(5, Emulator.getInt(canvas, "state"));
        // * counts as LEFT on the help pages.
        Emulator.press(Canvas.KEY_STAR);
        assertEquals("LEFT on the first page stays there", 0, Emulator.getInt(canvas, "helpPage"));
        for (int page = 1; page <= 5; page++) {
            // Odd pages are reached with 6 and even pages with #, so both RIGHT keys are tried
            // across the six pages 0 to 5.
            Emulator.press(page % 2 == 0 ? Canvas.KEY_POUND : Canvas.KEY_NUM6);
            assertEquals(page, Emulator.getInt(canvas, "helpPage"));
            StartTest.assertPaintedThrough();
        }
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals("RIGHT on the last page stays there", 5, Emulator.getInt(canvas, "helpPage"));
        Emulator.press(Canvas.KEY_NUM4);
        assertEquals(4, Emulator.getInt(canvas, "helpPage"));
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(2, Emulator.getInt(canvas, "state"));
        // The cursor is still on Help, so SELECT opens it again and the right soft key returns
        // from it to state 2.
        Emulator.press(SELECT, RIGHT_SOFT);
        assertEquals(2, Emulator.getInt(canvas, "state"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        // UP from item 0 wraps to item 5, the one that ends the Midlet.
        Emulator.press(LEFT_SOFT, Canvas.KEY_NUM2, SELECT);
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
        assertNotSame(canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }

    @Test
    public void shownAgainTheTitleGoesToTheMainMenu() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Showing another Displayable hides the canvas, and showing the canvas again calls its
        // showNotify. From the title the game then moves on to state 2.
        access.setCurrent(new Form("call"));
        access.setCurrent(canvas);
        Emulator.waitForState(canvas, 2, 2000);
    }

    @Test
    public void shownAgainDuringPlayTheGamePauses() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();
        Emulator.playStory(canvas);
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.setCurrent(new Form("call"));
        access.setCurrent(canvas);
        // Shown again during play, the game goes to state 21, the state the left soft key opens in
        // play.
        Emulator.waitForState(canvas, 21, 2000);
        StartTest.assertPaintedThrough();
    }
}
