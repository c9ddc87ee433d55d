// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

/** A mouse click: position and GLFW button. */
public record class_11909(double comp_4798, double comp_4799, int method_74245) {
}
