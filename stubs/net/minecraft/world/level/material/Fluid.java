// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid (SRG names kept): a fluid kind and the fluid tags it is in.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A fluid kind. */
public abstract class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState;

    protected Fluid(Set<TagKey<Fluid>> tags, boolean source) {
        this.tags = tags;
        this.defaultState = new FluidState(this, source);
    }

    /** defaultFluidState */
    public FluidState m_76145_() {
        return defaultState;
    }

    /** is(tag) */
    public boolean m_205067_(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    /** isEmpty (EmptyFluid overrides). */
    protected boolean m_6759_() {
        return false;
    }
}
