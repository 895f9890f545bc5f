package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.entities.ai.VRGateInteractGoal;
import com.example.villagerecruits.entities.ai.VillageDefendGoal;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;

/**
 * The garrison groups of the villages: one {@link NPCGroup} per faction centre, holding the
 * soldiers stationed there, the one who leads them and the enemy they are fighting together.
 * Groups live in memory per level; {@link VillageRecruitGroupSanity} puts every faction recruit
 * back into the group of its nearest centre, and a recruit flagged {@code VR_VillageLeader}
 * takes up the lead again, so nothing of this needs saving.
 *
 * <p>Joining a group hands the recruit the village goals: a leader patrols the streets and passes
 * its target on to the group, the others follow the leader (or the group's target), and everyone
 * watches for enemies and opens gates on the way.
 */
public final class VillageNPCGroupManager {

    private VillageNPCGroupManager() {}

    /** Separates the faction id from the centre in a group id. */
    private static final String CENTER_SEP = "_center_";

    /** Goal priorities: gates first, then following, then patrolling. */
    private static final int PRIO_GATE = 1;
    private static final int PRIO_FOLLOW = 5;
    private static final int PRIO_PATROL = 6;
    private static final int PRIO_FOLLOW_FALLBACK = 7;
    private static final int PRIO_DEFEND = 2;
    private static final int PRIO_FORWARD = 3;

    /** Blocks within which the defend goal looks for enemies. */
    private static final double DEFEND_RADIUS = 24.0;

    /** A village's garrison group. */
    public static final class NPCGroup {
        /** {@code <factionId>_center_<centreKey>}. */
        public final String groupID;
        /** Soldiers of the group, leader included. */
        public final Set<UUID> members = new LinkedHashSet<>();
        /** The member who leads, or null. */
        public UUID leader;
        /** The centre the group guards and patrols around. */
        public BlockPos patrolCenter;
        /** The enemy the whole group is pushed onto, or null. */
        public LivingEntity sharedTarget;
        /** Who spotted {@link #sharedTarget}. */
        public UUID targetFinder;
        /** True while the group fights its shared target. */
        public boolean inCombat;
        /** Game time a push on the shared target last ended (cool-down start). */
        public long lastMoveEnd;
        /** Game time the group last took up a shared target. */
        public long lastTargetUpdate;
        /** True for attack parties; village groups are never attack groups. */
        public boolean isAttackGroup;
        /** Shared target of an attack party. */
        public LivingEntity attackSharedTarget;

        NPCGroup(String groupID, BlockPos patrolCenter) {
            this.groupID = groupID;
            this.patrolCenter = patrolCenter;
        }

        /** The faction part of the group id. */
        String factionId() {
            int i = groupID.indexOf(CENTER_SEP);
            return i > 0 ? groupID.substring(0, i) : groupID;
        }
    }

    private static final Map<ResourceKey<Level>, Map<String, NPCGroup>> GROUPS = new HashMap<>();

    /** Every group of this level, by group id (the live map). */
    public static Map<String, NPCGroup> getAllGroups(ServerLevel level) {
        return GROUPS.computeIfAbsent(level.m_46472_(), k -> new LinkedHashMap<>());
    }

    private static String groupIdOf(String factionId, BlockPos center) {
        return factionId + CENTER_SEP + VillageFaction.centerKey(center);
    }

    /** The group of {@code factionId} at {@code center}, created empty if there is none yet. */
    public static NPCGroup getOrCreate(ServerLevel level, String factionId, BlockPos center) {
        if (level == null || factionId == null || center == null) return null;
        return getAllGroups(level).computeIfAbsent(groupIdOf(factionId, center),
                id -> new NPCGroup(id, center.m_7949_()));
    }

    /**
     * The group of {@code factionId} whose centre lies nearest to {@code center}, within
     * {@code radius} blocks; null when there is none.
     */
    public static NPCGroup findVillageGroupNear(ServerLevel level, String factionId, BlockPos center, double radius) {
        if (level == null || factionId == null || center == null) return null;
        String prefix = factionId + CENTER_SEP;
        double best = radius * radius;
        NPCGroup found = null;
        for (NPCGroup g : getAllGroups(level).values()) {
            if (g.isAttackGroup || g.patrolCenter == null || !g.groupID.startsWith(prefix)) continue;
            double d = g.patrolCenter.m_123331_(center);
            if (d <= best) {
                best = d;
                found = g;
            }
        }
        if (found != null) ensureLeader(level, found);
        return found;
    }

    /** The group that lists this recruit as a member, or null. */
    public static NPCGroup getGroupForRecruit(ServerLevel level, UUID recruit) {
        if (level == null || recruit == null) return null;
        for (NPCGroup g : getAllGroups(level).values()) {
            if (g.members.contains(recruit)) return g;
        }
        return null;
    }

    /** The centre of the recruit's own faction nearest to it, or null without a faction. */
    public static BlockPos getCenterForRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        if (level == null || recruit == null) return null;
        String factionId = VillageFactionManager.getFactionOfRecruit(level, recruit);
        if (factionId == null) return null;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return null;
        return VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
    }

    /**
     * Puts the recruit into the group of {@code factionId} at {@code center} (leaving any other
     * group), makes it leader when the group has none, and gives it the village goals if loaded.
     */
    public static void addMember(ServerLevel level, String factionId, BlockPos center, UUID recruit) {
        if (level == null || factionId == null || center == null || recruit == null) return;
        NPCGroup group = getOrCreate(level, factionId, center);
        for (NPCGroup g : getAllGroups(level).values()) {
            if (g != group) dropMember(level, g, recruit);
        }
        group.members.add(recruit);
        Entity e = level.m_8791_(recruit);
        // A recruit that led before a restart takes the lead back.
        if (e instanceof AbstractRecruitEntity r && r.getPersistentData().m_128471_("VR_VillageLeader")
                && !isLiveLeader(level, group)) {
            setLeader(group, recruit);
        }
        ensureLeader(level, group);
        if (e instanceof AbstractRecruitEntity r && r.m_6084_()) {
            boolean leads = recruit.equals(group.leader);
            // Goals are only rebuilt when the role changed, so running goals keep their state.
            if (!hasGoalsFor(r, leads)) giveVillageGoals(r, factionId, leads);
            r.getPersistentData().m_128379_("VR_SanityFixed", true);
        }
    }

    /**
     * Removes the recruit from the group of {@code factionId} at {@code center}, or from every group
     * of that faction when {@code center} is null.
     */
    public static void removeMember(ServerLevel level, String factionId, BlockPos center, UUID recruit) {
        if (level == null || recruit == null) return;
        if (center != null && factionId != null) {
            NPCGroup g = getAllGroups(level).get(groupIdOf(factionId, center));
            if (g != null) dropMember(level, g, recruit);
            return;
        }
        String prefix = factionId == null ? null : factionId + CENTER_SEP;
        for (NPCGroup g : getAllGroups(level).values()) {
            if (prefix == null || g.groupID.startsWith(prefix)) dropMember(level, g, recruit);
        }
    }

    /** Removes the recruit from every group of this level. */
    public static void removeFromAllGroups(ServerLevel level, UUID recruit) {
        removeMember(level, null, null, recruit);
    }

    /** Drops the group of {@code factionId} at {@code center}, taking the village goals from its loaded members. */
    public static void removeGroup(ServerLevel level, String factionId, BlockPos center) {
        if (level == null || factionId == null || center == null) return;
        NPCGroup g = getAllGroups(level).remove(groupIdOf(factionId, center));
        if (g == null) return;
        for (UUID id : g.members) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) removeVillageGoals(r);
        }
    }

    /**
     * Removes members that are gone for good (loaded but dead, or missing while the centre's chunk
     * is loaded, where the garrison stands) and returns how many living members are loaded.
     */
    public static int pruneAndCountMembers(ServerLevel level, NPCGroup group) {
        if (level == null || group == null) return 0;
        boolean centreLoaded = group.patrolCenter != null && level.m_46749_(group.patrolCenter);
        int alive = 0;
        Iterator<UUID> it = group.members.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity e = level.m_8791_(id);
            if (e instanceof LivingEntity le && le.m_6084_() && !le.m_213877_()) {
                alive++;
            } else if (e != null || centreLoaded) {
                it.remove();
            }
        }
        if (group.leader != null && !group.members.contains(group.leader)) group.leader = null;
        ensureLeader(level, group);
        return alive;
    }

    /** True when the recruit leads one of this level's groups. */
    public static boolean isVillageLeader(ServerLevel level, UUID recruit) {
        if (level == null || recruit == null) return false;
        for (NPCGroup g : getAllGroups(level).values()) {
            if (recruit.equals(g.leader)) return true;
        }
        return false;
    }

    /** Workers and nobles belong to a village but never fight in its groups. */
    public static boolean isNonSoldierRecruit(AbstractRecruitEntity recruit) {
        return recruit instanceof AbstractWorkerEntity || recruit instanceof VillagerNobleEntity;
    }

    /** True when the recruit carries any village group goal. */
    public static boolean hasVillageGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return false;
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            if (isMovementGoal(wg.m_26015_())) return true;
        }
        return false;
    }

    /**
     * Takes the village follow and patrol goals from the recruit, so it stays where it is put
     * (a factory guard at its post); the defend goal stays.
     */
    public static void removeVillageMovementGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        List<Goal> drop = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            if (isMovementGoal(wg.m_26015_())) drop.add(wg.m_26015_());
        }
        for (Goal g : drop) recruit.f_21345_.m_25363_(g);
    }

    // ---------------------------------------------------------------------------------------

    private static boolean isMovementGoal(Goal g) {
        return g instanceof FollowLeaderGoal || g instanceof FollowTargetOrLeaderGoal
                || g instanceof PatrolVillageGoal;
    }

    private static void dropMember(ServerLevel level, NPCGroup g, UUID recruit) {
        if (!g.members.remove(recruit)) return;
        if (recruit.equals(g.leader)) {
            g.leader = null;
            ensureLeader(level, g);
        }
        if (recruit.equals(g.targetFinder)) g.targetFinder = null;
    }

    private static boolean isLiveLeader(ServerLevel level, NPCGroup g) {
        if (g.leader == null || !g.members.contains(g.leader)) return false;
        Entity e = level.m_8791_(g.leader);
        // An unloaded leader still leads; a loaded dead one does not.
        return e == null || (e instanceof LivingEntity le && le.m_6084_());
    }

    /** Gives the group a leader when it has none (or a dead one): its first loaded living member. */
    private static void ensureLeader(ServerLevel level, NPCGroup g) {
        if (isLiveLeader(level, g)) return;
        UUID pick = null;
        for (UUID id : g.members) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r && r.m_6084_()) {
                pick = id;
                break;
            }
        }
        if (pick == null && g.leader != null && !g.members.contains(g.leader)) g.leader = null;
        if (pick != null) setLeader(g, pick);
    }

    /**
     * Makes {@code id} the leader. Only the field changes here, as this also runs from inside goal
     * checks; the goals follow when the recruit next passes {@link #addMember} (the group sanity
     * re-verifies every recruit periodically).
     */
    private static void setLeader(NPCGroup g, UUID id) {
        g.leader = id;
    }

    /** True when the recruit already carries the village goals of its role. */
    private static boolean hasGoalsFor(AbstractRecruitEntity recruit, boolean leader) {
        boolean patrol = false, follow = false;
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            Goal g = wg.m_26015_();
            if (g instanceof PatrolVillageGoal) patrol = true;
            if (g instanceof FollowTargetOrLeaderGoal) follow = true;
        }
        return leader ? patrol && !follow : follow && !patrol;
    }

    /** Replaces the recruit's village goals with the leader's or a follower's set. */
    private static void giveVillageGoals(AbstractRecruitEntity recruit, String factionId, boolean leader) {
        removeVillageGoals(recruit);
        recruit.f_21345_.m_25352_(PRIO_GATE, new VRGateInteractGoal(recruit));
        if (leader) {
            recruit.f_21345_.m_25352_(PRIO_FORWARD, new LeaderTargetForwarderGoal(recruit, factionId));
            recruit.f_21345_.m_25352_(PRIO_PATROL, new PatrolVillageGoal(recruit, factionId));
        } else {
            recruit.f_21345_.m_25352_(PRIO_FOLLOW, new FollowTargetOrLeaderGoal(recruit, factionId));
            // Owned or grouped recruits skip the goal above; this one still keeps them with the leader.
            recruit.f_21345_.m_25352_(PRIO_FOLLOW_FALLBACK, new FollowLeaderGoal(recruit, factionId));
        }
        recruit.f_21346_.m_25352_(PRIO_DEFEND, new VillageDefendGoal(recruit, factionId, DEFEND_RADIUS));
    }

    /** Removes every village goal (both selectors). */
    private static void removeVillageGoals(AbstractRecruitEntity recruit) {
        List<Goal> drop = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            Goal g = wg.m_26015_();
            if (isMovementGoal(g) || g instanceof LeaderTargetForwarderGoal || g instanceof VRGateInteractGoal
                    || g instanceof VillageDefendGoal) drop.add(g);
        }
        for (Goal g : drop) recruit.f_21345_.m_25363_(g);
        drop.clear();
        for (WrappedGoal wg : recruit.f_21346_.m_148105_()) {
            if (wg.m_26015_() instanceof VillageDefendGoal) drop.add(wg.m_26015_());
        }
        for (Goal g : drop) recruit.f_21346_.m_25363_(g);
    }
}
