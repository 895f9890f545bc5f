package com.example.villagerecruits.intel;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogAccess;
import com.example.villagerecruits.network.VRQueries;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Drives every in-flight {@link ScoutMission}: when a scout reaches the target it surveys the
 * real garrison, files a KNOWN intel row, shares the sighting with the observer's faction, and
 * reports the result to the leader. Parties that never arrive (scout slain, mission timed out)
 * fall back to SUSPECTED so the data isn't stranded in SCOUTING forever.
 *
 * <p>The scout is given a destination via the recruit move order and, while it is loaded, the
 * escort is pointed at it to keep up. When the scout is unloaded the march is modelled abstractly
 * off the pre-computed ETA.
 */
public final class ScoutMissionManager {

    /** How often the manager checks in (server ticks). */
    public static final int INTERVAL_TICKS = 20;

    /** Survey radius once the scout is at the garrison. */
    private static final double LOCAL_RADIUS = 120.0;

    /** Distance an escort may fall behind the scout before it is sent back to it. */
    private static final double ESCORT_LEASH = 12.0;

    private ScoutMissionManager() {}

    /**
     * Runs each in-flight mission one step and drops from MISSIONS every mission that is not
     * MARCHING afterwards.
     */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) return;
        if (IntelData.MISSIONS.isEmpty()) return;

        long now = level.m_46467_();
        Iterator<ScoutMission> it = IntelData.MISSIONS.iterator();
        while (it.hasNext()) {
            ScoutMission m = it.next();
            if (m.state == ScoutMission.State.MARCHING) advance(level, m, now);
            // Checked after advance() so a mission that arrives or fails on this pass is removed
            // in the same pass.
            if (m.state != ScoutMission.State.MARCHING) it.remove();
        }
    }

    /**
     * The order matters. The deadline wins over everything, a live scout is handled before any
     * death check, and the ETA counter only runs when the scout is neither live nor provably dead.
     */
    private static void advance(ServerLevel level, ScoutMission m, long now) {
        // Hard timeout first: a scout that has been travelling past its deadline is treated as lost.
        if (now >= m.deadline) {
            fail(level, m, "lost its way");
            return;
        }

        // scoutId is null when dispatch spawned no party; such a mission also has no lastKnownPos,
        // so it always resolves through the ETA counter or the deadline.
        Entity e = m.scoutId == null ? null : level.m_8791_(m.scoutId);
        if (e instanceof AbstractRecruitEntity scout && scout.m_6084_() && !scout.m_213877_()) {
            m.lastKnownPos = scout.m_20183_();
            double arrive = VRConfig.COMMON.INTEL_ARRIVE_RADIUS.get();
            // Squared distances are compared, e.g. an arrive radius of 16 means within 256 squared
            // blocks.
            if (scout.m_20183_().m_123331_(m.targetCenter) <= arrive * arrive) {
                arrive(level, m);
            } else {
                march(level, m, scout);
            }
            return;
        }

        // Scout is not live. Distinguish "unloaded" (proceed abstractly) from "slain" (surface).
        if (e != null) {
            // Entity object exists but is dead or removed — treat as the scout being killed.
            fail(level, m, "was killed");
            return;
        }
        // Needs a recorded position; without one the scout can never be judged dead this way.
        if (m.lastKnownPos != null && level.m_143340_(m.lastKnownPos)) {
            // Chunk is loaded yet the scout is gone — it died out there.
            fail(level, m, "was killed");
            return;
        }

        // Leg unloaded: model the journey against the ETA.
        m.abstractTicks += INTERVAL_TICKS;
        // Each call adds INTERVAL_TICKS, so this assumes tick() runs once per INTERVAL_TICKS. An
        // ETA of 300 is reached after 15 unloaded calls.
        if (m.abstractTicks >= m.etaTicks) arrive(level, m);
    }

    /** Send the party toward the target: scout leads, escort holds formation on it. */
    private static void march(ServerLevel level, ScoutMission m, AbstractRecruitEntity scout) {
        aim(scout, m.targetCenter);
        for (UUID id : m.escortIds) {
            // Escorts that are unloaded, dead or removed are skipped rather than dropped from the
            // mission.
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity guard)) continue;
            if (!guard.m_6084_() || guard.m_213877_()) continue;
            // Squared distance against 12 squared (144).
            if (guard.m_20280_(scout) > ESCORT_LEASH * ESCORT_LEASH) {
                aim(guard, scout.m_20183_());   // re-form the line around the scout
            } else {
                aim(guard, m.targetCenter);
            }
        }
    }

    private static void aim(AbstractRecruitEntity r, BlockPos to) {
        r.setMovePos(to);
        r.setShouldMovePos(true);
    }

    // -------- resolution --------

    private static void arrive(ServerLevel level, ScoutMission m) {
        // Set first so tick() removes the mission even if a later step throws.
        m.state = ScoutMission.State.ARRIVED;

        GarrisonIntel.Report survey = GarrisonIntel.survey(level, m.targetFactionId, m.targetCenter,
                LOCAL_RADIUS);

        IntelRecord r = IntelData.get(m.observerFactionId, m.targetCenterKey);
        // Without a matching intel row the survey is still shared and reported, just not stored.
        if (r != null) {
            IntelData.setState(level, r, IntelState.KNOWN);
            r.knownSince = level.m_46467_();
            r.garrisonEstimate = survey.soldiers();
            r.strengthEstimate = survey.strength();
            r.avgArmor = survey.avgArmor();
            r.firearms = survey.firearms();
            IntelData.markDirty(level);
        }

        // Share the sighting with the observer's faction.
        FogAccess.shareWithFaction(level, m.observerFactionId, m.targetCenter, m.targetFactionId,
                survey.soldiers(), VRQueries.isCapital(m.targetFactionId, m.targetCenter));

        report(level, m, ChatFormatting.GREEN,
                "Our scouts have found " + nameOf(level, m.targetFactionId) + ": "
                        + describe(survey) + ". We can move against them now.");

        dismiss(level, m);
    }

    private static void fail(ServerLevel level, ScoutMission m, String reason) {
        m.state = ScoutMission.State.FAILED;

        IntelRecord r = IntelData.get(m.observerFactionId, m.targetCenterKey);
        // Only SCOUTING rows are rolled back; a row already moved to another state is left as it
        // is.
        if (r != null && r.state == IntelState.SCOUTING) {
            // Fall back to SUSPECTED rather than erasing the intel.
            IntelData.setState(level, r, IntelState.SUSPECTED);
        }

        report(level, m, ChatFormatting.RED,
                "Our scouting party sent against " + nameOf(level, m.targetFactionId)
                        + " " + reason + ".");

        dismiss(level, m);
    }

    /** Discharge the expedition: remove every member still present. */
    private static void dismiss(ServerLevel level, ScoutMission m) {
        // With despawning off the party stays in the world, but cullOrphans will discard any of
        // them near a player, because their mission id is no longer live.
        if (!VRConfig.COMMON.INTEL_DESPAWN_PARTY.get()) return;
        for (UUID id : m.allMembers()) {
            // Only loaded members can be found here; unloaded ones are left alone.
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) {
                r.m_146870_();   // Entity.discard() — silent removal, no death/loot
            }
        }
    }

    /** Phrase a survey for the leader. */
    private static String describe(GarrisonIntel.Report r) {
        StringBuilder sb = new StringBuilder();
        sb.append(r.soldiers()).append(r.soldiers() == 1 ? " defender" : " defenders");
        // Armour below 1 is omitted; otherwise it is rounded, e.g. 4.6 prints as "5 armour".
        if (r.avgArmor() >= 1) sb.append(", ").append((long) Math.round(r.avgArmor())).append(" armour");
        if (r.firearms() > 0) sb.append(", ").append(r.firearms()).append(" with firearms");
        return sb.toString();
    }

    /**
     * Send a leader-facing message about a mission. No-op for AI observers; for a player faction
     * it goes only to online members who hold the leader role.
     */
    private static void report(ServerLevel level, ScoutMission m, ChatFormatting color, String text) {
        if (VillageFactionManager.isAiVillageFaction(m.observerFactionId)) return;
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // Players without a team cannot belong to the observer faction.
            if (p.m_5647_() == null) continue;
            if (!m.observerFactionId.equals(p.m_5647_().m_5758_())) continue;
            if (!LeaderInteractionManager.isFactionLeader(p, m.observerFactionId)) continue;
            p.m_213846_(
                    Component.m_237113_("[Scouts] ").m_130940_(ChatFormatting.GOLD)
                            .m_7220_(Component.m_237113_(text).m_130940_(color)));
        }
    }

    private static String nameOf(ServerLevel level, String factionId) {
        return Contract.factionDisplay(level, factionId);
    }

    /**
     * Despawn VR scouts near online players in this level whose persisted mission id no longer
     * matches anything in {@link IntelData#MISSIONS}.
     */
    public static void cullOrphans(ServerLevel level) {
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) return;
        List<String> live = new ArrayList<>();
        // Kept as strings because members carry their mission id as a string tag.
        for (ScoutMission m : IntelData.MISSIONS) live.add(m.id.toString());

        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_9236_() != level) continue;
            // Scans 128 blocks out in every direction from the player's box, so only scouts near
            // someone are culled.
            AABB box = p.m_20191_().m_82400_(128.0);
            for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                    e -> e.getPersistentData().m_128471_("VR_Scout"))) {
                String mission = r.getPersistentData().m_128461_("VR_ScoutMission");
                if (!live.contains(mission)) r.m_146870_();
            }
        }
    }

    /** True for recruits that belong to a scout party. */
    public static boolean isScoutParty(Entity e) {
        return e != null && e.getPersistentData().m_128471_(ScoutPartyFactory.TAG_SCOUT);
    }

    public static BlockPos targetOf(ScoutMission m) {
        // Null-safe: a null mission yields a null target.
        return m == null ? null : m.targetCenter;
    }
}
