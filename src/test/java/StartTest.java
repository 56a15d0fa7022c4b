/*
 * Checks that the first start loads every resource and paints its title. assertPaintedThrough,
 * used by the other tests too, judges a screen by a few pixels of an emulator paint: the bar's
 * colour at one point and at least one white pixel in the band below it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {

    @Test
    public void gameLoadsItsResourcesAndReachesThePaintedTitle() throws Exception {
        GameCanvas canvas = Emulator.startAtTitle();

        // strings is static, so it is read with a null target.
        String[] strings = (String[]) Emulator.get(null, "strings");
        for (int i = 0; i < 102; i++) {
            assertNotNull("string " + i, strings[i]);
        }
        for (String slots : new String[] {"sounds", "characterImages", "stageImages"}) {
            Object[] loaded = (Object[]) Emulator.get(canvas, slots);
            for (int i = 0; i < loaded.length; i++) {
                assertNotNull(slots + "[" + i + "]", loaded[i]);
            }
        }
        Object[] images = (Object[]) Emulator.get(canvas, "images");
        // Only the first 16 images are checked.
        for (int i = 0; i < 16; i++) {
            assertNotNull("images[" + i + "]", images[i]);
        }
        assertNotNull(Emulator.get(canvas, "bannerImage"));
        assertNotNull(Emulator.get(canvas, "titleImage"));
        assertPaintedThrough();
    }

    /**
     * The soft-key bar is the last thing paint draws, inside the try that would swallow an
     * exception from the screen above it: red, with a white label.
     */
    static void assertPaintedThrough() {
        BufferedImage screen = Emulator.paint();
        // getRGB returns the pixel as ARGB; the mask drops the alpha, so the value compares with
        // the bar's RGB colour.
        assertEquals(16718080, screen.getRGB(64, 113) & 0xffffff);
        boolean label = false;
        // The band covers x 2 to 126 and y 114 to 126, just under the point sampled above. Any
        // pure white pixel there counts as the label.
        for (int x = 2; x < 127; x++) {
            for (int y = 114; y < 127; y++) {
                label |= (screen.getRGB(x, y) & 0xffffff) == 0xffffff;
            }
        }
        assertTrue("a soft-key label is drawn", label);
    }
}
