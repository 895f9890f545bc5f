package com.example.villagerecruits.intel;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.ScoutEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Builds and dispatches a {@link ScoutMission}: one scout escorted by a small mixed party
 * (melee guard, bowman, two crossbowmen). Every member is stamped with the mission id and faction
 * id so the {@link ScoutMissionManager} can find them again or dismiss them.
 *
 * <p>Members are owned by the fake owner account, join the observer's team, and have
 * {@code m_21530_} called to keep them from despawning.
 */
public final class ScoutPartyFactory {

    /** Marks a recruit as a member of a scout party. */
    public static final String TAG_SCOUT = "VR_Scout";
    /** Stamped on every member so the manager can resolve them back to their mission. */
    public static final String TAG_MISSION = "VR_ScoutMission";

    private ScoutPartyFactory() {}

    /**
     * Spawn the party at the approach point and build its mission.
     *
     * @return the assembled mission (also when the party could not be spawned), or {@code null}
     *         if any argument is null.
     */
    public static ScoutMission dispatch(ServerLevel level, VillageFaction observer,
                                        BlockPos fromCenter, IntelRecord record) {
        // Any null argument yields null rather than a mission.
        if (level == null || observer == null || record == null || fromCenter == null) return null;

        BlockPos target = record.targetCenter;
        BlockPos approach = approachPoint(fromCenter, target);
        int etaTicks = estimateTravelTicks(approach, target);

        long now = level.m_46467_();
        long timeout = VRConfig.COMMON.INTEL_MISSION_TIMEOUT_TICKS.get();
        // The deadline is at least twice the ETA, e.g. an ETA of 1200 with a timeout of 1000 gives
        // now + 2400.
        ScoutMission mission = new ScoutMission(observer.id, record.targetFactionId,
                record.targetCenterKey, target, now, etaTicks, now + Math.max(timeout, etaTicks * 2L));

        // Block coordinates shifted by 4 are chunk coordinates.
        if (!level.m_7232_(approach.m_123341_() >> 4, approach.m_123343_() >> 4)) {
            // The approach point is in unloaded land: hand back the mission without a party.
            return mission;
        }

        int sy = level.m_6924_(Heightmap.Types.WORLD_SURFACE, approach.m_123341_(), approach.m_123343_());
        BlockPos spawn = VRSpawn.groundSpotNearHeight(level, approach.m_123341_(), sy,
                approach.m_123343_());
        // As above, a mission without a scout is resolved by the manager purely by ETA and
        // deadline.
        if (spawn == null) return mission;

        ScoutEntity scout = spawnOne(level, observer, ModEntityTypes.SCOUT.get(), spawn, mission);
        if (scout == null) return mission;
        mission.scoutId = scout.m_20148_();
        mission.lastKnownPos = scout.m_20183_();

        // Escort: one melee guard, one bow, two crossbows.
        spawnEscort(level, observer, ModEntityTypes.RECRUIT.get(), spawn, mission);
        spawnEscort(level, observer, ModEntityTypes.BOWMAN.get(), spawn, mission);
        spawnEscort(level, observer, ModEntityTypes.CROSSBOWMAN.get(), spawn, mission);
        spawnEscort(level, observer, ModEntityTypes.CROSSBOWMAN.get(), spawn, mission);

        return mission;
    }

    /**
     * A point {@code INTEL_SPAWN_DISTANCE} horizontally away from {@code target} on the line
     * toward the observer, or the observer's centre if that is already closer.
     */
    private static BlockPos approachPoint(BlockPos fromCenter, BlockPos target) {
        double distance = VRConfig.COMMON.INTEL_SPAWN_DISTANCE.get();
        double dx = fromCenter.m_123341_() - target.m_123341_();
        double dz = fromCenter.m_123343_() - target.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Falls back to a point `distance` blocks along +X from the target.
        if (len < 1.0) {
            // Observer and target coincide — avoid dividing by ~zero.
            return new BlockPos(target.m_123341_() + (int) distance, target.m_123342_(),
                    target.m_123343_());
        }
        // When the observer is closer than the standoff distance, the party starts at the
        // observer's centre.
        if (len <= distance) return fromCenter;   // already inside the standoff ring
        // Target (0,64,0), observer (300,70,400), distance 100 gives len 500 and approach
        // (60,64,80). Y is always the target's.
        return new BlockPos(
                target.m_123341_() + (int) Math.round(dx / len * distance),
                target.m_123342_(),
                target.m_123343_() + (int) Math.round(dz / len * distance));
    }

    /** Abstract travel time, in ticks, for the unloaded-leg fallback in the manager. */
    private static int estimateTravelTicks(BlockPos from, BlockPos to) {
        // m_123331_ is a squared distance, hence the square root.
        double blocks = Math.sqrt(from.m_123331_(to));
        // The speed is floored at 0.1 so the division stays finite. For example, 500 blocks at 2.5
        // blocks/s is 200 s, or 4000 ticks.
        double blocksPerSecond = Math.max(0.1, VRConfig.COMMON.INTEL_TRAVEL_BLOCKS_PER_SECOND.get());
        // Never claim an instant arrival — at least one second of travel.
        return (int) Math.max(20, Math.round(blocks / blocksPerSecond * 20.0));
    }

    private static void spawnEscort(ServerLevel level, VillageFaction observer,
                                    EntityType<? extends AbstractRecruitEntity> type,
                                    BlockPos near, ScoutMission mission) {
        AbstractRecruitEntity e = spawnOne(level, observer, type, near, mission);
        if (e != null) mission.escortIds.add(e.m_20148_());
    }

    /**
     * Spawn one party member, tagged to the mission and the observer's faction and team.
     */
    @SuppressWarnings("unchecked")
    private static <T extends AbstractRecruitEntity> T spawnOne(ServerLevel level, VillageFaction observer,
                                                                EntityType<?> type, BlockPos near,
                                                                ScoutMission mission) {
        // Any failure, including exceptions, counts as this member not spawning.
        try {
            Object created = type.m_20615_(level);
            if (!(created instanceof AbstractRecruitEntity r)) return null;

            BlockPos spot = scatter(level, near);
            // The +0.5 centres the member on the block.
            r.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
            ForgeEventFactory.onFinalizeSpawn(r, level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);

            r.getPersistentData().m_128379_(TAG_SCOUT, true);
            r.getPersistentData().m_128359_(TAG_MISSION, mission.id.toString());
            r.getPersistentData().m_128359_("VillageFactionID", observer.id);

            r.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            r.setIsOwned(true);
            r.m_21530_();   // keep them from despawning on their own

            // Slow every member by the same factor so escorts hold station on the scout.
            slowDown(r);

            PlayerTeam team = level.m_6188_().m_83489_(observer.id);
            // If the observer has no scoreboard team, the member stays teamless.
            if (team != null) level.m_6188_().m_6546_(r.m_6302_(), team);

            // Added to the world only after tagging, ownership, speed and team are set. A throw
            // before this point leaves nothing spawned.
            level.m_7967_(r);
            return (T) r;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Scale a member's movement speed by {@code INTEL_SCOUT_SPEED}. No-op at 1.0 or above. */
    private static void slowDown(AbstractRecruitEntity r) {
        double factor = VRConfig.COMMON.INTEL_SCOUT_SPEED.get();
        if (factor >= 1.0) return;
        AttributeInstance speed = r.m_21051_(Attributes.f_22279_);
        // Scales the base value once at spawn, e.g. a base of 0.3 with a factor of 0.5 becomes
        // 0.15.
        if (speed != null) speed.m_22100_(speed.m_22115_() * factor);
    }

    /**
     * Tries up to 6 random offsets of -2..2 on each axis, then a deploy spot around `near`, and
     * finally `near` itself.
     */
    private static BlockPos scatter(ServerLevel level, BlockPos near) {
        for (int attempt = 0; attempt < 6; attempt++) {
            int ox = level.f_46441_.m_188503_(5) - 2;
            int oz = level.f_46441_.m_188503_(5) - 2;
            BlockPos candidate = VRSpawn.groundSpotNearHeight(level,
                    near.m_123341_() + ox, near.m_123342_(), near.m_123343_() + oz);
            if (candidate != null) return candidate;
        }
        BlockPos surfaced = VRSpawn.deploySpotAround(level, near, 0.0, 0.0);
        return surfaced != null ? surfaced : near;
    }
}
