// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BarrelBlockEntity: a barrel's 27 slots, saved as the game saves them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A barrel's contents. */
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    /** A barrel at the position. */
    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58942_, pos, state);
    }
}
