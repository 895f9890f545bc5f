package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * VillageBabySpawner
 *
 * Автоматически спавнит ребёнка-жителя возле центров колоний.
 *
 * Высокоуровнево:
 *  - каждые N тиков берём центры всех колоний;
 *  - считаем текущее население в радиусе (жители + рекруты);
 *  - если места и свободные кровати ещё есть — планируем до BABY_SPAWN_PER_CYCLE детей в очередь;
 *  - очередь разгребаем маленькими порциями (по одному ребёнку за тик).
 *
 * Ребёнок появляется на стоячей поверхности в 4–12 блоках от центра,
 * визуально "новорожденный" (age = -24000).
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageBabySpawner {

    /** Радиус проверки "члена колонии" вокруг центра. */
    private static final int CHECK_RADIUS = 112;

    /** Fallback, если фракция не известна. */
    private static final int DEFAULT_MAX_POPULATION = 75;
    /** Лимит спавна детей за один тик сервера (ограничиваем нагрузку). */
    private static final int MAX_BABIES_PER_TICK = 1;

    /**
     * Counts only ticks while spawning is enabled. It is shared by every centre and never reset
     * when the feature is switched off.
     */
    private static int tickCounter = 0;

    // Очередь задач: (factionId, center, remainingBabies)
    private static final Queue<SpawnTask> GLOBAL_QUEUE = new ArrayDeque<>();

    private static int maxPopulation(VillageFaction faction, BlockPos center) {
        if (faction != null) {
            // Ask PopulationCap for the village's effective cap.
            return PopulationCap.effectiveCap(faction, center);
        }
        return DEFAULT_MAX_POPULATION;
    }

    private static class SpawnTask {
        public final String factionId;
        public final BlockPos center;
        public final int remaining;
        public SpawnTask(String factionId, BlockPos center, int remaining) {
            this.factionId = factionId;
            this.center = center;
            this.remaining = remaining;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the body runs once per server tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        ServerLevel level = event.getServer().m_129783_();
        if (level == null) return;

        // Если спавн выключен — очищаем очередь и ничего не делаем
        if (!VRConfig.COMMON.BABY_SPAWN_ENABLED.get()) {
            // Dropping pending tasks means re-enabling does not release a backlog planned under
            // the old settings.
            if (!GLOBAL_QUEUE.isEmpty()) GLOBAL_QUEUE.clear();
            return;
        }

        // ---- 1. Формируем/дополняем очередь с интервалом ----
        tickCounter++;
        int interval = VRConfig.COMMON.BABY_SPAWN_INTERVAL_TICKS.get();
        // Uses >= so an interval of 0 or 1 refills on every tick.
        if (tickCounter >= interval) {
            tickCounter = 0;
            refillQueue(level);
        }

        // ---- 2. Выполняем небольшое количество задач из очереди ----
        int spawnedThisTick = 0;
        while (!GLOBAL_QUEUE.isEmpty() && spawnedThisTick < MAX_BABIES_PER_TICK) {
            SpawnTask task = GLOBAL_QUEUE.poll();
            if (task == null) break;

            // A failed placement, where spotNear returns null, still uses up one of the task's
            // babies and this tick's slot.
            spawnOneBaby(level, task.center);
            spawnedThisTick++;

            int left = task.remaining - 1;
            if (left > 0) {
                GLOBAL_QUEUE.add(new SpawnTask(task.factionId, task.center, left));
            }
        }
    }

    /** Планируем детей на основании свободного места в колониях. */
    private static void refillQueue(ServerLevel level) {
        // чистим пустые фракции
        VillageFactionManager.cleanupEmptyFactions(level);

        int perCycle = VRConfig.COMMON.BABY_SPAWN_PER_CYCLE.get();

        // Идём по всем фракциям
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;

            List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, faction.id);
            if (centers == null || centers.isEmpty()) continue;

            for (BlockPos center : centers) {
                if (center == null) continue;
                if (!level.m_143340_(center)) continue;

                // Babies already queued for this centre from an earlier cycle are not subtracted
                // here.
                int planned = plannedBabies(level, faction, center, perCycle);
                if (planned > 0) {
                    GLOBAL_QUEUE.add(new SpawnTask(faction.id, center, planned));
                }
            }
        }
    }

    /**
     * Считает, сколько новых жителей можно "добавить" в данной колонии
     * В рамках одного цикла (simplified growth model):
     *  - считаем текущее население (villagers + recruits) в радиусе;
     *  - если места меньше, чем perCycle → добавляем только столько,
     *    сколько реально влезает.
     */
    private static int plannedBabies(ServerLevel level,
                                     VillageFaction faction,
                                     BlockPos center,
                                     int perCycle) {
        // The box is centred on the surface height of the centre column, not on center's own Y.
        AABB box = boxAround(level, center);

        List<Villager> villagers = level.m_6443_(
                Villager.class, box, v -> v != null && v.m_6084_());

        List<AbstractRecruitEntity> recruits = level.m_6443_(
                AbstractRecruitEntity.class, box, r -> r != null && r.m_6084_());

        // No faction filter is applied. Every villager and recruit passing the filters inside the
        // box counts toward this centre.
        int pop = villagers.size() + recruits.size();
        int maxPop = maxPopulation(faction, center);
        int freeSpace = maxPop - pop;
        if (freeSpace <= 0) return 0;

        // also cap by actual bed capacity near the center — a village cannot
        // grow past the number of beds it has.
        int beds = freeBeds(level, center);
        if (beds <= 0) return 0;

        // Example: perCycle 3, cap 75, population 73 and 5 free beds give min(3, min(2, 5)) = 2. A
        // perCycle of 0 or less yields 0.
        return Math.max(0, Math.min(perCycle, Math.min(freeSpace, beds)));
    }

    /** Возвращает количество свободных кроватей в радиусе CHECK_RADIUS. */
    private static int freeBeds(ServerLevel level, BlockPos center) {
        try {
            // The bed search is measured from center itself, while the population box uses the
            // surface height, so the two areas can differ.
            return (int) level.m_8904_().m_27121_(
                    h -> h.m_203565_(PoiTypes.f_218060_),
                    center,
                    CHECK_RADIUS,
                    PoiManager.Occupancy.HAS_SPACE
            );
        } catch (Throwable ignored) {
            // Any failure in the bed lookup counts as no beds, which skips this centre for the
            // whole cycle.
            return 0;
        }
    }

    private static AABB boxAround(ServerLevel level, BlockPos center) {
        int surfaceY = level.m_6924_(
                Heightmap.Types.WORLD_SURFACE,
                center.m_123341_(),
                center.m_123343_()
        );
        // Adding 0.5 on each axis centres the box on the middle of the block.
        Vec3 origin = new Vec3(center.m_123341_() + 0.5, surfaceY + 0.5, center.m_123343_() + 0.5);
        return AABB.m_82333_(origin).m_82400_(CHECK_RADIUS);
    }

    /** Реально создаёт ребёнка в рандомной точке поблизости. */
    private static void spawnOneBaby(ServerLevel level, BlockPos center) {
        BlockPos spawnPos = spotNear(level, center);
        if (spawnPos == null) return;

        Villager baby = new Villager(EntityType.f_20492_, level);
        baby.m_7678_(spawnPos.m_123341_() + 0.5,
                spawnPos.m_123342_(),
                spawnPos.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F,
                0.0F);

        // Базовая финализация ванильного спавна
        ForgeEventFactory.onFinalizeSpawn(
                baby,
                level,
                level.m_6436_(spawnPos),
                MobSpawnType.BREEDING,
                null,
                null
        );

        // Приводим к "нейтральному жителю" (без профессии)
        VillagerData newData = baby.m_7141_()
                .m_35565_(VillagerProfession.f_35585_)
                .m_35567_(VillagerType.m_204073_(level.m_204166_(spawnPos)));
        // This runs after the finalize hook, so the no-profession and biome-type values here
        // replace whatever that hook assigned.
        baby.m_34375_(newData);

        // Визуально делаем маленьким ребёнком
        baby.m_146762_(-24000); // -20 * 1200 ~= 20 минут

        // The baby is added to the level last, once position, data and age are all set.
        level.m_7967_(baby);
    }

    /**
     * Подбирает безопасную стоячую точку возле центра.
     */
    private static BlockPos spotNear(ServerLevel level, BlockPos center) {
        // Worst case is 10 attempts × 12 heights = 120 isStandable checks.
        for (int i = 0; i < SPOT_ATTEMPTS; i++) {
            double ang = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Example: an angle of 0 at distance 4 rounds to dx 4, dz 0. Rounding can move a point
            // slightly off the 4–12 ring.
            double dist = 4.0 + level.f_46441_.m_188500_() * 8.0;
            int dx = (int) Math.round(Math.cos(ang) * dist);
            int dz = (int) Math.round(Math.sin(ang) * dist);

            int tx = center.m_123341_() + dx;
            int tz = center.m_123343_() + dz;

            // Проверяем несколько уровней вертикали вокруг колоний:
            //  - идём вниз (до 8 блоков), это важно для тераас, шахт и т.п.
            //  - затем чуть вверх (до 3 блоков).
            for (int dy = 0; dy <= SPOT_DOWN; dy++) {
                // Heights are relative to center's Y, not the surface. Downward offsets are tried
                // first, so the lowest standable spot is never preferred over a higher one below
                // center.
                BlockPos test = new BlockPos(tx, center.m_123342_() - dy, tz);
                if (VRSpawn.isStandable(level, test)) return test;
            }
            for (int dy = 1; dy <= SPOT_UP; dy++) {
                BlockPos test = new BlockPos(tx, center.m_123342_() + dy, tz);
                if (VRSpawn.isStandable(level, test)) return test;
            }
        }

        // The caller treats null as a skipped spawn for this tick.
        return null;
    }

    /** Сколько случайных точек пробуем при поиске места спавна. */
    private static final int SPOT_ATTEMPTS = 10;
    /** Насколько далеко вниз и вверх ребёнка можно спавнить от центра (в блоках). */
    private static final int SPOT_DOWN = 8;
    private static final int SPOT_UP   = 3;
}
