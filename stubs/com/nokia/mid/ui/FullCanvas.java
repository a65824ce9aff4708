/*
 * Stand-in for the Nokia UI API's FullCanvas, which the emulator lacks: a Canvas that takes the
 * whole screen, done here with the MIDP 2.0 full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
