/*
 * Drives the game's Midlet through a headless MicroEmulator so that JUnit tests can play it with
 * keys and inspect it. start() builds one shared emulator on the first call, then launches the
 * Midlet again and polls the display until a new GameCanvas is showing. The other start helpers
 * prepare the save record and then wait for state 1. press() blocks until the keys have been
 * handled, so a test can read fields right after it. readSave and writeSave hold 36 ints as 144
 * big-endian bytes in record 1 of "dataHulk", and fight and playStory script a player.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs the Midlet in MicroEmulator without a display (Headless, record store in memory), as the
 * tests drive it: keys go to the canvas through the emulator, and the game's fields are read back
 * by name. The emulator and its record store live as long as the test's JVM, so the Midlet can be
 * started again over the save that an earlier start left.
 */
public class Emulator {

    /**
     * Built on the first start and kept from then on. While it is null no record store can exist
     * yet, and startAtTitle relies on that.
     */
    private static Common emulator;
    /**
     * The canvas that the latest start returned. It is used to end that canvas's game thread and
     * to tell a new canvas apart from the old one.
     */
    private static GameCanvas last;

    /** Starts the Midlet (again, after an earlier start has ended) and returns its canvas. */
    public static GameCanvas start() throws Exception {
        // The property only counts if it is set before AWT starts up, so it comes before the
        // Headless object is built.
        System.setProperty("java.awt.headless", "true");
        if (emulator == null) {
            Headless headless = new Headless();
            // The Common object inside Headless is read by reflection with the access check turned
            // off, so initParams and initMIDlet can be called on it directly.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
            // The system class loader loads the Midlet, so its GameCanvas is the same class the
            // tests cast to and reflect on; without this the instanceof check below would never
            // match.
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        if (last != null) {
            // The game thread never ends by itself, where a phone ends it with its VM: the one of
            // the earlier start is ended at its next tick, which reads comboData.
            set(last, "comboData", null);
        }
        // The canvas appears asynchronously after launch, so it is polled for up to 10 s in 20 ms
        // steps.
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // There is no MIDlet access while the Midlet is still being created, so both lookups
            // may yield null and the loop simply polls again.
            DisplayAccess access = MIDletBridge.getMIDletAccess() == null ? null
                    : MIDletBridge.getMIDletAccess().getDisplayAccess();
            Displayable current = access == null ? null : access.getCurrent();
            // Comparing against last stops the canvas left showing by the previous start from
            // being taken for the new one.
            if (current instanceof GameCanvas && current != last) {
                last = (GameCanvas) current;
                return last;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the Midlet showed no GameCanvas");
    }

    /** Starts the Midlet with no save, as a new player, and waits for its title screen. */
    public static GameCanvas startAtTitle() throws Exception {
        // In MIDP, deleting a store that does not exist throws, so the store is deleted only when
        // readSave finds it.
        if (emulator != null && readSave() != null) {
            RecordStore.deleteRecordStore("dataHulk");
        }
        return restartAtTitle();
    }

    /**
     * Starts the Midlet over a new player's save with some slots changed, given as slot, value
     * pairs, as an earlier game would have left them; waits for the title screen.
     */
    public static GameCanvas startWithSave(int... slotsAndValues) throws Exception {
        // The first start lets the game write a new player's save. readSave then returns that
        // save; it would be null if the game had written nothing.
        startAtTitle();
        int[] save = readSave();
        // The arguments come as pairs. For example, startWithSave(9, 0, 2, 50) sets slot 9 to 0
        // and slot 2 to 50. An odd count runs off the end at i + 1.
        for (int i = 0; i < slotsAndValues.length; i += 2) {
            save[slotsAndValues[i]] = slotsAndValues[i + 1];
        }
        writeSave(save);
        // The game is started again so that the save it loads is the changed one.
        return restartAtTitle();
    }

    /** Starts the Midlet again over the save that is there, and waits for its title screen. */
    public static GameCanvas restartAtTitle() throws Exception {
        GameCanvas canvas = start();
        // 15 s covers resource loading on a cold start.
        waitForState(canvas, 1, 15000);
        return canvas;
    }

    /**
     * From the title, starts story mode the way a player does: the game-mode menu, Story, keys
     * through the prologue (on a new game) and the briefing pages, then waits for play.
     */
    public static void playStory(GameCanvas canvas) throws Exception {
        // The right soft key opens the game-mode menu, and select takes the item under the cursor,
        // Story.
        press(-7, -5);
        // In state 16 the right soft key is pressed, and elsewhere 5. Once state 17 appears the
        // loop stops pressing and waits, so no extra key falls into play. Forty rounds bound the
        // prologue and the briefing pages.
        for (int i = 0; i < 40 && getInt(canvas, "state") != 18; i++) {
            press(getInt(canvas, "state") == 16 ? -7 : Canvas.KEY_NUM5);
            Thread.sleep(20);
            if (getInt(canvas, "state") == 17) {
                waitForState(canvas, 18, 5000);
            }
        }
        // This fails the test when the forty rounds ended without reaching state 18.
        waitForState(canvas, 18, 5000);
    }

    /**
     * Plays the stage the way a player would: walks to the nearest enemy or dropped item, lines
     * up with it, faces it and attacks or picks it up, until the game leaves state 18, the
     * condition holds or the time runs out.
     */
    public static void fight(GameCanvas canvas, long millis) throws Exception {
        fight(canvas, millis, null);
    }

    /**
     * A check that may read game fields by reflection, which is why it may throw. fight stops as
     * soon as it holds.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void fight(GameCanvas canvas, long millis, Condition done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && getInt(canvas, "state") == 18 && (done == null || !done.holds())) {
            // The arrays are read again on every round, so a field the game has replaced is never
            // stale.
            int[] x = getInts(canvas, "unitX"), y = getInts(canvas, "unitY");
            int[] type = getInts(canvas, "unitTypes"), unitState = getInts(canvas, "unitState");
            int target = -1;
            // Slot 0 is the player, and slots 1 to 9 are candidates. Only horizontal distance
            // decides, and on a tie the lower slot is kept. Example: with the player at x 50 and
            // enemies at 80 and 30, the distances are 30 and 20, so the one at 30 is chosen.
            for (int i = 1; i < 10; i++) {
                boolean enemy = type[i] > 10 && type[i] < 40 && type[i] != 6 && unitState[i] != 97 && unitState[i] != 99 && unitState[i] != 960;
                if ((enemy || type[i] >= 40) && (target < 0 || Math.abs(x[i] - x[0]) < Math.abs(x[target] - x[0]))) {
                    target = i;
                }
            }
            // With nothing to go for, the bot idles for a tick and scans again until the time, the
            // state or the condition ends the loop.
            if (target < 0) {
                Thread.sleep(20);
                continue;
            }
            int dx = x[target] - x[0], dy = y[target] - y[0];
            boolean facingRight = getInts(canvas, "facing")[0] == 1;
            int toward = dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
            if (type[target] >= 40 && Math.abs(dx) <= 9 && Math.abs(dy) <= 5) {
                // 5 picks up only while the player stands or walks, and the pick-up takes two
                // ticks; a press before then would be an attack.
                if (unitState[0] >= 10 && unitState[0] <= 13) {
                    press(Canvas.KEY_NUM5);
                }
                Thread.sleep(200);
            } else if (type[target] >= 40) {
                // An item out of reach is approached horizontally first, then vertically. y grows
                // downward, so a target above (dy < 0) needs 2.
                press(Math.abs(dx) > 9 ? toward : dy < 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
            } else if (Math.abs(dy) > 4) {
                press(dy < 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
            } else if (Math.abs(dx) > 22 || (dx > 0) != facingRight) {
                press(toward);
            } else {
                press(Canvas.KEY_NUM5);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game's state is the one wanted, and fails after the timeout. */
    public static void waitForState(GameCanvas canvas, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The wait ends only in the wanted state with busy false, not merely on the state
            // number.
            if (getInt(canvas, "state") == state && !getBoolean(canvas, "busy")) {
                return;
            }
            Thread.sleep(10);
        }
        // The message names the state actually reached, which is where the game got stuck.
        throw new AssertionError("state " + getInt(canvas, "state") + ", expected " + state);
    }

    /** Presses and releases keys, and waits until the emulator has handed each to the canvas. */
    public static void press(int... keyCodes) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int keyCode : keyCodes) {
            // Press and release follow at once, so every key is a single tap and no key is ever
            // held.
            access.keyPressed(keyCode);
            access.keyReleased(keyCode);
            final CountDownLatch handled = new CountDownLatch(1);
            // The runnable waits in the display's serial queue behind the key events, so the latch
            // opening means the canvas has seen them.
            access.getDisplay().callSerially(new Runnable() {
                public void run() {
                    handled.countDown();
                }
            });
            // await returns false after 5 s and that result is ignored, so a stalled queue only
            // delays the test; it does not fail it.
            handled.await(5, TimeUnit.SECONDS);
        }
    }

    /** Paints the current screen the way the emulator does, onto an image of the device's size. */
    public static BufferedImage paint() {
        // The cast holds because the device was built as a J2SEDevice in initParams.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage image = new BufferedImage(display.getFullWidth(), display.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        display.paintDisplayable(image.getGraphics(), 0, 0, image.getWidth(), image.getHeight());
        return image;
    }

    /** The 36 ints of the save record, or null when there is none. */
    public static int[] readSave() throws Exception {
        // MIDP's listRecordStores returns null when there are no stores at all, hence both checks.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null || !Arrays.asList(stores).contains("dataHulk")) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore("dataHulk", false);
        // Record 1 is the one writeSave adds to an empty store, since MIDP record ids start at 1.
        // The record must be at least 144 bytes, or the decoding below runs off its end.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        int[] slots = new int[36];
        for (int i = 0; i < 36; i++) {
            // Big-endian decoding. The & 0xff stops sign extension. Example: the bytes 00 00 01 2C
            // decode to 300.
            slots[i] = (data[4 * i] & 0xff) << 24 | (data[4 * i + 1] & 0xff) << 16 | (data[4 * i + 2] & 0xff) << 8 | (data[4 * i + 3] & 0xff);
        }
        return slots;
    }

    /** Writes the save record, as a player's earlier game would have left it. */
    public static void writeSave(int[] slots) throws Exception {
        byte[] data = new byte[144];
        for (int i = 0; i < 36; i++) {
            for (int b = 0; b < 4; b++) {
                // The inverse of readSave: b = 0 takes bits 24 to 31. 300 becomes 00 00 01 2C, and
                // negative values round-trip because the cast keeps the low 8 bits.
                data[4 * i + b] = (byte) (slots[i] >> (24 - 8 * b));
            }
        }
        RecordStore store = RecordStore.openRecordStore("dataHulk", true);
        // A new store gets the record added, which gives it id 1. Otherwise record 1 is
        // overwritten.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, 144);
        } else {
            store.setRecord(1, data, 0, 144);
        }
        store.closeRecordStore();
    }

    public static Object get(Object target, String name) throws Exception {
        // The field is always looked up on GameCanvas, whatever the target's class.
        // getDeclaredField does not see inherited fields, and a null target reads a static field.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static int getInt(Object target, String name) throws Exception {
        // Field.get boxes an int field as Integer. Any other field type throws ClassCastException
        // here.
        return ((Integer) get(target, name)).intValue();
    }

    public static int[] getInts(Object target, String name) throws Exception {
        // The game's own array comes back, not a copy. Tests read it later to watch it change, or
        // write into it.
        return (int[]) get(target, name);
    }

    public static boolean getBoolean(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }
}
