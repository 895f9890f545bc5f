package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The physical side of a village's stock: what its storage containers
 * ({@link PlayerStorageChest}) really hold, per centre.
 *
 * <p>The ledger ({@link VillageFaction#materials}, {@link VillageFaction#oreCounts}) moves at
 * once; this class settles it against the containers. Units credited but not yet placed are
 * <i>pending</i> (delivered into the containers by {@link #tick}); units spent but not found in
 * the containers are <i>debt</i> (taken out later). The last count of each centre is kept in
 * {@link VillageFaction#physicalByCenter} / {@link VillageFaction#physicalOreByCenter}, so items
 * a player puts in or takes out by hand show up as a difference and move the ledger.
 */
public final class VillagePhysicalStock {

    private VillagePhysicalStock() {}

    /** Factions are synced in this many slices, one slice per call of {@link #tick}. */
    private static final int SLICES = 4;

    /** Whether the physical ledger is on: a sync interval of 0 switches it off. */
    public static boolean enabled() {
        // A negative interval also counts as off, since only values above 0 turn the ledger on.
        return VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.get() > 0;
    }

    private static boolean oresEnabled() {
        // Exact-key tracking needs both the physical ledger and the equipment switch. With either
        // off, sync skips every ore step.
        return enabled() && VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get();
    }

    // ---- pending and debt ----------------------------------------------------------------------

    /** Family units credited but not yet placed in a container. */
    public static int pendingGet(VillageFaction faction, ResourceFamily family) {
        if (faction == null || family == null) return 0;
        // Stored values are clamped when read, so a stray negative entry reads as 0.
        return Math.max(0, faction.pendingMaterials.getOrDefault(family, 0));
    }

    /** Change the pending units of a family by {@code delta} (never below 0). */
    public static void pendingAdd(VillageFaction faction, ResourceFamily family, int delta) {
        if (faction == null || family == null || delta == 0) return;
        bump(faction.pendingMaterials, family, delta);
    }

    /** Change the debt of a family by {@code delta} (never below 0). */
    public static void debtAdd(VillageFaction faction, ResourceFamily family, int delta) {
        if (faction == null || family == null || delta == 0) return;
        bump(faction.materialDebt, family, delta);
    }

    /** Exact units of {@code key} credited but not yet placed in a container. */
    public static int pendingOreGet(VillageFaction faction, String key) {
        if (faction == null || key == null) return 0;
        return Math.max(0, faction.pendingOreCounts.getOrDefault(key, 0));
    }

    /** Change the pending units of {@code key} by {@code delta} (never below 0). */
    public static void pendingOreAdd(VillageFaction faction, String key, int delta) {
        if (faction == null || key == null || delta == 0) return;
        bump(faction.pendingOreCounts, key, delta);
    }

    /** Change the debt of {@code key} by {@code delta} (never below 0). */
    public static void oreDebtAdd(VillageFaction faction, String key, int delta) {
        if (faction == null || key == null || delta == 0) return;
        bump(faction.oreDebt, key, delta);
    }

    private static <K> void bump(Map<K, Integer> map, K key, int delta) {
        // Results at or below 0 remove the key, so these maps hold only positive counts and an
        // absent key means 0. For example, 3 with a delta of -5 drops the key instead of storing
        // -2.
        int v = Math.max(0, map.getOrDefault(key, 0) + delta);
        if (v <= 0) map.remove(key);
        else map.put(key, v);
    }

    // ---- removal from the containers ---------------------------------------------------------

    /**
     * Take up to {@code units} family units out of the faction's loaded containers (whole
     * items, so a log may overshoot) and return the units removed.
     */
    public static int removeUnits(ServerLevel level, VillageFaction faction, ResourceFamily family, int units) {
        if (level == null || faction == null || family == null || units <= 0) return 0;
        // A family with no merchant resource cannot be found in a container, so nothing is
        // removed.
        MerchantResources.Res res = MerchantResources.byKey(family.name());
        if (res == null) return 0;
        int removed = 0;
        // Centres come in hash-map order, so which centre gives up items first is not fixed.
        for (Map.Entry<Long, List<Container>> e : containersOf(level, faction).entrySet()) {
            int here = 0;
            for (Container c : e.getValue()) {
                // Stop as soon as the request is covered. The amount asked of each container
                // shrinks by what earlier ones gave.
                if (removed + here >= units) break;
                here += MerchantResources.removeUnits(c, res, units - removed - here);
            }
            if (here > 0) {
                // Our own removal, not a player's: keep the last count in step.
                EnumMap<ResourceFamily, Integer> seen = faction.physicalByCenter.get(e.getKey());
                // A centre with no last count is not adjusted here. The next sync then treats
                // everything left there as newly added.
                if (seen != null) bump(seen, family, -here);
                removed += here;
            }
            if (removed >= units) break;
        }
        return removed;
    }

    /** Take up to {@code units} exact units of {@code key} out of the faction's loaded containers. */
    public static int removeOreUnits(ServerLevel level, VillageFaction faction, String key, int units) {
        if (level == null || faction == null || key == null || units <= 0) return 0;
        int removed = 0;
        for (Map.Entry<Long, List<Container>> e : containersOf(level, faction).entrySet()) {
            int here = 0;
            for (Container c : e.getValue()) {
                if (removed + here >= units) break;
                here += removeOre(c, key, units - removed - here);
            }
            if (here > 0) {
                Map<String, Integer> seen = faction.physicalOreByCenter.get(e.getKey());
                if (seen != null) bump(seen, key, -here);
                removed += here;
            }
            if (removed >= units) break;
        }
        return removed;
    }

    // ---- the periodic sync ---------------------------------------------------------------------

    /**
     * Sync one slice of the factions with their containers: take in what players added or
     * took out by hand, pay down debt, then place pending units.
     */
    public static void tick(ServerLevel level) {
        if (level == null || !enabled()) return;
        // Each faction is visited once per interval. For example, an interval of 100 gives a
        // period of 25, so the slice moves on every 25 counts of m_46467_ and cycles 0 to 3.
        // Intervals under 4 floor the period at 1.
        int period = Math.max(1, VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.get() / SLICES);
        int slice = (int) ((level.m_46467_() / period) % SLICES);
        boolean changed = false;
        int i = 0;
        // Iterates over a copy, so changes to the faction list during a sync do not disturb the
        // loop.
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (faction == null || faction.id == null) continue;
            // Slices go by position among factions with an id. Adding or removing a faction can
            // shift the others into another slice.
            if ((i++ % SLICES) != slice) continue;
            if (sync(level, faction)) changed = true;
        }
        // The save data is marked only when some faction really changed.
        if (changed) VillageFactionSaveData.get(level).m_77762_();
    }

    /** Sync one faction; true when anything changed. */
    private static boolean sync(ServerLevel level, VillageFaction faction) {
        Map<Long, List<Container>> byCenter = containersOf(level, faction);
        // A faction with no loaded containers is left alone: its last counts, debt and pending
        // wait until a container is loaded.
        if (byCenter.isEmpty()) return false;
        boolean ores = oresEnabled();
        boolean changed = false;

        // 1. Hand-made changes since the last count move the ledger.
        for (Map.Entry<Long, List<Container>> e : byCenter.entrySet()) {
            EnumMap<ResourceFamily, Integer> now = countFamilies(e.getValue());
            EnumMap<ResourceFamily, Integer> seen = faction.physicalByCenter.get(e.getKey());
            for (ResourceFamily f : ResourceFamily.values()) {
                // A centre seen for the first time has no last count, so all its contents count as
                // added.
                int delta = now.getOrDefault(f, 0) - (seen == null ? 0 : seen.getOrDefault(f, 0));
                if (delta > 0) {
                    VillageMaterialStock.addPhysical(level, faction, f, delta);
                    changed = true;
                } else if (delta < 0) {
                    // Hand removals lower the ledger directly and clamp at 0. For example, a
                    // ledger of 10 and a delta of -15 give 0.
                    int have = Math.max(0, faction.materials.getOrDefault(f, 0));
                    faction.materials.put(f, Math.max(0, have + delta));
                    changed = true;
                }
            }
            // The new count replaces the old one for every family, so the next sync compares
            // against this pass.
            faction.physicalByCenter.put(e.getKey(), now);
            if (ores) {
                Map<String, Integer> nowOre = countOres(faction, e.getValue());
                Map<String, Integer> seenOre = faction.physicalOreByCenter.get(e.getKey());
                // Keys seen before but absent now are visited too, so losing all of a key still
                // lowers the ledger.
                Set<String> oreKeys = new LinkedHashSet<>(nowOre.keySet());
                if (seenOre != null) oreKeys.addAll(seenOre.keySet());
                for (String k : oreKeys) {
                    int delta = nowOre.getOrDefault(k, 0) - (seenOre == null ? 0 : seenOre.getOrDefault(k, 0));
                    if (delta != 0) {
                        bump(faction.oreCounts, k, delta);
                        changed = true;
                    }
                }
                faction.physicalOreByCenter.put(e.getKey(), nowOre);
            }
        }

        // 2. Debt: take out what was spent but not found before.
        for (ResourceFamily f : ResourceFamily.values()) {
            int debt = Math.max(0, faction.materialDebt.getOrDefault(f, 0));
            if (debt <= 0) continue;
            // Step 1 must come before this. removeUnits lowers the last count itself, so the items
            // it takes are not read as a player's removal on the next pass.
            int removed = removeUnits(level, faction, f, debt);
            if (removed <= 0) continue;
            // For example, a debt of 3 met by one item worth 4 units clears the debt and leaves 1
            // pending.
            debtAdd(faction, f, -Math.min(debt, removed));
            // A whole item may overshoot: the surplus is owed back as pending.
            if (removed > debt) pendingAdd(faction, f, removed - debt);
            changed = true;
        }
        if (ores) {
            // The keys are copied because oreDebtAdd may remove them from the map during the loop.
            for (String key : new ArrayList<>(faction.oreDebt.keySet())) {
                int debt = Math.max(0, faction.oreDebt.getOrDefault(key, 0));
                int removed = debt <= 0 ? 0 : removeOreUnits(level, faction, key, debt);
                if (removed <= 0) continue;
                oreDebtAdd(faction, key, -Math.min(debt, removed));
                if (removed > debt) pendingOreAdd(faction, key, removed - debt);
                changed = true;
            }
        }

        // 3. Pending: place credited units as items.
        for (ResourceFamily f : ResourceFamily.values()) {
            int pending = pendingGet(faction, f);
            if (pending <= 0) continue;
            // Each item placed is booked as one unit of the family.
            Item item = MerchantTradeEngine.withdrawalItem(MerchantResources.byKey(f.name()));
            int placed = place(faction, byCenter, item, pending, f, null);
            if (placed > 0) {
                pendingAdd(faction, f, -placed);
                changed = true;
            }
        }
        if (ores) {
            // The keys are copied because pendingOreAdd may remove them during the loop.
            for (String key : new ArrayList<>(faction.pendingOreCounts.keySet())) {
                int pending = pendingOreGet(faction, key);
                // A key with no item stays pending, since place returns 0 for a null item.
                Item item = itemForKey(key);
                int placed = pending <= 0 ? 0 : place(faction, byCenter, item, pending, null, key);
                if (placed > 0) {
                    pendingOreAdd(faction, key, -placed);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Insert up to {@code units} single-unit items; the last count of each centre follows. */
    private static int place(VillageFaction faction, Map<Long, List<Container>> byCenter, Item item, int units,
                             ResourceFamily family, String key) {
        if (item == null || units <= 0) return 0;
        int placed = 0;
        for (Map.Entry<Long, List<Container>> e : byCenter.entrySet()) {
            int here = 0;
            for (Container c : e.getValue()) {
                if (placed + here >= units) break;
                here += insert(c, item, units - placed - here);
            }
            if (here > 0) {
                if (family != null) {
                    // Placed items go into the last count. Without this, the next sync would see
                    // them as a player's addition and credit them a second time.
                    bump(faction.physicalByCenter.computeIfAbsent(e.getKey(),
                            k -> new EnumMap<>(ResourceFamily.class)), family, here);
                } else {
                    bump(faction.physicalOreByCenter.computeIfAbsent(e.getKey(), k -> new HashMap<>()), key, here);
                }
                placed += here;
            }
            if (placed >= units) break;
        }
        return placed;
    }

    /** Put up to {@code count} of {@code item} into free or matching slots; returns the count placed. */
    private static int insert(Container c, Item item, int count) {
        // Stacks are filled up to the item's own stack limit. Full or non-matching slots are
        // skipped.
        int max = item.m_7968_().m_41741_();
        int left = count;
        for (int i = 0; i < c.m_6643_() && left > 0; i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_()) {
                int n = Math.min(max, left);
                c.m_6836_(i, new ItemStack(item, n));
                left -= n;
            } else if (s.m_150930_(item) && s.m_41783_() == null && s.m_41613_() < max) {
                int n = Math.min(max - s.m_41613_(), left);
                s.m_41769_(n);
                left -= n;
            }
        }
        // m_6596_ is called only when at least one item went in.
        if (left != count) c.m_6596_();
        return count - left;
    }

    // ---- counting --------------------------------------------------------------------------------

    private static EnumMap<ResourceFamily, Integer> countFamilies(List<Container> containers) {
        EnumMap<ResourceFamily, Integer> out = new EnumMap<>(ResourceFamily.class);
        for (ResourceFamily f : ResourceFamily.values()) {
            MerchantResources.Res res = MerchantResources.byKey(f.name());
            if (res == null) continue;
            int n = 0;
            for (Container c : containers) n += MerchantResources.countUnits(c, res);
            if (n > 0) out.put(f, n);
        }
        return out;
    }

    /** Units per tracked key: every catalog equipment good plus any key the faction already holds. */
    private static Map<String, Integer> countOres(VillageFaction faction, List<Container> containers) {
        Set<String> keys = new LinkedHashSet<>();
        for (MerchantResources.Res r : MerchantResources.all()) if (!r.isBuild()) keys.add(r.key);
        // Keys the faction holds, is owed or owes are counted too. That way a key outside the
        // catalog is noticed when it leaves a container.
        keys.addAll(faction.oreCounts.keySet());
        keys.addAll(faction.pendingOreCounts.keySet());
        keys.addAll(faction.oreDebt.keySet());
        Map<String, Integer> out = new HashMap<>();
        for (String key : keys) {
            int n = 0;
            for (Container c : containers) n += countOre(c, key);
            if (n > 0) out.put(key, n);
        }
        return out;
    }

    private static int countOre(Container c, String key) {
        MerchantResources.Res res = MerchantResources.byKey(key);
        // Keys with a merchant resource count in its units. Any other key counts whole items whose
        // ProductionYields counter key matches.
        if (res != null) return MerchantResources.countUnits(c, res);
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (!s.m_41619_() && key.equals(ProductionYields.counterKeyFor(s.m_41720_()))) n += s.m_41613_();
        }
        return n;
    }

    private static int removeOre(Container c, String key, int units) {
        MerchantResources.Res res = MerchantResources.byKey(key);
        if (res != null) return MerchantResources.removeUnits(c, res, units);
        int removed = 0;
        for (int i = 0; i < c.m_6643_() && removed < units; i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_() || !key.equals(ProductionYields.counterKeyFor(s.m_41720_()))) continue;
            int take = Math.min(s.m_41613_(), units - removed);
            s.m_41774_(take);
            // A stack emptied by the take is replaced in its slot.
            if (s.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
            removed += take;
        }
        if (removed > 0) c.m_6596_();
        return removed;
    }

    /** The item placed for one unit of an equipment key. */
    private static Item itemForKey(String key) {
        Item item = MerchantResources.weaponItem(key);
        if (item != null) return item;
        // A key that is neither a weapon item nor of the form namespace:path gives null and is
        // never placed.
        if (key.indexOf(':') < 0) return null;
        return ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(key));
    }

    /**
     * The faction's loaded storage containers, per centre key: the registered chests plus
     * the auto-claimed containers of the claim.
     */
    private static Map<Long, List<Container>> containersOf(ServerLevel level, VillageFaction faction) {
        Map<Long, List<Container>> out = new HashMap<>();
        List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(faction);
        if (centers == null) return out;
        for (BlockPos center : centers) {
            if (center == null) continue;
            long ck = VillageFaction.centerKey(center);
            // Centres with the same key are gathered only once.
            if (out.containsKey(ck)) continue;
            // The set drops a chest that is both registered and claimed, so it is not counted
            // twice.
            Set<Long> packed = new LinkedHashSet<>(PlayerStorageChest.chestsOf(ck));
            packed.addAll(PlayerStorageChest.claimChests(level, center));
            List<Container> list = new ArrayList<>();
            for (long p : packed) {
                BlockPos pos = BlockPos.m_122022_(p);
                if (!level.m_46749_(pos)) continue;
                BlockEntity be = level.m_7702_(pos);
                if (be instanceof Container c) list.add(c);
            }
            // A centre whose containers were all skipped is left out, and sync then leaves its
            // last count untouched.
            if (!list.isEmpty()) out.put(ck, list);
        }
        return out;
    }
}
