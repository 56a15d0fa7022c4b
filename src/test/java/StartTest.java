import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void gamePassesLogoAndLoadingAndReachesTitle() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitForState(canvas, 1, 15000);
        assertEquals(1, Emulator.getInt(canvas, "state"));
    }
}
