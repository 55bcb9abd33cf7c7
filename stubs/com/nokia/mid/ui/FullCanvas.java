/*
 * Stand-in for the phone's com.nokia.mid.ui.FullCanvas, for running on MicroEmulator: a Canvas
 * in MIDP 2.0 full-screen mode, so it covers the whole screen and the soft keys reach keyPressed
 * and keyReleased as raw key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
