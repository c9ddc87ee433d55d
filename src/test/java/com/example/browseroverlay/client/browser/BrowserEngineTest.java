/*
 * Drives real Chromium tabs through BrowserEngine inside the shared game. Each test opens tabs on
 * pages served by Game.page and polls with Game.until for titles that the pages set from script,
 * which is how page state is read back. draw renders a tab the way the overlay does; this both
 * yields pixels to check and counts as a recent draw for idle suspension. Game.reset closes every
 * tab after each test.
 */
package com.example.browseroverlay.client.browser;

import com.example.browseroverlay.client.Game;
import com.example.browseroverlay.client.gui.BrowserFrameRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_332;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Chromium tabs: frames, private contexts, idle suspension and crashes (x86-64 only: no arm64 natives). */
@EnabledOnOs(architectures = "amd64")
class BrowserEngineTest {
    private final BrowserEngine engine = BrowserEngine.get();

    @BeforeEach
    void start() throws Exception {
        Game.client();
    }

    @AfterEach
    void reset() {
        Game.reset();
    }

    /** Draws the tab as the overlay and the PiP windows do, at 400 x 300. */
    private static BufferedImage draw(BrowserTab tab) {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        // Drawing at 400 x 300 also sizes the page: the suspension test waits for innerWidth 400.
        BrowserFrameRenderer.draw(new class_332(image), tab, 0, 0, 400, 300, 1f);
        return image;
    }

    private static String cmdline(ProcessHandle process) {
        try {
            // The process's arguments are read from /proc; if the read fails, the empty string
            // keeps that process out of the renderer filter.
            return Files.readString(Path.of("/proc", Long.toString(process.pid()), "cmdline"));
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void aTabGetsItsTitleAndItsFramesReachTheTexture() throws Exception {
        BrowserTab tab = engine.openTab(Game.page("green.html", "<title>Green</title><body style='background:#00ff00'>"), false);
        Game.until("the title", () -> tab.getTitle().equals("Green"));
        // The page colour #00ff00 reads back as opaque ARGB 0xFF00FF00 at the image centre once a
        // frame has reached the texture.
        Game.until("a green frame", () -> draw(tab).getRGB(200, 150) == 0xFF00FF00);
    }

    @Test
    void aPrivateTabSeesNoStorageOrCookieOfOtherTabs() throws Exception {
        String get = Game.page("get.html", "<script>document.title = 'got:' + localStorage.getItem('k') + ':' + document.cookie</script>");
        BrowserTab setter = engine.openTab(Game.page("set.html",
                "<script>localStorage.setItem('k', 'v'); document.cookie = 'c=1'; document.title = 'set'</script>"), false);
        Game.until("the values set", () -> setter.getTitle().equals("set"));
        BrowserTab normal = engine.openTab(get, false);
        BrowserTab incognito = engine.openTab(get, true);
        Game.until("the normal tab's read", () -> normal.getTitle().equals("got:v:c=1"));
        // The private tab finds no stored value and no cookie, so getItem gives null and the
        // cookie string is empty.
        Game.until("the private tab's read", () -> incognito.getTitle().equals("got:null:"));
        assertTrue(incognito.isIncognito());
    }

    @Test
    void anIdleTabIsSuspendedAndResumesAtItsUrlTitleZoomAndSize() throws Exception {
        String url = Game.page("size.html", "<script>onresize = onload = () => document.title = 'w' + innerWidth + ' ' + Date.now()</script>");
        BrowserTab tab = engine.openTab(url, false);
        // draw never returns null, so the check is there to draw, and thus size, the tab on each
        // poll.
        Game.until("the page at the drawn size", () -> draw(tab) != null && tab.getTitle().startsWith("w400 "));
        tab.zoomIn();
        Game.until("the zoomed width", () -> draw(tab) != null && !tab.getTitle().startsWith("w400 "));
        String width = tab.getTitle().split(" ")[0];
        String title = tab.getTitle();

        // With the real idle limit, the tab drawn a moment ago stays live; a limit of -1 counts
        // every tab as idle and suspends it at once.
        engine.suspendIdleTabs(BrowserEngine.IDLE_SUSPEND_MILLIS);
        assertFalse(tab.isSuspended(), "a tab just drawn is not idle");
        engine.suspendIdleTabs(-1);
        assertTrue(tab.isSuspended());
        assertEquals(url, tab.getUrl());
        assertEquals(title, tab.getTitle());

        draw(tab);
        assertFalse(tab.isSuspended());
        // The resumed page sets a new title, since Date.now differs, yet it starts with the same
        // zoomed width, which shows the zoom came back; one zoomIn step is 1.1.
        Game.until("the page loaded again, zoomed", () -> draw(tab) != null && !tab.getTitle().equals(title) && tab.getTitle().startsWith(width + " "));
        assertEquals(url, tab.getUrl());
        assertEquals(1.1, tab.getZoom(), 1e-9);
        // Chromium keeps zoom per site, and the same host serves the later tests.
        tab.zoomReset();
    }

    @Test
    void aTabWhosePageProcessDiesIsMarkedCrashedAfterAResumeToo() throws Exception {
        BrowserTab tab = engine.openTab(Game.page("crash.html", "<title>Alive</title>"), false);
        Game.until("the page", () -> tab.getTitle().equals("Alive"));
        // Suspending and then drawing puts the tab through a resume first, so the crash mark is
        // checked on a resumed browser.
        engine.suspendIdleTabs(-1);
        draw(tab);
        Game.until("the page again", () -> !tab.isLoading());
        assertFalse(tab.isCrashed());
        // Killing every descendant process with --type=renderer among its arguments ends the
        // page's renderer.
        ProcessHandle.current().descendants()
                .filter(p -> cmdline(p).contains("--type=renderer"))
                .forEach(ProcessHandle::destroyForcibly);
        Game.until("the crash mark", tab::isCrashed);
    }
}
