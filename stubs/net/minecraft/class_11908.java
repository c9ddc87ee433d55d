// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

/** A key event: GLFW key, scancode and modifier bits. */
public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
