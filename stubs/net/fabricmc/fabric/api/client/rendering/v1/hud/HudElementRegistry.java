// Stand-in for the Fabric API: only the members the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2960;

public final class HudElementRegistry {
    /** Drawn by the client each frame, in this order. */
    public static final List<HudElement> ELEMENTS = new ArrayList<>();

    public static void addLast(class_2960 id, HudElement element) { ELEMENTS.add(element); }
}
