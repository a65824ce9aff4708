/*
 * Stand-in for the Alcatel handset's CanvasPlus API, which the emulator lacks.
 * It is a plain MIDP Canvas: the handset's soft key codes (-21, -22) come from
 * the emulator device in stubs/alcatel/device.xml.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
