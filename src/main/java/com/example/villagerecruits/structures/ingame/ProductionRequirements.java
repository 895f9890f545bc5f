/*
 * Builds a report of blocking problems and warnings for a selected production building from its
 * subtype, its chest count, an optional work-area box and, for a fishery, nearby water. Only a
 * missing subtype returns early, so every other problem is listed in one report.
 */
package com.example.villagerecruits.structures.ingame;

import com.example.villagerecruits.structures.production.FisheryWater;
import com.example.villagerecruits.structures.production.ProductionSubtype;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** The production-building part of {@link StructureRequirements}. */
final class ProductionRequirements {

    private ProductionRequirements() {}

    /** Checks a production building: a subtype, one storage chest, a work area where it works one, water for a fishery. */
    static StructureRequirements.Report check(ServerLevel level, ProductionSubtype subtype,
                                              StructureSelection.Box box, StructureSelection.Box areaBox, int chests) {
        List<String> blocking = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        if (subtype == null) {
            blocking.add("Choose what the building produces.");
            return new StructureRequirements.Report(blocking, warnings);
        }
        // No chest is a blocking problem; more than one only adds a warning, e.g. 3 chests gives
        // "3 chests - ...".
        if (chests == 0) {
            blocking.add("No chest. The workers deliver what they produce into it.");
        } else if (chests > 1) {
            warnings.add(chests + " chests - the workers use one of them, which one is not predictable.");
        }
        // Only lumber, farm, cow and wool sites need a marked work area; other subtypes skip this
        // check.
        boolean worksArea = subtype == ProductionSubtype.LUMBER || subtype == ProductionSubtype.FARM
                || subtype == ProductionSubtype.COW || subtype == ProductionSubtype.WOOL;
        if (worksArea && areaBox == null) {
            blocking.add("Mark the work area the " + subtype.metaSubtype() + " uses.");
        }
        if (subtype == ProductionSubtype.FISHERY) {
            // Water is probed from the box's horizontal middle at its floor Y; x from 10 to 19
            // gives (10+19)/2 = 14.
            BlockPos mid = new BlockPos((box.min().m_123341_() + box.max().m_123341_()) / 2, box.min().m_123342_(),
                    (box.min().m_123343_() + box.max().m_123343_()) / 2);
            if (!FisheryWater.hasFishableWater(level, mid)) {
                blocking.add("Not enough open water near the fishery.");
            }
        }
        return new StructureRequirements.Report(blocking, warnings);
    }
}
