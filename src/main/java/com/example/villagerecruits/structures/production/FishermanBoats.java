package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.mojang.logging.LogUtils;
import com.talhanation.workers.entities.FishermanEntity;
import com.talhanation.workers.entities.workarea.FishingArea;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * How a fisherman gets from his dock to the water: he boards a boat near the
 * dock and is rowed toward his fishing area.
 *
 * <p>One boat is dedicated to one dock, found by tag rather than by proximity
 * to where the fisherman happens to stand.</p>
 */
public final class FishermanBoats {

    private FishermanBoats() {}

    /** Horizontal distance to the fishing area at which the boat counts as arrived. */
    private static final double ARRIVE_DIST = 6.0;

    /** Horizontal speed the boat is rowed at. */
    private static final double ROW_SPEED = 0.12;

    /** Past this distance from the dock the fisherman gets off instead of rowing on. */
    private static final double ADRIFT_DIST = 96.0;

    private static final String TAG_BOAT = "VR_FisheryBoat";
    private static final String TAG_DOCK = "VR_FisheryDock";

    /**
     * When more empty, untagged boats than this lie around a dock, all but
     * one of them are removed.
     */
    private static final int FLOTILLA = 3;

    /**
     * Drive one fisherman. Gets him off the boat when {@code area} is null or
     * removed, otherwise boards him and rows him toward the fishing area.
     */
    public static void tick(ServerLevel level, FishermanEntity fisherman,
                            BlockPos dock, FishingArea area) {
        // The config switch is checked first, so with boats disabled nothing is looked up, placed
        // or removed.
        if (!VRConfig.COMMON.FISHERY_BOATS_ENABLED.get()) return;
        // A null from a world mid-teardown must be a no-op rather than a crash.
        if (level == null || fisherman == null || dock == null) return;
        if (!fisherman.m_6084_() || fisherman.m_213877_()) return;

        // This runs before the area check, so even a fisherman with no fishing area can have a
        // boat found or placed for his dock.
        Boat boat = boatOf(fisherman, level, dock);

        if (area == null || area.m_213877_()) {
            // No fishing area: get off rather than paddle in place.
            if (boat != null && fisherman.m_20159_()) fisherman.m_8127_();
            return;
        }

        Vec3 target = area.m_20182_();

        if (!fisherman.m_20159_()) {
            // Board only a boat within reach, and only while the water is
            // still out of reach.
            if (boat == null) return;
            if (boat.m_20270_(fisherman) > 4.0) return;
            // 36 is ARRIVE_DIST squared. Boarding stops where rowing would already count as
            // arrived, so change both together.
            if (fisherman.m_20238_(target) < 36.0) return; // ~6 blocks
            fisherman.m_7998_(boat, true);
            return;
        }

        if (!(fisherman.m_20202_() instanceof Boat riding)) return;

        // Drifted too far from the dock: get off.
        if (riding.m_20238_(Vec3.m_82512_(dock)) > ADRIFT_DIST * ADRIFT_DIST) {
            fisherman.m_8127_();
            return;
        }

        // Steer toward the water.
        double dx = target.f_82479_ - riding.m_20185_();
        double dz = target.f_82481_ - riding.m_20189_();
        // When this is reached, flat is above ARRIVE_DIST and so never zero, which keeps the
        // divisions below safe.
        double flat = Math.sqrt(dx * dx + dz * dz);

        if (flat <= ARRIVE_DIST) {
            // Arrived: damp horizontal motion so the boat holds its place.
            riding.m_20256_(riding.m_20184_().m_82542_(0.5, 1.0, 0.5));
            return;
        }

        // Direction scaled to ROW_SPEED. Example: dx=30, dz=40 gives flat=50 and a velocity of
        // (0.072, y, 0.096).
        riding.m_20334_(dx / flat * ROW_SPEED,
                riding.m_20184_().f_82480_,
                dz / flat * ROW_SPEED);
        // Turn the hull along its heading too.
        riding.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        riding.f_19864_ = true;
    }

    /* ============================================================
                           BOAT SELECTION
       ============================================================ */

    private static int boatRange() {
        // Never below 24. A water radius of 32 gives 48, so the boat search reaches past the
        // farthest surveyed water.
        return Math.max(24, VRConfig.COMMON.FISHERY_WATER_RADIUS.get() + 16);
    }

    /** Removes stray empty, untagged boats around the dock, keeping one. */
    private static void clearOldFlotilla(ServerLevel level, BlockPos dock, AABB near) {
        List<Boat> empties = new ArrayList<>();
        for (Boat b : level.m_45976_(Boat.class, near)) {
            // Chest boats, occupied boats and boats already tagged to a fishery are never
            // candidates for removal.
            if (!b.m_213877_() && b.m_20197_().isEmpty() && !(b instanceof ChestBoat)
                    && !b.getPersistentData().m_128471_(TAG_BOAT)) {
                empties.add(b);
            }
        }
        // Removal starts at 4 empties. Then the first one found is kept and all the others go;
        // with exactly 3, none are removed.
        if (empties.size() <= FLOTILLA) return;
        for (int i = 1; i < empties.size(); i++) {
            empties.get(i).m_146870_();
        }
        LogUtils.getLogger().info("[VillageRecruits][Fishery] removed {} stray boats at {},{} (left 1)",
                empties.size() - 1, dock.m_123341_(), dock.m_123343_());
    }

    /**
     * Find this dock's tagged boat, else an untagged boat right beside the
     * dock, else place a new tagged boat on the dock's nearest fishable water.
     */
    private static Boat boatOf(FishermanEntity fisherman, ServerLevel level, BlockPos dock) {
        // Tagged boats of other docks inside the same box are skipped because their stored key
        // differs.
        long dockKey = VillageFaction.centerKey(dock);
        AABB near = new AABB(dock).m_82400_(boatRange());

        clearOldFlotilla(level, dock, near);

        Boat ours = null;
        for (Boat b : level.m_45976_(Boat.class, near)) {
            if (b.m_213877_()) continue;
            CompoundTag tags = b.getPersistentData();
            if (!tags.m_128471_(TAG_BOAT)) continue;
            if (tags.m_128454_(TAG_DOCK) != dockKey) continue;
            if (ours == null) {
                ours = b;
                continue;
            }
            // A second boat of this dock: remove it, but only when vacant.
            if (b.m_20197_().isEmpty()) b.m_146870_();
        }
        if (ours != null) return ours;

        // An untagged boat may already lie at the dock.
        for (Boat b : level.m_45976_(Boat.class, new AABB(dock).m_82400_(12.0))) {
            if (b.m_213877_()) continue;
            // Never another fishery's boat.
            if (b.getPersistentData().m_128471_(TAG_BOAT)) continue;
            return b;
        }

        // Place a boat on the dock's own water.
        FisheryWater.Survey w = FisheryWater.survey(level, dock);
        if (w == null) return null; // no deep water

        Boat boat = new Boat(level,
                w.surface().m_123341_() + 0.5,
                w.surface().m_123342_() + 0.1,
                w.surface().m_123343_() + 0.5);
        boat.m_28464_(Boat.Type.OAK);
        CompoundTag tags = boat.getPersistentData();
        tags.m_128379_(TAG_BOAT, true);
        tags.m_128356_(TAG_DOCK, dockKey);
        // When the level refuses the spawn, this yields null and the fisherman simply has no boat
        // this tick.
        return level.m_7967_(boat) ? boat : null;
    }

    /** Is this entity a boat whose first passenger is a fisherman? */
    public static boolean carriesFisherman(Entity e) {
        // Only the first passenger is looked at.
        return e instanceof Boat b && b.m_146895_() instanceof FishermanEntity;
    }
}
