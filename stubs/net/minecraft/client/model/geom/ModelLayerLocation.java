// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelLayerLocation: names a model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** The id of a model layer: the model and the layer in it. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
}
