/*
 * Every configured number of server ticks, this walks each level and collects the distinct claim
 * centers of all factions. For each loaded center it releases occupied job-site POIs, and beds
 * when that option is on, that lie within the heal radius and that no living villager in a wider
 * box still remembers. A static running flag stops a pass from starting while another is still in
 * progress. Errors are logged or swallowed, so the tick handler never throws.
 */
package com.example.villagerecruits.workstations;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Periodically frees occupied job-site (and optionally bed) POI tickets around the centers of
 * claimed, loaded villages when no living villager nearby still remembers that position.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillagePoiTicketHeal {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Extra search margin past the village radius for citizens that hold the POI. */
    private static final int CLAIM_MARGIN = 64;

    /**
     * This counts only END-phase ticks while the feature is enabled, and every level shares it.
     */
    private static int tickCounter = 0;
    private static boolean running = false;

    private VillagePoiTicketHeal() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Counting only the END phase makes each server tick advance the counter once rather than
        // twice.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        if (!VRConfig.COMMON.POI_TICKET_HEAL_ENABLED.get()) {
            return;
        }
        tickCounter++;
        int interval = VRConfig.COMMON.POI_TICKET_HEAL_INTERVAL_TICKS.get();
        // An interval of zero or below turns the heal off. With an interval of 200, passes run
        // when the counter reaches 200, 400 and so on.
        if (interval <= 0 || tickCounter % interval != 0) {
            return;
        }

        // This guards against re-entry. The finally block clears the flag even when a pass fails.
        if (running) {
            return;
        }
        running = true;

        try {
            for (ServerLevel level : e.getServer().m_129785_()) {
                processLevel(level);
            }
        } catch (Throwable t) {
            LOGGER.warn("[village_recruits] POI ticket heal failed", t);
        } finally {
            running = false;
        }
    }

    private static void processLevel(ServerLevel level) {
        int radius = VRConfig.COMMON.POI_TICKET_HEAL_RADIUS.get();
        // Centers are deduplicated within one level, so a center that several factions share is
        // healed only once.
        Set<BlockPos> done = new HashSet<>();
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null) {
                continue;
            }
            for (BlockPos center : centers) {
                if (center == null || !done.add(center)) {
                    continue;
                }
                // Centers whose position is not loaded are skipped until a later pass.
                if (!level.m_143340_(center)) {
                    continue;
                }
                healCenter(level, center, radius);
            }
        }
    }

    private static void healCenter(ServerLevel level, BlockPos center, int radius) {
        // Villagers are searched past the heal radius, because a villager standing outside it may
        // still hold a POI inside it. With a radius of 48 the box reaches 112 blocks from the
        // center on each axis.
        int searchR = radius + CLAIM_MARGIN;
        List<Villager> claimants = level.m_6443_(
            Villager.class,
            new AABB(center).m_82400_(searchR),
            v -> v != null && v.m_6084_()
        );

        // For job sites, a POI counts as held if it appears in either of the two position
        // memories.
        int freed = free(level, center, radius, VillagerProfession.f_219627_,
            claimedPositions(level, claimants, MemoryModuleType.f_26360_, MemoryModuleType.f_26361_));
        // Beds are checked against a separate memory, and their freed count is added to the
        // job-site total.
        if (VRConfig.COMMON.POI_TICKET_HEAL_BEDS.get()) {
            freed += free(level, center, radius, holder -> holder.m_203565_(PoiTypes.f_218060_),
                claimedPositions(level, claimants, MemoryModuleType.f_26359_));
        }

        if (freed > 0) {
            LOGGER.info("[village_recruits] Freed {} orphaned POI ticket(s) (job sites/beds) near {}", freed, center);
        }
    }

    /**
     * @return how many orphaned tickets of the given kind were freed within the radius.
     */
    private static int free(ServerLevel level, BlockPos center, int radius, Predicate<Holder<PoiType>> type, Set<BlockPos> claimed) {
        PoiManager poi = level.m_8904_();
        List<PoiRecord> occupied;
        try {
            // If the query fails, the kind is treated as having nothing to free.
            occupied = poi.m_27181_(type, center, radius, PoiManager.Occupancy.IS_OCCUPIED).toList();
        } catch (Throwable t) {
            return 0;
        }

        int freed = 0;
        for (PoiRecord record : occupied) {
            BlockPos pos = record.m_27257_();
            // POIs that a living villager still remembers keep their ticket.
            if (claimed.contains(pos)) {
                continue;
            }
            try {
                // The count rises only when the release call returns without throwing. Failures
                // are skipped silently.
                poi.m_27154_(pos);
                freed++;
            } catch (Throwable ignored) {
            }
        }
        return freed;
    }

    /** Block positions that live citizens still reference via the given position memories, this level only. */
    @SafeVarargs
    private static Set<BlockPos> claimedPositions(ServerLevel level, List<Villager> villagers, MemoryModuleType<GlobalPos>... memories) {
        Set<BlockPos> claimed = new HashSet<>();
        for (Villager v : villagers) {
            for (MemoryModuleType<GlobalPos> memory : memories) {
                try {
                    Optional<GlobalPos> mem = v.m_6274_().m_21952_(memory);
                    // Only memories in this level's dimension count, because the same block
                    // position in another dimension is a different place.
                    if (mem.isPresent() && mem.get().m_122640_() == level.m_46472_()) {
                        claimed.add(mem.get().m_122646_());
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return claimed;
    }
}
