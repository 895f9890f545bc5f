// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BedBlock (SRG names kept): a bed half with its facing, part and occupied states.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A bed. */
public class BedBlock extends HorizontalDirectionalBlock {
    /** PART */
    public static final EnumProperty<BedPart> f_49440_ = EnumProperty.m_61587_("part", BedPart.class);
    /** OCCUPIED */
    public static final BooleanProperty f_49441_ = BooleanProperty.m_61465_("occupied");

    private final DyeColor color;

    /** A bed of the colour. */
    public BedBlock(DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
    }

    @Override
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
        super.defineState(defaults);
        defaults.put(f_49440_, BedPart.FOOT);
        defaults.put(f_49441_, false);
    }
}
