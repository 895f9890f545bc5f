// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.DoorBlock (SRG names kept): a two-high door with facing, open, powered and half states.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A door. */
public class DoorBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_52726_ = HorizontalDirectionalBlock.f_54117_;
    /** OPEN */
    public static final BooleanProperty f_52727_ = BooleanProperty.m_61465_("open");
    /** POWERED */
    public static final BooleanProperty f_52729_ = BooleanProperty.m_61465_("powered");
    /** HALF */
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);

    // Wooden doors open by hand; iron ones do not.
    private final boolean openByHand;

    /** A door of the settings; {@code openByHand} for wooden doors. */
    public DoorBlock(Properties properties, boolean openByHand) {
        super(properties);
        this.openByHand = openByHand;
    }

    @Override
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
        defaults.put(f_52726_, Direction.NORTH);
        defaults.put(f_52727_, false);
        defaults.put(f_52729_, false);
        defaults.put(f_52730_, DoubleBlockHalf.LOWER);
    }

    /** setOpen: opens or closes the door (both halves), as an entity does. */
    public void m_153165_(Entity opener, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60713_(this) || state.m_61143_(f_52727_) == open) return;
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        BlockPos other = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60713_(this)) level.m_7731_(other, otherState.m_61124_(f_52727_, open), 10);
    }

    /** isWoodenDoor: a door there that opens by hand. */
    public static boolean m_52745_(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60734_() instanceof DoorBlock door && door.openByHand;
    }
}
