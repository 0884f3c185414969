// Replacement for the Nokia UI API (com.nokia.mid.ui), written on MIDP 2.0 for this game; see README.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Replacement for the Nokia UI API's DirectUtils, written on MIDP 2.0 for this game.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
