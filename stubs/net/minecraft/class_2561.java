// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

/** A text component; only plain literals are needed. */
public record class_2561(String string) {
    public static class_2561 method_43470(String string) { return new class_2561(string); }
}
