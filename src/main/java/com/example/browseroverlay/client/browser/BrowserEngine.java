package com.example.browseroverlay.client.browser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import me.friwi.jcefmaven.CefAppBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefRequestContext;
import org.cef.browser.HeadlessOsrBrowser;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts Chromium once and owns the tabs. The tab list and the active tab live here rather than in
 * the overlay screen, so that they outlive it.
 */
@Environment(EnvType.CLIENT)
public final class BrowserEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("BrowserOverlay/Engine");
    private static final BrowserEngine INSTANCE = new BrowserEngine();

    /** A tab that has not been drawn for this long is suspended to free its browser. */
    public static final long IDLE_SUSPEND_MILLIS = TimeUnit.MINUTES.toMillis(10);
    /** The surface a browser starts with, until its tab is drawn at another size. */
    private static final int INITIAL_WIDTH = 1280;
    private static final int INITIAL_HEIGHT = 720;

    /** One browser incarnation: each browser has a client of its own, so each tab holds one load and one display handler. */
    public record BrowserHandle(CefBrowser browser, CefClient client, CefTextureBridge bridge) {}

    private CefApp app;
    private final List<BrowserTab> tabs = new ArrayList<>();
    /** How each tab gets a new browser, of its own privacy, when it resumes. */
    private final Map<BrowserTab, Function<String, BrowserHandle>> factories = new HashMap<>();
    private BrowserTab activeTab;

    public static BrowserEngine get() { return INSTANCE; }

    private BrowserEngine() {
    }

    private synchronized CefApp app() {
        if (app == null) {
            // The natives come from the class path and are unpacked under the game folder.
            File home = new File("browseroverlay");
            CefAppBuilder builder = new CefAppBuilder();
            builder.setInstallDir(new File(home, "jcef"));
            builder.getCefSettings().windowless_rendering_enabled = true;
            builder.getCefSettings().root_cache_path = new File(home, "cache").getAbsolutePath();
            builder.getCefSettings().cache_path = builder.getCefSettings().root_cache_path;
            try {
                app = builder.build();
                // Chromium starts with the first client, on the AWT thread, and request contexts
                // can only be had once it has.
                app.createClient().dispose();
                while (CefApp.getState() != CefApp.CefAppState.INITIALIZED) {
                    if (CefApp.getState() == CefApp.CefAppState.INITIALIZATION_FAILED) throw new IllegalStateException("Chromium did not start");
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Chromium did not start", e);
            }
        }
        return app;
    }

    /** Opens a tab on the URL and makes it the active one. */
    public BrowserTab openTab(String url, boolean incognito) {
        // Request contexts come from Chromium's natives, so it must be running first.
        app();
        // A private tab gets a new request context with no cache path, so its cookies and storage
        // stay in memory and apart from every other tab; its resumes reuse that context.
        CefRequestContext context = incognito ? CefRequestContext.createContext(null) : CefRequestContext.getGlobalContext();
        BrowserTab[] owner = new BrowserTab[1];
        Function<String, BrowserHandle> factory = target -> createBrowser(target, context, owner);
        String target = BrowserTab.normalizeUrl(url);
        owner[0] = new BrowserTab(factory.apply(target), target, incognito);
        factories.put(owner[0], factory);
        tabs.add(owner[0]);
        activeTab = owner[0];
        return owner[0];
    }

    private BrowserHandle createBrowser(String url, CefRequestContext context, BrowserTab[] owner) {
        CefClient client = app().createClient();
        client.addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public void onRenderProcessTerminated(CefBrowser browser, TerminationStatus status, int errorCode, String errorString) {
                LOGGER.warn("Page process of tab {} ended: {}", owner[0].getId(), status);
                owner[0].markCrashed();
            }
        });
        // A client disposed before its browser exists is gone when Chromium reports the browser,
        // which then fails hard; so a handle is given out only once its browser is there.
        CountDownLatch created = new CountDownLatch(1);
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override
            public void onAfterCreated(CefBrowser browser) {
                created.countDown();
            }
        });
        CefTextureBridge bridge = new CefTextureBridge(INITIAL_WIDTH, INITIAL_HEIGHT);
        HeadlessOsrBrowser browser = new HeadlessOsrBrowser(client, url, context, bridge, bridge.surfaceWidth(), bridge.surfaceHeight());
        bridge.attach(browser);
        browser.createImmediately();
        try {
            created.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new BrowserHandle(browser, client, bridge);
    }

    /** The tabs of the overlay's strip; a tab in a PiP window is not among them. */
    public List<BrowserTab> getTabs() { return tabs; }

    public BrowserTab getActiveTab() { return activeTab; }

    public void setActiveTab(BrowserTab tab) { activeTab = tab; }

    /** Takes a tab out of the strip without closing it; its neighbour becomes active. */
    public void detachTab(BrowserTab tab) {
        int index = tabs.indexOf(tab);
        tabs.remove(tab);
        if (tab == activeTab) activeTab = tabs.isEmpty() ? null : tabs.get(Math.min(Math.max(index, 0), tabs.size() - 1));
    }

    public void closeTab(BrowserTab tab) {
        detachTab(tab);
        factories.remove(tab);
        tab.close();
    }

    /** Run from the client tick: suspends each tab of the strip not drawn for longer than maxIdleMillis. */
    public void suspendIdleTabs(long maxIdleMillis) {
        for (BrowserTab tab : tabs) {
            if (tab.idleMillis() > maxIdleMillis) tab.suspend(factories.get(tab));
        }
    }
}
