/*
 * runs a conscription pass once per interval of enabled server ticks, walking every server level,
 * then each AI village faction's claimed centers in that level. Centers already at the recruit
 * minimum are skipped; the rest take the live path, which converts loaded villager entities inside
 * a box around the center, or, when the center isn't live and offline conscription is enabled, the
 * offline path, which drafts through the population ledger. The counter and the running flag are
 * static state shared by all passes.
 */
package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.util.VillagerToRecruit;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * passive recruit upkeep — for each AI village faction, every claimed center
 * whose recruit count is below the configured minimum converts spare villagers
 * into recruits, keeping a configured number of villagers behind.
 *
 * runs once every INTERVAL server ticks.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageConscriptionManager {

    /**
     * horizontal half-width of the search box, so it spans 96 blocks in x and z.
     */
    private static final int RADIUS = 48;
    private static final int INTERVAL = 1200;

    public static void reset() {}

    /**
     * counts only END-phase ticks seen while conscription is enabled, so disabling it pauses the
     * schedule rather than resetting it.
     */
    private static int tickCounter = 0;
    /** guard so a pass is never processed re-entrantly. */
    private static boolean running = false;

    private VillageConscriptionManager() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // each tick event fires for both phases; filtering to END counts every server tick once.
        if (event.phase != TickEvent.Phase.END) return;
        if (!VRConfig.COMMON.CONSCRIPTION_ENABLED.get()) return;
        tickCounter++;
        // with INTERVAL 1200, passes run on counted ticks 1200, 2400, and so on.
        if (tickCounter % INTERVAL != 0) return;
        if (running) return;
        running = true;
        try {
            for (ServerLevel level : event.getServer().m_129785_()) {
                processLevel(level);
            }
        } finally {
            // cleared in finally so an exception in one pass can't leave the flag set and block
            // every later pass.
            running = false;
        }
    }

    private static void processLevel(ServerLevel level) {
        int minRecruits = VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            // factions without an id, or that aren't AI village factions, are never conscripted.
            if (f.id == null || !VillageFactionManager.isAiVillageFaction(f.id)) continue;
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, f.id);
            if (centers == null || centers.isEmpty()) continue;
            for (BlockPos center : centers) {
                int recruits = VRQueries.countRecruitsAtCenter(level, f.id, center);
                // a center at or above the minimum converts nothing this pass.
                if (recruits >= minRecruits) continue;
                // center isn't live — convert without touching entities,
                // through VillagePopulationLedger.
                if (!level.m_143340_(center)) {
                    if (VRConfig.COMMON.OFFLINE_CONSCRIPTION_ENABLED.get()) {
                        conscriptOffline(level, f, center, recruits);
                    }
                    // skips the live path whether or not the offline draft ran.
                    continue;
                }
                conscriptAtCenter(level, f, center, recruits);
            }
        }
    }

    /**
     * offline path: trade population to make recruits, using the settlement
     * ledger's population count instead of loaded villager entities.
     */
    private static void conscriptOffline(ServerLevel level, VillageFaction f,
                                          BlockPos center, int recruits) {
        int minRecruits = VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        int keepVillagers = VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();
        int pop = VillagePopulationLedger.population(level, f, center);
        int spare = pop - keepVillagers;
        if (spare <= 0) return;
        // ceil so a small spare population still yields a draftee per pass
        // instead of rounding down to zero.
        int perPass = (int) Math.ceil(spare * VRConfig.COMMON.OFFLINE_CONSCRIPTION_FRACTION.get());
        int deficit = minRecruits - recruits;
        // e.g. pop 10, keep 4 gives spare 6; fraction 0.25 gives ceil(1.5) = 2; min 5 with 1
        // recruit gives deficit 4; so min(4, 6, 2) = 2 are drafted.
        int toConvert = Math.min(Math.min(deficit, spare), perPass);
        if (toConvert <= 0) return;
        VillagePopulationLedger.draftOffline(level, f, center, toConvert);
    }

    private static void conscriptAtCenter(ServerLevel level, VillageFaction f,
                                          BlockPos center, int recruits) {
        int minRecruits = VRConfig.COMMON.CONSCRIPTION_MIN_RECRUITS.get();
        int keepVillagers = VRConfig.COMMON.CONSCRIPTION_KEEP_VILLAGERS.get();
        List<Villager> villagers = level.m_6443_(Villager.class,
                boxAround(level, center),
                v -> v != null && v.m_6084_() && !v.m_6162_());
        // only villagers passing the filter above count toward the population kept behind.
        int spare = villagers.size() - keepVillagers;
        if (spare <= 0) return;
        int deficit = minRecruits - recruits;
        // e.g. 9 villagers, keep 3 gives spare 6; min 5 with 3 recruits gives deficit 2; per-pass
        // 5; so 2 are converted.
        int toConvert = Math.min(Math.min(deficit, spare),
                VRConfig.COMMON.CONSCRIPTION_PER_PASS.get());
        // takes villagers in the order the query returned them.
        for (int i = 0; i < toConvert && i < villagers.size(); i++) {
            conscript(level, villagers.get(i));
        }
    }

    /** convert a villager into a recruit via VillagerToRecruit. */
    private static void conscript(ServerLevel level, Villager villager) {
        VillagerToRecruit.convert(level, villager);
    }

    private static AABB boxAround(ServerLevel level, BlockPos center) {
        // the box is centered vertically on the surface height of the center column, not on the
        // center's own y.
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                center.m_123341_(), center.m_123343_());
        // extends 24 blocks above and below that surface height, 48 in all.
        return new AABB(
                center.m_123341_() - RADIUS, surfaceY - 24, center.m_123343_() - RADIUS,
                center.m_123341_() + RADIUS, surfaceY + 24, center.m_123343_() + RADIUS);
    }
}
