// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import org.lwjgl.glfw.GLFW;

/** A screen: the game's default handlers, which a screen overrides. */
public abstract class class_437 {
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    /** Fabric's per-screen events, which Fabric keeps on the screen; emptied at each init. */
    public final Map<Class<?>, Event<?>> fabricEvents = new HashMap<>();

    protected class_437(class_2561 title) {
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25402(class_11909 click, boolean doubled) { return false; }

    public boolean method_25406(class_11909 click) { return false; }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) { return false; }

    public void method_16014(double mouseX, double mouseY) {
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /** Esc closes the screen. */
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() != GLFW.GLFW_KEY_ESCAPE) return false;
        method_25419();
        return true;
    }

    public boolean method_16803(class_11908 key) { return false; }

    public boolean method_25400(class_11905 chr) { return false; }

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {
    }

    public void method_25393() {
    }
}
