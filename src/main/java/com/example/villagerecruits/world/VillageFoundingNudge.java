package com.example.villagerecruits.world;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VillagerToRecruit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.phys.AABB;

/**
 * Founds a settlement at registered, still unclaimed positions by converting one nearby adult
 * villager close to a recruit block into a recruit.
 *
 * <p>Until an entry is old enough it waits while any villager in range may still reach a job
 * site; after that it converts regardless. Jobless villagers are preferred, then the one nearest
 * to the recruit block. Entries are dropped once the position is claimed, once a conversion
 * succeeds, or once they expire.
 */
public final class VillageFoundingNudge {
    /** Minimum ticks between attempts for one entry. */
    private static final int DELAY_TICKS = 100;
    /** From this age on a villager is converted even if some may still reach a job site. */
    private static final int FORCE_AFTER_TICKS = 1200;

    /** Pending entries older than this are dropped. */
    private static final int EXPIRE_TICKS = 24000;

    /** Half-extents of the villager search box around the center. */
    private static final int SEARCH_RADIUS_XZ = 32;
    private static final int SEARCH_RADIUS_Y = 48;
    /** How close to the recruit block a villager must stand to be picked. */
    private static final int TABLE_REACH_XZ = 20;
    private static final int TABLE_REACH_Y = 5;

    /**
     * When full, new registrations are dropped silently rather than evicting older ones.
     */
    private static final int MAX_PENDING = 256;

    private static final class Pending {
        final long since;
        long lastTry;

        Pending(long now) {
            this.since = now;
            this.lastTry = now;
        }
    }

    /** center pos -> pending entry */
    private static final Map<BlockPos, Pending> PENDING = new LinkedHashMap<>();

    private VillageFoundingNudge() {
    }

    public static void reset() {
        PENDING.clear();
    }

    /**
     * Queues {@code center} for founding attempts unless the feature is off, the queue is full or
     * the position is already claimed.
     */
    public static void register(ServerLevel level, BlockPos center) {
        if (level == null || center == null) {
            return;
        }
        if (!VRConfig.COMMON.FOUNDING_NUDGE_ENABLED.get()) {
            return;
        }
        if (PENDING.size() >= MAX_PENDING) {
            return;
        }
        // Already a settlement here; nothing to found.
        if (VillageClaimIntegration.getFactionIdAt(level, center) != null) {
            return;
        }
        // putIfAbsent keeps the original start tick if the same center is registered again.
        PENDING.putIfAbsent(center.m_7949_(), new Pending(level.m_46467_()));
    }

    public static void tick(ServerLevel level) {
        if (PENDING.isEmpty()) {
            return;
        }
        if (!VRConfig.COMMON.FOUNDING_NUDGE_ENABLED.get()) {
            // Turning the feature off discards all pending entries, not just pauses them.
            PENDING.clear();
            return;
        }
        long now = level.m_46467_();
        Iterator<Map.Entry<BlockPos, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Pending> entry = it.next();
            BlockPos center = entry.getKey();
            Pending p = entry.getValue();

            // The position was claimed since registering: done.
            if (VillageClaimIntegration.getFactionIdAt(level, center) != null) {
                it.remove();
                continue;
            }
            // Checked before the loaded test, so entries in unloaded chunks still expire. Example:
            // registered at 1000, an entry is dropped from tick 25001.
            if (now - p.since > EXPIRE_TICKS) {
                it.remove();
                continue;
            }
            if (!level.m_143340_(center)) {
                continue;
            }
            // lastTry starts at the registration tick, so the first attempt comes at least 100
            // ticks after registering.
            if (now - p.lastTry < DELAY_TICKS) {
                continue;
            }
            p.lastTry = now;

            // Example: registered at 1000, attempts before 2200 may wait on villagers; from 2200
            // on they convert regardless.
            boolean emergency = now - p.since >= FORCE_AFTER_TICKS;
            // A failed attempt leaves the entry queued for a later retry.
            if (nudge(level, center, emergency)) {
                it.remove();
            }
        }
    }

    /**
     * @return true if a villager was converted, so the entry can be retired.
     */
    private static boolean nudge(ServerLevel level, BlockPos center, boolean emergency) {
        // Without a recruit block nearby there is nothing to convert onto yet.
        BlockPos table = VillageFactionManager.findNearestRecruitBlock(level, center, 64);
        if (table == null) {
            return false;
        }

        AABB box = new AABB(center).m_82377_(SEARCH_RADIUS_XZ, SEARCH_RADIUS_Y, SEARCH_RADIUS_XZ);
        List<Villager> villagers = level.m_6443_(Villager.class, box,
            v -> v != null && v.m_6084_() && !v.m_6162_());
        if (villagers.isEmpty()) {
            return false;
        }

        // Until forced, wait while any villager in range may still reach a job site.
        if (!emergency) {
            // A single villager still able to reach a job site postpones the whole attempt, even
            // if it is outside table reach.
            for (Villager v : villagers) {
                if (mayReachJobSite(v)) {
                    return false;
                }
            }
        }

        Villager best = null;
        double bestSq = Double.MAX_VALUE;
        boolean bestJobless = false;
        for (Villager v : villagers) {
            if (!withinTableReach(table, v)) {
                continue;
            }
            boolean jobless = v.m_7141_().m_35571_() == VillagerProfession.f_35585_;
            // Squared distance to the center of the recruit block.
            double sq = v.m_20275_(table.m_123341_() + 0.5, table.m_123342_() + 0.5, table.m_123343_() + 0.5);
            // Prefer a jobless villager; among the same tier prefer the nearest.
            if (best == null || (jobless && !bestJobless) || (jobless == bestJobless && sq < bestSq)) {
                best = v;
                bestSq = sq;
                bestJobless = jobless;
            }
        }
        // Villagers in the search box but outside table reach cannot be picked, so the attempt
        // fails.
        if (best == null) {
            return false;
        }
        return VillagerToRecruit.convert(level, best);
    }

    /** True if the villager's active non-core activity is one of the listed ones, or if it has none. */
    private static boolean mayReachJobSite(Villager villager) {
        return villager.m_6274_().m_21968_()
            .map(activity -> activity == Activity.f_37979_
                || activity == Activity.f_37980_
                || activity == Activity.f_37981_)
            .orElse(true);
    }

    private static boolean withinTableReach(BlockPos table, Villager v) {
        BlockPos at = v.m_20183_();
        return Math.abs(at.m_123341_() - table.m_123341_()) <= TABLE_REACH_XZ
            && Math.abs(at.m_123343_() - table.m_123343_()) <= TABLE_REACH_XZ
            && Math.abs(at.m_123342_() - table.m_123342_()) <= TABLE_REACH_Y;
    }
}
