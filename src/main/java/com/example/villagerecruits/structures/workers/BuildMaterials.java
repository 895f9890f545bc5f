/*
 * Works out what a build costs from its material stacks: a flat block count priced by the
 * configured per-block cost, or a FamilyBill built stack by stack from structure overrides and
 * then material families.
 */
package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.MaterialFamilies;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class BuildMaterials {
    private BuildMaterials() {}

    public static int totalBlocks(List<ItemStack> materials) {
        int n = 0;
        // Null and empty stacks are skipped, so stacks of 64 and 10 give 74.
        for (ItemStack s : materials) if (s != null && !s.m_41619_()) n += s.m_41613_();
        return n;
    }

    public static int cost(List<ItemStack> materials) {
        double perBlock = VRConfig.COMMON.BLOCK_BASE_COST.get();
        // For example, 130 blocks at 0.25 per block gives 32.5, which rounds to 33.
        return (int) Math.round(totalBlocks(materials) * perBlock);
    }

    public static FamilyBill splitBill(List<ItemStack> materials) {
        return splitBill(materials, null);
    }

    public static FamilyBill splitBill(List<ItemStack> materials, String structureKey) {
        FamilyBill bill = new FamilyBill();
        // A null list yields an empty bill.
        if (materials == null) return bill;
        for (ItemStack s : materials) {
            // A stack the override consumes must skip MaterialFamilies, or it would be billed
            // twice.
            if (StructureBillOverride.accumulate(structureKey, s, bill)) continue;
            MaterialFamilies.accumulate(s, bill);
        }
        return bill;
    }

    /** Counts every block as a free block, without splitting by material family. */
    public static FamilyBill legacyBill(List<ItemStack> materials) {
        FamilyBill bill = new FamilyBill();
        bill.freeBlocks = totalBlocks(materials);
        return bill;
    }
}
