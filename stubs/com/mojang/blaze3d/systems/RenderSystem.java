// Stand-in for the game's RenderSystem: the render thread and the device.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static Thread renderThread;

    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static GpuDevice getDevice() { return DEVICE; }
}
