package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.config.VRConfig;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * A bill in {@link ResourceFamily} units, plus exact ore amounts by item id and a
 * count of free blocks that are charged as money instead of material.
 */
public class FamilyBill {

    /** Units per family. Sparse — only families with a positive amount. */
    public final EnumMap<ResourceFamily, Integer> units = new EnumMap<>(ResourceFamily.class);

    /** Blocks charged as money rather than material (see {@link #freeMoneyCost}). */
    public int freeBlocks = 0;

    /** Exact material units keyed by item id (e.g. {@code "minecraft:diamond"}). */
    public final Map<String, Integer> ores = new HashMap<>();

    /**
     * Add exact material of a given item id (e.g. {@code "minecraft:diamond"}).
     * Null / empty ids and non-positive counts are ignored.
     */
    public void addOre(String itemId, int count) {
        // Null or empty ids and non-positive counts are dropped here, so every stored ore count
        // stays positive.
        if (itemId == null || itemId.isEmpty() || count <= 0) return;
        ores.merge(itemId, count, Integer::sum);
    }

    /** Exact units of one material (0 if the bill has none). */
    public int getOre(String itemId) {
        return ores.getOrDefault(itemId, 0);
    }

    /**
     * Absent families read as 0, because the map is sparse.
     */
    public int get(ResourceFamily family) {
        return units.getOrDefault(family, 0);
    }

    /** Add {@code count} units of {@code family}. No-op for non-positive counts. */
    public void add(ResourceFamily family, int count) {
        if (family == null || count <= 0) return;
        units.merge(family, count, Integer::sum);
    }

    /** Fold another bill into this one (families, ores and free blocks). */
    public void add(FamilyBill other) {
        if (other == null) return;
        for (Map.Entry<ResourceFamily, Integer> e : other.units.entrySet()) {
            // Goes through add(), so the other bill's non-positive entries are skipped and the
            // sparse rule holds.
            add(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Integer> e : other.ores.entrySet()) {
            addOre(e.getKey(), e.getValue());
        }
        // Free blocks are added as they are, without the positivity filter used for units and
        // ores.
        this.freeBlocks += other.freeBlocks;
    }

    /** Money charged for the free-block line item. */
    public int freeMoneyCost() {
        // The per-block price is read on every call, so a config change reprices existing bills.
        // For example, 3 blocks at 2.5 each is 7.5, which rounds to 8.
        double perBlock = VRConfig.COMMON.BLOCK_BASE_COST.get();
        return (int) Math.round(freeBlocks * perBlock);
    }

    /** Sum of all family units (excluding the free-block line item). */
    public int totalUnits() {
        int n = 0;
        for (int v : units.values()) n += v;
        return n;
    }

    /** True when the bill charges nothing at all. */
    public boolean isEmpty() {
        // Ore entries count as charges even though totalUnits() leaves them out.
        return freeBlocks <= 0 && totalUnits() <= 0 && ores.isEmpty();
    }

    /** Tag key for a family: "Paid" plus the capitalised lowercase family name. */
    private static String keyFor(ResourceFamily family) {
        // Lowercasing uses Locale.ROOT so the key does not depend on the server locale. For
        // example, an enum name ABC_DEF becomes "PaidAbc_def".
        String n = family.name().toLowerCase(Locale.ROOT);
        return "Paid" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /** Write the bill into {@code tag} (zero units are omitted). */
    public void saveTo(CompoundTag tag) {
        for (ResourceFamily f : ResourceFamily.values()) {
            int v = get(f);
            // Only positive families are written, which matches the sparse map.
            if (v > 0) tag.m_128405_(keyFor(f), v);
        }
        if (freeBlocks > 0) tag.m_128405_("PaidFree", freeBlocks);
        // Exact ore units, as a nested compound keyed by item id.
        if (!ores.isEmpty()) {
            CompoundTag ore = new CompoundTag();
            for (Map.Entry<String, Integer> e : ores.entrySet()) {
                // If every ore count is non-positive, an empty PaidOres compound is still written.
                if (e.getValue() != null && e.getValue() > 0) ore.m_128405_(e.getKey(), e.getValue());
            }
            tag.m_128365_("PaidOres", ore);
        }
    }

    /** Rebuild a bill from {@code tag} (the inverse of {@link #saveTo}). */
    public static FamilyBill loadFrom(CompoundTag tag) {
        FamilyBill bill = new FamilyBill();
        for (ResourceFamily f : ResourceFamily.values()) {
            // add() drops non-positive values, so only positive families are restored.
            bill.add(f, tag.m_128451_(keyFor(f)));
        }
        bill.freeBlocks = tag.m_128451_("PaidFree");
        if (tag.m_128441_("PaidOres")) {
            CompoundTag ore = tag.m_128469_("PaidOres");
            for (String k : ore.m_128431_()) bill.addOre(k, ore.m_128451_(k));
        }
        return bill;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FamilyBill{");
        for (ResourceFamily f : ResourceFamily.values()) {
            int v = get(f);
            // Ore amounts are not part of this text.
            if (v > 0) sb.append(f.name()).append('=').append(v).append(' ');
        }
        sb.append("free=").append(freeBlocks).append('}');
        return sb.toString();
    }
}
