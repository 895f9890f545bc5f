package com.example.villagerecruits.world;

import com.example.villagerecruits.economy.GearSalvage;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Items left lying inside a village are not lost: shortly before an item on the ground would
 * despawn, the village whose centre it lies near takes it in - bought gear is recycled
 * ({@link GearSalvage#recycle}), building materials and counted goods go to the village
 * stock ({@link ProductionYields#classify}). Anything else is left to despawn.
 */
public final class GroundItemManager {

    private GroundItemManager() {}

    /** Checked once a second. */
    private static final long PERIOD = 20L;
    /** Vanilla removes a dropped item at 6000 ticks on the ground; take it in before that. */
    private static final int TAKE_AT_AGE = 5400;
    /** Horizontal reach of a village centre, as for its population. */
    private static final int RADIUS = 112;

    /** Take in the village items about to despawn. */
    public static void tick(ServerLevel level) {
        if (level == null || level.m_46467_() % PERIOD != 0L) return;
        List<ItemEntity> due = new ArrayList<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof ItemEntity item && item.m_6084_() && item.f_19797_ >= TAKE_AT_AGE) due.add(item);
        }
        if (due.isEmpty()) return;
        for (ItemEntity item : due) {
            VillageFaction faction = owningFaction(item.m_20183_());
            if (faction == null) continue;
            if (takeIn(level, faction, item.m_32055_())) item.m_146870_();
        }
    }

    /** Credit the stack to the village; false when the village has no use for it. */
    private static boolean takeIn(ServerLevel level, VillageFaction faction, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (GearSalvage.wasBought(stack)) return GearSalvage.recycle(level, faction, stack) != null;
        ProductionYields.Value v = ProductionYields.classify(stack);
        switch (v.kind) {
            case FAMILY -> {
                VillageMaterialStock.add(level, faction, v.family, ProductionYields.unitsOf(stack));
                return true;
            }
            case ORE, COUNT -> {
                String key = ProductionYields.counterKeyFor(stack.m_41720_());
                if (key == null) return false;
                VillageEquipmentStock.add(level, faction, key, stack.m_41613_());
                return true;
            }
            default -> { return false; }
        }
    }

    /** The faction with a centre within {@link #RADIUS} blocks (x/z) of {@code pos}, nearest first. */
    private static VillageFaction owningFaction(BlockPos pos) {
        VillageFaction best = null;
        long bestD = (long) RADIUS * RADIUS + 1;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(f);
            if (centers == null) continue;
            for (BlockPos c : centers) {
                if (c == null) continue;
                long dx = c.m_123341_() - pos.m_123341_(), dz = c.m_123343_() - pos.m_123343_();
                long d = dx * dx + dz * dz;
                if (d < bestD) { bestD = d; best = f; }
            }
        }
        return best;
    }
}
