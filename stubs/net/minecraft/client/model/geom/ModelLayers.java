// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelLayers (SRG names kept): the model layer ids used.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Model layer ids. */
public final class ModelLayers {
    private ModelLayers() {}

    /** BANNER. */
    public static final ModelLayerLocation f_171264_ =
            new ModelLayerLocation(new ResourceLocation("minecraft", "banner"), "main");
}
