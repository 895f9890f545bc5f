// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FlowingFluid (SRG names kept): water or lava, source or flowing (nothing flows here).
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A fluid that can be a source or flowing. */
public class FlowingFluid extends Fluid {
    private FlowingFluid source;

    FlowingFluid(Set<TagKey<Fluid>> tags, boolean isSource) {
        super(tags, isSource);
        this.source = isSource ? this : null;
    }

    // The flowing kind knows its source kind, as the game pairs them.
    FlowingFluid pairedWith(FlowingFluid sourceFluid) {
        this.source = sourceFluid;
        return this;
    }

    /** getSource(falling): the source state of this fluid. */
    public FluidState m_76068_(boolean falling) {
        return source.m_76145_();
    }
}
