// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

/** A namespaced identifier. */
public record class_2960(String namespace, String path) {
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }
}
