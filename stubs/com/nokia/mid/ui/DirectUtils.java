/*
 * Stand-in for the Nokia UI API's DirectUtils, which the emulator lacks. The game asks for the
 * direct graphics of a Graphics but draws through the Graphics itself, so that is what is handed
 * back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static Graphics getDirectGraphics(Graphics g) {
        return g;
    }
}
