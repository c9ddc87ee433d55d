/*
 * Drives OverlayScreen only through the client's input, using Game.click, key and type, and reads
 * the results back from page titles, the tab list and rendered pixels. Before each test a fresh
 * OverlayScreen opens, which opens a tab when there is none, and the test waits for that tab to
 * load. load is the common step: it focuses the address bar, types the served URL, presses Enter
 * and waits for the page's title. Coordinates assume the 960 px wide view, with the page below
 * PAGE_TOP.
 */
package com.example.browseroverlay.client.gui;

import com.example.browseroverlay.client.Game;
import com.example.browseroverlay.client.browser.BrowserEngine;
import com.example.browseroverlay.client.browser.BrowserTab;

import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

/** The overlay driven through the client's input, as the window sends it. The page starts at y = 44. */
@EnabledOnOs(architectures = "amd64")
class OverlayScreenTest {
    private static final int PAGE_TOP = 44;
    private final BrowserEngine engine = BrowserEngine.get();
    private class_310 client;

    @BeforeEach
    void open() throws Exception {
        client = Game.client();
        client.method_1507(new OverlayScreen());
        // getActiveTab stays null until the screen has opened its tab, so it is checked before
        // isLoading.
        Game.until("the new tab", () -> engine.getActiveTab() != null && !engine.getActiveTab().isLoading());
    }

    @AfterEach
    void reset() {
        Game.reset();
    }

    /** Types the page's URL into the address bar and waits for its title. */
    private BrowserTab load(String name, String title, String html) throws Exception {
        String url = Game.page(name, "<title>" + title + "</title>" + html);
        // Ctrl+L sends the keys that follow to the address bar.
        Game.key(GLFW_KEY_L, GLFW_MOD_CONTROL);
        Game.type(url);
        Game.key(GLFW_KEY_ENTER, 0);
        // The active tab is taken after Enter and polled until it shows the page's title.
        BrowserTab tab = engine.getActiveTab();
        Game.until(title, () -> tab.getTitle().equals(title));
        return tab;
    }

    @Test
    void aUrlTypedIntoTheAddressBarLoadsAndTheTabTakesItsTitle() throws Exception {
        // Game.reset closed the previous test's tabs, so only the tab that the screen opened
        // exists.
        assertEquals(1, engine.getTabs().size(), "opening the overlay with no tab opens one");
        load("one.html", "One", "");
        assertEquals("One", engine.getTabs().get(0).getTitle());
    }

    @Test
    void aPageFieldIsFilledAndEdited() throws Exception {
        BrowserTab tab = load("field.html", "Field", "<input style='width:300px;height:30px' onfocus=\"document.title = 'focused'\" oninput=\"document.title = 'v:' + this.value\">"
                + "<div contenteditable style='width:300px;height:30px' onfocus=\"document.title = 'block'\" oninput=\"document.title = 'd:' + this.textContent\"></div>");
        // Chromium drops input until the new page's first frames are in, so the click is repeated.
        Game.until("the field's focus", () -> {
            // The click falls inside the 30 px input near the top of the page, whose onfocus
            // handler sets the title.
            Game.click(100, PAGE_TOP + 20);
            return tab.getTitle().equals("focused");
        });
        Game.type("abc");
        Game.key(GLFW_KEY_BACKSPACE, 0);
        // Backspace after "abc" removes the last character, leaving "ab".
        Game.until("one character deleted", () -> tab.getTitle().equals("v:ab"));
        Game.key(GLFW_KEY_HOME, 0);
        Game.pause(300); // Home is done by a script, which runs a little after the key
        Game.type("x");
        // Home put the caret at the start, so the x lands before "ab".
        Game.until("the edited value", () -> tab.getTitle().equals("v:xab"));
        // In an editable block Home goes to the line start as well.
        Game.click(100, PAGE_TOP + 55);
        Game.until("the block's focus", () -> tab.getTitle().equals("block"));
        Game.type("ab");
        Game.until("the block's text", () -> tab.getTitle().equals("d:ab"));
        Game.key(GLFW_KEY_HOME, 0);
        Game.pause(300);
        Game.type("x");
        Game.until("x at the block's line start", () -> tab.getTitle().equals("d:xab"));
    }

    @Test
    void backAndForwardMoveBetweenPages() throws Exception {
        load("first.html", "First", "");
        BrowserTab tab = load("second.html", "Second", "");
        // The point (14, 32) lies above PAGE_TOP, on the toolbar's back button.
        Game.click(14, 32);
        Game.until("back", () -> tab.getTitle().equals("First"));
        Game.key(GLFW_KEY_RIGHT, GLFW_MOD_ALT);
        Game.until("forward", () -> tab.getTitle().equals("Second"));
        Game.key(GLFW_KEY_LEFT, GLFW_MOD_ALT);
        Game.until("back by key", () -> tab.getTitle().equals("First"));
    }

    @Test
    void shortcutsOpenSwitchAndCloseTabs() {
        BrowserTab first = engine.getActiveTab();
        Game.key(GLFW_KEY_ESCAPE, 0);
        Game.key(GLFW_KEY_T, GLFW_MOD_CONTROL);
        Game.key(GLFW_KEY_ESCAPE, 0);
        Game.key(GLFW_KEY_N, GLFW_MOD_CONTROL | GLFW_MOD_SHIFT);
        Game.key(GLFW_KEY_ESCAPE, 0);
        // tabs is the engine's live list: its size changes below without another getTabs call.
        List<BrowserTab> tabs = engine.getTabs();
        assertEquals(3, tabs.size());
        assertTrue(tabs.get(2).isIncognito());
        assertFalse(tabs.get(1).isIncognito());
        assertSame(tabs.get(2), engine.getActiveTab());
        // Ctrl+Tab from the last tab wraps to the first one.
        Game.key(GLFW_KEY_TAB, GLFW_MOD_CONTROL);
        assertSame(first, engine.getActiveTab());
        Game.key(GLFW_KEY_W, GLFW_MOD_CONTROL);
        assertEquals(2, tabs.size());
        assertFalse(tabs.contains(first));
        // After the active first tab closes, the plain tab from Ctrl+T is first in the list and
        // becomes active.
        assertSame(tabs.get(0), engine.getActiveTab());
        // The Escapes above each left a field, so the overlay is still open.
        assertSame(client.field_1755.getClass(), OverlayScreen.class, "Esc in a field leaves the field only");
        Game.key(GLFW_KEY_ESCAPE, 0);
        assertEquals(null, client.field_1755, "Esc with no field closes the overlay");
    }

    @Test
    void zoomKeysScaleThePage() throws Exception {
        BrowserTab tab = load("zoom.html", "w960", "<script>onresize = () => document.title = 'w' + innerWidth</script>");
        Game.key(GLFW_KEY_EQUAL, GLFW_MOD_CONTROL);
        // Starting from 960 px, one Ctrl+= step divides the width by 1.1: 960 / 1.1 = 872.7, shown
        // as 873.
        Game.until("the zoomed page", () -> tab.getTitle().equals("w873"));
        Game.key(GLFW_KEY_0, GLFW_MOD_CONTROL);
        Game.until("the reset zoom", () -> tab.getTitle().equals("w960"));
    }

    @Test
    void findHighlightsAMatch() throws Exception {
        load("find.html", "Find", "<p style='font-size:40px'>a needle in hay</p>");
        Game.key(GLFW_KEY_F, GLFW_MOD_CONTROL);
        Game.type("needle");
        // The frame before Enter is the baseline; any changed pixel in the page area above y = 200
        // counts as the highlight.
        BufferedImage before = client.render();
        Game.key(GLFW_KEY_ENTER, 0);
        Game.until("the highlighted match", () -> {
            BufferedImage now = client.render();
            for (int y = PAGE_TOP; y < 200; y++) {
                for (int x = 0; x < 600; x++) if (now.getRGB(x, y) != before.getRGB(x, y)) return true;
            }
            return false;
        });
    }

    @Test
    void thePipButtonMovesTheTabOutAndBackToTabsBringsItBack() throws Exception {
        BrowserTab tab = load("pip.html", "Pip", "");
        // The point (924, 32) is the toolbar's PiP button; the tab leaves the tab list and one PiP
        // window holds it.
        Game.click(924, 32);
        assertFalse(engine.getTabs().contains(tab));
        assertEquals(1, PictureInPictureManager.get().getWindows().size());
        client.render();
        // The PiP is at x = 12 and 200 wide; with 14 px buttons numbered from the right, 12 + 200
        // - 28 + 7 is the centre of the second one, and y = 401 is on its bar.
        Game.click(12 + 200 - 28 + 7, 401);
        // The restore is queued and takes effect on the next render.
        client.render();
        assertEquals(List.of(tab), engine.getTabs());
        assertSame(tab, engine.getActiveTab());
    }

    @Test
    void keysGoToTheFocusedPipAndNotToTheActiveTab() throws Exception {
        BrowserTab pip = load("typed.html", "Typed", "<input autofocus oninput=\"document.title = 'v:' + this.value\">");
        Game.click(924, 32);
        Game.key(GLFW_KEY_T, GLFW_MOD_CONTROL);
        Game.until("the new tab", () -> !engine.getActiveTab().isLoading());
        BrowserTab active = load("keys.html", "Keys", "<script>onkeydown = () => document.title = 'key'</script>");
        // A click 20 px into the PiP body, below its bar, focuses the PiP, so the typed key
        // reaches its autofocused input.
        Game.click(12 + 100, 408 + 20);
        Game.type("q");
        Game.until("the PiP's field", () -> pip.getTitle().equals("v:q"));
        // Had the key reached the active tab, its keydown handler would have set the title to
        // "key".
        assertEquals("Keys", active.getTitle());
    }

    @Test
    void addressesBecomeUrlsOrSearches() {
        assertEquals("about:blank", BrowserTab.normalizeUrl("  "));
        assertEquals("http://127.0.0.1:8080/a", BrowserTab.normalizeUrl("http://127.0.0.1:8080/a"));
        // A bare host with a path gets https; text with spaces becomes a search, with + for each
        // space and %26 for &.
        assertEquals("https://example.org/path?x=1", BrowserTab.normalizeUrl(" example.org/path?x=1 "));
        assertEquals("https://duckduckgo.com/?q=two+words%26more", BrowserTab.normalizeUrl("two words&more"));
        // A bare localhost is not turned into an https URL.
        assertNotEquals("https://localhost", BrowserTab.normalizeUrl("localhost"));
    }
}
