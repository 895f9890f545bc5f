// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BarrelBlock (SRG names kept): a barrel, holding a BarrelBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Barrels. */
public class BarrelBlock extends BaseEntityBlock {
    /** A block of the settings. */
    public BarrelBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }
}
