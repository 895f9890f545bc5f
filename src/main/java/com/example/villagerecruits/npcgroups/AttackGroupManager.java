package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.armory.EquipmentPriority;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;

public class AttackGroupManager {

    private static final double GROUP_LOOKUP_RADIUS = 64.0;

    private static final int VERTICAL_SEARCH = 8;
    /** How far a deployment scans outward from a flooded spawn point for dry ground. */
    private static final int LAND_SEARCH_RADIUS = 48;

    // Default distance from the defender center at which attackers are placed.
    private static final double ATTACKER_SPAWN_RADIUS = 100.0;

    /** Create an attack from a commander order, splitting off a party of warriors. */
    public static VillageNPCGroupManager.NPCGroup createAttackGroup(ServerLevel level,
                                                      VillageFaction attacker,
                                                      BlockPos attackerCenter,
                                                      VillageFaction defender,
                                                      BlockPos defenderCenter) {
        return createAttackGroup(level, attacker, attackerCenter, defender, defenderCenter, false, 0);
    }

    /** Create an attack, optionally pulling reinforcements from nearby same-faction groups. */
    public static VillageNPCGroupManager.NPCGroup createAttackGroup(ServerLevel level,
                                                      VillageFaction attacker,
                                                      BlockPos attackerCenter,
                                                      VillageFaction defender,
                                                      BlockPos defenderCenter,
                                                      boolean reinforce) {
        return createAttackGroup(level, attacker, attackerCenter, defender, defenderCenter, reinforce, 0);
    }

    /**
     * Send a party from {@code attacker}'s group centered near
     * {@code attackerCenter} against the village centered at
     * {@code defenderCenter}, which must be {@code defender}'s claim center.
     * The party is deployed directly without forming a group, so this always
     * returns {@code null}.
     */
    public static VillageNPCGroupManager.NPCGroup createAttackGroup(ServerLevel level,
                                                      VillageFaction attacker,
                                                      BlockPos attackerCenter,
                                                      VillageFaction defender,
                                                      BlockPos defenderCenter,
                                                      boolean reinforce,
                                                      int commandedAmount) {
        if (attacker == null || defender == null || attackerCenter == null || defenderCenter == null) {
            return null;
        }

        // The target must be the defender's own claim center.
        String ownerAtDefCenter = VillageClaimIntegration.getFactionIdAtClaimCenter(level, defenderCenter);
        if (ownerAtDefCenter == null || !ownerAtDefCenter.equals(defender.id)) {
            return null;
        }

        VillageNPCGroupManager.NPCGroup mainGroup = VillageNPCGroupManager.findVillageGroupNear(level,
                attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
        if (mainGroup == null || mainGroup.members.isEmpty()) return null;

        List<UUID> recruits = new ArrayList<>(mainGroup.members);
        recruits.remove(mainGroup.leader);
        if (recruits.isEmpty()) return null;

        int attackerCount;
        if (commandedAmount > 0) {
            // Commanded size: when reinforcing, hold back the minimum garrison,
            // unless that would leave nobody to send.
            int reserve = reinforce ? VRConfig.COMMON.ATTACK_MIN_GARRISON.get() : 0;
            int originAvail = Math.max(0, recruits.size() - reserve);
            if (originAvail == 0) originAvail = recruits.size();
            attackerCount = Math.min(commandedAmount, originAvail);
        } else {
            int minAttackers = VRConfig.COMMON.ATTACK_MIN_ATTACKERS.get();
            double minFrac = VRConfig.COMMON.ATTACK_PARTY_MIN_FRACTION.get();
            double maxFrac = Math.max(minFrac, VRConfig.COMMON.ATTACK_PARTY_MAX_FRACTION.get());
            if (recruits.size() < minAttackers) {
                attackerCount = recruits.size();
            } else {
                // Randomized party: a different fraction each order, within the
                // configured band, but at least ATTACK_MIN_ATTACKERS.
                double factor = minFrac + level.f_46441_.m_188500_() * (maxFrac - minFrac);
                attackerCount = Math.max(minAttackers, (int) (recruits.size() * factor));
                attackerCount = Math.min(attackerCount, recruits.size());
            }
        }

        Collections.shuffle(recruits, new Random());
        // Limit how many elites join the party by the configured siege quota.
        int siegeMax = VRConfig.COMMON.SIEGE_ELITE_MAX.get();
        int siegeMin = EliteQuota.clampMin(
                VRConfig.COMMON.SIEGE_ELITE_MIN.get(), siegeMax);
        List<UUID> attackers = EliteQuota.select(
                level, recruits, attackerCount, siegeMin, siegeMax);

        if (reinforce) {
            List<UUID> extra = gatherReinforcements(level, attacker.id, attackerCenter, mainGroup.groupID);
            if (commandedAmount > 0) {
                // The commanded amount is the total deployment: reinforcements
                // only fill the shortfall.
                int need = commandedAmount - attackers.size();
                if (need > 0) {
                    if (extra.size() > need) extra = new ArrayList<>(extra.subList(0, need));
                    attackers.addAll(extra);
                }
            } else {
                // Without a commanded amount every gathered reinforcement marches.
                attackers.addAll(extra);
            }
        }

        // Optionally prepare every marcher before deployment; those that fail
        // to prepare are dropped.
        if (VRConfig.COMMON.ATTACK_EQUIP_ON_DEPLOY.get()) {
            // Kit them in the village's equipment-delivery order: what it can pay for goes there first.
            List<UUID> queue = EquipmentPriority.orderedQueue(level, attacker);
            attackers.sort(Comparator.comparingInt(queue::indexOf));
            List<UUID> ready = new ArrayList<>(attackers.size());
            for (UUID id : attackers) {
                UUID out = VillageRecruitEvolution
                        .prepareForDeploy(level, attacker, id);
                if (out != null) ready.add(out);
            }
            attackers = ready;
        }

        // Add commanders to the party before deploying it.
        int wantCmd = VRConfig.COMMON.BATTLE_COMMANDERS_JOINING.get();
        if (wantCmd > 0) {
            VillageNPCGroupManager.NPCGroup homeGroup = VillageNPCGroupManager.findVillageGroupNear(level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
            attackers.addAll(BattleManager.pickCommanders(level, attackerCenter, homeGroup, wantCmd));
        }

        deployAttackers(level, attacker.id, attackers, defenderCenter);
        return null;
    }

    /**
     * Why a {@link #createAttackGroup} call would be rejected, or {@code null} if
     * the order would deploy a force. Walks the same gates in the same order.
     */
    public static String explainAttackRefusal(ServerLevel level,
                                              VillageFaction attacker,
                                              BlockPos attackerCenter,
                                              VillageFaction defender,
                                              BlockPos defenderCenter,
                                              boolean reinforce,
                                              int commandedAmount) {
        if (level == null || attacker == null || defender == null
                || attackerCenter == null || defenderCenter == null) {
            return "Something is wrong with that order.";
        }

        String ownerAtDefCenter = VillageClaimIntegration
                .getFactionIdAtClaimCenter(level, defenderCenter);
        if (ownerAtDefCenter == null || !ownerAtDefCenter.equals(defender.id)) {
            return "We cannot march on that: it is not the heart of their territory.";
        }

        VillageNPCGroupManager.NPCGroup mainGroup = VillageNPCGroupManager.findVillageGroupNear(
                level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
        if (mainGroup == null || mainGroup.members.isEmpty()) {
            return "That village has no garrison to send.";
        }

        List<UUID> recruits = new ArrayList<>(mainGroup.members);
        recruits.remove(mainGroup.leader);
        if (recruits.isEmpty()) {
            return "Only our leader is there — there is nobody to send.";
        }
        int loaded = 0;
        for (UUID id : recruits) {
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r
                    && !r.m_21224_()) {
                loaded++;
            }
        }
        int reserve = reinforce ? VRConfig.COMMON.ATTACK_MIN_GARRISON.get() : 0;
        if (loaded <= 0) {
            // No member is currently loaded in the world.
            return "Our soldiers there are too far away to muster (" + recruits.size()
                    + " on the rolls, none of them awake). Go to the village and order it again.";
        }
        if (deployableNow(level, attacker, attackerCenter, reinforce, commandedAmount) <= 0) {
            return "We have too few soldiers to spare: " + recruits.size()
                    + " on the rolls, " + loaded + " able to march, and "
                    + reserve + " must hold the village.";
        }
        return null;
    }

    /**
     * Warriors that could march right now: loaded, living members other than
     * the leader and guards, capped by {@link #estimateAttackerCount}.
     */
    public static int deployableNow(ServerLevel level,
                                    VillageFaction attacker,
                                    BlockPos attackerCenter,
                                    boolean reinforce,
                                    int commandedAmount) {
        if (level == null || attacker == null || attackerCenter == null) return 0;
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(
                level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
        if (g == null) return 0;
        int loaded = 0;
        for (UUID id : g.members) {
            // Warriors only: neither the leader nor guards are counted.
            if (id.equals(g.leader)) continue;
            Entity e = level.m_8791_(id);
            if (FactoryGuards.isGuard(e)) continue;
            if (e instanceof AbstractRecruitEntity r
                    && !r.m_21224_()) {
                loaded++;
            }
        }
        return Math.min(loaded, estimateAttackerCount(
                level, attacker, attackerCenter, reinforce, commandedAmount));
    }

    /**
     * Warriors a raid order would muster, without deploying them. Mirrors
     * {@link #createAttackGroup} (reinforcements included) but uses the middle
     * of the party fraction band instead of a random roll. {@code 0} means the
     * order cannot muster anyone.
     */
    public static int estimateAttackerCount(ServerLevel level,
                                            VillageFaction attacker,
                                            BlockPos attackerCenter,
                                            boolean reinforce,
                                            int commandedAmount) {
        if (attacker == null || attackerCenter == null) return 0;
        VillageNPCGroupManager.NPCGroup mainGroup = VillageNPCGroupManager.findVillageGroupNear(
                level, attacker.id, attackerCenter, GROUP_LOOKUP_RADIUS);
        if (mainGroup == null || mainGroup.members.isEmpty()) return 0;

        List<UUID> recruits = new ArrayList<>(mainGroup.members);
        recruits.remove(mainGroup.leader);
        if (recruits.isEmpty()) return 0;

        int attackerCount;
        if (commandedAmount > 0) {
            int reserve = reinforce ? VRConfig.COMMON.ATTACK_MIN_GARRISON.get() : 0;
            int originAvail = Math.max(0, recruits.size() - reserve);
            if (originAvail == 0) originAvail = recruits.size();
            attackerCount = Math.min(commandedAmount, originAvail);
        } else {
            int minAttackers = VRConfig.COMMON.ATTACK_MIN_ATTACKERS.get();
            double minFrac = VRConfig.COMMON.ATTACK_PARTY_MIN_FRACTION.get();
            double maxFrac = Math.max(minFrac, VRConfig.COMMON.ATTACK_PARTY_MAX_FRACTION.get());
            if (recruits.size() < minAttackers) {
                // The whole garrison marches (small-village floor).
                attackerCount = recruits.size();
            } else {
                // Expected value of the random roll.
                double factor = (minFrac + maxFrac) / 2.0;
                attackerCount = Math.max(minAttackers, (int) (recruits.size() * factor));
                attackerCount = Math.min(attackerCount, recruits.size());
            }
        }

        if (reinforce) {
            int extra = gatherReinforcements(
                    level, attacker.id, attackerCenter, mainGroup.groupID).size();
            if (commandedAmount > 0) {
                // Total-target mode: fill the shortfall only.
                int need = commandedAmount - attackerCount;
                if (need > 0) attackerCount += Math.min(extra, need);
            } else {
                attackerCount += extra;
            }
        }
        return attackerCount;
    }

    /**
     * Spare members from the faction's other center groups within the
     * configured radius of {@code attackerCenter}. Each group keeps its minimum
     * garrison (guards excluded) and gives up a fraction of the rest, at least
     * one. Returns a new list, not a live member set.
     */
    private static List<UUID> gatherReinforcements(ServerLevel level, String factionID,
                                                  BlockPos attackerCenter, String mainGroupID) {
        List<UUID> out = new ArrayList<>();
        if (!VRConfig.COMMON.ATTACK_REINFORCE_ENABLED.get()) return out;

        String prefix = factionID + "_center_";
        double radius = VRConfig.COMMON.ATTACK_REINFORCE_RADIUS.get();
        double radiusSq = radius * radius; // compared against each group's patrol center
        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();
        double fraction = VRConfig.COMMON.ATTACK_REINFORCE_FRACTION.get();

        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g == null || g.groupID == null) continue;
            if (!g.groupID.startsWith(prefix)) continue;          // same faction, center groups only
            if (g.groupID.equals(mainGroupID)) continue;          // not the home group (already counted)
            if (g.patrolCenter == null || g.patrolCenter.m_123331_(attackerCenter) > radiusSq) continue;

            List<UUID> avail = new ArrayList<>(g.members);
            avail.remove(g.leader);
            avail.removeIf(id -> FactoryGuards.isGuard(level.m_8791_(id)));
            int spare = avail.size() - minGarrison;
            if (spare <= 0) continue;
            int take = (int) Math.ceil(spare * fraction);
            take = Math.max(1, Math.min(take, spare));
            Collections.shuffle(avail, new Random());
            out.addAll(avail.subList(0, take));
        }
        return out;
    }

    /**
     * Deploy the given warriors as attackers against {@code defenderCenter}
     * without forming an {@link VillageNPCGroupManager.NPCGroup}.
     */
    public static void deployAsAttackers(ServerLevel level, String factionID,
                                         List<UUID> attackers,
                                         BlockPos defenderCenter) {
        deployAsAttackers(level, factionID, attackers, defenderCenter, ATTACKER_SPAWN_RADIUS);
    }

    public static void deployAsAttackers(ServerLevel level, String factionID,
                                         List<UUID> attackers,
                                         BlockPos defenderCenter,
                                         double spawnRadius) {
        if (level == null || factionID == null || attackers == null || defenderCenter == null) return;
        deployAttackers(level, factionID, new ArrayList<>(attackers), defenderCenter, spawnRadius);
    }

    private static void deployAttackers(ServerLevel level, String factionID,
                                        List<UUID> attackers,
                                        BlockPos defenderCenter) {
        deployAttackers(level, factionID, attackers, defenderCenter, ATTACKER_SPAWN_RADIUS);
    }

    private static void deployAttackers(ServerLevel level, String factionID,
                                        List<UUID> attackers,
                                        BlockPos defenderCenter,
                                        double spawnRadius) {
        if (attackers.isEmpty()) return;

        for (UUID id : attackers) {
            Entity pe = level.m_8791_(id);
            if (pe instanceof AbstractRecruitEntity pr && !pr.m_21224_()) {
                pr.getPersistentData().m_128379_("VR_Attacker", true);
            }
        }

        double baseRadius = spawnRadius;
        double arcWidth = Math.PI / 3.0; // 60° arc
        double baseAngle = level.f_46441_.m_188500_() * Math.PI * 2.0;

        int n = attackers.size();
        BlockPos beachhead = null;   // latest dry landing found — partners wade here
        boolean noLandHere = false;  // this crossing has no dry border within reach
        BlockPos waterAnchor = null; // one soldier on the surface stands here, the
                                     // rest fan out around it
        for (int i = 0; i < n; i++) {
            UUID id = attackers.get(i);
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity recruit && !recruit.m_21224_()) {
                double angle = n == 1
                        ? baseAngle
                        : baseAngle - arcWidth / 2.0 + (double) i / (n - 1) * arcWidth;
                angle += (level.f_46441_.m_188500_() - 0.5) * 0.08;

                double radius = baseRadius + (level.f_46441_.m_188500_() - 0.5) * 1.5;
                int tx = defenderCenter.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
                int tz = defenderCenter.m_123343_() + (int) Math.round(Math.sin(angle) * radius);

                BlockPos spot = findGroundSpot(level, tx, defenderCenter.m_123342_(), tz);
                if (spot == null && beachhead != null) {
                    // The fan point has no ground spot: land near the last dry
                    // ground found instead.
                    spot = findGroundSpot(level,
                            beachhead.m_123341_() + level.f_46441_.m_188503_(7) - 3,
                            defenderCenter.m_123342_(),
                            beachhead.m_123343_() + level.f_46441_.m_188503_(7) - 3);
                    if (spot == null) spot = beachhead;
                } else if (spot == null && !noLandHere) {
                    // No dry ground found yet: scan outward for the nearest.
                    spot = VRSpawn.searchOutward(level, tx, tz, LAND_SEARCH_RADIUS,
                            (px, pz) -> findGroundSpot(level, px, defenderCenter.m_123342_(), pz));
                    if (spot == null) {
                        // No dry ground within reach: stop scanning for the rest
                        // of the army and place them on the surface.
                        noLandHere = true;
                    }
                }
                if (spot != null) beachhead = spot;

                // Place each marcher on the ground spot, beside the water anchor,
                // or at the first body-clear height above the surface.
                double safeX, safeY, safeZ;
                if (spot != null) {
                    safeX = spot.m_123341_() + 0.5;
                    safeY = spot.m_123342_();
                    safeZ = spot.m_123343_() + 0.5;
                } else {
                    if (waterAnchor != null) {
                        // Later marchers fan out around the anchor instead of
                        // stacking on one coordinate.
                        BlockPos near = VRSpawn.partySpot(level, waterAnchor, i + 1, 4.0);
                        safeX = near.m_123341_() + 0.5;
                        safeY = near.m_123342_();
                        safeZ = near.m_123343_() + 0.5;
                    } else {
                        int groundY = level.m_6924_(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                tx, tz);
                        BlockPos clear = VRSpawn.firstBodyClearAtOrAbove(level, tx, groundY, tz);
                        safeX = tx + 0.5;
                        safeY = clear != null ? clear.m_123342_() : groundY + 1.0;
                        safeZ = tz + 0.5;
                        waterAnchor = new BlockPos(tx, (int) Math.round(safeY), tz);
                    }
                }

                VillageNPCGroupManager.removeMember(level, factionID, null, id);

                recruit.getPersistentData().m_128379_("VR_Attacker", true);
                recruit.getPersistentData().m_128405_("VR_AttackCX", defenderCenter.m_123341_());
                recruit.getPersistentData().m_128405_("VR_AttackCY", defenderCenter.m_123342_());
                recruit.getPersistentData().m_128405_("VR_AttackCZ", defenderCenter.m_123343_());
                VillageCommanderManager
                        .releaseFromCommander(level, recruit);
                VRTeleport.hardTeleport(level, recruit, safeX, safeY, safeZ);
                // Make sure the recruit runs the attacker goals.
                AttackGoalEvents.ensureAttackerGoals(recruit);
            }
        }
    }

    /**
     * Ground-snapped {@code BlockPos} near the given column at {@code centerY},
     * or {@code null} when none is found within the vertical search range.
     */
    private static BlockPos findGroundSpot(ServerLevel level, int x, int centerY, int z) {
        return VRSpawn.groundSpotNearHeight(level, x, centerY, z, VERTICAL_SEARCH);
    }

    // --- attack groups are not tracked: queries report none, updates do nothing ---

    public static VillageNPCGroupManager.NPCGroup getAttackGroupForRecruit(UUID recruitUUID) { return null; }
    public static boolean hasActiveAttackGroup(String factionID) { return false; }
    public static VillageNPCGroupManager.NPCGroup getAttackGroup(String factionID) { return null; }
    public static boolean isAttackLeader(UUID uuid) { return false; }
    public static boolean isMemberOfAnyAttackGroup(UUID uuid) { return false; }
    public static void ensureLeaderAlive(ServerLevel level, String factionID, VillageNPCGroupManager.NPCGroup g) { }
    public static void setAttackSharedTarget(UUID recruitID, LivingEntity target) { }
    public static void clearAttackGroup(ServerLevel level, String factionID) { }
    public static void onConquest(ServerLevel level, String attackerFactionID) { }
    public static void onGroupWiped(ServerLevel level, String attackerFactionID) { }
}
