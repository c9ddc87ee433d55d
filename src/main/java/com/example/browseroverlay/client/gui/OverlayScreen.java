/*
 * Shows the active browser tab below a two-row header of tabs and toolbar, and turns clicks,
 * drags, scrolls and keys into tab actions or page input. The tab list and the active tab are read
 * from BrowserEngine on each call, and this screen keeps only the text fields' edit state and
 * whether a press began on the page. Clicks and drags, and keys while a PiP window holds keyboard
 * focus, go to the PiP manager first. Rendering draws the header, then the page, then the PiP
 * windows, then the queued tooltips, so each layer covers the ones before it.
 */
package com.example.browseroverlay.client.gui;

import com.example.browseroverlay.client.BrowserOverlayClient;
import com.example.browseroverlay.client.browser.BrowserEngine;
import com.example.browseroverlay.client.browser.BrowserTab;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The browser overlay: a tab strip, a toolbar with the address and find fields, the active tab's
 * page, and the PiP windows on top. The PiP hooks skip this screen, so it draws the windows and
 * routes input to them first itself.
 */
@Environment(EnvType.CLIENT)
public final class OverlayScreen extends class_437 {
    private static final int TAB_H = 20;
    /**
     * Height of the toolbar row below the strip, so the page starts at 20 + 24 = 44.
     */
    private static final int BAR_H = 24;
    /** Top of the page area. */
    private static final int TOP = TAB_H + BAR_H;
    private static final int BTN = 20;
    private static final int TAB_MAX_W = 160;
    private static final int FIND_W = 160;
    /** Blank: normalizeUrl turns an empty address into about:blank. */
    private static final String NEW_TAB_URL = "";

    /**
     * Which text field takes typed keys; NONE sends keys and characters to the page.
     */
    private enum Field { NONE, ADDRESS, FIND }

    private final BrowserEngine engine = BrowserEngine.get();
    private final PictureInPictureManager pip = PictureInPictureManager.get();
    private Field focus = Field.NONE;
    private String address = "";
    // The whole address is selected when the field takes focus, so typing replaces it.
    private boolean addressSelected;
    /**
     * Shows the find field, which also narrows the address field to make room for it.
     */
    private boolean findOpen;
    private String findQuery = "";
    /**
     * Query of the last Enter in the find field, compared to tell a repeat search from a new one.
     */
    private String lastFindQuery = "";
    // A press that began on the page sends its drags and release to the page too.
    private boolean pagePressed;

    public OverlayScreen() {
        super(class_2561.method_43470("Browser"));
    }

    @Override
    protected void method_25426() {
        // Tabs sent back from PiP are taken in before the empty check, so a restored tab keeps a
        // blank one from being opened.
        restorePending();
        if (engine.getTabs().isEmpty()) newTab(false);
    }

    /** Tabs sent back from PiP rejoin the strip, the last of them active. */
    private void restorePending() {
        for (BrowserTab tab : pip.drainPendingRestores()) {
            engine.getTabs().add(tab);
            engine.setActiveTab(tab);
        }
    }

    /* ---- Layout ----------------------------------------------------------- */

    private int tabWidth() {
        // The strip width, less the new-tab square and 8 px of margins, is split among the tabs
        // and capped at TAB_MAX_W; max(1, ...) keeps an empty strip from dividing by zero.
        // Example: width 854 leaves 826, so 3 tabs get 160 (the cap) and 8 tabs get 103.
        return Math.min(TAB_MAX_W, (field_22789 - TAB_H - 8) / Math.max(1, engine.getTabs().size()));
    }

    private Ui.Box tabBox(int index) {
        return new Ui.Box(4 + index * tabWidth(), 2, tabWidth() - 2, TAB_H - 2);
    }

    private Ui.Box plusBox() {
        return new Ui.Box(4 + engine.getTabs().size() * tabWidth(), 2, TAB_H - 2, TAB_H - 2);
    }

    /** Toolbar slot: 0, 1, 2 ... from the left (the address starts at 3); -1, -2 from the right. */
    private Ui.Box toolButton(int slot) {
        // Left slots step 22 px from x = 4, and right slots count back from 2 px short of the
        // edge. Example: width 854 puts slot 3 at 70, slot -1 at 830 and slot -2 at 808.
        int x = slot >= 0 ? 4 + slot * (BTN + 2) : field_22789 - 2 + slot * (BTN + 2);
        return new Ui.Box(x, TAB_H + 2, BTN, BTN);
    }

    private Ui.Box findBox() {
        // Ends 4 px left of the PiP button, so at width 854 it spans 644 to 804.
        return new Ui.Box(toolButton(-2).x() - 4 - FIND_W, TAB_H + 2, FIND_W, BTN);
    }

    private Ui.Box addressBox() {
        int x = toolButton(3).x();
        // The address fills the gap up to 4 px before the find field when it is open, else up to 4
        // px before the PiP button; at width 854 that is 734 px wide, or 570 with find open.
        int right = (findOpen ? findBox().x() : toolButton(-2).x()) - 4;
        return new Ui.Box(x, TAB_H + 2, right - x, BTN);
    }

    /* ---- Drawing ---------------------------------------------------------- */

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Also run every frame, so tabs sent back from PiP while the screen is open rejoin the
        // strip without reopening it.
        restorePending();
        int accent = Theme.resolve(BrowserOverlayClient.getConfig()).accent;
        BrowserTab active = engine.getActiveTab();
        g.method_25294(0, 0, field_22789, field_22790, 0xFF0F1114);
        g.method_25294(0, 0, field_22789, TOP, 0xFF181B20);

        List<BrowserTab> tabs = engine.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            BrowserTab tab = tabs.get(i);
            Ui.Box b = tabBox(i);
            // The active tab gets the opaque accent colour, a hovered tab a lighter grey, and the
            // others the plain fill.
            int bg = tab == active ? Theme.withAlpha(accent, 255) : b.contains(mouseX, mouseY) ? 0xFF30343C : 0xFF23272D;
            Draw.fillRoundedTop(g, b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), 4, bg);
            int tx = b.x() + 6;
            if (tab.isIncognito()) {
                // Private tabs carry a violet mark before their title.
                g.method_25294(tx, b.y() + 6, tx + 5, b.y() + 11, 0xFFB98CFF);
                tx += 9;
            }
            g.method_51433(field_22793, Ui.ellipsize(tab.getTitle(), b.x() + b.w() - tx - 4), tx, b.y() + 5, 0xFFF4F5F7, false);
        }
        Ui.Box plus = plusBox();
        button(g, plus, mouseX, mouseY, "New tab");
        Icons.plus(g, plus.x() + 2, plus.y() + 2, plus.w() - 4, 0xFFDDE0E4);

        button(g, toolButton(0), mouseX, mouseY, "Back");
        label(g, toolButton(0), "\u2190");
        button(g, toolButton(1), mouseX, mouseY, "Forward");
        label(g, toolButton(1), "\u2192");
        boolean loading = active != null && active.isLoading();
        Ui.Box reload = toolButton(2);
        // While the tab loads, this button stops the load and shows a cross instead of the reload
        // arrow; the click handler makes the same choice.
        button(g, reload, mouseX, mouseY, loading ? "Stop" : "Reload");
        if (loading) Icons.close(g, reload.x() + 2, reload.y() + 2, BTN - 4, 0xFFDDE0E4);
        else label(g, reload, "\u21BB");
        Ui.Box toPip = toolButton(-2);
        button(g, toPip, mouseX, mouseY, "Picture in picture");
        Icons.minus(g, toPip.x() + 2, toPip.y() + 2, BTN - 4, 0xFFDDE0E4);
        Ui.Box close = toolButton(-1);
        button(g, close, mouseX, mouseY, "Close tab");
        Icons.close(g, close.x() + 2, close.y() + 2, BTN - 4, 0xFFFF6B6B);

        // While editing, the buffer is shown; otherwise the field shows the active tab's current
        // URL, so it follows navigation.
        String shown = focus == Field.ADDRESS ? address : active == null ? "" : active.getUrl();
        textField(g, addressBox(), shown, focus == Field.ADDRESS, accent);
        // The placeholder word appears only when the query is empty and the field is unfocused, so
        // focusing the field gives an empty box with a caret.
        if (findOpen) textField(g, findBox(), findQuery.isEmpty() && focus != Field.FIND ? "Find" : findQuery, focus == Field.FIND, accent);

        if (active != null) {
            // Drawn over the whole area below the header, which also sets the tab's browser to
            // this size.
            BrowserFrameRenderer.draw(g, active, 0, TOP, field_22789, field_22790 - TOP, 1f);
        } else {
            String hint = "No tabs: press Ctrl+T";
            g.method_51433(field_22793, hint, (field_22789 - field_22793.method_1727(hint)) / 2, field_22790 / 2, 0xFF9AA0A8, false);
        }
        pip.render(g, mouseX, mouseY);
        Ui.flushTooltips(g, field_22789, field_22790);
    }

    private void button(class_332 g, Ui.Box b, int mouseX, int mouseY, String tip) {
        boolean hover = b.contains(mouseX, mouseY);
        Draw.fillRounded(g, b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), 4, hover ? 0xFF3A3F48 : 0xFF262A31);
        if (hover) Ui.queueTooltip(b.cx(), b.y(), tip);
    }

    private void label(class_332 g, Ui.Box b, String text) {
        g.method_51433(field_22793, text, b.cx() - field_22793.method_1727(text) / 2, b.y() + (b.h() - field_22793.field_2000) / 2, 0xFFDDE0E4, false);
    }

    private void textField(class_332 g, Ui.Box b, String text, boolean focused, int accent) {
        Draw.fillRounded(g, b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), 4, focused ? Theme.withAlpha(accent, 255) : 0xFF262A31);
        Draw.fillRounded(g, b.x() + 1, b.y() + 1, b.x() + b.w() - 1, b.y() + b.h() - 1, 4, 0xFF121418);
        int ty = b.y() + (b.h() - field_22793.field_2000) / 2;
        String fitted = Ui.ellipsize(text, b.w() - 14);
        // Only the address field shows a selection, marking that the next keystroke replaces the
        // whole text.
        if (focused && addressSelected && focus == Field.ADDRESS) {
            g.method_25294(b.x() + 5, ty - 1, b.x() + 7 + field_22793.method_1727(fitted), ty + field_22793.field_2000 + 1, Theme.withAlpha(accent, 120));
        }
        g.method_51433(field_22793, fitted + (focused ? "_" : ""), b.x() + 6, ty, 0xFFF4F5F7, false);
    }

    /* ---- Mouse ------------------------------------------------------------ */

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // A click taken by a PiP window goes no further; any other click takes keyboard focus away
        // from PiP.
        if (pip.mouseClicked(click, doubled)) return true;
        pip.clearFocus();
        double mx = click.comp_4798();
        double my = click.comp_4799();
        focus = Field.NONE;
        BrowserTab active = engine.getActiveTab();
        List<BrowserTab> tabs = engine.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabBox(i).contains(mx, my)) {
                engine.setActiveTab(tabs.get(i));
                return true;
            }
        }
        // Tested before the strip catch-all, since the plus box lies inside the strip row; a click
        // elsewhere in that row does nothing.
        if (plusBox().contains(mx, my)) newTab(false);
        else if (my < TAB_H) return true;
        else if (my >= TOP) {
            if (active == null) return true;
            pagePressed = true;
            // Page coordinates are screen coordinates shifted up by TOP, so y = 44 is the page's
            // row 0.
            active.onMouseClickedLocal((int) mx, (int) my - TOP, click, doubled);
        } else if (addressBox().contains(mx, my)) focusAddress();
        else if (findOpen && findBox().contains(mx, my)) focus = Field.FIND;
        else if (active == null) return true;
        else if (toolButton(0).contains(mx, my)) active.goBack();
        else if (toolButton(1).contains(mx, my)) active.goForward();
        else if (toolButton(2).contains(mx, my)) {
            // The same choice as the button's drawn icon: stop while loading, else reload.
            if (active.isLoading()) active.stopLoad();
            else active.reload();
        } else if (toolButton(-2).contains(mx, my)) {
            // The tab is taken out of the strip before PiP gets it, so a neighbour becomes active
            // while the tab stays open.
            engine.detachTab(active);
            pip.shrinkToPip(active);
        } else if (toolButton(-1).contains(mx, my)) engine.closeTab(active);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Every PiP window sees the release, so a window drag ends wherever the button comes up.
        pip.mouseReleased(click);
        BrowserTab active = engine.getActiveTab();
        // The release reaches the page only if the press began there, and the flag is cleared
        // either way.
        if (pagePressed && active != null) active.onMouseReleasedLocal((int) click.comp_4798(), (int) click.comp_4799() - TOP, click);
        pagePressed = false;
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (pip.mouseDragged(click)) return true;
        BrowserTab active = engine.getActiveTab();
        // Drags become page moves only for a press that began on the page, with no area check, so
        // y goes negative when the pointer rises above the page.
        if (pagePressed && active != null) active.onMouseMoved((int) click.comp_4798(), (int) click.comp_4799() - TOP);
        return true;
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        BrowserTab active = engine.getActiveTab();
        if (mouseY >= TOP && active != null) active.onMouseMoved((int) mouseX, (int) mouseY - TOP);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        BrowserTab active = engine.getActiveTab();
        // GLFW's sign is the one Chromium takes through JCEF: positive scrolls up.
        if (mouseY >= TOP && active != null) active.onMouseScrolled((int) mouseX, (int) mouseY - TOP, vertical);
        return true;
    }

    /* ---- Keyboard --------------------------------------------------------- */

    @Override
    public boolean method_25404(class_11908 key) {
        // A PiP window with keyboard focus takes every key, and its answer is returned.
        if (pip.hasKeyboardFocus()) return pip.keyPressed(key);
        int code = key.comp_4795();
        boolean ctrl = (key.comp_4797() & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (key.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0;
        boolean alt = (key.comp_4797() & GLFW.GLFW_MOD_ALT) != 0;
        BrowserTab active = engine.getActiveTab();
        if (focus != Field.NONE) return fieldKey(code, shift, active);
        // Both new-tab shortcuts are tested before the no-tab check, so they work on an empty
        // strip; Escape, and any other key when there is no tab, goes to the base screen.
        if (ctrl && shift && code == GLFW.GLFW_KEY_N) newTab(true);
        else if (ctrl && code == GLFW.GLFW_KEY_T) newTab(false);
        else if (code == GLFW.GLFW_KEY_ESCAPE || active == null) return super.method_25404(key);
        else if (ctrl && code == GLFW.GLFW_KEY_W) engine.closeTab(active);
        else if (ctrl && code == GLFW.GLFW_KEY_TAB) {
            List<BrowserTab> tabs = engine.getTabs();
            // Ctrl+Tab moves right and wraps, so with 3 tabs index 2 goes to 0.
            engine.setActiveTab(tabs.get((tabs.indexOf(active) + 1) % tabs.size()));
        } else if (ctrl && code == GLFW.GLFW_KEY_L) focusAddress();
        else if (ctrl && code == GLFW.GLFW_KEY_F) {
            findOpen = true;
            focus = Field.FIND;
        } else if (ctrl && (code == GLFW.GLFW_KEY_EQUAL || code == GLFW.GLFW_KEY_KP_ADD)) active.zoomIn();
        else if (ctrl && (code == GLFW.GLFW_KEY_MINUS || code == GLFW.GLFW_KEY_KP_SUBTRACT)) active.zoomOut();
        else if (ctrl && code == GLFW.GLFW_KEY_0) active.zoomReset();
        else if (alt && code == GLFW.GLFW_KEY_LEFT) active.goBack();
        else if (alt && code == GLFW.GLFW_KEY_RIGHT) active.goForward();
        else if (code == GLFW.GLFW_KEY_F5) active.reload();
        else active.onKeyPressed(key);
        return true;
    }

    /** Editing keys of the focused field: Enter acts, Esc leaves (and ends a find). */
    private boolean fieldKey(int code, boolean shift, BrowserTab active) {
        // Leaving the find field also hides it and stops the tab's find; leaving the address keeps
        // the buffer, but the field goes back to showing the tab's URL.
        if (code == GLFW.GLFW_KEY_ESCAPE) {
            if (focus == Field.FIND) {
                findOpen = false;
                if (active != null) active.stopFind();
            }
            focus = Field.NONE;
        } else if (code == GLFW.GLFW_KEY_BACKSPACE && focus == Field.ADDRESS) {
            // A selected or empty address becomes empty; otherwise only the last character is
            // dropped, so "abc" becomes "ab".
            address = addressSelected || address.isEmpty() ? "" : address.substring(0, address.length() - 1);
            addressSelected = false;
        } else if (code == GLFW.GLFW_KEY_BACKSPACE && !findQuery.isEmpty()) {
            // Reached only with the find field focused, since an address focus takes the branch
            // above; an empty query is left as it is.
            findQuery = findQuery.substring(0, findQuery.length() - 1);
        } else if ((code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_KP_ENTER) && focus == Field.ADDRESS) {
            // With no tab open, Enter opens one on the typed address instead.
            if (active == null) engine.openTab(address, false);
            else active.navigate(address);
            focus = Field.NONE;
        } else if ((code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_KP_ENTER) && active != null) {
            // The same query again moves to the next match; a new one starts over.
            active.find(findQuery, !shift, findQuery.equals(lastFindQuery));
            // Shift+Enter searched backwards above; the query is stored after the search so that
            // the next Enter with it counts as a repeat.
            lastFindQuery = findQuery;
        }
        // Every key is swallowed while a field is focused, including the shortcuts and keys with
        // no branch.
        return true;
    }

    @Override
    public boolean method_16803(class_11908 key) {
        if (pip.hasKeyboardFocus()) return pip.keyReleased(key);
        BrowserTab active = engine.getActiveTab();
        // Releases reach the page only when no field is focused, matching where presses went.
        if (focus == Field.NONE && active != null) active.onKeyReleased(key);
        return true;
    }

    @Override
    public boolean method_25400(class_11905 chr) {
        if (pip.hasKeyboardFocus()) return pip.charTyped(chr);
        String typed = Character.toString(chr.comp_4793());
        BrowserTab active = engine.getActiveTab();
        if (focus == Field.ADDRESS) {
            // A selected address is replaced by the first typed character, and later characters
            // are appended.
            address = (addressSelected ? "" : address) + typed;
            addressSelected = false;
        } else if (focus == Field.FIND) findQuery += typed;
        else if (active != null) active.onCharTyped(chr);
        return true;
    }

    private void focusAddress() {
        BrowserTab active = engine.getActiveTab();
        address = active == null ? "" : active.getUrl();
        addressSelected = true;
        focus = Field.ADDRESS;
    }

    private void newTab(boolean incognito) {
        // openTab makes the new tab active, so focusAddress seeds the field from that tab and the
        // user can type a URL at once.
        engine.openTab(NEW_TAB_URL, incognito);
        focusAddress();
    }
}
