package com.example.browseroverlay.client;

import com.example.browseroverlay.client.browser.BrowserEngine;
import com.example.browseroverlay.client.config.OverlayConfig;
import com.example.browseroverlay.client.gui.OverlayScreen;
import com.example.browseroverlay.client.gui.PictureInPictureManager;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/** The client entry point: reads the config, registers the PiP hooks and the tick handler. */
@Environment(EnvType.CLIENT)
public final class BrowserOverlayClient implements ClientModInitializer {
    private static OverlayConfig config = new OverlayConfig();

    // Edge-trigger bookkeeping for the open key, as for the PiP resize keys.
    private boolean openWasDown;

    public static OverlayConfig getConfig() {
        return config;
    }

    @Override
    public void onInitializeClient() {
        config = OverlayConfig.load(Path.of("config", "browseroverlay.json"));
        PictureInPictureManager.get().registerHooks();
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
    }

    private void onEndTick(class_310 client) {
        BrowserEngine.get().suspendIdleTabs(BrowserEngine.IDLE_SUSPEND_MILLIS);
        // B opens the overlay only during play: with a screen open, B is typed into it.
        if (client.field_1755 != null || client.method_22683() == null) {
            return;
        }
        boolean down = GLFW.glfwGetKey(client.method_22683().method_4490(), GLFW.GLFW_KEY_B) == GLFW.GLFW_PRESS;
        if (down && !openWasDown) {
            client.method_1507(new OverlayScreen());
        }
        openWasDown = down;
    }
}
