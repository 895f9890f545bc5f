package com.example.villagerecruits.armory.cost;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sourcing tables for Armory pricing.  A stack is described by where it comes
 * from:
 *
 *   <li><b>counter unit</b> — an item that is itself a counter key (ingots,
 *       gems, raw ores, leather, some food).
 *   <li><b>conversion</b> — a processing step turning a source material into
 *       the item, at a yield and cost per process.
 *   <li><b>mob drop</b> — an item dropped by a mob, with a coin price, or by a
 *       boss, with no price.
 *   <li><b>world-only</b> — a material found in the world rather than crafted
 *       or dropped.
 *
 * The built-in tables are merged with the configurable
 * {@link VRConfig.Common#ARMORY_MOB_DROPS} / {@link VRConfig.Common#ARMORY_CONVERSIONS}
 * / {@link VRConfig.Common#ARMORY_WORLD_ONLY} lists.
 */
public final class ArmorySourcing {

    /**
     * Static tables only; never instantiated.
     */
    private ArmorySourcing() {}

    // -----------------------------------------------------------------
    // Tier 1 — counter units.
    // -----------------------------------------------------------------

    /** Item id → counter key, for stacks that are a counter unit. */
    private static final Map<String, String> COUNTER_BY_ITEM = new HashMap<>();
    static {
        // Ingots use bare keys while gems and raw ores use their item id;
        // ItemPrice.Builder.weightOf matches these exact strings, so a renamed key here also
        // changes its weight.
        COUNTER_BY_ITEM.put("minecraft:iron_ingot",  "iron_ingot");
        COUNTER_BY_ITEM.put("minecraft:copper_ingot", "copper_ingot");
        COUNTER_BY_ITEM.put("minecraft:gold_ingot",   "gold_ingot");
        // These use their own item id as the counter key.
        COUNTER_BY_ITEM.put("minecraft:diamond",      "minecraft:diamond");
        COUNTER_BY_ITEM.put("minecraft:emerald",      "minecraft:emerald");
        COUNTER_BY_ITEM.put("minecraft:coal",         "minecraft:coal");
        COUNTER_BY_ITEM.put("minecraft:redstone",     "minecraft:redstone");
        COUNTER_BY_ITEM.put("minecraft:lapis_lazuli", "minecraft:lapis_lazuli");
        COUNTER_BY_ITEM.put("minecraft:raw_iron",     "minecraft:raw_iron");
        COUNTER_BY_ITEM.put("minecraft:raw_copper",   "minecraft:raw_copper");
        COUNTER_BY_ITEM.put("minecraft:raw_gold",     "minecraft:raw_gold");

        // Leather and food stacks map to their shared counters.
        COUNTER_BY_ITEM.put("minecraft:leather",      "leather");
        // Beef and mutton share one counter, so either stack draws on the same food_meat supply.
        COUNTER_BY_ITEM.put("minecraft:beef",         "food_meat");
        COUNTER_BY_ITEM.put("minecraft:mutton",       "food_meat");
        COUNTER_BY_ITEM.put("minecraft:wheat",        "food_grain");
    }

    /** A stack's own counter key, or {@code null} if it isn't a counter
     *  unit.  Only the explicit table is consulted here; inferred counters
     *  come from {@link #derivedCounterFor}. */
    public static String counterFor(Item item) {
        return COUNTER_BY_ITEM.get(idOf(item));
    }

    /** Inferred counter for an item with no explicit {@link #COUNTER_BY_ITEM}
     *  binding: it borrows the counter key of its production yield.  Returns
     *  {@code null} unless {@code modded_ore_armory_sourcing} is on, and for
     *  world-only items. */
    public static String derivedCounterFor(Item item) {
        // An explicit binding wins: callers get it from counterFor, and this method never offers a
        // second key for the same item.
        if (COUNTER_BY_ITEM.containsKey(idOf(item))) return null;
        if (!moddedSourcingEnabled()) return null;
        // World-only materials keep their gate instead of an inferred price.
        if (isWorldOnly(item)) return null;
        return ProductionYields.counterKeyFor(item);
    }

    /** {@code modded_ore_armory_sourcing}, read guarded: an unavailable or
     *  failing config reads as off. */
    private static boolean moddedSourcingEnabled() {
        try {
            // Any failure here, for example reading before the config is loaded, reads as off.
            return VRConfig.COMMON.MODDED_ORE_ARMORY_SOURCING.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The resource family a stack is made of — {@code null} for anything that
     * is not wood, wool, sand or stone.
     *
     * Derived from the item id path rather than a table, so modded planks,
     * logs and wool are recognised by their suffix.
     */
    public static ResourceFamily familyFor(Item item) {
        String id = idOf(item);
        if (id == null) return null;
        // Strips the namespace: "minecraft:oak_planks" gives "oak_planks". With no colon, indexOf
        // gives -1 and the whole id is kept.
        String path = id.substring(id.indexOf(':') + 1);

        if (path.endsWith("_planks")) return ResourceFamily.WOOD;
        // Suffix matching also covers stripped variants such as "stripped_oak_log". Keep this list
        // in step with perFamilyUnit, which prices the same suffixes at four.
        if (path.endsWith("_log") || path.endsWith("_wood")
                || path.endsWith("_stem") || path.endsWith("_hyphae")) return ResourceFamily.WOOD;
        if (path.endsWith("_wool")) return ResourceFamily.WOOL;
        // "sandstone" as a suffix catches plain, red and smooth sandstone alike.
        if (path.equals("sand") || path.equals("red_sand") || path.endsWith("sandstone")) {
            return ResourceFamily.SAND;
        }
        // Stone is matched exactly, so "stone_bricks" or a modded stone has no family.
        if (path.equals("stone") || path.equals("cobblestone") || path.equals("cobbled_deepslate")
                || path.equals("deepslate") || path.equals("granite") || path.equals("diorite")
                || path.equals("andesite") || path.equals("tuff") || path.equals("calcite")) {
            return ResourceFamily.STONE;
        }
        return null;
    }

    /** How many units of its {@link #familyFor} this stack counts as.
     *  One, for everything but a log. */
    public static int perFamilyUnit(Item item) {
        String id = idOf(item);
        // An unregistered or null item counts as one unit.
        if (id == null) return 1;
        String path = id.substring(id.indexOf(':') + 1);
        // Must list the same log suffixes as familyFor. Otherwise a log would be WOOD but priced
        // as a single plank.
        if (path.endsWith("_log") || path.endsWith("_wood")
                || path.endsWith("_stem") || path.endsWith("_hyphae")) {
            // Four planks per log.
            return 4;
        }
        return 1;
    }

    /**
     * A non-counter item obtained by processing a source material.
     *
     * @param sourceKey a resource family ({@code WOOL}), a counter key
     *        ({@code copper_ingot}), or another item id
     * @param yield     items produced per process
     * @param cost      source units consumed per process
     */
    public record Conversion(String sourceKey, int yield, int cost) {
        /** A conversion consuming one source unit per process. */
        public Conversion(String sourceKey, int yield) { this(sourceKey, yield, 1); }

        /** Units of the source one result costs; 0 for a non-positive rate. */
        public double unitsPerResult() {
            // Guards the division. Chainmail chestplate (yield 1, cost 8) gives 8.0 copper_ingot
            // per piece; string (yield 4, cost 1) gives 0.25 WOOL per string.
            if (yield <= 0 || cost <= 0) return 0.0;
            return (double) cost / yield;
        }

        /** Items produced per process. */
        public int yieldCount() { return yield; }
    }

    /** The configured or built-in process for an item, or {@code null}.
     *  Config entries take precedence. */
    public static Conversion conversionFor(Item item) {
        String id = idOf(item);
        if (id == null) return null;
        // The parsed config map is cached, so this is a map lookup, not a re-parse.
        Conversion extra = configConversions().get(id);
        return extra != null ? extra : BUILTIN_CONVERSIONS.get(id);
    }

    /**
     * Map.ofEntries throws on a duplicate key, which would fail class initialisation. The map is
     * immutable.
     */
    private static final Map<String, Conversion> BUILTIN_CONVERSIONS = Map.ofEntries(
            Map.entry("minecraft:string", new Conversion("WOOL", 4)),
            Map.entry("minecraft:gravel", new Conversion("STONE", 1)),
            Map.entry("minecraft:flint",  new Conversion("STONE", 2)),
            // Chainmail pieces are priced in copper ingots per piece.
            Map.entry("minecraft:chainmail_helmet",     new Conversion("copper_ingot", 1, 5)),
            Map.entry("minecraft:chainmail_chestplate", new Conversion("copper_ingot", 1, 8)),
            Map.entry("minecraft:chainmail_leggings",   new Conversion("copper_ingot", 1, 7)),
            Map.entry("minecraft:chainmail_boots",      new Conversion("copper_ingot", 1, 4))
    );

    /** Every item with a built-in or configured process, sorted by id. */
    public static List<String> convertibleItems() {
        // The TreeSet sorts the ids and merges ones present in both tables.
        Set<String> out = new TreeSet<>(BUILTIN_CONVERSIONS.keySet());
        out.addAll(configConversions().keySet());
        return List.copyOf(out);
    }

    // -----------------------------------------------------------------
    // Tier 2 — mob drops.
    // -----------------------------------------------------------------

    /** Where a non-craftable item comes from.  {@code boss} marks a drop from a
     *  boss or similar unique source; those carry a price of zero. */
    public record MobDrop(String source, boolean boss, int price) {}

    /** id → drop, in insertion order. */
    private static final Map<String, MobDrop> BUILTIN_DROPS = new LinkedHashMap<>();

    /**
     * Always a priced, non-boss drop in the minecraft namespace.
     */
    private static void put(String path, String source, int price) {
        BUILTIN_DROPS.put("minecraft:" + path, new MobDrop(source, false, price));
    }

    /**
     * Boss drops are always stored at price 0.
     */
    private static void bossDrop(String path, String source) {
        BUILTIN_DROPS.put("minecraft:" + path, new MobDrop(source, true, 0));
    }

    static {
        // This block must stay after the BUILTIN_DROPS declaration. Otherwise put() would see a
        // null map during class initialisation.
        put("bone",            "skeletons",     1);
        put("rotten_flesh",    "zombies",       1);
        put("string",          "spiders",       1);
        put("spider_eye",      "spiders",       1);
        put("gunpowder",       "creepers",      2);
        put("feather",         "chickens",      1);
        put("ink_sac",         "squid",         1);
        put("glow_ink_sac",    "glow squid",    2);
        put("rabbit_hide",     "rabbits",       1);
        put("rabbit_foot",     "rabbits",       3);
        put("slime_ball",      "slimes",        2);
        put("magma_cream",     "magma cubes",   3);
        put("blaze_rod",       "blazes",        4);
        put("ender_pearl",     "endermen",      4);
        put("ghast_tear",      "ghasts",        8);
        put("phantom_membrane","phantoms",      4);
        put("prismarine_shard","guardians",     3);
        put("prismarine_crystals","guardians",  4);
        put("nautilus_shell",  "drowned",       6);
        put("shulker_shell",   "shulkers",      8);
        put("wither_skeleton_skull", "wither skeletons", 12);
        put("totem_of_undying", "evokers",      24);

        // Unique sources: no price, only the source to name.
        bossDrop("nether_star",    "the Wither");
        bossDrop("dragon_egg",     "the Ender Dragon");
        bossDrop("dragon_breath",  "the Ender Dragon");
        bossDrop("elytra",         "the End City ships");
        bossDrop("heart_of_the_sea","buried treasure");
    }

    /** The configured or built-in drop for an item, or {@code null}.
     *  Config entries take precedence. */
    public static MobDrop mobDropFor(Item item) {
        String id = idOf(item);
        if (id == null) return null;
        // A config entry replaces the built-in one whole, including its boss flag.
        MobDrop extra = configDrops().get(id);
        return extra != null ? extra : BUILTIN_DROPS.get(id);
    }

    // -----------------------------------------------------------------
    // Tier 3 — world-only materials.
    // -----------------------------------------------------------------

    /**
     * Materials that are not made by a recipe or dropped by a mob but found in
     * the world: mined, dug up or grown.
     */
    private static final Set<String> BUILTIN_WORLD = Set.of(
            "minecraft:ancient_debris",     "minecraft:netherite_scrap",
            "minecraft:netherite_ingot",    "minecraft:glowstone_dust",
            "minecraft:glowstone",          "minecraft:quartz",
            "minecraft:amethyst_shard",     "minecraft:echo_shard",
            "minecraft:obsidian",           "minecraft:crying_obsidian",
            "minecraft:clay_ball",          "minecraft:nether_wart",
            "minecraft:end_stone",          "minecraft:chorus_fruit",
            "minecraft:sculk",              "minecraft:sea_lantern",
            "minecraft:prismarine");

    /**
     * The config list is scanned on every call, uncached. Its entries are compared exactly,
     * without the trimming and lower-casing that drop and conversion ids get.
     */
    public static boolean isWorldOnly(Item item) {
        String id = idOf(item);
        if (id == null) return false;
        if (BUILTIN_WORLD.contains(id)) return true;
        for (String extra : list(VRConfig.COMMON.ARMORY_WORLD_ONLY)) {
            if (extra.equals(id)) return true;
        }
        return false;
    }

    // -----------------------------------------------------------------
    // Config parsing (cached against the identity of the live list)
    // -----------------------------------------------------------------

    private static Map<String, MobDrop> dropCache;
    /**
     * The raw list the cache was parsed from, compared by reference.
     */
    private static List<? extends String> dropCacheSource;

    /** Parses {@code id=source[,price]} entries; a {@code boss:} prefix on the
     *  source marks a boss drop. */
    private static synchronized Map<String, MobDrop> configDrops() {
        List<? extends String> raw = list(VRConfig.COMMON.ARMORY_MOB_DROPS);
        // Re-parses only when the config hands back a different list object.
        if (dropCache != null && raw == dropCacheSource) return dropCache;
        Map<String, MobDrop> out = new HashMap<>();
        for (String line : raw) {
            // Limit 2 keeps any later '=' in the right-hand side. "mymod:fang=wolves,3" gives
            // source "wolves", price 3. "mymod:core=boss:the Warden" gives a boss drop at price 0.
            String[] eq = line.split("=", 2);
            if (eq.length != 2) continue;
            String id = eq[0].trim().toLowerCase(Locale.ROOT);
            String[] parts = eq[1].split(",");
            String source = parts[0].trim();
            boolean boss = source.toLowerCase(Locale.ROOT).startsWith("boss:");
            // 5 is the length of "boss:". The prefix is matched case-insensitively, so "BOSS:" is
            // stripped too.
            if (boss) source = source.substring(5).trim();
            int price = 1;
            if (parts.length > 1) {
                // A non-boss price is at least 1. A missing or unparseable price stays 1.
                try { price = Math.max(1, Integer.parseInt(parts[1].trim())); }
                catch (NumberFormatException ignored) {}
            }
            // An entry with an empty id is dropped. An empty source is kept.
            if (!id.isEmpty()) out.put(id, new MobDrop(source, boss, boss ? 0 : price));
        }
        dropCacheSource = raw;
        dropCache = out;
        return out;
    }

    private static Map<String, Conversion> convCache;
    private static List<? extends String> convCacheSource;

    /** Parses {@code id=sourceKey:yield} or {@code id=sourceKey:yield/cost}
     *  entries; the last colon separates the rate from the source key. */
    private static synchronized Map<String, Conversion> configConversions() {
        List<? extends String> raw = list(VRConfig.COMMON.ARMORY_CONVERSIONS);
        if (convCache != null && raw == convCacheSource) return convCache;
        Map<String, Conversion> out = new HashMap<>();
        for (String line : raw) {
            String[] eq = line.split("=", 2);
            if (eq.length != 2) continue;
            String id = eq[0].trim().toLowerCase(Locale.ROOT);
            // The last colon is used because the source key may itself hold one.
            // "x=minecraft:iron_ingot:2" gives key "minecraft:iron_ingot", yield 2, cost 1.
            // "y=copper_ingot:1/3" gives yield 1, cost 3.
            int split = eq[1].lastIndexOf(':');
            if (split < 0 || id.isEmpty()) continue;
            String key = eq[1].substring(0, split).trim();
            if (key.isEmpty()) continue;
            String rate = eq[1].substring(split + 1).trim();
            int slash = rate.indexOf('/');
            int yield, cost = 1;
            try {
                if (slash < 0) {
                    yield = Integer.parseInt(rate);
                } else {
                    yield = Integer.parseInt(rate.substring(0, slash).trim());
                    cost  = Integer.parseInt(rate.substring(slash + 1).trim());
                }
            } catch (NumberFormatException ignored) { continue; }
            // Non-positive rates are rejected, so configured conversions never reach the zero
            // guard in unitsPerResult.
            if (yield <= 0 || cost <= 0) continue;
            out.put(id, new Conversion(key, yield, cost));
        }
        convCacheSource = raw;
        convCache = out;
        return out;
    }

    private static List<? extends String> list(ForgeConfigSpec.ConfigValue<List<? extends String>> cfg) {
        // A null list or a failing read yields an empty list, so callers never see null.
        try { List<? extends String> v = cfg.get(); return v == null ? List.of() : v; }
        catch (Throwable ignored) { return List.of(); }
    }

    /** Drops the parsed config caches so the next lookup re-reads the config. */
    public static synchronized void clearCaches() {
        // Clearing the source as well forces a re-parse even if the config returns the same list
        // object.
        dropCache = null; dropCacheSource = null;
        convCache = null; convCacheSource = null;
    }

    static String idOf(Item item) {
        if (item == null) return null;
        // An item missing from the registry yields a null id, which every lookup above treats as
        // "no entry".
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
        return rl == null ? null : rl.toString();
    }
}
