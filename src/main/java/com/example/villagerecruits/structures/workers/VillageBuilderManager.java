package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TowerFootprintSaveData;
import com.example.villagerecruits.data.VillageBuilderSaveData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.RoadTaskAsync;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanGenerator;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionStructurePool;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The village builder: binds one builder to each village center, lays out the village's
 * {@link CityPlan}, has its roads laid, and builds the plan's lots one job at a time, a few blocks
 * each tick while the builder is on site. Builders and jobs persist through
 * {@link VillageBuilderSaveData}.
 */
public final class VillageBuilderManager {

    private VillageBuilderManager() {}

    /** The builder bound to a village center. */
    public static final class BuilderRecord {
        public UUID builderId;
        /** Tick the builder was first found missing, 0 while alive. */
        public long deadSinceTick;
    }

    /** A structure being built at a center. */
    public static final class WorkerJob {
        public final UUID buildAreaId;
        /** Materials still to deliver. */
        public final List<ItemStack> pending;
        public String structureKey;
        public String productionSubtype;
        public BlockPos slotPos;
        public int rotationDeg = -1;
        public int floorY = Integer.MIN_VALUE;
        /** Next block of the structure to place (not saved: a reload restarts the job, placing is idempotent). */
        int cursor;

        public WorkerJob(UUID buildAreaId, List<ItemStack> pending) {
            this.buildAreaId = buildAreaId;
            this.pending = pending;
        }
    }

    public static final Map<BlockPos, BuilderRecord> BUILDERS = new HashMap<>();
    public static final Map<BlockPos, WorkerJob> WORKER_JOBS = new HashMap<>();

    /** Lots a new plan aims for. */
    private static final int TARGET_PLOTS = 12;
    /** Blocks placed per tick of a running job. */
    private static final int BLOCKS_PER_TICK = 4;
    /** The builder must stand this close (squared) to the lot for work to advance. */
    private static final double WORK_RANGE_SQ = 48.0 * 48.0;
    /** Half-size of the box searched for a builder to bind. */
    private static final int BUILDER_SEARCH = 48;

    /** Once a second: binds builders, plans villages, lays roads and hands out jobs. */
    public static void tick(ServerLevel level) {
        VillageBuilderSaveData saved = VillageBuilderSaveData.get(level);
        TowerFootprintSaveData.get(level);
        CityPlanManager.ensureLoaded(level);
        long now = level.m_46467_();
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction.id == null) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (c == null || !WorkerBuildDispatcher.isVillageOnline(level, c)) continue;
                BlockPos center = c.m_7949_();
                BuilderRecord rec = bindBuilder(level, faction, center, now);
                if (PlayerBuildConsent.isPlayerFaction(faction.id) && !PlayerBuildConsent.isEnabled(level, center)) continue;
                CityPlan plan = CityPlanManager.getByCenter(center);
                if (plan == null) {
                    plan = CityPlanGenerator.generate(faction.id, center, TARGET_PLOTS);
                    CityPlanManager.put(plan);
                    CityPlanManager.markDirty(level);
                }
                if (now % 200L == 17L && hasUnbuiltRoad(plan)) RoadTaskAsync.enqueueRoad(level, center);
                WorkerJob job = VillageWorkerClaim.recordAt(WORKER_JOBS, center);
                if (job != null && !job.pending.isEmpty()) payNext(level, faction, job);
                if (rec.deadSinceTick == 0L && job == null) {
                    startJob(level, plan, center);
                }
            }
        }
        saved.m_77762_();
    }

    /** Every tick: the running jobs place their next blocks while their builder is on site. */
    public static void turboTick(ServerLevel level) {
        if (WORKER_JOBS.isEmpty()) return;
        for (Map.Entry<BlockPos, WorkerJob> e : new ArrayList<>(WORKER_JOBS.entrySet())) {
            BlockPos center = e.getKey();
            WorkerJob job = e.getValue();
            if (!WorkerBuildDispatcher.isVillageOnline(level, center) || job.slotPos == null) continue;
            if (!job.pending.isEmpty()) continue; // the lot waits until its bill is paid
            BuilderRecord rec = BUILDERS.get(center);
            Entity builder = rec == null || rec.builderId == null ? null : level.m_8791_(rec.builderId);
            if (builder == null || !builder.m_6084_()) continue;
            if (builder.m_20183_().m_123331_(job.slotPos) > WORK_RANGE_SQ) continue;
            CompoundTag nbt = WorkerStructureProvider.baseNbt(level, job.slotPos, job.structureKey);
            if (nbt == null) { WORKER_JOBS.remove(center); continue; }
            ListTag blocks = nbt.m_128437_("blocks", 10);
            BlockPos origin = job.slotPos.m_7918_(-nbt.m_128451_("width") / 2,
                    0, -nbt.m_128451_("depth") / 2);
            int placed = 0;
            while (placed < BLOCKS_PER_TICK && job.cursor < blocks.size()) {
                CompoundTag b = blocks.m_128728_(job.cursor++);
                Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(b.m_128461_("block")));
                if (block == null) continue;
                level.m_7731_(origin.m_7918_(b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z")), block.m_49966_(), 3);
                placed++;
            }
            if (job.cursor >= blocks.size()) finishJob(level, center, job);
        }
    }

    /** Report lines for {@code /vrbuilddiag}. */
    public static List<String> diagnose(ServerLevel level, BlockPos center) {
        List<String> out = new ArrayList<>();
        out.add("§6Village " + center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_()
                + (WorkerBuildDispatcher.isVillageOnline(level, center) ? " §a(online)" : " §7(offline)"));
        BuilderRecord rec = VillageWorkerClaim.recordAt(BUILDERS, center);
        if (rec == null || rec.builderId == null) out.add("  builder: §cnone bound");
        else out.add("  builder: " + rec.builderId + (rec.deadSinceTick == 0L ? " §aalive"
                : " §cmissing for " + (level.m_46467_() - rec.deadSinceTick) / 20 + "s"));
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null) out.add("  city plan: none yet");
        else {
            int built = 0, roads = 0;
            for (Plot p : plan.plots) if (p.built) built++;
            for (RoadSegment r : plan.roads) if (r.built) roads++;
            out.add("  city plan: " + built + "/" + plan.plots.size() + " lots built, "
                    + roads + "/" + plan.roads.size() + " roads laid");
        }
        WorkerJob job = VillageWorkerClaim.recordAt(WORKER_JOBS, center);
        out.add(job == null ? "  job: none" : "  job: " + job.structureKey + " at " + job.slotPos
                + " (" + job.cursor + " blocks placed, " + BuildMaterials.totalBlocks(job.pending)
                + " blocks of its bill unpaid)");
        for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
            if (s.center == null || VillageFaction.centerKey(s.center) != VillageFaction.centerKey(center)) continue;
            Entity hand = s.workerId == null ? null : level.m_8791_(s.workerId);
            out.add("  site: " + s.subtype + " at " + s.anchor.m_123341_() + " " + s.anchor.m_123343_()
                    + (hand != null && hand.m_6084_() ? " §aworker alive" : " §cno worker"));
        }
        return out;
    }

    /** Keeps the center's builder record current, binding a free builder near the center when needed. */
    private static BuilderRecord bindBuilder(ServerLevel level, VillageFaction faction, BlockPos center, long now) {
        BuilderRecord rec = VillageWorkerClaim.canonicalise(BUILDERS, center);
        if (rec == null) {
            rec = new BuilderRecord();
            BUILDERS.put(center, rec);
        }
        Entity e = rec.builderId == null ? null : level.m_8791_(rec.builderId);
        if (e != null && e.m_6084_()) {
            rec.deadSinceTick = 0L;
            return rec;
        }
        for (BuilderEntity b : level.m_45976_(BuilderEntity.class, new AABB(center).m_82400_(BUILDER_SEARCH))) {
            if (!b.m_6084_() || VillageRepairManager.isRepairman(b)) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(b.getOwnerUUID())) continue;
            if (b.m_5647_() == null || !faction.id.equals(b.m_5647_().m_5758_())) continue;
            if (VillageWorkerClaim.claimedByAnother(b, center)) continue;
            if (VillageWorkerClaim.isClaimed(b, VillageProductionManager.SITE_TAG)) continue; // a site's hand
            VillageWorkerClaim.claim(b, center);
            rec.builderId = b.m_20148_();
            rec.deadSinceTick = 0L;
            return rec;
        }
        rec.deadSinceTick = rec.deadSinceTick == 0L ? now : VillageWorkerClaim.sanitizeDeadSince(rec.deadSinceTick, now);
        // No builder for BUILDER_RESPAWN_TICKS: the village hires one at its centre.
        if (now - rec.deadSinceTick >= VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()) {
            BuilderEntity b = hire(ModEntityTypes.BUILDER.get(), level, faction.id, center);
            if (b != null) {
                VillageWorkerClaim.claim(b, center);
                rec.builderId = b.m_20148_();
                rec.deadSinceTick = 0L;
            }
        }
        return rec;
    }

    /** Spawns a village-owned worker of {@code type} on the faction's team near {@code near}; null when the level refuses it. */
    public static <T extends AbstractWorkerEntity> T hire(EntityType<T> type, ServerLevel level, String factionId, BlockPos near) {
        T b = type.m_20615_(level);
        BlockPos spot = VRSpawn.deploySpotAround(level, near, 3.0, 0.0);
        b.m_6034_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        b.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
        b.setIsOwned(true);
        PlayerTeam team = level.m_6188_().m_83489_(factionId);
        if (team != null) level.m_6188_().m_6546_(b.m_6302_(), team);
        return level.m_7967_(b) ? b : null;
    }

    private static boolean hasUnbuiltRoad(CityPlan plan) {
        for (RoadSegment r : plan.roads) if (!r.built) return true;
        return false;
    }

    /** Starts the next unbuilt lot: picks its production building and queues the job. */
    private static void startJob(ServerLevel level, CityPlan plan, BlockPos center) {
        Plot p = plan.nextBuildablePlot();
        if (p == null) return;
        if (p.structureKey == null) {
            Random rnd = new Random(plan.seed ^ p.anchor.m_121878_());
            ProductionSubtype sub = ProductionSubtype.pick(rnd.nextDouble());
            p.productionSubtype = sub.name();
            p.structureKey = ProductionStructurePool.pick(sub, rnd.nextDouble());
            CityPlanManager.markDirty(level);
        }
        WorkerJob job = new WorkerJob(null, billOf(level, p.anchor, p.structureKey));
        job.structureKey = p.structureKey;
        job.productionSubtype = p.productionSubtype;
        job.slotPos = p.anchor;
        job.rotationDeg = 0;
        job.floorY = p.anchor.m_123342_();
        WORKER_JOBS.put(center, job);
    }

    /** The structure's blocks as the items that make them, in stacks: the bill its builder must be paid. */
    private static List<ItemStack> billOf(ServerLevel level, BlockPos anchor, String structureKey) {
        List<ItemStack> bill = new ArrayList<>();
        CompoundTag nbt = WorkerStructureProvider.baseNbt(level, anchor, structureKey);
        ListTag blocks = nbt == null ? new ListTag() : nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            ItemStack one = new ItemStack(ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.m_135820_(blocks.m_128728_(i).m_128461_("block"))));
            if (one.m_41619_()) continue; // a block no item makes is not billed
            ItemStack into = null;
            for (ItemStack s : bill) {
                if (s.m_150930_(one.m_41720_()) && s.m_41613_() < s.m_41741_()) into = s;
            }
            if (into == null) bill.add(one);
            else into.m_41769_(1);
        }
        return bill;
    }

    /**
     * Pays the first stack of the job's bill: its material families from the village stock, its
     * exact ores from the equipment stock and its free blocks from the construction points. A stack
     * the village cannot afford yet is left for a later pass.
     */
    private static void payNext(ServerLevel level, VillageFaction faction, WorkerJob job) {
        FamilyBill bill = BuildMaterials.splitBill(job.pending.subList(0, 1), job.structureKey);
        int money = bill.freeMoneyCost();
        if (faction.constructionPoints < money || !VillageMaterialStock.canAfford(faction, bill)) return;
        for (Map.Entry<String, Integer> ore : bill.ores.entrySet()) {
            if (!VillageEquipmentStock.canAfford(faction, ore.getKey(), ore.getValue())) return;
        }
        for (Map.Entry<String, Integer> ore : bill.ores.entrySet()) {
            VillageEquipmentStock.spend(level, faction, ore.getKey(), ore.getValue());
        }
        VillageMaterialStock.spend(level, faction, bill);
        faction.constructionPoints -= money;
        job.pending.remove(0);
        VillageFactionSaveData.get(level).m_77762_();
    }

    /** Marks the lot built, registers a production site for it and ends the job. */
    private static void finishJob(ServerLevel level, BlockPos center, WorkerJob job) {
        WORKER_JOBS.remove(center);
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan == null) return;
        for (Plot p : plan.plots) {
            if (p.anchor == null || !p.anchor.equals(job.slotPos)) continue;
            p.built = true;
            ProductionSubtype sub = ProductionSubtype.parse(job.productionSubtype);
            if (sub != null && !VillageProductionManager.SITES.containsKey(p.anchor)) {
                VillageProductionManager.Site s = new VillageProductionManager.Site();
                s.factionId = plan.factionId;
                s.center = center;
                s.anchor = p.anchor;
                s.subtype = sub;
                s.structureKey = job.structureKey;
                s.rotationDeg = job.rotationDeg;
                s.lastLoadedTick = level.m_46467_();
                BlockPos chest = ProductionSiteGeometry.chestPos(level, s.anchor, s.structureKey, s.rotationDeg);
                s.chestRel = chest == null ? new int[0] : new int[] {chest.m_123341_() - s.anchor.m_123341_(),
                        chest.m_123342_() - s.anchor.m_123342_(), chest.m_123343_() - s.anchor.m_123343_()};
                VillageProductionManager.SITES.put(s.anchor, s);
                VillageProductionManager.markDirtyExternal(level);
            }
        }
        CityPlanManager.markDirty(level);
        VillageBuilderSaveData.get(level).m_77762_();
    }
}
