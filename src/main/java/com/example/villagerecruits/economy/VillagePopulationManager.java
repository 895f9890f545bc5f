package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.util.VillagerPoiRelease;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodically checks every faction's village centers against their effective population cap.
 * Population is adult villagers plus recruits at the center. Overflow villagers (down to a reserve of
 * {@code POPULATION_VILLAGER_FRACTION} of the cap) and then recruits are moved to another center of
 * the faction that is still under its cap, or sold for points when no such center exists.
 *
 * <p>Runs every {@link #INTERVAL} ticks and only when {@code POPULATION_CAP_ENABLED} is on.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillagePopulationManager {

    private VillagePopulationManager() {}

    private static final int RADIUS = 112;
    private static final int INTERVAL = 1200; // 1 Minute
    private static int tickCounter = 0;
    private static boolean running;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!VRConfig.COMMON.POPULATION_CAP_ENABLED.get()) return;
        // The counter advances only while the cap is enabled, so the interval restarts from
        // wherever it stood when re-enabled.
        tickCounter++;
        if (tickCounter % INTERVAL != 0) return;
        // This guards against entering a new pass while another pass is still running.
        if (running) return;
        running = true;
        try {
            for (ServerLevel level : event.getServer().m_129785_()) {
                processLevel(level);
            }
        } finally {
            running = false;
        }
    }

    private static void processLevel(ServerLevel level) {
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null || centers.isEmpty()) continue;

            // Count loaded adult villagers per center plus the recruits at that center.
            Map<BlockPos, Integer> population = new HashMap<>();
            Map<BlockPos, List<Villager>> villagersByCenter = new HashMap<>();
            Map<BlockPos, Integer> capByCenter = new HashMap<>();
            boolean changed = false;
            for (BlockPos center : centers) {
                List<Villager> villagers = level.m_6443_(Villager.class, boxAround(level, center),
                        v -> v != null && v.m_6084_() && !v.m_6162_());
                int recruits = VRQueries.countRecruitsAtCenter(level, faction.id, center);
                population.put(center, villagers.size() + recruits);
                villagersByCenter.put(center, villagers);
                // Refresh the cap from the beds; a change needs saving.
                if (PopulationCap.recomputeFromBeds(level, faction, center)) changed = true;
                capByCenter.put(center, PopulationCap.effectiveCap(faction, center));
            }

            // All populations are counted before any moves, so destination checks see every
            // center's count.
            for (BlockPos center : centers) {
                int cap = capByCenter.get(center);
                int overflow = population.get(center) - cap;
                if (overflow <= 0) continue;

                // Villagers first, but never below the villager reserve.
                List<Villager> villagers = new ArrayList<>(villagersByCenter.get(center));
                double villagerFraction = VRConfig.COMMON.POPULATION_VILLAGER_FRACTION.get();
                int villagerReserve = (int) Math.round(cap * villagerFraction);
                int sellableVillagers = Math.max(0, villagers.size() - villagerReserve);
                int soldVillagers = 0;
                for (Villager villager : villagers) {
                    if (overflow <= 0 || soldVillagers >= sellableVillagers) break;
                    if (villager == null || !villager.m_6084_()) continue;
                    BlockPos dest = pickUnderCapCenter(population, capByCenter, centers, center);
                    if (dest != null) {
                        relocate(level, villager, dest);
                        // The destination count rises with each arrival, so a target stops
                        // receiving once it reaches its cap.
                        population.put(dest, population.get(dest) + 1);
                    } else {
                        sell(level, faction, villager);
                        changed = true;
                    }
                    // Relocations count against the reserve too, so the reserve limits moves as
                    // well as sales. Example: cap 20, fraction 0.25 gives a reserve of 5; 12
                    // villagers leave 7 movable.
                    soldVillagers++;
                    population.put(center, population.get(center) - 1);
                    overflow--;
                }
                if (overflow > 0) {
                    // Remaining overflow is taken from the center's recruits.
                    List<AbstractRecruitEntity> recruits = loadedRecruits(level, faction.id, center);
                    for (AbstractRecruitEntity recruit : recruits) {
                        if (overflow <= 0) break;
                        if (recruit == null || !recruit.m_6084_()) continue;
                        BlockPos dest = pickUnderCapCenter(population, capByCenter, centers, center);
                        if (dest != null) {
                            // A failed recruit move leaves the overflow unchanged, and the next
                            // recruit is tried.
                            if (!TroopMovementManager.relocateRecruit(level, faction.id, recruit, dest)) continue;
                            population.put(dest, population.get(dest) + 1);
                        } else {
                            sellRecruit(level, faction, recruit);
                            changed = true;
                        }
                        population.put(center, population.get(center) - 1);
                        overflow--;
                    }
                }

            }

            // Relocations do not set changed; only sales and cap changes do.
            if (changed) {
                try { VillageFactionSaveData.get(level).m_77762_(); } catch (Throwable ignored) {}
            }
        }
    }

    private static AABB boxAround(ServerLevel level, BlockPos center) {
        // Y at the surface over the hub X/Z (the stored hub Y is a block inside a building and would miss
        // population standing in the street).
        int surfaceY =
                level.m_6924_(Heightmap.Types.WORLD_SURFACE, center.m_123341_(), center.m_123343_());
        Vec3 c = new Vec3(center.m_123341_() + 0.5, surfaceY + 0.5, center.m_123343_() + 0.5);
        return AABB.m_82333_(c).m_82400_(RADIUS);
    }

    /** First center other than {@code over} whose population is still under its cap, null if every one is full. */
    private static BlockPos pickUnderCapCenter(Map<BlockPos, Integer> population, Map<BlockPos, Integer> capByCenter,
                                               List<BlockPos> centers, BlockPos over) {
        for (BlockPos c : centers) {
            if (c.equals(over)) continue;
            if (population.get(c) >= capByCenter.get(c)) continue;
            // The first match in list order wins. With a single center this is always null, so the
            // overflow is sold.
            return c;
        }
        return null;
    }

    private static void relocate(ServerLevel level, Villager villager, BlockPos destCenter) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, destCenter.m_123341_(), destCenter.m_123343_());
        // Y comes from the heightmap at the destination's X/Z, so the villager lands on top of the
        // terrain there.
        VRTeleport.hardTeleport(level, villager, destCenter.m_123341_() + 0.5, y, destCenter.m_123343_() + 0.5);
    }

    /** Sells an overflow villager for points, releasing its POIs and removing it. */
    private static void sell(ServerLevel level, VillageFaction faction, Villager villager) {
        creditSale(faction);
        // POIs are released before the villager is discarded.
        VillagerPoiRelease.releaseAll(level, villager);
        villager.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    /** Sells an overflow recruit for points, removing it from all groups and from the world. */
    private static void sellRecruit(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit) {
        creditSale(faction);
        VillageNPCGroupManager
                .removeFromAllGroups(level, recruit.m_20148_());
        recruit.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    /**
     * Credits {@code POPULATION_SELL_VALUE}: the expansion and construction shares come from their
     * configured fractions, the treasury gets the value minus the expansion share. Each pool is
     * clamped to its configured maximum.
     */
    private static void creditSale(VillageFaction faction) {
        int value = VRConfig.COMMON.POPULATION_SELL_VALUE.get();
        if (value <= 0) return;
        double expFraction = VRConfig.COMMON.EXPANSION_INCOME_FRACTION.get();
        double constrFraction = VRConfig.COMMON.CONSTRUCTION_INCOME_FRACTION.get();
        // Example: value 10, expansion 0.3 and construction 0.2 give 3 to expansion, 2 to
        // construction and 7 to the treasury.
        int toExpansion = (int) Math.round(value * expFraction);
        int toConstruction = (int) Math.round(value * constrFraction);
        int toTreasury = value - toExpansion;
        // This clamp only matters when the expansion fraction exceeds 1.
        if (toTreasury < 0) toTreasury = 0;
        faction.economyPoints = Math.min(faction.economyPoints + toTreasury, VRConfig.COMMON.MAX_ECONOMY_POINTS.get());
        faction.expansionPoints =
                Math.min(faction.expansionPoints + toExpansion, VRConfig.COMMON.MAX_EXPANSION_POINTS.get());
        faction.constructionPoints =
                Math.min(faction.constructionPoints + toConstruction, VRConfig.COMMON.MAX_CONSTRUCTION_POINTS.get());
    }

    /**
     * Loaded recruits around a center on the faction's team that may be moved or sold. Excluded are
     * attackers, settlers, commanders, factory guards, non-soldier recruits, recruits with a real
     * owner and the leader of the village group near the center.
     */
    private static List<AbstractRecruitEntity> loadedRecruits(ServerLevel level, String factionId, BlockPos center) {
        // The leader of the faction's group at this hub is never counted.
        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, 24.0);
        // Only a group found within 24 blocks of the center provides a protected leader.
        UUID leader = group != null ? group.leader : null;
        return level.m_6443_(AbstractRecruitEntity.class, boxAround(level, center), r -> {
            if (r == null || !r.m_6084_()) return false;
            if (r.getPersistentData().m_128471_("VR_Attacker")) return false;
            if (r.getPersistentData().m_128471_("VR_Settler")) return false;
            if (r.getPersistentData().m_128471_("VR_Commander")) return false;
            if (FactoryGuards.isGuard(r)) return false;
            if (VillageNPCGroupManager.isNonSoldierRecruit(r)) return false;
            if (FactionTargeting.realOwnerOf(r) != null) return false;

            if (leader != null && leader.equals(r.m_20148_())) return false;
            Team t = level.m_6188_().m_83500_(r.m_6302_());
            // Recruits on no team, or on a team named other than the faction id, are never moved
            // or sold.
            return t != null && factionId.equals(t.m_5758_());
        });
    }
}
