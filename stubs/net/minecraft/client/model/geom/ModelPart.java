// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart (SRG names kept): a named tree of parts with their pose.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

/** A part of a model. */
public class ModelPart {
    /** Offset on y (y). */
    public float f_104201_;
    /** Rotation about x (xRot). */
    public float f_104203_;
    private final Map<String, ModelPart> children;

    /** Creates a part with the given named children. */
    public ModelPart(Map<String, ModelPart> children) {
        this.children = children;
    }

    /** getChild: the child of that name; fails when there is none, as the game does. */
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
}
