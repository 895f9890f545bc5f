package com.example.villagerecruits.structures.production;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Farmers of a farm site walking their bread to the village storage: while on the way they are
 * left alone by the other worker managers (no evacuation).
 */
public final class FarmerBreadDelivery {

    private FarmerBreadDelivery() {}

    /** A trip gives up after this many ticks. */
    static final long TRIP_TICKS = 1200L;

    private record Trip(BlockPos target, long until) {}

    private static final Map<UUID, Trip> TRIPS = new ConcurrentHashMap<>();

    /** True while the worker carries bread to storage. */
    public static boolean isDelivering(UUID workerId) {
        return workerId != null && TRIPS.containsKey(workerId);
    }

    /** Starts a delivery trip to {@code target}. */
    static void begin(UUID workerId, BlockPos target, long now) {
        TRIPS.put(workerId, new Trip(target, now + TRIP_TICKS));
    }

    /** The trip's target, or {@code null}. */
    static BlockPos targetOf(UUID workerId) {
        Trip t = TRIPS.get(workerId);
        return t == null ? null : t.target();
    }

    /** Ends a trip (arrived, or the worker is gone). */
    static void end(UUID workerId) {
        TRIPS.remove(workerId);
    }

    /** Drops trips that ran out of time. */
    static void expire(long now) {
        for (Iterator<Trip> it = TRIPS.values().iterator(); it.hasNext();) {
            if (it.next().until() <= now) it.remove();
        }
    }
}
