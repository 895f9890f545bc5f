// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LiquidBlock (SRG names kept): a fluid's source block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** Water or lava as a block (always a source here: nothing flows). */
public class LiquidBlock extends Block {
    private final FlowingFluid fluid;

    /** The block of the fluid. */
    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        return fluid.m_76068_(false);
    }
}
