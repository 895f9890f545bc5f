/*
 * Automatically sells each player faction's surplus resources for emeralds during a server tick.
 * It gathers up to 64 centers per faction and builds a bounding box around them, then lists the
 * neutral AI or player factions that lie within the attack radius of each seller. For each
 * resource with auto-sell turned on, it sells to the nearby buyer that pays the most emeralds. If
 * no nearby buyer pays, it tries a worldwide buyer list once the global-trade timer is due, and
 * after that sells straight to the world at a scaled price. Emeralds move out of a player buyer
 * before the seller's stock is spent, and they are refunded if the sale fails.
 */
package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.MerchantSaveData;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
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

public final class MerchantAutoSell {

    private MerchantAutoSell() {}

    /**
     * Box over the X and Z values of a faction's centers, used as a cheap distance check before
     * comparing centers pair by pair.
     */
    private record AABB(int minX, int maxX, int minZ, int maxZ) {
        /**
         * Squared gap between two boxes, 0 when they overlap on both axes. Example: this box spans
         * X 0..10 and the other spans X 20..30, so dx = max(0, max(0-30, 20-10)) = 10. With Z
         * overlapping, the result is 100. Long math keeps the subtraction from overflowing.
         */
        long distSq(AABB other) {
            long dx = Math.max(0L, Math.max((long) minX - other.maxX, (long) other.minX - maxX));
            long dz = Math.max(0L, Math.max((long) minZ - other.maxZ, (long) other.minZ - maxZ));
            return dx * dx + dz * dz;
        }
    }

    /**
     * Skips null centers. An input with only nulls leaves the MAX/MIN sentinels in place.
     */
    private static AABB computeAABB(List<BlockPos> centers) {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos c : centers) {
            if (c == null) continue;
            int cx = c.m_123341_(), cz = c.m_123343_();
            if (cx < minX) minX = cx;
            if (cx > maxX) maxX = cx;
            if (cz < minZ) minZ = cz;
            if (cz > maxZ) maxZ = cz;
        }
        return new AABB(minX, maxX, minZ, maxZ);
    }


    /**
     * Upper limit on centers per faction, so the pairwise distance checks stay bounded.
     */
    private static final int MAX_CENTERS = 64;

    /**
     * Lists of 64 or fewer centers are returned unchanged. Longer lists are sampled evenly,
     * starting at index 0. Example: 200 centers give step = 199 / 63 = 3, which picks indices 0,
     * 3, 6 … 189, and the loop stops at 64 entries.
     */
    private static List<BlockPos> cappedCenters(List<BlockPos> centers) {
        int n = centers.size();
        if (n <= MAX_CENTERS) return centers;
        List<BlockPos> sampled = new ArrayList<>(MAX_CENTERS);
        sampled.add(centers.get(0));
        int step = Math.max(1, (n - 1) / (MAX_CENTERS - 1));
        for (int i = step; i < n && sampled.size() < MAX_CENTERS; i += step) {
            sampled.add(centers.get(i));
        }

        if (sampled.size() < MAX_CENTERS && n > 1) {
            sampled.add(centers.get(n - 1));
        }
        return sampled;
    }

    public static void tick(ServerLevel level) {
        if (!VillageMerchantManager.enabled()) return;
        if (!VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get()) return;


        MerchantSaveData.get(level);

        // Squared so it can be compared directly with the squared distances below. Widened to long
        // so a large radius cannot overflow int.
        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        long radiusSq = (long) radius * (long) radius;
        int maxUnits = VRConfig.COMMON.MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS.get();
        // A config value below 1 is raised to 1, so a pass can always sell at least one unit.
        if (maxUnits < 1) maxUnits = 1;


        List<VillageFaction> factions = new ArrayList<>(VillageFactionManager.getAllFactions());

        // Filled once per tick for all factions, and shared by every seller and by the worldwide
        // candidate search. Factions with no centers get no entry and are skipped both as sellers
        // and as buyers.
        Map<String, List<BlockPos>> centersCache = new HashMap<>();
        Map<String, AABB> aabbCache = new HashMap<>();
        for (VillageFaction f : factions) {
            if (f == null || f.id == null) continue;
            List<BlockPos> c = VillageFactionManager.getAllCentersOfFaction(f);
            if (c == null || c.isEmpty()) continue;
            List<BlockPos> capped = cappedCenters(c);
            centersCache.put(f.id, capped);
            aabbCache.put(f.id, computeAABB(capped));
        }

        for (VillageFaction seller : factions) {

            if (seller == null || seller.id == null) continue;
            if (!PlayerBuildConsent.isPlayerFaction(seller.id)) continue;
            if (!MerchantData.autoSellMaster(seller.id)) continue;
            if (seller.center == null) continue;
            List<BlockPos> sellerCenters = centersCache.get(seller.id);
            if (sellerCenters == null || sellerCenters.isEmpty()) continue;
            AABB sellerAABB = aabbCache.get(seller.id);
            if (sellerAABB == null) continue;


            // Only resources whose own flag and the master flag are both on take part in the sale.
            List<MerchantResources.Res> active = new ArrayList<>();
            for (MerchantResources.Res res : MerchantResources.all()) {
                if (MerchantData.autoSellActive(seller.id, res.key)) active.add(res);
            }
            if (active.isEmpty()) continue;


            List<Candidate> candidates = candidatesFor(seller, seller.id, sellerCenters, sellerAABB,
                    factions, centersCache, aabbCache, radiusSq);

            // The worldwide list is built lazily, at most once per seller, and only when some
            // resource failed to sell locally.
            List<Candidate> globalCandidates = null;
            boolean globalAllowed = MerchantGlobalTrade.isDue(level, seller.id);
            boolean globalUsed = false;

            // Each resource gets a separate sale attempt, up to maxUnits units. One resource
            // failing does not stop the others.
            for (MerchantResources.Res res : active) {
                boolean sold = !candidates.isEmpty()
                        && sellSurplus(level, seller, res, candidates, maxUnits);
                if (!sold && globalAllowed) {
                    if (globalCandidates == null) {
                        globalCandidates = MerchantGlobalTrade.candidatesWorldwide(
                                seller.id, factions, centersCache);
                    }
                    if (!globalCandidates.isEmpty()
                            && sellSurplus(level, seller, res, globalCandidates, maxUnits)) {
                        globalUsed = true;
                    }
                }
            }
            // The global timer is marked once per seller, after all resources, and only if at
            // least one worldwide sale went through.
            if (globalUsed) {
                MerchantGlobalTrade.markTraded(level, seller.id);
            }
        }
    }

    static Candidate candidate(VillageFaction faction, boolean ai, BlockPos pos, long dist) {
        return new Candidate(faction, ai, pos, dist);
    }

    record Candidate(VillageFaction faction, boolean ai, BlockPos pos, long dist) {}

    /**
     * Buyers are skipped when they are the seller itself, at war with the seller, or neither an AI
     * nor a player faction. The box distance rejects far buyers before the costlier pairwise check
     * on centers. The stored position is the buyer's center, or its first cached center when
     * center is null.
     */
    private static List<Candidate> candidatesFor(VillageFaction seller, String sellerId,
                                                 List<BlockPos> sellerCenters, AABB sellerAABB,
                                                 List<VillageFaction> factions,
                                                 Map<String, List<BlockPos>> centersCache,
                                                 Map<String, AABB> aabbCache,
                                                 long radiusSq) {
        List<Candidate> out = new ArrayList<>();
        for (VillageFaction buyer : factions) {
            if (buyer == null || buyer.id == null) continue;
            if (buyer.id.equals(sellerId)) continue;
            if (FactionTargeting.atWar(sellerId, buyer.id)) continue;
            boolean ai = VillageFactionManager.isAiVillageFaction(buyer.id);
            boolean player = PlayerBuildConsent.isPlayerFaction(buyer.id);
            if (!ai && !player) continue;

            AABB buyerAABB = aabbCache.get(buyer.id);
            if (buyerAABB == null || sellerAABB.distSq(buyerAABB) > radiusSq) continue;
            List<BlockPos> buyerCenters = centersCache.get(buyer.id);
            if (buyerCenters == null || buyerCenters.isEmpty()) continue;
            long dist = minDistSq(sellerCenters, buyerCenters, radiusSq);
            if (dist > radiusSq) continue;
            BlockPos buyerPos = buyer.center != null ? buyer.center : buyerCenters.get(0);
            out.add(new Candidate(buyer, ai, buyerPos, dist));
        }
        return out;
    }

    /**
     * The floor is the larger of the sell threshold and the reserve. Example: stock 100, threshold
     * 40, reserve 60 gives floor 60 and surplus 40. With maxUnits 16, sellable is 16. Returns
     * false when nothing is above the floor or the seller has no room for emeralds.
     */
    private static boolean sellSurplus(ServerLevel level, VillageFaction seller, MerchantResources.Res res,
                                       List<Candidate> candidates, int maxUnits) {
        int stock = MerchantPricing.currentStock(seller, res);
        int threshold = MerchantData.sellThresholdFor(seller.id, res.key);
        int reserve = MerchantData.reserveFor(seller.id, res.key);
        int floor = Math.max(threshold, reserve);
        int surplus = stock - floor;
        if (surplus <= 0) return false;
        int sellable = Math.min(surplus, maxUnits);
        if (sellable <= 0) return false;

        int emeraldRoom = VillageMerchantManager.autoSellEmeraldRoom(level, seller);
        if (emeraldRoom <= 0) return false;

        VillageFaction bestBuyer = null;
        boolean bestAi = false;
        int bestEmeralds = 0;
        int bestStock = 0;
        long bestDist = Long.MAX_VALUE;

        // Chooses the candidate whose simulated payment is highest, and breaks ties with the
        // smaller dist. Candidates that do not need the resource are skipped.
        for (Candidate cand : candidates) {
            VillageFaction buyer = cand.faction();
            if (!MerchantResources.isNeeded(level, cand.pos(), res)) continue;


            // An AI buyer's budget is unlimited. A player buyer can spend only the emeralds
            // returned by loadedSpendableEmeralds.
            int budget = cand.ai() ? Integer.MAX_VALUE
                    : VillageMerchantManager.loadedSpendableEmeralds(level, buyer);
            if (budget <= 0) continue;

            int buyerStock = MerchantPricing.currentStock(buyer, res);
            int emeralds = MerchantTradeEngine.simulateEmeralds(level, buyer, res, sellable, buyerStock, budget);
            if (emeralds <= 0) continue;
            if (emeralds > bestEmeralds || (emeralds == bestEmeralds && cand.dist() < bestDist)) {
                bestBuyer = buyer;
                bestAi = cand.ai();
                bestEmeralds = emeralds;
                bestStock = buyerStock;
                bestDist = cand.dist();
            }
        }

        if (bestBuyer != null && bestEmeralds > 0) {

            // The payment is capped at the seller's emerald room. Units are then worked out again
            // from the capped emeralds, so the buyer receives only what it paid for.
            if (bestEmeralds > emeraldRoom) {
                bestEmeralds = emeraldRoom;
                if (bestEmeralds <= 0) return false;
            }
            int bestUnits = MerchantTradeEngine.unitsForEmeralds(level, bestBuyer, res, bestStock, bestEmeralds);
            if (bestUnits <= 0) return false;

            boolean buyerAi = bestAi;
            if (!buyerAi) {
                // A player buyer pays first. If the withdrawal is short, whatever was taken is put
                // back and the sale is dropped.
                int taken = VillageMerchantManager.withdrawLoadedEmeralds(level, bestBuyer, bestEmeralds);
                if (taken < bestEmeralds) {

                    if (taken > 0) VillageMerchantManager.depositLoadedEmeralds(level, bestBuyer, taken);
                    return false;
                }
            }

            // The seller's stock is spent after the buyer has paid. If that spend fails, a player
            // buyer's emeralds are refunded.
            if (!spendSeller(level, seller, res, bestUnits)) {

                if (!buyerAi) VillageMerchantManager.depositLoadedEmeralds(level, bestBuyer, bestEmeralds);
                return false;
            }

            addStock(level, bestBuyer, res, bestUnits);
            VillageMerchantManager.creditAutoSale(level, seller, bestEmeralds);
            return true;
        }
        // Reached only when no candidate would pay anything. The units then go to the world at the
        // scaled price.
        return sellToWorld(level, seller, res, Math.min(sellable, surplus), emeraldRoom);
    }

    /**
     * The world's units per emerald is the faction's price divided by the scale, rounded up.
     * Example: price 8 and scale 0.5 give 16 units per emerald, so 40 units yield 2 emeralds and
     * spend 32 units. A scale of 0 or below turns world sales off.
     */
    private static boolean sellToWorld(ServerLevel level, VillageFaction seller, MerchantResources.Res res,
                                       int units, int emeraldRoom) {
        if (units <= 0 || emeraldRoom <= 0) return false;
        double scale = VRConfig.COMMON.AUTO_SELL_WORLD_PRICE_SCALE.get();
        if (scale <= 0.0) return false;

        int perEmerald = Math.max(1, MerchantData.priceFor(level, seller.id, res.key));
        int worldPerEmerald = Math.max(1, (int) Math.ceil(perEmerald / scale));
        int emeralds = Math.min(units / worldPerEmerald, emeraldRoom);
        if (emeralds <= 0) return false;
        int spendUnits = emeralds * worldPerEmerald;
        if (!spendSeller(level, seller, res, spendUnits)) return false;
        VillageMerchantManager.creditAutoSale(level, seller, emeralds);
        return true;
    }


    /**
     * Build resources are spent through a family bill. Every other resource is spent from
     * equipment stock by its key. Returns whether the spend succeeded.
     */
    private static boolean spendSeller(ServerLevel level, VillageFaction f,
                                       MerchantResources.Res res, int units) {
        if (res.isBuild()) {
            FamilyBill bill = new FamilyBill();
            bill.add(res.family, units);
            return VillageMaterialStock.spend(level, f, bill);
        }
        return VillageEquipmentStock.spend(level, f, res.key, units);
    }

    private static void addStock(ServerLevel level, VillageFaction f,
                                 MerchantResources.Res res, int units) {
        if (res.isBuild()) VillageMaterialStock.add(level, f, res.family, units);
        else VillageEquipmentStock.add(level, f, res.key, units);
    }



    /**
     * Squared 3D distance between center pairs, truncated to long, with null entries skipped. It
     * returns the first pair found within radiusSq, so a result inside the radius may not be the
     * true minimum. Returns Long.MAX_VALUE when no pair is compared.
     */
    private static long minDistSq(List<BlockPos> a, List<BlockPos> b, long radiusSq) {
        long best = Long.MAX_VALUE;
        for (BlockPos pa : a) {
            if (pa == null) continue;
            double px = pa.m_123341_(), py = pa.m_123342_(), pz = pa.m_123343_();
            for (BlockPos pb : b) {
                if (pb == null) continue;
                double dx = px - pb.m_123341_();
                double dy = py - pb.m_123342_();
                double dz = pz - pb.m_123343_();
                long d = (long) (dx * dx + dy * dy + dz * dz);
                if (d < best) {
                    best = d;

                    if (best <= radiusSq) return best;
                }
            }
        }
        return best == Long.MAX_VALUE ? Long.MAX_VALUE : best;
    }
}
