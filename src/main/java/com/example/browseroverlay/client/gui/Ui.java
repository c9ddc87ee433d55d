package com.example.browseroverlay.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Hit boxes, text fitting and tooltips shared by the overlay and the PiP windows. */
@Environment(EnvType.CLIENT)
public final class Ui {
    // Tooltips are queued while widgets draw and flushed last, so they end up above everything.
    private static final List<Tooltip> TOOLTIPS = new ArrayList<>();

    private record Tooltip(int x, int y, String text) {}

    public record Box(int x, int y, int w, int h) {
        public boolean contains(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        public int cx() {
            return x + w / 2;
        }
    }

    private Ui() {
    }

    /** Cuts the text to fit maxWidth pixels of the game font, marking the cut with "...". */
    public static String ellipsize(String text, int maxWidth) {
        class_327 font = class_310.method_1551().field_1772;
        if (font.method_1727(text) <= maxWidth) return text;
        int end = text.length();
        while (end > 0 && font.method_1727(text.substring(0, end) + "...") > maxWidth) end--;
        return text.substring(0, end) + "...";
    }

    /** x is the centre of the anchor, y its top. */
    public static void queueTooltip(int x, int y, String text) {
        TOOLTIPS.add(new Tooltip(x, y, text));
    }

    /** Draws the queued tooltips above their anchors, kept on screen, and empties the queue. */
    public static void flushTooltips(class_332 g, int screenW, int screenH) {
        class_327 font = class_310.method_1551().field_1772;
        for (Tooltip tip : TOOLTIPS) {
            int w = font.method_1727(tip.text()) + 8;
            int h = font.field_2000 + 6;
            int x = Math.max(0, Math.min(tip.x() - w / 2, screenW - w));
            int y = Math.max(0, Math.min(tip.y() - h - 2, screenH - h));
            Draw.fillRounded(g, x, y, x + w, y + h, 3, 0xF0101216);
            g.method_51433(font, tip.text(), x + 4, y + 3, 0xFFF4F5F7, false);
        }
        TOOLTIPS.clear();
    }
}
