// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property (SRG names kept): a named block state property and its values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** A block state property. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    /** getName */
    public String m_61708_() {
        return name;
    }

    /** getValueClass */
    public Class<T> m_61709_() {
        return clazz;
    }

    /** getPossibleValues */
    public abstract Collection<T> m_6908_();

    /** getName of a value, as written in NBT. */
    public abstract String m_6940_(T value);

    /** getValue: the value of a name, if valid. */
    public abstract Optional<T> m_6215_(String name);

    @Override
    public String toString() {
        return "Property{name=" + name + ", clazz=" + clazz + ", values=" + m_6908_() + "}";
    }
}
