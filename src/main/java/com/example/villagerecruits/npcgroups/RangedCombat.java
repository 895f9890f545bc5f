package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.firearms.BulletLineOfSight;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Ranged keep-distance helpers for the village combat goals.
 *
 * <p>Keeps ranged recruits inside a firing band around {@code RANGED_KEEP_DISTANCE}, aims at the
 * last-known position of a target that recently dropped out of sight, and searches for a spot with
 * line of fire when the view is blocked.
 */
public final class RangedCombat {

    /** Minimum ticks between repeated move commands. */
    private static final long REPATH_PERIOD = 8L;
    /** Repath early when the move target shifts by more than this (squared). */
    private static final double REPATH_MOVE_SQR = 4.0;
    /** Ticks between firing-spot searches. */
    private static final long PROBE_PERIOD = 10L;

    private RangedCombat() {
    }

    /** Bearing offsets (degrees) tried around the enemy when searching a firing spot. */
    private static final double[] PROBE_ANGLES =
            {0.0, 25.0, -25.0, 50.0, -50.0, 80.0, -80.0, 115.0, -115.0, 180.0};
    private static final double[] PROBE_RADII = {1.0, 0.65};

    /**
     * Per-recruit state. It is kept in a WeakHashMap keyed by the entity, so an entry goes once
     * the recruit is no longer referenced elsewhere.
     */
    private static final class State {
        // Repath throttle and the last issued move target.
        long nextGameTime;
        double tx;
        double ty;
        double tz;

        /** Game time the line of sight was lost ({@code 0} = not blocked). */
        long blockedSince;
        /** Next game time a firing-spot search may run. */
        long nextProbe;

        // Last position where the target was seen.
        int seenTargetId = -1;
        /**
         * seenTargetId -1 and seenAt 0 both mean nothing has been seen yet.
         */
        double sx;
        double sy;
        double sz;
        /** Game time the shooter last had LOS. */
        long seenAt;
    }

    private static final WeakHashMap<AbstractRecruitEntity, State> STATES = new WeakHashMap<>();

    public static boolean enabled() {
        return VRConfig.COMMON.RANGED_KEEP_DISTANCE_ENABLED.get();
    }

    /** True for any recruit implementing {@link IRangedRecruit}. */
    public static boolean isRanged(AbstractRecruitEntity r) {
        return r instanceof IRangedRecruit;
    }

    /** Outer edge of the firing band: 1.8 times the keep distance. */
    public static double firingBandRange() {
        return VRConfig.COMMON.RANGED_KEEP_DISTANCE.get() * 1.8;
    }

    /**
     * Drive the shooter into its firing band and hold/throttle it.
     *
     * @return {@code true} while this helper is handling positioning (including when already inside
     *         {@code [0.5, 1.8] * keep} with LOS); {@code false} after giving up on a blocked line of sight.
     */
    public static boolean keepDistance(AbstractRecruitEntity r, LivingEntity enemy, long now) {
        double keep = VRConfig.COMMON.RANGED_KEEP_DISTANCE.get();
        double far = firingBandRange();
        double near = keep * 0.5;
        double d = Math.sqrt(r.m_20280_(enemy));

        State st = STATES.computeIfAbsent(r, k -> new State());
        boolean los = r.m_21574_().m_148306_(enemy);

        if (los) {
            st.blockedSince = 0L;
            noteSeen(st, enemy, now);
        }

        // Example: keep 10 gives a band of 5..18. Resetting the throttle makes the next move
        // command go out at once.
        if (d >= near && d <= far && los) {
            st.nextGameTime = 0L;
            return true; // settled at standoff
        }

        // Out of sight: if this target was seen recently, hold and aim at the last-known spot.
        if (!los && suppressLastSeen(r, st, now)) {
            return true;
        }

        double dx = r.m_20185_() - enemy.m_20185_();
        double dz = r.m_20189_() - enemy.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // With the shooter directly over the enemy, +x is used to avoid dividing by zero.
        if (len < 0.01) {
            dx = 1.0;
            dz = 0.0;
            len = 1.0;
        }
        // Move target is exactly keep from the enemy on the current bearing, at the shooter's own
        // Y. Example: 30 east with keep 10 gives a point 10 east.
        double tx = enemy.m_20185_() + dx / len * keep;
        double tz = enemy.m_20189_() + dz / len * keep;
        double ty = r.m_20186_();
        // Too close: move away quicker than the approach speed so we actually clear the gap.
        double speed = d < near ? 1.35 : 1.15;

        if (!los) {
            // Set only on the first tick without LOS; a tick with LOS resets it to 0.
            if (st.blockedSince == 0L) {
                st.blockedSince = now;
            }
            // Searches run at most every PROBE_PERIOD ticks. In between, the shooter keeps walking
            // to the last issued target.
            if (now >= st.nextProbe) {
                st.nextProbe = now + PROBE_PERIOD;
                Vec3 spot = findFiringSpot(r, enemy, keep);
                // A spot found after the give-up window is ignored, and control falls through to
                // the give-up check.
                if (spot != null && now - st.blockedSince <= VRConfig.COMMON.RANGED_LOS_GIVEUP_TICKS.get()) {
                    // Walk to the spot with a clear shot.
                    moveThrottled(r, spot.f_82479_, spot.f_82480_, spot.f_82481_, now, speed, st);
                    return true;
                }
            } else if (st.nextGameTime > 0L) {
                moveThrottled(r, st.tx, st.ty, st.tz, now, speed, st);
                return true;
            }
            // Give up after RANGED_LOS_GIVEUP_TICKS without line of sight.
            long giveup = VRConfig.COMMON.RANGED_LOS_GIVEUP_TICKS.get();
            if (now - st.blockedSince > giveup) {
                // Restarting the window means the next give-up comes a full window later.
                st.blockedSince = now;
                st.nextGameTime = 0L;
                return false;
            }
        }
        moveThrottled(r, tx, ty, tz, now, speed, st);
        return true;
    }

    private static void noteSeen(State st, LivingEntity enemy, long now) {
        st.seenTargetId = enemy.m_19879_();
        st.sx = enemy.m_20185_();
        st.sy = enemy.m_20188_();
        st.sz = enemy.m_20189_();
        st.seenAt = now;
    }

    // ---- LOS suppression / last-known-position fire ----

    /**
     * Out of sight of the current target: if it was seen within the suppression window, stop and
     * aim at its last-known eye position. A contact older than the window is dropped.
     */
    private static boolean suppressLastSeen(AbstractRecruitEntity r, State st, long now) {
        // Automatic squads use their own suppression window.
        long window = FirearmArsenal.isSquadAutomatic(r)
                ? VRConfig.COMMON.RANGED_SUPPRESSION_TICKS_AUTOMATIC.get()
                : VRConfig.COMMON.RANGED_SUPPRESSION_TICKS.get();
        if (window <= 0L) {
            return false;
        }
        // A contact older than the window is not suppressed.
        if (st.seenAt <= 0L || now - st.seenAt > window) {
            return false;
        }
        LivingEntity current = r.m_5448_();
        // Only the same entity that was last seen is suppressed.
        if (current == null || current.m_19879_() != st.seenTargetId) {
            return false;
        }
        // Beyond the firing band from the contact point, stop suppressing.
        double dx = r.m_20185_() - st.sx;
        double dz = r.m_20189_() - st.sz;
        // Horizontal distance only.
        if (dx * dx + dz * dz > firingBandRange() * firingBandRange()) {
            return false;
        }
        // Only suppress if there is a line of fire to the contact point.
        Vec3 eye = new Vec3(r.m_20185_(), r.m_20188_(), r.m_20189_());
        Vec3 spot = new Vec3(st.sx, st.sy, st.sz);
        if (!BulletLineOfSight.lineOfFire(r, eye, spot)) {
            return false;
        }
        // Stop and aim at the last-known spot.
        r.m_21573_().m_26573_();
        r.m_21563_().m_24946_(st.sx, st.sy, st.sz);
        // Refreshing blockedSince keeps the give-up timer from running while suppressing. Once the
        // window expires, give-up counts from the last suppression tick.
        st.blockedSince = now;
        // Reset the repath throttle.
        st.nextGameTime = 0L;
        return true;
    }

    /**
     * Scan a ring around the enemy for a standable spot that has line of fire.
     * Candidates are tried in order and the first one with a clear shot is returned.
     */
    private static Vec3 findFiringSpot(AbstractRecruitEntity r, LivingEntity enemy, double keep) {
        Level level = r.m_9236_();
        double dx = r.m_20185_() - enemy.m_20185_();
        double dz = r.m_20189_() - enemy.m_20189_();
        double base = Math.atan2(dz, dx); // current bearing from the enemy
        double eyeHeight = r.m_20192_();
        int aroundY = r.m_20183_().m_123342_();

        // The full keep radius is tried first, then 0.65 * keep. Angles nearest the current
        // bearing come first, so the smallest detour wins.
        for (double radiusFactor : PROBE_RADII) {
            double radius = keep * radiusFactor;
            for (double deg : PROBE_ANGLES) {
                double a = base + Math.toRadians(deg);
                double px = enemy.m_20185_() + Math.cos(a) * radius;
                double pz = enemy.m_20189_() + Math.sin(a) * radius;
                int bx = (int) Math.floor(px);
                int bz = (int) Math.floor(pz);
                // Block coordinates shifted by 4 are chunk coordinates.
                if (!level.m_7232_(bx >> 4, bz >> 4)) {
                    continue; // skip unloaded chunks
                }
                Integer standY = standY(level, bx, bz, aroundY);
                if (standY == null) {
                    continue;
                }
                // The shot is tested from eye height above the floor. The returned Y is the feet
                // level, and x/z stay unrounded.
                if (hasShot(r, px, standY + eyeHeight, pz, enemy)) {
                    return new Vec3(px, standY.intValue(), pz);
                }
            }
        }
        return null;
    }

    /** Highest standing Y (sturdy floor, two air blocks) from aroundY+3 down to aroundY-4, else null. */
    private static Integer standY(Level level, int x, int z, int aroundY) {
        // Top-down, so the highest of the eight levels wins.
        for (int dy = 3; dy >= -4; dy--) {
            int y = aroundY + dy;
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) {
                continue;
            }
            BlockPos feet = new BlockPos(x, y, z);
            if (level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()) {
                return y;
            }
        }
        return null;
    }

    private static boolean hasShot(AbstractRecruitEntity shooter, double ex, double ey, double ez,
            LivingEntity enemy) {
        Vec3 from = new Vec3(ex, ey, ez);
        Vec3 to = new Vec3(enemy.m_20185_(), enemy.m_20188_(), enemy.m_20189_());
        return BulletLineOfSight.lineOfFire(shooter, from, to);
    }

    private static void moveThrottled(
            AbstractRecruitEntity r,
            double x,
            double y,
            double z,
            long now,
            double speed,
            State st) {
        double movedSqr = (x - st.tx) * (x - st.tx) + (y - st.ty) * (y - st.ty) + (z - st.tz) * (z - st.tz);
        // A repath happens when the period has passed, when the target moved more than 2 blocks (4
        // squared), or when the third navigation check holds. Setting nextGameTime to 0 forces the
        // next call through.
        if (now >= st.nextGameTime || movedSqr > REPATH_MOVE_SQR || r.m_21573_().m_26571_()) {
            r.m_21573_().m_26519_(x, y, z, speed);
            st.nextGameTime = now + REPATH_PERIOD;
            st.tx = x;
            st.ty = y;
            st.tz = z;
        }
    }
}
