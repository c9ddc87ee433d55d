/*
 * Checks the start through the launcher and the config and theme fallbacks. One test starts the
 * shared game through Game.client and inspects what the entry points left behind. The other two
 * call OverlayConfig and Theme directly on fresh objects and a temporary directory, so they need
 * no running game.
 */
package com.example.browseroverlay.client;

import com.example.browseroverlay.client.config.OverlayConfig;
import com.example.browseroverlay.client.gui.Theme;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.Event;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The start through the launcher, and the settings it reads. */
class StartTest {
    @Test
    void theLauncherRunsTheEntryPointsOfFabricModJson() throws Exception {
        // Game.client writes the run's config (bottom-left, 200 wide) before starting, so the
        // values asserted below come from that file, not from the defaults.
        Game.client();
        assertEquals("false", System.getProperty("java.awt.headless"), "preLaunch ran");
        OverlayConfig config = BrowserOverlayClient.getConfig();
        assertEquals("bottom-left", config.pipCorner, "the client entry point read the config file");
        assertEquals(200, config.pipWidth);
        assertEquals(1, HudElementRegistry.ELEMENTS.size(), "the PiP HUD element");
        // Event keeps its listeners in a private field, which reflection reads to count the
        // END_CLIENT_TICK handlers the start registered.
        var listeners = Event.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertEquals(2, ((List<?>) listeners.get(ClientTickEvents.END_CLIENT_TICK)).size(), "the PiP key poll and the mod's tick handler");
    }

    @Test
    void anAbsentConfigIsWrittenWithTheDefaultsAndAnUnreadableOneGivesThem(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config").resolve("browseroverlay.json");
        // The file does not exist yet; the load writes the defaults there, which are compared as
        // parsed JSON so that field order and whitespace don't matter.
        OverlayConfig.load(file);
        String defaults = new Gson().toJson(new OverlayConfig());
        assertEquals(JsonParser.parseString(defaults), JsonParser.parseString(Files.readString(file)));
        // A file that is not JSON makes load return the defaults.
        Files.writeString(file, "{ not json");
        assertEquals(defaults, new Gson().toJson(OverlayConfig.load(file)));
    }

    @Test
    void anUnknownThemeNameGivesTheDefaultPreset() {
        OverlayConfig config = new OverlayConfig();
        config.theme = "no-such-theme";
        // An unmatched name gives OCEAN, and "Grape" giving GRAPE shows that the match ignores
        // case.
        assertEquals(Theme.OCEAN, Theme.resolve(config));
        config.theme = "Grape";
        assertEquals(Theme.GRAPE, Theme.resolve(config));
    }
}
