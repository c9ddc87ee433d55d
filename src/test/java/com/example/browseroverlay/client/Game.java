package com.example.browseroverlay.client;

import com.example.browseroverlay.client.browser.BrowserEngine;
import com.example.browseroverlay.client.gui.PictureInPictureManager;
import com.example.browseroverlay.client.gui.PictureInPictureWindow;
import com.sun.net.httpserver.HttpServer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.class_310;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The game, started once per test run through the launcher with a config file of its own, local
 * pages for it to load, and input as the window would send it.
 */
public final class Game {
    /** The config file the run starts with: PiPs of 200 x 120 in the bottom-left corner. */
    public static final String CONFIG = "{\"pipWidth\": 200, \"pipHeight\": 120, \"pipCorner\": \"bottom-left\", \"pipOpacity\": 1.0, \"theme\": \"forest\"}";
    /** The stand-in game view's colour, where nothing else is drawn. */
    public static final int GAME_VIEW = 0xFF6B8E4E;
    private static final Map<String, String> PAGES = new ConcurrentHashMap<>();
    private static class_310 client;
    private static HttpServer server;

    private Game() {
    }

    public static synchronized class_310 client() throws Exception {
        if (client == null) {
            // Chromium keeps zoom levels per site in its cache; each run starts without them.
            if (Files.exists(Path.of("browseroverlay", "cache"))) {
                try (var files = Files.walk(Path.of("browseroverlay", "cache"))) {
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of("config", "browseroverlay.json"), CONFIG);
            client = KnotClient.start(false);
        }
        return client;
    }

    /** Serves the html on the loopback address and returns its URL. */
    public static synchronized String page(String name, String html) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = PAGES.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        PAGES.put("/" + name, html);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Runs ticks and frames until the condition holds; fails after 20 seconds. Returns the last frame. */
    public static BufferedImage until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            client.tick();
            BufferedImage frame = client.render();
            if (condition.getAsBoolean()) return frame;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            pause(30);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A single click: it waits out the client's double-click time first. */
    public static void click(double x, double y) {
        pause(260);
        client.onCursorPos(x, y);
        client.onMouseButton(0, true);
        client.onMouseButton(0, false);
    }

    public static void drag(double fromX, double fromY, double toX, double toY) {
        client.onCursorPos(fromX, fromY);
        client.onMouseButton(0, true);
        client.onCursorPos(toX, toY);
        client.onMouseButton(0, false);
    }

    public static void key(int key, int mods) {
        client.onKey(key, 0, 1, mods);
        client.onKey(key, 0, 0, mods);
    }

    /** Types ASCII letters, digits and punctuation, as the window reports them: press, character, release. */
    public static void type(String text) {
        for (char c : text.toCharArray()) {
            int key = Character.toUpperCase(c);
            client.onKey(key, 0, 1, 0);
            client.onChar(c, 0);
            client.onKey(key, 0, 0, 0);
        }
    }

    /** The box around everything drawn over the game view. */
    public static Rectangle drawn(BufferedImage frame) {
        Rectangle box = null;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getRGB(x, y) == GAME_VIEW) continue;
                if (box == null) box = new Rectangle(x, y, 1, 1);
                else box.add(new Rectangle(x, y, 1, 1));
            }
        }
        return box;
    }

    /** Closes the screen, the PiP windows and every tab, so that each test starts bare. */
    public static void reset() {
        client.method_1507(null);
        PictureInPictureManager.get().getWindows().forEach(PictureInPictureWindow::close);
        PictureInPictureManager.get().drainPendingRestores();
        client.render();
        BrowserEngine engine = BrowserEngine.get();
        for (var tab : List.copyOf(engine.getTabs())) engine.closeTab(tab);
    }
}
