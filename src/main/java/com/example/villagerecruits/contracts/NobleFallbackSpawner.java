package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * Backfills the village Noble when one is missing for too long.
 *
 * <p>For every loaded faction village center, if no living Noble is within
 * {@link #PRESENCE_RADIUS} for the configured delay, a new one is spawned in an
 * enclosed spot near the village's recruit block. Only active when both this
 * mod's fallback switch and Recruits' own Noble spawn switch are on; any
 * failure from Recruits degrades to a no-op.
 */
public final class NobleFallbackSpawner {

    /** Radius around a village center searched for an existing Noble. */
    private static final double PRESENCE_RADIUS = 100.0D;

    /** Search radius around the recruit block when hunting a safe spot. */
    private static final int SPOT_SEARCH_RADIUS = 12;

    /** Village center → tick-time we first saw no Noble inside its presence radius. */
    private static final Map<Long, Long> MISSING_SINCE = new HashMap<>();

    /** How often we look for a missing Noble (ticks). */
    public static final int INTERVAL_TICKS = 100;

    private NobleFallbackSpawner() {}

    /** Forgets all missing-Noble timers. */
    public static void reset() {
        MISSING_SINCE.clear();
    }

    /** Checks every loaded center of every faction for a missing Noble. */
    public static void tick(ServerLevel level) {
        if (level == null) return;
        // While this is off, timers are left untouched, so an old entry can already satisfy the
        // delay once the switch is turned back on.
        if (!VRConfig.COMMON.NOBLE_FALLBACK_ENABLED.get()) return;
        long now = level.m_46467_();
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                // Unloaded centers are skipped without touching their timer, so the time spent
                // unloaded still counts toward the delay.
                if (center == null || !level.m_143340_(center)) continue;
                tickCenter(level, center, VillageFaction.centerKey(center), now);
            }
        }
    }

    private static void tickCenter(ServerLevel level, BlockPos center, long centerKey, long now) {
        if (level == null || center == null) return;

        // Recruits' own Noble gate: nothing is spawned unless the server enabled nobles there.
        try {
            // A null value or any exception while reading Recruits' config counts as "off".
            if (!Boolean.TRUE.equals(RecruitsServerConfig.NobleVillagerSpawn.get())) return;
        } catch (Throwable ignored) {
            return;
        }

        // Finding a Noble also clears a running timer, so the delay has to elapse again without
        // interruption.
        if (nobleNear(level, center)) {
            MISSING_SINCE.remove(centerKey);
            return;
        }

        Long missingSince = MISSING_SINCE.get(centerKey);
        if (missingSince == null) {
            // Start the clock; don't spawn the instant we notice.
            MISSING_SINCE.put(centerKey, now);
            return;
        }
        // Example: with a delay of 6000 and absence first seen at tick 1000, a spawn is attempted
        // at the first check from tick 7000 on.
        if (now - missingSince < VRConfig.COMMON.NOBLE_FALLBACK_DELAY_TICKS.get()) return;

        if (spawnAtRecruitTable(level, center)) {
            // Noble exists now — next tick's presence scan will see it.
            MISSING_SINCE.remove(centerKey);
        } else {
            // No usable spot yet; reset the clock so we retry after another delay.
            MISSING_SINCE.put(centerKey, now);
        }
    }

    /** True when a living Noble is within the presence radius of the center. */
    private static boolean nobleNear(ServerLevel level, BlockPos center) {
        // The one-block box is grown by 100 on every side, vertical included, so the search covers
        // a cube about 201 blocks wide.
        AABB box = new AABB(center).m_82400_(PRESENCE_RADIUS);
        return !level.m_6443_(VillagerNobleEntity.class, box,
                noble -> noble.m_6084_() && !noble.m_213877_()).isEmpty();
    }

    private static boolean spawnAtRecruitTable(ServerLevel level, BlockPos center) {
        // The recruit block must be within 24 blocks of the center, otherwise this attempt fails
        // and the timer restarts.
        BlockPos table = VillageFactionManager.findNearestRecruitBlock(level, center, 24);
        if (table == null) return false;
        BlockPos spot = safeSpotNear(level, table);
        if (spot == null) return false;
        try {
            VillagerNobleEntity noble = ModEntityTypes.VILLAGER_NOBLE.get().m_20615_(level);
            if (noble == null) return false;
            // The 0.5 offset places the Noble at the middle of the block, facing a random yaw
            // between 0 and 360.
            noble.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360.0F, 0.0F);
            noble.initSpawn();
            noble.setFollowState(0);
            // Success means the level accepted the entity, not just that it was built.
            return level.m_7967_(noble);
        } catch (Throwable t) {
            // Any failure creating or placing the Noble skips this attempt.
            return false;
        }
    }

    /**
     * Searches outward from the recruit block for an enclosed standable spot,
     * probed around the height just above the recruit block.
     */
    private static BlockPos safeSpotNear(ServerLevel level, BlockPos table) {
        // Columns within 12 blocks of the recruit block are probed, starting one block above its
        // height.
        return VRSpawn.searchOutward(level, table.m_123341_(), table.m_123343_(),
                SPOT_SEARCH_RADIUS,
                (x, z) -> VRSpawn.enclosedSpotNearHeight(
                        level, x, table.m_123342_() + 1, z));
    }
}
