// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BaseEntityBlock (SRG names kept): a block with a block entity, and the ticker helper.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** Base of the blocks with block entities. */
public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties properties) {
        super(properties);
    }

    /** getRenderShape: entity blocks are invisible by default, as in the game. */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
