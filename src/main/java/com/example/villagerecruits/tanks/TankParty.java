/*
 * Spawns a tank party of one vehicle with one recruit crewman seated in it, and later removes
 * those bodies again. deploy checks its arguments and the bridge, picks a standable spot near the
 * arrival point, spawns the first registered vehicle type, then tags it, puts it on the faction's
 * team and loads it with shells. It then spawns the crewman, boards him and stocks him, and only
 * then builds the Deployment. Each failure records its reason in the shared static lastFailure and
 * discards whatever was already spawned. tearDown and discardBody take bodies off their team
 * before removing them, and isTankBody recognises them by the shared TAG_TANK persistent tag.
 */
package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Spawns a tank party: a vehicle with one seated crewman. The result is a {@link Deployment}
 * holding both entity {@link UUID}s, or {@code null} with {@link #lastFailure()} saying where
 * it went wrong.
 */
public final class TankParty {

    private TankParty() {
    }

    /**
     * Shared by all deploy calls and written only by fail, so after a successful deploy it still
     * holds the reason from the last failure.
     */
    private static String lastFailure = "none yet";

    public static String lastFailure() {
        return lastFailure;
    }

    /**
     * What was deployed. Returned only when BOTH the vehicle and its crewman exist and are
     * seated, so anything holding one of these has real entities behind it.
     */
    public static final class Deployment {

        public final UUID jobId;
        public final String factionId;
        public final BlockPos homeCenter;
        public final BlockPos objective;
        /** The vehicle entity. */
        public UUID vehicleId;
        /** The seated crewman. */
        public UUID crewId;
        public long lastFire;

        public long asleepSince;

        public LivingEntity target;

        public Path path;
        public int pathNode;
        public long pathAt;
        public BlockPos pathGoal;

        public int engagedTargetId = -1;

        public long engagedAt;

        public Vec3 advanceFrom;
        public double advanceDist;

        public Deployment(UUID jobId, String factionId, BlockPos home, BlockPos objective) {
            this.jobId = jobId;
            this.factionId = factionId;
            // A null home or objective is kept as null instead of throwing, so a deployment may
            // have no home centre or no objective.
            this.homeCenter = home == null ? null : home.m_7949_();
            this.objective = objective == null ? null : objective.m_7949_();
        }
    }

    /**
     * Deploys the vehicle and seats a crewman in it.
     *
     * @return the deployment, or {@code null} if either entity could not be created or seated
     *         (see {@link #lastFailure()}).
     */
    public static Deployment deploy(ServerLevel level,
                                    VillageFaction home, BlockPos homeCenter, BlockPos at, BlockPos objective) {
        // Only level, home and at are required; homeCenter and objective may be null and are
        // passed through to the Deployment.
        if (level == null || home == null || at == null) {
            return fail("bad arguments");
        }
        if (!TankBridge.available()) {
            return fail("the Laendli bridge did not resolve");
        }
        // The spot is searched at radius 3.0 around the arrival point, starting from a random
        // angle in [0, 2π), so repeated deployments at one point need not land on the same block.
        BlockPos spot = VRSpawn.deploySpotAround(level, at, 3.0,
                level.f_46441_.m_188500_() * Math.PI * 2);
        if (spot == null) {
            return fail("no standable ground within reach of the arrival point");
        }

        // The same job id is written into both bodies' persistent data and into the Deployment,
        // which ties the vehicle, the crewman and the record together.
        UUID jobId = UUID.randomUUID();

        // -- the vehicle --------------------------------------------------
        String vehicleType = pickVehicle(level);
        if (vehicleType == null) {
            return fail("no Laendli tank entity type is registered");
        }
        Entity vehicle = TankBridge.spawn(level, vehicleType, spot);
        if (vehicle == null) {
            return fail("the vehicle entity could not be spawned (" + vehicleType
                    + ") - " + TankBridge.spawnFailure());
        }
        // TAG_TANK is what isTankBody and TankSpawnGuard look for, so it must be set on the
        // vehicle.
        vehicle.getPersistentData().m_128379_(TAG_TANK, true);
        vehicle.getPersistentData().m_128359_(TAG_TANK_JOB, jobId.toString());
        vehicle.getPersistentData().m_128359_("VillageFactionID", home.id);
        // With no home centre, TAG_TANK_HOME is never written.
        if (homeCenter != null) {
            vehicle.getPersistentData().m_128356_(TAG_TANK_HOME, VillageFaction.centerKey(homeCenter));
        }
        joinTeam(level, vehicle, home);

        // Rounds are withdrawn from the faction's supply when a magazine is required; -1 otherwise.
        int shells = -1;
        // When no magazine is required, shells stays -1. That same value goes to both resupply and
        // stockCrew, so the vehicle and crewman get matching loads.
        if (TankMagazine.required()) {
            int want = VRConfig.COMMON.TANK_AMMO_PER_LOAD.get();
            shells = TankMagazine.withdraw(level, home, want);
        }
        TankBridge.resupply(vehicle, shells);

        // -- the crewman --------------------------------------------------
        AbstractRecruitEntity crew = spawnCrew(level, home, spot, jobId);
        if (crew == null) {
            // The vehicle already exists in the level, so it is removed here to keep a failed
            // deploy from leaving an empty vehicle behind.
            vehicle.m_146870_();
            return fail("the crewmember could not be spawned");
        }
        // Both the boarding call's result and the follow-up riding check must hold. If either
        // fails, both bodies are removed.
        if (!crew.m_7998_(vehicle, true) || !crew.m_20159_()) {
            crew.m_146870_();
            vehicle.m_146870_();
            return fail("the crewmember could not board the vehicle");
        }
        TankBridge.stockCrew(crew, vehicleType, shells);

        // The Deployment is built only after both bodies exist and the crewman is seated, as the
        // Deployment class promises.
        Deployment d = new Deployment(jobId, home.id, homeCenter, objective);
        d.vehicleId = vehicle.m_20148_();
        d.crewId = crew.m_20148_();
        return d;
    }

    /**
     * Returns null so that each failing check in deploy can be a single return fail(...) line.
     */
    private static Deployment fail(String why) {
        lastFailure = why;
        return null;
    }

    /** The first of the bridge's vehicle paths that is a registered entity type. */
    private static String pickVehicle(ServerLevel level) {
        // The order of the bridge's paths sets the preference. Each path is checked under the
        // laendli_transport namespace, but it is returned without the prefix, the form
        // TankBridge.spawn and stockCrew receive.
        for (String path : TankBridge.vehiclePaths()) {
            if (EntityType.m_20632_("laendli_transport:" + path).isPresent()) {
                return path;
            }
        }
        return null;
    }

    private static AbstractRecruitEntity spawnCrew(ServerLevel level, VillageFaction home,
                                                   BlockPos at, UUID jobId) {
        try {
            RecruitEntity crew = ModEntityTypes.RECRUIT.get().m_20615_(level);
            if (crew == null) {
                return null;
            }
            // The x and z offsets of 0.5 place the crewman at the middle of the block rather than
            // on its corner.
            crew.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            ForgeEventFactory.onFinalizeSpawn(crew, level, level.m_6436_(at),
                    MobSpawnType.EVENT, null, null);
            crew.getPersistentData().m_128379_(TAG_TANK, true);
            crew.getPersistentData().m_128379_(TAG_CREW, true);
            crew.getPersistentData().m_128359_(TAG_TANK_JOB, jobId.toString());
            crew.getPersistentData().m_128359_("VillageFactionID", home.id);
            crew.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            crew.setIsOwned(true);
            crew.m_21530_();
            crew.m_6593_(Component.m_237113_("Crewmember"));
            // If the level refuses the entity, null is returned before the team join. deploy then
            // removes only the vehicle, since the crewman never entered the level.
            if (!level.m_7967_(crew)) {
                return null;
            }
            joinTeam(level, crew, home);
            return crew;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void joinTeam(ServerLevel level, Entity body, VillageFaction home) {
        try {
            // The team is looked up by the faction id. If no team has that name, the body simply
            // stays off any team, and errors are swallowed so a deploy never fails over team
            // membership.
            PlayerTeam team = level.m_6188_().m_83489_(home.id);
            if (team != null) {
                level.m_6188_().m_6546_(body.m_6302_(), team);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void leaveTeam(ServerLevel level, Entity body) {
        try {
            // The team is looked up by the entity's own scoreboard name, so a body on no team is
            // left untouched.
            PlayerTeam team = level.m_6188_().m_83500_(body.m_6302_());
            if (team == null) {
                return;
            }
            level.m_6188_().m_6519_(body.m_6302_(), team);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isTankBody(Entity e) {
        // Both the vehicle and the crewman carry TAG_TANK, so this is true for either of them.
        return e != null && e.getPersistentData().m_128471_(TAG_TANK);
    }

    /** Removes a deployment's bodies. Safe with {@code null} ids. */
    public static void tearDown(ServerLevel level, Deployment d) {
        if (level == null || d == null) {
            return;
        }
        // The crewman is discarded before the vehicle he rides.
        discard(level, d.crewId);
        discard(level, d.vehicleId);
    }

    private static void discard(ServerLevel level, UUID id) {
        if (id == null) {
            return;
        }
        // An id that no longer resolves in this level is skipped without error.
        Entity e = level.m_8791_(id);
        if (e != null) {
            discardBody(level, e);
        }
    }

    /** Removes a deployed body after taking it off its team. */
    public static void discardBody(ServerLevel level, Entity e) {
        if (level == null || e == null) {
            return;
        }
        // The body leaves its team first, because its scoreboard name is needed for that step.
        leaveTeam(level, e);
        e.m_146870_();
    }

    public static final String TAG_TANK = "VR_Tank";
    public static final String TAG_TANK_JOB = "VR_TankJob";
    public static final String TAG_CREW = "VR_TankCrew";

    /** Centre key of the village the vehicle belongs to. */
    public static final String TAG_TANK_HOME = "VR_TankHome";
}
