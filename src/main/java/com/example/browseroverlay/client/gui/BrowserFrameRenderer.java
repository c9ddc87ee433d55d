package com.example.browseroverlay.client.gui;

import com.example.browseroverlay.client.browser.BrowserTab;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Draws a tab's latest frame where the tab is shown, wherever that is. */
@Environment(EnvType.CLIENT)
public final class BrowserFrameRenderer {
    private BrowserFrameRenderer() {
    }

    /** Drawing a tab counts as using it: a suspended tab is resumed, and the drawn size becomes its size. */
    public static void draw(class_332 g, BrowserTab tab, int x, int y, int w, int h, float opacity) {
        tab.resume();
        tab.setVisible(true);
        tab.resize(w, h);
        int alpha = Math.max(0, Math.min(255, Math.round(255 * opacity)));
        class_327 font = class_310.method_1551().field_1772;
        GpuTextureView view = tab.getTextureView();
        if (view != null) {
            g.method_70847(class_10799.field_56883, view, x, y, x + w, y + h, 0f, 1f, 0f, 1f, Theme.withAlpha(0xFFFFFF, alpha));
        } else {
            g.method_25294(x, y, x + w, y + h, Theme.withAlpha(0x1E2126, alpha));
            String text = "Loading...";
            g.method_51433(font, text, x + (w - font.method_1727(text)) / 2, y + (h - font.field_2000) / 2, 0xFF9AA0A8, false);
        }
        if (tab.isCrashed()) {
            String text = Ui.ellipsize("This page's process has ended", w - 12);
            g.method_25294(x, y, x + w, y + font.field_2000 + 8, 0xE0B3261E);
            g.method_51433(font, text, x + 6, y + 4, 0xFFFFFFFF, false);
        }
    }
}
