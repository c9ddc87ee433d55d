package com.example.browseroverlay.client.gui;

import com.example.browseroverlay.client.config.OverlayConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Colour presets, chosen by the config's theme name. */
@Environment(EnvType.CLIENT)
public enum Theme {
    OCEAN(0x3D8BFF),
    FOREST(0x3CC27A),
    SUNSET(0xFF8A3D),
    GRAPE(0xA46BFF);

    /** RGB, with no alpha. */
    public final int accent;

    Theme(int accent) {
        this.accent = accent;
    }

    /** An unknown or missing name gives the first preset. */
    public static Theme resolve(OverlayConfig config) {
        for (Theme theme : values()) {
            if (theme.name().equalsIgnoreCase(config.theme)) return theme;
        }
        return OCEAN;
    }

    public static int withAlpha(int rgb, int alpha) {
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }
}
