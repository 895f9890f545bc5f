/*
 * Reports on the village centres near the command source. It gathers every centre of every faction
 * within the given horizontal radius, keeps each distinct centre once and sorts them nearest
 * first. For each of the first `limit` centres it prints the builder diagnosis lines, then a
 * merchant header, then the merchant diagnosis for the faction that owns that centre. With no
 * argument the radius is 128 and only the nearest centre is shown; with a radius, up to
 * MAX_CENTERS are shown.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrbuilddiag} - prints why a village's builders won't build.
 *
 * <p>For the nearest village centre (or up to {@link #MAX_CENTERS} of them when a radius is given)
 * it prints the builder report from {@code VillageBuilderManager.diagnose}, followed by the
 * merchant report from {@code VillageMerchantManager.diagnose}.
 */
public final class VrBuildDiagCommand {

    private VrBuildDiagCommand() {}

    /** Most village centres inspected per call when a radius is given. */
    private static final int MAX_CENTERS = 4;

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("vrbuilddiag")
                .requires(src -> src.m_6761_(0))
                .executes(ctx -> run(ctx.getSource(), 128, 1))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 2000))
                    .executes(ctx -> run(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "radius"), MAX_CENTERS))));
    }

    private static int run(CommandSourceStack src, int radius, int limit) {
        ServerLevel level = src.m_81372_();
        BlockPos origin = BlockPos.m_274446_(src.m_81371_());
        // Squared radius, so squared distances can be compared without a square root.
        double r2 = (double) radius * radius;

        // Every distinct centre in range, nearest first - de-duplicated so no centre is reported twice.
        List<Hit> hits = new ArrayList<>();
        // Holds centerKey values; add returns false for a key already present, so a centre listed
        // twice is reported only at its first appearance.
        Set<Long> seen = new HashSet<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c == null || !seen.add(VillageFaction.centerKey(c))) continue;
                // Distance is horizontal only; height is ignored, so a centre directly above or
                // below counts as at distance 0.
                double dx = c.m_123341_() - origin.m_123341_(), dz = c.m_123343_() - origin.m_123343_();
                double d2 = dx * dx + dz * dz;
                // Example: radius 128 gives r2 16384, so a centre at dx 100, dz 80 (d2 16400) is
                // left out.
                if (d2 <= r2) hits.add(new Hit(c, d2));
            }
        }
        // Ascending by squared distance; List.sort is stable, so equal distances keep the order
        // they were found in.
        hits.sort((a, b) -> Double.compare(a.d2, b.d2));

        // Fails with 0 when nothing is in range.
        if (hits.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cNo village center within " + radius
                + " blocks. Stand closer to the village, or pass a bigger radius."));
            return 0;
        }

        // Counts the centres reported so far, so the loop stops after `limit` of them.
        int shown = 0;
        for (Hit h : hits) {
            if (shown >= limit) break;
            shown++;
            for (String line : VillageBuilderManager.diagnose(level, h.center)) {
                String l = line;
                src.m_288197_(() -> Component.m_237113_(l), false);
            }
            // The faction owning this centre, for the merchant report.
            VillageFaction owner = null;
            // Looks up the owner again, because Hit keeps no faction; it is the first faction in
            // iteration order with a centre of the same key, and stays null if none matches.
            for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                if (f == null || f.id == null) continue;
                for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                    // This break only leaves the inner loop; the check after it stops the outer
                    // one.
                    if (c != null && VillageFaction.centerKey(c) == VillageFaction.centerKey(h.center)) { owner = f; break; }
                }
                if (owner != null) break;
            }
            src.m_288197_(() -> Component.m_237113_("§7-- merchant --"), false);
            for (String line : VillageMerchantManager.diagnose(level, owner, h.center)) {
                String l = line;
                src.m_288197_(() -> Component.m_237113_(l), false);
            }
        }
        return 1;
    }

    /**
     * A centre with its squared horizontal distance from the source, used only for sorting.
     */
    private static final class Hit {
        final BlockPos center;
        final double d2;
        Hit(BlockPos center, double d2) { this.center = center; this.d2 = d2; }
    }
}
