// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.Material: a texture in an atlas.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A texture in a texture atlas. */
public record Material(ResourceLocation atlasLocation, ResourceLocation texture) {
}
