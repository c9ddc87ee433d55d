package org.cef.browser;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.cef.CefClient;
import org.cef.callback.CefDragData;
import org.cef.handler.CefRenderHandler;
import org.cef.handler.CefScreenInfo;

/**
 * An off-screen Chromium browser with no UI component: it is its own render handler and hands
 * every paint of its view to a {@link FrameSink}. It lives in JCEF's package because
 * {@link CefBrowser_N}, whose protected senders it needs, is package-private.
 */
@Environment(EnvType.CLIENT)
public final class HeadlessOsrBrowser extends CefBrowser_N implements CefRenderHandler {

    /** Receives the view's BGRA pixels, tightly packed, on Chromium's paint thread. */
    public interface FrameSink {
        void onFrame(ByteBuffer pixels, int width, int height);
    }

    private final FrameSink sink;
    private volatile int width;
    private volatile int height;
    private final ThreadLocal<Boolean> settingFocus = ThreadLocal.withInitial(() -> false);

    public HeadlessOsrBrowser(CefClient client, String url, CefRequestContext context, FrameSink sink, int width, int height) {
        super(client, url, context, null, null, null);
        this.sink = sink;
        this.width = width;
        this.height = height;
    }

    @Override
    public void createImmediately() {
        // Windowless, opaque, with no parent window or canvas.
        createBrowser(getClient(), 0, getUrl(), true, false, null, getRequestContext());
    }

    /** Tells Chromium only when the size really changes, since each change re-lays out the page. */
    public void setSurfaceSize(int width, int height) {
        if (width == this.width && height == this.height) return;
        this.width = width;
        this.height = height;
        wasResized(width, height);
    }

    /**
     * CefClient answers Chromium's got-focus notice by setting the focus again, which on Chromium's
     * thread notifies again at once; the nested call is dropped, or the two would call each other
     * until the stack runs out.
     */
    @Override
    public void setFocus(boolean enable) {
        if (settingFocus.get()) return;
        settingFocus.set(true);
        try {
            super.setFocus(enable);
        } finally {
            settingFocus.set(false);
        }
    }

    public void dispatchMouseEvent(MouseEvent e) { sendMouseEvent(e); }

    public void dispatchMouseWheelEvent(MouseWheelEvent e) { sendMouseWheelEvent(e); }

    /**
     * JCEF on Linux reads a key it has no table entry for by its character, and CHAR_UNDEFINED
     * then reads as Delete; so a press or release with no character gets the key's own (letters,
     * digits, space) or none.
     */
    public void dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        if (e.getID() != KeyEvent.KEY_TYPED && e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
            boolean plain = code == ' ' || code >= '0' && code <= '9' || code >= 'A' && code <= 'Z';
            e.setKeyChar(plain ? Character.toLowerCase((char) code) : '\0');
        }
        sendKeyEvent(e);
    }

    @Override
    public Component getUIComponent() { return null; }

    @Override
    public CefRenderHandler getRenderHandler() { return this; }

    @Override
    protected CefBrowser_N createDevToolsBrowser(CefClient client, String url, CefRequestContext context, CefBrowser_N parent, Point inspectAt) {
        return null;
    }

    @Override
    public CompletableFuture<BufferedImage> createScreenshot(boolean nativeResolution) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("frames go to the FrameSink"));
    }

    @Override
    public Rectangle getViewRect(CefBrowser browser) { return new Rectangle(0, 0, width, height); }

    @Override
    public Point getScreenPoint(CefBrowser browser, Point viewPoint) { return viewPoint; }

    @Override
    public boolean getScreenInfo(CefBrowser browser, CefScreenInfo screenInfo) { return false; }

    @Override
    public void onPaint(CefBrowser browser, boolean popup, Rectangle[] dirtyRects, ByteBuffer buffer, int width, int height) {
        // Popups (such as open select boxes) are left out: only the view goes to the sink.
        if (!popup) sink.onFrame(buffer, width, height);
    }

    @Override
    public void onPopupShow(CefBrowser browser, boolean show) {
    }

    @Override
    public void onPopupSize(CefBrowser browser, Rectangle size) {
    }

    @Override
    public void addOnPaintListener(Consumer<CefPaintEvent> listener) {
    }

    @Override
    public void setOnPaintListener(Consumer<CefPaintEvent> listener) {
    }

    @Override
    public void removeOnPaintListener(Consumer<CefPaintEvent> listener) {
    }

    @Override
    public boolean onCursorChange(CefBrowser browser, int cursorType) { return true; }

    @Override
    public boolean startDragging(CefBrowser browser, CefDragData dragData, int mask, int x, int y) { return false; }

    @Override
    public void updateDragCursor(CefBrowser browser, int operation) {
    }
}
