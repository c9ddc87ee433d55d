// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/** The game font, drawn with a Java2D font of the same line height. */
public final class class_327 {
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private static final FontMetrics METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);

    public final int field_2000 = 9;

    public int method_1727(String text) { return METRICS.stringWidth(text); }

    int ascent() { return METRICS.getAscent() - 1; }
}
