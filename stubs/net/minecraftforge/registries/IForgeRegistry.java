// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: id <-> entry lookups of one registry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

/** A registry of game objects by id. */
public interface IForgeRegistry<V> extends Iterable<V> {
    /** The registry's own key, e.g. {@code minecraft:item}. */
    ResourceKey<Registry<V>> getRegistryKey();

    /** The entry with this id; for a registry with a default entry, that entry when the id is unknown. */
    V getValue(ResourceLocation key);

    /** The id of this entry; for a registry with a default, the default id when the entry is unknown. */
    ResourceLocation getKey(V value);

    /** Whether an entry has this id. */
    boolean containsKey(ResourceLocation key);

    /** Every entry. */
    Collection<V> getValues();

    /** Every id. */
    Set<ResourceLocation> getKeys();

    /** Every (id, entry) pair. */
    Set<Map.Entry<ResourceLocation, V>> getEntries();

    /** The registry's tags. */
    ITagManager<V> tags();

    /** Adds an entry under an id (used by the holders of the vanilla entries and by DeferredRegister). */
    void register(ResourceLocation key, V value);
}
