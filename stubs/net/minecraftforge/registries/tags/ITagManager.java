// Stand-in for Forge's net.minecraftforge.registries.tags.ITagManager: a registry's tags, both ways.
package net.minecraftforge.registries.tags;

import java.util.Optional;

import net.minecraft.tags.TagKey;

/** The tags of one registry. */
public interface ITagManager<V> {
    /** The entries of a tag (empty when none are bound). */
    ITag<V> getTag(TagKey<V> tag);

    /** The tags an entry is in. */
    Optional<IReverseTag<V>> getReverseTag(V value);

    /** Stand-in only: binds an entry to a tag, as a datapack's tag file would (the entries' holders call it). */
    void bind(TagKey<V> tag, V value);
}
