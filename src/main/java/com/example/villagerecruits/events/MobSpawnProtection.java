package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.MobSpawnPurgeData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps hostile mobs out of village territory in the Overworld. Safe zones are discs around every
 * settlement centre known to {@link VillageClaimIntegration} and {@link VillageFactionManager},
 * plus small discs around built city-plan plots. A settlement's radius grows with the number of
 * built plots in its city plan, up to a configured maximum.
 *
 * <p>Two spawn gates are used:
 * <ul>
 *   <li>{@link MobSpawnEvent.PositionCheck} is answered with {@link Event.Result#DENY} inside a
 *       zone.</li>
 *   <li>{@link MobSpawnEvent.FinalizeSpawn} cancels the spawn of a mob not yet added to the
 *       world inside a zone.</li>
 * </ul>
 * Only {@link MobCategory#MONSTER} is blocked, and {@link MobCategory#AMBIENT} when
 * {@code MOB_SPAWN_BLOCK_AMBIENT} is on. In addition, {@link #tick(ServerLevel)} purges hostiles
 * already standing in zones that have not been purged before.
 *
 * <p>Zone discs are rebuilt at most once per {@value #CACHE_TTL_TICKS} ticks and membership is a
 * squared-distance scan. When {@code MOB_SPAWN_BLOCK_ENABLED} is off, both handlers return
 * immediately.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MobSpawnProtection {

    /** Recompute the zone discs no more often than this. */
    private static final long CACHE_TTL_TICKS = 100L;

    /** A protection disc centred on a settlement column. */
    private static final class Zone {
        final int x;
        final int z;
        final int radius;
        final long radiusSq;

        Zone(int x, int z, int radius) {
            this.x = x;
            this.z = z;
            this.radius = radius;
            // Squared as long so large configured radii cannot overflow int. For example, 50000²
            // is 2.5e9, above Integer.MAX_VALUE.
            this.radiusSq = (long) radius * (long) radius;
        }

        long columnKey() {
            // Masking z stops a negative z from sign-extending into the x half. For example, x =
            // -1 and z = -2 give 0xFFFFFFFF_FFFFFFFE, which buildZones decodes back to (-1, -2).
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }
    }

    /** Game time of the last cache build; {@code Long.MIN_VALUE} means never built. */
    private static long cacheStamp = Long.MIN_VALUE;
    /** Last-built zone list. */
    private static List<Zone> cachedZones = new ArrayList<>();

    /** How many ticks after {@link #scheduleStartupRebuild(ServerLevel)} the one-shot zone rebuild fires. */
    private static final long STARTUP_REBUILD_DELAY = 100L;
    /** Absolute tick to fire the scheduled startup rebuild (Long.MIN_VALUE = unscheduled/consumed). */
    private static long startupRebuildAt = Long.MIN_VALUE;
    /** Absolute game time of the last periodic refresh; Long.MIN_VALUE forces one on the next tick. */
    private static long lastPeriodicRebuild = Long.MIN_VALUE;

    /** How often, in game ticks, {@link #tick(ServerLevel)} scans zones for mobs to purge. */
    private static final long PURGE_SCAN_INTERVAL = 100L;

    /** Arms a one-shot zone rebuild {@link #STARTUP_REBUILD_DELAY} ticks from now. */
    public static void scheduleStartupRebuild(ServerLevel level) {
        if (level == null) return;
        startupRebuildAt = level.m_46467_() + STARTUP_REBUILD_DELAY;
    }

    /**
     * Per-tick hook: fires the scheduled one-shot rebuild, refreshes the zones every
     * {@code MOB_SPAWN_BLOCK_REFRESH_INTERVAL} ticks (0 = never), then runs the purge scan.
     * No-op when {@code MOB_SPAWN_BLOCK_ENABLED} is off.
     */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.get()) return;
        long now = level.m_46467_();
        // Consumed before rebuilding, so each schedule fires exactly once.
        if (startupRebuildAt != Long.MIN_VALUE && now >= startupRebuildAt) {
            startupRebuildAt = Long.MIN_VALUE;
            rebuildZonesNow(level);
        }
        int interval = VRConfig.COMMON.MOB_SPAWN_BLOCK_REFRESH_INTERVAL.get();
        // The sentinel is tested explicitly because now - Long.MIN_VALUE overflows to a negative
        // number and would never reach the interval. With interval 0 there is no periodic rebuild,
        // and zones() still rebuilds lazily after CACHE_TTL_TICKS.
        if (interval > 0 && (lastPeriodicRebuild == Long.MIN_VALUE
                || now - lastPeriodicRebuild >= interval)) {
            lastPeriodicRebuild = now;
            rebuildZonesNow(level);
        }
        // Called every tick; it throttles itself.
        purgeNewZones(level, now);
    }

    /** Drop all cached state (zones, rebuild and purge stamps). */
    public static void reset() {
        cachedZones = new ArrayList<>();
        cacheStamp = Long.MIN_VALUE;
        startupRebuildAt = Long.MIN_VALUE;
        lastPeriodicRebuild = Long.MIN_VALUE;
        lastPurgeScan = Long.MIN_VALUE;
    }

    /** Absolute game time of the last purge scan; {@code Long.MIN_VALUE} forces one on the next tick. */
    private static long lastPurgeScan = Long.MIN_VALUE;

    /**
     * At most once per {@link #PURGE_SCAN_INTERVAL} ticks, purges every zone whose column is loaded
     * and that has not been purged before, then records it in {@link MobSpawnPurgeData} so each zone
     * is purged only once. Gated by {@code MOB_SPAWN_PURGE_ENABLED}.
     */
    private static void purgeNewZones(ServerLevel level, long now) {
        if (!VRConfig.COMMON.MOB_SPAWN_PURGE_ENABLED.get()) return;
        // Same sentinel reasoning as the periodic rebuild: the first call always scans.
        if (lastPurgeScan != Long.MIN_VALUE && now - lastPurgeScan < PURGE_SCAN_INTERVAL) return;
        lastPurgeScan = now;
        List<Zone> zs = zones(level);
        if (zs.isEmpty()) return;
        MobSpawnPurgeData data = MobSpawnPurgeData.get(level);
        boolean includePersistent = VRConfig.COMMON.MOB_SPAWN_PURGE_INCLUDE_PERSISTENT.get();
        for (Zone z : zs) {
            long key = z.columnKey();
            // Purge state is keyed by column only, so a zone whose radius later grows at the same
            // centre is not purged again.
            if (data.isPurged(key)) continue;
            if (!level.m_143340_(new BlockPos(z.x, level.m_5736_(), z.z))) continue; // column still unloaded — retry next pass
            purgeZone(level, z, includePersistent);
            data.markPurged(key);
        }
    }

    /**
     * Discards every blocked-category mob inside one zone's disc, except recruits. Unless
     * {@code includePersistent} is set, persistent, name-tagged, leashed, riding or ridden mobs are spared.
     */
    private static void purgeZone(ServerLevel level, Zone z, boolean includePersistent) {
        // The +1 on the max sides includes the far edge block. The box spans the full build
        // height, and the disc test below trims its corners.
        AABB box = new AABB(z.x - z.radius, level.m_141937_(), z.z - z.radius,
                z.x + z.radius + 1, level.m_151558_(), z.z + z.radius + 1);
        // Filtered to blocked categories up front, so the ambient setting applies to purges as
        // well as spawns.
        List<Mob> mobs = level.m_6443_(Mob.class, box, candidate -> blocked(candidate.m_6095_().m_20674_()));
        for (Mob m : mobs) {
            if (m.m_213877_()) continue;
            if (m instanceof AbstractRecruitEntity) continue;   // never purge recruits
            double dx = (z.x - m.m_20185_());
            double dz = (z.z - m.m_20189_());
            // Distance is taken from the zone's integer column, the same as in isInSafeZone.
            if (dx * dx + dz * dz > z.radiusSq) continue;       // corner of the AABB outside the disc
            if (!includePersistent && (m.m_21532_() || m.m_8077_() || m.m_21523_()
                    || m.m_20159_() || m.m_20160_())) continue; // spare persistent / named / leashed / riding / ridden
            m.m_146870_();
        }
    }

    /** Whether spawns of this category are blocked in safe zones. */
    private static boolean blocked(MobCategory category) {
        if (category == MobCategory.MONSTER) return true;
        // AMBIENT is blocked only while the flag is on. Every other category is never blocked.
        return category == MobCategory.AMBIENT && VRConfig.COMMON.MOB_SPAWN_BLOCK_AMBIENT.get();
    }

    @SubscribeEvent
    public static void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        if (!VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.get()) return;
        // Category is checked before the zone lookup, which may rebuild the cache.
        if (!blocked(event.getEntity().m_6095_().m_20674_())) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;     // Overworld only
        if (isInSafeZone(level, event.getX(), event.getZ())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!VRConfig.COMMON.MOB_SPAWN_BLOCK_ENABLED.get()) return;
        if (!blocked(event.getEntity().m_6095_().m_20674_())) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Same Overworld-only gate as onPositionCheck.
        if (level.m_46472_() != Level.f_46428_) return;
        // Only cancel spawns of mobs that have not entered the level yet.
        if (event.getEntity().isAddedToWorld()) return;
        if (isInSafeZone(level, event.getX(), event.getZ())) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * {@code true} iff {@code (x, z)} falls inside any zone disc. Zones are cached for
     * {@value #CACHE_TTL_TICKS} ticks; the check itself is a squared-distance scan.
     */
    public static boolean isInSafeZone(ServerLevel level, double x, double z) {
        for (Zone zone : zones(level)) {
            double dx = zone.x - x;
            double dz = zone.z - z;
            // The boundary is inclusive. An empty zone list means no position is ever protected.
            if (dx * dx + dz * dz <= zone.radiusSq) return true;
        }
        return false;
    }

    /** Cached zone list, rebuilt once it is older than {@link #CACHE_TTL_TICKS}. */
    private static List<Zone> zones(ServerLevel level) {
        long now = level.m_46467_();
        // The sentinel test is needed because now - Long.MIN_VALUE overflows negative and would
        // pass the age check. For example, a cache built at tick 1000 is reused through 1100 and
        // rebuilt at 1101.
        if (now - cacheStamp <= CACHE_TTL_TICKS && cacheStamp != Long.MIN_VALUE) {
            return cachedZones;
        }
        List<Zone> built = buildZones(level);
        cachedZones = built;
        cacheStamp = now;
        return built;
    }

    /** Forces an immediate zone rebuild, bypassing the cache TTL. */
    public static List<Zone> rebuildZonesNow(ServerLevel level) {
        List<Zone> built = buildZones(level);
        cachedZones = built;
        cacheStamp = level.m_46467_();
        return built;
    }

    /** Number of currently cached zones. Diagnostic only. */
    public static int cachedZoneCount() {
        return cachedZones.size();
    }

    /**
     * Rebuilds the protection-zone list from, in order: the centres reported by
     * {@link VillageClaimIntegration}, every centre of every {@link VillageFaction}, and (when
     * {@code MOB_SPAWN_BLOCK_BUILDING_RADIUS} &gt; 0) every built city-plan plot anchor. Entries are
     * keyed by column {@code (x << 32) | z}; where two sources share a column the larger radius wins.
     * Failures in any source are swallowed so the others still contribute.
     */
    private static List<Zone> buildZones(ServerLevel level) {
        // Make sure the persisted faction data and the city plans are loaded before reading them.
        try { VillageFactionSaveData.get(level); } catch (Throwable ignored) {}
        // Loaded first so the sources below read populated data. A failure here is ignored, and
        // each source contributes whatever it can.
        try { CityPlanManager.ensureLoaded(level); } catch (Throwable ignored) {}

        int capRadius = VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get();
        Map<Long, Integer> radiusByColumn = new HashMap<>();

        // Source 1: claimed village centres with their owning faction.
        try {
            for (Map.Entry<BlockPos, String> e
                    : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
                BlockPos c = e.getKey();
                if (c == null) continue;
                mergeRadius(radiusByColumn, c.m_123341_(), c.m_123343_(),
                        radiusFor(VillageFactionManager.getFaction(e.getValue()), c));
            }
        } catch (Throwable ignored) {
            // Not load-bearing, just skip.
        }

        // Source 2: all centres of every live faction.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            // Holding FACTION_LOCK keeps the faction list stable during the scan. The try is per
            // faction, so a failure drops only that faction's centres.
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                try {
                    for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                        if (c == null) continue;
                        mergeRadius(radiusByColumn, c.m_123341_(), c.m_123343_(), radiusFor(f, c));
                    }
                } catch (Throwable ignored) {
                    // A single misbehaving faction shouldn't blank the rest of the zone list.
                }
            }
        }

        // Source 3: a small disc around every built plot of every city plan. 0 = off.
        int buildingRadius = VRConfig.COMMON.MOB_SPAWN_BLOCK_BUILDING_RADIUS.get();
        if (buildingRadius > 0) {
            try {
                for (com.example.villagerecruits.structures.cityplan.CityPlan plan
                        : new ArrayList<>(com.example.villagerecruits.structures.cityplan
                        .CityPlanManager.getAll().values())) {
                    if (plan == null) continue;
                    for (com.example.villagerecruits.structures.cityplan.Plot p : plan.plots) {
                        // Only built plots with an anchor add a disc.
                        if (p == null || !p.built || p.anchor == null) continue;
                        // A plot disc never shrinks a settlement zone at the same column, because
                        // mergeRadius keeps the larger radius.
                        mergeRadius(radiusByColumn, p.anchor.m_123341_(), p.anchor.m_123343_(),
                                buildingRadius);
                    }
                }
            } catch (Throwable ignored) {
                // Not load-bearing — a missed plot stays uncovered until the next rebuild.
            }
        }

        List<Zone> zones = new ArrayList<>(radiusByColumn.size());
        for (Map.Entry<Long, Integer> e : radiusByColumn.entrySet()) {
            long k = e.getKey();
            // Reverses the mergeRadius key: the high 32 bits are x, and the low 32 bits cast back
            // to a signed z.
            int cx = (int) (k >> 32);
            int cz = (int) (k & 0xFFFFFFFFL);
            int r = e.getValue();
            // A zero or negative radius yields no zone, so a base radius configured at 0 drops
            // that centre.
            if (r > 0) zones.add(new Zone(cx, cz, r));
        }
        return zones;
    }

    /**
     * Protection radius of a faction's capital centre; {@code MOB_SPAWN_BLOCK_RADIUS} when the
     * faction is null.
     */
    public static int capitalRadius(VillageFaction f) {
        // A faction with a null center also lands on MOB_SPAWN_BLOCK_RADIUS, through radiusFor.
        return f == null ? VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get() : radiusFor(f, f.center);
    }

    /**
     * Base radius (capital or village setting) plus {@code MOB_SPAWN_BLOCK_PER_BUILDING} per built
     * plot in the centre's city plan, capped at the matching maximum (never below base).
     */
    private static int grownRadius(BlockPos center, boolean capital) {
        int base = capital
                ? VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get()
                : VRConfig.COMMON.MOB_SPAWN_VILLAGE_RADIUS.get();
        int max = capital
                ? VRConfig.COMMON.MOB_SPAWN_BLOCK_MAX_RADIUS.get()
                : VRConfig.COMMON.MOB_SPAWN_VILLAGE_MAX_RADIUS.get();
        // If the maximum is configured below the base, the base wins and the radius never grows.
        max = Math.max(base, max);
        if (center == null) return base;
        com.example.villagerecruits.structures.cityplan.CityPlan plan =
                com.example.villagerecruits.structures.cityplan.CityPlanManager.getByCenter(center);
        if (plan == null) return base;   // no plan
        int per = VRConfig.COMMON.MOB_SPAWN_BLOCK_PER_BUILDING.get();
        int built = 0;
        for (com.example.villagerecruits.structures.cityplan.Plot p : plan.plots) {
            if (p != null && p.built) built++;
        }
        // Example: base 48, 4 per building and 5 built plots give 68, which is then capped at max.
        return Math.min(base + per * built, max);
    }

    /**
     * Protection radius for any settlement centre. A centre in the same chunk as the faction's
     * capital uses the capital settings; every other centre uses the village settings.
     */
    public static int radiusFor(VillageFaction f, BlockPos center) {
        // A null centre gets the capital base radius with no growth.
        if (center == null) return VRConfig.COMMON.MOB_SPAWN_BLOCK_RADIUS.get();
        // Same-chunk test. >> 4 floors to the chunk index, so x 17 and x 30 are both chunk 1,
        // while x -1 is chunk -1, not 0.
        boolean isCapital = f != null && f.center != null
                && (f.center.m_123341_() >> 4) == (center.m_123341_() >> 4)
                && (f.center.m_123343_() >> 4) == (center.m_123343_() >> 4);
        return grownRadius(center, isCapital);
    }

    /** Insert {@code (cx,cz) → r}, or keep the existing radius if it's bigger. */
    private static void mergeRadius(Map<Long, Integer> map, int cx, int cz, int r) {
        long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        // Because Math::max decides, source order does not matter: the largest radius for a column
        // always wins.
        map.merge(key, r, Math::max);
    }

    private MobSpawnProtection() {}
}
