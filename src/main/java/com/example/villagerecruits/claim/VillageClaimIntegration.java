package com.example.villagerecruits.claim;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimSaveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The bridge to Recruits' claims: which claim, claim centre and owning faction stand at a position,
 * and which village centres each faction holds through its claims.
 *
 * <p>A village is a centre of some {@link VillageFaction}; its current owner is the faction that owns
 * the Recruits claim covering it (after a conquest that differs from the founding faction). The
 * chunk → claim index and the centre → owner map are cached and rebuilt on
 * {@link #invalidateClaimVillageCache()} or once they are {@link #CACHE_TICKS} old, since Recruits
 * changes its claims without telling us.
 */
public final class VillageClaimIntegration {

    private VillageClaimIntegration() {}

    /** Cache lifetime in game ticks. */
    private static final long CACHE_TICKS = 100L;

    private static Map<Long, RecruitsClaim> claimByChunk = Collections.emptyMap();
    /** Village centre → owner of the claim covering it; only claimed centres. */
    private static Map<BlockPos, String> ownerByCenter = Collections.emptyMap();
    private static long builtAt = Long.MIN_VALUE;
    private static ServerLevel builtFor = null;

    /** Drops the cached claim/village index; the next look-up rebuilds it. */
    public static void invalidateClaimVillageCache() {
        builtAt = Long.MIN_VALUE;
        builtFor = null;
    }

    /** Recruits' claim data for this level, or null when it cannot be had. */
    public static RecruitsClaimSaveData getClaimData(ServerLevel level) {
        if (level == null) return null;
        try {
            return RecruitsClaimSaveData.get(level);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The claim covering the chunk of {@code pos}, or null. */
    public static RecruitsClaim getClaimAt(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        ensureCache(level);
        return claimByChunk.get(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    /** The faction owning the claim at {@code pos}, or null when unclaimed. */
    public static String getFactionIdAt(ServerLevel level, BlockPos pos) {
        RecruitsClaim claim = getClaimAt(level, pos);
        if (claim == null) return null;
        String owner = claim.getOwnerFactionStringID();
        return owner == null || owner.isEmpty() ? null : owner;
    }

    /**
     * The owner of the village claim at {@code pos}: the claim's owner when the claim holds a village
     * centre, null for wilderness and for claims without a village.
     */
    public static String getFactionIdAtClaimCenter(ServerLevel level, BlockPos pos) {
        RecruitsClaim claim = getClaimAt(level, pos);
        if (claim == null || villageCenterIn(claim) == null) return null;
        String owner = claim.getOwnerFactionStringID();
        return owner == null || owner.isEmpty() ? null : owner;
    }

    /**
     * The centre of the claim at {@code pos}: the village centre it holds, else the surface at the
     * middle of the claim's centre chunk; null when unclaimed.
     */
    public static BlockPos getClaimCenterAt(ServerLevel level, BlockPos pos) {
        RecruitsClaim claim = getClaimAt(level, pos);
        if (claim == null) return null;
        BlockPos village = villageCenterIn(claim);
        if (village != null) return village;
        ChunkPos c = claim.getCenter();
        if (c == null) return null;
        int x = c.f_45578_ * 16 + 8;
        int z = c.f_45579_ * 16 + 8;
        return new BlockPos(x, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z), z);
    }

    /**
     * {@link VillageFaction#centerKey} of the claim at {@code pos}: of its village centre, else of its
     * centre chunk; null when unclaimed.
     */
    public static Long getClaimCenterKeyAt(ServerLevel level, BlockPos pos) {
        RecruitsClaim claim = getClaimAt(level, pos);
        if (claim == null) return null;
        BlockPos village = villageCenterIn(claim);
        if (village != null) return VillageFaction.centerKey(village);
        ChunkPos c = claim.getCenter();
        return c == null ? null : chunkKey(c.f_45578_, c.f_45579_);
    }

    /** Every claimed village centre with the faction that owns its claim. */
    public static Map<BlockPos, String> getAllCentersWithFactions(ServerLevel level) {
        if (level == null) return Collections.emptyMap();
        ensureCache(level);
        return Collections.unmodifiableMap(ownerByCenter);
    }

    /** The village centres whose claims {@code factionId} owns, founding faction's order. */
    public static List<BlockPos> getCentersForFaction(ServerLevel level, String factionId) {
        List<BlockPos> out = new ArrayList<>();
        if (level == null || factionId == null) return out;
        ensureCache(level);
        for (Map.Entry<BlockPos, String> e : ownerByCenter.entrySet()) {
            if (factionId.equals(e.getValue())) out.add(e.getKey());
        }
        return out;
    }

    /** How many village centres {@code factionId} holds by claim. */
    public static int countCentersForFaction(ServerLevel level, String factionId) {
        return getCentersForFaction(level, factionId).size();
    }

    /** True when {@code factionId} owns at least one Recruits claim. */
    public static boolean hasClaim(ServerLevel level, String factionId) {
        if (level == null || factionId == null) return false;
        ensureCache(level);
        for (RecruitsClaim claim : claimByChunk.values()) {
            if (factionId.equals(claim.getOwnerFactionStringID())) return true;
        }
        return false;
    }

    // ---- cache ----

    private static void ensureCache(ServerLevel level) {
        long now = level.m_46467_();
        if (builtFor == level && now >= builtAt && now - builtAt < CACHE_TICKS) return;
        VillageFactionSaveData.get(level); // the factions must be loaded before their centres are read
        Map<Long, RecruitsClaim> byChunk = new HashMap<>();
        RecruitsClaimSaveData data = getClaimData(level);
        if (data != null) {
            for (RecruitsClaim claim : data.getAllClaims()) {
                if (claim == null) continue;
                for (ChunkPos cp : claim.getClaimedChunks()) byChunk.put(chunkKey(cp.f_45578_, cp.f_45579_), claim);
            }
        }
        Map<BlockPos, String> owners = new LinkedHashMap<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                RecruitsClaim claim = byChunk.get(chunkKey(c.m_123341_() >> 4, c.m_123343_() >> 4));
                if (claim == null) continue;
                String owner = claim.getOwnerFactionStringID();
                if (owner != null && !owner.isEmpty()) owners.putIfAbsent(c, owner);
            }
        }
        claimByChunk = byChunk;
        ownerByCenter = owners;
        builtAt = now;
        builtFor = level;
    }

    /** The first village centre lying inside {@code claim}, or null. */
    private static BlockPos villageCenterIn(RecruitsClaim claim) {
        for (BlockPos c : ownerByCenter.keySet()) {
            if (claimByChunk.get(chunkKey(c.m_123341_() >> 4, c.m_123343_() >> 4)) == claim) return c;
        }
        return null;
    }

    /** Same packing as {@link VillageFaction#centerKey}. */
    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }
}
