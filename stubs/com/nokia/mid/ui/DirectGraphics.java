/*
 * Stand-in for the Nokia UI API's DirectGraphics (device API, not served by any registry). Only
 * fillTriangle is called; it draws for real on the wrapped MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** argbColor is 0xAARRGGBB; a fully transparent colour draws nothing. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        if ((argbColor >>> 24) == 0) {
            return;
        }
        int old = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }
}
