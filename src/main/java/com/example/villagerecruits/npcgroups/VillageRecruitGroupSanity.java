package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;

/**
 * Keeps recruits in a consistent village state: player-owned recruits are
 * stripped of village AI, settlers and attackers are reintegrated into their
 * faction's group once they reach owned land, and faction recruits without a
 * group are assigned to the nearest village of their faction.
 */
public class VillageRecruitGroupSanity {

    private static final boolean DEBUG = false;
    private static final double REINTEGRATE_RADIUS = 96.0;

    /**
     * One queue per dimension. The cursor survives between ticks, so a scan that stops early
     * resumes at the next recruit instead of starting over.
     */
    private static final class SanityQueue {
        final List<UUID> queue = new ArrayList<>();
        int index = 0;
    }
    /**
     * Keyed by dimension, so each level keeps its own recruit list and cursor.
     */
    private static final Map<ResourceKey<Level>, SanityQueue> QUEUES = new HashMap<>();

    private static SanityQueue queueFor(ServerLevel level) {
        return QUEUES.computeIfAbsent(level.m_46472_(), k -> new SanityQueue());
    }

    /**
     * Resets the cursor to 0, so after a rebuild the scan starts again at the first recruit.
     */
    public static void rebuildQueue(ServerLevel level) {
        SanityQueue q = queueFor(level);
        q.queue.clear();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof AbstractRecruitEntity) q.queue.add(e.m_20148_());
        }
        q.index = 0;
    }

    public static void processSanityTick(ServerLevel level) {
        SanityQueue q = queueFor(level);
        // Rebuild the queue when it is empty and every 100 ticks.
        if (q.queue.isEmpty() || (level.m_46467_() % 100L) == 0L) {
            rebuildQueue(level);
        }
        if (q.queue.isEmpty()) return;
        // Caps lookups per tick. With 1000 recruits, 600 are visited this tick and the rest first
        // next tick. With fewer than 600, nobody is visited twice in one tick.
        int MAX_SCAN = Math.min(q.queue.size(), 600);
        // Only recruits whose state changed count toward this budget. Hitting 32 ends the tick
        // early, leaving the cursor on the next recruit.
        int MAX_FIX  = 32;
        int fixes = 0;
        for (int i = 0; i < MAX_SCAN; i++) {
            // Wraps the cursor at the end of the list so the scan continues from the front.
            if (q.index >= q.queue.size()) q.index = 0;
            UUID id = q.queue.get(q.index++);
            // An id that no longer resolves to a recruit is skipped. It stays queued until the
            // next rebuild.
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity recruit) {
                if (recruit.m_213877_() || recruit.m_21224_()) {
                    // Dead or removed — clear the sanity flag.
                    recruit.getPersistentData().m_128473_("VR_SanityFixed");
                    continue;
                }
                // A failure for one recruit counts as no fix, and the scan moves on to the next
                // recruit.
                try {
                    if (processRecruit(level, recruit)) {
                        if (++fixes >= MAX_FIX) return;
                    }
                } catch (Throwable ignored) { /* be defensive — never crash the server */ }
            }
        }
    }

    /**
     * True if the recruit has an owner, owner UUID or group. Each accessor is
     * guarded on its own so one failing check doesn't skip the others.
     */
    private static boolean isPlayerOwned(AbstractRecruitEntity recruit) {
        try {
            if (recruit.getIsOwned()) return true;
        } catch (Throwable ignored) {}
        try {
            if (recruit.getOwnerUUID() != null) return true;
        } catch (Throwable ignored) {}
        try {
            if (recruit.getGroupUUID().isPresent()) return true;
        } catch (Throwable ignored) {}
        try {
            return recruit.getOwner() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Bring one live recruit into the correct state. Returns true if any
     * state actually changed (used to throttle the per-tick fix budget).
     */
    private static boolean processRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        // ── Hard exclusions ───────────────────────────────────────────────────
        // Non-soldiers are never touched here.
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return false;
        // Commander manages this recruit; never override.
        if (recruit.getPersistentData().m_128471_("VR_Commander")) return false;
        // Convoy, raider and scout members are governed by their own logic.
        if (recruit.getPersistentData().m_128471_("VR_Convoy")) return false;
        if (recruit.getPersistentData().m_128471_("VR_ConvoyRaider")) return false;
        if (recruit.getPersistentData().m_128471_("VR_Scout")) return false;

        // Periodic re-verification: once every 128 ticks per recruit, staggered
        // by entity id, even settled recruits are checked again.
        boolean periodicVerify = ((level.m_46467_() + recruit.m_19879_()) & 0x7FL) == 0L;

        // ── Settled + verified → no-op ────────────────────────────────────────
        if (!periodicVerify
                && recruit.getPersistentData().m_128471_("VR_SanityFixed")
                && !isPlayerOwned(recruit)
                && !recruit.getPersistentData().m_128471_("VR_Settler")
                && !recruit.getPersistentData().m_128471_("VR_Attacker")
                && VillageNPCGroupManager.hasVillageGoals(recruit)) {
            return false;
        }

        // ── Player-owned recruit ──────────────────────────────────────────────
        // A recruit owned by a player loses its village groups, goals, faction
        // membership and village-specific flags.
        if (isPlayerOwned(recruit)) {
            // Player-owned recruits never take the no-op path above, so each visit here returns
            // true and uses up fix budget.
            CompoundTag buyPd = recruit.getPersistentData();

            // The hired recruit leaves the village; credit the pending hire tax
            // to the village before clearing the hire data.
            if (buyPd.m_128441_("VR_HireTaxAmount")) {
                int taxAmt = buyPd.m_128451_("VR_HireTaxAmount");
                long taxCenter = buyPd.m_128454_("VR_HireTaxCenter");
                // Credited only for a positive amount with a non-zero center, but the hire tags
                // below are removed either way.
                if (taxAmt > 0 && taxCenter != 0L) {
                    VillageMerchantManager.creditTax(level, taxCenter, taxAmt);
                }
                buyPd.m_128473_("VR_HireTaxAmount");
                buyPd.m_128473_("VR_HireTaxCenter");
                buyPd.m_128473_("VR_HireBuyer");
            }

            // Did this recruit belong to a village before being hired?
            boolean hadVillageState = buyPd.m_128441_("VillageFactionID")
                    || buyPd.m_128441_("VR_CmdCenter")
                    || buyPd.m_128471_("VR_SanityFixed");

            if (hadVillageState) {
                // Let the commander manager release its formation data.
                VillageCommanderManager.releaseFromCommander(level, recruit);
                // Activate listen mode so the player can issue commands.
                recruit.setListen(true);
            }

            // Remove from all soldier groups.
            VillageNPCGroupManager.removeFromAllGroups(level, recruit.m_20148_());

            // Strip village AI goals.
            clearVillageGoals(recruit);

            // Remove from the faction roster.
            String exFaction = recruit.getPersistentData().m_128461_("VillageFactionID");
            if (exFaction != null && !exFaction.isEmpty()) {
                VillageFactionManager.removeRecruit(exFaction, recruit.m_20148_(), level);
            }

            // Clear village-specific PD tags. VR_CmdCenter is left in place.
            recruit.getPersistentData().m_128473_("VillageFactionID");
            recruit.getPersistentData().m_128473_("VR_Attacker");
            recruit.getPersistentData().m_128473_("VR_AttackCX");
            recruit.getPersistentData().m_128473_("VR_AttackCY");
            recruit.getPersistentData().m_128473_("VR_AttackCZ");
            recruit.getPersistentData().m_128473_("VR_SanityFixed");
            return true;
        }

        // ── Settler: re-verify the claim every 64 ticks per recruit ───────────
        if (recruit.getPersistentData().m_128471_("VR_Settler")) {
            // Runs on every visit, before the 64-tick gate, so a settler stays out of groups until
            // its claim check passes.
            VillageNPCGroupManager.removeFromAllGroups(level, recruit.m_20148_());
            clearVillageGoals(recruit);
            CompoundTag pd = recruit.getPersistentData();
            BlockPos buildTarget = null;
            if (pd.m_128441_("VR_SettlerTX")) {
                buildTarget = new BlockPos(
                        pd.m_128451_("VR_SettlerTX"),
                        pd.m_128451_("VR_SettlerTY"),
                        pd.m_128451_("VR_SettlerTZ"));
            }
            // Check the recorded build target if there is one, else the recruit's position.
            BlockPos checkPos = (buildTarget != null) ? buildTarget : recruit.m_20183_();
            // Mask 0x3F means each settler checks its claim once every 64 ticks, staggered by
            // entity id.
            if (((level.m_46467_() + recruit.m_19879_()) & 0x3FL) != 0L) {
                return true; // not yet time to re-verify; stay as settler
            }
            String claimHere = VillageClaimIntegration.getFactionIdAt(level, checkPos);
            if (claimHere == null) return true; // still in unclaimed land
            // A claim of any faction ends settler state; the claim's faction is not compared here.
            pd.m_128473_("VR_Settler");
            pd.m_128473_("VR_SettlerTX");
            pd.m_128473_("VR_SettlerTY");
            pd.m_128473_("VR_SettlerTZ");
            recruit.setShouldHoldPos(false);
            recruit.clearHoldPos();
            // Fall through to faction logic so the recruit rejoins a group.
        }

        // ── Faction check ─────────────────────────────────────────────────────
        String factionID = VillageFactionManager.getFactionOfRecruit(level, recruit);

        // ── Attacker re-evaluation ────────────────────────────────────────────
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) {
            // An attacker with no faction keeps its flag. It still returns true on every visit.
            if (factionID != null) {
                CompoundTag pd = recruit.getPersistentData();
                BlockPos attackCenter = null;
                if (pd.m_128441_("VR_AttackCX")) {
                    attackCenter = new BlockPos(
                            pd.m_128451_("VR_AttackCX"), pd.m_128451_("VR_AttackCY"), pd.m_128451_("VR_AttackCZ"));
                }

                BlockPos reintegrateCenter = null;

                // The attacked claim center now belongs to the recruit's faction.
                if (attackCenter != null) {
                    String ownerAtTarget = VillageClaimIntegration.getFactionIdAtClaimCenter(level, attackCenter);
                    // The comparison is called on factionID, so a null owner at the target just
                    // fails to match.
                    if (factionID.equals(ownerAtTarget)) {
                        reintegrateCenter = attackCenter;
                    }
                }

                // Fallback: the recruit is near a center of its own faction.
                if (reintegrateCenter == null) {
                    BlockPos ownedCenter = VillageNPCGroupManager.getCenterForRecruit(level, recruit);
                    boolean nearOwnedCenter = ownedCenter != null &&
                            ownedCenter.m_123331_(recruit.m_20183_()) <= REINTEGRATE_RADIUS * REINTEGRATE_RADIUS;
                    if (nearOwnedCenter) {
                        reintegrateCenter = ownedCenter;
                    }
                }

                // The attacked center wins over a nearby owned center when both qualify.
                if (reintegrateCenter != null) {
                    // Return to the group.
                    pd.m_128473_("VR_Attacker");
                    pd.m_128473_("VR_AttackCX");
                    pd.m_128473_("VR_AttackCY");
                    pd.m_128473_("VR_AttackCZ");
                    // Drop attacker-specific goals before rejoining the group.
                    com.example.villagerecruits.events.AttackGoalEvents
                            .removeAttackerGoals(recruit);
                    VillageNPCGroupManager.addMember(level, factionID, reintegrateCenter, recruit.m_20148_());
                }
                // Otherwise the recruit keeps attacking.
            }
            return true;
        }

        if (factionID != null) {
            // Also reached by settled recruits on a periodic re-check or with missing goals, so
            // addMember can run again for a recruit already placed.
            assignVillageGoals(level, recruit, factionID);
            return true;
        }

        // No faction and not flagged attacker — leave alone.
        return false;
    }

    /** Enroll a recruit with a known factionID and add it to the nearest village group. */
    private static void assignVillageGoals(ServerLevel level, AbstractRecruitEntity recruit, String factionID) {
        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        // Without a known faction or center, nothing is enrolled, yet the caller still reports a
        // change.
        if (faction == null) return;

        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (center == null) return;

        VillageFactionManager.ensureEnrolled(level, factionID, recruit.m_20148_());
        VillageNPCGroupManager.addMember(level, factionID, center, recruit.m_20148_());
    }

    /**
     * Remove the village follow, patrol and defend goals from both the goal
     * selector and the target selector of {@code recruit}.
     */
    private static void clearVillageGoals(AbstractRecruitEntity recruit) {
        // 1. Goal selector.
        List<net.minecraft.world.entity.ai.goal.Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            net.minecraft.world.entity.ai.goal.Goal g = wg.m_26015_();
            if (g instanceof FollowLeaderGoal
                    || g instanceof FollowTargetOrLeaderGoal
                    || g instanceof LeaderTargetForwarderGoal
                    || g instanceof PatrolVillageGoal
                    || g instanceof VillageDefendGoal) {
                toRemove.add(g);
            }
        }
        for (net.minecraft.world.entity.ai.goal.Goal g : toRemove) {
            recruit.f_21345_.m_25363_(g);
        }
        // 2. Target selector.
        List<net.minecraft.world.entity.ai.goal.Goal> targetToRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21346_.m_148105_()) {
            net.minecraft.world.entity.ai.goal.Goal g = wg.m_26015_();
            if (g instanceof FollowLeaderGoal
                    || g instanceof FollowTargetOrLeaderGoal
                    || g instanceof LeaderTargetForwarderGoal
                    || g instanceof PatrolVillageGoal
                    || g instanceof VillageDefendGoal) {
                targetToRemove.add(g);
            }
        }
        for (net.minecraft.world.entity.ai.goal.Goal g : targetToRemove) {
            recruit.f_21346_.m_25363_(g);
        }
    }

    /** Run the sanity check for a single live recruit. */
    public static void onRecruitTick(ServerLevel level, AbstractRecruitEntity recruit) {
        // Skips the queue, the fix budget and the exception guard used by processSanityTick.
        if (recruit.m_213877_() || recruit.m_21224_()) return;
        processRecruit(level, recruit);
    }
}
