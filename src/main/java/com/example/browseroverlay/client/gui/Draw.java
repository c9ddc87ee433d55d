package com.example.browseroverlay.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** Rounded shapes built from the draw context's plain fills, one row per corner line. */
@Environment(EnvType.CLIENT)
public final class Draw {
    private Draw() {
    }

    public static void fillRounded(class_332 g, int x1, int y1, int x2, int y2, int radius, int argb) {
        fill(g, x1, y1, x2, y2, radius, true, argb);
    }

    /** Rounded at the top only, for title bars that sit on a body. */
    public static void fillRoundedTop(class_332 g, int x1, int y1, int x2, int y2, int radius, int argb) {
        fill(g, x1, y1, x2, y2, radius, false, argb);
    }

    /** Paints over what lies outside the rounded bottom corners, so that square content looks rounded. */
    public static void maskBottomCorners(class_332 g, int x1, int y1, int x2, int y2, int radius, int argb) {
        int r = clampRadius(x1, y1, x2, y2, radius);
        for (int row = 0; row < r; row++) {
            int in = inset(r, row);
            g.method_25294(x1, y2 - row - 1, x1 + in, y2 - row, argb);
            g.method_25294(x2 - in, y2 - row - 1, x2, y2 - row, argb);
        }
    }

    private static void fill(class_332 g, int x1, int y1, int x2, int y2, int radius, boolean roundBottom, int argb) {
        int r = clampRadius(x1, y1, x2, y2, radius);
        for (int row = 0; row < r; row++) {
            int in = inset(r, row);
            g.method_25294(x1 + in, y1 + row, x2 - in, y1 + row + 1, argb);
            if (roundBottom) g.method_25294(x1 + in, y2 - row - 1, x2 - in, y2 - row, argb);
        }
        g.method_25294(x1, y1 + r, x2, roundBottom ? y2 - r : y2, argb);
    }

    private static int clampRadius(int x1, int y1, int x2, int y2, int radius) {
        return Math.max(0, Math.min(radius, Math.min((x2 - x1) / 2, (y2 - y1) / 2)));
    }

    /** How far row (0 = the outermost) of a corner of radius r stands in from the edge. */
    private static int inset(int r, int row) {
        double dy = r - row - 0.5;
        return r - (int) Math.round(Math.sqrt(r * r - dy * dy));
    }
}
