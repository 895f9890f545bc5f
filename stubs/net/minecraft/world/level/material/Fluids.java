// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids (SRG names kept): the fluid kinds.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

/** Fluid constants. */
public final class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = new EmptyFluid();
    /** WATER */
    public static final FlowingFluid f_76193_ = new FlowingFluid(Set.of(FluidTags.f_13131_), true);
    /** FLOWING_WATER */
    public static final FlowingFluid f_76192_ = new FlowingFluid(Set.of(FluidTags.f_13131_), false).pairedWith(f_76193_);

    private Fluids() {
    }
}
