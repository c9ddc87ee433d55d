// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

/** The game window. */
public final class class_1041 {
    private final long handle;

    public class_1041(long handle) { this.handle = handle; }

    public long method_4490() { return handle; }
}
