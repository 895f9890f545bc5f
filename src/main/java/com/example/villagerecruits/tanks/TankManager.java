package com.example.villagerecruits.tanks;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * The tanks out of their sheds. Each tick it finishes assemblies, sends a parked tank from each
 * side's village to every running battle, and drives the deployed ones: toward the fight, aiming
 * and firing at the nearest enemy. A tank whose battle ended goes back into its shed; one whose
 * vehicle or crewman died is written off. Deployments live in memory: a tank body found after a
 * restart is an orphan, and is returned to its home shed ({@link TankStock}, saved in
 * {@link com.example.villagerecruits.data.TankSaveData}).
 */
public final class TankManager {

    private TankManager() {}

    /** Deployed tanks by job id. */
    private static final Map<UUID, TankParty.Deployment> DEPLOYED = new LinkedHashMap<>();

    /** Ticks between two shells. */
    private static final long FIRE_COOLDOWN = 60L;
    /** Blocks around the vehicle searched for targets. */
    private static final double TARGET_RANGE = 48.0;
    /** Blocks from the objective at which the tank stops driving. */
    private static final double HOLD_DISTANCE = 12.0;

    /** Tanks a faction has out. */
    public static int deployedFor(String factionId) {
        if (factionId == null) return 0;
        int n = 0;
        for (TankParty.Deployment d : DEPLOYED.values()) if (factionId.equals(d.factionId)) n++;
        return n;
    }

    /** Tanks sent out from the village at {@code center}. */
    public static List<TankParty.Deployment> deployedFromCenter(BlockPos center) {
        List<TankParty.Deployment> out = new ArrayList<>();
        if (center == null) return out;
        for (TankParty.Deployment d : DEPLOYED.values()) if (center.equals(d.homeCenter)) out.add(d);
        return out;
    }

    /** True for a tank body (vehicle or crewman) whose job is not a running deployment. */
    public static boolean isOrphan(Entity e) {
        if (!TankParty.isTankBody(e)) return false;
        String job = e.getPersistentData().m_128461_(TankParty.TAG_TANK_JOB);
        if (job.isEmpty()) return true;
        try {
            return !DEPLOYED.containsKey(UUID.fromString(job));
        } catch (IllegalArgumentException bad) {
            return true;
        }
    }

    /** Puts an orphaned vehicle back into its home shed and removes the body (a crewman just goes). */
    public static void healOrphan(ServerLevel level, Entity e) {
        if (level == null || e == null) return;
        if (TankBridge.isTank(e) && e.getPersistentData().m_128441_(TankParty.TAG_TANK_HOME)) {
            TankStock.returnHomeKey(level, e.getPersistentData().m_128454_(TankParty.TAG_TANK_HOME));
        }
        TankParty.discardBody(level, e);
    }

    /** Makes the faction's deployed vehicles near {@code site} glow for {@code ticks}. */
    public static void highlightVehicles(ServerLevel level, String factionId, BlockPos site, double radius, int ticks) {
        if (level == null || factionId == null || site == null || ticks <= 0) return;
        double r2 = radius * radius;
        for (TankParty.Deployment d : DEPLOYED.values()) {
            if (!factionId.equals(d.factionId) || d.vehicleId == null) continue;
            Entity v = level.m_8791_(d.vehicleId);
            if (v instanceof LivingEntity lv && v.m_20183_().m_123331_(site) <= r2) {
                lv.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false));
            }
        }
    }

    /** Every tick on the overworld. */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        if (now % 20L == 0L && TankStock.completeAssemblies(level) > 0) {
            com.example.villagerecruits.data.TankSaveData.markDirty(level);
        }
        if (now % 20L == 5L) deployToBattles(level);
        if (now % 5L == 0L) drive(level, now);
    }

    /** Sends one parked tank from each side's village to every running battle that has none of theirs. */
    private static void deployToBattles(ServerLevel level) {
        if (!TankBridge.available()) return;
        for (Battle b : new ArrayList<>(BattleData.ACTIVE)) {
            if (b.isOver() || b.site == null) continue;
            send(level, b.attackerFactionId, b.attackerCenter, b.site);
            send(level, b.defenderFactionId, b.defenderCenter, b.site);
        }
    }

    private static void send(ServerLevel level, String factionId, BlockPos home, BlockPos site) {
        if (factionId == null || home == null) return;
        for (TankParty.Deployment d : DEPLOYED.values()) {
            if (factionId.equals(d.factionId) && site.equals(d.objective)) return; // already one there
        }
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null || TankStock.at(home) <= 0 || !TankStock.take(level, home)) return;
        // Arrive short of the fight, on the side of the home village.
        double dist = VRConfig.COMMON.TANK_DEPLOY_DISTANCE.get();
        double dx = home.m_123341_() - site.m_123341_();
        double dz = home.m_123343_() - site.m_123343_();
        double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        double k = Math.min(dist, len) / len;
        BlockPos at = new BlockPos(site.m_123341_() + (int) Math.round(dx * k), site.m_123342_(),
                site.m_123343_() + (int) Math.round(dz * k));
        TankParty.Deployment d = TankParty.deploy(level, faction, home, at, site);
        if (d == null) {
            TankStock.returnHome(level, home); // could not deploy: back into the shed
            return;
        }
        DEPLOYED.put(d.jobId, d);
    }

    private static boolean battleRunsAt(BlockPos site) {
        for (Battle b : BattleData.ACTIVE) {
            if (!b.isOver() && site != null && site.equals(b.site)) return true;
        }
        return false;
    }

    private static void drive(ServerLevel level, long now) {
        Iterator<TankParty.Deployment> it = DEPLOYED.values().iterator();
        while (it.hasNext()) {
            TankParty.Deployment d = it.next();
            Entity vehicle = d.vehicleId == null ? null : level.m_8791_(d.vehicleId);
            Entity crewE = d.crewId == null ? null : level.m_8791_(d.crewId);
            if (!battleRunsAt(d.objective)) {
                // The fight is over: the tank goes home.
                TankParty.tearDown(level, d);
                if (d.homeCenter != null) TankStock.returnHome(level, d.homeCenter);
                it.remove();
                continue;
            }
            if (vehicle == null && crewE == null) {
                if (d.asleepSince == 0L) d.asleepSince = now; // out of sight: wait
                continue;
            }
            d.asleepSince = 0L;
            boolean vehicleDead = vehicle == null || vehicle.m_213877_()
                    || (vehicle instanceof LivingEntity lv && !lv.m_6084_());
            if (vehicleDead || !(crewE instanceof AbstractRecruitEntity crew) || !crew.m_6084_()) {
                // Knocked out: the wreck and the survivor are removed, the tank is lost.
                TankParty.tearDown(level, d);
                it.remove();
                continue;
            }
            LivingEntity target = d.target;
            if (target == null || !target.m_6084_() || target.m_213877_()
                    || target.m_20280_(vehicle) > TARGET_RANGE * TARGET_RANGE) {
                target = nearestEnemy(level, crew, vehicle);
                d.target = target;
            }
            if (target != null) {
                TankBridge.aim(vehicle, target);
                if (now - d.lastFire >= FIRE_COOLDOWN && TankBridge.fire(level, vehicle, target)) {
                    d.lastFire = now;
                    TankRamGuard.note(vehicle, now);
                }
                continue;
            }
            double dx = d.objective.m_123341_() + 0.5 - vehicle.m_20185_();
            double dz = d.objective.m_123343_() + 0.5 - vehicle.m_20189_();
            if (dx * dx + dz * dz > HOLD_DISTANCE * HOLD_DISTANCE) {
                float yaw = (float) (Math.atan2(dz, dx) * 57.29577951308232) - 90.0F;
                TankBridge.steer(vehicle, crew, 1.0F, yaw);
                TankRamGuard.note(vehicle, now);
            } else {
                TankBridge.steer(vehicle, crew, 0.0F, vehicle.m_146908_());
            }
        }
    }

    private static LivingEntity nearestEnemy(ServerLevel level, AbstractRecruitEntity crew, Entity vehicle) {
        AABB box = vehicle.m_20191_().m_82400_(TARGET_RANGE);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, e -> e.m_6084_() && e != vehicle && e != crew)) {
            if (TankParty.isTankBody(e) && e.getPersistentData().m_128461_("VillageFactionID")
                    .equals(crew.getPersistentData().m_128461_("VillageFactionID"))) continue;
            if (!FactionTargeting.isEnemy(crew, e)) continue;
            double dd = e.m_20280_(vehicle);
            if (dd < bestD) { bestD = dd; best = e; }
        }
        return best;
    }
}
