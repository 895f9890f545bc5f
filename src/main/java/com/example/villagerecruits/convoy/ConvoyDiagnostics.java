/*
 * Records convoy courier samples and event notes into a buffered text file under the server's
 * village_recruits directory. start opens a fresh timestamped file and sets watching, and stop or
 * reset flushes the buffer and clears both. sample and note return at once unless watching;
 * otherwise they format one line and append it to a shared buffer. The buffer is written out every
 * forty lines. The buffer and its counter change only inside synchronized methods, while watching
 * and file are volatile so the unsynchronized early checks see their latest values.
 */
package com.example.villagerecruits.convoy;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

/**
 * An opt-in file log of where convoy couriers are actually walking.
 *
 * <p>Off by default: when nothing is watching, sampling and notes return after a
 * single boolean test. The output goes to one file in the server directory.
 */
public final class ConvoyDiagnostics {

    private ConvoyDiagnostics() {}

    /**
     * Read without the class lock by isWatching, sample and note, hence volatile.
     */
    private static volatile boolean watching = false;
    private static volatile Path file = null;

    /** Buffered rather than written per sample. */
    private static final StringBuilder PENDING = new StringBuilder();
    /**
     * Counted per append call, so samples and notes both count towards the forty.
     */
    private static final int FLUSH_EVERY = 40;
    private static int pendingLines = 0;

    public static boolean isWatching() { return watching; }

    public static Path currentFile() { return file; }

    /**
     * Opens a new log file. Returns the file, or null if it could not be created -
     * in which case nothing is watching.
     */
    public static synchronized Path start(MinecraftServer server) {
        // Stopping first flushes lines buffered for an earlier file into that file, not into the
        // new one.
        stop();
        try {
            Path dir = server.m_129971_("village_recruits").toPath();
            java.nio.file.Files.createDirectories(dir);
            // The stamp has one-second resolution, so two starts within the same second resolve to
            // the same name; CREATE with APPEND then adds a second header to that file instead of
            // failing.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Path f = dir.resolve("convoy-" + stamp + ".txt");
            java.nio.file.Files.writeString(f, header(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Assigned only after the header write succeeds, so a failure anywhere above leaves
            // nothing watching.
            file = f;
            watching = true;
            return f;
        } catch (Exception e) {
            // stop has already closed any earlier file, so after a failure no file is open at all.
            file = null;
            watching = false;
            return null;
        }
    }

    /** Flushes what remains, closes the log and returns the file it wrote to. */
    public static synchronized Path stop() {
        Path f = file;
        // stop keeps the buffer when there is no file, so anything left over stays until reset
        // clears it.
        if (f != null) flush();
        watching = false;
        file = null;
        return f;
    }

    private static String header() {
        return "Village Recruits - convoy movement log\n"
                + "started " + LocalDateTime.now() + "\n"
                + "\n"
                + "One line per convoy per manager pass (about one second).\n"
                + "\n"
                + "  convoy   the convoy's id, shortened - one journey per id\n"
                + "  at       where the courier is\n"
                + "  leg      what it was told to walk to, and how far that is\n"
                + "  dest     the destination, and how far that is\n"
                + "  move     whether we have an ORDER standing (off = the goal cleared it)\n"
                + "  goalRuns whether RecruitMoveToPosGoal can actually tick. WARNING not the same\n"
                + "           question as 'move': its canUse is getShouldMovePos && !needsToGetFood\n"
                + "           && !getShouldMount, so with either gate set the order stands and the\n"
                + "           goal never runs, and a lower-priority goal takes the navigation\n"
                + "  path     whether navigation currently holds a path, and where that path ENDS\n"
                + "           WARNING a path that ends far from the leg is a PARTIAL path: the\n"
                + "           pathfinder could not reach and returned its best effort, which is why\n"
                + "           'path=yes' can accompany a courier going nowhere\n"
                + "  hold     a hold position, if any. WARNING RecruitHoldPosGoal is priority 3\n"
                + "           with Flag.MOVE - the SAME as the movement goal - so a hold does not\n"
                + "           block the order, it CONTENDS with it, and the two trade the flag\n"
                + "  stalls   how many times no ground was gained towards the destination\n"
                + "  state    the convoy's own state\n"
                + "\n"
                + "-----------------------------------------------------------------------------\n";
    }

    /**
     * Records a sample for {@code c} as carried by {@code courier}. The position is
     * read at the moment of sampling.
     */
    public static void sample(ServerLevel level, Convoy c, AbstractRecruitEntity courier) {
        if (!watching) return;
        try {
            // The position is taken once and reused for every distance below, so all distances on
            // the line agree.
            BlockPos here = courier.m_20183_();

            String pathInfo = "?";
            try {
                PathNavigation nav = courier.m_21573_();
                net.minecraft.world.level.pathfinder.Path p = nav == null ? null : nav.m_26570_();
                // An idle navigation with no path is logged as "no", which is different from a
                // path that fails to reach its target.
                if (p == null) {
                    pathInfo = "no";
                } else {
                    // The end position and node count are printed, and the boolean chooses between
                    // "reaches" and "PARTIAL", as the header's path column explains.
                    BlockPos end = p.m_77406_();
                    pathInfo = "yes end=" + end.m_123341_() + "," + end.m_123342_() + "," + end.m_123343_()
                            + " (" + (int) Math.sqrt(here.m_123331_(end)) + " away)"
                            + " nodes=" + p.m_77398_()
                            + (p.m_77403_() ? " reaches" : " PARTIAL");
                }
            } catch (Throwable t) {
                // A navigation read that throws spoils only this field, not the whole sample line.
                pathInfo = "unreadable";
            }

            // Distances are truncated to whole blocks: a squared distance of 150 gives a square
            // root of about 12.2, printed as 12.
            String leg = c.leg == null ? "none"
                    : c.leg.m_123341_() + "," + c.leg.m_123342_() + "," + c.leg.m_123343_()
                    + " (" + (int) Math.sqrt(here.m_123331_(c.leg)) + ")";

            // Whether the move goal can actually run, given its food and mount gates.
            String gates;
            try {
                boolean food = courier.needsToGetFood();
                boolean mount = courier.getShouldMount();
                // Mirrors the movement goal's canUse condition described in the header, so a
                // standing order blocked by food or mounting shows up as goalRuns=false.
                boolean runnable = courier.getShouldMovePos() && !food && !mount;
                gates = "goalRuns=" + runnable
                        + (food ? " BLOCKED:needsFood" : "")
                        + (mount ? " BLOCKED:shouldMount" : "")
                        + " hasFood=" + courier.hasFoodInInv()
                        + " protect=" + courier.getShouldProtect()
                        + " hold=" + (courier.getShouldHoldPos() ? String.valueOf(courier.getHoldPos()) : "none");
            } catch (Throwable t) {
                gates = "gates=unreadable";
            }

            StringBuilder line = new StringBuilder(220);
            line.append("convoy=").append(shortId(c.id));
            line.append(" at=").append(here.m_123341_()).append(',').append(here.m_123342_()).append(',').append(here.m_123343_());
            line.append(" leg=").append(leg);
            // Unlike at, dest prints only x and z, plus the truncated distance.
            line.append(" dest=").append(c.destination == null ? "none"
                    : c.destination.m_123341_() + "," + c.destination.m_123343_()
                    + " (" + (int) Math.sqrt(here.m_123331_(c.destination)) + ")");
            line.append(" move=").append(courier.getShouldMovePos() ? "on" : "off");
            line.append(' ').append(gates);
            line.append(" path=").append(pathInfo);
            line.append(" stalls=").append(c.legTries);
            line.append(" state=").append(c.state);
            line.append('\n');

            append(line.toString());
        } catch (Throwable ignored) {}
    }

    /** Logs an event line that a later sample would not show. */
    public static void note(String text) {
        if (!watching) return;
        append("-- " + text + "\n");
    }

    private static synchronized void append(String text) {
        PENDING.append(text);
        // A note whose text holds several newlines still counts as one line here.
        if (++pendingLines >= FLUSH_EVERY) flush();
    }

    private static synchronized void flush() {
        // With nothing buffered, or no file open, this returns without clearing anything.
        if (PENDING.isEmpty() || file == null) return;
        try {
            java.nio.file.Files.writeString(file, PENDING.toString(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
        // The buffer is cleared even when the write failed, so those lines are dropped rather than
        // retried.
        PENDING.setLength(0);
        pendingLines = 0;
    }

    private static String shortId(UUID id) {
        String s = id.toString();
        // The first eight characters of the UUID string, which are its first dash-separated group.
        return s.substring(0, 8);
    }

    /** Flushes to the open file if any, stops watching and clears the buffer. */
    public static synchronized void reset() {
        // Unlike stop, reset also discards whatever is buffered when no file is open.
        if (file != null) flush();
        watching = false;
        file = null;
        PENDING.setLength(0);
        pendingLines = 0;
    }
}
