// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (SRG names kept): the fluid in a block, and whether it is a source.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** A fluid state. */
public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    /** getType */
    public Fluid m_76152_() {
        return type;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return type.m_6759_();
    }

    /** isSource */
    public boolean m_76170_() {
        return source;
    }

    /** is(tag) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return type.m_205067_(tag);
    }
}
