// Stand-in for the game's GPU device: it makes in-memory textures.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import net.minecraft.class_10868;

public final class GpuDevice {
    /**
     * Format, depth and mips ignored; the game honours them.
     */
    public GpuTexture createTexture(String label, int usage, TextureFormat format, int width, int height, int depth, int mips) {
        return new class_10868(width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }
}
