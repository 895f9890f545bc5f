package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * The crewed factory: a Machinist Foreman and the machinists on a tank factory
 * site. One living machinist whose service has reached the configured seniority
 * counts as senior, and the crew's shares decide how fast the line runs.
 *
 * Each hired crew member is stamped with a role number in persistent data.
 */
public final class TankFactoryCrew {

    private TankFactoryCrew() {}

    /** Stored on the villager. 0 means "not one of ours"; otherwise it is role + 1. */
    public static final String ROLE_TAG = "VR_MachinistRole";

    public static final int FOREMAN   = 0;
    public static final int MACHINIST = 1;
    public static final int CREW_SIZE = 4;

    // -----------------------------------------------------------------------
    // Roles
    // -----------------------------------------------------------------------

    /** The role this mob was hired for, or -1 if it was never one of ours. */
    public static int roleOf(Entity e) {
        if (e == null) return -1;
        int raw = e.getPersistentData().m_128451_(ROLE_TAG);
        // A stored value of zero or less, or above CREW_SIZE, maps to -1 rather than to a role.
        return (raw > 0 && raw <= CREW_SIZE) ? raw - 1 : -1;
    }

    public static void stamp(Entity e, int role) {
        // Stored as role + 1 so that 0 stays free to mean not one of ours; roleOf undoes the
        // shift, so MACHINIST is stored as 2.
        if (e != null) e.getPersistentData().m_128405_(ROLE_TAG, role + 1);
    }

    public static String nameFor(int role, boolean senior) {
        if (role == FOREMAN) return "Machinist Foreman";
        return senior ? "Senior Machinist" : "Machinist";
    }

    // -----------------------------------------------------------------------
    // Seniority
    // -----------------------------------------------------------------------

    public static long serviceClock(ServerLevel level) {
        // Without a level the clock reads 0, so serviceOf gives 0 for every recorded hire time and
        // nobody turns senior.
        return level == null ? 0L : level.m_46468_();
    }

    public static long seniorityTicks() {
        return VRConfig.COMMON.TANK_FACTORY_SENIOR_SERVICE_TICKS.get();
    }

    /**
     * The living machinist who has put in the most hours, but only once that
     * reaches the seniority threshold. While nobody has reached it there is no
     * senior.
     */
    public static int seniorIndex(VillageProductionManager.Site site, long now) {
        if (site == null) return -1;
        long need = seniorityTicks();
        int best = -1;
        // Starts below any real service so the first qualifying seat is taken; the strict > below
        // means ties go to the lowest seat index.
        long bestService = -1L;
        for (int i = 0; i < site.crewIds.length; i++) {
            // Empty seats and seats with a nonzero death time never hold seniority.
            if (site.crewIds[i] == null || site.crewDeadSince[i] != 0L) continue;
            long s = serviceOf(site, i, now);
            // The threshold is inclusive: service exactly equal to seniorityTicks() already
            // counts.
            if (s >= need && s > bestService) {
                bestService = s;
                best = i;
            }
        }
        return best;
    }

    /** Hours in, in ticks. A seat without a valid hire time has earned nothing yet. */
    public static long serviceOf(VillageProductionManager.Site site, int i, long now) {
        if (site == null || i < 0 || i >= site.crewHiredAt.length) return 0L;
        long hired = site.crewHiredAt[i];
        // Zero or less means no hire time was recorded. A hire time after now, as when the clock
        // has gone back, also earns nothing rather than a negative span.
        if (hired <= 0L || hired > now) return 0L;
        return now - hired;
    }

    // -----------------------------------------------------------------------
    // Efficiency
    // -----------------------------------------------------------------------

    public static double efficiency(VillageProductionManager.Site site, long now) {
        double idle = VRConfig.COMMON.TANK_FACTORY_UNATTENDED_EFFICIENCY.get();
        // Only tank factories are throttled; any other site runs at full speed.
        if (site == null || site.subtype != ProductionSubtype.TANK_FACTORY) return 1.0;
        if (!VRConfig.COMMON.TANK_FACTORY_CREW_ENABLED.get()) return 1.0;
        // Without a living foreman the line runs at the unattended rate, whatever machinists are
        // present.
        if (!hired(site, FOREMAN)) return idle;

        int senior = seniorIndex(site, now);
        // The foreman adds no share; only living machinists do, and the senior one adds the senior
        // share. E.g. a machinist share of 0.3 and a senior share of 0.4 give 0.4 + 0.3 + 0.3 =
        // 1.0 for three machinists.
        double sum = 0.0;
        for (int i = 0; i < site.crewIds.length; i++) {
            if (site.crewIds[i] == null || site.crewDeadSince[i] != 0L) continue;
            sum += (i == senior)
                    ? VRConfig.COMMON.TANK_FACTORY_SENIOR_SHARE.get()
                    : VRConfig.COMMON.TANK_FACTORY_MACHINIST_SHARE.get();
        }
        // Capped at full speed, never below the unattended rate.
        return Math.max(idle, Math.min(1.0, sum));
    }

    /** Is this seat currently filled? Only the foreman's seat is answered here. */
    public static boolean hired(VillageProductionManager.Site site, int role) {
        if (site == null) return false;
        return role == FOREMAN
                && (site.workerId != null && site.workerDeadSince == 0L);
    }

    /** The whole floor: foreman first, then every machinist with a seat. */
    public static List<UUID> everyone(VillageProductionManager.Site site) {
        List<UUID> out = new ArrayList<>(CREW_SIZE);
        if (site == null) return out;
        // Seats are listed whether their holder is alive or dead; machinists() counts only the
        // living.
        if (site.workerId != null) out.add(site.workerId);
        for (UUID id : site.crewIds) if (id != null) out.add(id);
        return out;
    }

    public static int machinists(VillageProductionManager.Site site) {
        if (site == null) return 0;
        int n = 0;
        for (int i = 0; i < site.crewIds.length; i++) {
            if (site.crewIds[i] != null && site.crewDeadSince[i] == 0L) n++;
        }
        return n;
    }

    // -----------------------------------------------------------------------
    // For the line itself
    // -----------------------------------------------------------------------

    /**
     * Efficiency for the factory whose center matches this position, or 0 where
     * there is no factory.
     */
    public static double efficiencyAt(BlockPos center, long now) {
        if (center == null) return 0.0;
        long want = VillageFaction.centerKey(center);
        for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
            if (s == null || s.subtype != ProductionSubtype.TANK_FACTORY || s.center == null) continue;
            // Sites are matched by centre key, not by object identity, and the first matching
            // factory wins.
            if (VillageFaction.centerKey(s.center) == want) {
                return efficiency(s, now);
            }
        }
        // Unlike efficiency(), a position with no factory gives 0 rather than full speed.
        return 0.0;
    }

    // -----------------------------------------------------------------------
    // By faction
    // -----------------------------------------------------------------------

    /** Best line speed on a village's factories, or 0 with no factory at all. */
    public static double efficiencyFor(String factionId, long now) {
        // -1 marks that no factory of this faction was seen; it is turned into 0 on return.
        double best = -1.0;
        for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
            if (s == null || s.subtype != ProductionSubtype.TANK_FACTORY) continue;
            if (factionId == null || !factionId.equals(s.factionId)) continue;
            best = Math.max(best, efficiency(s, now));
        }
        return best < 0 ? 0.0 : best;
    }

    public static String describe(VillageProductionManager.Site site, long now) {
        if (site == null) return "no factory";
        if (!VRConfig.COMMON.TANK_FACTORY_CREW_ENABLED.get()) {
            return "crew: disabled (tanks.factoryCrewEnabled) - full speed";
        }
        int senior = seniorIndex(site, now);
        return String.format(
                "crew: foreman %s, %d/3 machinists%s  ->  %d%% efficiency",
                hired(site, FOREMAN) ? "yes" : "NO",
                machinists(site),
                senior >= 0 ? " (one senior)" : " (no senior yet)",
                Math.round(efficiency(site, now) * 100));
    }
}
