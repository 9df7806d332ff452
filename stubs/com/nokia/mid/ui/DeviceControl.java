/*
 * Stand-in for the Nokia UI API's DeviceControl (device API, not served by any registry).
 * The emulator has no backlight and no vibrator, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
