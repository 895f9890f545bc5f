// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.ChestBlock (SRG names kept): a chest (single or a double half) holding a ChestBlockEntity.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A chest. */
public class ChestBlock extends BaseEntityBlock {
    /** FACING */
    public static final DirectionProperty f_51478_ = HorizontalDirectionalBlock.f_54117_;
    /** TYPE */
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.m_61587_("type", ChestType.class);
    /** WATERLOGGED */
    public static final BooleanProperty f_51480_ = BooleanProperty.m_61465_("waterlogged");

    /** A chest of the settings. */
    public ChestBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(f_51478_, Direction.NORTH);
        defaults.put(f_51479_, ChestType.SINGLE);
        defaults.put(f_51480_, false);
    }

    /** Chests are drawn by their block entity renderer. */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** getConnectedDirection: where the other half of a double chest is. */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }
}
