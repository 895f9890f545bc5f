// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BannerBlock (SRG names kept): a standing banner with its rotation.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A standing banner. */
public class BannerBlock extends AbstractBannerBlock {
    /** ROTATION (0..15) */
    public static final IntegerProperty f_49007_ = IntegerProperty.m_61631_("rotation", 0, 15);

    /** A banner of the colour. */
    public BannerBlock(DyeColor color, Properties properties) {
        super(color, properties);
    }

    @Override
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(f_49007_, 0);
    }
}
