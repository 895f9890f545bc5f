// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FenceGateBlock (SRG names kept): a gate with facing, open, powered and in-wall states.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A fence gate. */
public class FenceGateBlock extends HorizontalDirectionalBlock {
    /** OPEN */
    public static final BooleanProperty f_53341_ = BooleanProperty.m_61465_("open");
    /** POWERED */
    public static final BooleanProperty f_53342_ = BooleanProperty.m_61465_("powered");
    /** IN_WALL */
    public static final BooleanProperty f_53343_ = BooleanProperty.m_61465_("in_wall");

    /** A gate of the settings. */
    public FenceGateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
        super.defineState(defaults);
        defaults.put(f_53341_, false);
        defaults.put(f_53342_, false);
        defaults.put(f_53343_, false);
    }
}
