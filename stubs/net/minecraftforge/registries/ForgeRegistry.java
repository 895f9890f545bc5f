// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: a two-way id <-> entry map with tags; the class
// holding the vanilla entries (Items, Blocks...) is initialised on first lookup so its entries are present.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.IReverseTag;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/** A registry of entries by id. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final ResourceLocation defaultKey;
    private final String holderClass;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new LinkedHashMap<>();
    private final TagManager tags = new TagManager();
    private boolean bootstrapped;

    /**
     * @param name        the registry's name, e.g. {@code item}
     * @param defaultKey  the id of the default entry (air for items), or null
     * @param holderClass the class whose initialisation registers the vanilla entries, or null
     */
    ForgeRegistry(String name, ResourceLocation defaultKey, String holderClass) {
        this.key = ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
        this.defaultKey = defaultKey;
        this.holderClass = holderClass;
    }

    // As the game's bootstrap does before anything is looked up: the vanilla holder fills the registry.
    private void bootstrap() {
        if (bootstrapped || holderClass == null) {
            return;
        }
        bootstrapped = true;
        try {
            Class.forName(holderClass, true, ForgeRegistry.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // No holder stand-in: the registry holds what was registered.
        }
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        // Only a repeated id is refused; a value already registered under another id is accepted,
        // and its reverse lookup moves to the new id, whereas Forge rejects an object registered
        // twice under different names.
        if (byId.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate registration " + id + " in " + key);
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        bootstrap();
        V v = byId.get(id);
        return v == null && defaultKey != null ? byId.get(defaultKey) : v;
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        bootstrap();
        ResourceLocation id = byValue.get(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        bootstrap();
        return byId.containsKey(id);
    }

    @Override
    public synchronized Collection<V> getValues() {
        bootstrap();
        return List.copyOf(byId.values());
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        bootstrap();
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceLocation, V>> getEntries() {
        bootstrap();
        return Collections.unmodifiableSet(new LinkedHashSet<>(new LinkedHashMap<>(byId).entrySet()));
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public ITagManager<V> tags() {
        bootstrap();
        return tags;
    }

    // The registry's tags: tag -> entries, bound by the stand-ins that hold the entries.
    private final class TagManager implements ITagManager<V> {
        private final Map<TagKey<V>, Set<V>> members = new LinkedHashMap<>();

        @Override
        public synchronized ITag<V> getTag(TagKey<V> tag) {
            // The returned tag is a snapshot of the members at this call, so values bound
            // afterwards are not seen by it, unlike Forge, whose tag objects are kept and refilled
            // when tags are loaded.
            Set<V> set = Set.copyOf(members.getOrDefault(tag, Set.of()));
            return new ITag<>() {
                @Override
                public TagKey<V> getKey() {
                    return tag;
                }

                @Override
                public boolean contains(V value) {
                    return set.contains(value);
                }

                @Override
                public boolean isEmpty() {
                    return set.isEmpty();
                }

                @Override
                public Stream<V> stream() {
                    return set.stream();
                }

                @Override
                public Iterator<V> iterator() {
                    return set.iterator();
                }
            };
        }

        @Override
        public synchronized Optional<IReverseTag<V>> getReverseTag(V value) {
            List<TagKey<V>> keys = members.entrySet().stream()
                    .filter(e -> e.getValue().contains(value)).map(Map.Entry::getKey).toList();
            return Optional.of(new IReverseTag<>() {
                @Override
                public Stream<TagKey<V>> getTagKeys() {
                    return keys.stream();
                }

                @Override
                public boolean containsTag(TagKey<V> tag) {
                    return keys.contains(tag);
                }
            });
        }

        @Override
        public synchronized void bind(TagKey<V> tag, V value) {
            members.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(value);
        }
    }
}
