package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Pulls the factory crew out of the site when an intruder is present, holds them at a
 * muster point, shelters them in place while the site is besieged, and returns them to work
 * when the site is clear.
 *
 * <p>The crew is {@link TankFactoryCrew#everyone}. Workers are walked out through their hold
 * position and follow state; a worker that makes no progress inside the site for the configured
 * number of ticks is teleported to the muster point.</p>
 */
public final class FactoryEvacuation {
    private FactoryEvacuation() {}

    /** Per-worker muster point and progress watchdog. */
    private static final class Fleeing {
        BlockPos muster; double lastX, lastZ; long lastProgress; long confirmedAt; boolean sheltering;
    }
    /**
     * Shared by all sites and levels and keyed only by worker id; reset() clears it.
     */
    private static final Map<UUID, Fleeing> FLEEING = new HashMap<>();
    /** Ticks after the last confirmation before a flag counts as stale. */
    private static final long CLAIM_STALE_TICKS = 100L;
    /** Follow state used while holding at the muster point. */
    private static final int COVER_STATE = 3;
    /** Follow state a worker returns to when the evacuation ends. */
    private static final int WORK_STATE = 6;
    /** Distance (blocks) beyond the site's reach at which the muster point is placed. */
    private static final int MUSTER_DISTANCE = 24;
    /** Squared horizontal distance that counts as progress since the last check. */
    private static final double PROGRESS_EPSILON_SQ = 4.0;

    public static void reset() {
        FLEEING.clear();
    }

    /** Is this worker currently flagged, with a confirmation that isn't stale? Stale flags are dropped. */
    public static boolean isEvacuating(ServerLevel level, UUID workerId) {
        if (level == null || workerId == null) return false;
        Fleeing f = FLEEING.get(workerId);
        if (f == null) return false;
        long now = level.m_46467_();
        // Stale only when now is more than 100 ticks past confirmedAt; a confirmedAt in the future
        // counts as fresh.
        if (now >= f.confirmedAt && now - f.confirmedAt > CLAIM_STALE_TICKS) {
            FLEEING.remove(workerId);
            return false;
        }
        return true;
    }

    public static void tick(ServerLevel level, VillageProductionManager.Site site,
                            VillageFaction faction, boolean intruder) {
        tick(level, site, faction, intruder, false);
    }

    /**
     * Evacuate on {@code intruder}, shelter in place on {@code besieged}, otherwise return
     * flagged workers to work.
     */
    public static void tick(ServerLevel level, VillageProductionManager.Site site,
                            VillageFaction faction, boolean intruder, boolean besieged) {
        if (level == null || site == null || faction == null) return;
        // With fleeing disabled, flagged crew are sent back to work every tick instead of being
        // left in the cover state.
        if (!VRConfig.COMMON.FACTORY_CREW_FLEE_ENABLED.get()) { recallAll(level, site); return; }
        // Half the footprint side, at least 8: a 30-wide footprint gives 15, a 10-wide one gives
        // 8.
        int reach = Math.max(8, ProductionSiteGeometry.footprintSide(level, site.anchor, site.structureKey) / 2);
        long now = level.m_46467_();
        double speed = VRConfig.COMMON.WORKER_EVACUATE_SPEED.get();
        long stuckTicks = VRConfig.COMMON.FACTORY_EVAC_STUCK_TICKS.get();

        for (UUID id : TankFactoryCrew.everyone(site)) {
            if (id == null) continue;
            Entity e = level.m_8791_(id);
            // Skipped entities keep their flags until the sweep below or the staleness check drops
            // them.
            if (!(e instanceof AbstractWorkerEntity w) || !w.m_6084_() || w.m_213877_()) continue;
            if (!intruder) {
                // Besieged only applies without an intruder; an intruder always takes priority.
                if (besieged) { shelterInPlace(level, site, w, id, now); continue; }
                // Only workers flagged here are sent back, so other workers keep their own follow
                // state.
                if (FLEEING.remove(id) != null) resumeWork(w);
                continue;
            }
            Fleeing f = FLEEING.get(id);
            // A worker coming from shelter gets a fresh muster point and watchdog, because its
            // muster was its shelter spot.
            if (f == null || f.sheltering) {
                f = new Fleeing();
                f.muster = musterPoint(level, site, reach);
                f.lastX = w.m_20185_(); f.lastZ = w.m_20189_();
                f.lastProgress = now;
                FLEEING.put(id, f);
                w.m_147271_();
            }
            f.confirmedAt = now;
            boolean inside = inside(w, site, reach);
            driveOut(w, f.muster, speed);
            if (!inside) {
                // Already outside the site: keep the watchdog fresh.
                f.lastProgress = now; f.lastX = w.m_20185_(); f.lastZ = w.m_20189_();
                continue;
            }
            // Still inside: if it hasn't moved far enough for stuckTicks, teleport it to the muster.
            double dx = w.m_20185_() - f.lastX, dz = w.m_20189_() - f.lastZ;
            // PROGRESS_EPSILON_SQ of 4.0 means more than 2 blocks of horizontal travel counts as
            // progress; vertical motion doesn't.
            if (dx * dx + dz * dz > PROGRESS_EPSILON_SQ) {
                f.lastX = w.m_20185_(); f.lastZ = w.m_20189_(); f.lastProgress = now;
            } else if (now - f.lastProgress >= stuckTicks) {
                VRTeleport.hardTeleport(level, w, f.muster.m_123341_() + 0.5, f.muster.m_123342_(),
                        f.muster.m_123343_() + 0.5);
                // The watchdog is reset after the teleport so a worker still inside isn't
                // teleported again next tick.
                f.lastX = w.m_20185_(); f.lastZ = w.m_20189_(); f.lastProgress = now;
            }
        }

        // The sweep runs only without an intruder and covers every flagged worker, not just this
        // site's crew.
        if (!intruder) {
            // Drop flags of workers that are no longer loaded.
            Iterator<Map.Entry<UUID, Fleeing>> it = FLEEING.entrySet().iterator();
            while (it.hasNext()) {
                if (level.m_8791_(it.next().getKey()) == null) it.remove();
            }
        }
    }

    /** Shelter a worker in place: it holds its current position if inside the site, otherwise
     *  the site's anchor, at normal speed. */
    private static void shelterInPlace(ServerLevel level, VillageProductionManager.Site site,
                                       AbstractWorkerEntity w, UUID id, long now) {
        // Same reach formula as tick, so inside() agrees between sheltering and evacuating.
        int reach = Math.max(8, ProductionSiteGeometry.footprintSide(level, site.anchor, site.structureKey) / 2);
        BlockPos hold = inside(w, site, reach) ? w.m_20183_() : site.anchor;
        Fleeing f = FLEEING.get(id);
        // An existing evacuation flag is reused and keeps its watchdog values.
        if (f == null) {
            f = new Fleeing();
            f.lastX = w.m_20185_(); f.lastZ = w.m_20189_(); f.lastProgress = now;
            FLEEING.put(id, f);
            w.m_147271_();
        }
        // The muster field now holds the shelter spot, which is why tick replaces a sheltering
        // flag before evacuating.
        f.muster = hold;
        f.sheltering = true;
        f.confirmedAt = now;
        w.moveSpeed = 1.0F;
        // Only switch the follow state when it isn't already the cover state.
        if (w.getFollowState() != COVER_STATE) w.setFollowState(COVER_STATE);
        w.setHoldPos(hold.m_252807_());
    }

    /** Restore normal speed and, if the worker is in the cover state, send it back to work. */
    private static void resumeWork(AbstractWorkerEntity w) {
        w.moveSpeed = 1.0F;
        if (w.getFollowState() == COVER_STATE) w.setFollowState(WORK_STATE);
    }

    /** Clear the flags of the site's crew and return flagged workers to work. */
    private static void recallAll(ServerLevel level, VillageProductionManager.Site site) {
        for (UUID id : TankFactoryCrew.everyone(site)) {
            if (id == null) continue;
            if (FLEEING.remove(id) == null) continue;
            if (level.m_8791_(id) instanceof AbstractWorkerEntity w) resumeWork(w);
        }
    }

    /** A ground spot {@code reach + MUSTER_DISTANCE} blocks from the anchor, in the direction of
     *  the village center (or +X if there is none), near the anchor's height. */
    private static BlockPos musterPoint(ServerLevel level, VillageProductionManager.Site site, int reach) {
        // Without a village center the direction is +X.
        BlockPos towards = site.center != null ? site.center : site.anchor.m_7918_(MUSTER_DISTANCE, 0, 0);
        double dx = towards.m_123341_() - site.anchor.m_123341_();
        double dz = towards.m_123343_() - site.anchor.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        int out = reach + MUSTER_DISTANCE;
        // Example: reach 15 gives out 39; with the center due north (dx 0, dz -100) the aim is
        // anchor + (0, 0, -39). A center less than one block away falls back to +X.
        BlockPos aim = len < 1 ? site.anchor.m_7918_(out, 0, 0)
                : site.anchor.m_7918_((int) Math.round(dx / len * out), 0, (int) Math.round(dz / len * out));
        BlockPos spot = VRSpawn.groundSpotNearHeight(level, aim.m_123341_(), site.anchor.m_123342_(), aim.m_123343_());
        // Falls back to the raw aim when no ground spot is found.
        return spot != null ? spot : aim;
    }

    private static boolean inside(AbstractWorkerEntity w, VillageProductionManager.Site site, int reach) {
        // Box test: horizontal distance within reach, vertical within 12 blocks of the anchor,
        // whatever the footprint.
        return Math.abs(w.m_146903_() - site.anchor.m_123341_()) <= reach
                && Math.abs(w.m_146907_() - site.anchor.m_123343_()) <= reach
                && Math.abs(w.m_146904_() - site.anchor.m_123342_()) <= 12;
    }

    /** Order a worker to walk to the muster point at the given speed. */
    private static void driveOut(AbstractWorkerEntity w, BlockPos muster, double speed) {
        w.moveSpeed = (float) speed;
        if (w.getFollowState() != COVER_STATE) w.setFollowState(COVER_STATE);
        w.setHoldPos(muster.m_252807_());
    }

}
