// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BaseEntityBlock (SRG names kept): a block with a block entity, and the ticker helper.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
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

    /** createTickerHelper: the ticker when the types match, else none. */
    @SuppressWarnings("unchecked")
    protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> m_152132_(
            BlockEntityType<A> actual, BlockEntityType<E> expected, BlockEntityTicker<? super E> ticker) {
        return expected == actual ? (BlockEntityTicker<A>) ticker : null;
    }
}
