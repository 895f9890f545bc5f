package com.example.villagerecruits.fog;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.FogSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Drives fog-of-war: which villages each online player has <em>seen</em>.
 *
 * <p>Each {@link #tick} enumerates all known village centres and, for each, notes a
 * {@link com.example.villagerecruits.fog.VillageSighting sighting} for every player within
 * {@code FOG_DISCOVERY_RADIUS}.
 *
 * <p><b>Grandfather:</b> turning fog on retro-reveals every village that already exists — a pass
 * after load marks all live centres as grandfathered ({@link #grandfatherExisting}), so the map does
 * not go dark on old saves. Gated so it waits for the village layer to populate on load.
 */
public final class FogManager {

    /** How often to scan in-range players for discovery. */
    public static final int INTERVAL_TICKS = 40;

    /** Grace window (scan passes) before an "empty" first pass counts as a real fresh world. */
    private static final int GRANDFATHER_GRACE_PASSES = 25;

    /** Pass counter since load, cleared by {@link #reset}. */
    private static int passesSinceLoad;

    private FogManager() {}

    /** One discovery sweep. */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.FOG_ENABLED.get()) return;
        // The save data is fetched before grandfathering reads or writes the store.
        FogSaveData.get(level);

        // The counter only advances while fog is enabled, so the grace period counts enabled
        // passes only.
        passesSinceLoad++;
        // Grandfathering runs before the empty-server return below, so it can complete with nobody
        // online.
        grandfatherExisting(level);

        List<ServerPlayer> players = level.m_7654_().m_6846_().m_11314_();
        if (players.isEmpty()) return;

        double radius = VRConfig.COMMON.FOG_DISCOVERY_RADIUS.get();
        // Squared distances avoid a square root per player. Example: radius 64 compares against
        // 4096.
        double radiusSq = radius * radius;

        for (Map.Entry<BlockPos, String> e : allCenters(level).entrySet()) {
            BlockPos center = e.getKey();
            String factionId = e.getValue();
            long key = VillageFaction.centerKey(center);
            // Lazy: resolve count/capital at most ONCE per village and only when a player is
            // actually in range.
            int count = -1; boolean capital = false;
            for (ServerPlayer p : players) {
                // Only players in this level can discover its centres.
                if (p.m_9236_() != level) continue;
                if (p.m_20183_().m_123331_(center) > radiusSq) continue;
                // -1 marks the count as not yet resolved, so villages nobody is near are never
                // queried.
                if (count < 0) {
                    count = VRQueries.countRecruitsAtCenter(level, factionId, center);
                    capital = VRQueries.isCapital(factionId, center);
                }
                FogData.see(level, p.m_20148_(), key, center, factionId, count, capital);
            }
        }
    }

    /**
     * Every known village centre and its owning faction, built from the village-claim records AND the
     * persisted factions' centres. Claim records win on a duplicate key.
     */
    public static Map<BlockPos, String> allCenters(ServerLevel level) {
        // Claim records go in first, and putIfAbsent below keeps them on a duplicate centre.
        Map<BlockPos, String> out = new HashMap<>(VillageClaimIntegration.getAllCentersWithFactions(level));
        // The faction list and its centres are walked under the manager's lock.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null) continue;
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    if (c != null) out.putIfAbsent(c, f.id);
                }
            }
        }
        return out;
    }

    /**
     * If grandfathering has not yet run in this save, grandfather every village that already exists.
     * Gated on a non-empty village map or {@link #GRANDFATHER_GRACE_PASSES}, so a fresh world that just
     * never spawned a village yet doesn't burn the one-shot on an empty pass.
     */
    public static void grandfatherExisting(ServerLevel level) {
        if (FogData.grandfatherDone) return;
        Map<BlockPos, String> centers = allCenters(level);
        // An empty map waits up to 25 passes. After that, an empty map still marks the pass done,
        // leaving a fresh world with nothing grandfathered.
        if (centers.isEmpty() && passesSinceLoad < GRANDFATHER_GRACE_PASSES) return;
        for (BlockPos center : centers.keySet()) {
            FogData.GRANDFATHERED.add(VillageFaction.centerKey(center));
        }
        FogData.grandfatherDone = true;
        // Marked dirty so the one-shot flag is saved along with the grandfathered set.
        FogData.markDirty(level);
    }

    /** Reset the pass counter. */
    public static void reset() {
        passesSinceLoad = 0;
    }
}
