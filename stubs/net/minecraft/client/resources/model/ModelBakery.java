// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelBakery (SRG names kept): the materials named.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** Model baking constants. */
public class ModelBakery {
    /** BANNER_BASE. */
    public static final Material f_119224_ = new Material(
            new ResourceLocation("minecraft", "textures/atlas/banner_patterns.png"),
            new ResourceLocation("minecraft", "entity/banner_base"));
}
