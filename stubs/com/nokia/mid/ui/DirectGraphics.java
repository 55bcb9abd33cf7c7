/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectGraphics, with the one member the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    void setARGBColor(int argb);
}
