// Stand-in for the Nokia sound API's Sound, the phone's speaker: it keeps the tune and how many
// plays are left, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private int playsLeft = 0;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        playsLeft = loop;
    }

    public void stop() {
        playsLeft = 0;
    }
}
