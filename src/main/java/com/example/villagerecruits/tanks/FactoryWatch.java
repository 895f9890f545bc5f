package com.example.villagerecruits.tanks;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.diplomacy.VRDiplomacy;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.PlayerHostilityTracker;
import com.example.villagerecruits.events.WorkerAlertListener;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Watches the tank factory floor. Players who are not welcome there are
 * warned and given a grace period; after that, or at once if they are hostile
 * or were fired on recently, the floor's guards are set on them. A floor with
 * no guards raises the workers' alarm instead.
 */
public final class FactoryWatch {

    private FactoryWatch() {
    }

    /** Cooldown (ticks) between warnings per outsider. */
    private static final long WARN_COOLDOWN = 200L;

    private static final Map<Long, Map<UUID, Long>> FIRED_ON = new ConcurrentHashMap<>();

    private static Map<UUID, Long> at(Map<Long, Map<UUID, Long>> bySite, VillageProductionManager.Site s) {
        return bySite.computeIfAbsent(s.anchor.m_121878_(), k -> new ConcurrentHashMap<>());
    }

    public static void tick(ServerLevel level, VillageProductionManager.Site s, VillageFaction faction) {
        if (level == null || s == null || faction == null) return;
        if (s.subtype != ProductionSubtype.TANK_FACTORY) return;
        if (!VRConfig.COMMON.FACTORY_GUARDS_ENABLED.get()) return;

        // The floor's half-width, never below 8. A footprint side of 30 gives 15; a side of 10
        // gives 8.
        int reach = Math.max(8, ProductionSiteGeometry.footprintSide(level, s.anchor, s.structureKey) / 2);
        long now = level.m_46467_();
        // Guards drop targets that have walked off the floor.
        disengageIfOutside(level, s, reach);

        // Players who went offline or stepped off lose their first-seen tick. Coming back then
        // starts a fresh grace period, unless the re-entry window below applies.
        Map<UUID, Long> since = at(SINCE, s);
        since.keySet().removeIf(id -> {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            return p == null || !inside(p, s, reach);
        });
        // Forget warnings long past their cooldown.
        at(WARNED, s).values().removeIf(t -> now - t > WARN_COOLDOWN * 4);

        // WARNED holds the next allowed warning tick, so the pruning above drops an entry 800
        // ticks after that tick, or 1000 ticks after the warning itself.
        boolean outsiderOnFloor = false;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || p.m_7500_() || !inside(p, s, reach)) continue;
            FactoryGuards.Access a = FactoryGuards.accessFor(p, faction);
            if (a == FactoryGuards.Access.WELCOME) continue;
            // Hostile players get no grace.
            if (a == FactoryGuards.Access.HOSTILE) {
                openFire(level, s, faction, p, null);
                outsiderOnFloor = true;
                continue;
            }
            // A player fired on within the re-entry window gets no fresh grace.
            long reentry = VRConfig.COMMON.FACTORY_TRESPASS_REENTRY_TICKS.get();
            Long firedAt = at(FIRED_ON, s).get(p.m_20148_());
            // A reentry of 0 or less turns the window off. A recorded tick later than now is
            // ignored.
            if (reentry > 0 && firedAt != null && now - firedAt >= 0 && now - firedAt < reentry) {
                openFire(level, s, faction, p, null);
                outsiderOnFloor = true;
                continue;
            }
            long grace = VRConfig.COMMON.FACTORY_TRESPASS_GRACE_TICKS.get();
            // The first tick on the floor is kept, so grace runs from entry and later warnings
            // don't restart it.
            long firstSeen = since.computeIfAbsent(p.m_20148_(), k -> now);
            // With grace 200 and first seen 50 ticks ago, 150 ticks are left. That shows as (150 +
            // 19) / 20 = 8 seconds, rounded up and never below 1.
            long left = grace - (now - firstSeen);
            // Faction-less players with reputation below the threshold get no warning.
            boolean factionless = p.m_5647_() == null || p.m_5647_().m_5758_().isEmpty();
            // Warnings pass through warnOnce, so the countdown is shown at most once per
            // WARN_COOLDOWN.
            if (!factionless || FactionReputation.get(p.m_20148_(), faction.id)
                            >= VRConfig.COMMON.FACTORY_SILENT_BELOW_REP.get()) warnOnce(s, p, now,
                    grace < 0 ? "\"You have no business on this floor. Out.\""
                            : "\"You have no business on this floor. "
                                    + Math.max(1, (left + 19) / 20) + " seconds to be gone.\"",
                    ChatFormatting.YELLOW);
            outsiderOnFloor = true;
            // A negative grace only ever warns. A grace of 0 fires on the first tick the player is
            // seen.
            if (grace < 0 || left > 0) continue;
            // Lingered past the warning: the floor's guards are set on them.
            openFire(level, s, faction, p, "\"You were told to leave.\"");
            outsiderOnFloor = true;
        }

        // The village attack check only matters while no outsider is on the floor.
        boolean borderUnder = !outsiderOnFloor && VillageUnderAttack.isUnderAttack(
                level, faction.id, s.center);
        FactoryEvacuation.tick(level, s, faction, outsiderOnFloor, borderUnder);
    }

    private static void openFire(ServerLevel level, VillageProductionManager.Site s, VillageFaction faction,
                                 ServerPlayer p, String line) {
        // This runs every tick while a hostile player stays, so the mark and the fired-on tick
        // keep being refreshed. The fired-on tick starts the re-entry window.
        PlayerHostilityTracker
                .markHostile(faction.id, p.m_20148_(), level.m_46467_());
        at(FIRED_ON, s).put(p.m_20148_(), level.m_46467_());
        declareWarOn(level, faction, p);
        if (line != null) {
            // Passing a tick WARN_COOLDOWN early stores the current tick as the next allowed time.
            // This red line therefore puts no cooldown on later warnings.
            warnOnce(s, p, level.m_46467_() - WARN_COOLDOWN, line, ChatFormatting.RED);
        }
        callTheGuards(level, s, faction, p);
    }

    /**
     * Sets the trespasser's faction to ENEMY with this faction and announces
     * it, unless the two are already at war or allied.
     */
    private static void declareWarOn(ServerLevel level, VillageFaction faction, ServerPlayer trespasser) {
        if (!VRConfig.COMMON.FACTORY_TRESPASS_DECLARES_WAR.get()) return;
        String theirId = trespasser.m_5647_() == null ? null : trespasser.m_5647_().m_5758_();
        // No war against a player with no faction id, or with this faction's id.
        if (theirId == null || theirId.isEmpty() || theirId.equals(faction.id)) return;
        if (FactionTargeting.atWar(faction.id, theirId)) return;
        if (FactionTargeting.allied(faction.id, theirId)) return;
        // Any diplomacy failure is swallowed, so openFire still goes on to call the guards.
        try {
            RecruitsDiplomacyManager diplo =
                    FactionEvents.recruitsDiplomacyManager;
            if (diplo == null) return;
            // Read before the change so the announcement names the old relation.
            RecruitsDiplomacyManager.DiplomacyStatus prev =
                    diplo.getRelation(faction.id, theirId);
            VRDiplomacy.setSymmetric(diplo, faction.id, theirId,
                    RecruitsDiplomacyManager.DiplomacyStatus.ENEMY, level);
            VillageAnnouncer.announceDiplomacy(level,
                    faction.id, theirId, prev,
                    RecruitsDiplomacyManager.DiplomacyStatus.ENEMY);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A player tampering with the factory's machinery is fired on without
     * warning or grace, unless welcome on the floor.
     */
    public static void tamperedWith(ServerLevel level, ServerPlayer p, VillageFaction faction,
                                    VillageProductionManager.Site s) {
        // Creative and spectator players and welcome players are left alone.
        if (level == null || p == null || faction == null || s == null) return;
        if (!VRConfig.COMMON.FACTORY_GUARDS_ENABLED.get()) return;
        if (p.m_7500_() || p.m_5833_()) return;
        if (FactoryGuards.accessFor(p, faction)
                == FactoryGuards.Access.WELCOME) return;
        // Skips the grace period, the yellow warning and the re-entry check.
        openFire(level, s, faction, p, "\"Hands off that!\"");
    }

    /**
     * Per site, each player's UUID maps to the next tick a warning may be sent, not the tick it
     * was sent.
     */
    private static final Map<Long, Map<UUID, Long>> WARNED = new ConcurrentHashMap<>();
    /** When each outsider first lingered on each floor (first-step grace origin). */
    private static final Map<Long, Map<UUID, Long>> SINCE = new ConcurrentHashMap<>();

    /** Clears all per-site warning, grace and fired-on timers. */
    public static void reset() {
        // Clears every site at once, re-entry windows included.
        WARNED.clear();
        SINCE.clear();
        FIRED_ON.clear();
    }

    private static void callTheGuards(ServerLevel level, VillageProductionManager.Site s,
                                      VillageFaction faction, ServerPlayer intruder) {
        // Set the floor's guards on the intruder; a floor without guards
        // raises the workers' alarm instead.
        List<AbstractRecruitEntity> guards =
                FactoryGuards.guardsAt(level, s.anchor);
        if (!guards.isEmpty()) {
            for (var g : guards) {
                // Guards already on the intruder are skipped, so calls on each tick don't re-set
                // their target.
                if (g.m_5448_() == intruder) continue;
                g.m_6710_(intruder);
            }
        } else {
            // With no guards, the alarm is raised on every call, which is every tick while a
            // hostile player stays.
            WorkerAlertListener.raiseAlarm(level, faction, s.anchor, intruder);
        }
    }

    /** Guards drop any player target that has left the floor. */
    private static void disengageIfOutside(ServerLevel level, VillageProductionManager.Site s, int reach) {
        for (var g : FactoryGuards.guardsAt(level, s.anchor)) {
            // Only player targets off the floor are dropped; other targets are kept.
            if (!(g.m_5448_() instanceof ServerPlayer p) || inside(p, s, reach)) continue;
            g.m_6710_(null);
        }
    }

    private static boolean inside(ServerPlayer p, VillageProductionManager.Site s, int reach) {
        // An inclusive box. Reach 8 covers 17 by 17 blocks, and 12 blocks above and below the
        // anchor.
        return Math.abs(p.m_146903_() - s.anchor.m_123341_()) <= reach
                && Math.abs(p.m_146907_() - s.anchor.m_123343_()) <= reach
                && Math.abs(p.m_146904_() - s.anchor.m_123342_()) <= 12;
    }

    private static void warnOnce(VillageProductionManager.Site s, ServerPlayer p, long now,
                                 String line, ChatFormatting colour) {
        Map<UUID, Long> w = at(WARNED, s);
        Long next = w.get(p.m_20148_());
        if (next != null && now < next) return;
        w.put(p.m_20148_(), now + WARN_COOLDOWN);
        p.m_213846_(Component.m_237113_(line).m_130940_(colour));
        p.m_5661_(Component.m_237113_(line).m_130940_(colour), true);
    }
}
