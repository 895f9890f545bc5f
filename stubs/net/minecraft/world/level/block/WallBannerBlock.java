// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.WallBannerBlock (SRG names kept): a banner on a wall, with its facing.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A wall banner. */
public class WallBannerBlock extends AbstractBannerBlock {
    /** FACING */
    public static final DirectionProperty f_57916_ = HorizontalDirectionalBlock.f_54117_;

    /** A wall banner of the colour. */
    public WallBannerBlock(DyeColor color, Properties properties) {
        super(color, properties);
    }

    @Override
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(f_57916_, Direction.NORTH);
    }
}
