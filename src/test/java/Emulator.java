import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the Midlet in MicroEmulator without a display, as the tests drive it: keys go to the
 * canvas through the emulator, and the game's fields are read back by name.
 */
public class Emulator {

    public static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            DisplayAccess access = MIDletBridge.getMIDletAccess() == null ? null
                    : MIDletBridge.getMIDletAccess().getDisplayAccess();
            Displayable current = access == null ? null : access.getCurrent();
            if (current instanceof GameCanvas) {
                return (GameCanvas) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the Midlet showed no GameCanvas");
    }

    /** Waits until the game's state is the one wanted, and fails after the timeout. */
    public static void waitForState(GameCanvas canvas, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(canvas, "state") == state && !getBoolean(canvas, "busy")) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("state " + getInt(canvas, "state") + ", expected " + state);
    }

    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(50);
    }

    /** Paints the current screen the way the emulator does, onto an image of the device's size. */
    public static BufferedImage paint() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage image = new BufferedImage(display.getFullWidth(), display.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        display.paintDisplayable(image.getGraphics(), 0, 0, image.getWidth(), image.getHeight());
        return image;
    }

    public static Object get(Object target, String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    public static boolean getBoolean(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }
}
