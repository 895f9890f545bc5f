package com.example.villagerecruits.assessment;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.tanks.TankManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds and caches a {@link FactionAssessment} per faction for its current land
 * and strategic posture, recomputed periodically on the server tick.
 *
 * Consumers call {@link #get(String)} to read the cache;
 * {@link #forceRecompute(net.minecraft.server.level.ServerLevel)} recomputes immediately.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class FactionAssessmentManager {

    /** Game ticks between recompute passes. */
    private static final int RECOMPUTE_INTERVAL = 1200;

    /** Strength of a "paper" recruit (pending, not spawned yet). */
    private static final double PAPER_RECRUIT_STRENGTH = CombatStrength.unloaded();

    /** Proximity radius for "this faction is nearby". */
    private static final double NEARBY_RADIUS = 500.0;
    /**
     * Squared once so areClose can compare against it without a root.
     */
    private static final double NEARBY_RADIUS_SQ = NEARBY_RADIUS * NEARBY_RADIUS;

    /**
     * Replaced whole and never changed in place, so readers on other threads see either the old
     * snapshot or the new one.
     */
    private static volatile Map<String, FactionAssessment> CACHE = Collections.emptyMap();
    /**
     * Sentinel for "never computed"; isDue treats it as due at once.
     */
    private static final long NEVER = Long.MIN_VALUE;
    private static long lastComputeTick = NEVER;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in two phases; acting only on END gives one check per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld == null) return;
        long now = overworld.m_46467_();
        if (!isDue(now)) return;
        // Stamped before recompute, so if recompute throws, the next try waits a full interval
        // instead of running every tick.
        lastComputeTick = now;
        recompute(overworld);
    }

    /** Cached assessment for the faction, or null if it hasn't been published yet. */
    public static FactionAssessment get(String factionID) {
        if (factionID == null) return null;
        return CACHE.get(factionID);
    }

    /** Current snapshot of all known factions' assessments. */
    public static Collection<FactionAssessment> getAll() {
        // A live view of the map current at the call; after a recompute swaps CACHE it still shows
        // the old snapshot.
        return CACHE.values();
    }

    private static boolean isDue(long now) {
        if (lastComputeTick == NEVER) return true;
        // If game time went backwards, recompute at once instead of waiting for the clock to catch
        // up.
        if (now < lastComputeTick) return true; // game time went backwards
        return now - lastComputeTick >= RECOMPUTE_INTERVAL;
    }

    /** Drop all cached assessments. */
    public static void reset() {
        // Until the next tick recomputes, get returns null for every faction.
        CACHE = Collections.emptyMap();
        lastComputeTick = NEVER;
    }

    /** Recompute immediately. */
    public static void forceRecompute(ServerLevel level) {
        // Always works on m_129783_() of the server, whatever level is passed, the same level the
        // tick path uses.
        recompute(level.m_7654_().m_129783_());
        lastComputeTick = level.m_7654_().m_129783_().m_46467_();
    }

    /**
     * Share of the combined strength held by {@code a} — 0.5 means dead heat.
     * <pre>
     *   relativeStrength(attacker, defender) &lt; 0.5 → outmatched
     *   relativeStrength(attacker, defender) &gt; 0.5 → favorable
     * </pre>
     * A missing side counts as 0 strength; returns 0.5 if neither side has any.
     */
    public static double relativeStrength(FactionAssessment a, FactionAssessment b) {
        double sa = a != null ? a.militaryStrength : 0.0;
        double sb = b != null ? b.militaryStrength : 0.0;
        double tot = sa + sb;
        // Example: 30 against 10 gives 0.75; when both sides are zero this returns 0.5 rather than
        // dividing by zero.
        if (tot <= 0) return 0.5;
        return sa / tot;
    }

    /** Convenience — pulls both assessments out of the cache and evaluates. */
    public static double relativeStrength(String aID, String bID) {
        return relativeStrength(get(aID), get(bID));
    }

    /* ─── internals ───────────────────────────────────────────────────── */

    private static void recompute(ServerLevel level) {
        if (level == null) return;
        // Filled in a fresh map and published only at the end, so no reader sees a half-built
        // pass.
        Map<String, FactionAssessment> result = new HashMap<>();

        // 1) Seed each faction with its land + centers.
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            FactionAssessment a = new FactionAssessment(f.id);
            a.centers = VillageClaimIntegration.getCentersForFaction(level, f.id);
            a.villageCount = a.centers.size();
            a.centroid = computeCentroid(a.centers);
            // Economy/production base — read the faction's live pool + current income.
            a.economyPoints = f.economyPoints;
            // Example: 12 workers with VILLAGER_INCOME 5 gives 60.
            a.incomeRate = f.workers * VRConfig.COMMON.VILLAGER_INCOME.get();
            result.put(f.id, a);
        }

        // 2) Walk every NPC group once. Add strength to the owner faction
        //    (parsed from the "<faction>_center_" group id) + its patrol center.
        String prefixSep = "_center_";
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g.groupID == null) continue;
            if (g.isAttackGroup) continue; // attack groups are not counted
            int sep = g.groupID.indexOf(prefixSep);
            // sep <= 0 skips ids without the marker and ids that start with it. An id is cut at
            // the first "_center_", so a faction id that contains it will not match.
            if (sep <= 0) continue;
            String factionID = g.groupID.substring(0, sep);
            FactionAssessment a = result.get(factionID);
            // Groups whose faction was not seeded in step 1 are dropped.
            if (a == null) continue;

            double groupStrength = 0.0;
            // Unloaded or dead members still count, at 1.0 each, through memberStrength.
            for (UUID id : g.members) groupStrength += memberStrength(level, id, g);
            a.totalMembers += g.members.size();
            a.militaryStrength += groupStrength;
            // A group with no patrol center adds to the faction total but to no bucket, so
            // localStrengthNear never sees it.
            if (g.patrolCenter != null) {
                a.strengthByCenter.merge(g.patrolCenter, groupStrength, Double::sum);
            }
        }

        // 3) Pending "recruits" — paper armies not yet spawned still add strength.
        //    Bucket at the center whose pending pool they're pulled from.
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            FactionAssessment a = result.get(f.id);
            if (a == null) continue;
            for (BlockPos center : a.centers) {
                int pending = f.getPendingRecruits(center);
                if (pending <= 0) continue;
                a.totalMembers += pending;
                // Example: 4 pending recruits add 4.0.
                double s = pending * PAPER_RECRUIT_STRENGTH;
                a.militaryStrength += s;
                a.strengthByCenter.merge(center, s, Double::sum);
            }
        }

        // 3½) Armour. Tanks parked at each center are counted there and summed
        //     into the faction's fighting strength; deployed tanks add to the
        //     faction total only. Skipped entirely while tank threat is disabled.
        if (TankThreat.enabled()) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null) continue;
                FactionAssessment a = result.get(f.id);
                if (a == null) continue;
                for (BlockPos center : a.centers) {
                    int parked = TankThreat.parkedAt(center);
                    if (parked <= 0) continue;
                    double s = TankThreat.strengthOf(parked);
                    a.tanks += parked;
                    a.tankStrength += s;
                    a.militaryStrength += s;
                    a.strengthByCenter.merge(center, s, Double::sum);
                }
                // Armour a village already sent out.
                int deployed = TankManager.deployedFor(f.id);
                // Deployed tanks have no center, so they raise the totals but go into no bucket.
                if (deployed > 0) {
                    double s = TankThreat.strengthOf(deployed);
                    a.tanks += deployed;
                    a.tankStrength += s;
                    a.militaryStrength += s;
                }
            }
        }

        // 4) Nearby factions — any center of one within NEARBY_RADIUS of any
        //    center of the other puts them on each other's radar.
        var diplo = FactionEvents.recruitsDiplomacyManager;
        // Every ordered pair is visited, so each side gets its own nearby, enemy and ally entries,
        // using its own getRelation(a, b) answer.
        List<FactionAssessment> all = new ArrayList<>(result.values());

        // Example: one close enemy with 40 strength plus a 10 armour surcharge, against our 30,
        // leaves threatLevel at 20.
        for (FactionAssessment a : all) {
            for (FactionAssessment b : all) {
                if (a == b) continue;
                if (!areClose(a, b)) continue;
                a.nearbyFactions.add(b.factionID);

                RecruitsDiplomacyManager.DiplomacyStatus rel = diplo != null
                        ? diplo.getRelation(a.factionID, b.factionID) : null;
                if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                    a.enemies.add(b.factionID);
                    // Adds the enemy's whole militaryStrength, not just its strength near us. The
                    // surcharge uses its tankStrength, which is 0 while tank threat is off.
                    a.threatLevel += b.militaryStrength;
                    // Enemy tanks add extra threat when this faction cannot answer armour.
                    a.threatLevel += TankThreat.threatSurcharge(a.factionID, b.tankStrength);
                } else if (rel == RecruitsDiplomacyManager.DiplomacyStatus.ALLY) {
                    a.allies.add(b.factionID);
                }
            }
            // Net threat: enemy pressure minus our own strength.
            a.threatLevel -= a.militaryStrength;
        }

        // A single reference swap publishes the finished pass.
        CACHE = result;
    }

    private static double memberStrength(ServerLevel level, UUID id, VillageNPCGroupManager.NPCGroup g) {
        Entity e = level.m_8791_(id);
        // Anything that is not a recruit, or fails the m_21224_() check, falls back to the
        // unloaded 1.0, not 0.
        if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) {
            // A member is the leader only when its UUID equals the group's leader.
            return CombatStrength.of(r, id.equals(g.leader));
        }
        return CombatStrength.unloaded();
    }

    /** True if any of {@code a}'s centers is within NEARBY_RADIUS of any of {@code b}'s. */
    private static boolean areClose(FactionAssessment a, FactionAssessment b) {
        for (BlockPos pa : a.centers) {
            for (BlockPos pb : b.centers) {
                // Returns on the first pair in range; at worst it checks every pair of centers.
                if (pa.m_123331_(pb) <= NEARBY_RADIUS_SQ) return true;
            }
        }
        return false;
    }

    private static BlockPos computeCentroid(List<BlockPos> centers) {
        if (centers == null || centers.isEmpty()) return null;
        // Sums are long so many large coordinates cannot overflow before the division.
        long x = 0, y = 0, z = 0;
        for (BlockPos c : centers) {
            x += c.m_123341_(); y += c.m_123342_(); z += c.m_123343_();
        }
        int n = centers.size();
        // Integer division truncates toward zero: x values -1 and -2 average to -1.
        return new BlockPos((int) (x / n), (int) (y / n), (int) (z / n));
    }
}
