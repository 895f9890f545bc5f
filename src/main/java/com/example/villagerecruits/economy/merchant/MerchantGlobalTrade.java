package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Worldwide merchant trade candidates plus the per-seller trade cooldown clock.
 *
 * <p><b>Reach.</b> {@link #candidatesWorldwide} offers every other AI village
 * faction and every player faction as a buyer, except the seller itself and
 * factions it is at war with.</p>
 *
 * <p><b>Cooldown.</b> Each seller's last trade sets a world-tick stamp; the
 * seller is not due again until the configured cooldown has passed.</p>
 */
public final class MerchantGlobalTrade {

    private MerchantGlobalTrade() {}

    /** sellerId → game-time stamp of its most recent merchant trade. */
    private static final Map<String, Long> LAST_TRADE = new HashMap<>();

    public static void reset() { LAST_TRADE.clear(); }

    public static boolean enabled() {
        return VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_ENABLED.get();
    }

    /** Is this seller currently allowed to trade? */
    public static boolean isDue(ServerLevel level, String sellerId) {
        // When the feature is disabled, no seller is ever due, not even one that has never traded.
        if (level == null || sellerId == null || !enabled()) return false;
        Long last = LAST_TRADE.get(sellerId);
        // A seller with no stamp yet is due at once, with no initial wait.
        if (last == null) return true;
        // The cooldown is never shorter than 20 ticks: a configured 5 behaves as 20.
        long cooldown = Math.max(20, VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS.get());
        // If the clock is behind the stamp, the difference is negative and the seller stays not
        // due until the clock catches up.
        return level.m_46467_() - last >= cooldown;
    }

    /** Start the seller's cooldown clock at the current game time. */
    public static void markTraded(ServerLevel level, String sellerId) {
        if (level == null || sellerId == null) return;
        // Overwrites any earlier stamp and records even while the feature is disabled.
        LAST_TRADE.put(sellerId, level.m_46467_());
    }

    /**
     * Worldwide market candidates: every other AI village faction plus every
     * player faction as a buyer, excluding the seller itself and factions it is
     * at war with. Buyers without known town centres are skipped.
     *
     * @param sellerId the merchant's own faction id; null yields no candidates
     * @param factions all factions to consider
     * @param centersCache factionId → town centres
     * @return candidates, {@code distSq} = squared distance between the seller's
     *         and the buyer's closest town centres; unsorted
     */
    public static List<MerchantAutoSell.Candidate> candidatesWorldwide(
            String sellerId,
            List<VillageFaction> factions,
            Map<String, List<BlockPos>> centersCache) {
        List<MerchantAutoSell.Candidate> out = new ArrayList<>();
        if (sellerId == null) return out;
        // May be null; the seller's buyers are then still listed, each with distSq Long.MAX_VALUE.
        List<BlockPos> sellerCenters = centersCache.get(sellerId);
        for (VillageFaction buyer : factions) {
            if (buyer == null || buyer.id == null) continue;
            if (buyer.id.equals(sellerId)) continue;
            // Factions at war are dropped before their type is looked up.
            if (FactionTargeting.atWar(sellerId, buyer.id)) continue;
            boolean ai = VillageFactionManager.isAiVillageFaction(buyer.id);
            boolean player = PlayerBuildConsent.isPlayerFaction(buyer.id);
            // Buyers that are neither AI village nor player factions are never offered.
            if (!ai && !player) continue;
            List<BlockPos> buyerCenters = centersCache.get(buyer.id);
            if (buyerCenters == null || buyerCenters.isEmpty()) continue;
            // The reported position prefers the faction's own centre, which need not be the centre
            // that gave the closest distance.
            BlockPos buyerPos = buyer.center != null ? buyer.center : buyerCenters.get(0);
            long gap = nearestDistSq(sellerCenters, buyerCenters);
            out.add(MerchantAutoSell.candidate(buyer, ai, buyerPos, gap));
        }
        return out;
    }

    /** Squared distance between the closest pair of town centres;
     *  {@code Long.MAX_VALUE} when either list is null or empty. */
    private static long nearestDistSq(List<BlockPos> sellerCenters,
                                      List<BlockPos> buyerCenters) {
        if (sellerCenters == null || sellerCenters.isEmpty()
                || buyerCenters == null || buyerCenters.isEmpty()) return Long.MAX_VALUE;
        long best = Long.MAX_VALUE;
        for (BlockPos s : sellerCenters) {
            // Null centres are skipped; if every entry is null the result stays Long.MAX_VALUE.
            if (s == null) continue;
            for (BlockPos b : buyerCenters) {
                if (b == null) continue;
                // Done in double so squared coordinates cannot overflow int: a 50,000-block gap
                // squares to 2.5e9.
                double dx = (double) s.m_123341_() - b.m_123341_();
                double dy = (double) s.m_123342_() - b.m_123342_();
                double dz = (double) s.m_123343_() - b.m_123343_();
                long d = (long) (dx * dx + dy * dy + dz * dz);
                if (d < best) best = d;
            }
        }
        return best;
    }
}
