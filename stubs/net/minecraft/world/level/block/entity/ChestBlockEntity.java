// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.ChestBlockEntity (SRG names kept): a chest's 27 slots, saved as the game saves them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's contents. */
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    /** A chest at the position. */
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58918_, pos, state);
    }
}
