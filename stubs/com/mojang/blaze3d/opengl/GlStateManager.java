// Stand-in for the game's GlStateManager: textures are images in memory, and an upload copies the
// pixels into the bound one.
package com.mojang.blaze3d.opengl;

import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_10868;

public final class GlStateManager {
    private static final Map<Integer, class_10868> TEXTURES = new HashMap<>();
    private static int nextId = 1;
    private static class_10868 bound;

    public static synchronized int register(class_10868 texture) {
        TEXTURES.put(nextId, texture);
        return nextId++;
    }

    public static synchronized void unregister(int id) { TEXTURES.remove(id); }

    public static synchronized void _bindTexture(int id) { bound = TEXTURES.get(id); }

    public static void _pixelStore(int name, int value) {
        // Uploads here always read tightly packed rows from the buffer's start.
    }

    /** Only GL_BGRA / GL_UNSIGNED_BYTE uploads are made: little-endian BGRA bytes read as ARGB ints. */
    public static void _texSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
        int[] dst = ((DataBufferInt) bound.image.getRaster().getDataBuffer()).getData();
        IntBuffer src = pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int stride = bound.image.getWidth();
        for (int row = 0; row < height; row++) src.get(row * width, dst, (y + row) * stride + x, width);
    }
}
