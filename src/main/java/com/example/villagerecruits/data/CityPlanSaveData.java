/*
 * Writes every CityPlan held by CityPlanManager into one "Plans" list and rebuilds them all on
 * load. Saving turns each plan's fields, roads, plots, walk columns and bridge decks into nested
 * compound tags, and leaves out optional values that are unset. Loading first clears the manager,
 * then rebuilds each plan and puts it back, reading absent optional keys as null or a fallback.
 * The instance holds no state of its own, so all plan data lives in CityPlanManager between save
 * and load.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanGenerator;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.cityplan.RoadSegment;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * SavedData persisting every faction's {@link CityPlan}: its roads, plots, walk columns and bridge decks.
 */
public class CityPlanSaveData extends SavedData {
    public static final String DATA_NAME = "village_recruits_cityplans";

    public static CityPlanSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(CityPlanSaveData::load, CityPlanSaveData::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag plans = new ListTag();
        for (CityPlan plan : CityPlanManager.getAll().values()) {
            CompoundTag pt = new CompoundTag();
            pt.m_128359_("FactionID", plan.factionId);
            pt.m_128405_("Target", plan.targetPlotCount);
            pt.m_128405_("PlateauY", plan.plateauY);
            pt.m_128356_("Seed", plan.seed);
            // The center is optional. Load checks only for CX, so a plan without a center comes
            // back with a null center.
            if (plan.center != null) {
                pt.m_128405_("CX", plan.center.m_123341_());
                pt.m_128405_("CY", plan.center.m_123342_());
                pt.m_128405_("CZ", plan.center.m_123343_());
            }
            ListTag roads = new ListTag();
            for (RoadSegment r : plan.roads) {
                CompoundTag rt = new CompoundTag();
                // The two endpoints a and b are flattened into six int keys, and load rebuilds
                // both BlockPos values from them.
                rt.m_128405_("ax", r.a.m_123341_());
                rt.m_128405_("ay", r.a.m_123342_());
                rt.m_128405_("az", r.a.m_123343_());
                rt.m_128405_("bx", r.b.m_123341_());
                rt.m_128405_("by", r.b.m_123342_());
                rt.m_128405_("bz", r.b.m_123343_());
                rt.m_128379_("primary", r.primary);
                rt.m_128379_("built", r.built);
                rt.m_128379_("laid", r.laidComplete);
                rt.m_128405_("parent", r.parentIndex);
                roads.add(rt);
            }
            pt.m_128365_("Roads", roads);
            ListTag plots = new ListTag();
            for (Plot p : plan.plots) {
                CompoundTag lt = new CompoundTag();
                // The anchor and roadConnect are written only when set. Load checks for x and rcx
                // to decide whether to restore them, so unset values round-trip as null.
                if (p.anchor != null) {
                    lt.m_128405_("x", p.anchor.m_123341_());
                    lt.m_128405_("y", p.anchor.m_123342_());
                    lt.m_128405_("z", p.anchor.m_123343_());
                }
                if (p.roadConnect != null) {
                    lt.m_128405_("rcx", p.roadConnect.m_123341_());
                    lt.m_128405_("rcy", p.roadConnect.m_123342_());
                    lt.m_128405_("rcz", p.roadConnect.m_123343_());
                }
                lt.m_128405_("w", p.width);
                lt.m_128405_("d", p.depth);
                lt.m_128405_("prio", p.priority);
                lt.m_128405_("street", p.streetIndex);
                // Null strings are left out rather than written, and load turns a missing key back
                // into null.
                if (p.structureKey != null) lt.m_128359_("key", p.structureKey);
                if (p.productionSubtype != null) lt.m_128359_("prod", p.productionSubtype);
                lt.m_128379_("built", p.built);
                lt.m_128379_("roadBuilt", p.roadBuilt);
                plots.add(lt);
            }
            pt.m_128365_("Plots", plots);
            // An empty walk-column set writes no key at all, and load then adds nothing.
            if (!plan.walkColumns.isEmpty()) {
                long[] cols = new long[plan.walkColumns.size()];
                int n = 0;
                for (Long c : plan.walkColumns) cols[n++] = c;
                pt.m_128388_("WalkCols", cols);
            }
            // The deck map is split into two parallel arrays filled at the same index n, so each
            // column key stays paired with its Y. For example, entries A→64 and B→70 become
            // DeckCols [A, B] and DeckYs [64, 70].
            if (!plan.bridgeDecks.isEmpty()) {
                long[] cols = new long[plan.bridgeDecks.size()];
                int[] ys = new int[plan.bridgeDecks.size()];
                int n = 0;
                for (Map.Entry<Long, Integer> e : plan.bridgeDecks.entrySet()) {
                    cols[n] = e.getKey();
                    ys[n] = e.getValue();
                    n++;
                }
                pt.m_128388_("DeckCols", cols);
                pt.m_128385_("DeckYs", ys);
            }
            plans.add(pt);
        }
        tag.m_128365_("Plans", plans);
        return tag;
    }

    public static CityPlanSaveData load(CompoundTag tag) {
        CityPlanSaveData data = new CityPlanSaveData();
        // The manager is cleared before reading, so plans from an earlier load cannot linger
        // alongside the new ones.
        CityPlanManager.reset();
        // A tag with no Plans list gives an empty list, which leaves the manager empty after the
        // reset.
        ListTag plans = tag.m_128437_("Plans", 10);
        for (int i = 0; i < plans.size(); i++) {
            CompoundTag pt = plans.m_128728_(i);
            String id = pt.m_128461_("FactionID");
            // Only CX is tested. CY and CZ are read as written alongside it.
            BlockPos center = pt.m_128441_("CX")
                    ? new BlockPos(pt.m_128451_("CX"), pt.m_128451_("CY"), pt.m_128451_("CZ")) : null;
            CityPlan plan = new CityPlan(id, center);
            // Missing int keys read as 0, so a plan without Target or PlateauY gets zero for them.
            plan.targetPlotCount = pt.m_128451_("Target");
            plan.plateauY = pt.m_128451_("PlateauY");
            // A layout saved without a seed falls back to one derived from its center.
            plan.seed = pt.m_128441_("Seed") ? pt.m_128454_("Seed")
                    : CityPlanGenerator.legacySeed(center);
            ListTag roads = pt.m_128437_("Roads", 10);
            for (int r = 0; r < roads.size(); r++) {
                CompoundTag rt = roads.m_128728_(r);
                RoadSegment seg = new RoadSegment(
                        new BlockPos(rt.m_128451_("ax"), rt.m_128451_("ay"), rt.m_128451_("az")),
                        new BlockPos(rt.m_128451_("bx"), rt.m_128451_("by"), rt.m_128451_("bz")),
                        rt.m_128471_("primary"));
                // Missing boolean keys read as false, so absent flags leave a segment unbuilt and
                // not laid.
                seg.built = rt.m_128471_("built");
                seg.laidComplete = rt.m_128471_("laid");
                // Roads saved without "parent" get -1.
                seg.parentIndex = rt.m_128441_("parent") ? rt.m_128451_("parent") : -1;
                plan.roads.add(seg);
            }
            ListTag plots = pt.m_128437_("Plots", 10);
            for (int j = 0; j < plots.size(); j++) {
                CompoundTag lt = plots.m_128728_(j);
                Plot p = new Plot();
                if (lt.m_128441_("x")) p.anchor = new BlockPos(lt.m_128451_("x"), lt.m_128451_("y"), lt.m_128451_("z"));
                if (lt.m_128441_("rcx")) p.roadConnect = new BlockPos(lt.m_128451_("rcx"), lt.m_128451_("rcy"), lt.m_128451_("rcz"));
                // Missing dimension, priority or street keys read as 0.
                p.width = lt.m_128451_("w");
                p.depth = lt.m_128451_("d");
                p.priority = lt.m_128451_("prio");
                p.streetIndex = lt.m_128451_("street");
                p.structureKey = lt.m_128441_("key") ? lt.m_128461_("key") : null;
                p.productionSubtype = lt.m_128441_("prod") ? lt.m_128461_("prod") : null;
                p.built = lt.m_128471_("built");
                p.roadBuilt = lt.m_128471_("roadBuilt");
                plan.plots.add(p);
            }
            if (pt.m_128441_("WalkCols")) {
                for (long c : pt.m_128467_("WalkCols")) plan.walkColumns.add(c);
            }
            // Both arrays must be present. Pairs are read only up to the shorter length, so 3
            // columns with 2 Ys give 2 decks, and the unmatched column is dropped instead of
            // causing an out-of-bounds read.
            if (pt.m_128441_("DeckCols") && pt.m_128441_("DeckYs")) {
                long[] cols = pt.m_128467_("DeckCols");
                int[] ys = pt.m_128465_("DeckYs");
                int n = Math.min(cols.length, ys.length);
                for (int k = 0; k < n; k++) plan.bridgeDecks.put(cols[k], ys[k]);
            }
            // The plan is registered with the manager only after all its roads, plots and columns
            // have been filled.
            CityPlanManager.put(plan);
        }
        // The returned instance is empty. All loaded state has already been pushed into
        // CityPlanManager.
        return data;
    }
}
