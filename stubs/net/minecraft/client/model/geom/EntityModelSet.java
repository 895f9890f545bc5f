// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.EntityModelSet (SRG names kept): the baked model roots by layer; the stand-in loads no model resources, so it holds none.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

/** The entity models the client loaded. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, ModelPart> roots = new HashMap<>();

    /** bakeLayer: the root part of the layer; fails for a layer that was not loaded, as the game does. */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        ModelPart root = roots.get(layer);
        if (root == null) throw new IllegalArgumentException("No model for layer " + layer);
        return root;
    }
}
