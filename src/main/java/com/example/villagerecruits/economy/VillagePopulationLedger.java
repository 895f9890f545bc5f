package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps the population count (the ledger) of each village center.
 *
 * <ul>
 *   <li><b>ONLINE</b> (center loaded) — real villager entities are counted, and missing villagers and
 *       pending recruits are spawned in paced batches.</li>
 *   <li><b>OFFLINE</b> — no entities. The stored count grows by consuming food and can be drafted
 *       into pending recruits.</li>
 * </ul>
 */
public final class VillagePopulationLedger {

    private VillagePopulationLedger() {}

    /** Half-size of the box around a village center in which villagers are counted. */
    private static final int RADIUS = 112;

    public static boolean isOnline(ServerLevel level, BlockPos center) {
        return center != null && level.m_143340_(center);
    }

    /** Reconciles every loaded center of every faction; unloaded centers drop their in-memory debt. */
    public static void tick(ServerLevel level) {
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null || centers.isEmpty()) continue;
            for (BlockPos center : centers) {
                if (center == null) continue;
                if (!isOnline(level, center)) {
                    // Dropping the entry makes the next online pass rebuild the debt from the
                    // ledger, which may have changed while unloaded.
                    ONLINE_DEBT.remove(VillageFaction.centerKey(center));
                    continue;
                }
                reconcile(level, faction, center);
            }
        }
    }

    /**
     * Current population of a village center, by state.
     *
     * <p>ONLINE this counts loaded villagers; OFFLINE it returns the stored ledger.
     */
    public static int population(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null) return 0;
        return isOnline(level, center)
                ? countReal(level, center)
                : Math.max(0, faction.getLedgerPop(center));
    }

    /** Living villager entities in the box around the center. */
    public static int countReal(ServerLevel level, BlockPos center) {
        return level.m_6443_(Villager.class, boxAround(level, center),
                v -> v != null && v.m_6084_()).size();
    }

    /**
     * ONLINE: spawns pending recruits and missing villagers, each limited to
     * {@code OFFLINE_VILLAGER_SPAWN_PER_PASS} attempts per call, then stores
     * {@code real villagers + remaining debt} as the ledger.
     *
     * @return villagers present after this pass
     */
    public static int reconcile(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null || !isOnline(level, center)) return 0;
        int perPass = VRConfig.COMMON.OFFLINE_VILLAGER_SPAWN_PER_PASS.get();

        // 1. Pending recruits are materialized first.
        int owed = faction.getPendingRecruits(center);
        if (owed > 0) {
            int done = 0;
            for (int i = 0; i < Math.min(owed, perPass); i++) {
                if (spawnRecruit(level, center)) done++;
            }
            if (done > 0) {
                // Failed attempts stay pending; each call makes at most perPass attempts, even if
                // owed is larger.
                faction.setPendingRecruits(center, owed - done);
                VillageFactionSaveData.get(level).m_77762_();
            }
        }

        // 2. Villagers actually present.
        int real = countReal(level, center);

        // 3. Villager shortfall, paced and attempt-bounded.
        long key = VillageFaction.centerKey(center);
        Integer known = ONLINE_DEBT.get(key);
        // Without an in-memory entry, the debt is derived from the stored ledger. This happens on
        // the first pass after load and after the center was offline, when offline growth may have
        // raised the ledger.
        int debt = known != null ? known : initialDebt(level, faction, center, real);

        if (debt > 0) {
            int spawned = 0;
            for (int i = 0; i < Math.min(debt, perPass); i++) {
                if (spawnVillager(level, center)) spawned++;
            }
            debt -= spawned;
            real += spawned;
        }
        // Only successful spawns reduce the debt, so failed attempts stay owed for the next pass.
        // Example: debt 5, perPass 4, 3 spawns succeed, so 2 are stored.
        ONLINE_DEBT.put(key, debt);

        // 4. The ledger holds the present villagers plus what is still owed.
        int target = real + debt;
        // The save data is only touched when the ledger actually changes.
        if (faction.getLedgerPop(center) != target) {
            faction.setLedgerPop(center, target);
            VillageFactionSaveData.get(level).m_77762_();
        }
        return real;
    }

    /**
     * First debt of a center with no in-memory entry: the ledger's excess over the real villagers,
     * clamped to the cap headroom left after real villagers and recruits.
     */
    private static int initialDebt(ServerLevel level, VillageFaction faction, BlockPos center, int real) {
        int ledger = faction.getLedgerPop(center);
        if (ledger <= real) return 0;
        int recruits = VRQueries
                .countRecruitsAtCenter(level, faction.id, center);
        int headroom = PopulationCap
                .effectiveCap(faction, center) - (real + recruits);
        // Example: ledger 20, real 12, recruits 3, cap 18. Headroom is 3, so the debt is min(8, 3)
        // = 3. A negative headroom gives 0.
        return Math.max(0, Math.min(ledger - real, headroom));
    }

    /**
     * If {@code center} is currently loaded, spawn up to all owed recruits without pacing and
     * subtract the spawned ones from the pending count.
     * @return recruits actually materialized this call
     */
    public static int materializePendingRecruits(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (faction == null || center == null || !isOnline(level, center)) return 0;
        int owed = faction.getPendingRecruits(center);
        if (owed <= 0) return 0;
        int done = 0;
        // No perPass limit applies here, so every owed recruit gets one attempt in this call.
        for (int i = 0; i < owed; i++) if (spawnRecruit(level, center)) done++;
        if (done > 0) {
            faction.setPendingRecruits(center, owed - done);
            VillageFactionSaveData.get(level).m_77762_();
        }
        return done;
    }

    // -------------------------------------------------------------------------------------------
    // OFFLINE: local ledger. Population grows while the village is unloaded, paid for with food.
    // -------------------------------------------------------------------------------------------

    /**
     * Grow an OFFLINE village's population count (the ledger), paid for with food.
     *
     * <p>Growth is limited to {@code OFFLINE_POPULATION_GROWTH_PER_CYCLE} per call and to the room
     * left under {@code effectiveCap} after ledger population and recruits; a village without food
     * stops growing.
     */
    public static boolean growOffline(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (!VRConfig.COMMON.OFFLINE_POPULATION_ENABLED.get()) return false;
        if (faction == null || center == null) return false;
        int growth = VRConfig.COMMON.OFFLINE_POPULATION_GROWTH_PER_CYCLE.get();
        if (growth <= 0) return false;

        int pop = faction.getLedgerPop(center);
        // A negative ledger is left untouched here, and population() reports it as 0.
        if (pop < 0) return false;

        int recruits = VRQueries.countRecruitsAtCenter(level, faction.id, center);
        int head = pop + recruits;
        int cap = PopulationCap.effectiveCap(faction, center);
        if (head >= cap) return false;

        // Example: growth 3, cap 20, ledger 15 plus 3 recruits gives head 18 and room 2.
        int room = Math.min(growth, cap - head);
        int born = 0;
        for (int i = 0; i < room; i++) {
            // Each villager is paid for separately, so a stock running out mid-loop keeps the
            // villagers already paid for.
            if (!payFood(level, faction)) break; // Grow only while the food bar lets us pay.
            born++;
        }
        if (born <= 0) return false;
        faction.setLedgerPop(center, pop + born);
        VillageFactionSaveData.get(level).m_77762_();
        return true;
    }

    /**
     * Debit the food cost of one new villager from the village stock. Grain is spent first, meat
     * makes up the shortfall.
     */
    private static boolean payFood(ServerLevel level, VillageFaction faction) {
        int cost = VRConfig.COMMON.OFFLINE_POPULATION_FOOD_COST.get();
        if (cost <= 0) return true; // Free growth configured; no gate.
        int grain = VillageEquipmentStock.get(faction, "food_grain");
        int fromGrain = Math.min(cost, grain);
        int fromMeat = cost - fromGrain;
        // Meat is checked before any grain is spent, so a payment that fails spends nothing.
        // Example: cost 4, grain 1 takes 1 grain and 3 meat.
        if (fromMeat > 0 && !VillageEquipmentStock.canAfford(faction, "food_meat", fromMeat)) return false;
        if (fromGrain > 0) VillageEquipmentStock.spend(level, faction, "food_grain", fromGrain);
        if (fromMeat > 0) VillageEquipmentStock.spend(level, faction, "food_meat", fromMeat);
        return true;
    }

    /**
     * Moves up to {@code n} population units from the ledger into the center's pending recruits.
     * Returns the actual units converted.
     */
    public static int draftOffline(ServerLevel level, VillageFaction faction, BlockPos center, int n) {
        if (faction == null || center == null || n <= 0) return 0;
        int pop = faction.getLedgerPop(center);
        if (pop <= 0) return 0;
        // Asking for more than the ledger holds drafts the whole ledger and leaves it at 0.
        int drafted = Math.min(n, pop);

        faction.setLedgerPop(center, pop - drafted);
        // Drafted units leave the ledger and become pending recruits, which reconcile or
        // materializePendingRecruits later spawn.
        faction.setPendingRecruits(center, faction.getPendingRecruits(center) + drafted);
        VillageFactionSaveData.get(level).m_77762_();
        return drafted;
    }


    private static boolean spawnVillager(ServerLevel level, BlockPos center) {
        BlockPos spot = spotNear(level, center);
        if (spot == null) return false;
        Villager v = EntityType.f_20492_.m_20615_(level);
        if (v == null) return false;
        v.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360f, 0f);
        ForgeEventFactory.onFinalizeSpawn(v, level, level.m_6436_(spot),
                MobSpawnType.EVENT, null, null);
        // Soft placement: a refused add counts as not spawned.
        return level.m_7967_(v);
    }

    private static final ResourceLocation BASIC_RECRUIT =
            ResourceLocation.fromNamespaceAndPath("recruits", "recruit");
    private static final int MATERIALIZE_SPOT_ATTEMPTS = 12;
    private static final int MATERIALIZE_DOWN = 8;
    private static final int MATERIALIZE_UP = 3;

    /** Materialize one pending recruit as a basic Recruits soldier near the center. */
    private static boolean spawnRecruit(ServerLevel level, BlockPos center) {
        BlockPos spot = spotNear(level, center);
        if (spot == null) return false;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(BASIC_RECRUIT);
        // This rejects both a missing registry entry and an entity that is not a recruit.
        if (type == null || !(type.m_20615_(level) instanceof AbstractRecruitEntity r)) {
            return false;
        }
        r.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360f, 0f);
        ForgeEventFactory.onFinalizeSpawn(r, level, level.m_6436_(spot),
                MobSpawnType.EVENT, null, null);
        // Failures in the recruit's own spawn setup are ignored.
        try { r.initSpawn(); } catch (Throwable ignored) {}
        // Soft placement (see spawnVillager).
        return level.m_7967_(r);
    }

    /**
     * A standable spot at a random offset of 4–12 blocks around the center, searched near the
     * center's Y. If none is found, falls back to {@link VRSpawn#landSpotNear} and then
     * {@link VRSpawn#deploySpotAround} at a point 7–9 blocks away.
     */
    private static BlockPos spotNear(ServerLevel level, BlockPos center) {
        for (int attempt = 0; attempt < MATERIALIZE_SPOT_ATTEMPTS; attempt++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            // The distance spans 4 to 12 blocks, rounded to whole blocks on each axis.
            double d = 4.0 + level.f_46441_.m_188500_() * 8.0;
            int tx = center.m_123341_() + (int) Math.round(Math.cos(a) * d);
            int tz = center.m_123343_() + (int) Math.round(Math.sin(a) * d);
            BlockPos spot = standableNearCenter(level, tx, center.m_123342_(), tz);
            if (spot != null) return spot;
        }
        // Fallback: land spot near a ring point, else a deploy spot around it.
        double a = level.f_46441_.m_188500_() * Math.PI * 2;
        double d = 7.0 + level.f_46441_.m_188500_() * 2.0;
        int fx = center.m_123341_() + (int) Math.round(Math.cos(a) * d);
        int fz = center.m_123343_() + (int) Math.round(Math.sin(a) * d);
        BlockPos land = VRSpawn.landSpotNear(
                level, fx, center.m_123342_(), fz);
        return land != null ? land : VRSpawn.deploySpotAround(
                level, new BlockPos(fx, center.m_123342_(), fz), 0, 0);
    }

    /**
     * First standable position in the column, searched downward from {@code centerY} up to
     * {@link #MATERIALIZE_DOWN} blocks, then upward up to {@link #MATERIALIZE_UP} blocks.
     * {@code null} if none.
     */
    private static BlockPos standableNearCenter(ServerLevel level, int x, int centerY, int z) {
        final int downMax = MATERIALIZE_DOWN;
        final int upMax = MATERIALIZE_UP;
        // dy = 0 checks the center's own Y once; the upward loop starts at 1 to avoid checking it
        // twice.
        for (int dy = 0; dy <= downMax; dy++) {
            BlockPos feet = new BlockPos(x, centerY - dy, z);
            if (VRSpawn.isStandable(level, feet)) return feet;
        }
        for (int dy = 1; dy <= upMax; dy++) {
            BlockPos feet = new BlockPos(x, centerY + dy, z);
            if (VRSpawn.isStandable(level, feet)) return feet;
        }
        return null;
    }

    private static AABB boxAround(ServerLevel level, BlockPos center) {
        // Y anchored to the SURFACE above the center's X/Z, not the center's own Y.
        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                center.m_123341_(), center.m_123343_());
        Vec3 c = new Vec3(center.m_123341_() + 0.5, surfaceY + 0.5, center.m_123343_() + 0.5);
        // The box reaches RADIUS blocks in every direction, vertically included, from the surface
        // point.
        return AABB.m_82333_(c).m_82400_(RADIUS);
    }

    /**
     * Per-center count of villagers still to be spawned while the center is online. In memory only;
     * after a restart it is derived again from the ledger.
     */
    private static final Map<Long, Integer> ONLINE_DEBT = new ConcurrentHashMap<>();

    /** Clear all per-center debt (server lifecycle). */
    public static void reset() { ONLINE_DEBT.clear(); }


}
