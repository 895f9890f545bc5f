package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * How a hauled drop converts into production progress: resource-family units,
 * mined ore, a counted item under a counter key, or nothing.
 */
public final class ProductionYields {

    private ProductionYields() {}

    public enum Kind {
        /** Resource-family units. */
        FAMILY,
        /** Mined ore or raw material. */
        ORE,
        /** Feeds the counter for its key. */
        COUNT,
        /** Earns nothing. */
        OTHER
    }

    /** Classification result for one drop. {@code unitsPerItem} only matters for FAMILY and COUNT. */
    public static final class Value {
        public final Kind kind;
        public final ResourceFamily family;
        public final int unitsPerItem;
        /** The counter key a COUNT drop feeds (e.g. {@code "food_meat"} or an
         * item id); {@code null} for other kinds. */
        public final String counterKey;

        private Value(Kind kind, ResourceFamily family, int unitsPerItem,
                String counterKey) {
            this.kind = kind;
            this.family = family;
            this.unitsPerItem = unitsPerItem;
            this.counterKey = counterKey;
        }
    }

    private static final Value ORE = new Value(Kind.ORE, null, 0, null);
    private static final Value OTHER = new Value(Kind.OTHER, null, 0, null);

    /** Classification cached per {@link Item}; cleared by {@link #clearCache}. */
    private static final ConcurrentHashMap<Item, Value> CLASSIFY_CACHE = new ConcurrentHashMap<>();
    /** {@link #itemId} memo. Items without a registry id are not cached. */
    private static final ConcurrentHashMap<Item, String> ITEM_ID_CACHE = new ConcurrentHashMap<>();

    public static Value classify(ItemStack stack) {
        // The result depends on the Item alone. Other stack data does not change it.
        if (stack == null || stack.m_41619_()) return OTHER;
        Item item = stack.m_41720_();
        Value cached = CLASSIFY_CACHE.get(item);
        if (cached != null) return cached;
        Value computed = classifyItem(item);
        // Unregistered items are cached as OTHER too.
        CLASSIFY_CACHE.put(item, computed);
        return computed;
    }

    private static Value classifyItem(Item item) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
        if (rl == null) return OTHER;
        // The checks below match the path only, so any namespace with e.g. path "wheat" counts as
        // wheat. The first match wins, so order matters.
        String path = rl.m_135815_();

        // ---- mined ore ----
        if (isOreItem(path)) return ORE;
        // A finished vanilla bar counts under its own path.
        if (isFinishedIngot(path)) return new Value(Kind.COUNT, null, 1, path);
        // Counter keys are exact strings. Ingots above key by bare path ("iron_ingot"), gunpowder
        // by its full id, leather by "leather".
        if (path.equals("gunpowder"))
            return new Value(Kind.COUNT, null, 1, "minecraft:gunpowder");
        if (path.equals("leather"))
            return new Value(Kind.COUNT, null, 1, "leather");

        // ---- food: meat and fish share one counter, wheat has its own ----
        if (path.equals("beef") || path.equals("mutton"))
            return new Value(Kind.COUNT, null, 1, "food_meat");
        if (path.equals("wheat"))
            return new Value(Kind.COUNT, null, 1, "food_grain");
        if (path.equals("cod") || path.equals("salmon") || path.equals("tropical_fish")
                || path.equals("pufferfish"))
            return new Value(Kind.COUNT, null, 1, "food_meat");
        // Cooked fish counts double.
        if (path.equals("cooked_cod") || path.equals("cooked_salmon"))
            return new Value(Kind.COUNT, null, 2, "food_meat");

        // ---- wood ----
        if (path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem") || path.endsWith("_hyphae")) {
            // A log pays 4 units and a plank 1, as one log crafts into four planks.
            return new Value(Kind.FAMILY, ResourceFamily.WOOD, 4, null);
        }
        if (path.endsWith("_planks")) return new Value(Kind.FAMILY, ResourceFamily.WOOD, 1, null);

        // ---- stone ----
        if (isStoneItem(path)) return new Value(Kind.FAMILY, ResourceFamily.STONE, 1, null);

        // ---- sand & wool ----
        if (path.equals("sand") || path.equals("red_sand") || path.endsWith("sandstone"))
            return new Value(Kind.FAMILY, ResourceFamily.SAND, 1, null);
        if (path.endsWith("_wool") || path.equals("wool"))
            return new Value(Kind.FAMILY, ResourceFamily.WOOL, 1, null);

        // ---- tag-led fallback for modded ores, gems and ingots ----
        if (MinableOres.isMinedDrop(item) || hasTag(item, Tags.Items.RAW_MATERIALS)
                || hasTag(item, Tags.Items.GEMS) || hasTag(item, Tags.Items.ORES)) return ORE;
        // Reached only after the path checks, so a vanilla iron_ingot keeps its bare-path key
        // while an ingot matched here keys by its full id.
        if (hasTag(item, Tags.Items.INGOTS) || MinableOres.isSmeltedProduct(item))
            return new Value(Kind.COUNT, null, 1, rl.toString());

        return OTHER;
    }

    /** Family units a drop yields (0 for anything that is not a FAMILY drop). */
    public static int unitsOf(ItemStack stack) {
        Value v = classify(stack);
        // ORE, COUNT and OTHER give 0. FAMILY pays unitsPerItem scaled by the stack's m_41613_,
        // e.g. 4 per log.
        return v.kind == Kind.FAMILY ? v.unitsPerItem * stack.m_41613_() : 0;
    }

    /** The counter key this item feeds, or {@code null} if it feeds none. Ore feeds the
     * counter of its own item id; COUNT drops only when they pay one unit per item. */
    public static String counterKeyFor(Item item) {
        if (item == null) return null;
        // Shares classify's cache, so either method fills it for the other.
        Value v = CLASSIFY_CACHE.get(item);
        if (v == null) {
            v = classifyItem(item);
            CLASSIFY_CACHE.put(item, v);
        }
        // Ore keys by its full id, e.g. "minecraft:raw_iron".
        if (v.kind == Kind.ORE) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            return key == null ? null : key.toString();
        }
        // Cooked cod and salmon pay 2 per item, so they get null here even though classify gives
        // them "food_meat".
        return v.kind == Kind.COUNT && v.unitsPerItem == 1 ? v.counterKey : null;
    }

    /** Canonical registry id of an item (e.g. {@code "minecraft:gunpowder"}), or {@code null}. */
    public static String itemId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        Item item = stack.m_41720_();
        String cached = ITEM_ID_CACHE.get(item);
        if (cached != null) return cached;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        // Not cached, so an unregistered item is looked up again on every call.
        if (key == null) return null;
        String id = key.toString();
        ITEM_ID_CACHE.put(item, id);
        return id;
    }

    private static boolean hasTag(Item item, TagKey<Item> tag) {
        return MinableOres.hasTagOrSubtag(item, tag);
    }

    private static boolean isOreItem(String path) {
        return switch (path) {
            case "coal", "raw_iron", "raw_copper", "raw_gold", "diamond", "emerald",
                 "redstone", "lapis_lazuli" -> true;
            default -> false;
        };
    }

    /** The three vanilla ingots that count under their own path. */
    private static boolean isFinishedIngot(String path) {
        return path.equals("iron_ingot") || path.equals("copper_ingot") || path.equals("gold_ingot");
    }

    private static boolean isStoneItem(String path) {
        return switch (path) {
            case "cobblestone", "stone", "andesite", "diorite", "granite",
                 "deepslate", "cobbled_deepslate", "tuff", "calcite", "gravel", "flint" -> true;
            default -> false;
        };
    }

    /** Drop the per-item classification memo. */
    public static void clearCache() {
        // ITEM_ID_CACHE is kept. Classification reads item tags, but registry ids do not depend on
        // them.
        CLASSIFY_CACHE.clear();
    }
}
