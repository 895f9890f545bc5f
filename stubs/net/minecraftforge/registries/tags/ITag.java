// Stand-in for Forge's net.minecraftforge.registries.tags.ITag: the entries of one tag.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** The entries bound to a tag. */
public interface ITag<V> extends Iterable<V> {
    /** The tag. */
    TagKey<V> getKey();

    /** Whether the entry is in the tag. */
    boolean contains(V value);

    /** Whether the tag has no entry. */
    boolean isEmpty();

    /** The entries. */
    Stream<V> stream();
}
