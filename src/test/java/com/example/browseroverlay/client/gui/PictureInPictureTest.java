/*
 * Tests PiP windows under the run's config. Each test opens a tab on a green page, which writes
 * its innerWidth and clicks into its title, shrinks it into a PiP and waits for the width 200.
 * Game.drawn finds the window in a rendered frame as the box of pixels unlike the game view.
 * PlainScreen, a screen with nothing of the mod in it, checks that the windows still take input
 * over other screens.
 */
package com.example.browseroverlay.client.gui;

import com.example.browseroverlay.client.Game;
import com.example.browseroverlay.client.browser.BrowserEngine;
import com.example.browseroverlay.client.browser.BrowserTab;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** PiP windows over the HUD and over other screens, placed by the run's config (200 x 120, bottom-left). */
@EnabledOnOs(architectures = "amd64")
class PictureInPictureTest {
    private static final String PAGE = "<body style='background:#00ff00'><script>onclick = () => document.title = 'clicked';"
            + " onresize = onload = () => document.title = 'w' + innerWidth</script>";
    private final PictureInPictureManager manager = PictureInPictureManager.get();
    private class_310 client;

    /** A screen of the game's own, with no part of the mod in it. */
    private static final class PlainScreen extends class_437 {
        PlainScreen() {
            super(class_2561.method_43470("plain"));
        }
    }

    @BeforeEach
    void start() throws Exception {
        client = Game.client();
    }

    @AfterEach
    void reset() {
        Game.reset();
    }

    private BrowserTab pip(String name) throws Exception {
        BrowserTab tab = BrowserEngine.get().openTab(Game.page(name, PAGE), false);
        manager.shrinkToPip(tab);
        // w200 shows that the page has been resized to the configured PiP width.
        Game.until("the page in the PiP", () -> tab.getTitle().equals("w200"));
        return tab;
    }

    /** The centre of a title-bar button, numbered from the right edge as the window does. */
    private static int buttonX(Rectangle window, int fromRight) {
        // Buttons are 14 px wide counted from the right edge, and + 7 gives the centre: for a 200
        // px window at x = 12, button 2 is at 12 + 200 - 28 + 7 = 191.
        return window.x + window.width - fromRight * 14 + 7;
    }

    @Test
    void aShrunkTabIsDrawnOverTheHudAtTheConfiguredCornerShowingThePage() throws Exception {
        pip("hud.html");
        // (112, 468) lies in the page area of the window, which spans x 12 to 211 and y 394 to
        // 527.
        BufferedImage frame = Game.until("the page's pixels", () -> client.render().getRGB(112, 468) == 0xFF00FF00);
        // The box is the 120 px page plus a 14 px title bar, 134 tall, set 12 px from the left and
        // 12 px above the bottom of the 540 px view: 394 + 134 = 528.
        assertEquals(new Rectangle(12, 394, 200, 134), Game.drawn(frame));
    }

    @Test
    void overAnotherScreenTheButtonsShowTipsResizeAndTheBarDragsAndTheBodyTakesClicks() throws Exception {
        BrowserTab tab = pip("screen.html");
        client.method_1507(new PlainScreen());
        Rectangle window = Game.drawn(client.render());

        client.onCursorPos(buttonX(window, 3), window.y + 7);
        // Hovering alone shows the tip, which is drawn above the window, so the pixel 8 px above
        // the bar differs from the game view.
        assertNotEquals(Game.GAME_VIEW, client.render().getRGB(buttonX(window, 3), window.y - 8), "the tooltip above the grow button");
        Game.click(buttonX(window, 3), window.y + 7);
        // Button 3 grows the page to 240 px; button 4, counted on the grown window, shrinks it
        // back to 200.
        Game.until("the grown page", () -> tab.getTitle().equals("w240"));
        Rectangle grown = Game.drawn(client.render());
        assertEquals(240, grown.width);
        Game.click(buttonX(grown, 4), grown.y + 7);
        Game.until("the shrunk page", () -> tab.getTitle().equals("w200"));

        Rectangle before = Game.drawn(client.render());
        // Dragging the bar moves the window 300 right and 200 up, and its size stays the same.
        Game.drag(before.x + 20, before.y + 7, before.x + 320, before.y - 193);
        Rectangle dragged = Game.drawn(client.render());
        assertEquals(new Rectangle(before.x + 300, before.y - 200, before.width, before.height), dragged);

        // The point 60 px down lies below the bar, so the click reaches the page's onclick.
        Game.click(dragged.x + 100, dragged.y + 60);
        Game.until("the page's click handler", () -> tab.getTitle().equals("clicked"));
    }

    @Test
    void closeClosesTheTabAndBackToTabsQueuesIt() throws Exception {
        BrowserTab closing = pip("close.html");
        client.method_1507(new PlainScreen());
        Rectangle window = Game.drawn(client.render());
        Game.click(buttonX(window, 1), window.y + 7);
        assertFalse(BrowserEngine.get().getTabs().contains(closing));
        // A closed tab has no browser, so its URL reads about:blank.
        assertEquals("about:blank", closing.getUrl(), "a closed tab has no browser");

        BrowserTab restoring = pip("restore.html");
        window = Game.drawn(client.render());
        Game.click(buttonX(window, 2), window.y + 7);
        // Button 2 queues the tab for the tab list and closes the window; drainPendingRestores
        // hands over the queue.
        assertEquals(java.util.List.of(restoring), manager.drainPendingRestores());
        assertTrue(manager.getWindows().stream().allMatch(PictureInPictureWindow::isClosed));
    }

    @Test
    void aWindowStaysOnScreenAndNoSmallerThanItsMinimum() throws Exception {
        pip("rules.html");
        PictureInPictureWindow window = manager.getWindows().get(0);
        // Five halvings go past the minimum of 120 x 70; the drawn box adds the 14 px bar, so it
        // is 84 tall.
        for (int i = 0; i < 5; i++) window.resizeBy(0.5f);
        assertEquals(new java.awt.Dimension(120, 84), Game.drawn(client.render()).getSize(), "120 x 70 and the title bar");
        for (int i = 0; i < 10; i++) window.resizeBy(2f);
        // Ten doublings are capped at the 960 x 540 view, which puts the window at the origin.
        assertEquals(new Rectangle(0, 0, 960, 540), Game.drawn(client.render()), "no larger than the screen");
        window.resizeBy(0.25f);
        Rectangle small = Game.drawn(client.render());
        client.method_1507(new PlainScreen());
        // The drag ends at (-500, -500), well off screen, and the window is held at the top-left
        // corner.
        Game.drag(small.x + 10, small.y + 7, -500, -500);
        assertEquals(new Rectangle(0, 0, small.width, small.height), Game.drawn(client.render()), "dragged past the corner");
    }
}
