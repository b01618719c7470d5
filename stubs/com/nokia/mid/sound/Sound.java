// Stand-in for the phone's Nokia UI API tone player, which no registry serves: it keeps the tune
// and whether it plays, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public final byte[] data;
    public final int type;
    public boolean playing;
    public int loop;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    // loop 0 repeats until stopped.
    public void play(int loop) {
        this.loop = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
