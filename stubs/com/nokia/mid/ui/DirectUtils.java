/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectUtils on MicroEmulator. Its mutable images are
 * opaque and white, so createImage gives one an ARGB pixel buffer, and the colour that
 * setARGBColor sets keeps its alpha. Both reach MicroEmulator's Swing objects by reflection, as
 * the game's classes are loaded apart from the emulator's.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels.setRGB(x, y, argb);
            }
        }
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                try {
                    Graphics2D awt = (Graphics2D) graphics.getClass().getMethod("getGraphics").invoke(graphics);
                    awt.setColor(new Color(argb, true));
                } catch (Exception e) {
                    throw new RuntimeException(e.toString());
                }
            }
        };
    }
}
