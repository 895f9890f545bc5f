package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Removes faction village centers that have nothing behind them: no city plan, no tower and no
 * recruit table at the spot.
 *
 * <p>Only the village centers are dropped; the claim itself is left untouched.</p>
 */
public final class PhantomCenterHeal {

    /** How often to sweep, in game ticks. */
    public static final int INTERVAL_TICKS = 20 * 60;

    private PhantomCenterHeal() {}

    /**
     * One static timestamp shared by every level passed to tick.
     */
    private static long lastRun = 0L;

    /** Runs the sweep at most once per {@link #INTERVAL_TICKS}, or again if the game time went backwards. */
    public static void tick(ServerLevel level) {
        if (level == null) return;
        if (!VRConfig.COMMON.PHANTOM_CENTER_HEAL.get()) return;
        long now = level.m_46467_();
        // Skips until INTERVAL_TICKS have passed since the last sweep; if now is below lastRun,
        // the time went backwards and the sweep runs. Example: lastRun 2400, now 3000 gives 600 <
        // 1200, so skip; now 3600 sweeps.
        if (now - lastRun < INTERVAL_TICKS && now >= lastRun) return;
        lastRun = now;

        // Collect first, run the group removals after the faction lock is released.
        List<Runnable> groupCleanups = new ArrayList<>();
        boolean dirty = false;

        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null) continue;
                // AI village factions are not checked.
                if (VillageFactionManager.isAiVillageFaction(f.id)) continue;

                // Removal goes through the iterator so entries can be dropped while the list is
                // walked.
                Iterator<BlockPos> it = f.additionalCenters.iterator();
                while (it.hasNext()) {
                    BlockPos c = it.next();
                    if (!isPhantom(level, c)) continue;
                    it.remove();
                    dirty = true;
                    report(f.id, c);
                    // f.id and c are captured now; the group removal runs after the lock is
                    // released.
                    groupCleanups.add(() -> VillageNPCGroupManager.removeGroup(level, f.id, c));
                }

                // Additional centers are swept first, so a phantom one can never be promoted to
                // capital below.
                BlockPos capital = f.center;
                if (isPhantom(level, capital)) {
                    // A phantom capital is replaced by the first surviving additional center; with
                    // none left, center becomes null.
                    BlockPos replacement = f.additionalCenters.isEmpty() ? null : f.additionalCenters.get(0);
                    f.center = replacement;
                    if (replacement != null) f.additionalCenters.remove(0);
                    dirty = true;
                    report(f.id, capital);
                    groupCleanups.add(() -> VillageNPCGroupManager.removeGroup(level, f.id, capital));
                }
            }
        }

        for (Runnable r : groupCleanups) {
            // A failing group removal is swallowed so the remaining cleanups still run.
            try { r.run(); } catch (Throwable ignored) {}
        }
        // Save data and the claim cache are only touched when at least one center was dropped.
        if (dirty) {
            VillageFactionSaveData.get(level).m_77762_();
            VillageClaimIntegration.invalidateClaimVillageCache();
        }
    }

    /**
     * A center is phantom when its position can be read and the shared {@link VillageCenterEvidence}
     * finds no village evidence there.
     */
    private static boolean isPhantom(ServerLevel level, BlockPos center) {
        if (center == null) return false;
        // A position that cannot be read is never judged phantom.
        if (!VillageCenterEvidence.readable(level, center)) return false;
        return !VillageCenterEvidence.exists(level, center);
    }

    /** Logs a center being dropped from its faction. */
    private static void report(String factionId, BlockPos center) {
        System.out.println("[VR HEAL] Dropping phantom village center " + center
                + " of faction " + factionId
                + ": no city plan, no tower and no recruit table there. The claim itself is left untouched.");
    }

    /** Clears the sweep timer so the next tick sweeps right away. */
    public static void reset() {
        lastRun = 0L;
    }
}
