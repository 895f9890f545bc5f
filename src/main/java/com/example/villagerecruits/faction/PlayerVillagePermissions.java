/*
 * Stores and answers per-player grants to break blocks and open chests at a faction village
 * center. Grants live in static maps keyed by faction id and packed center key. Each check or
 * change first fetches the save data for the storage level, then moves any legacy grants for that
 * center, which were keyed by center alone, under the faction now claiming that spot. Break checks
 * also admit online members of an AI village faction whose reputation meets the configured minimum
 * when the center belongs to that faction; chest checks have no such fallback.
 */
package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.data.PlayerVillagePermissionsSaveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

@SuppressWarnings("null")
public final class PlayerVillagePermissions {

    private PlayerVillagePermissions() {}

    /**
     * Equality covers both fields, so the same center under two faction ids holds two separate
     * grant sets.
     */
    public record GrantKey(String factionId, long centerKey) {}

    /**
     * Each set holds the granted player UUIDs; set removes a key once its last player is revoked.
     */
    public static final Map<GrantKey, Set<UUID>> BREAK_GRANTS = new HashMap<>();
    public static final Map<GrantKey, Set<UUID>> CHEST_GRANTS = new HashMap<>();

    /**
     * Legacy grants carry only a center key; adoptLegacy drains them entry by entry into the
     * faction-keyed maps.
     */
    public static final Map<Long, Set<UUID>> LEGACY_BREAK = new HashMap<>();
    public static final Map<Long, Set<UUID>> LEGACY_CHEST = new HashMap<>();

    public static boolean isBreakGranted(ServerLevel level, String factionId, BlockPos center, UUID player) {
        return center != null && isBreakGranted(level, factionId, VillageFaction.centerKey(center), player);
    }

    public static boolean isBreakGranted(ServerLevel level, String factionId, long centerKey, UUID player) {
        if (player == null) return false;
        PlayerVillagePermissionsSaveData.get(store(level));
        adoptLegacy(level, centerKey);

        // A null faction id skips the direct grants but can still pass through AI faction trust.
        Set<UUID> set = factionId == null ? null : BREAK_GRANTS.get(new GrantKey(factionId, centerKey));
        if (set != null && set.contains(player)) return true;

        return trustedInAiFaction(level, centerKey, player);
    }

    public static void setBreakGranted(ServerLevel level, String factionId, BlockPos center, UUID player, boolean on) {
        set(level, BREAK_GRANTS, factionId, center, player, on);
    }

    public static boolean isChestGranted(ServerLevel level, String factionId, BlockPos center, UUID player) {
        return center != null && isChestGranted(level, factionId, VillageFaction.centerKey(center), player);
    }

    public static boolean isChestGranted(ServerLevel level, String factionId, long centerKey, UUID player) {
        if (player == null || factionId == null) return false;
        PlayerVillagePermissionsSaveData.get(store(level));
        adoptLegacy(level, centerKey);
        Set<UUID> set = CHEST_GRANTS.get(new GrantKey(factionId, centerKey));
        return set != null && set.contains(player);
    }

    public static void setChestGranted(ServerLevel level, String factionId, BlockPos center, UUID player, boolean on) {
        set(level, CHEST_GRANTS, factionId, center, player, on);
    }

    private static void adoptLegacy(ServerLevel level, long centerKey) {
        if (LEGACY_BREAK.isEmpty() && LEGACY_CHEST.isEmpty()) return;
        if (!LEGACY_BREAK.containsKey(centerKey) && !LEGACY_CHEST.containsKey(centerKey)) return;
        // The key is split into upper and lower 32 bits and read as chunk coordinates: upper 2 and
        // lower -3 give the probe block (40, 64, -40), the chunk's middle.
        int cx = (int) (centerKey >> 32);
        int cz = (int) centerKey;
        String owner = VillageClaimIntegration.getFactionIdAt(level, new BlockPos(cx * 16 + 8, 64, cz * 16 + 8));
        // If nobody claims the spot, the legacy entries stay for a later call.
        if (owner == null) return;
        GrantKey key = new GrantKey(owner, centerKey);
        boolean changed = adoptOne(LEGACY_BREAK, BREAK_GRANTS, centerKey, key);
        // The compound assignment still evaluates adoptOne for the chest map after the break map
        // returned true, so both are drained in one pass.
        changed |= adoptOne(LEGACY_CHEST, CHEST_GRANTS, centerKey, key);
        if (changed) PlayerVillagePermissionsSaveData.get(store(level)).m_77762_();
    }

    private static boolean adoptOne(Map<Long, Set<UUID>> legacy, Map<GrantKey, Set<UUID>> target, long centerKey, GrantKey key) {
        Set<UUID> old = legacy.remove(centerKey);
        // An empty legacy set is still removed and counts as a change so its removal gets saved;
        // null means there was no entry.
        if (old == null || old.isEmpty()) return old != null;
        target.computeIfAbsent(key, k -> new HashSet<>()).addAll(old);
        return true;
    }

    /**
     * Trust is judged from the player's current scoreboard team name, so only online players with
     * a team can pass.
     */
    private static boolean trustedInAiFaction(ServerLevel level, long centerKey, UUID player) {
        if (!VRConfig.COMMON.AI_MEMBER_TRUST_ENABLED.get()) return false;
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(player);
        if (sp == null || sp.m_5647_() == null) return false;
        String factionId = sp.m_5647_().m_5758_();
        if (!VillageFactionManager.isAiVillageFaction(factionId)) return false;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null || !ownsCenterKey(faction, centerKey)) return false;
        // Contract data is loaded before the reputation is read.
        ContractData.ensureLoaded(level);
        return FactionReputation.get(player, factionId)
                >= VRConfig.COMMON.AI_MEMBER_TRUST_MIN_REPUTATION.get();
    }

    /**
     * True only when the player belongs to some faction whose id differs from the given one; no
     * faction gives false.
     */
    public static boolean belongsToOtherFaction(ServerPlayer player, String factionId) {
        if (player == null || factionId == null) return false;
        VillageFaction mine = VillageFactionManager.getFactionForPlayer(player);
        return mine != null && mine.id != null && !factionId.equals(mine.id);
    }

    private static boolean ownsCenterKey(VillageFaction faction, long centerKey) {
        // Linear scan over every center of the faction, compared by packed key.
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null && VillageFaction.centerKey(c) == centerKey) return true;
        }
        return false;
    }

    private static void set(ServerLevel level, Map<GrantKey, Set<UUID>> target, String factionId, BlockPos center, UUID player, boolean on) {
        if (center == null || player == null || factionId == null) return;
        PlayerVillagePermissionsSaveData data = PlayerVillagePermissionsSaveData.get(store(level));
        long centerKey = VillageFaction.centerKey(center);
        adoptLegacy(level, centerKey);
        GrantKey key = new GrantKey(factionId, centerKey);
        boolean changed;
        if (on) {
            // Adding an existing player returns false, so a duplicate grant does not mark the data
            // dirty.
            changed = target.computeIfAbsent(key, k -> new HashSet<>()).add(player);
        } else {
            Set<UUID> set = target.get(key);
            changed = set != null && set.remove(player);
            // Empty sets are dropped so revoking the last player leaves no key behind.
            if (set != null && set.isEmpty()) target.remove(key);
        }
        if (changed) data.m_77762_();
    }

    /**
     * Grants are stored on the overworld when the server has one, so all dimensions share one
     * store.
     */
    private static ServerLevel store(ServerLevel level) {
        ServerLevel ow = level.m_7654_().m_129783_();
        return ow != null ? ow : level;
    }
}
