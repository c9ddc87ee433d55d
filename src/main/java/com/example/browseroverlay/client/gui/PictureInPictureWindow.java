/*
 * A floating, resizable view of one browser tab. It places itself in a corner on its first render,
 * keeps itself inside the last screen size it saw, and passes mouse and key input to the tab in
 * window-local coordinates. renderHud records the screen size, and resizeBy and clampToScreen only
 * clamp against the screen once it has been recorded. Title-bar clicks hit four 14-pixel buttons
 * counted from the right edge, or start a drag. Close and restore both set the closed flag, so
 * PictureInPictureManager drops the window on its next pass.
 */
package com.example.browseroverlay.client.gui;

import com.example.browseroverlay.client.BrowserOverlayClient;
import com.example.browseroverlay.client.browser.BrowserEngine;
import com.example.browseroverlay.client.browser.BrowserTab;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * A movable, resizable view of a single {@link BrowserTab}, drawn on top of the HUD
 * and screens, with a title bar holding shrink, grow, restore and close buttons.
 */
@Environment(EnvType.CLIENT)
public final class PictureInPictureWindow {
    /**
     * The title bar is drawn above y, so y is the top of the body and height does not include the
     * bar.
     */
    private static final int TITLE_BAR_H = 14;
    private static final int PIP_CORNER_RADIUS = 6;
    /**
     * Grow multiplies the size by this factor and shrink divides by it, so 200 grows to 240 and
     * 240 shrinks back to 200.
     */
    static final float RESIZE_STEP = 1.2f;
    private static final int MIN_WIDTH = 120;
    private static final int MIN_HEIGHT = 70;

    private final BrowserTab tab;
    private final String corner;
    private final int cascadeIndex;
    private int x;
    private int y;
    private int width;
    private int height;
    // Set once the window has been placed in its corner.
    private boolean positioned = false;
    private boolean dragging;
    private double dragOffsetX;
    private double dragOffsetY;
    private boolean closed = false;
    // Last known screen dims, set from renderHud. Tracked because resizeBy never
    // sees the GuiGraphics and needs to clamp against them too.
    private int lastScreenW = -1;
    private int lastScreenH = -1;

    public PictureInPictureWindow(BrowserTab tab, int width, int height, String corner, int cascadeIndex) {
        this.tab = tab;
        this.width = width;
        this.height = height;
        // A null corner becomes bottom-right, and any unrecognised string also lands in the
        // default (bottom-right) branch of positionInCorner.
        this.corner = corner == null ? "bottom-right" : corner;
        this.cascadeIndex = Math.max(0, cascadeIndex);
        // The tab is sized to the initial geometry before the first render, so its frame already
        // matches the window.
        tab.markActive();
        tab.resize(width, height);
    }

    private void positionInCorner(int screenW, int screenH) {
        int margin = 12;
        // Cascade offset: each successive PiP is shifted so they don't overlap exactly.
        int off = cascadeIndex * 26;
        switch (corner) {
            // The top corners add TITLE_BAR_H so the bar, which is drawn above y, stays on screen.
            case "top-left" -> { x = margin + off; y = margin + TITLE_BAR_H + off; }
            case "top-right" -> { x = screenW - width - margin - off; y = margin + TITLE_BAR_H + off; }
            case "bottom-left" -> { x = margin + off; y = screenH - height - margin - off; }
            // On a 480x270 screen, a 200x120 window with index 0 lands at x = 480 - 200 - 12 = 268
            // and y = 270 - 120 - 12 = 138.
            default -> { x = screenW - width - margin - off; y = screenH - height - margin - off; }
        }
        positioned = true;
    }

    /** Title-bar button slot, numbered from the right edge: 1=close ... 4=shrink. */
    private Ui.Box slot(int fromRight) {
        // slot(1) starts at x + width - 14 and slot(4) at x + width - 56, matching the hit ranges
        // in mouseClicked.
        return new Ui.Box(x + width - fromRight * 14, y - TITLE_BAR_H, 14, TITLE_BAR_H);
    }

    public void renderHud(class_332 guiGraphics) {
        renderHud(guiGraphics, -1, -1);
    }

    public void renderHud(class_332 guiGraphics, int mouseX, int mouseY) {
        if (closed) return;
        lastScreenW = guiGraphics.method_51421();
        lastScreenH = guiGraphics.method_51443();
        // Placement waits for the first render because only here is the screen size known;
        // clamping every frame pulls the window back if the GUI shrinks.
        if (!positioned) positionInCorner(lastScreenW, lastScreenH);
        clampToScreen();

        class_327 font = class_310.method_1551().field_1772;
        float opacity = BrowserOverlayClient.getConfig().pipOpacity;
        int accent = Theme.resolve(BrowserOverlayClient.getConfig()).accent;
        // Body + title bar fade with the PiP opacity slider.
        int bgAlpha = Math.max(0, Math.min(255, Math.round(255 * opacity)));
        int backdrop = bgAlpha << 24;
        // The bar alpha never drops below 176, so the bar stays visible even at low opacity; at
        // full opacity it is 230.
        int barColor = (Math.max(176, Math.round(230 * opacity)) << 24) | 0x14161A;
        Draw.fillRoundedTop(guiGraphics, x, y - TITLE_BAR_H, x + width, y, PIP_CORNER_RADIUS, barColor);
        Draw.fillRounded(guiGraphics, x, y, x + width, y + height, PIP_CORNER_RADIUS, backdrop);
        guiGraphics.method_25294(x, y, x + width, y + 1, Theme.withAlpha(accent, Math.max(176, Math.round(230 * opacity))));

        // Draw the tab's frame, then mask the bottom corners to keep them rounded.
        BrowserFrameRenderer.draw(guiGraphics, tab, x, y, width, height, opacity);
        Draw.maskBottomCorners(guiGraphics, x, y, x + width, y + height, PIP_CORNER_RADIUS, backdrop);

        // title
        int titleMax = width - 4 * 14 - 8;
        guiGraphics.method_51433(font, Ui.ellipsize(tab.getTitle(), titleMax), x + 5, y - TITLE_BAR_H + 3, 0xFFF4F5F7, false);

        pipButton(guiGraphics, slot(4), mouseX, mouseY, PipIcon.SHRINK, 0xFFB8BCC2, "Shrink");   // −
        pipButton(guiGraphics, slot(3), mouseX, mouseY, PipIcon.GROW, 0xFFB8BCC2, "Grow");       // +
        pipButton(guiGraphics, slot(2), mouseX, mouseY, PipIcon.RESTORE, 0xFFB8BCC2, "Back to tabs");
        pipButton(guiGraphics, slot(1), mouseX, mouseY, PipIcon.CLOSE, 0xFFFF6B6B, "Close");
    }

    private enum PipIcon { SHRINK, GROW, RESTORE, CLOSE }

    private void pipButton(class_332 g, Ui.Box b, int mouseX, int mouseY, PipIcon icon, int baseColor, String tip) {
        boolean hover = b.contains(mouseX, mouseY);
        if (hover) Draw.fillRounded(g, b.x() + 1, b.y() + 1, b.x() + b.w() - 1, b.y() + b.h() - 1, 3, 0x33FFFFFF);
        int col = hover ? (icon == PipIcon.CLOSE ? 0xFFFF8A8A : 0xFFFFFFFF) : baseColor;
        int ix = b.x() + 2, iy = b.y() + 2, s = b.w() - 4;
        switch (icon) {
            case SHRINK -> Icons.minus(g, ix, iy, s, col);
            case GROW -> Icons.plus(g, ix, iy, s, col);
            case RESTORE -> Icons.expand(g, ix, iy, s, col);
            case CLOSE -> Icons.close(g, ix, iy, s, col);
        }
        if (hover && tip != null) Ui.queueTooltip(b.cx(), b.y(), tip);
    }

    public boolean mouseClicked(class_11909 event, boolean doubleClick) {
        if (closed) return false;
        double mx = event.comp_4798();
        double my = event.comp_4799();
        if (!contains(mx, my)) return false;

        // contains already limits my to at least y - TITLE_BAR_H, so my < y means the click is on
        // the title bar.
        if (my < y) {
            // Measured from the right edge: 0 to 14 closes, 14 to 28 restores, 28 to 42 grows, 42
            // to 56 shrinks, and anything further left starts a drag.
            if (mx >= x + width - 14) close();
            else if (mx >= x + width - 28) requestRestore();
            else if (mx >= x + width - 42) resizeBy(RESIZE_STEP);
            else if (mx >= x + width - 56) resizeBy(1f / RESIZE_STEP);
            else {
                dragging = true;
                dragOffsetX = mx - x;
                dragOffsetY = my - y;
            }
            return true;
        }

        // A body click gives the tab input focus before forwarding the click in window-local
        // coordinates.
        tab.setInputFocus(true);
        tab.onMouseClickedLocal((int) (mx - x), (int) (my - y), event, doubleClick);
        return true;
    }

    public boolean mouseReleased(class_11909 event) {
        double mx = event.comp_4798();
        double my = event.comp_4799();
        // A release outside the window still reports handled when it ends a drag, so the screen
        // underneath does not see a stray release.
        boolean wasDragging = dragging;
        dragging = false;
        if (!contains(mx, my)) return wasDragging;
        // Releases on the title bar are consumed but not forwarded to the tab.
        if (my >= y) tab.onMouseReleasedLocal((int) (mx - x), (int) (my - y), event);
        return true;
    }

    public boolean mouseDragged(class_11909 event) {
        double mx = event.comp_4798();
        double my = event.comp_4799();
        if (dragging) {
            // The stored offset keeps the grab point under the cursor while the window moves.
            x = (int) (mx - dragOffsetX);
            y = (int) (my - dragOffsetY);
            clampToScreen();
            return true;
        }
        // A drag that is not moving the window is forwarded to the tab as a mouse move when it is
        // over the body.
        if (contains(mx, my) && my >= y) {
            tab.onMouseMoved((int) (mx - x), (int) (my - y));
            return true;
        }
        return false;
    }

    /** Scale the window around its center. */
    public void resizeBy(float factor) {
        if (closed) return;
        int cx = x + width / 2;
        int cy = y + height / 2;
        // Growing 200x120 gives 240x144; shrinking 130x80 gives 108x67, which the minimums raise
        // to 120x70.
        int newW = Math.max(MIN_WIDTH, Math.round(width * factor));
        int newH = Math.max(MIN_HEIGHT, Math.round(height * factor));
        if (lastScreenW > 0 && lastScreenH > 0) {
            newW = Math.min(newW, lastScreenW);
            // The height cap leaves room for the title bar above the body.
            newH = Math.min(newH, lastScreenH - TITLE_BAR_H);
        }
        // An unchanged size returns early, which skips both the recentering and the tab resize.
        if (newW == width && newH == height) return;
        width = newW;
        height = newH;
        // The new size is centred on the old centre point, and then clamped.
        x = cx - width / 2;
        y = cy - height / 2;
        clampToScreen();
        tab.resize(width, height);
    }

    private void clampToScreen() {
        if (lastScreenW <= 0 || lastScreenH <= 0) return;
        int prevW = width;
        int prevH = height;
        width = Math.max(MIN_WIDTH, Math.min(width, lastScreenW));
        height = Math.max(MIN_HEIGHT, Math.min(height, lastScreenH - TITLE_BAR_H));
        x = Math.max(0, Math.min(x, lastScreenW - width));
        // The lower bound of TITLE_BAR_H keeps the title bar from leaving the top of the screen.
        y = Math.max(TITLE_BAR_H, Math.min(y, lastScreenH - height));
        // The tab is resized only when the clamp actually changed the dimensions.
        if (width != prevW || height != prevH) tab.resize(width, height);
    }

    public boolean keyPressed(class_11908 event) {
        if (closed) return false;
        boolean ctrl = (event.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;
        if (ctrl && (event.comp_4795() == GLFW.GLFW_KEY_EQUAL || event.comp_4795() == GLFW.GLFW_KEY_KP_ADD)) {
            resizeBy(RESIZE_STEP);
            return true;
        }
        if (ctrl && (event.comp_4795() == GLFW.GLFW_KEY_MINUS || event.comp_4795() == GLFW.GLFW_KEY_KP_SUBTRACT)) {
            resizeBy(1f / RESIZE_STEP);
            return true;
        }
        // Every other key goes to the tab and is reported as handled, so a focused window consumes
        // all key presses.
        tab.onKeyPressed(event);
        return true;
    }

    public boolean keyReleased(class_11908 event) {
        if (closed) return false;
        tab.onKeyReleased(event);
        return true;
    }

    public boolean charTyped(class_11905 event) {
        if (closed) return false;
        tab.onCharTyped(event);
        return true;
    }

    private boolean contains(double mx, double my) {
        // The hit area includes the title bar, and all four edges are inclusive.
        return mx >= x && mx <= x + width && my >= y - TITLE_BAR_H && my <= y + height;
    }

    private void requestRestore() {
        if (closed) return;
        // Restoring marks the window closed without closing the tab; the tab is handed to the
        // manager's pending-restore queue.
        closed = true;
        PictureInPictureManager.get().enqueueRestore(tab);
    }

    public void close() {
        closed = true;
        // Unlike restore, close also closes the tab through the browser engine.
        BrowserEngine.get().closeTab(tab);
    }

    public boolean isClosed() {
        return closed;
    }
}
