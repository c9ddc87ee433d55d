package com.example.browseroverlay.client.browser;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10868;
import net.minecraft.class_310;

import org.cef.browser.HeadlessOsrBrowser;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives off-screen Chromium pixel payloads (BGRA) and uploads them into a
 * Minecraft-managed OpenGL texture that the HUD can sample.
 *
 * <p>The pixels passed to {@link #onFrame} are copied into a direct off-heap
 * {@link ByteBuffer} right away; the actual GPU upload is deferred to the
 * render thread via {@link #textureView()}.</p>
 */
@Environment(EnvType.CLIENT)
public final class CefTextureBridge implements HeadlessOsrBrowser.FrameSink {

    private static final Logger LOGGER = LoggerFactory.getLogger("BrowserOverlay/Texture");

    private volatile int width;
    private volatile int height;

    /** Latest received frame, copied to direct memory. Cef thread writes it,
     *  render thread consumes it, each holding this object's lock, so a frame is
     *  never freed while it is being uploaded. */
    private volatile ByteBuffer latestFrame;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile boolean framePending;

    /** GPU-side resources, touched only on the render thread. */
    private GpuTexture texture;
    private GpuTextureView view;
    private int allocatedWidth = -1;
    private int allocatedHeight = -1;

    private HeadlessOsrBrowser owner;

    public CefTextureBridge(int width, int height) {
        // Sizes are clamped to at least 1 here and in resize, so a zero or negative size never
        // reaches the surface.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    void attach(HeadlessOsrBrowser browser) {
        this.owner = browser;
    }

    public void resize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // Before attach, the new size is only stored and nothing is pushed to a browser.
        if (owner != null) owner.setSurfaceSize(this.width, this.height);
    }

    public int surfaceWidth() { return width; }
    public int surfaceHeight() { return height; }

    /* ------------------------------------------------------------------ */
    /* FrameSink                                                           */
    /* ------------------------------------------------------------------ */

    @Override
    public synchronized void onFrame(ByteBuffer pixels, int w, int h) {
        // Frames are tightly packed at 4 bytes per pixel, so 1280x720 gives 3,686,400 bytes.
        // pixels must hold at least that many bytes from index 0, or limit() throws. The memAlloc
        // copy is off-heap and must be released with memFree, which happens on replacement below
        // or in disposeNow.
        int byteCount = w * h * 4;
        ByteBuffer holder = MemoryUtil.memAlloc(byteCount);
        int savedPosition = pixels.position();
        // Reads start at index 0 whatever the caller's position is. Afterwards the position is
        // restored and the limit is set to capacity.
        pixels.position(0).limit(byteCount);
        holder.put(pixels);
        holder.flip();
        pixels.limit(pixels.capacity()).position(savedPosition);

        // Replace the pending frame; a previous one the render thread hasn't
        // consumed yet is freed instead of leaked.
        ByteBuffer previous = this.latestFrame;
        this.latestFrame = holder;
        this.frameWidth = w;
        this.frameHeight = h;
        this.framePending = true;
        if (previous != null) MemoryUtil.memFree(previous);
    }

    /* ------------------------------------------------------------------ */
    /* Render thread                                                       */
    /* ------------------------------------------------------------------ */

    /** Returns the current GPU texture view, uploading the pending CPU frame
     *  on the render thread if needed. Off the render thread it returns
     *  whatever is cached. */
    public synchronized GpuTextureView textureView() {
        if (!RenderSystem.isOnRenderThread()) return view;
        if (framePending && latestFrame != null) {
            // The flag is cleared before uploading, so a frame that fails to upload is not retried
            // on every call. The uploaded buffer stays in latestFrame until a newer frame or
            // disposeNow frees it.
            framePending = false;
            try {
                uploadToGpu(latestFrame, frameWidth, frameHeight);
            } catch (Throwable t) {
                LOGGER.error("Failed to upload browser frame to GPU texture", t);
            }
        }
        return view;
    }

    private void uploadToGpu(ByteBuffer bgraPixels, int w, int h) {
        // The texture is recreated only when the frame size changes; same-size frames reuse it
        // through a sub-image upload.
        if (texture == null || allocatedWidth != w || allocatedHeight != h) {
            reallocateTexture(w, h);
        }
        int glTextureId = ((class_10868) texture).method_68427();
        com.mojang.blaze3d.opengl.GlStateManager._bindTexture(glTextureId);
        // A row length equal to the width tells GL the rows are tightly packed, zero skips start
        // reading at the buffer's beginning, and 4-byte alignment matches the 4-byte pixels.
        com.mojang.blaze3d.opengl.GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, w);
        com.mojang.blaze3d.opengl.GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        com.mojang.blaze3d.opengl.GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        com.mojang.blaze3d.opengl.GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        // BGRA source data goes into an RGBA8 texture, and GL reorders the channels during the
        // upload.
        com.mojang.blaze3d.opengl.GlStateManager._texSubImage2D(
                GL11.GL_TEXTURE_2D, 0, 0, 0, w, h,
                GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, bgraPixels);
    }

    private void reallocateTexture(int w, int h) {
        // The view is closed before the texture it was created from.
        if (view != null) view.close();
        if (texture != null) texture.close();

        texture = RenderSystem.getDevice().createTexture(
                "overcast-browser-surface",
                7 /* usage flags */,
                TextureFormat.RGBA8,
                w,
                h,
                1,
                1);
        view = RenderSystem.getDevice().createTextureView(texture);
        allocatedWidth = w;
        allocatedHeight = h;
    }

    public boolean hasFrame() { return view != null; }

    public void dispose() {
        // Free the GL resources on the render thread; dispatch to it if we're
        // called from elsewhere.
        if (class_310.method_1551() != null && !RenderSystem.isOnRenderThread()) {
            class_310.method_1551().execute(this::disposeNow);
        } else {
            disposeNow();
        }
    }

    private synchronized void disposeNow() {
        try {
            if (view != null) view.close();
            if (texture != null) texture.close();
        } catch (Throwable ignored) {
            // Failures while releasing the GPU handles are ignored.
        } finally {
            // This runs even if closing fails, so the fields are always reset and the pending
            // off-heap frame is always freed.
            texture = null;
            view = null;
            allocatedWidth = -1;
            allocatedHeight = -1;
            ByteBuffer pending = latestFrame;
            latestFrame = null;
            if (pending != null) MemoryUtil.memFree(pending);
        }
    }
}
