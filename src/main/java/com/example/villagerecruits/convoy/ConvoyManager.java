package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Runs the convoy system once every {@link #INTERVAL_TICKS} ticks.
 *
 * A travelling convoy whose position is loaded is walked physically by its
 * party, one short leg at a time. When its position is not loaded the party is
 * despawned and the convoy advances along a straight line by its clock alone.
 * On arrival the cargo is handed to the receiving faction through
 * {@link ConvoyCargo}; a convoy that is intercepted gives its cargo to the taker.
 */
public final class ConvoyManager {
    private ConvoyManager(){}

    public static final int INTERVAL_TICKS = 20;
    /**
     * Ten 20-tick passes.
     */
    private static final long LINGER_TICKS = 200L;

    // Escorts farther than this from the courier are sent after it.
    private static final double CATCH_UP_DISTANCE = 28.0;
    // A convoy this close to its destination has arrived.
    private static final double ARRIVE_RADIUS = 16.0;

    // A convoy past its deadline still counts as arrived within this distance of
    // its destination.
    private static final double NEAR_ENOUGH = 64.0;

    // Players within this distance keep the convoy's chunks held.
    private static final double WATCH_RADIUS = 192.0;

    // Within this distance of the destination a pack that stops making progress
    // is moved onto the destination.
    private static final double STALL_NEAR = 48.0;

    // Movement smaller than this counts as no progress.
    private static final double STALL_SLACK = 3.0;

    /**
     * Ten 20-tick passes.
     */
    private static final long STALL_TICKS = 200L;

    // Weights applied to equipment and to materials when shipping to an ally.
    private static final double WAR_MATERIAL_WEIGHT = 4.0;
    private static final double MATERIAL_WEIGHT_AT_WAR = 0.5;

    // Ticks after its last fight that a party member still counts as fighting.
    private static final int COMBAT_MEMORY = 100;

    // Horizontal length of one leg handed to the courier.
    private static final int LEG_LENGTH = 12;

    // How close to the end of its leg the courier has to be before it gets the
    // next one.
    private static final int LEG_REACHED = 5;

    // The most a leg's ground spot may differ in height from where the leg starts.
    private static final int LEG_MAX_CLIMB = 2;

    // Time without getting closer to the destination before the courier is given
    // a fresh leg.
    private static final long STUCK_TICKS = 100L;
    private static final int MAX_LEG_TRIES = 4;

    // Bounds on the share of a surplus that one convoy may carry.
    private static final double SHARE_MAX = 0.85;
    private static final double SHARE_PER_STEP = 0.05;

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.CONVOY_ENABLED.get()) return;
        ConvoyData.ensureLoaded(level);
        long now = level.m_46467_();

        healLegacyConvoys(level, now);
        ConvoyRaids.sweepExpired(level, now, VRConfig.COMMON.CONVOY_RAIDER_LIFETIME_TICKS.get());
        advanceAll(level, now);
        maybeDispatch(level, now);
    }

    /**
     * Clears convoys that could not be a real journey: no route, no cargo, a
     * route shorter than the dispatch minimum, or one already past its deadline.
     * Their goods go back to the sender. Runs once per load.
     */
    private static void healLegacyConvoys(ServerLevel level, long now) {
        if (ConvoyData.legacyChecked) return;
        // The flag is set before the loop, so the check runs once per load even if the loop fails
        // part-way.
        ConvoyData.legacyChecked = true;

        double minSq = minJourneySq();

        for (Convoy c : new ArrayList<>(ConvoyData.ACTIVE)) {
            if (!c.travelling()) continue;
            boolean noRoute = c.origin == null || c.destination == null
                    || c.cargo.isEmpty()
                    || c.origin.m_123331_(c.destination) < minSq;
            boolean expired = c.etaTicks <= 0 || now >= c.deadline;
            if (!noRoute && !expired) continue;

            VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
            if (owner != null) ConvoyCargo.deliver(level, owner, c.cargo);
            c.cargo.clear();
            c.state = Convoy.State.LOST;
            // A forget time of now lets the next pass of advanceAll remove the convoy.
            c.forgetAt = now;
            ConvoyParty.scatter(level, c);
            ConvoyRaids.cullFor(level, c);
        }
        ConvoyData.markDirty(level);
    }

    private static void advanceAll(ServerLevel level, long now) {
        List<Convoy> done = new ArrayList<>();
        for (Convoy c : new ArrayList<>(ConvoyData.ACTIVE)) {
            if (!c.travelling()) {
                // A resolved convoy is kept until its forget time, then removed.
                if (now >= c.forgetAt) {
                    ConvoyParty.despawn(level, c);
                    done.add(c);
                }
                continue;
            }

            // A settled convoy is skipped for the rest of this pass. Its forget time is now, so it
            // is removed on the next pass.
            if (settleIfBroken(level, c, now)) continue;

            // A convoy older than the configured maximum is given up and its cargo
            // returned to the sender.
            long maxAge = VRConfig.COMMON.CONVOY_MAX_AGE_TICKS.get();
            // A maximum age of 0 or less disables this check.
            if (maxAge > 0 && now - c.startedAt >= maxAge) {
                VillageFaction back = VillageFactionManager.getFaction(c.ownerFactionId);
                if (back != null) ConvoyCargo.deliver(level, back, c.cargo);
                c.cargo.clear();
                c.state = Convoy.State.LOST;
                c.forgetAt = now + LINGER_TICKS;
                ConvoyParty.scatter(level, c);
                ConvoyRaids.cullFor(level, c);
                ConvoyContracts.onConvoyLost(level, c);
                ConvoyData.markDirty(level);
                continue;
            }

            // Each interval spent fighting adds 20 ticks, pushing this check back by the same
            // amount.
            if (now >= c.deadline + c.fightingTicks) {
                // Late: still an arrival if the convoy is close to its destination,
                // otherwise it is lost.
                if (c.pos.m_123331_(c.destination) <= NEAR_ENOUGH * NEAR_ENOUGH) {
                    arrive(level, c);
                } else {
                    lose(level, c, null, "the convoy never arrived");
                }
                continue;
            }

            boolean watched = playerNear(level, c.pos);
            if (watched) {
                // The hold lasts 80 ticks and is renewed every 20-tick pass, so it does not lapse
                // while a player stays near.
                VillageChunkLoader.hold(level, c.pos, 80, "convoy: watched");
            }

            boolean visible = level.m_143340_(c.pos);
            if (visible) {
                walkPhysically(level, c, now);
            } else {
                // Not loaded: despawn the party and advance along the straight
                // line by the clock.
                ConvoyParty.despawn(level, c);
                c.abstractTicks += INTERVAL_TICKS;
                c.pos = c.lineAt(c.clockFraction());
            }

            // Checked after the position update, so a convoy that moves into range arrives in the
            // same pass.
            if (c.pos.m_123331_(c.destination) <= ARRIVE_RADIUS * ARRIVE_RADIUS) {
                arrive(level, c);
                continue;
            }

            ConvoyRaids.maybeAmbush(level, c, now, visible);
        }
        // Finished convoys are collected and removed after the loop, so ACTIVE is not changed
        // while it is being walked.
        if (!done.isEmpty()) {
            ConvoyData.ACTIVE.removeAll(done);
            ConvoyData.markDirty(level);
        }
    }

    // The physical path: makes sure the party exists, keeps it moving toward the
    // destination and keeps the escorts with the courier.
    private static void walkPhysically(ServerLevel level, Convoy c, long now) {
        VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
        if (owner == null) {
            lose(level, c, null, "the convoy's faction is gone");
            return;
        }
        if (!ConvoyParty.spawn(level, c, owner)) {
            // Could not be placed this tick; advance on the abstract line instead.
            c.abstractTicks += INTERVAL_TICKS;
            c.pos = c.lineAt(c.progress());
            return;
        }

        Entity courier = ConvoyParty.live(level, c.courierId);
        if (courier == null) {
            lose(level, c, null, "the courier was killed");
            return;
        }

        BlockPos where = courier.m_20183_();
        // A buried courier brings the whole party up to the surface next to it.
        if (VRSpawn.isBuried(level, where)) {
            BlockPos up = VRSpawn.deploySpotAround(level, where, 0.0, 0.0);
            if (up != null && !up.equals(where)) {
                for (UUID id : c.allMembers()) {
                    Entity m = ConvoyParty.live(level, id);
                    if (m == null) continue;
                    BlockPos spot = VRSpawn.deploySpotAround(level, up, 2.0,
                            level.f_46441_.m_188500_() * Math.PI * 2.0);
                    if (spot == null) continue;
                    VRTeleport.hardTeleport(level, m, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                }
                // Re-read rather than reusing `where`, because the courier moved.
                where = courier.m_20183_();
                ConvoyDiagnostics.note("surfaced " + c.id.toString().substring(0, 8)
                        + " from " + up.m_123341_() + "," + where.m_123342_() + "," + up.m_123343_());
            }
        }
        c.pos = where;

        // Time spent fighting pushes the deadline back.
        if (inCombat(level, c, now)) c.fightingTicks += INTERVAL_TICKS;

        rescueIfStalled(level, c, courier, now);

        // Keep the abstract clock in step with the physical progress.
        c.abstractTicks = (int) Math.round(c.progress() * c.etaTicks);

        if (c.escortPlayer != null && courier instanceof LivingEntity lead) {
            // The effect lasts 60 ticks and is reapplied every 20-tick pass, so it stays on while
            // a player escorts.
            lead.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 60, 0, false, false, true));
        }

        VillageChunkLoader.hold(level, c.pos, 80, "convoy: on the road");

        if (courier instanceof AbstractRecruitEntity cr) {
            // A courier with a hold position would not travel, so it is cleared.
            BlockPos here = courier.m_20183_();
            if (cr.getShouldHoldPos() || cr.getHoldPos() != null) {
                ConvoyParty.freeCourierMovement(cr);
                ConvoyDiagnostics.note("cleared a hold position on courier of "
                        + c.id.toString().substring(0, 8));
            }
            boolean stalled = false;
            // Progress is measured as whole-block distance to the destination. Only a drop of more
            // than STALL_SLACK (3) counts as gaining ground, so small wobbles near a wall still
            // count as stuck.
            int destDist = (int) Math.sqrt(here.m_123331_(c.destination));
            if (c.stuckAt == null || destDist < c.stuckDestDist - STALL_SLACK) {
                // Gaining ground toward the destination.
                c.stuckAt = here;
                c.stuckDestDist = destDist;
                c.stuckSince = now;
                c.legTries = 0;
            } else if (now - c.stuckSince >= STUCK_TICKS) {
                stalled = true;
                // Each stall adds a leg try, but the count never goes past MAX_LEG_TRIES. Gaining
                // ground resets it to 0.
                c.legTries = Math.min(c.legTries + 1, MAX_LEG_TRIES);
                c.stuckAt = here;
                c.stuckDestDist = destDist;
                c.stuckSince = now;
            }

            // A courier that no longer has a move target counts as having finished its leg.
            // Otherwise it must be within 5 blocks horizontally of the leg's end.
            boolean arrived = !cr.getShouldMovePos()
                    || horizontalDistSq(here, c.leg == null ? here : c.leg) <= 5 * 5;
            if (c.leg == null || arrived || stalled) {
                c.leg = legTarget(level, here, c.destination);
                cr.setMovePos(c.leg);
                cr.setShouldMovePos(true);
            }
            ConvoyDiagnostics.sample(level, c, cr);
        }

        double catchUpSq = CATCH_UP_DISTANCE * CATCH_UP_DISTANCE;
        double rescue = VRConfig.COMMON.CONVOY_GUARD_RESCUE_DISTANCE.get();
        double rescueSq = rescue * rescue;
        for (UUID id : c.escortIds) {
            Entity e = ConvoyParty.live(level, id);
            if (!(e instanceof AbstractRecruitEntity r)) continue;

            // A guard this far from the courier is teleported next to it.
            if (rescueSq > 0 && e.m_20280_(courier) > rescueSq) {
                BlockPos to = VRSpawn.deploySpotAround(level, courier.m_20183_(), 2.0,
                        level.f_46441_.m_188500_() * Math.PI * 2.0);
                if (to != null) {
                    VRTeleport.hardTeleport(level, e, to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5);
                    ConvoyParty.escort(e, courier);
                    ConvoyDiagnostics.note("rescued a guard of "
                            + c.id.toString().substring(0, 8) + " to the courier");
                    continue;
                }
            }

            if (e.m_20280_(courier) > catchUpSq) {
                // Only retarget a straggler whose move target is not already near
                // the courier, so its path is not rebuilt every interval.
                if (!r.getShouldMovePos()
                        || courier.m_20183_().m_123331_(r.getMovePos()) > 8.0 * 8.0) {
                    // Protection is switched off so the guard follows the move target instead of
                    // staying on its charge.
                    r.setShouldProtect(false);
                    r.setMovePos(courier.m_20183_());
                    r.setShouldMovePos(true);
                }
            } else if (!ConvoyParty.isEscorting(e, courier)) {
                ConvoyParty.escort(e, courier);
            }
        }
    }

    /**
     * Settles a convoy that can no longer complete: no route, no cargo, no
     * sending faction or no village at the destination. Any cargo goes back to
     * the sender if it still exists.
     */
    private static boolean settleIfBroken(ServerLevel level, Convoy c, long now) {
        VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
        String why = null;
        if (c.origin == null || c.destination == null) why = "its route is gone";
        else if (c.cargo.isEmpty()) why = "it is carrying nothing";
        else if (owner == null) why = "the faction that sent it no longer exists";
        else if (factionAtCenter(c.destination) == null) why = "the village it was bound for is gone";

        if (why == null) return false;
        if (owner != null) ConvoyCargo.deliver(level, owner, c.cargo);
        c.cargo.clear();
        c.state = Convoy.State.LOST;
        c.forgetAt = now;
        ConvoyParty.scatter(level, c);
        ConvoyRaids.cullFor(level, c);
        ConvoyContracts.onConvoyLost(level, c);
        ConvoyData.markDirty(level);
        return true;
    }

    /** Whether any member of the party has fought within {@link #COMBAT_MEMORY} ticks. */
    private static boolean inCombat(ServerLevel level, Convoy c, long now) {
        for (UUID id : c.allMembers()) {
            Entity e = ConvoyParty.live(level, id);
            if (e instanceof AbstractRecruitEntity r
                    && RecruitCombatActivity.recentCombat(r, now, COMBAT_MEMORY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next leg: a step of up to LEG_LENGTH blocks toward the destination,
     * placed on the ground when the chunk is loaded and the ground is within
     * LEG_MAX_CLIMB of the start height. A destination within one leg is
     * returned as is.
     */
    private static BlockPos legTarget(ServerLevel level, BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist <= LEG_LENGTH) return to;

        // The step is scaled to LEG_LENGTH along the straight line. For example, from 0,0 toward
        // 30,40 (50 away) the leg ends at 7,10.
        int x = from.m_123341_() + (int) Math.round(dx / dist * LEG_LENGTH);
        int z = from.m_123343_() + (int) Math.round(dz / dist * LEG_LENGTH);
        // Chunk coordinates are block coordinates shifted by 4. In an unloaded chunk no ground
        // lookup is done, and the leg keeps the start height.
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return new BlockPos(x, from.m_123342_(), z);
        }
        BlockPos spot = VRSpawn.groundSpotNearHeight(level, x, from.m_123342_(), z);
        // When no ground is found, or it is more than LEG_MAX_CLIMB above or below the start, the
        // start height is used instead.
        if (spot == null || Math.abs(spot.m_123342_() - from.m_123342_()) > LEG_MAX_CLIMB) {
            return new BlockPos(x, from.m_123342_(), z);
        }
        return spot;
    }

    private static double horizontalDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Moves the party onto the destination when it is close to it but has not
     * made progress for {@link #STALL_TICKS} ticks.
     */
    private static void rescueIfStalled(ServerLevel level, Convoy c, Entity courier, long now) {
        if (c.pos.m_123331_(c.destination) > STALL_NEAR * STALL_NEAR) {
            // Leaving the STALL_NEAR range clears the record, so the stall timer starts again on
            // the next approach.
            c.progressAt = null;
            return;
        }
        // Moving more than 3 blocks since the last recorded spot counts as progress and restarts
        // the timer.
        if (c.progressAt == null || c.progressAt.m_123331_(c.pos) > 3.0 * 3.0) {
            c.progressAt = c.pos;
            c.progressSince = now;
            return;
        }
        if (now - c.progressSince < STALL_TICKS) return;

        for (UUID id : c.allMembers()) {
            Entity m = ConvoyParty.live(level, id);
            if (m == null) continue;
            BlockPos spot = VRSpawn.deploySpotAround(level, c.destination, 2.0,
                    level.f_46441_.m_188500_() * Math.PI * 2.0);
            if (spot == null) continue;
            VRTeleport.hardTeleport(level, m, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        }
        // The position is read from the courier after the teleport, so the arrival check in
        // advanceAll can see it.
        c.pos = courier.m_20183_();
        c.progressAt = null;
    }

    private static void arrive(ServerLevel level, Convoy c) {
        VillageFaction dest = VillageFactionManager.getFaction(c.destFactionId);
        if (dest != null) ConvoyCargo.deliver(level, dest, c.cargo);
        c.state = Convoy.State.ARRIVED;
        ConvoyDiagnostics.note("ARRIVED " + c.id.toString().substring(0, 8));
        // A finished convoy stays listed for LINGER_TICKS (10 passes) before advanceAll removes
        // it.
        c.forgetAt = level.m_46467_() + LINGER_TICKS;
        ConvoyParty.disband(level, c);
        ConvoyRaids.cullFor(level, c);
        ConvoyContracts.onConvoyArrived(level, c);
        announce(level, c, "\u00a7aA convoy has reached " + shortPos(c.destination)
                + " \u00a77(" + ConvoyCargo.describe(c.cargo) + ")");
        ConvoyData.markDirty(level);
    }

    /**
     * Marks a convoy as lost. With a taker the cargo goes to that faction;
     * the destination receives none of it.
     */
    public static void lose(ServerLevel level, Convoy c, VillageFaction taker, String reason) {
        if (taker != null) {
            ConvoyCargo.deliver(level, taker, c.cargo);
            announce(level, c, "\u00a7cA convoy was intercepted by \u00a7f" + taker.id
                    + " \u00a77(" + ConvoyCargo.describe(c.cargo) + " seized)");
        } else {
            announce(level, c, "\u00a7cA convoy was lost \u00a77(" + reason + ")");
        }
        c.state = Convoy.State.LOST;
        c.forgetAt = level.m_46467_() + LINGER_TICKS;

        ConvoyParty.scatter(level, c);
        ConvoyRaids.cullFor(level, c);
        ConvoyContracts.onConvoyLost(level, c);
        ConvoyData.markDirty(level);
    }

    private static void maybeDispatch(ServerLevel level, long now) {
        int max = VRConfig.COMMON.CONVOY_MAX_ACTIVE.get();
        int live = 0;
        for (Convoy c : ConvoyData.ACTIVE) if (c.travelling()) live++;
        // Only travelling convoys count toward the limit. Resolved ones waiting to be forgotten do
        // not.
        if (live >= max) return;

        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            // Only factions that build their city automatically send convoys.
            if (!VillageFactionManager.autoBuildsCity(f)) continue;
            List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(f);
            // One village alone has nowhere to send to, unless ally support is on.
            if (centers.size() < 2 && !VRConfig.COMMON.CONVOY_ALLY_SUPPORT.get()) continue;

            for (BlockPos from : sendersReady(level, f, centers, now)) {
                BlockPos to = pickReceiver(level, f, centers, from);
                if (to == null) continue;
                // At most one dispatch per tick.
                if (dispatch(level, f, from, to) != null) return;
            }
        }
    }

    private static List<BlockPos> sendersReady(ServerLevel level, VillageFaction f,
                                               List<BlockPos> centers, long now) {
        List<BlockPos> out = new ArrayList<>();
        // A faction with no surplus of any good yields no senders.
        if (surplusOf(level, f) <= 0) return out;
        for (BlockPos c : centers) {
            if (c == null) continue;
            Long next = ConvoyData.NEXT_DISPATCH.get(VillageFaction.centerKey(c));
            // A centre with no cooldown entry may send straight away.
            if (next != null && now < next) continue;
            out.add(c);
        }
        return out;
    }

    /**
     * Decides where a convoy from {@code from} should go.
     *
     * First choice is another village of the sending faction at least the
     * minimum distance away, picked at random weighted toward villages that have
     * a plot to build, nearer ones and ones no convoy is already heading to.
     * Without one, the nearest ally centre is used if ally support is on.
     */
    private static BlockPos pickReceiver(ServerLevel level, VillageFaction f,
                                         List<BlockPos> centers, BlockPos from) {
        double minSq = minJourneySq();
        List<BlockPos> options = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;

        for (BlockPos c : centers) {
            if (c == null || c.equals(from)) continue;
            // Two positions with the same centre key count as the same village, even if the
            // positions differ.
            if (VillageFaction.centerKey(c) == VillageFaction.centerKey(from)) continue;
            double d = c.m_123331_(from);
            if (d < minSq) continue;

            double w = 1.0;
            CityPlan plan = CityPlanManager.getByCenter(c);
            if (plan != null && plan.nextBuildablePlot() != null) w *= 2.0;
            // Distance lowers the weight: 500 blocks halves it and 1000 blocks divides it by
            // three. A centre with a buildable plot counts double.
            w /= 1.0 + Math.sqrt(d) / 500.0;
            // Prefer centres that no convoy is already heading to.
            if (inboundConvoy(c)) w *= 0.25;

            options.add(c);
            weights.add(w);
            total += w;
        }
        if (!options.isEmpty()) {
            // The roll is uniform over the summed weights. Subtracting each weight in turn picks
            // an option with probability proportional to its weight. For example, weights 1.0 and
            // 0.5 with a roll of 1.2 pick the second.
            double roll = level.f_46441_.m_188500_() * total;
            for (int i = 0; i < options.size(); i++) {
                roll -= weights.get(i);
                if (roll <= 0) return options.get(i);
            }
            // Reached only if rounding leaves the roll slightly above zero after the last weight.
            return options.get(options.size() - 1);
        }
        if (!VRConfig.COMMON.CONVOY_ALLY_SUPPORT.get()) return null;
        return ConvoyAllies.nearestAllyCenter(level, f, from);
    }

    /** Whether any player in this level is within {@link #WATCH_RADIUS} of the position. */
    private static boolean playerNear(ServerLevel level, BlockPos at) {
        double r2 = WATCH_RADIUS * WATCH_RADIUS;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20183_().m_123331_(at) <= r2) return true;
        }
        return false;
    }

    private static boolean inboundConvoy(BlockPos center) {
        long key = VillageFaction.centerKey(center);
        for (Convoy c : ConvoyData.ACTIVE) {
            if (c.travelling() && VillageFaction.centerKey(c.destination) == key) return true;
        }
        return false;
    }

    /**
     * Loads and commits a convoy from one centre to another. Returns null when
     * the route is too short or there is nothing to send.
     */
    public static Convoy dispatch(ServerLevel level, VillageFaction owner, BlockPos from, BlockPos to) {
        if (level == null || owner == null || from == null || to == null) return null;
        // Compared as squared distances, matching minJourneySq.
        if (from.m_123331_(to) < minJourneySq()) return null;
        ConvoyData.ensureLoaded(level);

        VillageFaction destOwner = factionAtCenter(to);
        // A destination without an owning faction is recorded under the sender's faction, which
        // makes the convoy a RESUPPLY run.
        String destFaction = destOwner != null ? destOwner.id : owner.id;

        List<ConvoyCargo.Line> load = buildLoad(level, owner, destOwner);
        if (load.isEmpty()) return null;

        long now = level.m_46467_();
        int eta = estimateTravelTicks(from, to);
        Convoy c = new Convoy(UUID.randomUUID(), owner.id, destFaction,
                owner.id.equals(destFaction) ? Convoy.Purpose.RESUPPLY : Convoy.Purpose.ALLY_SUPPORT,
                from, to, now,
                now + eta + VRConfig.COMMON.CONVOY_GRACE_TICKS.get(),
                eta);
        c.cargo.addAll(load);

        ConvoyData.ACTIVE.add(c);
        ConvoyDiagnostics.note("dispatched " + c.id.toString().substring(0, 8)
                + " from " + c.origin.m_123341_() + "," + c.origin.m_123343_()
                + " to " + c.destination.m_123341_() + "," + c.destination.m_123343_()
                + " (" + (int) Math.sqrt(c.origin.m_123331_(c.destination)) + " blocks, "
                + ConvoyCargo.totalUnits(c.cargo) + " units, " + c.purpose + ")");
        // The cooldown is per sending centre, not per faction.
        ConvoyData.NEXT_DISPATCH.put(VillageFaction.centerKey(from),
                now + VRConfig.COMMON.CONVOY_COOLDOWN_TICKS.get());
        ConvoyData.markDirty(level);
        // Drop the sender's contract refresh timer so its contracts are posted
        // again from the stock that is left.
        try {
            ContractData.ensureLoaded(level);
            ContractData.NEXT_REFRESH.remove(VillageFaction.centerKey(from));
        } catch (Throwable ignored) { }
        announce(level, c, "\u00a7eA convoy has set out from " + shortPos(from)
                + " \u00a77(" + ConvoyCargo.describe(c.cargo) + ")");
        return c;
    }

    private static List<ConvoyCargo.Line> buildLoad(ServerLevel level, VillageFaction owner,
                                                    VillageFaction receiver) {
        List<ConvoyCargo.Line> out = new ArrayList<>();
        int keep = VRConfig.COMMON.CONVOY_KEEP_AT_HOME.get();
        int budget = budgetFor(owner);
        int steps = ConvoyParty.wealthSteps(owner);
        // A receiver of another faction switches weights to the receiver's shortfall and the ally
        // multipliers.
        boolean toAlly = receiver != null && !receiver.id.equals(owner.id);

        // One row per good that can be shipped, then the budget is shared out by
        // weight in one pass and any remainder filled in a second.
        List<ConvoyCargo.Line> lines = new ArrayList<>();
        List<Integer> avail = new ArrayList<>();
        List<Double> want = new ArrayList<>();
        double totalWant = 0;
        for (ResourceFamily fam : ResourceFamily.values()) {
            // Each good is limited by the sender's spare amount before weights are computed.
            int can = shippable(VillageMaterialStock.spendable(owner, fam), keep, budget, steps);
            if (can <= 0) continue;
            double w = demand(toAlly, keep,
                    receiver == null ? 0 : VillageMaterialStock.get(receiver, fam))
                    * (toAlly ? MATERIAL_WEIGHT_AT_WAR : 1.0);
            if (w <= 0) continue;
            lines.add(ConvoyCargo.Line.material(fam, 0));
            avail.add(can);
            want.add(w);
            totalWant += w;
        }
        for (String key : ConvoyGoods.shippableEquipment()) {
            int can = shippable(VillageEquipmentStock.spendable(owner, key), keep, budget, steps);
            if (can <= 0) continue;
            double w = demand(toAlly, keep,
                    receiver == null ? 0 : VillageEquipmentStock.get(receiver, key))
                    * (toAlly ? WAR_MATERIAL_WEIGHT : 1.0);
            if (w <= 0) continue;
            lines.add(ConvoyCargo.Line.equipment(key, 0));
            avail.add(can);
            want.add(w);
            totalWant += w;
        }
        if (lines.isEmpty() || totalWant <= 0) return out;

        int left = budget;
        for (int i = 0; i < lines.size() && left > 0; i++) {
            // Shares are floored, so the first pass can leave part of the budget unused. For
            // example, a budget of 100 over weights 1, 1 and 1 gives 33 each and leaves 1. A share
            // is also capped by what that good can spare and by what is left.
            int share = (int) Math.floor(budget * (want.get(i) / totalWant));
            int take = Math.min(Math.min(share, avail.get(i)), left);
            if (take > 0) {
                lines.get(i).units = take;
                left -= take;
            }
        }
        // The second pass gives the remainder to rows in list order, up to each row's spare
        // amount. Earlier goods therefore get any leftover first.
        for (int i = 0; i < lines.size() && left > 0; i++) {
            int more = Math.min(left, avail.get(i) - lines.get(i).units);
            if (more <= 0) continue;
            lines.get(i).units += more;
            left -= more;
        }
        // Only lines that were actually taken from the sender's stock are carried.
        for (ConvoyCargo.Line line : lines) {
            if (line.units <= 0) continue;
            // A row whose load takes nothing from the sender is dropped, and its units are not
            // offered to other rows.
            if (ConvoyCargo.load(level, owner, line) <= 0) continue;
            out.add(line);
        }
        return out;
    }

    /**
     * Weight of a good: 1 for a faction's own village, otherwise the fraction of
     * the comfortable stock the receiver is missing.
     */
    private static double demand(boolean toAlly, int comfortable, int receiverStock) {
        if (!toAlly) return 1.0;
        double missing = comfortable - receiverStock;
        // For example, 20 comfortable and 5 held gives 0.75. A receiver at or above the
        // comfortable amount gives 0, and that good is skipped. The divisor is at least 1, so a
        // keep of 0 cannot divide by zero.
        return missing <= 0 ? 0.0 : missing / Math.max(1, comfortable);
    }

    /** Units a convoy may carry: the base plus a share per wealth step, capped. */
    private static int budgetFor(VillageFaction owner) {
        int base = VRConfig.COMMON.CONVOY_BASE_UNITS.get();
        int cap = Math.max(base, VRConfig.COMMON.CONVOY_MAX_UNITS.get());
        int perStep = VRConfig.COMMON.CONVOY_UNITS_PER_WEALTH_STEP.get();
        // The sum is done in long so a large step count cannot overflow int. The result is never
        // below base and never above cap, and cap is raised to base if configured lower. For
        // example, base 64, 16 per step and 3 steps give 112.
        long grown = base + (long) ConvoyParty.wealthSteps(owner) * perStep;
        return (int) Math.min(cap, Math.max(base, grown));
    }

    private static int shippable(int spendable, int keep, int budget, int wealthSteps) {
        int surplus = spendable - keep;
        if (surplus <= 0) return 0;
        // The share starts at half the surplus and rises 0.05 per wealth step, reaching the 0.85
        // cap at 7 steps. For example, 100 spendable, 20 kept and 4 steps give 80 × 0.7 = 56, then
        // capped by the budget.
        double share = Math.min(SHARE_MAX, 0.5 + wealthSteps * SHARE_PER_STEP);
        int send = (int) Math.floor(surplus * share);
        return Math.max(0, Math.min(budget, send));
    }

    /** Total units the faction holds above the amount kept at home, across every good. */
    private static int surplusOf(ServerLevel level, VillageFaction f) {
        int keep = VRConfig.COMMON.CONVOY_KEEP_AT_HOME.get();
        int n = 0;
        for (ResourceFamily fam : ResourceFamily.values())
            n += Math.max(0, VillageMaterialStock.spendable(f, fam) - keep);
        for (String key : ConvoyGoods.shippableEquipment())
            n += Math.max(0, VillageEquipmentStock.spendable(f, key) - keep);
        return n;
    }

    private static double minJourneySq() {
        double min = VRConfig.COMMON.CONVOY_MIN_DISTANCE.get();
        return min * min;
    }

    /** Travel time in ticks at the configured speed, at least one interval. */
    private static int estimateTravelTicks(BlockPos from, BlockPos to) {
        double blocks = Math.sqrt(from.m_123331_(to));
        double bps = Math.max(0.1, VRConfig.COMMON.CONVOY_BLOCKS_PER_SECOND.get());
        // INTERVAL_TICKS is 20, so this converts seconds to ticks. For example, 600 blocks at 2
        // blocks per second gives 6000. Speed is floored at 0.1 to avoid dividing by zero. The
        // result is never below 20.
        return (int) Math.max(INTERVAL_TICKS, Math.round(blocks / bps * INTERVAL_TICKS));
    }

    private static void announce(ServerLevel level, Convoy c, String text) {
        try {
            double radius = VRConfig.COMMON.CONVOY_ANNOUNCE_RADIUS.get();
            double radiusSq = radius * radius;
            Component msg = Component.m_237113_("[Convoy] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(text));
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                // Only players in this level who are within the announce radius of the convoy are
                // told.
                if (p.m_9236_() != level) continue;
                if (p.m_20183_().m_123331_(c.pos) > radiusSq) continue;
                p.m_213846_(msg);
            }
        } catch (Throwable ignored) { }
    }

    /** The faction that owns a village centre, or null. */
    static VillageFaction factionAtCenter(BlockPos center) {
        if (center == null) return null;
        long key = VillageFaction.centerKey(center);
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null) continue;
            // The first faction whose main or additional centre has a matching key wins.
            if (f.center != null && VillageFaction.centerKey(f.center) == key) return f;
            if (f.additionalCenters != null) {
                for (BlockPos c : f.additionalCenters) {
                    if (c != null && VillageFaction.centerKey(c) == key) return f;
                }
            }
        }
        return null;
    }

    private static String shortPos(BlockPos p) {
        return p.m_123341_() + "," + p.m_123343_();
    }
}
