package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import java.util.HashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * The need-adaptive buy calculator: how many units of a resource a faction
 * takes per emerald.
 *
 * <ul>
 *   <li><b>Player factions</b> — the price set in {@link MerchantData}, closed
 *       once the player's buy cap (or, for BUILD goods, the material capacity)
 *       is reached.</li>
 *   <li><b>AI factions</b> — a need FACTOR in {@code [minNeedFactor, 1]}: 1.0
 *       when a resource sits at 0, falling linearly toward {@code minNeedFactor}
 *       as stock approaches its target; at or beyond the target the faction does
 *       not buy ({@link #CLOSED}).</li>
 * </ul>
 */
public final class MerchantPricing {

    private MerchantPricing() {}

    /**
     * Key is "factionId|resKey"; entries are valid only for needTargetTick.
     */
    private static final HashMap<String, Integer> NEED_TARGET = new HashMap<>();

    /** The tick {@link #NEED_TARGET} was computed for; invalidates when it moves. */
    private static long needTargetTick = Long.MIN_VALUE;

    /** Drop the per-tick memo. */
    public static void reset() {
        NEED_TARGET.clear();
        // Long.MIN_VALUE matches no game time, so the next needTarget call clears and recomputes.
        needTargetTick = Long.MIN_VALUE;
    }


    /** Sentinel: the buyer will not pay. */
    public static final int CLOSED = -1;

    public static boolean isPlayerFaction(VillageFaction faction) {
        return faction != null && PlayerBuildConsent.isPlayerFaction(faction.id);
    }

    /**
     * The AI need factor in {@code [minNeedFactor, 1]} for holding {@code
     * simulatedStock} units of {@code res}: 1.0 at an empty vault, falling
     * linearly toward {@code minNeedFactor} as the simulated stock reaches the
     * target. 0 when no target can be determined or the stock is already at or
     * beyond the target.
     */
    public static double needFactor(ServerLevel level, VillageFaction faction,
                                    MerchantResources.Res res, int simulatedStock) {
        double min = VRConfig.COMMON.MERCHANT_MIN_NEED_FACTOR.get();
        int target = needTarget(level, faction, res);
        // A non-positive target yields 0, which unitsPerEmerald turns into CLOSED.
        if (target <= 0) return 0.0;
        // A negative simulated stock is treated as 0, so the factor never rises above 1 from it.
        int deficit = target - Math.max(0, simulatedStock);
        if (deficit <= 0) return 0.0;
        // Example: target 200, stock 50 gives deficit 150 and factor 0.75; stock 190 gives 0.05,
        // which is then raised to min.
        double f = (double) deficit / target;
        return Math.max(min, Math.min(1.0, f));
    }

    /**
     * The need TARGET: the terrain-scaled material capacity for BUILD goods, a
     * configured per-village share for WEAPON goods.
     *
     * <p>Memoised for the current game tick, keyed by faction and resource; the
     * whole map clears when the tick moves.</p>
     */
    public static int needTarget(ServerLevel level, VillageFaction faction,
                                 MerchantResources.Res res) {
        // Without a faction id there is no memo key, so these calls compute directly and leave the
        // memo untouched.
        if (level == null || faction == null || faction.id == null) {
            return needTargetUncached(level, faction, res);
        }
        long now = level.m_46467_();
        // The memo lives for one game tick; config changes are seen only once the tick moves.
        if (now != needTargetTick) {
            NEED_TARGET.clear();
            needTargetTick = now;
        }
        String key = faction.id + "|" + res.key;
        Integer cached = NEED_TARGET.get(key);
        if (cached != null) return cached;
        int v = needTargetUncached(level, faction, res);
        NEED_TARGET.put(key, v);
        return v;
    }

    private static int needTargetUncached(ServerLevel level, VillageFaction faction,
                                          MerchantResources.Res res) {
        if (res.isBuild()) {
            // terrain-adjusted capacity, never below 1
            int cap = VillageMaterialStock.capFor(level, faction);
            // A faction without a centre gets no terrain scaling.
            double scale = faction.center != null
                    ? MerchantResources.demandScale(level, faction.center, res) : 1.0;
            // Example: capacity 300 of wood on sandy ground gives round(300 × 0.45) = 135.
            return Math.max(1, (int) Math.round(cap * scale));
        }
        // WEAPON: a per-village share times the village count estimated from the capacity.
        int perVillage = VRConfig.COMMON.MERCHANT_EQUIP_NEED_TARGET.get();
        // Integer division estimates the village count: capacity 640 over a per-village maximum of
        // 256 gives 2. Both guards keep this at least 1 and avoid division by zero.
        int villages = Math.max(1, VillageMaterialStock.capFor(level, faction)
                / Math.max(1, VRConfig.COMMON.MAX_MATERIAL_STOCK.get()));
        // Example: a share of 32 with 2 villages gives a target of 64.
        return perVillage * villages;
    }

    /** Current STORED units of {@code res}: the build family, or the sum of a
     *  weapon good's underlying keys (raw + ingot counts combined). */
    public static int currentStock(VillageFaction faction, MerchantResources.Res res) {
        if (res.isBuild()) return VillageMaterialStock.get(faction, res.family);
        // For metals this sums the raw and ingot keys, so raw ore counts toward need.
        int total = 0;
        for (String k : MerchantResources.stockKeys(res)) {
            total += VillageEquipmentStock.get(faction, k);
        }
        return total;
    }

    /**
     * The units a faction takes per ONE emerald for {@code res}, or {@link #CLOSED}
     * if it will not pay (player buy cap or capacity reached, no player price, or —
     * for AI — no remaining need). {@code simulatedStock} is the stock to price
     * against.
     */
    public static int unitsPerEmerald(ServerLevel level, VillageFaction faction,
                                      MerchantResources.Res res, int simulatedStock) {
        // AI factions get -1, and a player cap of 0 or below means no cap.
        int buyCap = isPlayerFaction(faction) ? MerchantData.buyCapFor(faction.id, res.key) : -1;
        if (buyCap > 0 && simulatedStock >= buyCap) return CLOSED;

        if (isPlayerFaction(faction)) {
            // A player faction stops paying for a BUILD good once stock reaches its capacity.
            if (res.isBuild()
                    && simulatedStock >= VillageMaterialStock.capFor(level, faction)) {
                return CLOSED;
            }
            int price = MerchantData.priceFor(level, faction.id, res.key);
            // A missing or non-positive player price means the player faction does not buy.
            return price > 0 ? price : CLOSED;
        }
        // AI: units/emerald = base / needFactor — the needier the vault, the FEWER
        // units it takes per emerald; a 0 factor means closed.
        double f = needFactor(level, faction, res, simulatedStock);
        if (f <= 0.0) return CLOSED;
        int base = res.isBuild()
                ? VRConfig.COMMON.MERCHANT_BUILD_BASE_UNITS_PER_EMERALD.get()
                : VRConfig.COMMON.MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD.get();
        // The resource's value weight scales the base units per emerald.
        return Math.max(1, (int) Math.round(base * res.valueWeight / f));
    }
}
