// Stand-in for the game's render pipeline: the software draw context needs only its name.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
