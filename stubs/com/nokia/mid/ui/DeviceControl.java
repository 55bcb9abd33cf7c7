/*
 * Stand-in for the phone's com.nokia.mid.ui.DeviceControl: this machine has no backlight, so the
 * call does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
