package com.example.browseroverlay.client.gui;

import com.example.browseroverlay.client.BrowserOverlayClient;
import com.example.browseroverlay.client.browser.BrowserTab;
import com.example.browseroverlay.client.config.OverlayConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Owns the set of active {@link PictureInPictureWindow}s, draws them every frame,
 * routes input to them top-down, and remembers which window last had keyboard focus.
 */
@Environment(EnvType.CLIENT)
public final class PictureInPictureManager {
    private static final PictureInPictureManager INSTANCE = new PictureInPictureManager();
    private static final class_2960 HUD_ELEMENT_ID = class_2960.method_60655("browseroverlay", "pip");

    private final List<PictureInPictureWindow> windows = new ArrayList<>();
    // Tabs that PiP asked to restore, waiting to be drained.
    private final List<BrowserTab> pendingRestore = new ArrayList<>();
    private PictureInPictureWindow focusedWindow;

    // Edge-trigger bookkeeping for keyboard shortcuts polled during the world tick,
    // so holding a key doesn't fire repeatedly at client-tick rate.
    private boolean growWasDown;
    private boolean shrinkWasDown;

    public static PictureInPictureManager get() {
        return INSTANCE;
    }

    private PictureInPictureManager() {
    }

    /**
     * Registers render + input hooks. PiP is visible and interactive over:
     *  - the in-game HUD (no screen), via {@link HudElementRegistry};
     *  - other screens (inventory, chests, settings...), via {@link ScreenEvents};
     *  - gameplay, via a tick-time key poll for resize shortcuts.
     */
    public void registerHooks() {
        // The HUD has no cursor, so -1,-1 is passed as the mouse position. It lies left of every
        // window because clampToScreen keeps x at 0 or more, so no button shows hover.
        HudElementRegistry.addLast(HUD_ELEMENT_ID, (guiGraphics, deltaTracker) -> render(guiGraphics, -1, -1));

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof OverlayScreen) {
                // OverlayScreen is skipped here; these hooks are only added to other screens.
                return;
            }
            ScreenEvents.afterRender(screen).register((scr, guiGraphics, mouseX, mouseY, delta) -> {
                render(guiGraphics, mouseX, mouseY);
                // PiP runs after the screen's own render(), so flush tooltips queued this
                // frame via Ui.queueTooltip now, while they can still draw on top.
                Ui.flushTooltips(guiGraphics, guiGraphics.method_51421(), guiGraphics.method_51443());
            });
            ScreenMouseEvents.allowMouseClick(screen)
                    .register((scr, event) -> !mouseClicked(event, false));
            ScreenMouseEvents.allowMouseRelease(screen)
                    .register((scr, event) -> !mouseReleased(event));
            ScreenMouseEvents.allowMouseDrag(screen)
                    .register((scr, event, dragX, dragY) -> !mouseDragged(event));
        });

        ClientTickEvents.END_CLIENT_TICK.register(this::pollGameplayResizeKeys);
    }

    /**
     * Ctrl+=/Ctrl+- grow/shrink the focused PiP while no screen is open,
     * by polling the raw GLFW key state.
     */
    private void pollGameplayResizeKeys(class_310 client) {
        if (client.field_1755 != null || client.method_22683() == null) {
            return;
        }
        // Closed windows are pruned before the empty check, so the fallback in resizeTargetPip
        // never indexes an empty list or picks a closed window.
        windows.removeIf(PictureInPictureWindow::isClosed);
        if (windows.isEmpty()) {
            // Both edge flags are cleared while no window exists, so the next press works as soon
            // as one does.
            shrinkWasDown = false;
            growWasDown = false;
            return;
        }
        long handle = client.method_22683().method_4490();
        boolean ctrl = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        boolean grow = ctrl && (GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_EQUAL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_KP_ADD) == GLFW.GLFW_PRESS);
        boolean shrink = ctrl && (GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_MINUS) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_KP_SUBTRACT) == GLFW.GLFW_PRESS);
        // A resize fires only on the up-to-down transition, so holding Ctrl+= resizes once per
        // press, not once per tick.
        if (grow && !growWasDown) {
            resizeTargetPip(PictureInPictureWindow.RESIZE_STEP);
        }
        if (shrink && !shrinkWasDown) {
            // The shrink factor is 1/1.2 ≈ 0.833, the inverse of grow. Grow then shrink returns
            // roughly to the old size, apart from rounding and the minimum-size clamps.
            resizeTargetPip(1f / PictureInPictureWindow.RESIZE_STEP);
        }
        growWasDown = grow;
        shrinkWasDown = shrink;
    }

    /** Grow/shrink the focused PiP (falling back to the most recently opened) by factor. */
    private void resizeTargetPip(float factor) {
        // The fallback takes the last list entry, which is the newest window because shrinkToPip
        // appends. It relies on the caller having pruned closed windows and returned early on an
        // empty list.
        PictureInPictureWindow target = (focusedWindow != null && !focusedWindow.isClosed())
                ? focusedWindow : windows.get(windows.size() - 1);
        target.resizeBy(factor);
    }

    public void render(class_332 guiGraphics, int mouseX, int mouseY) {
        // Pruning happens every frame. A closed focused window also drops focus here, so keys stop
        // going to it.
        windows.removeIf(PictureInPictureWindow::isClosed);
        if (focusedWindow != null && focusedWindow.isClosed()) focusedWindow = null;
        for (PictureInPictureWindow w : windows) {
            w.renderHud(guiGraphics, mouseX, mouseY);
        }
    }

    /** Spawn a new window for a tab the user just minimized. Picks up the configured geometry. */
    public PictureInPictureWindow shrinkToPip(BrowserTab tab) {
        OverlayConfig config = BrowserOverlayClient.getConfig();
        // Cascade new PiPs so they don't perfectly overlap existing ones in the same corner.
        int cascadeIndex = windows.size();
        PictureInPictureWindow pip = new PictureInPictureWindow(tab, config.pipWidth, config.pipHeight, config.pipCorner, cascadeIndex);
        windows.add(pip);
        return pip;
    }

    public boolean mouseClicked(class_11909 event, boolean doubleClick) {
        // Iterate from newest to oldest so the topmost window wins on overlap.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).mouseClicked(event, doubleClick)) {
                // Only a click that a window handles moves keyboard focus to it. A click elsewhere
                // returns false and leaves focus unchanged.
                focusedWindow = windows.get(i);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(class_11909 event) {
        boolean handled = false;
        // This loop does not stop early: every window sees the release, so each one ends its drag
        // even when another window is on top.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).mouseReleased(event)) handled = true;
        }
        return handled;
    }

    public boolean mouseDragged(class_11909 event) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            // The topmost window that handles the drag takes it, and older windows beneath it get
            // nothing.
            if (windows.get(i).mouseDragged(event)) return true;
        }
        return false;
    }

    /** The live list of open windows. */
    public List<PictureInPictureWindow> getWindows() {
        // This is the internal mutable list, so changes made through it affect rendering and input
        // routing.
        return windows;
    }

    /** Explicitly drop keyboard focus from PiP. */
    public void clearFocus() {
        focusedWindow = null;
    }

    /** True when a live PiP window currently owns keyboard input. */
    public boolean hasKeyboardFocus() {
        return focusedWindow != null && !focusedWindow.isClosed();
    }

    public boolean keyPressed(class_11908 event) {
        if (!hasKeyboardFocus()) return false;
        return focusedWindow.keyPressed(event);
    }

    public boolean keyReleased(class_11908 event) {
        if (!hasKeyboardFocus()) return false;
        return focusedWindow.keyReleased(event);
    }

    public boolean charTyped(class_11905 event) {
        if (!hasKeyboardFocus()) return false;
        return focusedWindow.charTyped(event);
    }

    /** Hand-off from PictureInPictureWindow.requestRestore. */
    public void enqueueRestore(BrowserTab tab) {
        // Null tabs are ignored.
        if (tab != null) pendingRestore.add(tab);
    }

    /** Claims the pending tabs so the caller can restore them. */
    public List<BrowserTab> drainPendingRestores() {
        // An empty immutable list is returned when nothing is pending. Otherwise the caller gets a
        // fresh copy and the queue is cleared, so each queued tab is handed out once.
        if (pendingRestore.isEmpty()) return List.of();
        List<BrowserTab> drained = new ArrayList<>(pendingRestore);
        pendingRestore.clear();
        return drained;
    }
}
