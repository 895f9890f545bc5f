package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Structure-specific build-bill rules that bypass the generic material families.
 *
 * <ul>
 *   <li><b>TANK_FACTORY</b> — a few decorative blocks are billed as free blocks, and
 *       metal/coal blocks are billed as 9 units each on the counter of the matching ore
 *       item.</li>
 * </ul>
 *
 * For other structures the override returns {@code false} and the generic
 * {@code MaterialFamilies.accumulate} handles the stack.
 */
public final class StructureBillOverride {
    private StructureBillOverride() {}

    /** Tank-factory item paths that are billed as free blocks. */
    private static final Set<String> TANK_FACTORY_COINS = Set.of(
        "glowstone",
        "bricks",
        "brick_slab",
        "brick_stairs",
        "chain"
    );

    /** Tank-factory item path -> ore item id (as a {@code ResourceLocation} string) and how
     *  many units of that ore's counter one block of the path costs. */
    private static final Map<String, Map.Entry<String, Integer>> TANK_FACTORY_ORE = Map.of(
        "iron_block",       Map.entry("minecraft:iron_ingot",   9),
        "coal_block",       Map.entry("minecraft:coal",         9),
        "waxed_copper_block",    Map.entry("minecraft:copper_ingot", 9),
        "waxed_oxidized_copper", Map.entry("minecraft:copper_ingot", 9),
        "waxed_exposed_copper",  Map.entry("minecraft:copper_ingot", 9),
        "waxed_weathered_copper",Map.entry("minecraft:copper_ingot", 9)
    );

    /** The production counter key of the item with the given id, or null if there is no such item. */
    private static String counterFor(String itemId) {
        // Ids come only from TANK_FACTORY_ORE, so the parse always sees one of those fixed
        // namespaced literals.
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(itemId));
        return item == null ? null : ProductionYields.counterKeyFor(item);
    }

    /**
     * Try to apply a structure-specific override. Returns true if the stack was consumed
     * by the override (and so must NOT also be accumulated as a generic material);
     * returns false if the generic family curve should handle it (fall through).
     */
    public static boolean accumulate(String structureKey, ItemStack stack, FamilyBill bill) {
        // Returning false adds nothing to the bill and leaves the stack to the generic path.
        if (stack == null || stack.m_41619_() || bill == null) return false;
        if (!isTankFactory(structureKey)) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return false;
        // Only the path is matched, so an item from any namespace with one of these paths gets the
        // override.
        String path = id.m_135815_();
        // Free blocks are checked before the ore table.
        if (TANK_FACTORY_COINS.contains(path)) {
            bill.freeBlocks += stack.m_41613_();
            return true;
        }
        Map.Entry<String, Integer> ore = TANK_FACTORY_ORE.get(path);
        if (ore != null) {
            String counter = counterFor(ore.getKey());
            if (counter == null) return false; // unknown ore -> treat generically
            // Example: a stack of 3 iron_block adds 3 × 9 = 27 units to the counter of
            // minecraft:iron_ingot.
            bill.addOre(counter, stack.m_41613_() * ore.getValue());
            return true;
        }
        return false;
    }

    private static boolean isTankFactory(String structureKey) {
        // A null key never matches, so splitBill(materials) without a structure key never applies
        // the override.
        return structureKey != null && structureKey.equals(ProductionSubtype.TANK_FACTORY.structureKey);
    }
}
