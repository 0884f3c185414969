// Replacement for the Nokia UI API (com.nokia.mid.ui), written on MIDP 2.0 for this game; see README.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Replacement for the Nokia UI API's FullCanvas, written on MIDP 2.0 for this game: a Canvas that
 * covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
