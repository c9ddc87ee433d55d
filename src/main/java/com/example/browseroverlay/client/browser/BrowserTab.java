package com.example.browseroverlay.client.browser;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.HeadlessOsrBrowser;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One tab in the browser: a Chromium browser + its off-screen surface + the
 * GPU texture we render with.
 *
 * <h2>Resource model</h2>
 * A tab owns a *browser handle* ({@link BrowserEngine.BrowserHandle}) which
 * we may discard via {@link #suspend(Function)} when the tab has been idle.
 * When the tab is brought back to the foreground we {@link #resume}
 * by asking for a brand new browser handle. Tab identity, URL,
 * title, and zoom all survive the round-trip.
 *
 * <p>{@link #close} fully disposes all resources. After {@code close()} the
 * tab is a shell and must not be used again.
 */
@Environment(EnvType.CLIENT)
public final class BrowserTab {

    private static final Logger LOGGER = LoggerFactory.getLogger("BrowserOverlay/Tab");

    /**
     * AWT events need a non-null source component; this one shared Canvas is the source for every
     * synthetic mouse, wheel and key event from all tabs.
     */
    private static final Component AWT_SRC = new Canvas();

    /** Identity stable across suspend/resume. */
    private final UUID id = UUID.randomUUID();

    /* ---- Per-incarnation state — replaced on resume() --------------------- */

    private CefBrowser browser;
    private CefClient client;
    private CefTextureBridge bridge;

    /* ---- Persistent state ------------------------------------------------- */

    private volatile String title = "New Tab";
    /**
     * Starts true, so a new tab reads as loading until the first load-state callback arrives.
     */
    private volatile boolean loading = true;
    /**
     * Only markCrashed sets this; nothing in this class clears it, resume included.
     */
    private volatile boolean crashed = false;

    private volatile boolean incognito = false;
    private volatile double zoomLevel = 1.0;
    private volatile boolean inputFocused = false;

    /** True while the tab's browser is torn down to reclaim memory. */
    private volatile boolean suspended = false;
    /** Idle-tracking: updated whenever the tab is interacted with. */
    private volatile long lastActiveAtMillis = System.currentTimeMillis();

    /** Snapshot of the URL so a suspended tab still reports something meaningful. */
    private String suspendedUrl;

    /** Factory used to recreate the browser when this tab is resumed. */
    private Function<String, BrowserEngine.BrowserHandle> browserFactory;

    /**
     * Zoom is stored as a plain factor (1.0 is 100%) and clamped to [ZOOM_MIN, ZOOM_MAX]; setZoom
     * converts it to Chromium's logarithmic level.
     */
    private static final double ZOOM_STEP = 0.1;
    private static final double ZOOM_MIN = 0.25;
    private static final double ZOOM_MAX = 3.0;

    /* ---- Construction ----------------------------------------------------- */

    public BrowserTab(BrowserEngine.BrowserHandle handle, String initialUrl) {
        this(handle, initialUrl, false);
    }

    /** Incognito-aware variant. */
    public BrowserTab(BrowserEngine.BrowserHandle handle, String initialUrl, boolean incognito) {
        this.incognito = incognito;
        adopt(handle);
    }

    /**
     * Runs at construction and again on every resume, so each new client gets its own load and
     * display handlers.
     */
    private void adopt(BrowserEngine.BrowserHandle handle) {
        this.browser = handle.browser();
        this.client = handle.client();
        this.bridge = handle.bridge();
        attachHandlers(client);
    }

    private void attachHandlers(CefClient c) {
        c.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadingStateChange(CefBrowser browser, boolean isLoading, boolean canGoBack, boolean canGoForward) {
                loading = isLoading;
            }

            @Override
            public void onLoadError(CefBrowser browser, CefFrame frame, CefLoadHandler.ErrorCode errorCode, String errorText, String failedUrl) {
                LOGGER.warn("Tab {} failed to load {}: {} ({})", id, failedUrl, errorText, errorCode);
            }
        });
        c.addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public void onTitleChange(CefBrowser browser, String newTitle) {
                // Null or blank titles are ignored, so the last real title is kept, including
                // across suspend and resume.
                if (newTitle != null && !newTitle.isBlank()) title = newTitle;
            }
        });
    }

    /* ---- Internal helper -------------------------------------------------- */

    private CefBrowser cef() { return browser; }

    /* ---- Navigation ------------------------------------------------------- */

    public void navigate(String url) {
        CefBrowser cef = cef();
        if (cef == null) return;
        try {
            cef.loadURL(normalizeUrl(url));
        } catch (Exception e) {
            LOGGER.error("Navigation failed for url '{}'", url, e);
        }
    }

    public void goBack() { CefBrowser c = cef(); if (c != null && c.canGoBack()) c.goBack(); }
    public void goForward() { CefBrowser c = cef(); if (c != null && c.canGoForward()) c.goForward(); }
    public void reload() { CefBrowser c = cef(); if (c != null) c.reload(); }
    public void stopLoad() { CefBrowser c = cef(); if (c != null) c.stopLoad(); }

    public static String normalizeUrl(String input) {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) return "about:blank";
        if (trimmed.contains("://")) return trimmed;
        if (trimmed.matches("^[\\w.-]+\\.[a-zA-Z]{2,}(/.*)?$")) return "https://" + trimmed;
        String q = URLEncoder.encode(trimmed, StandardCharsets.UTF_8);
        return "https://duckduckgo.com/?q=" + q;
    }

    /* ---- Input dispatch --------------------------------------------------- */

    public void onMouseClicked(class_11909 event, boolean doubled) {
        sendMouse(MouseEvent.MOUSE_PRESSED, (int) event.comp_4798(), (int) event.comp_4799(), event.method_74245(),
                doubled ? 2 : 1);
    }

    public void onMouseReleased(class_11909 event) {
        sendMouse(MouseEvent.MOUSE_RELEASED, (int) event.comp_4798(), (int) event.comp_4799(), event.method_74245(), 1);
    }

    public void onMouseClickedLocal(int localX, int localY, class_11909 event, boolean doubled) {
        if (browser == null) return;
        // The move is sent first so the page sees the pointer at the press point before the press
        // itself.
        sendMouse(MouseEvent.MOUSE_MOVED, localX, localY, -1, 0);
        sendMouse(MouseEvent.MOUSE_PRESSED, localX, localY, event.method_74245(), doubled ? 2 : 1);
        setInputFocus(true);
    }

    public void onMouseReleasedLocal(int localX, int localY, class_11909 event) {
        if (browser == null) return;
        sendMouse(MouseEvent.MOUSE_RELEASED, localX, localY, event.method_74245(), 1);
        setInputFocus(true);
    }

    public void onMouseMoved(int x, int y) { sendMouse(MouseEvent.MOUSE_MOVED, x, y, -1, 0); }

    public void resize(int width, int height) {
        if (browser == null || bridge == null) return;
        bridge.resize(Math.max(1, width), Math.max(1, height));
    }

    public void onMouseScrolled(int x, int y, double amount) {
        if (browser == null) return;
        // Only the sign of the amount is kept: any positive amount is one notch, any negative
        // amount is one notch the other way, and 0 sends a zero-rotation event.
        int rotation = (int) Math.signum(amount);
        MouseWheelEvent e = new MouseWheelEvent(AWT_SRC, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                0, x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 100, rotation);
        // Events are dispatched only to a HeadlessOsrBrowser; any other CefBrowser gets nothing.
        if (browser instanceof HeadlessOsrBrowser h) h.dispatchMouseWheelEvent(e);
    }

    private void sendMouse(int id, int x, int y, int glfwButton, int clickCount) {
        if (browser == null) return;
        // The right GLFW button maps to AWT BUTTON3 and the middle one to BUTTON2. -1 means no
        // button, and every other value, the left button included, becomes BUTTON1.
        int awtButton = switch (glfwButton) {
            case org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT -> MouseEvent.BUTTON3;
            case org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> MouseEvent.BUTTON2;
            case -1 -> MouseEvent.NOBUTTON;
            default -> MouseEvent.BUTTON1;
        };
        int mods = switch (awtButton) {
            case MouseEvent.BUTTON1 -> InputEvent.BUTTON1_DOWN_MASK;
            case MouseEvent.BUTTON2 -> InputEvent.BUTTON2_DOWN_MASK;
            case MouseEvent.BUTTON3 -> InputEvent.BUTTON3_DOWN_MASK;
            default -> 0;
        };
        MouseEvent e = new MouseEvent(AWT_SRC, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_MOVED ? 0 : mods, x, y, clickCount, false, awtButton);
        if (browser instanceof HeadlessOsrBrowser h) h.dispatchMouseEvent(e);
    }

    /** Forwards a key press; navigation/editing keys additionally get a
     *  script-driven fallback on the page's focused element. */
    public void onKeyPressed(class_11908 event) {
        if (browser == null) return;
        // Any key press also gives the browser input focus.
        setInputFocus(true);
        sendKey(KeyEvent.KEY_PRESSED, event.comp_4795(), KeyEvent.CHAR_UNDEFINED, event.comp_4797());
        int key = event.comp_4795();
        // Enter and keypad Enter also send a typed carriage return and then return, so they never
        // reach the script fallback.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
            onCharTyped(new class_11905('\r', 0));
            return;
        }
        // With Ctrl, Alt or Super held, the fallback is skipped and only the native key event goes
        // out.
        boolean ctrlAltOrSuper = (event.comp_4797() & (org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL
                | org.lwjgl.glfw.GLFW.GLFW_MOD_ALT | org.lwjgl.glfw.GLFW.GLFW_MOD_SUPER)) != 0;
        if (ctrlAltOrSuper) return;
        // The fallback runs in addition to the native key press sent above, not in place of it.
        if (isPageFallbackKey(key)) {
            // Shift makes the script extend the selection instead of moving the caret.
            boolean shift = (event.comp_4797() & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0;
            runPageKeyFallback(key, shift);
        }
    }

    /** JCEF delivers the arrows, Backspace and Delete itself, so a script repeating them would act
     *  twice; Home and End it drops. */
    private static boolean isPageFallbackKey(int key) {
        return key == org.lwjgl.glfw.GLFW.GLFW_KEY_HOME || key == org.lwjgl.glfw.GLFW.GLFW_KEY_END;
    }

    /** Translates navigation keys into document-aware DOM manipulations. */
    private void runPageKeyFallback(int key, boolean shift) {
        var cefBrowser = cef();
        if (cefBrowser == null) return;
        // Falls back to the main frame when no frame has focus; with neither frame there is
        // nothing to run.
        var frame = cefBrowser.getFocusedFrame();
        if (frame == null) frame = cefBrowser.getMainFrame();
        if (frame == null) return;
        String action = switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> "left";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> "right";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> "up";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> "down";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> "home";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> "end";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> "backspace";
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> "delete";
            default -> null;
        };
        if (action == null) return;
        // The script goes through String.formatted, so any literal percent sign added to it must
        // be written as %%. action is always one of the eight fixed words above, and shift prints
        // as true or false, so both drop straight into the script source.
        String js = ("""
            (function(){
              try {
                var act = '%s', extend = %s;
                var el = document.activeElement;
                var tag = el && el.tagName ? el.tagName.toLowerCase() : '';
                var isField = tag === 'input' || tag === 'textarea';
                if (isField) {
                  var s = el.selectionStart, e = el.selectionEnd, v = el.value;
                  if (act === 'left') {
                    var p = (s === e) ? Math.max(0, s - 1) : s;
                    el.setSelectionRange(p, extend ? e : p);
                  } else if (act === 'right') {
                    var p2 = (s === e) ? Math.min(v.length, e + 1) : e;
                    el.setSelectionRange(extend ? s : p2, p2);
                  } else if (act === 'home') {
                    el.setSelectionRange(0, extend ? e : 0);
                  } else if (act === 'end') {
                    el.setSelectionRange(extend ? s : v.length, v.length);
                  } else if (act === 'backspace') {
                    if (s !== e) { el.value = v.slice(0, s) + v.slice(e); el.setSelectionRange(s, s); }
                    else if (s > 0) { el.value = v.slice(0, s - 1) + v.slice(s); el.setSelectionRange(s - 1, s - 1); }
                    el.dispatchEvent(new Event('input', {bubbles: true}));
                  } else if (act === 'delete') {
                    if (s !== e) { el.value = v.slice(0, s) + v.slice(e); el.setSelectionRange(s, s); }
                    else if (s < v.length) { el.value = v.slice(0, s) + v.slice(s + 1); el.setSelectionRange(s, s); }
                    el.dispatchEvent(new Event('input', {bubbles: true}));
                  }
                } else if (el && el.isContentEditable) {
                  var sel = window.getSelection();
                  if (act === 'backspace' || act === 'delete') {
                    document.execCommand(act === 'backspace' ? 'delete' : 'forwardDelete');
                  } else if (sel) {
                    sel.modify(extend ? 'extend' : 'move', act === 'left' || act === 'up' || act === 'home' ? 'backward' : 'forward',
                      act === 'up' || act === 'down' ? 'line' : (act === 'home' || act === 'end' ? 'lineboundary' : 'character'));
                  }
                } else {
                  if (act === 'down') window.scrollBy(0, 60);
                  else if (act === 'up') window.scrollBy(0, -60);
                  else if (act === 'home') window.scrollTo(0, 0);
                  else if (act === 'end') window.scrollTo(0, document.body.scrollHeight);
                }
              } catch (err) {}
            })();
            """).formatted(action, shift);
        // The frame's own URL and line 0 are passed as the script origin used in error reports.
        frame.executeJavaScript(js, frame.getURL(), 0);
    }

    public void onKeyReleased(class_11908 event) {
        if (browser == null) return;
        sendKey(KeyEvent.KEY_RELEASED, event.comp_4795(), KeyEvent.CHAR_UNDEFINED, event.comp_4797());
    }

    public void onCharTyped(class_11905 event) {
        if (browser == null) return;
        char c = charOf(event);
        // A zero character is never dispatched.
        if (c == '\0') return;
        // KEY_TYPED events carry only the character, with key code VK_UNDEFINED and no modifiers.
        KeyEvent ke = new KeyEvent(AWT_SRC, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
        if (browser instanceof HeadlessOsrBrowser h) h.dispatchKeyEvent(ke);
    }

    private static char charOf(class_11905 event) { return (char) event.comp_4793(); }

    /**
     * No null check is needed here: a null browser fails the instanceof test below, so nothing is
     * sent.
     */
    private void sendKey(int awtId, int glfwKey, char keyChar, int glfwMods) {
        int vk = glfwToAwtVk(glfwKey);
        int mods = awtKeyModifiers(glfwMods);
        KeyEvent e = new KeyEvent(AWT_SRC, awtId, System.currentTimeMillis(), mods, vk, keyChar);
        if (browser instanceof HeadlessOsrBrowser h) h.dispatchKeyEvent(e);
    }

    private static int awtKeyModifiers(int glfwMods) {
        int m = 0;
        if ((glfwMods & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0) m |= InputEvent.SHIFT_DOWN_MASK;
        if ((glfwMods & org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL) != 0) m |= InputEvent.CTRL_DOWN_MASK;
        if ((glfwMods & org.lwjgl.glfw.GLFW.GLFW_MOD_ALT) != 0) m |= InputEvent.ALT_DOWN_MASK;
        if ((glfwMods & org.lwjgl.glfw.GLFW.GLFW_MOD_SUPER) != 0) m |= InputEvent.META_DOWN_MASK;
        return m;
    }

    /**
     * Only the listed keys are translated; any other GLFW code is forwarded unchanged as the AWT
     * key code.
     */
    private static int glfwToAwtVk(int glfw) {
        return switch (glfw) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER -> KeyEvent.VK_ENTER;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> KeyEvent.VK_ENTER;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> KeyEvent.VK_ESCAPE;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_TAB -> KeyEvent.VK_TAB;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> KeyEvent.VK_BACK_SPACE;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> KeyEvent.VK_DELETE;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> KeyEvent.VK_LEFT;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> KeyEvent.VK_RIGHT;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> KeyEvent.VK_UP;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> KeyEvent.VK_DOWN;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> KeyEvent.VK_HOME;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> KeyEvent.VK_END;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> KeyEvent.VK_PAGE_UP;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> KeyEvent.VK_PAGE_DOWN;
            default -> glfw;
        };
    }

    /* ------------------------------------------------------------------ */
    /* Input focus                                                         */
    /* ------------------------------------------------------------------ */

    /**
     * Marks the tab as actively receiving user input and passes the focus
     * state on to the Chromium browser.
     */
    public void setInputFocus(boolean focused) {
        // The flag is stored even when there is no browser, and resume re-applies it to the new
        // browser.
        this.inputFocused = focused;
        if (browser != null) browser.setFocus(focused);
    }

    public boolean hasInputFocus() { return inputFocused; }

    /* ---- Zoom ------------------------------------------------------------- */

    /** Zoom is just remembered if the tab is suspended — it's reapplied on resume. */
    public void zoomIn() { setZoom(zoomLevel + ZOOM_STEP); }
    /**
     * The 0.1 steps accumulate in floating point, so values can drift slightly from exact tenths;
     * the clamp in setZoom keeps them in range.
     */
    public void zoomOut() { setZoom(zoomLevel - ZOOM_STEP); }
    public void zoomReset() { setZoom(1.0); }

    /**
     * Example: a factor of 1.2 becomes Chromium level 1, 1.0 becomes 0, the 0.25 floor about -7.6
     * and the 3.0 cap about 6.03. While suspended only the factor is stored, and resume calls this
     * again.
     */
    public void setZoom(double level) {
        zoomLevel = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, level));
        CefBrowser cef = cef();
        if (!suspended && cef != null) {
            cef.setZoomLevel(Math.log(zoomLevel) / Math.log(1.2));
        }
    }

    public double getZoom() { return zoomLevel; }

    /* ---- Find-in-page ----------------------------------------------------- */

    public void find(String query, boolean forward, boolean findNext) {
        CefBrowser cef = cef();
        // Nothing happens for an empty query, a suspended tab or a torn-down browser. Matching is
        // always case-insensitive.
        if (suspended || cef == null || query.isEmpty()) return;
        cef.find(query, forward, false, findNext);
    }

    public void stopFind() {
        CefBrowser cef = cef();
        if (suspended || cef == null) return;
        cef.stopFinding(true);
    }

    /* ---- Incognito + idle tracking --------------------------------------- */

    public boolean isIncognito() { return incognito; }

    /** Called whenever the tab becomes the active surface or the user
     *  interacts with it. Resets the idle timer. */
    public void markActive() { this.lastActiveAtMillis = System.currentTimeMillis(); }

    /** Milliseconds since the tab was last interacted with. */
    public long idleMillis() { return System.currentTimeMillis() - lastActiveAtMillis; }

    public boolean isSuspended() { return suspended; }

    /**
     * Closes the underlying browser handle but keeps the tab id, title, URL
     * and zoom alive so we can {@link #resume()} later.
     *
     * <p>The {@code recreateBrowser} factory is the caller's responsibility:
     * the tab uses it to construct a brand new browser for the saved URL.
     */
    public void suspend(Function<String, BrowserEngine.BrowserHandle> recreateBrowser) {
        // A second suspend does nothing, so resume uses the factory from the first call.
        if (suspended) return;
        this.browserFactory = recreateBrowser;
        // Captured while suspended is still false and before teardown; otherwise getUrl would
        // return the old snapshot or about:blank.
        this.suspendedUrl = getUrl();
        LOGGER.debug("Suspending idle tab {} ({}) to reclaim memory", id, suspendedUrl);
        teardownBrowser();
        suspended = true;
    }

    public void resume() {
        if (!suspended) return;
        LOGGER.debug("Resuming suspended tab {} at {}", id, suspendedUrl);
        // The stored factory is called with the saved URL. The new handle's browser, client and
        // bridge replace the cleared ones.
        adopt(browserFactory.apply(suspendedUrl));
        // This must be cleared before the setZoom call below, which skips the browser while the
        // flag is set.
        suspended = false;
        markActive();
        // Re-apply remembered zoom + focus.
        setZoom(zoomLevel);
        if (inputFocused) browser.setFocus(true);
    }

    /* ---- Lifecycle -------------------------------------------------------- */

    public void close() {
        // A suspended tab has already been torn down, so close does nothing for it and the tab
        // still reports itself as suspended.
        if (browser == null) return;
        teardownBrowser();
    }

    /** Closes the actual CEF browser and related resources but leaves the
     *  Java-side metadata untouched, so the tab can later be resumed. */
    private void teardownBrowser() {
        // Teardown order is browser, then bridge, then client. Each step has its own try so one
        // failure does not stop the rest, and all three fields are cleared regardless.
        try { if (browser != null) browser.close(true); }
        catch (Exception e) { LOGGER.warn("Error closing browser for tab {}", id, e); }
        try { if (bridge != null) bridge.dispose(); } catch (Exception ignored) {}
        try { if (client != null) client.dispose(); } catch (Exception ignored) {}
        browser = null;
        client = null;
        bridge = null;
    }

    public void setVisible(boolean visible) {
        // Only refreshes the idle timer when the tab becomes visible.
        if (visible) markActive();
    }

    /* ---- Queries ---------------------------------------------------------- */

    public UUID getId() { return id; }
    public String getTitle() { return title; }
    public String getUrl() {
        // A suspended tab reports the URL saved at suspend time; a torn-down tab that is not
        // suspended reports about:blank.
        if (suspended) return suspendedUrl;
        CefBrowser cef = cef();
        return cef != null ? cef.getURL() : "about:blank";
    }
    public boolean isLoading() { return loading; }
    public boolean isCrashed() { return crashed; }
    void markCrashed() { this.crashed = true; }

    public GpuTextureView getTextureView() {
        // Returns null while suspended or after teardown. On the render thread this call may also
        // upload a pending frame.
        return (suspended || bridge == null) ? null : bridge.textureView();
    }

    public boolean hasFrame() {
        // This goes through getTextureView, so on the render thread it can also trigger a GPU
        // upload.
        return getTextureView() != null;
    }
}
