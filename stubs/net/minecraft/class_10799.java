// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The game's render pipelines. */
public final class class_10799 {
    public static final RenderPipeline field_56883 = new RenderPipeline("gui_textured");
}
