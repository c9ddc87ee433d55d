// Stand-in for the game's GPU texture: the pixels live in memory, as an image the draw context draws.
package com.mojang.blaze3d.textures;

import java.awt.image.BufferedImage;

public abstract class GpuTexture implements AutoCloseable {
    public final BufferedImage image;

    protected GpuTexture(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public void close() {
    }
}
