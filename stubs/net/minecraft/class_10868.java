// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.textures.GpuTexture;

/** An OpenGL texture: registered under its id so that GlStateManager can upload into it. */
public final class class_10868 extends GpuTexture {
    private final int id;

    public class_10868(int width, int height) {
        super(width, height);
        id = GlStateManager.register(this);
    }

    public int method_68427() { return id; }

    @Override
    public void close() { GlStateManager.unregister(id); }
}
