package com.example.villagerecruits.rally;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side executor for the player rally command.
 *
 * <p>The command scans once and stages an asynchronous move: every {@code RALLY_BATCH_INTERVAL_TICKS}
 * the tick teleports up to {@code RALLY_RECRUITS_PER_BATCH} queued recruits to the rally point, so the
 * per-tick cost stays bounded. Recruits that have been hurt recently are never moved.
 */
public final class RecruitRallyManager {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private RecruitRallyManager() {}

    /** How far apart staged recruits are spread around the rally point, in blocks. */
    private static final double SPREAD = 4.0;

    /** One in-flight rally for a single player. */
    private static final class Rally {
        final ResourceKey<Level> dimension;
        final Vec3 target;
        final BlockPos anchor;
        final Deque<UUID> queue;
        int placed;   // spots handed out, so batches land in different slots
        int moved;
        int dropped;  // dead, hurt or lost between the scan and their batch

        Rally(ResourceKey<Level> dimension,
              Vec3 target, List<UUID> members) {
            this.dimension = dimension;
            this.target = target;
            this.anchor = BlockPos.m_274446_(target);
            this.queue = new ArrayDeque<>(members);
        }
    }

    /** Active rallies, keyed by the commanding player. At most one per player. */
    private static final Map<UUID, Rally> ACTIVE = new HashMap<>();

    /** Game-time cooldown deadline per player. */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    /** Clears all rally state. */
    public static void reset() {
        // Drops in-flight rallies without any message to their players.
        ACTIVE.clear();
        COOLDOWN.clear();
    }

    /**
     * Accepts a rally command from {@code sp} for the selected {@code groups}. Scans once, builds a
     * batch queue and reports how many recruits were found.
     */
    public static void request(ServerPlayer sp, Set<UUID> groups) {
        if (sp == null) return;
        if (!VRConfig.COMMON.RALLY_ENABLED.get()) {
            feedback(sp, "The rally command is disabled on this server.");
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        UUID owner = sp.m_20148_();
        long now = level.m_46467_();

        // Only one rally per player, so a new command is refused until the queue is empty.
        Rally running = ACTIVE.get(owner);
        if (running != null) {
            feedback(sp, "Your troops are still on their way (" + running.queue.size() + " left).");
            return;
        }
        Long until = COOLDOWN.get(owner);
        if (until != null && now < until) {
            // Converts ticks to seconds at 20 per second and adds 1, so any remainder shows at
            // least 1s. For example, 25 ticks left shows "2s".
            feedback(sp, "Rally is on cooldown for another " + ((until - now) / 20L + 1) + "s.");
            return;
        }
        if (groups == null || groups.isEmpty()) {
            feedback(sp, "Select at least one group first.");
            return;
        }

        // The search radius never drops below 16 blocks, whatever the config says.
        int radius = Math.max(16, VRConfig.COMMON.RALLY_SEARCH_RADIUS.get());
        int window = VRConfig.COMMON.RALLY_DAMAGE_WINDOW_TICKS.get();
        List<AbstractRecruitEntity> found = level.m_6443_(AbstractRecruitEntity.class,
                sp.m_20191_().m_82400_(radius),
                r -> eligible(r, owner, groups) && !RecruitCombatActivity.recentlyHurt(r, now, window));
        if (found.isEmpty()) {
            feedback(sp, "No undamaged recruits of the selected group(s) are nearby.");
            return;
        }
        // Farthest first.
        found.sort((a, b) -> Double.compare(b.m_20280_(sp), a.m_20280_(sp)));
        List<UUID> ids = new ArrayList<>(found.size());
        for (AbstractRecruitEntity r : found) ids.add(r.m_20148_());
        // The target is the player's position at command time. Moving afterwards does not change
        // where recruits land.
        ACTIVE.put(owner, new Rally(level.m_46472_(), sp.m_20182_(), ids));
        feedback(sp, "Rallying " + ids.size() + " recruit(s) to your position.");
    }

    /** True when {@code r} is one of {@code owner}'s recruits that is allowed to respond at all. */
    private static boolean commandable(AbstractRecruitEntity r, UUID owner) {
        return r != null && r.m_6084_()
                && !r.m_20159_() && !r.m_20160_()
                && r.isEffectedByCommand(owner);
    }

    private static boolean eligible(AbstractRecruitEntity r, UUID owner, Set<UUID> groups) {
        if (!commandable(r, owner)) return false;
        UUID g = r.getGroup();
        return g != null && groups.contains(g);
    }

    /**
     * Advances every active rally in this level by one batch, once per batch interval.
     */
    public static void tick(ServerLevel level) {
        if (ACTIVE.isEmpty()) return;
        int interval = Math.max(1, VRConfig.COMMON.RALLY_BATCH_INTERVAL_TICKS.get());
        // Batches run only on game ticks that are a multiple of the interval; for example, with an
        // interval of 10 that is ticks 0, 10, 20 and so on. The interval is floored at 1, so the
        // modulo never divides by zero.
        if (level.m_46467_() % interval != 0L) return;
        int perBatch = Math.max(1, VRConfig.COMMON.RALLY_RECRUITS_PER_BATCH.get());
        int window = VRConfig.COMMON.RALLY_DAMAGE_WINDOW_TICKS.get();
        long now = level.m_46467_();

        // Iterates over a copy because finished or abandoned rallies are removed inside the loop.
        for (UUID owner : new ArrayList<>(ACTIVE.keySet())) {
            Rally rally = ACTIVE.get(owner);
            // Each level's tick advances only the rallies started in that dimension. The rest wait
            // for their own level.
            if (rally == null || rally.dimension != level.m_46472_()) continue;
            ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
            if (sp == null || sp.m_9236_() != level) {
                // Commander offline or changed dimension: drop the rally, do not warp anyone.
                ACTIVE.remove(owner);
                continue;
            }

            int done = 0;
            int scanned = 0;
            // Caps polls at eight times the batch size, so a queue full of dropped entries cannot
            // stall a tick. For example, a batch of 5 polls at most 40 entries.
            while (done < perBatch && scanned < perBatch * 8 && !rally.queue.isEmpty()) {
                scanned++;
                UUID id = rally.queue.poll();
                // A lookup by UUID finds only entities loaded in this level; anything else counts
                // as dropped.
                if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) { rally.dropped++; continue; }
                if (!commandable(r, owner)) { rally.dropped++; continue; }
                if (RecruitCombatActivity.recentlyHurt(r, now, window)) { rally.dropped++; continue; }
                move(level, r, rally, sp);
                rally.moved++;
                done++;
            }
            // The rally finishes and the cooldown starts only once every queued id has been taken,
            // moved or dropped.
            if (rally.queue.isEmpty()) {
                finish(sp, rally, now);
                ACTIVE.remove(owner);
            }
        }
    }

    /** Teleports one recruit to a fresh spot near the rally point and re-arms its hold order. */
    private static void move(ServerLevel level, AbstractRecruitEntity r, Rally rally, ServerPlayer sp) {
        // The pre-increment gives each recruit a distinct slot index, starting at 1 and continuing
        // across batches.
        BlockPos spot = VRSpawn.partySpot(level, rally.anchor, ++rally.placed, SPREAD);
        // If no slot is found, the recruit lands on the anchor block itself.
        if (spot == null) spot = rally.anchor;
        VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);

        // A recruit that was holding or moving to a position now holds at the rally point.
        boolean wasHolding = r.getShouldHoldPos() || r.getShouldMovePos();
        if (wasHolding) {
            r.clearMovePos();
            r.setHoldPos(rally.target);
            r.setFollowState(3);
            // The recruit takes the commander's current yaw.
            r.ownerRot = sp.m_146908_();
        }
        // Teleported recruits are no longer in formation.
        r.isInFormation = false;
        r.holdFormation = false;
    }

    /** Posts the completion message and arms the per-player cooldown. */
    private static void finish(ServerPlayer sp, Rally rally, long now) {
        // Prunes expired deadlines so the map does not grow with every player who ever rallied.
        COOLDOWN.values().removeIf(t -> t <= now);
        int cd = VRConfig.COMMON.RALLY_COOLDOWN_TICKS.get();
        // A cooldown of zero or less means no deadline is stored.
        if (cd > 0) COOLDOWN.put(sp.m_20148_(), now + cd);
        feedback(sp, "Rally complete: " + rally.moved + " recruit(s) arrived"
                + (rally.dropped > 0 ? ", " + rally.dropped + " stayed behind (hurt, lost or out of reach)." : "."));
    }

    private static void feedback(ServerPlayer sp, String text) {
        sp.m_213846_(Component.m_237113_("[Village Recruits] " + text));
    }
}
