/*
 * Prints a commander diagnosis for the village centres near the command source. Every faction's
 * centres within the horizontal radius, 128 by default, are gathered with their owning faction and
 * sorted nearest first. A header gives how many were found. Then VillageCommanderManager.diagnose
 * output is printed for up to MAX_CENTERS of them, with a note when more were cut off. Centres are
 * not de-duplicated, so a centre listed under two factions is reported once for each.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageCommanderManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class VrCommandersCommand {

    private VrCommandersCommand() {}

    /** Most village centres one command will report on, to keep the chat readable. */
    private static final int MAX_CENTERS = 6;

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("vrcommanders")
                .requires(src -> src.m_6761_(0))
                .executes(ctx -> run(ctx.getSource(), 128))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 2000))
                    .executes(ctx -> run(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "radius")))));
    }

    private static int run(CommandSourceStack src, int radius) {
        ServerLevel level = src.m_81372_();
        BlockPos origin = BlockPos.m_274446_(src.m_81371_());
        // Kept as a double squared radius so each centre can be tested against the squared
        // horizontal distance with no square root.
        double r2 = (double) radius * radius;

        // Every center in range, nearest first.
        List<Hit> hits = new ArrayList<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c == null) continue;
                double dx = c.m_123341_() - origin.m_123341_(), dz = c.m_123343_() - origin.m_123343_();
                double d2 = dx * dx + dz * dz;
                if (d2 <= r2) hits.add(new Hit(f, c, d2));
            }
        }
        // Nearest first, so the cap below drops the farthest centres.
        hits.sort((a, b) -> Double.compare(a.d2, b.d2));

        if (hits.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cNo village centers within " + radius + " blocks."));
            return 0;
        }

        // The total in range, not the number shown: with 9 centres found, the header says 9, six
        // reports follow, then the "and more" note.
        final int count = hits.size();
        src.m_288197_(() -> Component.m_237113_("§e══ Commander diagnosis (" + count
            + " centers, r=" + radius + ") ══"), false);
        int shown = 0;
        for (Hit h : hits) {
            // Checked before each report, so the note appears only if a seventh hit exists; with
            // exactly six the loop just ends.
            if (shown >= MAX_CENTERS) {
                src.m_288197_(() -> Component.m_237113_("§7…and more — narrow the radius"), false);
                break;
            }
            shown++;
            for (String line : VillageCommanderManager.diagnose(level, h.faction, h.center)) {
                String l = line;
                src.m_288197_(() -> Component.m_237113_(l), false);
            }
        }
        return 1;
    }

    /**
     * Keeps the faction with its centre so diagnose gets the owner without a second search.
     */
    private static final class Hit {
        final VillageFaction faction;
        final BlockPos center;
        final double d2;
        Hit(VillageFaction faction, BlockPos center, double d2) {
            this.faction = faction; this.center = center; this.d2 = d2;
        }
    }
}
