// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BucketItem (SRG names kept): a bucket and the fluid it holds.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {

    private final Supplier<? extends Fluid> fluid;

    /** Builds a bucket of a fluid. */
    public BucketItem(Supplier<? extends Fluid> fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** getFluid (Forge). */
    public Fluid getFluid() { return fluid.get(); }
}
