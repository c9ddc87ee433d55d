package com.example.browseroverlay.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's settings, kept as JSON in the game's config folder. */
@Environment(EnvType.CLIENT)
public final class OverlayConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("BrowserOverlay/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public int pipWidth = 320;
    public int pipHeight = 180;
    /** "top-left", "top-right", "bottom-left" or "bottom-right". */
    public String pipCorner = "bottom-right";
    /** 0 to 1. */
    public float pipOpacity = 1.0f;
    /** A preset name of Theme. */
    public String theme = "ocean";

    /** Reads the file, or writes it with the defaults when it is absent. */
    public static OverlayConfig load(Path path) {
        try {
            if (Files.exists(path)) {
                OverlayConfig read = GSON.fromJson(Files.readString(path), OverlayConfig.class);
                if (read != null) return read;
            }
            OverlayConfig defaults = new OverlayConfig();
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(defaults));
            return defaults;
        } catch (IOException | JsonParseException e) {
            LOGGER.warn("Could not read {}, using the defaults", path, e);
            return new OverlayConfig();
        }
    }
}
