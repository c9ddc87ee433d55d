// Stand-in for the Fabric API: only the members the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT =
            new Event<>(listeners -> (client, screen, w, h) -> listeners.forEach(l -> l.afterInit(client, screen, w, h)));

    @SuppressWarnings("unchecked")
    public static Event<AfterRender> afterRender(class_437 screen) {
        return (Event<AfterRender>) screen.fabricEvents.computeIfAbsent(AfterRender.class, k -> new Event<AfterRender>(
                listeners -> (s, g, mx, my, delta) -> listeners.forEach(l -> l.afterRender(s, g, mx, my, delta))));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta);
    }
}
