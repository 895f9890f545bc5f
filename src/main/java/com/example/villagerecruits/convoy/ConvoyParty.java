package com.example.villagerecruits.convoy;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The bodies of a convoy: the courier who carries the goods and the escorts who protect him.
 * They are spawned where the convoy is when it comes into view, despawned when it travels on
 * paper again, set loose when the convoy is lost and stopped when it arrives.
 */
public final class ConvoyParty {

    private ConvoyParty() {}

    /** Flag on every convoy body; the convoy's id is under {@link #TAG_CONVOY_ID}. */
    private static final String TAG_CONVOY = "VR_Convoy";
    private static final String TAG_CONVOY_ID = "VR_ConvoyId";

    /** Escorts of every convoy, plus one per wealth step up to {@link #MAX_EXTRA_ESCORTS}. */
    private static final int BASE_ESCORTS = 2;
    private static final int MAX_EXTRA_ESCORTS = 2;
    /** Follow state under which a Recruits soldier protects another entity. */
    private static final int FOLLOW_PROTECT = 5;
    private static final int FOLLOW_WANDER = 0;

    /** The living, loaded entity with this id, or null. */
    public static Entity live(ServerLevel level, UUID id) {
        if (level == null || id == null) return null;
        Entity e = level.m_8791_(id);
        if (e == null || e.m_213877_()) return null;
        if (e instanceof LivingEntity le && !le.m_6084_()) return null;
        return e;
    }

    /** True for any body that belongs to a convoy. */
    public static boolean isConvoyMember(Entity e) {
        return e != null && e.getPersistentData().m_128471_(TAG_CONVOY);
    }

    /**
     * How far the faction has grown past a single village: one step per centre beyond the first.
     * Bigger factions ship more and send more escorts.
     */
    public static int wealthSteps(VillageFaction owner) {
        if (owner == null) return 0;
        return Math.max(0, VillageFactionManager.getAllCentersOfFaction(owner).size() - 1);
    }

    /** A recruit type's display name, e.g. {@code recruits:crossbowman} -> "Crossbowman". */
    public static String className(EntityType<?> type) {
        ResourceLocation key = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return "Recruit";
        StringBuilder sb = new StringBuilder();
        for (String part : key.m_135815_().split("_")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return sb.length() == 0 ? "Recruit" : sb.toString();
    }

    /**
     * Makes sure the convoy has bodies: when it has none yet, a courier and its escorts are spawned
     * at the convoy's position. False when the courier could not be placed.
     */
    public static boolean spawn(ServerLevel level, Convoy c, VillageFaction owner) {
        if (level == null || c == null || owner == null) return false;
        if (c.courierId != null) return true; // already walking
        BlockPos at = c.pos != null ? c.pos : c.origin;
        BlockPos spot = VRSpawn.deploySpotAround(level, at, 0.0, 0.0);
        if (spot == null) return false;
        AbstractRecruitEntity courier = spawnOne(level, c, owner, ModEntityTypes.RECRUIT.get(), spot, "Courier");
        if (courier == null) return false;
        c.courierId = courier.m_20148_();
        freeCourierMovement(courier);
        courier.setMovePos(c.destination);
        courier.setShouldMovePos(true);

        c.escortIds.clear();
        int escorts = BASE_ESCORTS + Math.min(MAX_EXTRA_ESCORTS, wealthSteps(owner));
        for (int i = 0; i < escorts; i++) {
            EntityType<? extends AbstractRecruitEntity> type =
                    i % 2 == 0 ? ModEntityTypes.RECRUIT.get() : ModEntityTypes.BOWMAN.get();
            BlockPos near = VRSpawn.partySpot(level, spot, i + 1, 3.0);
            AbstractRecruitEntity guard = spawnOne(level, c, owner, type, near, className(type));
            if (guard == null) continue;
            c.escortIds.add(guard.m_20148_());
            escort(guard, courier);
        }
        return true;
    }

    private static AbstractRecruitEntity spawnOne(ServerLevel level, Convoy c, VillageFaction owner,
                                                  EntityType<?> type, BlockPos at, String name) {
        try {
            Object created = type.m_20615_(level);
            if (!(created instanceof AbstractRecruitEntity r)) return null;
            r.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            ForgeEventFactory.onFinalizeSpawn(r, level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            r.getPersistentData().m_128379_(TAG_CONVOY, true);
            r.getPersistentData().m_128359_(TAG_CONVOY_ID, c.id.toString());
            r.getPersistentData().m_128359_("VillageFactionID", owner.id);
            r.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            r.setIsOwned(true);
            r.m_21530_();
            r.m_6593_(Component.m_237113_(name));
            ConvoyOutfit.dress(owner, r);
            if (!level.m_7967_(r)) return null;
            PlayerTeam team = level.m_6188_().m_83489_(owner.id);
            if (team != null) level.m_6188_().m_6546_(r.m_6302_(), team);
            return r;
        } catch (Throwable t) {
            SpawnFailureLog.once("convoy member", at, t);
            return null;
        }
    }

    /** Sets {@code guard} to protect {@code courier} and sends it his way. */
    public static void escort(Entity guard, Entity courier) {
        if (!(guard instanceof AbstractRecruitEntity r) || courier == null) return;
        r.setShouldHoldPos(false);
        r.clearHoldPos();
        r.setShouldMovePos(false);
        r.setProtectUUID(Optional.of(courier.m_20148_()));
        r.setFollowState(FOLLOW_PROTECT);
        r.setShouldProtect(true);
        r.m_21573_().m_5624_(courier, 1.1);
    }

    /** True when {@code guard} is protecting {@code courier}. */
    public static boolean isEscorting(Entity guard, Entity courier) {
        if (!(guard instanceof AbstractRecruitEntity r) || courier == null) return false;
        return r.getShouldProtect() && r.getProtectUUID().map(courier.m_20148_()::equals).orElse(false);
    }

    /** Drops a hold position so the courier can travel on. */
    public static void freeCourierMovement(AbstractRecruitEntity courier) {
        if (courier == null) return;
        courier.setShouldHoldPos(false);
        courier.clearHoldPos();
        courier.setFollowState(FOLLOW_WANDER);
    }

    /**
     * The convoy is lost: its bodies stop travelling and protecting and fend for themselves. They
     * stay convoy members until {@link #despawn} clears them.
     */
    public static void scatter(ServerLevel level, Convoy c) {
        if (level == null || c == null) return;
        for (UUID id : c.allMembers()) {
            if (!(live(level, id) instanceof AbstractRecruitEntity r)) continue;
            stopTravelling(r);
            r.setFollowState(FOLLOW_WANDER);
        }
    }

    /** The convoy arrived: its bodies stop and hold where they stand until they are despawned. */
    public static void disband(ServerLevel level, Convoy c) {
        if (level == null || c == null) return;
        for (UUID id : c.allMembers()) {
            if (!(live(level, id) instanceof AbstractRecruitEntity r)) continue;
            stopTravelling(r);
            r.setHoldPos(Vec3.m_82539_(r.m_20183_()));
            r.setShouldHoldPos(true);
        }
    }

    /** Drops a member's march and escort orders and stops it where it is. */
    private static void stopTravelling(AbstractRecruitEntity r) {
        r.setShouldMovePos(false);
        r.clearMovePos();
        r.setShouldProtect(false);
        r.setProtectUUID(Optional.empty());
        r.m_21573_().m_26573_();
    }

    /** Removes the convoy's loaded bodies; the convoy goes on travelling on paper. */
    public static void despawn(ServerLevel level, Convoy c) {
        if (level == null || c == null) return;
        for (UUID id : c.allMembers()) {
            Entity e = level.m_8791_(id);
            if (e != null) {
                PlayerTeam team = level.m_6188_().m_83500_(e.m_6302_());
                if (team != null) level.m_6188_().m_6519_(e.m_6302_(), team);
                e.m_146870_();
            }
        }
        c.courierId = null;
        c.escortIds.clear();
    }
}
