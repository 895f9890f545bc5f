package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.structures.production.MinableOres;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Groups item keys by the material {@link MinableOres#materialTagOf} assigns to
 * their item, so different forms of one material count as the same material.
 */
public final class MaterialEquivalence {
    private MaterialEquivalence() {}

    /** key → material group, or {@link #NONE} when it has none. */
    private static final Map<String, String> GROUP_CACHE = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null values, so this sentinel records "no group" and keeps
     * resolve() from running again for that key.
     */
    private static final String NONE = "";

    /**
     * The material group of an item key, or null when it has none. Accepts a bare
     * key ({@code "diamond"}) as well as a full id, and caches the answer.
     */
    public static String groupOf(String itemKey) {
        // Keys are cached exactly as given, so "diamond" and "minecraft:diamond" are resolved and
        // cached separately.
        if (itemKey == null || itemKey.isEmpty()) return null;
        String cached = GROUP_CACHE.get(itemKey);
        if (cached != null) return cached.equals(NONE) ? null : cached;
        String g = resolve(itemKey);
        GROUP_CACHE.put(itemKey, g == null ? NONE : g);
        return g;
    }

    private static String resolve(String itemKey) {
        Item item = itemFor(itemKey);
        return item == null ? null : MinableOres.materialTagOf(item);
    }

    /** The registered item for a key (bare keys default to "minecraft:"), or null. Air counts as no item. */
    public static Item itemFor(String itemKey) {
        // A key with no namespace is treated as a vanilla id.
        String id = itemKey.indexOf(':') >= 0 ? itemKey : "minecraft:" + itemKey;
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) return null;
        Item item = ForgeRegistries.ITEMS.getValue(rl);
        return (item == null || item == Items.f_41852_) ? null : item;
    }

    /**
     * @return true when the two keys are the same item, or two items of the same
     *     material group.
     */
    public static boolean sameMaterial(String key, String other) {
        if (key == null || other == null) return false;
        // Identical keys match even when neither has a material group. Different keys with no
        // group never match.
        if (key.equals(other)) return true;
        String group = groupOf(key);
        return group != null && group.equals(groupOf(other));
    }

    /** Forget every cached group. */
    public static void clearCache() {
        // Later lookups re-resolve through the item registry and MinableOres.
        GROUP_CACHE.clear();
    }
}
