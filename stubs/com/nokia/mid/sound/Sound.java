/*
 * Stand-in for the Nokia sound API's Sound (device API, not served by any registry). The emulator
 * has no Nokia tone player, so a Sound plays silently.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    /**
     * Ignored here; Nokia's sets the volume.
     */
    public void setGain(int gain) {
    }
}
