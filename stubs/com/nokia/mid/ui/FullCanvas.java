// Stand-in for the Nokia UI API's FullCanvas (the handset's full-screen Canvas), written for
// running the game in MicroEmulator: only the members the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;

    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }

    /** The soft keys have no game action; the centre key is FIRE. */
    public int getGameAction(int keyCode) {
        if (keyCode == KEY_SOFTKEY3) {
            return FIRE;
        }
        if (keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2) {
            return 0;
        }
        return super.getGameAction(keyCode);
    }
}
