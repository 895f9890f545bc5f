package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.armory.cost.ArmorySourcing;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Splits building blocks into {@link ResourceFamily} units for a build bill.
 *
 * <p>Raw family items are read through {@link ArmorySourcing#familyFor}; shaped
 * blocks (stairs, slabs, walls, fences, doors...) count as the family of the block
 * they are cut from. Anything else is billed as a free block (money).
 */
public final class MaterialFamilies {

    private MaterialFamilies() {}

    /** Shape suffixes stripped to find the block a shaped block is made of. */
    private static final List<String> SHAPES = List.of(
            "_stairs", "_slab", "_wall", "_fence_gate", "_fence", "_door", "_trapdoor",
            "_button", "_pressure_plate", "_sign", "_hanging_sign");

    /** Wood species prefixes: a shaped block of one of these is wood. */
    private static final List<String> WOODS = List.of(
            "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "bamboo", "crimson", "warped");

    /** Add one stack's worth of family units (or free blocks) to {@code bill}. */
    public static void accumulate(ItemStack stack, FamilyBill bill) {
        if (stack == null || stack.m_41619_() || bill == null) return;
        Item item = stack.m_41720_();
        int count = stack.m_41613_();
        ResourceFamily family = ArmorySourcing.familyFor(item);
        if (family != null) {
            bill.add(family, count * Math.max(1, ArmorySourcing.perFamilyUnit(item)));
            return;
        }
        family = shapedFamily(item);
        if (family != null) {
            bill.add(family, count);
            return;
        }
        bill.freeBlocks += count;
    }

    /** The family of a shaped or dressed block by its id path, or null. */
    private static ResourceFamily shapedFamily(Item item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (key == null) return null;
        String path = key.m_135815_().toLowerCase(Locale.ROOT);
        String base = path;
        for (String s : SHAPES) {
            if (base.endsWith(s)) { base = base.substring(0, base.length() - s.length()); break; }
        }
        if (base.contains("wool") || base.endsWith("_carpet")) return ResourceFamily.WOOL;
        if (base.contains("sandstone") || base.equals("sand") || base.equals("red_sand")) return ResourceFamily.SAND;
        for (String w : WOODS) {
            if (base.equals(w) || base.startsWith(w + "_")) return ResourceFamily.WOOD;
        }
        if (base.endsWith("_planks") || base.endsWith("_log") || base.endsWith("_wood")) return ResourceFamily.WOOD;
        // Stone-named blocks that are not quarried stone.
        if (base.contains("redstone") || base.contains("glowstone") || base.contains("lodestone")) return null;
        if (base.contains("stone") || base.contains("cobble") || base.contains("deepslate")
                || base.contains("andesite") || base.contains("diorite") || base.contains("granite")
                || base.contains("tuff") || base.contains("calcite")) return ResourceFamily.STONE;
        return null;
    }
}
