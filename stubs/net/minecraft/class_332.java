// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** The draw context: it draws in software onto the frame's image. */
public final class class_332 {
    private final BufferedImage frame;
    private final Graphics2D g;

    public class_332(BufferedImage frame) {
        this.frame = frame;
        g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public int method_51421() { return frame.getWidth(); }

    public int method_51443() { return frame.getHeight(); }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_51433(class_327 font, String text, int x, int y, int argb, boolean shadow) {
        g.setFont(class_327.FONT);
        if (shadow) {
            g.setColor(new Color((argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2, true));
            g.drawString(text, x + 1, y + 1 + font.ascent());
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + font.ascent());
    }

    /** Private in the game; the mod's access widener opens it. Draws the texture's u/v region, its alpha from argb. */
    public void method_70847(RenderPipeline pipeline, GpuTextureView view, int x1, int y1, int x2, int y2,
                             float u1, float u2, float v1, float v2, int argb) {
        BufferedImage src = view.texture().image;
        int w = src.getWidth(), h = src.getHeight();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (argb >>> 24) / 255f));
        g.drawImage(src, x1, y1, x2, y2, Math.round(u1 * w), Math.round(v1 * h), Math.round(u2 * w), Math.round(v2 * h), null);
        g.setComposite(AlphaComposite.SrcOver);
    }
}
