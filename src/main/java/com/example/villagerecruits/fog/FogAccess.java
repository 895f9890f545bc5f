package com.example.villagerecruits.fog;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelRecord;
import com.example.villagerecruits.intel.IntelState;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The effective fog state for a (viewer, village) pair, reconciling <em>config</em>, <em>diplomacy</em>
 * and shared <em>intel</em>.
 */
public final class FogAccess {

    private FogAccess() {}

    /** Is the feature on at all? */
    public static boolean enabled() {
        return VRConfig.COMMON.FOG_ENABLED.get();
    }

    /**
     * Is a village always visible to a given viewer FACTION, never fogged? True for:
     * <ul>
     *   <li>the viewer's <strong>own</strong> village (same faction id);</li>
     *   <li>any <strong>allied</strong> faction's village, when {@code FOG_ALLIES_VISIBLE} is on.</li>
     * </ul>
     * Everything else goes through the normal memory-of-presence.
     */
    public static boolean alwaysVisible(String viewerFactionId, String villageFactionId) {
        if (viewerFactionId == null || villageFactionId == null) return false;
        // A faction always sees its own villages, whatever the config.
        if (viewerFactionId.equals(villageFactionId)) return true;
        // An allied village is visible only while FOG_ALLIES_VISIBLE is on; otherwise it goes
        // through memory like any other.
        return VRConfig.COMMON.FOG_ALLIES_VISIBLE.get()
                && FactionTargeting.allied(viewerFactionId, villageFactionId);
    }

    /** Is this sighting still within the {@code FOG_FRESH_TICKS} window? */
    public static boolean isFresh(ServerLevel level, VillageSighting sighting) {
        if (sighting == null) return false;
        // The window is inclusive. Example: lastSeen 1000, now 1600 and FOG_FRESH_TICKS 600 is
        // still fresh, but 1601 is not.
        long age = level.m_46467_() - sighting.lastSeen;
        return age <= VRConfig.COMMON.FOG_FRESH_TICKS.get();
    }

    /**
     * Record a sighting of {@code center} for every ONLINE player whose team name is {@code factionId}.
     * No-op when fog is off or any of level, faction id or centre is missing.
     */
    public static void shareWithFaction(ServerLevel level, String factionId, BlockPos center,
                                        String villageFactionId, int recruitCount, boolean capital) {
        if (!enabled() || level == null || factionId == null || center == null) return;
        long key = VillageFaction.centerKey(center);
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // A player on no team can't match any faction and is skipped.
            if (p.m_5647_() == null) continue;
            // The match is the player's team name against factionId, so membership is read from
            // the team, not from faction records.
            if (!factionId.equals(p.m_5647_().m_5758_())) continue;
            FogData.see(level, p.m_20148_(), key, center, villageFactionId, recruitCount, capital);
        }
    }

    /**
     * Reveal to {@code player} the villages {@code sourceFactionId} knows: its own village centres plus
     * the {@link IntelState#KNOWN KNOWN} records of its {@link IntelData intel ledger}, each through
     * {@link #recordSale}.
     * @return how many new village records were seeded (0 when gated off).
     */
    public static int revealKnownTo(ServerLevel level, ServerPlayer player, String sourceFactionId) {
        if (!enabled() || player == null || sourceFactionId == null) return 0;
        int seeded = 0;
        // (a) the source's own village centres.
        VillageFaction source = VillageFactionManager.getFaction(sourceFactionId);
        if (source != null) {
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(source)) {
                // Own centres pass -1 as the count, which recordSale stores as 0, and capital as
                // false.
                if (c != null && recordSale(level, player, c, sourceFactionId, -1, false)) seeded++;
            }
        }
        // (b) its KNOWN intel records, with their garrison estimate.
        for (Map.Entry<Long, IntelRecord> e : IntelData.allFor(sourceFactionId).entrySet()) {
            IntelRecord r = e.getValue();
            if (r.state != IntelState.KNOWN) continue;
            // Intel records reuse their garrison estimate as the count; capital is always seeded
            // false here.
            if (recordSale(level, player, r.targetCenter, r.targetFactionId, r.garrisonEstimate, false)) seeded++;
        }
        return seeded;
    }

    /**
     * Seed a single village fog sighting {@code (player, center, village)} — the shared write for
     * {@link #revealKnownTo}. Reuses {@link FogData#see}; a negative {@code recruitCount} is stored as 0.
     * @return whether this is a NEW record.
     */
    private static boolean recordSale(ServerLevel level, ServerPlayer player, BlockPos center,
                                      String villageFactionId, int recruitCount, boolean capital) {
        long key = VillageFaction.centerKey(center);
        // Newness must be checked before see(), because see() creates the record.
        boolean isNew = FogData.sighting(player.m_20148_(), key) == null;
        // Example: the -1 count from own centres is stored as max(0, -1) = 0.
        FogData.see(level, player.m_20148_(), key, center, villageFactionId, Math.max(0, recruitCount), capital);
        return isNew;
    }
}
