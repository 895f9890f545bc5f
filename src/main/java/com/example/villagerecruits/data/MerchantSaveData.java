/*
 * Persists the village economy's static tables in MerchantData into one NBT compound and rebuilds
 * them on load. m_7176_ walks each table and writes it under its own top-level key, mostly as
 * lists of entries that carry a Faction string or Center long plus an inner compound. load reads
 * the same keys back in the same shape after calling MerchantData.reset(). The instance itself
 * holds no fields, so what is written is whatever the static tables hold when m_7176_ runs. get
 * loads or creates the instance through the level's saved-data storage, and reset() is called on
 * both paths.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.merchant.MerchantData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-scoped persistence for the village economy (visiting merchants +
 * faction stockpiles/pricing). The data itself lives in {@link MerchantData};
 * this class only maps it to and from NBT.
 */
public class MerchantSaveData extends SavedData {

    /**
     * Key the level's saved-data storage files this data under; changing it means existing worlds
     * no longer find their stored economy and take the empty factory path in get.
     */
    public static final String DATA_NAME = "village_merchants";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Active inventories per trading centre.
        ListTag centres = new ListTag();
        // A centre whose record list is empty is not written, so load never puts it back.
        for (var e : MerchantData.BY_CENTER.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Center", e.getKey());
            ListTag recs = new ListTag();
            for (MerchantData.Rec r : e.getValue()) {
                CompoundTag rt = new CompoundTag();
                // Uuid is optional, and load turns a missing key back into a null uuid.
                if (r.uuid != null) rt.m_128362_("Uuid", r.uuid);
                // Category is stored as its enum ordinal, with null saved as MIXED, so reordering
                // or inserting Cat constants changes what existing saves decode to.
                rt.m_128405_("Cat", r.cat == null ? MerchantData.Cat.MIXED.ordinal() : r.cat.ordinal());
                rt.m_128356_("Dead", r.deadSince);
                // Floor is written only when positive, and load clamps what it reads to at least
                // zero.
                if (r.emeraldFloor > 0) rt.m_128405_("Floor", r.emeraldFloor);
                recs.add(rt);
            }
            entry.m_128365_("Recs", recs);
            centres.add(entry);
        }
        tag.m_128365_("Centers", centres);

        // Remembered per-faction prices.
        ListTag prices = new ListTag();
        // Price maps are written in full, zero or negative values included; only a faction with an
        // empty map is skipped.
        for (var e : MerchantData.PRICES.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Faction", e.getKey());
            CompoundTag pm = new CompoundTag();
            for (var p : e.getValue().entrySet()) pm.m_128405_(p.getKey(), p.getValue());
            entry.m_128365_("Prices", pm);
            prices.add(entry);
        }
        tag.m_128365_("FactionPrices", prices);

        // Stockpiles (skip empty resource maps).
        ListTag res = new ListTag();
        for (var e : MerchantData.RESERVES.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Faction", e.getKey());
            CompoundTag rm = new CompoundTag();
            for (var p : e.getValue().entrySet()) {
                if (p.getValue() != null && p.getValue() > 0) rm.m_128405_(p.getKey(), p.getValue());
            }
            // The faction is skipped only after filtering. For example, {wood=5, stone=0} saves
            // only wood, and {stone=0} saves no entry for that faction.
            if (rm.m_128456_()) continue;
            entry.m_128365_("Reserves", rm);
            res.add(entry);
        }
        tag.m_128365_("FactionReserves", res);

        // Per-faction recruit tax rates.
        ListTag taxes = new ListTag();
        for (var e : MerchantData.RECRUIT_TAX.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Faction", e.getKey());
            CompoundTag tm = new CompoundTag();
            // Only null rates are skipped, so a tax rate of 0 is saved and restored.
            for (var p : e.getValue().entrySet()) if (p.getValue() != null) tm.m_128405_(p.getKey(), p.getValue());
            entry.m_128365_("Tax", tm);
            taxes.add(entry);
        }
        tag.m_128365_("FactionRecruitTax", taxes);

        // Emeralds not yet banked, keyed by centre.
        ListTag pending = new ListTag();
        for (var pe : MerchantData.PENDING_EMERALDS.entrySet()) {
            // Centres without a positive amount are dropped, matching load, which also puts only
            // positive amounts.
            if (pe.getValue() == null || pe.getValue() <= 0) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Center", pe.getKey());
            entry.m_128405_("Emeralds", pe.getValue());
            pending.add(entry);
        }
        tag.m_128365_("PendingEmeralds", pending);

        // Autonomous-trader config.
        tag.m_128365_("FactionBuyCaps", saveResMap(MerchantData.BUY_CAP, "BuyCaps"));
        tag.m_128365_("FactionSellThresholds", saveResMap(MerchantData.SELL_THRESHOLD, "SellThresholds"));
        ListTag autoRes = new ListTag();
        for (var e : MerchantData.AUTOSELL_RES.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Faction", e.getKey());
            ListTag keys = new ListTag();
            // Each faction's auto-sell keys become a list of strings; empty sets are skipped here
            // and ignored again on load.
            for (String k : e.getValue()) keys.add(StringTag.m_129297_(k));
            entry.m_128365_("Keys", keys);
            autoRes.add(entry);
        }
        tag.m_128365_("FactionAutoSellRes", autoRes);
        ListTag autoMaster = new ListTag();
        for (String fid : MerchantData.AUTOSELL_MASTER) autoMaster.add(StringTag.m_129297_(fid));
        tag.m_128365_("FactionAutoSellMaster", autoMaster);
        ListTag autoTrade = new ListTag();
        for (String fid : MerchantData.AUTOTRADE) autoTrade.add(StringTag.m_129297_(fid));
        tag.m_128365_("FactionAutoTrade", autoTrade);
        return tag;
    }

    /**
     * Builds a list of {Faction, innerName} entries whose inner compound holds only positive
     * amounts. A faction whose map is empty, or becomes empty after filtering, gets no entry:
     * {iron=0} is dropped, while {iron=3, gold=0} saves just iron=3.
     */
    private static ListTag saveResMap(java.util.Map<String, java.util.Map<String, Integer>> src, String innerName) {
        ListTag out = new ListTag();
        for (var e : src.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag inner = new CompoundTag();
            for (var p : e.getValue().entrySet()) {
                if (p.getValue() != null && p.getValue() > 0) inner.m_128405_(p.getKey(), p.getValue());
            }
            if (inner.m_128456_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Faction", e.getKey());
            entry.m_128365_(innerName, inner);
            out.add(entry);
        }
        return out;
    }

    public static MerchantSaveData load(CompoundTag tag) {
        // Every table below is filled only by put or add and is never cleared here, so this call
        // is what separates the loaded data from whatever the static tables held before.
        MerchantData.reset();
        // Each centre read here is restored even if its Recs list is empty.
        ListTag centres = tag.m_128437_("Centers", 10);
        for (int i = 0; i < centres.size(); i++) {
            CompoundTag entry = centres.m_128728_(i);
            long center = entry.m_128454_("Center");
            List<MerchantData.Rec> list = new ArrayList<>();
            ListTag recs = entry.m_128437_("Recs", 10);
            for (int j = 0; j < recs.size(); j++) {
                CompoundTag rt = recs.m_128728_(j);
                UUID uuid = rt.m_128403_("Uuid") ? rt.m_128342_("Uuid") : null;
                MerchantData.Cat cat = catOf(rt.m_128451_("Cat"));
                MerchantData.Rec rec = new MerchantData.Rec(uuid, cat, rt.m_128454_("Dead"));
                rec.emeraldFloor = Math.max(0, rt.m_128451_("Floor"));
                list.add(rec);
            }
            MerchantData.BY_CENTER.put(center, list);
        }
        ListTag prices = tag.m_128437_("FactionPrices", 10);
        for (int i = 0; i < prices.size(); i++) {
            CompoundTag entry = prices.m_128728_(i);
            String faction = entry.m_128461_("Faction");
            CompoundTag pm = entry.m_128469_("Prices");
            Map<String, Integer> m = new HashMap<>();
            // Prices are restored exactly as read, with none of the positive-value filtering
            // applied to reserves and the resource maps.
            for (String key : pm.m_128431_()) m.put(key, pm.m_128451_(key));
            MerchantData.PRICES.put(faction, m);
        }
        ListTag res = tag.m_128437_("FactionReserves", 10);
        for (int i = 0; i < res.size(); i++) {
            CompoundTag entry = res.m_128728_(i);
            String faction = entry.m_128461_("Faction");
            CompoundTag rm = entry.m_128469_("Reserves");
            Map<String, Integer> m = new HashMap<>();
            // Non-positive reserves are dropped again on read, and a faction left with none is not
            // put.
            for (String key : rm.m_128431_()) { int v = rm.m_128451_(key); if (v > 0) m.put(key, v); }
            if (!m.isEmpty()) MerchantData.RESERVES.put(faction, m);
        }
        // Recruit tax rates.
        ListTag taxes = tag.m_128437_("FactionRecruitTax", 10);
        for (int i = 0; i < taxes.size(); i++) {
            CompoundTag entry = taxes.m_128728_(i);
            String faction = entry.m_128461_("Faction");
            CompoundTag tm = entry.m_128469_("Tax");
            Map<String, Integer> m = new HashMap<>();
            for (String key : tm.m_128431_()) m.put(key, tm.m_128451_(key));
            if (!m.isEmpty()) MerchantData.RECRUIT_TAX.put(faction, m);
        }
        // Unbanked emeralds.
        ListTag pending = tag.m_128437_("PendingEmeralds", 10);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag entry = pending.m_128728_(i);
            int em = entry.m_128451_("Emeralds");
            if (em > 0) MerchantData.PENDING_EMERALDS.put(entry.m_128454_("Center"), em);
        }
        // Autonomous-trader config.
        loadResMap(tag.m_128437_("FactionBuyCaps", 10), "BuyCaps", MerchantData.BUY_CAP);
        loadResMap(tag.m_128437_("FactionSellThresholds", 10), "SellThresholds", MerchantData.SELL_THRESHOLD);
        ListTag autoRes = tag.m_128437_("FactionAutoSellRes", 10);
        for (int i = 0; i < autoRes.size(); i++) {
            CompoundTag entry = autoRes.m_128728_(i);
            String faction = entry.m_128461_("Faction");
            ListTag keys = entry.m_128437_("Keys", 8);
            Set<String> s = new HashSet<>();
            for (int j = 0; j < keys.size(); j++) s.add(keys.m_128778_(j));
            if (!s.isEmpty()) MerchantData.AUTOSELL_RES.put(faction, s);
        }
        // These ids are added without clearing first, which relies on the reset() call at the top.
        ListTag autoMaster = tag.m_128437_("FactionAutoSellMaster", 8);
        for (int i = 0; i < autoMaster.size(); i++) MerchantData.AUTOSELL_MASTER.add(autoMaster.m_128778_(i));
        ListTag autoTrade = tag.m_128437_("FactionAutoTrade", 8);
        for (int i = 0; i < autoTrade.size(); i++) MerchantData.AUTOTRADE.add(autoTrade.m_128778_(i));
        // The returned instance carries no data; the restored state lives in MerchantData's static
        // tables.
        return new MerchantSaveData();
    }

    /**
     * Mirrors saveResMap by keeping only positive values and putting the faction into dst only
     * when at least one value survives.
     */
    private static void loadResMap(ListTag list, String innerName, Map<String, Map<String, Integer>> dst) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            String faction = entry.m_128461_("Faction");
            CompoundTag inner = entry.m_128469_(innerName);
            Map<String, Integer> m = new HashMap<>();
            for (String key : inner.m_128431_()) { int v = inner.m_128451_(key); if (v > 0) m.put(key, v); }
            if (!m.isEmpty()) dst.put(faction, m);
        }
    }

    /**
     * An out-of-range ordinal, such as -1 or one past the last constant, falls back to MIXED
     * instead of throwing.
     */
    private static MerchantData.Cat catOf(int ord) {
        MerchantData.Cat[] v = MerchantData.Cat.values();
        return ord >= 0 && ord < v.length ? v[ord] : MerchantData.Cat.MIXED;
    }

    /**
     * The first call for a level either runs load on the stored compound or, if none exists, calls
     * reset() and creates an empty instance.
     */
    public static MerchantSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                MerchantSaveData::load,
                () -> { MerchantData.reset(); return new MerchantSaveData(); },
                DATA_NAME);
    }
}
