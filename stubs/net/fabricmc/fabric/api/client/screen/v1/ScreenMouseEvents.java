// Stand-in for the Fabric API: only the members the mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11909;
import net.minecraft.class_437;

/** Per-screen mouse events: a listener returning false cancels the screen's own handling. */
public final class ScreenMouseEvents {
    @SuppressWarnings("unchecked")
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return (Event<AllowMouseClick>) screen.fabricEvents.computeIfAbsent(AllowMouseClick.class, k -> new Event<AllowMouseClick>(
                listeners -> (s, click) -> listeners.stream().allMatch(l -> l.allowMouseClick(s, click))));
    }

    @SuppressWarnings("unchecked")
    public static Event<AllowMouseRelease> allowMouseRelease(class_437 screen) {
        return (Event<AllowMouseRelease>) screen.fabricEvents.computeIfAbsent(AllowMouseRelease.class, k -> new Event<AllowMouseRelease>(
                listeners -> (s, click) -> listeners.stream().allMatch(l -> l.allowMouseRelease(s, click))));
    }

    @SuppressWarnings("unchecked")
    public static Event<AllowMouseDrag> allowMouseDrag(class_437 screen) {
        return (Event<AllowMouseDrag>) screen.fabricEvents.computeIfAbsent(AllowMouseDrag.class, k -> new Event<AllowMouseDrag>(
                listeners -> (s, click, dx, dy) -> listeners.stream().allMatch(l -> l.allowMouseDrag(s, click, dx, dy))));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, class_11909 click);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(class_437 screen, class_11909 click);
    }

    @FunctionalInterface
    public interface AllowMouseDrag {
        boolean allowMouseDrag(class_437 screen, class_11909 click, double deltaX, double deltaY);
    }
}
