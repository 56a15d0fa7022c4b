// Stand-in for the Nokia sound API's Sound, the phone's speaker: it makes no sound.
package com.nokia.mid.sound;

public class Sound {
    /**
     * Data and type are discarded, so nothing is kept to play.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
