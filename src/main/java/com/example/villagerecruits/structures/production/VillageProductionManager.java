package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageProductionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.VillageWorkerClaim;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.tanks.FactoryOrders;
import com.example.villagerecruits.tanks.FactoryReport;
import com.example.villagerecruits.tanks.FactorySign;
import com.example.villagerecruits.tanks.FactoryWatch;
import com.example.villagerecruits.tanks.TankFactoryCrew;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.MinerEntity;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * The production sites of every village (lumber camps, mines, farms... and tank factories),
 * keyed by anchor and persisted by {@link VillageProductionSaveData}. Each pass keeps the sites'
 * worker and crew records current, runs the tank factories and sends farmers with bread to storage.
 */
public final class VillageProductionManager {

    private VillageProductionManager() {}

    /** One production building and the workers bound to it. */
    public static final class Site {
        public String factionId;
        public BlockPos center;
        public BlockPos anchor;
        public ProductionSubtype subtype;
        public UUID workerId;
        public long workerDeadSince;
        /** The machinists' seats: the crew is the foreman ({@link #workerId}) and these. */
        public final UUID[] crewIds = new UUID[TankFactoryCrew.CREW_SIZE - 1];
        public final long[] crewDeadSince = new long[TankFactoryCrew.CREW_SIZE - 1];
        public final long[] crewHiredAt = new long[TankFactoryCrew.CREW_SIZE - 1];
        /** Game tick the site was last seen loaded. */
        public long lastLoadedTick;
        /** The Workers work area and storage area bound to the site. */
        public UUID areaId;
        public UUID storageId;
        /** Rotation the structure was built with, or -1 when unknown. */
        public int rotationDeg = -1;
        public String structureKey;
        public final List<BlockPos> guardPosts = new ArrayList<>();
        /** Deposit chest relative to the anchor ({dx,dy,dz}); empty when surveyed without one. */
        public int[] chestRel;
    }

    /** Workers' follow state in which a worker does its job. */
    private static final int WORK_STATE = 6;

    /** Claim tag on a hand hired for a site, beside its village claim, so no builder search takes it. */
    public static final String SITE_TAG = "VR_WorkerSite";

    /** anchor -> site. */
    public static final Map<BlockPos, Site> SITES = new LinkedHashMap<>();

    /** Every site. */
    public static Collection<Site> allSites() {
        return Collections.unmodifiableCollection(SITES.values());
    }

    /** The sites of one faction. */
    public static List<Site> sitesOf(String factionId) {
        List<Site> out = new ArrayList<>();
        if (factionId == null) return out;
        for (Site s : SITES.values()) if (factionId.equals(s.factionId)) out.add(s);
        return out;
    }

    /** True when the faction has a site of this subtype. */
    public static boolean hasSiteOfSubtype(String factionId, ProductionSubtype sub) {
        for (Site s : sitesOf(factionId)) if (s.subtype == sub) return true;
        return false;
    }

    /** True when a site of this subtype has its worker alive in the world right now. */
    public static boolean hasLiveWorkerOfSubtype(ServerLevel level, String factionId, ProductionSubtype sub) {
        for (Site s : sitesOf(factionId)) {
            if (s.subtype != sub || s.workerId == null) continue;
            Entity e = level.m_8791_(s.workerId);
            if (e != null && e.m_6084_()) return true;
        }
        return false;
    }

    /** The site's anchor chunk is simulated. */
    public static boolean isSiteLoaded(ServerLevel level, Site s) {
        return s.anchor != null && level.m_143340_(s.anchor);
    }

    /** The site's village center chunk is simulated. */
    public static boolean isVillageCenterLoaded(ServerLevel level, Site s) {
        return s.center != null && level.m_143340_(s.center);
    }

    /** The deposit chests of the sites belonging to this village center. */
    public static List<BlockPos> depositChestsOf(BlockPos center) {
        List<BlockPos> out = new ArrayList<>();
        if (center == null) return out;
        long key = VillageFaction.centerKey(center);
        for (Site s : SITES.values()) {
            BlockPos chest = chestOf(s);
            if (chest != null && s.center != null && VillageFaction.centerKey(s.center) == key) out.add(chest);
        }
        return out;
    }

    private static BlockPos chestOf(Site s) {
        if (s.anchor == null || s.chestRel == null || s.chestRel.length != 3) return null;
        return s.anchor.m_7918_(s.chestRel[0], s.chestRel[1], s.chestRel[2]);
    }

    /** Marks the sites changed by a caller outside this class, so they are saved. */
    public static void markDirtyExternal(ServerLevel level) {
        VillageProductionSaveData.get(level).m_77762_();
    }

    /** One pass over every loaded site. */
    public static void tick(ServerLevel level) {
        VillageProductionSaveData data = VillageProductionSaveData.get(level);
        long now = level.m_46467_();
        FarmerBreadDelivery.expire(now);
        boolean dirty = false;
        for (Site s : new ArrayList<>(SITES.values())) {
            if (!isSiteLoaded(level, s)) continue;
            s.lastLoadedTick = now;
            dirty = true;
            s.workerDeadSince = liveness(level, s.workerId, s.workerDeadSince, now);
            for (int i = 0; i < s.crewIds.length; i++) {
                s.crewDeadSince[i] = liveness(level, s.crewIds[i], s.crewDeadSince[i], now);
            }
            boolean factory = s.subtype == ProductionSubtype.TANK_FACTORY;
            if (due(s.workerId, s.workerDeadSince, now)) {
                UUID id = hire(level, s, factory ? TankFactoryCrew.FOREMAN : -1);
                if (id != null) { s.workerId = id; s.workerDeadSince = 0L; }
            }
            for (int i = 0; factory && i < s.crewIds.length; i++) {
                if (!due(s.crewIds[i], s.crewDeadSince[i], now)) continue;
                UUID id = hire(level, s, TankFactoryCrew.MACHINIST);
                if (id == null) continue;
                s.crewIds[i] = id;
                s.crewDeadSince[i] = 0L;
                s.crewHiredAt[i] = TankFactoryCrew.serviceClock(level);
            }
            if (factory) {
                VillageFaction faction = VillageFactionManager.getFaction(s.factionId);
                if (faction == null) continue;
                FactorySign.tick(level, s);
                FactoryGuards.tick(level, s, faction);
                FactoryOrders.tick(level, s, faction);
                FactoryWatch.tick(level, s, faction);
                FactoryReport.pushLive(level, s, faction);
            } else if (s.subtype == ProductionSubtype.FARM) {
                deliverBread(level, s, now);
            } else if (s.subtype == ProductionSubtype.MINE && s.workerId != null
                    && level.m_8791_(s.workerId) instanceof MinerEntity miner && miner.m_6084_()
                    && miner.f_21345_.m_148105_().stream().noneMatch(g -> g.m_26015_() instanceof VRMinerShaftGoal)) {
                // Goals are not saved with the entity, so a miner loaded again is given its shaft again.
                miner.f_21345_.m_25352_(2, new VRMinerShaftGoal(miner, s.anchor));
            }
        }
        if (dirty) data.m_77762_();
    }

    /** A seat is filled when it never was, or once it has been empty for BUILDER_RESPAWN_TICKS. */
    private static boolean due(UUID id, long deadSince, long now) {
        return id == null && deadSince == 0L
                || deadSince != 0L && now - deadSince >= VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get();
    }

    /**
     * Hires a hand at the site as the builder is hired (a mine hires a miner, set to work), kept to the
     * site's declared work area (else its footprint) and stamped with its factory role when it has one;
     * null when none could be spawned.
     */
    private static UUID hire(ServerLevel level, Site s, int role) {
        boolean mine = s.subtype == ProductionSubtype.MINE;
        EntityType<? extends AbstractWorkerEntity> type = mine ? ModEntityTypes.MINER.get() : ModEntityTypes.BUILDER.get();
        AbstractWorkerEntity hand = VillageBuilderManager.hire(type, level, s.factionId, s.anchor);
        if (hand == null) return null;
        if (mine) hand.setFollowState(WORK_STATE);
        VillageWorkerClaim.claim(hand, s.center);
        VillageWorkerClaim.claim(hand, s.anchor, SITE_TAG);
        if (role >= 0) TankFactoryCrew.stamp(hand, role);
        int[] box = ProductionSiteGeometry.areaBox(level, s.anchor, s.structureKey, s.rotationDeg);
        if (box == null) {
            hand.m_21446_(s.anchor, ProductionSiteGeometry.footprintSide(level, s.anchor, s.structureKey) / 2 + 1);
        } else {
            hand.m_21446_(new BlockPos((box[0] + box[3]) / 2, box[1], (box[2] + box[5]) / 2),
                    Math.max(box[3] - box[0], box[5] - box[2]) / 2 + 1);
        }
        return hand.m_20148_();
    }

    /** 0 while the bound entity is alive; otherwise the tick it was first found missing. */
    private static long liveness(ServerLevel level, UUID id, long deadSince, long now) {
        if (id == null) return 0L;
        Entity e = level.m_8791_(id);
        if (e != null && e.m_6084_()) return 0L;
        return deadSince == 0L ? now : VillageWorkerClaim.sanitizeDeadSince(deadSince, now);
    }

    /** Once a day the farm's worker carries the harvest to the village center. */
    private static void deliverBread(ServerLevel level, Site s, long now) {
        if (s.workerId == null || s.center == null) return;
        if (!(level.m_8791_(s.workerId) instanceof Mob farmer) || !farmer.m_6084_()) {
            FarmerBreadDelivery.end(s.workerId);
            return;
        }
        BlockPos target = FarmerBreadDelivery.targetOf(s.workerId);
        if (target == null) {
            if (now % 24000L >= 20L) return; // start of the day only
            FarmerBreadDelivery.begin(s.workerId, s.center, now);
            target = s.center;
        }
        if (farmer.m_20183_().m_123331_(target) <= 9.0) {
            FarmerBreadDelivery.end(s.workerId);
            return;
        }
        farmer.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
    }
}
