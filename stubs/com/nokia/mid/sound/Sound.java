// Stand-in for the phone's Nokia UI API tone player, which no registry serves: it keeps the tune
// and whether it plays, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public final byte[] data;
    public boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
