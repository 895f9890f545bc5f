package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.PlayerStorageChestSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.util.StorageBlocks;
import com.talhanation.recruits.world.RecruitsClaim;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Player storage containers registered to a village centre.
 */
public final class PlayerStorageChest {

    /** centreKey → packed positions of the registered chests/barrels. */
    public static final Map<Long, Set<Long>> BY_CENTER = new HashMap<>();

    private PlayerStorageChest() {}

    /**
     * Register {@code chest} against {@code center}; for a double chest both halves
     * are registered. Returns whether anything changed.
     */
    public static boolean add(ServerLevel level, BlockPos center, BlockPos chest) {
        PlayerStorageChestSaveData data = PlayerStorageChestSaveData.get(level);
        long ck = VillageFaction.centerKey(center);
        // The set is shared by every caller for this centre and is created on first registration.
        Set<Long> set = BY_CENTER.computeIfAbsent(ck, k -> new HashSet<>());
        boolean changed = set.add(chest.m_121878_());
        BlockPos other = otherHalf(level, chest);
        // The partner half is taken from the block state at call time, so a double chest is
        // registered as two tiles. The bill-facing count deduplicates them later.
        if (other != null && set.add(other.m_121878_())) changed = true;
        // Save data is touched only when a position was actually added, so repeat registrations
        // change nothing.
        if (changed) data.m_77762_();
        return changed;
    }

    /** Unregister {@code chest} (both halves). Returns whether anything changed. */
    public static boolean remove(ServerLevel level, BlockPos center, BlockPos chest) {
        PlayerStorageChestSaveData data = PlayerStorageChestSaveData.get(level);
        long ck = VillageFaction.centerKey(center);
        Set<Long> set = BY_CENTER.get(ck);
        if (set == null) return false;
        boolean changed = set.remove(chest.m_121878_());
        BlockPos other = otherHalf(level, chest);
        // The partner is found from the block currently at the position, so it is only removed
        // while the block is still a double chest.
        if (other != null && set.remove(other.m_121878_())) changed = true;
        if (changed) data.m_77762_();
        return changed;
    }

    /** The other tile of a double chest, or {@code null} for any other block. */
    public static BlockPos otherHalf(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Non-chest containers have no partner.
        if (!(state.m_60734_() instanceof ChestBlock)) return null;
        if (state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) return null;
        return pos.m_121945_(ChestBlock.m_51584_(state));
    }

    /** The village centre a chest is registered to, or null. */
    public static Long centerKeyOf(long packedPos) {
        // This is a linear scan over every centre. If a tile is registered to more than one
        // centre, whichever entry the map yields first wins.
        for (Map.Entry<Long, Set<Long>> e : BY_CENTER.entrySet()) {
            if (e.getValue().contains(packedPos)) return e.getKey();
        }
        return null;
    }

    /** Registered chest positions for a centre (empty if none). */
    public static Set<Long> chestsOf(long centerKey) {
        // A missing centre returns an immutable empty set. A present centre returns the stored set
        // itself.
        return BY_CENTER.getOrDefault(centerKey, Set.of());
    }

    /** Number of registered tiles; a double chest counts twice. */
    public static int countOf(long centerKey) {
        return chestsOf(centerKey).size();
    }

    /**
     * Every non-denied container inside the claim at {@code center}, when
     * auto-claiming is enabled and the claim belongs to a player faction.
     * Read only — nothing is registered here.
     */
    public static Set<Long> claimChests(ServerLevel level, BlockPos center) {
        Set<Long> out = new HashSet<>();
        if (level == null || center == null) return out;
        // Each gate returns the fresh empty set, so callers may always mutate the result.
        if (!VRConfig.COMMON.STORAGE_AUTO_CLAIM_CHESTS.get()) return out;
        String factionId = VillageClaimIntegration.getFactionIdAtClaimCenter(level, center);
        if (factionId == null) return out;
        if (!PlayerBuildConsent.isPlayerFaction(factionId)) return out;
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, center);
        if (claim == null) return out;
        for (ChunkPos cp : claim.getClaimedChunks()) {
            LevelChunk chunk = level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_);
            // A null chunk is skipped rather than failing the scan.
            if (chunk == null) continue;
            for (Map.Entry<BlockPos, BlockEntity> e : chunk.m_62954_().entrySet()) {
                if (!(e.getValue() instanceof Container)) continue;
                // Denied containers are judged by the block state at the block entity's position.
                if (StorageBlocks.isDeniedContainer(chunk.m_8055_(e.getKey()))) continue;
                out.add(e.getKey().m_121878_());
            }
        }
        return out;
    }

    /** Registered containers, counting a double chest once. */
    public static int countContainersOf(ServerLevel level, long centerKey) {
        Set<Long> set = chestsOf(centerKey);
        int n = 0;
        for (long packed : set) {
            BlockPos pos = BlockPos.m_122022_(packed);
            BlockPos other = otherHalf(level, pos);
            // Only the half with the smaller packed value is counted for a registered double
            // chest. For example, with halves packed as 10 and 11, 10 is counted and 11 is
            // skipped. A half whose partner is not registered counts alone.
            if (other != null && set.contains(other.m_121878_()) && other.m_121878_() < packed) continue;
            n++;
        }
        return n;
    }
}
