// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.WallTorchBlock (SRG names kept): a torch on a wall, with its facing.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A wall torch. */
public class WallTorchBlock extends TorchBlock {
    /** FACING */
    public static final DirectionProperty f_58119_ = HorizontalDirectionalBlock.f_54117_;

    /** A wall torch of the settings. */
    public WallTorchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(f_58119_, Direction.NORTH);
    }
}
