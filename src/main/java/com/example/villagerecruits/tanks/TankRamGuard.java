package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * Keeps recent positions of deployed tank vehicles so that, unless ramming is configured to
 * destroy blocks, blocks near them can be protected from breaking.
 */
public final class TankRamGuard {

    private TankRamGuard() {
    }

    /** Distance from a noted vehicle within which blocks are protected. */
    private static final double RAM_RADIUS = 8.0;
    /**
     * A note counts for 5 ticks. Noted at 100, it still applies at 105 and is ignored from 106.
     */
    private static final long NOTE_GRACE_TICKS = 5L;

    /** Where a vehicle was at a given game time. */
    private record Note(double x, double y, double z, long at) {
    }

    /** vehicle uuid -> last noted position; stale notes are pruned once the map grows. */
    private static final Map<UUID, Note> NOTES = new HashMap<>();

    public static void reset() {
        NOTES.clear();
    }

    /** Records where a vehicle stands at the given game time. */
    public static void note(Entity vehicle, long gameTime) {
        if (vehicle == null) {
            return;
        }
        NOTES.put(vehicle.m_20148_(),
                new Note(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(), gameTime));
        // Pruning runs only past 64 entries, so stale notes can linger. Every reader skips them by
        // age.
        if (NOTES.size() > 64) {
            prune(gameTime);
        }
    }

    private static void prune(long gameTime) {
        NOTES.entrySet().removeIf(e -> gameTime - e.getValue().at() > NOTE_GRACE_TICKS);
    }

    /**
     * Whether any vehicle has been noted and ramming is not allowed to destroy blocks.
     * Returns {@code false} if the config cannot be read.
     */
    public static boolean armed() {
        // Any note arms the guard, even a stale one. blocks and nearbyTank still apply the age
        // check.
        if (NOTES.isEmpty()) {
            return false;
        }
        try {
            return !VRConfig.COMMON.TANK_RAM_DESTROYS_BLOCKS.get();
        } catch (Throwable t) {
            return false;
        }
    }

    /** A loaded tank vehicle noted recently within {@link #RAM_RADIUS} of the point, or {@code null}. */
    public static Entity nearbyTank(ServerLevel level, double x, double y, double z) {
        if (level == null || NOTES.isEmpty()) {
            return null;
        }
        long now = level.m_46467_();
        // This returns the first match in HashMap order, not the nearest vehicle. A match whose id
        // no longer resolves is skipped and the search continues.
        for (Map.Entry<UUID, Note> e : NOTES.entrySet()) {
            Note n = e.getValue();
            if (now - n.at() > NOTE_GRACE_TICKS) {
                continue;
            }
            double dx = n.x() - x, dy = n.y() - y, dz = n.z() - z;
            // Squared distances are compared, so the limit is 8 × 8 = 64.
            if (dx * dx + dy * dy + dz * dz > RAM_RADIUS * RAM_RADIUS) {
                continue;
            }
            Entity tank = level.m_8791_(e.getKey());
            if (tank != null) {
                return tank;
            }
        }
        return null;
    }

    /**
     * Whether this block is within {@link #RAM_RADIUS} of a recently noted vehicle and must
     * not be broken. Always {@code false} when ramming is configured to destroy blocks or
     * the config cannot be read.
     */
    public static boolean blocks(LevelAccessor level, BlockPos pos) {
        if (pos == null || NOTES.isEmpty()) {
            return false;
        }
        try {
            if (VRConfig.COMMON.TANK_RAM_DESTROYS_BLOCKS.get()) {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        // When the accessor is not a Level the time is 0, so any note with a time of 0 or more
        // passes the age check.
        long now = level instanceof Level l ? l.m_46467_() : 0L;
        for (Note n : NOTES.values()) {
            if (now - n.at() > NOTE_GRACE_TICKS) {
                continue;
            }
            // Distance is measured to the block's centre.
            double dx = n.x() - (pos.m_123341_() + 0.5);
            double dy = n.y() - (pos.m_123342_() + 0.5);
            double dz = n.z() - (pos.m_123343_() + 0.5);
            if (dx * dx + dy * dy + dz * dz <= RAM_RADIUS * RAM_RADIUS) {
                return true;
            }
        }
        return false;
    }
}
