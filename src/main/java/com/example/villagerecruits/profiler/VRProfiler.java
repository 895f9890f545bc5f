package com.example.villagerecruits.profiler;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-step timings of the mod's world tick. While enabled, every step's time is summed by name and
 * the totals are printed once a minute of game time; the village online/offline log of
 * {@link VillageLoadTracker} records alongside. Enabled with the JVM property
 * {@code -Dvillage_recruits.profile=true}.
 */
public final class VRProfiler {

    private VRProfiler() {}

    private static final boolean ENABLED = Boolean.getBoolean("village_recruits.profile");
    /** Game ticks per printed report. */
    private static final long REPORT_TICKS = 1200L;

    private static final Map<String, long[]> TOTALS = new HashMap<>();
    private static long windowStart = Long.MIN_VALUE;

    /** True while timings are collected. */
    public static boolean isEnabled() {
        return ENABLED;
    }

    /** A start stamp for {@link #end}; 0 when disabled, so nothing is measured. */
    public static long begin() {
        return ENABLED ? System.nanoTime() : 0L;
    }

    /** Adds the time since {@code t0} to the step's total. */
    public static void end(String step, long t0) {
        if (!ENABLED || t0 == 0L) return;
        record(step, System.nanoTime() - t0);
    }

    /** Adds {@code nanos} to the step's total and call count. */
    public static synchronized void record(String step, long nanos) {
        if (!ENABLED) return;
        long[] t = TOTALS.computeIfAbsent(step, k -> new long[2]);
        t[0] += nanos;
        t[1]++;
    }

    /** Called once per profiled tick: prints and clears the totals when a report window ends. */
    public static synchronized void noteTick(long gameTime) {
        if (!ENABLED) return;
        if (windowStart == Long.MIN_VALUE) windowStart = gameTime;
        if (gameTime - windowStart < REPORT_TICKS) return;
        long ticks = gameTime - windowStart;
        windowStart = gameTime;
        StringBuilder sb = new StringBuilder("[VR PROFILER] last " + ticks + " ticks (avg ms/tick, calls):");
        TOTALS.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]))
                .forEach(e -> sb.append("\n  ").append(String.format("%-34s %8.3f  %d",
                        e.getKey(), e.getValue()[0] / 1e6 / ticks, e.getValue()[1])));
        for (String line : VillageLoadTracker.summaryLines()) sb.append('\n').append(line);
        System.out.println(sb);
        TOTALS.clear();
    }
}
