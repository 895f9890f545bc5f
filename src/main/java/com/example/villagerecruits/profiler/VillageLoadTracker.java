package com.example.villagerecruits.profiler;

import com.example.villagerecruits.claim.VillageClaimIntegration;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Follows every faction-claimed village center and writes a human-readable online/offline history
 * to a file under {@code village_recruits/} in the world directory.
 *
 * <p>"Online" here means <b>entity-ticking</b> (simulation distance), not merely chunk-loaded.</p>
 *
 * <p>State, every 20 ticks per tracked village center:</p>
 * <pre>
 *   ONLINE   the center became entity-ticking, with its holder lines
 *   OFFLINE  the center stopped ticking
 *   AWAKE    entity-ticking while out of range
 *   STILL    still awake out of range, restated every 600 ticks
 *   INRANGE  a player came back within simulation distance
 *   NEW / GONE / OWNER  the claim set changed
 *   HOLD+ / HOLD~ / HOLD-  a hold on the chunk was taken, re-taken or handed over, or released
 * </pre>
 */
public final class VillageLoadTracker {

    private static final int POLL_TICKS = 20;
    /** A still-awake center is restated at most this often. */
    private static final int HEARTBEAT_TICKS = 600;
    /** Claim set is re-read this often. */
    private static final int CENTER_REFRESH_TICKS = 200;
    public static final int RENEW_GAP_TICKS = 120;

    private VillageLoadTracker() {}

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static volatile boolean recording = false;
    private static BufferedWriter writer;
    private static Path file;

    private static long startedGameTick;

    private static final class CenterTrack {
        /** Last known load state, so a change can be named rather than re-derived. */
        boolean online;
        /** When that state began. */
        long stateSinceTick;
        /** When this center first became anomalous, or -1. */
        long anomalySinceTick = -1L;
        /** Last time a {@code STILL} heartbeat was written, so a long anomaly does not spam. */
        long lastHeartbeatTick;
    }

    private static final Map<Long, CenterTrack> TRACKED = new HashMap<>();
    private static final Map<Long, BlockPos> CENTER_POS = new HashMap<>();
    /** Faction owning each tracked center; labels fall back to coordinates alone without one. */
    private static final Map<Long, String> CENTER_FACTION = new HashMap<>();
    private static long lastCenterRefreshTick = Long.MIN_VALUE;

    /** Tick of the last {@code HOLD~} line per chunk, cleared when its hold is released. */
    private static final Map<Long, Long> LAST_HANDOVER_LOG = new HashMap<>();

    /**
     * The handover shape last written per chunk, so a swap repeating between the same two callers is
     * counted instead of written every time.
     */
    private static final Map<Long, Osc> OSCILLATION = new HashMap<>();

    private static final class Osc {
        String pair = "";
        long loggedAt;
        int suppressed;
    }

    /** A same-shape handover is written again at most this often. */
    private static final long OSC_RESTATE_TICKS = 600L;

    private static long lastKnownTick;

    public static boolean isRecording() {
        return recording;
    }

    public static Path currentFile() {
        return file;
    }

    public static synchronized void start(ServerLevel level) {
        // Closes any earlier file, writing its stop line, before the maps are cleared for the new
        // run.
        stop();
        TRACKED.clear();
        CENTER_POS.clear();
        CENTER_FACTION.clear();
        LAST_HANDOVER_LOG.clear();
        OSCILLATION.clear();
        lastCenterRefreshTick = Long.MIN_VALUE;
        // Must be set before baseline(), because refreshCenters compares against it to suppress
        // NEW lines.
        startedGameTick = level.m_46467_();
        lastKnownTick = startedGameTick;

        try {
            MinecraftServer server = level.m_7654_();
            Path dir = server.m_129971_("village_recruits").toPath();
            Files.createDirectories(dir);
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            file = dir.resolve("village-load-" + stamp + ".txt");
            // With CREATE and APPEND, two starts within the same second write into one file rather
            // than overwriting it.
            writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            writer = null;
            file = null;
            System.out.println("[VR PROFILER] impossibile aprire il diario online/offline: " + e.getMessage());
            return;
        }
        // Set only after the file opened. On failure nothing is tracked and every callback returns
        // early.
        recording = true;

        writeRaw("========================================================");
        writeRaw(" VILLAGE RECRUITS - VILLAGE ONLINE/OFFLINE LOG");
        writeRaw(" started: " + LocalDateTime.now());
        writeRaw(" ONLINE = entity-ticking (simulation distance), not merely chunk-loaded.");
        writeRaw(" Lines: ONLINE / OFFLINE / STILL-ONLINE (awake out of range) / HOLD+ ~ -");
        writeRaw("========================================================");
        writeRaw("");

        baseline(level);
        flush();
    }

    public static synchronized void stop() {
        if (recording) {
            writeRaw("");
            // Elapsed time runs up to the last tick seen by tick() or any hold callback, not up to
            // the moment of stopping.
            writeRaw("[" + LocalTime.now().format(CLOCK) + "] --- logging stopped after "
                    + fmtTicks(lastKnownTick - startedGameTick) + " ---");
        }
        recording = false;
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException ignored) {}
            writer = null;
        }
    }

    public static synchronized void reset() {
        stop();
        TRACKED.clear();
        CENTER_POS.clear();
        CENTER_FACTION.clear();
        LAST_HANDOVER_LOG.clear();
    }

    /**
     * Probes each tracked center once every {@link #POLL_TICKS} ticks and logs state changes.
     */
    public static void tick(ServerLevel level) {
        if (!recording) return;
        long now = level.m_46467_();
        lastKnownTick = now;
        // Only ticks that are exact multiples of POLL_TICKS poll, so polls follow the level's tick
        // count, not the start tick.
        if (now % POLL_TICKS != 0L) return;

        refreshCenters(level, now);

        for (Map.Entry<Long, BlockPos> e : CENTER_POS.entrySet()) {
            long key = e.getKey();
            BlockPos center = e.getValue();
            CenterTrack t = TRACKED.get(key);
            if (t == null) continue;

            // A shallow probe runs every poll. The full probe is taken only when a line with
            // holder details is written.
            VillageLoadDiagnosis.CenterState c = VillageLoadDiagnosis.inspect(level, center, false);

            // On a flip, the anomaly checks below are skipped for this poll. Going offline clears
            // any anomaly without an INRANGE line.
            if (c.entityTicking != t.online) {
                // State flip - on coming online, publish every ticket holder.
                long forTicks = now - t.stateSinceTick;
                t.online = c.entityTicking;
                t.stateSinceTick = now;
                // Full probe, once, for this transition only.
                VillageLoadDiagnosis.CenterState deep = VillageLoadDiagnosis.inspect(level, center, true);
                if (c.entityTicking) {
                    event(now, "ONLINE ", key, VillageLoadDiagnosis.summary(deep)
                            + "  [was offline for " + fmtTicks(forTicks) + "]");
                    for (String line : VillageLoadDiagnosis.holderLines(deep)) detail(line);
                    // Coming online already out of range starts the anomaly here, so no separate
                    // AWAKE line follows.
                    if (deep.anomalous()) {
                        t.anomalySinceTick = now;
                        t.lastHeartbeatTick = now;
                    }
                } else {
                    event(now, "OFFLINE", key, VillageLoadDiagnosis.summary(deep)
                            + "  [was online for " + fmtTicks(forTicks) + "]");
                    t.anomalySinceTick = -1L;
                }
                flush();
                continue;
            }

            boolean anomalous = c.anomalous();
            if (anomalous && t.anomalySinceTick < 0L) {
                // Awake out of range. Full probe only here, never every second.
                t.anomalySinceTick = now;
                t.lastHeartbeatTick = now;
                VillageLoadDiagnosis.CenterState deep = VillageLoadDiagnosis.inspect(level, center, true);
                event(now, "AWAKE  ", key, "out of range but STILL ONLINE - " + VillageLoadDiagnosis.summary(deep));
                for (String line : VillageLoadDiagnosis.holderLines(deep)) detail(line);
                flush();
            } else if (anomalous && now - t.lastHeartbeatTick >= HEARTBEAT_TICKS) {
                t.lastHeartbeatTick = now;
                VillageLoadDiagnosis.CenterState deep = VillageLoadDiagnosis.inspect(level, center, true);
                event(now, "STILL  ", key, "awake out of range for " + fmtTicks(now - t.anomalySinceTick)
                        + " - " + VillageLoadDiagnosis.summary(deep));
                for (String line : VillageLoadDiagnosis.holderLines(deep)) detail(line);
                flush();
            } else if (!anomalous && t.anomalySinceTick >= 0L) {
                // Uses the shallow probe because no holder lines are written on return to range.
                event(now, "INRANGE", key, "player back within simulation distance after "
                        + fmtTicks(now - t.anomalySinceTick) + " awake out of range"
                        + " - " + VillageLoadDiagnosis.summary(c));
                t.anomalySinceTick = -1L;
                flush();
            }
        }
    }

    private static void refreshCenters(ServerLevel level, long now) {
        // The sentinel is tested explicitly because now minus Long.MIN_VALUE would overflow to a
        // negative number and block the first refresh. Otherwise the claim set is re-read at most
        // once per CENTER_REFRESH_TICKS, and only on polling ticks.
        if (lastCenterRefreshTick != Long.MIN_VALUE && now - lastCenterRefreshTick < CENTER_REFRESH_TICKS) {
            return;
        }
        lastCenterRefreshTick = now;
        Map<BlockPos, String> centers = VillageClaimIntegration.getAllCentersWithFactions(level);
        Map<Long, BlockPos> fresh = new HashMap<>();
        Map<Long, String> freshFactions = new HashMap<>();
        for (Map.Entry<BlockPos, String> e : centers.entrySet()) {
            // Entries are keyed by chunk, so two claimed centers in one chunk share one entry and
            // the later one in iteration wins.
            long key = new ChunkPos(e.getKey()).m_45588_();
            fresh.put(key, e.getKey());
            freshFactions.put(key, e.getValue());
        }

        for (Iterator<Map.Entry<Long, CenterTrack>> it = TRACKED.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, CenterTrack> e = it.next();
            if (!fresh.containsKey(e.getKey())) {
                // GONE is written before CENTER_FACTION is trimmed below, so the label still
                // carries the faction. Trimming first would log the center by coordinates alone.
                event(now, "GONE   ", e.getKey(), "center no longer claimed by any faction");
                it.remove();
            }
        }
        CENTER_POS.keySet().retainAll(fresh.keySet());
        CENTER_FACTION.keySet().retainAll(fresh.keySet());

        for (Map.Entry<Long, BlockPos> e : fresh.entrySet()) {
            long key = e.getKey();
            String faction = freshFactions.get(key);
            // put returns the previous owner, or null for a first sighting or a re-added center,
            // so those never produce an OWNER line.
            String prevFaction = CENTER_FACTION.put(key, faction);
            CENTER_POS.put(key, e.getValue());
            if (!TRACKED.containsKey(key)) {
                VillageLoadDiagnosis.CenterState c = VillageLoadDiagnosis.inspect(level, e.getValue(), false);
                CenterTrack t = new CenterTrack();
                t.online = c.entityTicking;
                t.stateSinceTick = now;
                t.lastHeartbeatTick = now;
                t.anomalySinceTick = c.anomalous() ? now : -1L;
                TRACKED.put(key, t);
                // baseline() refreshes at exactly startedGameTick, so the centers found at start
                // get no NEW line. Later refreshes always have a larger tick.
                if (now > startedGameTick) {
                    // Baseline covers the start; anything found later is still worth naming.
                    event(now, "NEW    ", key, "center now tracked - " + VillageLoadDiagnosis.summary(c));
                }
            } else if (prevFaction != null && !prevFaction.equals(faction)) {
                event(now, "OWNER  ", key, "claim changed owner: " + prevFaction + " -> " + faction);
            }
        }
        flush();
    }

    private static void baseline(ServerLevel level) {
        long now = level.m_46467_();
        refreshCenters(level, now);
        // After refreshCenters, TRACKED and CENTER_POS hold the same keys, so this count matches
        // the lines below.
        writeRaw("BASELINE at start (" + TRACKED.size() + " village center(s)):");
        // TreeMap orders lines by the label text, so order is lexicographic, not numeric by
        // coordinate.
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<Long, BlockPos> e : CENTER_POS.entrySet()) {
            VillageLoadDiagnosis.CenterState c = VillageLoadDiagnosis.inspect(level, e.getValue(), true);
            StringBuilder sb = new StringBuilder("    " + label(e.getKey()) + "  " + VillageLoadDiagnosis.summary(c));
            if (c.anomalous()) {
                for (String line : VillageLoadDiagnosis.holderLines(c)) sb.append("\n        -> ").append(line);
            }
            sorted.put(label(e.getKey()), sb.toString());
        }
        for (String line : sorted.values()) writeRaw(line);
        writeRaw("");
    }

    public static void onHoldAcquired(ServerLevel level, ChunkPos chunk, String reason, long durationTicks) {
        if (!recording) return;
        long now = level.m_46467_();
        lastKnownTick = now;
        event(now, "HOLD+  ", chunk.m_45588_(), "taken by " + safe(reason) + " for " + fmtTicks(durationTicks));
        flush();
    }

    /**
     * Logs a hold being re-taken or handed over. A repeat of the same handover shape within
     * {@link #OSC_RESTATE_TICKS} of the last line is only counted; the count is written with the next
     * line for that chunk, or when the hold is released.
     */
    public static void onHoldRenewed(ServerLevel level, ChunkPos chunk, String reason, String previousReason,
            long heldForTicks, long sinceLastRenewTicks) {
        if (!recording) return;
        long now = level.m_46467_();
        lastKnownTick = now;
        Long lastLog = LAST_HANDOVER_LOG.get(chunk.m_45588_());
        // At most one handover line per chunk per 20 ticks.
        if (lastLog != null && now - lastLog < 20L) return;
        String pair = oscillationKey(previousReason, reason);
        Osc osc = OSCILLATION.get(chunk.m_45588_());
        // A repeat of the same shape within OSC_RESTATE_TICKS is only counted. Repeats dropped by
        // the 20-tick gate above are not counted at all.
        if (osc != null && osc.pair.equals(pair) && now - osc.loggedAt < OSC_RESTATE_TICKS) {
            osc.suppressed++;
            return;
        }
        // The count carries over only when the shape is unchanged. Writing a different shape
        // replaces the Osc, and its count is not written.
        int repeats = (osc != null && osc.pair.equals(pair)) ? osc.suppressed : 0;
        Osc fresh = new Osc();
        fresh.pair = pair;
        fresh.loggedAt = now;
        OSCILLATION.put(chunk.m_45588_(), fresh);
        LAST_HANDOVER_LOG.put(chunk.m_45588_(), now);
        String who;
        // Null reasons compare as "unknown holder", so two nulls count as a re-take.
        if (safe(reason).equals(safe(previousReason))) {
            who = "re-taken by " + safe(reason) + " after " + fmtTicks(sinceLastRenewTicks) + " of silence";
        } else {
            who = "handed over: " + safe(previousReason) + " -> " + safe(reason);
        }
        if (repeats > 0) {
            who += "  (and " + repeats
                    + " more of the same swap since the last line - two callers are trading this hold, so it never expires)";
        }
        event(now, "HOLD~  ", chunk.m_45588_(), who + "  [held for " + fmtTicks(heldForTicks) + "]");
        flush();
    }

    /** Replaces numbers with '#' so two villages of the same two-caller pair fold into one shape. */
    private static String oscillationKey(String a, String b) {
        String na = safe(a).replaceAll("\\d+", "#");
        String nb = safe(b).replaceAll("\\d+", "#");
        // Sorting the two halves makes A->B and B->A the same shape. For example "b22" and "a1"
        // both give "a#|b#".
        return na.compareTo(nb) <= 0 ? na + "|" + nb : nb + "|" + na;
    }

    public static void onHoldReleased(ServerLevel level, ChunkPos chunk, String reason, long heldForTicks) {
        if (!recording) return;
        long now = level.m_46467_();
        lastKnownTick = now;
        // Releasing clears both handover records, so the next handover on this chunk starts fresh.
        LAST_HANDOVER_LOG.remove(chunk.m_45588_());
        Osc ending = OSCILLATION.remove(chunk.m_45588_());
        // Without this line, swaps counted since the last HOLD~ would never appear in the file.
        if (ending != null && ending.suppressed > 0) {
            // Write down the swaps that were only counted.
            event(now, "HOLD~  ", chunk.m_45588_(),
                    "(" + ending.suppressed + " more of the same swap before it was released)");
        }
        event(now, "HOLD-  ", chunk.m_45588_(),
                "released (was " + safe(reason) + ", held for " + fmtTicks(heldForTicks) + ")");
        flush();
    }

    private static String safe(String s) {
        return s == null ? "unknown holder" : s;
    }

    private static void event(long tick, String kind, long chunkKey, String text) {
        writeRaw("[" + LocalTime.now().format(CLOCK) + " t" + tick + "] " + kind + " " + label(chunkKey) + "  " + text);
    }

    private static void detail(String text) {
        writeRaw("        -> " + text);
    }

    private static String label(long chunkKey) {
        ChunkPos cp = new ChunkPos(chunkKey);
        String faction = CENTER_FACTION.get(chunkKey);
        // Each chunk coordinate times 16 plus 8 gives the middle block of the chunk. For example,
        // 3 gives 56 and -2 gives -24.
        String where = "[" + (cp.f_45578_ * 16 + 8) + ", " + (cp.f_45579_ * 16 + 8) + "]";
        return faction == null ? where : faction + " " + where;
    }

    private static synchronized void writeRaw(String line) {
        // Reads the field once, so a concurrent stop or error cannot null it between the check and
        // the write.
        BufferedWriter w = writer;
        if (w == null) return;
        try {
            w.write(line);
            w.newLine();
        } catch (IOException e) {
            // Disk error: stop recording rather than fail again on every line.
            recording = false;
            try { w.close(); } catch (IOException ignored) {}
            writer = null;
            System.out.println("[VR PROFILER] diario online/offline chiuso per errore di scrittura: " + e.getMessage());
        }
    }

    private static synchronized void flush() {
        BufferedWriter w = writer;
        if (w == null) return;
        try {
            w.flush();
        } catch (IOException ignored) {}
    }

    private static String fmtTicks(long ticks) {
        // A negative span, for example after the tick count moved backwards, is shown as 0s.
        if (ticks < 0) ticks = 0;
        // Assumes 20 ticks per second. 1300 ticks gives 65 s, shown as "1m5s". 80000 ticks gives
        // 4000 s, shown as "1h6m".
        long seconds = ticks / 20;
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m" + (seconds % 60) + "s";
        return (seconds / 3600) + "h" + ((seconds % 3600) / 60) + "m";
    }

    public static List<String> summaryLines() {
        List<String> out = new ArrayList<>();
        // file stays set after stop or reset, so a closed run still reports its path. It is null
        // only before any start or after a failed open.
        if (file == null) {
            out.add("    village online/offline log: not written (could not open file)");
            return out;
        }
        out.add("    village online/offline log: " + (recording ? "RECORDING" : "closed") + " -> " + file);
        out.add("    tracked village centers: " + TRACKED.size());
        return out;
    }
}
