// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

/** The HUD's tick delta tracker; nothing of it is read. */
public interface class_9779 {
}
