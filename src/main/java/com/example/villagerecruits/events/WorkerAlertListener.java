package com.example.villagerecruits.events;

import com.example.villagerecruits.announce.VillageEnemyAlert;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.entities.ai.PlayerHostilityTracker;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.MinerEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets the village's civilian workers sound the alarm.
 *
 * <ul>
 *   <li>a worker is <b>damaged by an enemy</b> — non-allied attackers (and their owners) are marked
 *       hostile to the worker's faction, and the garrison is alerted;</li>
 *   <li>a worker <b>sees</b> an enemy within its alert radius — the nearest one is reported to the
 *       garrison (checked every {@link #TICK_INTERVAL} ticks per worker).</li>
 * </ul>
 *
 * <p>Whether someone is an enemy is decided by {@link FactionTargeting#isEnemy}. The hurt event itself
 * is never cancelled or changed.</p>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class WorkerAlertListener {

    /** Ticks between a worker's scans for nearby enemies. */
    private static final int TICK_INTERVAL = 40;

    /** Only a village whose center lies within this distance of the alert responds. */
    private static double localResponseRange() { return VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get(); }

    private WorkerAlertListener() {}

    private static boolean isVillageWorker(Entity e) {
        return e instanceof AbstractWorkerEntity w && VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID());
    }

    private static VillageFaction factionOf(AbstractWorkerEntity worker) {
        Team t = worker.m_5647_();
        if (t == null) return null;
        return VillageFactionManager.getFaction(t.m_5758_());
    }

    /** Someone who may trigger an alert: alive, not removed, and not a drowned or guardian. */
    private static boolean alertable(LivingEntity e) {
        return e != null
                && e.m_6084_()
                && !e.m_213877_()
                && !(e instanceof Drowned)
                && !(e instanceof Guardian)
                && !(e instanceof ElderGuardian);
    }

    // ── Path A: a worker is hit ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void onWorkerHurt(LivingHurtEvent event) {
        if (!VRConfig.COMMON.WORKER_ALERT_ENABLED.get()) return;
        if (!isVillageWorker(event.getEntity())) return;
        AbstractWorkerEntity worker = (AbstractWorkerEntity) event.getEntity();
        // The check runs before the ServerLevel cast below, so that cast only sees server-side
        // workers.
        if (worker.m_9236_().m_5776_()) return;

        Entity src = event.getSource().m_7639_(); // the responsible entity, e.g. a projectile's shooter
        // Damage with no living responsible entity raises no alert and marks no one.
        if (!(src instanceof LivingEntity attacker) || !alertable(attacker)) return;

        ServerLevel level = (ServerLevel) worker.m_9236_();
        VillageFaction faction = factionOf(worker);
        if (faction == null) return;

        // A non-allied player attacker outside creative/spectator is marked hostile to the faction.
        if (attacker instanceof Player p && !p.m_7500_() && !p.m_5833_()
                && !FactionTargeting.areAllied(worker, attacker)) {
            PlayerHostilityTracker.markHostile(faction.id, p.m_20148_(), level.m_46467_());
        }
        // So is the owner behind a non-allied attacker.
        UUID attackerOwner = FactionTargeting.realOwnerOf(attacker);
        // The alliance test uses the attacker itself, not its owner.
        if (attackerOwner != null && !FactionTargeting.areAllied(worker, attacker)) {
            PlayerHostilityTracker.markHostile(faction.id, attackerOwner, level.m_46467_());
        }
        if (!FactionTargeting.isEnemy(worker, attacker)) return; // e.g. a declared NEUTRAL — don't wake the village for it
        alertGarrison(level, faction, worker.m_20183_(), attacker);
    }

    // ── Path B: a worker sees an enemy nearby ────────────────────────────────────

    @SubscribeEvent
    public static void onWorkerTick(LivingEvent.LivingTickEvent event) {
        if (!VRConfig.COMMON.WORKER_ALERT_ENABLED.get()) return;
        if (!isVillageWorker(event.getEntity())) return;
        // Miners don't take part in the proximity scan.
        if (event.getEntity() instanceof MinerEntity) return;
        AbstractWorkerEntity worker = (AbstractWorkerEntity) event.getEntity();
        if (worker.m_9236_().m_5776_()) return;
        // Stagger across workers (entity-id jitter) so a whole village does not scan on the same tick.
        if (((worker.f_19797_ + (worker.m_19879_() & 31)) % TICK_INTERVAL) != 0) return;
        if (!(worker.m_9236_() instanceof ServerLevel level)) return;

        VillageFaction faction = factionOf(worker);
        if (faction == null) return;

        double radius = VRConfig.COMMON.WORKER_ALERT_RADIUS.get();
        // The search area is a box grown by the radius on each side, so its corners reach farther
        // than the radius.
        AABB box = worker.m_20191_().m_82400_(radius);
        List<LivingEntity> threats = level.m_6443_(LivingEntity.class, box,
                e -> alertable(e) && FactionTargeting.isEnemy(worker, e));
        if (threats.isEmpty()) return;

        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : threats) {
            // Squared distance is enough here, since it is only used to pick the closest entity.
            double d = worker.m_20280_(e);
            if (d < best) { best = d; nearest = e; }
        }
        if (nearest != null) {
            alertGarrison(level, faction, worker.m_20183_(), nearest);
        }
    }

    // ── Path C: shared "tell the garrison there's an enemy here" ─────────────────

    /** Alerts the faction's nearest village group about an enemy at the given position. */
    public static void raiseAlarm(ServerLevel level, VillageFaction faction, BlockPos where, LivingEntity enemy) {
        // External callers get the same range, group and existing-target rules as workers.
        alertGarrison(level, faction, where, enemy);
    }

    private static void alertGarrison(ServerLevel level, VillageFaction faction, BlockPos where,
                                      LivingEntity enemy) {
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, where);
        if (center == null) return;
        double res = localResponseRange();
        // The distance is squared, so the range is squared too. Example: a radius of 48 is
        // compared against 2304.
        if (center.m_123331_(where) > res * res) return;
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(
                level, faction.id, center, 64.0);
        if (g == null) return;
        // Only take the enemy when the group has no live target; an existing one is kept.
        LivingEntity shared = g.sharedTarget;
        // A target counts as gone when it is null, not alive, removed, or m_21224_() is true.
        if (shared == null || !shared.m_6084_() || shared.m_213877_() || shared.m_21224_()) {
            g.sharedTarget = enemy;
            // targetFinder is cleared together with each newly taken target.
            g.targetFinder = null;
            g.inCombat = true;
            VillageEnemyAlert.onDetected(level, g, enemy); // announce only a newly taken target
        }
    }
}
