// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LadderBlock (SRG names kept): a ladder facing away from the wall it hangs on.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A ladder. */
public class LadderBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54337_ = HorizontalDirectionalBlock.f_54117_;
    /** Readable FACING, as some callers name it. */
    public static final DirectionProperty FACING = f_54337_;

    /** A ladder of the settings. */
    public LadderBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(f_54337_, Direction.NORTH);
    }

    /** canSurvive: the wall behind must have a sturdy face, as in the game. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(f_54337_);
        BlockPos wall = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(wall).m_60783_(level, wall, facing);
    }
}
