// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.DirectionProperty (SRG names kept): a facing property.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;

import net.minecraft.core.Direction;

/** A property over some directions. */
public class DirectionProperty extends EnumProperty<Direction> {
    private DirectionProperty(String name, Direction... values) {
        super(name, Direction.class, Arrays.asList(values));
    }

    /** create over the given directions. */
    public static DirectionProperty m_61549_(String name, Direction... values) {
        return new DirectionProperty(name, values);
    }
}
