// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (SRG names kept): entries by id, and each entry's id.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** A registry of values by id. */
public interface Registry<T> extends Iterable<T> {
    /** getKey: the id of an entry, or null. */
    ResourceLocation m_7981_(T value);

    /** get: the entry of an id, or null. */
    T m_7745_(ResourceLocation id);
}
