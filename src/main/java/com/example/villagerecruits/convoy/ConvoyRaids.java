package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Convoy ambush raids. A convoy near an at-war faction's center (or, at a lower rate, anywhere) may be attacked:
 * a visible convoy gets a spawned party of tagged recruit raiders, an unwatched one is simply lost.
 * Raiders are despawned by {@link #cullFor} or {@link #sweepExpired}.
 */
public final class ConvoyRaids {
    private ConvoyRaids() {}

    public static final String TAG_RAIDER = "VR_ConvoyRaider";
    public static final String TAG_RAID_TARGET = "VR_ConvoyRaidTarget";
    /** Owner faction of a raid party; empty for bandits. */
    public static final String TAG_RAID_OWNER = "VR_ConvoyRaidOwner";

    /** Game time at which the raider was spawned. */
    public static final String TAG_RAID_BORN = "VR_ConvoyRaidBorn";

    /** Rolls for an ambush on this convoy, at most once per configured interval. */
    public static void maybeAmbush(ServerLevel level, Convoy c, long now, boolean visible) {
        if (!VRConfig.COMMON.CONVOY_RAIDS_ENABLED.get()) return;
        long every = VRConfig.COMMON.CONVOY_RAID_INTERVAL_TICKS.get();
        if (now - c.lastRaidCheck < every) return;
        // Stamped before the route and party tests, so a roll skipped for any reason below still
        // uses up the whole interval.
        c.lastRaidCheck = now;

        // No raids near either end of the route.
        double p = c.progress();
        // Only progress from 0.15 to 0.9 inclusive can be raided.
        if (p < 0.15 || p > 0.9) return;
        // An unwatched convoy skips this scan, since it can only be lost, never given a party.
        if (visible && partyAlive(level, c)) return; // one ambush at a time per convoy

        VillageFaction enemy = nearestEnemy(level, c);
        // A faction miss falls through to the bandit roll, so the odds stack near an enemy. With
        // chances 0.2 and 0.1, a faction raid is 0.2 and bandits are 0.8 × 0.1 = 0.08.
        if (enemy != null && level.f_46441_.m_188500_() < VRConfig.COMMON.CONVOY_RAID_CHANCE.get()) {
            // An unwatched convoy is lost outright; only a visible one gets a real party.
            if (visible) spawnRaid(level, c, enemy); else ConvoyManager.lose(level, c, enemy, "raided");
            return;
        }
        // Otherwise bandits may strike.
        if (level.f_46441_.m_188500_() < VRConfig.COMMON.CONVOY_BANDIT_CHANCE.get()) {
            if (visible) spawnRaid(level, c, null); else ConvoyManager.lose(level, c, null, "bandits took it");
        }
    }

    private static VillageFaction nearestEnemy(ServerLevel level, Convoy c) {
        double range = VRConfig.COMMON.CONVOY_RAID_RANGE.get();
        // Compared against squared block distance, e.g. a range of 64 gives 4096.
        double rangeSq = range * range;
        VillageFaction best = null;
        double bestDist = Double.MAX_VALUE;
        // The at-war faction with the nearest center within range.
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            // The convoy's own faction and factions without an id never raid it.
            if (f == null || f.id == null || f.id.equals(c.ownerFactionId)) continue;
            if (!FactionTargeting.atWar(f.id, c.ownerFactionId)) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (center == null) continue;
                double d = center.m_123331_(c.pos);
                // Strict less-than keeps the first faction found when two centers are equally
                // close.
                if (d <= rangeSq && d < bestDist) { bestDist = d; best = f; }
            }
        }
        return best;
    }

    private static void spawnRaid(ServerLevel level, Convoy c, VillageFaction raiderFaction) {
        int n = VRConfig.COMMON.CONVOY_RAID_PARTY_SIZE.get();
        double dist = VRConfig.COMMON.CONVOY_RAID_SPAWN_DISTANCE.get();
        int spawned = 0;
        // Each raider draws its own angle, so the party spreads around the convoy.
        for (int i = 0; i < n; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // A spot at the given distance and angle around the convoy.
            BlockPos at = VRSpawn.deploySpotAround(level, c.pos, dist, angle);
            if (spawnRaider(level, c, raiderFaction, at) != null) spawned++;
        }
        // Nothing is announced when every spawn failed, and the interval is already spent.
        if (spawned == 0) return;
        String who = raiderFaction != null ? raiderFaction.id : "Bandits";
        announce(level, c, "§c" + who + " are attacking a convoy!");
        ConvoyDiagnostics.note("AMBUSH on " + c.id.toString().substring(0, 8) + " by " + who);
    }

    /** @return the spawned raider, or null when it could not be created or spawned. */
    private static Entity spawnRaider(ServerLevel level, Convoy c, VillageFaction raiderFaction, BlockPos at) {
        try {
            // One in three raiders is a bowman.
            EntityType<?> type = level.f_46441_.m_188503_(3) == 0 ? ModEntityTypes.BOWMAN.get() : ModEntityTypes.RECRUIT.get();
            Object created = type.m_20615_(level);
            // Anything other than a recruit entity counts as a failed spawn.
            if (!(created instanceof AbstractRecruitEntity r)) return null;
            r.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            ForgeEventFactory.onFinalizeSpawn(r, level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            r.getPersistentData().m_128379_(TAG_RAIDER, true);
            r.getPersistentData().m_128359_(TAG_RAID_TARGET, c.id.toString());
            // An empty owner string is what isBandit reads as a bandit.
            r.getPersistentData().m_128359_(TAG_RAID_OWNER, raiderFaction != null ? raiderFaction.id : "");
            // isSpent measures lifetime from this game time.
            r.getPersistentData().m_128356_(TAG_RAID_BORN, level.m_46467_());
            // Un-owned, so the raider acts as a hostile unit.
            r.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            r.setIsOwned(false);
            r.m_21530_();

            if (raiderFaction != null) {
                r.getPersistentData().m_128359_("VillageFactionID", raiderFaction.id);
                PlayerTeam team = level.m_6188_().m_83489_(raiderFaction.id);
                if (team != null) level.m_6188_().m_6546_(r.m_6302_(), team);
                r.m_6593_(Component.m_237113_("Raider"));
            } else {
                r.m_6593_(Component.m_237113_("Bandit"));
            }
            ConvoyOutfit.dress(raiderFaction, r);
            ConvoyOutfit.maybeFirearm(r, VRConfig.COMMON.CONVOY_RAIDER_FIREARM_CHANCE.get());
            // The raider joins the world only after it is tagged and dressed; a throw before this
            // point adds nothing.
            level.m_7967_(r);
            return r;
        } catch (Throwable t) {
            // Any failure, including in finalize or outfitting, counts as not spawned and the loop
            // goes on with the rest of the party.
            SpawnFailureLog.once("convoy raider", at, t);
            return null;
        }
    }

    /** Tells players near the convoy; chat failures are swallowed so they never break the convoy tick. */
    private static void announce(ServerLevel level, Convoy c, String text) {
        try {
            double radius = VRConfig.COMMON.CONVOY_ANNOUNCE_RADIUS.get();
            double radiusSq = radius * radius;
            Component msg = Component.m_237113_("[Convoy] ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(text));
            // Players in other levels are skipped; the distance is squared, like the raid range.
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                if (p.m_9236_() != level) continue;
                if (p.m_20183_().m_123331_(c.pos) <= radiusSq) p.m_213846_(msg);
            }
        } catch (Throwable ignored) {
        }
    }

    /** {@code true} for a raider without an owner faction. */
    public static boolean isBandit(LivingEntity e) {
        return isRaider(e) && e.getPersistentData().m_128461_(TAG_RAID_OWNER).isEmpty();
    }

    private static boolean partyAlive(ServerLevel level, Convoy c) {
        try {
            String id = c.id.toString();
            // The same 96-block cube as cullFor, not a sphere. If the query throws, the party
            // counts as gone, so an ambush may proceed.
            return !level.m_6249_((Entity) null, new AABB(c.pos).m_82400_(96.0),
                    e -> isRaider(e) && id.equals(e.getPersistentData().m_128461_(TAG_RAID_TARGET))).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    private static final long SWEEP_INTERVAL = 100L;
    private static final double SWEEP_RADIUS = 128.0;
    private static final double CULL_RADIUS = 96.0;
    /**
     * One timestamp serves every level passed to sweepExpired, so a sweep in one level throttles
     * the others.
     */
    private static long lastSweep = 0L;
    static void resetSweep() { lastSweep = 0L; }

    /**
     * Despawns raiders near players whose convoy is gone or whose lifetime has run out. Throttled to one scan per
     * {@link #SWEEP_INTERVAL} ticks.
     */
    public static void sweepExpired(ServerLevel level, long now, long lifetime) {
        if (now - lastSweep < SWEEP_INTERVAL) return;
        lastSweep = now;
        try {
            // Only raiders within 128 blocks of some player are checked. Others stay until a
            // player comes near or cullFor reaches them.
            for (ServerPlayer p : level.m_6907_()) {
                for (Entity e : level.m_6249_((Entity) null, p.m_20191_().m_82400_(SWEEP_RADIUS),
                        en -> isRaider(en) && isSpent(en, now, lifetime))) {
                    e.m_146870_();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean isRaider(Entity e) {
        return e != null && e.getPersistentData().m_128471_(TAG_RAIDER);
    }

    public static boolean isSpent(Entity e, long now, long lifetime) {
        if (!isRaider(e)) return false;
        String id = e.getPersistentData().m_128461_(TAG_RAID_TARGET);
        try {
            if (ConvoyData.byId(UUID.fromString(id)) == null) return true; // convoy already resolved
        } catch (IllegalArgumentException ex) {
            // An unparseable target id counts as spent.
            return true;
        }
        long born = e.getPersistentData().m_128454_(TAG_RAID_BORN);
        // A lifetime of zero or less turns off age expiry. For example, a raider born at 1000 with
        // a lifetime of 6000 is spent from tick 7000.
        return lifetime > 0 && now - born >= lifetime;
    }

    /** Despawns this convoy's raiders around its position; never throws into the caller. */
    public static void cullFor(ServerLevel level, Convoy c) {
        if (level == null || c == null) return;
        try {
            // A cube reaching 96 blocks each way from the convoy's block, matching partyAlive.
            AABB box = new AABB(c.pos).m_82400_(CULL_RADIUS);
            String id = c.id.toString();
            for (Entity e : level.m_6249_((Entity) null, box,
                    en -> isRaider(en) && id.equals(en.getPersistentData().m_128461_(TAG_RAID_TARGET)))) {
                e.m_146870_();
            }
        } catch (Throwable ignored) {
        }
    }
}
