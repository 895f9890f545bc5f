/*
 * Holds the merchant state in static maps: records grouped by center key, per-faction settings
 * keyed by faction id and then by resource key or recruit type, auto-sell and auto-trade flag
 * sets, pending emeralds per center, and the last warning time per center. Getters fall back to 0,
 * false or a config-based default when an entry is missing. Setters clamp the value, and several
 * remove the entry when the value becomes 0. Every setter calls markDirty so the save data is
 * flagged. reset clears every map and set.
 */
package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.MerchantSaveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class MerchantData {

    private MerchantData() {}

    public enum Cat { BUILD, WEAPON, MIXED }

    /**
     * Per-merchant record filed under a center key. emeraldFloor is not set by the constructor, so
     * it starts at 0.
     */
    public static final class Rec {
        public UUID uuid;
        public Cat cat;
        public long deadSince;

        public int emeraldFloor;
        public Rec(UUID uuid, Cat cat, long deadSince) {
            this.uuid = uuid;
            this.cat = cat;
            this.deadSince = deadSince;
        }
    }

    public static final Map<Long, List<Rec>> BY_CENTER = new HashMap<>();

    public static final Map<String, Map<String, Integer>> PRICES = new HashMap<>();

    public static final Map<String, Map<String, Integer>> RESERVES = new HashMap<>();

    public static final Map<Long, Long> LAST_WARN = new HashMap<>();

    public static final Map<String, Map<String, Integer>> BUY_CAP = new HashMap<>();

    public static final Map<String, Map<String, Integer>> SELL_THRESHOLD = new HashMap<>();

    public static final Map<String, Set<String>> AUTOSELL_RES = new HashMap<>();

    public static final Set<String> AUTOSELL_MASTER = new HashSet<>();

    public static final java.util.Set<String> AUTOTRADE = new java.util.HashSet<>();

    public static final Map<String, Map<String, Integer>> RECRUIT_TAX = new HashMap<>();

    public static final Map<Long, Integer> PENDING_EMERALDS = new HashMap<>();

    /**
     * Creates and stores an empty list for an unseen key, so even a read adds an entry.
     */
    public static List<Rec> records(long centerKey) {
        return BY_CENTER.computeIfAbsent(centerKey, k -> new ArrayList<>());
    }

    /**
     * Scans every center's list in turn and returns the first record with a matching UUID, or
     * null.
     */
    public static Rec recordByUuid(UUID uuid) {
        if (uuid == null) return null;
        for (List<Rec> list : BY_CENTER.values()) {
            for (Rec r : list) if (uuid.equals(r.uuid)) return r;
        }
        return null;
    }

    /**
     * Returns 0L both for a null UUID and when no record matches. addPendingEmeralds treats key 0
     * as "no center" and ignores it.
     */
    public static long centerOf(UUID uuid) {
        if (uuid == null) return 0L;
        for (Map.Entry<Long, List<Rec>> e : BY_CENTER.entrySet()) {
            for (Rec r : e.getValue()) if (uuid.equals(r.uuid)) return e.getKey();
        }
        return 0L;
    }

    /**
     * A stored price wins, even a stored 0, which setPrice allows. Otherwise the default is the
     * configured base times the resource's weight, rounded and at least 1. Example: base 8 and
     * weight 1.5 give 12. An unknown key uses weight 1.0.
     */
    public static int priceFor(ServerLevel level, String factionId, String resKey) {
        Map<String, Integer> m = PRICES.get(factionId);
        if (m != null) {
            Integer v = m.get(resKey);
            if (v != null) return v;
        }

        int base = VRConfig.COMMON.MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD.get();
        MerchantResources.Res res = MerchantResources.byKey(resKey);
        double weight = (res != null) ? res.valueWeight : 1.0;
        return Math.max(1, (int) Math.round(base * weight));
    }

    public static void setPrice(ServerLevel level, String factionId, String resKey, int unitsPerEmerald) {
        PRICES.computeIfAbsent(factionId, k -> new HashMap<>()).put(resKey, Math.max(0, unitsPerEmerald));
        markDirty(level);
    }

    /**
     * Returns 0 while leader stock access is off in config, even if reserves are stored. Negative
     * stored values read as 0.
     */
    public static int reserveFor(String factionId, String resKey) {
        if (factionId == null || resKey == null) return 0;

        if (!VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.get()) return 0;
        Map<String, Integer> m = RESERVES.get(factionId);
        if (m == null) return 0;
        Integer v = m.get(resKey);
        return v == null ? 0 : Math.max(0, v);
    }

    /**
     * A reserve of 0 or below removes the entry instead of storing 0.
     */
    public static void setReserve(ServerLevel level, String factionId, String resKey, int reserve) {
        Map<String, Integer> m = RESERVES.computeIfAbsent(factionId, k -> new HashMap<>());
        int r = Math.max(0, reserve);
        if (r == 0) m.remove(resKey);
        else m.put(resKey, r);
        markDirty(level);
    }

    public static int emeraldFloorFor(java.util.UUID uuid) {
        Rec r = recordByUuid(uuid);
        return r == null ? 0 : Math.max(0, r.emeraldFloor);
    }

    public static void setEmeraldFloor(ServerLevel level, java.util.UUID uuid, int floor) {
        Rec r = recordByUuid(uuid);
        if (r == null) return;
        r.emeraldFloor = Math.max(0, floor);
        markDirty(level);
    }

    /**
     * Both the stored tax and the default are clamped to the range 0 to RECRUIT_TAX_MAX. Example:
     * max 10 and stored 15 give 10. Returns 0 while the tax is disabled in config.
     */
    public static int recruitTaxFor(String factionId, String recruitType) {
        if (factionId == null || recruitType == null) return 0;
        if (!com.example.villagerecruits.config.VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get()) return 0;
        int max = com.example.villagerecruits.config.VRConfig.COMMON.RECRUIT_TAX_MAX.get();
        Map<String, Integer> m = RECRUIT_TAX.get(factionId);
        if (m != null) {
            Integer v = m.get(recruitType);
            if (v != null) return Math.max(0, Math.min(max, v));
        }
        return Math.max(0, Math.min(max,
                RecruitBuyPricing.defaultTaxFor(recruitType)));
    }

    public static void setRecruitTax(ServerLevel level, String factionId, String recruitType, int tax) {
        if (factionId == null || recruitType == null) return;
        int max = com.example.villagerecruits.config.VRConfig.COMMON.RECRUIT_TAX_MAX.get();
        int t = Math.max(0, Math.min(max, tax));
        RECRUIT_TAX.computeIfAbsent(factionId, k -> new HashMap<>()).put(recruitType, t);
        markDirty(level);
    }

    /**
     * A missing cap reads as 0, and so does a cap set to 0, because setBuyCap removes that entry.
     */
    public static int buyCapFor(String factionId, String resKey) {
        if (factionId == null || resKey == null) return 0;
        Map<String, Integer> m = BUY_CAP.get(factionId);
        if (m == null) return 0;
        Integer v = m.get(resKey);
        return v == null ? 0 : Math.max(0, v);
    }

    public static void setBuyCap(ServerLevel level, String factionId, String resKey, int cap) {
        if (factionId == null || resKey == null) return;
        Map<String, Integer> m = BUY_CAP.computeIfAbsent(factionId, k -> new HashMap<>());
        int c = Math.max(0, cap);
        if (c == 0) m.remove(resKey);
        else m.put(resKey, c);
        markDirty(level);
    }

    /**
     * A missing threshold reads as 0. MerchantAutoSell takes the larger of this and the reserve as
     * its floor.
     */
    public static int sellThresholdFor(String factionId, String resKey) {
        if (factionId == null || resKey == null) return 0;
        Map<String, Integer> m = SELL_THRESHOLD.get(factionId);
        if (m == null) return 0;
        Integer v = m.get(resKey);
        return v == null ? 0 : Math.max(0, v);
    }

    public static void setSellThreshold(ServerLevel level, String factionId, String resKey, int threshold) {
        if (factionId == null || resKey == null) return;
        Map<String, Integer> m = SELL_THRESHOLD.computeIfAbsent(factionId, k -> new HashMap<>());
        int t = Math.max(0, threshold);
        if (t == 0) m.remove(resKey);
        else m.put(resKey, t);
        markDirty(level);
    }

    public static boolean autoSellMaster(String factionId) {
        return factionId != null && AUTOSELL_MASTER.contains(factionId);
    }

    public static void setAutoSellMaster(ServerLevel level, String factionId, boolean on) {
        if (factionId == null) return;
        if (on) AUTOSELL_MASTER.add(factionId);
        else AUTOSELL_MASTER.remove(factionId);
        markDirty(level);
    }

    public static boolean autoTradeEnabled(String factionId) {
        return factionId != null && AUTOTRADE.contains(factionId);
    }

    public static void setAutoTrade(ServerLevel level, String factionId, boolean on) {
        if (factionId == null) return;
        if (on) AUTOTRADE.add(factionId);
        else AUTOTRADE.remove(factionId);
        markDirty(level);
    }

    public static boolean autoSellResource(String factionId, String resKey) {
        if (factionId == null || resKey == null) return false;
        Set<String> s = AUTOSELL_RES.get(factionId);
        return s != null && s.contains(resKey);
    }

    /**
     * Removes a faction's set once it is empty, so no empty sets are left in AUTOSELL_RES.
     */
    public static void setAutoSellResource(ServerLevel level, String factionId, String resKey, boolean on) {
        if (factionId == null || resKey == null) return;
        Set<String> s = AUTOSELL_RES.computeIfAbsent(factionId, k -> new HashSet<>());
        if (on) s.add(resKey);
        else s.remove(resKey);
        if (s.isEmpty()) AUTOSELL_RES.remove(factionId);
        markDirty(level);
    }

    /**
     * All three must hold: the global auto-sell config, the faction's master flag, and the flag
     * for this resource.
     */
    public static boolean autoSellActive(String factionId, String resKey) {
        if (!VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get()) return false;
        return autoSellMaster(factionId) && autoSellResource(factionId, resKey);
    }

    /**
     * Ignores amounts of 0 or below and center key 0. Otherwise adds to the existing total.
     */
    public static void addPendingEmeralds(ServerLevel level, long centerKey, int amount) {
        if (amount <= 0 || centerKey == 0L) return;
        PENDING_EMERALDS.merge(centerKey, amount, Integer::sum);
        markDirty(level);
    }

    public static int pendingEmeralds(long centerKey) {
        return PENDING_EMERALDS.getOrDefault(centerKey, 0);
    }

    /**
     * Takes at most what is held. Example: holding 5 and asking for 8 returns 5 and removes the
     * entry.
     */
    public static int takePendingEmeralds(ServerLevel level, long centerKey, int amount) {
        if (amount <= 0) return 0;
        Integer have = PENDING_EMERALDS.get(centerKey);
        if (have == null || have <= 0) return 0;
        int taken = Math.min(have, amount);
        int left = have - taken;
        if (left <= 0) PENDING_EMERALDS.remove(centerKey);
        else PENDING_EMERALDS.put(centerKey, left);
        markDirty(level);
        return taken;
    }

    /**
     * Returns true for the first call on a center. Each true result stores the current time from
     * level.m_46467_(), so the next true comes only once MERCHANT_WARN_COOLDOWN_TICKS have passed.
     */
    public static boolean shouldWarn(ServerLevel level, long centerKey) {
        long now = level.m_46467_();
        Long last = LAST_WARN.get(centerKey);
        int cd = VRConfig.COMMON.MERCHANT_WARN_COOLDOWN_TICKS.get();
        if (last != null && (now - last) < cd) return false;
        LAST_WARN.put(centerKey, now);
        return true;
    }

    /**
     * A null level is skipped, so callers that pass null change the maps without flagging the save
     * data.
     */
    public static void markDirty(ServerLevel level) {
        if (level != null) MerchantSaveData.get(level).m_77762_();
    }

    /**
     * Marks dirty only when a record list or a pending emerald entry was actually removed.
     */
    public static void removeCenter(ServerLevel level, long centerKey) {
        boolean changed = BY_CENTER.remove(centerKey) != null;
        if (PENDING_EMERALDS.remove(centerKey) != null) changed = true;
        if (changed) {
            markDirty(level);
        }
    }

    public static void reset() {
        BY_CENTER.clear();
        PRICES.clear();
        RESERVES.clear();
        LAST_WARN.clear();
        RECRUIT_TAX.clear();
        PENDING_EMERALDS.clear();
        BUY_CAP.clear();
        SELL_THRESHOLD.clear();
        AUTOSELL_RES.clear();
        AUTOSELL_MASTER.clear();
        AUTOTRADE.clear();
    }
}
