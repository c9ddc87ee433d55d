// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

/** A typed character: code point and modifier bits. */
public record class_11905(int comp_4793, int comp_4794) {
}
