package com.example.villagerecruits.structures.ingame;

import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.util.StorageBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The bar every structure has to clear before it is allowed to register.
 *
 * <p>If a building fails here the registration is refused outright with the
 * reasons. Warnings are reported but do not refuse it.</p>
 */
public final class StructureRequirements {

    private StructureRequirements() {}

    /**
     * Only the registry id is compared, so any block registered under this exact id counts,
     * whatever its class.
     */
    private static final ResourceLocation RECRUIT_BLOCK =
            ResourceLocation.fromNamespaceAndPath("recruits", "recruit_block");
    private static final ResourceLocation TOWER_SPAWNER =
            ResourceLocation.fromNamespaceAndPath("village_recruits", "tower_spawner");
    private static final ResourceLocation VILLAGER_SPAWNER =
            ResourceLocation.fromNamespaceAndPath("village_recruits", "basic_villager_spawner");
    /** How far above the tower's base the recruit block may sit. */
    private static final int MAX_CENTER_Y_OFFSET = 6;

    /** The verdict. Blocking rows are the reason registration is refused. */
    public record Report(List<String> blocking, List<String> warnings) {
        public boolean ok() { return blocking.isEmpty(); }
        public static Report empty() { return new Report(List.of(), List.of()); }
    }

    private static final class Scan {
        int chests;
        int beds;
        int recruitBlocks;
        /**
         * Sentinels that only hold real heights once recruitBlocks > 0, which is why checkTower
         * reads them only in that branch.
         */
        int recruitBlockMinY = Integer.MAX_VALUE;
        int recruitBlockMaxY = Integer.MIN_VALUE;
        int towerSpawners;
        int villagerSpawners;
        int waterSources;
    }

    /**
     * @param areaBox the worked area for a producer, or null. Passed on to the
     *                production checks.
     */
    public static Report check(ServerLevel level, String type, ProductionSubtype subtype,
                               StructureSelection.Box box, StructureSelection.Box areaBox) {

        List<String> blocking = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Without a box there is nothing to scan, so this returns a single blocking row and skips
        // every other rule.
        if (box == null) {
            blocking.add("Set both corners of the building.");
            return new Report(blocking, warnings);
        }

        Scan scan = scan(level, box);

        // A Tower Spawner placed ANYWHERE founds a whole village where it
        // stands, so this is blocking regardless of the declared type.
        if (scan.towerSpawners > 0) {
            blocking.add("Contains a Tower Spawner. That block founds a whole "
                    + "village where it is placed — remove it.");
        }

        // A null type matches no case and falls to the default house-or-work rules. Locale.ROOT
        // keeps "TOWER" matching "tower" whatever the server's default locale.
        switch (type == null ? "" : type.toLowerCase(java.util.Locale.ROOT)) {
            case "tower" -> checkTower(scan, box, blocking, warnings);
            case "production" -> {
                // Production buildings are held to the same no-centre rule as houses before their
                // own checks run.
                checkNotACenter(scan, blocking);
                // The chest count from this scan is handed on, so the production checks do not
                // need to rescan the box for storage.
                Report p = ProductionRequirements.check(
                        level, subtype, box, areaBox, scan.chests);
                blocking.addAll(p.blocking());
                warnings.addAll(p.warnings());
            }
            default -> checkHouseOrWork(type, scan, blocking, warnings);
        }
        return new Report(blocking, warnings);
    }

    /* ============================================================
                              RULES
       ============================================================ */

    private static void checkNotACenter(Scan scan, List<String> blocking) {
        if (scan.recruitBlocks > 0) {
            blocking.add("Contains a recruit block. That is the marker for a "
                    + "village CENTRE and belongs only to a tower — a house "
                    + "carrying one would plant a second centre.");
        }
        if (scan.villagerSpawners > 0) {
            blocking.add("Contains a villager spawner. Only the village's "
                    + "tower should have one.");
        }
    }

    private static void checkHouseOrWork(String type, Scan scan,
                                          List<String> blocking, List<String> warnings) {
        checkNotACenter(scan, blocking);
        // Beds are what raise the cap; "house" without one is a plot
        // taken up without letting the village grow.
        boolean house = "house".equalsIgnoreCase(type);
        if (house && scan.beds == 0) {
            warnings.add("No bed. Beds are what raise the village's population "
                    + "cap, so a house without one takes up a plot without "
                    + "letting the village grow.");
        }
        if (scan.waterSources > 0) {
            // Soft, on purpose: whether a plot is skipped depends on the
            // ground the building is placed on.
            warnings.add("Contains water. A plot is skipped when the building "
                    + "would place a block in water, so this one may be "
                    + "skipped on some ground.");
        }
    }

    private static void checkTower(Scan scan, StructureSelection.Box box,
                                    List<String> blocking, List<String> warnings) {
        if (scan.recruitBlocks == 0) {
            blocking.add("No recruit block. That block is the village CENTRE — "
                    + "without it the tower is just a building and no village "
                    + "is founded.");
        } else {
            if (scan.recruitBlocks > 1) {
                // Which one becomes the centre is not predictable, so make it
                // visible at config time.
                warnings.add(scan.recruitBlocks + " recruit blocks. One of them "
                        + "becomes the centre and which one is not predictable "
                        + "— keep a single one.");
            }
            // The recruit block has to sit close to the tower's base, or the
            // registered centre no longer lines up with the building.
            int lowestAboveBase = scan.recruitBlockMinY - box.min().m_123342_();
            int highestAboveBase = scan.recruitBlockMaxY - box.min().m_123342_();
            int worst = Math.max(lowestAboveBase, highestAboveBase);
            if (worst > MAX_CENTER_Y_OFFSET) {
                blocking.add("The recruit block is " + worst + " blocks above "
                        + "the tower's base — keep it within " + MAX_CENTER_Y_OFFSET + ", or "
                        + "the registered centre no longer lines up with the "
                        + "building.");
            }
        }
        if (scan.villagerSpawners == 0) {
            warnings.add("No villager spawner. The tower is what populates a "
                    + "new village — without one it starts empty.");
        }
        if (scan.chests == 0) {
            warnings.add("No chest. The village's starting storage lives in "
                    + "the tower.");
        } else if (scan.chests > 1) {
            warnings.add(scan.chests + " chests — keep one, or which is the "
                    + "village's storage is not predictable.");
        }
        if (scan.beds == 0) {
            warnings.add("No bed. Beds set the village's starting population cap.");
        }
    }

    /* ============================================================
                            SCAN
       ============================================================ */

    /** Counts the relevant blocks inside the box; air is skipped. */
    private static Scan scan(ServerLevel level, StructureSelection.Box box) {
        Scan s = new Scan();
        // One mutable position is reused for every block, so a 10×10×10 box reads 1000 states
        // without allocating a position for each.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = box.min().m_123341_(); x <= box.max().m_123341_(); x++) {
            for (int y = box.min().m_123342_(); y <= box.max().m_123342_(); y++) {
                for (int z = box.min().m_123343_(); z <= box.max().m_123343_(); z++) {
                    BlockState st = level.m_8055_(p.m_122178_(x, y, z));
                    if (st.m_60795_()) continue;

                    if (StorageBlocks.isStorage(st)) s.chests++;
                    // Only the HEAD half is counted, so a placed bed, which occupies two blocks,
                    // counts once.
                    if (st.m_60734_() instanceof BedBlock
                            && st.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) s.beds++;
                    // Water is read from the block's fluid state, so a waterlogged block counts as
                    // well as a plain water source.
                    if (st.m_60819_().m_76170_()) s.waterSources++;

                    ResourceLocation id = ForgeRegistries.BLOCKS.getKey(st.m_60734_());
                    if (RECRUIT_BLOCK.equals(id)) {
                        s.recruitBlocks++;
                        s.recruitBlockMinY = Math.min(s.recruitBlockMinY, y);
                        s.recruitBlockMaxY = Math.max(s.recruitBlockMaxY, y);
                    } else if (TOWER_SPAWNER.equals(id)) {
                        s.towerSpawners++;
                    } else if (VILLAGER_SPAWNER.equals(id)) {
                        s.villagerSpawners++;
                    }
                }
            }
        }
        return s;
    }
}
