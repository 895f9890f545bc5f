package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.economy.materials.MaterialEquivalence;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * "Is this item something a miner gets from a MINED BLOCK" — derived once
 * from the loot tables of every ore block the modpack defines.
 *
 * <p>Each ore block's loot table is rolled {@link #ROLLS} times and the drops
 * are union-ed. The drops that smelt into an ingot or gem are recorded
 * separately as smelted products.</p>
 */
public final class MinableOres {

    private MinableOres() {}

    private static final int ROLLS = 3;

    /** The tool the loot tables are rolled with. */
    private static ItemStack tool() {
        return new ItemStack(Items.f_42395_);
    }

    /**
     * Replaced only with immutable copies, so allDrops() hands out a set that callers cannot
     * change.
     */
    private static volatile Set<Item> drops = Set.of();
    /** Ingots and gems that some mined drop smelts into. */
    private static volatile Set<Item> smelted = Set.of();
    private static volatile boolean built = false;

    /**
     * Is this block an ore — tagged {@code forge:ores}, or with a registry
     * path ending in {@code _ore}?
     */
    public static boolean isOreBlock(BlockState state) {
        if (state == null) return false;
        if (state.m_204336_(Tags.Blocks.ORES)) return true;
        ResourceLocation rl = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // Matches any namespace, for example a path of "deepslate_iron_ore".
        return rl != null && rl.m_135815_().endsWith("_ore");
    }

    /** Is this item one some ore block actually drops? */
    public static boolean isMinedDrop(Item item) {
        return item != null && drops.contains(item);
    }

    /** Is this item an ingot or gem that some mined drop smelts into? */
    public static boolean isSmeltedProduct(Item item) {
        return item != null && smelted.contains(item);
    }

    /**
     * Is this an ingot or gem? Covers the forge INGOT and GEM tags (and their
     * subtags) plus the {@code _ingot} / {@code _gem} name suffix for mods
     * that do not tag their items. Air is never one.
     */
    public static boolean isMetalProduct(Item item) {
        if (item == null || item == Items.f_41852_) return false;
        if (hasTagOrSubtag(item, Tags.Items.INGOTS)
                || hasTagOrSubtag(item, Tags.Items.GEMS)) return true;
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
        if (rl == null) return false;
        String path = rl.m_135815_();
        return path.endsWith("_ingot") || path.endsWith("_gem");
    }

    /**
     * The {@code forge} material tag of this item (the alphabetically first
     * one under ingots, gems, raw_materials, ores, nuggets or dusts), or null
     * when it has none.
     */
    public static String materialTagOf(Item item) {
        ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
        if (tags == null || item == null || item == Items.f_41852_) return null;
        // Sorted on the full "forge:..." string. Example: forge:ingots/iron and forge:nuggets/iron
        // give forge:ingots/iron.
        return tags.getReverseTag(item).map(rev -> rev.getTagKeys()
                .map(k -> k.f_203868_())
                .filter(loc -> "forge".equals(loc.m_135827_()) && isMaterialGroup(loc.m_135815_()))
                .map(ResourceLocation::toString)
                .sorted()
                .findFirst()
                .orElse(null)).orElse(null);
    }

    /**
     * Is this tag path a subtag of one of the material groups: ingots, gems,
     * raw_materials, ores, nuggets or dusts?
     */
    private static boolean isMaterialGroup(String path) {
        int slash = path.indexOf('/');
        // Rejects a bare group such as "ingots", and paths like "ingots/" or "/iron", so only real
        // subtags count.
        if (slash <= 0 || slash == path.length() - 1) return false;
        String group = path.substring(0, slash);
        return group.equals("ingots") || group.equals("gems")
                || group.equals("raw_materials") || group.equals("ores")
                || group.equals("nuggets") || group.equals("dusts");
    }

    /**
     * Does this item carry {@code parent}'s tag or any of its subtags
     * (e.g. {@code forge:ingots/iron} for {@code forge:ingots})?
     */
    public static boolean hasTagOrSubtag(Item item, TagKey<Item> parent) {
        ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
        if (tags == null || item == null) return false;
        // The exact tag first.
        if (tags.getTag(parent).contains(item)) return true;
        // For forge:ingots the prefix is "ingots/", which matches forge:ingots/iron but not a tag
        // like forge:ingotsx. The namespace must also match.
        String prefix = parent.f_203868_().m_135815_() + "/";
        String namespace = parent.f_203868_().m_135827_();
        return tags.getReverseTag(item).map(rev -> rev.getTagKeys()
                .anyMatch(k -> k.f_203868_().m_135827_().equals(namespace)
                        && k.f_203868_().m_135815_().startsWith(prefix)))
                .orElse(false);
    }

    public static int dropCount() { return drops.size(); }
    public static boolean isBuilt() { return built; }
    public static Set<Item> allDrops() { return drops; }

    /* ============================================================
                          LAZY BUILD
       ============================================================ */

    /** Returns immediately if already built, so call at will. */
    public static void ensureBuilt(ServerLevel level) {
        // Read without the lock as a fast path. build rechecks under the lock, so two racing
        // callers build only once. A null level leaves everything unbuilt, and every query answers
        // false.
        if (built || level == null) return;
        build(level);
    }

    private static synchronized void build(ServerLevel level) {
        if (built) return;
        Set<Item> found = new HashSet<>();
        ItemStack pick = tool(); // one stack serves all rolls
        // Loot rolls need some position; the shared spawn is used.
        BlockPos at = level.m_220360_();

        for (Block block : ForgeRegistries.BLOCKS) {
            BlockState state = block.m_49966_();
            if (!isOreBlock(state)) continue;
            // Only 3 rolls are unioned, so a drop with a low chance may not be recorded.
            for (int i = 0; i < ROLLS; i++) {
                try {
                    for (ItemStack stack : Block.m_49874_(state, level, at, null, null, pick)) {
                        if (!stack.m_41619_()) found.add(stack.m_41720_());
                    }
                } catch (Throwable ignored) {
                    // Items from rolls that already succeeded stay in the set.
                    break; // a failing loot table skips this block's remaining rolls
                }
            }
        }

        // Both sets are written before the volatile write to built, so a reader that sees built as
        // true also sees the new sets.
        drops = Set.copyOf(found);
        smelted = Set.copyOf(smeltedProductsOf(level, found));
        built = true;

        // Caches derived from the drop sets were built without them.
        ProductionYields.clearCache();
        MaterialEquivalence.clearCache();
    }

    /**
     * The ingots and gems the mined drops smelt into, trying one furnace
     * recipe type and then the other. A recipe that gives back the drop
     * itself does not count.
     */
    private static Set<Item> smeltedProductsOf(ServerLevel level, Set<Item> mined) {
        Set<Item> out = new HashSet<>();
        for (Item drop : mined) {
            try {
                SimpleContainer input = new SimpleContainer(new ItemStack(drop));
                ItemStack result = level.m_7465_()
                        .m_44015_(RecipeType.f_44108_, input, level)
                        .map(r -> r.m_8043_(level.m_9598_()))
                        .orElse(null);
                // The second recipe type is tried only when the first gives nothing.
                if (result == null || result.m_41619_()) {
                    result = level.m_7465_()
                            .m_44015_(RecipeType.f_44109_, input, level)
                            .map(r -> r.m_8043_(level.m_9598_()))
                            .orElse(null);
                }
                if (result == null || result.m_41619_()) continue;

                Item product = result.m_41720_();
                // Skips recipes whose output is the input item itself.
                if (product == drop) continue;
                // Only ingots and gems count.
                if (!isMetalProduct(product)) continue;
                out.add(product);
            } catch (Throwable ignored) {
                // One broken recipe stays the cost of one drop
            }
        }
        return out;
    }

    /** Forget the derived sets; the next ensureBuilt rebuilds them. */
    public static synchronized void invalidate() {
        drops = Set.of();
        smelted = Set.of();
        built = false;
        ProductionYields.clearCache();
        MaterialEquivalence.clearCache();
    }
}
