// Stand-in for Forge's net.minecraftforge.registries.tags.IReverseTag: the tags one entry is in.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** The tags an entry belongs to. */
public interface IReverseTag<V> {
    /** The tags. */
    Stream<TagKey<V>> getTagKeys();

    /** Whether the entry is in this tag. */
    boolean containsTag(TagKey<V> tag);
}
