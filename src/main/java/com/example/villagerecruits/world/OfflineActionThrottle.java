package com.example.villagerecruits.world;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps villages that no player is watching from starting one big action after another: every
 * start is noted per centre, and an unwatched centre waits {@link #COOLDOWN_TICKS} before its next
 * action of the same kind. Centres with a player near start freely.
 */
public final class OfflineActionThrottle {

    private OfflineActionThrottle() {}

    /** What was started. */
    public enum Kind {
        /** A fight out in the world: a battle, skirmish or assault. */
        WORLD,
        /** Troops sent from one village to another. */
        MOVE
    }

    /** Wait between two unwatched actions of one kind at one centre (five minutes). */
    public static final long COOLDOWN_TICKS = 6000L;
    /** A player this close to a centre is watching it. */
    private static final double WATCH_RADIUS = 128.0;

    private static final Map<Kind, Map<Long, Long>> STARTED = new EnumMap<>(Kind.class);

    /** Notes that an action of {@code kind} started involving {@code centers}. */
    public static synchronized void noteStarted(ServerLevel level, Kind kind, BlockPos... centers) {
        if (level == null || kind == null || centers == null) return;
        Map<Long, Long> byCenter = STARTED.computeIfAbsent(kind, k -> new HashMap<>());
        for (BlockPos c : centers) {
            if (c != null) byCenter.put(VillageFaction.centerKey(c), level.m_46467_());
        }
    }

    /**
     * True when an action of {@code kind} may start now: every centre is either watched by a player
     * or past its cooldown.
     */
    public static synchronized boolean mayStart(ServerLevel level, Kind kind, BlockPos... centers) {
        if (level == null || kind == null || centers == null) return true;
        Map<Long, Long> byCenter = STARTED.get(kind);
        if (byCenter == null) return true;
        long now = level.m_46467_();
        for (BlockPos c : centers) {
            if (c == null || watched(level, c)) continue;
            Long at = byCenter.get(VillageFaction.centerKey(c));
            if (at != null && now >= at && now - at < COOLDOWN_TICKS) return false;
        }
        return true;
    }

    private static boolean watched(ServerLevel level, BlockPos c) {
        double r2 = WATCH_RADIUS * WATCH_RADIUS;
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_9236_() == level && p.m_20275_(c.m_123341_() + 0.5, p.m_20186_(), c.m_123343_() + 0.5) <= r2) return true;
        }
        return false;
    }
}
