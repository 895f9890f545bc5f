// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess (SRG names kept): the registries by their keys.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The server's registries. */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> r = registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) r;
    }

    /** Adds an entry to a registry (the stand-in's way of filling the data-driven ones). */
    @SuppressWarnings("unchecked")
    public <E> void register(ResourceKey<? extends Registry<E>> key, ResourceLocation id, E value) {
        Simple<E> r = (Simple<E>) registries.computeIfAbsent(key, k -> new Simple<E>());
        // A repeated id silently replaces the entry here; the game's registries refuse a duplicate
        // key.
        r.byId.put(id, value);
    }

    // A plain id -> value registry.
    private static final class Simple<E> implements Registry<E> {
        private final Map<ResourceLocation, E> byId = new LinkedHashMap<>();

        @Override
        public ResourceLocation m_7981_(E value) {
            for (Map.Entry<ResourceLocation, E> e : byId.entrySet()) {
                if (e.getValue() == value) return e.getKey();
            }
            return null;
        }

        @Override
        public E m_7745_(ResourceLocation id) {
            return byId.get(id);
        }

        @Override
        public Iterator<E> iterator() {
            return byId.values().iterator();
        }
    }
}
