/*
 * Glyphs are one-pixel lines made from plain fills, inset by a quarter of the side on each edge so
 * that they scale with the button they sit on.
 */
package com.example.browseroverlay.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** Small button icons drawn with fills inside a size x size square at (x, y). */
@Environment(EnvType.CLIENT)
public final class Icons {
    private Icons() {
    }

    public static void minus(class_332 g, int x, int y, int size, int argb) {
        // Size 16 gives pad 4, which draws a bar from x + 4 to x + 12 on row y + 8.
        int pad = size / 4;
        g.method_25294(x + pad, y + size / 2, x + size - pad, y + size / 2 + 1, argb);
    }

    public static void plus(class_332 g, int x, int y, int size, int argb) {
        minus(g, x, y, size, argb);
        int pad = size / 4;
        g.method_25294(x + size / 2, y + pad, x + size / 2 + 1, y + size - pad, argb);
    }

    /** A square outline: the window goes back to full size. */
    public static void expand(class_332 g, int x, int y, int size, int argb) {
        // The right and bottom edges are drawn just inside c and d, so the outline stays within
        // the inset square.
        int a = x + size / 4, b = y + size / 4, c = x + size - size / 4, d = y + size - size / 4;
        g.method_25294(a, b, c, b + 1, argb);
        g.method_25294(a, d - 1, c, d, argb);
        g.method_25294(a, b, a + 1, d, argb);
        g.method_25294(c - 1, b, c, d, argb);
    }

    public static void close(class_332 g, int x, int y, int size, int argb) {
        int pad = size / 4;
        for (int i = pad; i < size - pad; i++) {
            // The second pixel mirrors the first across the centre column; size 16 gives 8 pixels
            // per diagonal.
            g.method_25294(x + i, y + i, x + i + 1, y + i + 1, argb);
            g.method_25294(x + size - 1 - i, y + i, x + size - i, y + i + 1, argb);
        }
    }
}
