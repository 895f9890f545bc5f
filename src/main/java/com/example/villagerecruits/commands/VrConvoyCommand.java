/*
 * Registers the vrconvoy command tree and implements its actions: a status report, a teleport to
 * the escorted convoy, and control of the movement log kept by ConvoyDiagnostics. Both status and
 * teleport find the player's convoy through ConvoyContracts.escorted. When the player escorts
 * none, status instead scans ConvoyData.ACTIVE for travelling convoys. Status output passes
 * through diagnose, which wraps diagnoseInner so that an exception while reading the lead entity
 * becomes a chat line instead of a failed command. teleportButton builds a clickable component
 * that re-enters the tp branch.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyCargo;
import com.example.villagerecruits.convoy.ConvoyContracts;
import com.example.villagerecruits.convoy.ConvoyData;
import com.example.villagerecruits.convoy.ConvoyDiagnostics;
import com.example.villagerecruits.convoy.ConvoyParty;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.mojang.brigadier.CommandDispatcher;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Player command for convoys.
 *
 * <p>{@code /vrconvoy} reports the escorted convoy (or, when escorting none, the number of convoys on
 * the road and the nearest one): what it carries, how far along it is, and the lead's movement state.
 * {@code tp} teleports the escort next to the convoy they are escorting.
 *
 * <p>{@code watch} (op-only) shows, starts or stops the convoy movement log file.
 */
public final class VrConvoyCommand {
    private VrConvoyCommand() {
    }

    /**
     * The bare vrconvoy node runs status, and tp runs teleport. The requires check sits on the
     * watch node, so Brigadier also hides its start and stop children from sources that fail it.
     * Each handler returns 1 when it acts and 0 when it refuses, and that becomes the command
     * result.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrconvoy")
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("tp").executes(ctx -> teleport(ctx.getSource())))
                .then(Commands.m_82127_("watch")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> watchStatus(ctx.getSource()))
                        .then(Commands.m_82127_("start").executes(ctx -> watchStart(ctx.getSource())))
                        .then(Commands.m_82127_("stop").executes(ctx -> watchStop(ctx.getSource())))));
    }

    private static int watchStart(CommandSourceStack src) {
        // ConvoyDiagnostics.start returns the opened log path, or null when no file could be
        // opened.
        Path f = ConvoyDiagnostics.start(src.m_81377_());
        // On null the method returns 0 before noting anything, so the start note below is only
        // written after a successful start.
        if (f == null) {
            src.m_81352_(Component.m_237113_("Could not open a convoy log file. Check the server can write to its village_recruits folder."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("\u00A76[Convoy] \u00A7fRecording movement to \u00A7e"
                + f.getFileName() + "\u00A7f. Run \u00A7e/vrconvoy watch stop\u00A7f when done."), true);
        // The second message gives the absolute path, so an operator can find the file on disk.
        src.m_288197_(() -> Component.m_237113_("\u00A77" + f.toAbsolutePath()), false);
        ConvoyDiagnostics.note("started by " + src.m_81368_());
        return 1;
    }

    private static int watchStop(CommandSourceStack src) {
        // Refuses with 0 and touches nothing when no log is running.
        if (!ConvoyDiagnostics.isWatching()) {
            src.m_288197_(() -> Component.m_237113_("\u00A77Not recording."), false);
            return 0;
        }
        // The stop note is written before stop() is called, while isWatching has just returned
        // true.
        ConvoyDiagnostics.note("stopped by " + src.m_81368_());
        Path f = ConvoyDiagnostics.stop();
        src.m_288197_(() -> Component.m_237113_("\u00A76[Convoy] \u00A7fMovement log written to \u00A7e"
                + (f == null ? "(nothing)" : f.toAbsolutePath().toString())), true);
        return 1;
    }

    private static int watchStatus(CommandSourceStack src) {
        if (ConvoyDiagnostics.isWatching()) {
            // currentFile can be null even while recording, which is shown as ?.
            Path f = ConvoyDiagnostics.currentFile();
            src.m_288197_(() -> Component.m_237113_("\u00A76[Convoy] \u00A7fRecording to \u00A7e"
                    + (f == null ? "?" : f.toAbsolutePath().toString())), false);
        } else {
            src.m_288197_(() -> Component.m_237113_("\u00A77Not recording. \u00A7e/vrconvoy watch start\u00A77 begins a log."), false);
        }
        return 1;
    }

    /** Clickable chat button that runs {@code /vrconvoy tp}. */
    public static Component teleportButton() {
        // The style starts from the empty style and adds aqua colour, the boolean flag and a
        // RUN_COMMAND click event, so clicking makes the client send /vrconvoy tp as if it were
        // typed.
        return Component.m_237113_("[Teleport to your convoy]")
                .m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131136_(true)
                .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND, "/vrconvoy tp")));
    }

    private static int status(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        // Non-player sources are refused, because both reports depend on the player's escort and
        // position.
        if (p == null) {
            src.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        Convoy c = ConvoyContracts.escorted(p);
        // No escorted convoy, so the report counts and locates travelling convoys instead.
        if (c == null) {
            int n = 0;
            Convoy near = null;
            double bestSq = Double.MAX_VALUE;
            for (Convoy other : ConvoyData.ACTIVE) {
                // Convoys whose travelling() is false are neither counted nor eligible as nearest.
                if (!other.travelling()) continue;
                n++;
                // The distance is compared as a squared value (bestSq), and the root is taken only
                // once after the loop. For example, squared distances of 400 and 2500 select the
                // first convoy.
                double d = p.m_20183_().m_123331_(other.pos);
                if (d < bestSq) { bestSq = d; near = other; }
            }
            // Copied into finals because the message lambdas can only capture effectively final
            // locals.
            final int total = n;
            src.m_288197_(() -> Component.m_237113_("\u00A77Not escorting. Convoys on the road: \u00A7f" + total), false);
            if (near != null) {
                // The cast truncates. A squared distance of 450 roots to about 21.2 and is shown
                // as 21.
                final int away = (int) Math.sqrt(bestSq);
                final Convoy shown = near;
                // progress() is scaled and rounded, so 0.374 shows as 37%. The destination is
                // printed as two of its coordinates.
                src.m_288197_(() -> Component.m_237113_("\u00A76Nearest convoy \u00A77(" + away + " blocks): \u00A7f"
                        + ConvoyCargo.describe(shown.cargo)
                        + " \u00A77" + (int) Math.round(shown.progress() * 100) + "% to "
                        + shown.destination.m_123341_() + "," + shown.destination.m_123343_()), false);
                diagnose(src, shown);
            }
            // Returns 1 even when no convoy is on the road, since a count of 0 is still a valid
            // report.
            return 1;
        }
        // For an escort, the diagnostic lines are sent before the summary line, so they appear
        // above it in chat.
        diagnose(src, c);
        int pct = (int) Math.round(c.progress() * 100);
        src.m_288197_(() -> Component.m_237113_("\u00A76Escorting a convoy \u00A77carrying \u00A7f"
                + ConvoyCargo.describe(c.cargo) + "\u00A77, " + pct + "% of the way to "
                + c.destination.m_123341_() + "," + c.destination.m_123343_()), false);
        // The teleport button is offered only here, matching teleport's own requirement of an
        // escorted convoy.
        src.m_288197_(VrConvoyCommand::teleportButton, false);
        return 1;
    }

    /**
     * Reports the convoy lead's state: whether it has a move order, where that order points, how far
     * it is from it and whether it is pathing. Any failure is reported instead of thrown.
     */
    private static void diagnose(CommandSourceStack src, Convoy c) {
        try {
            diagnoseInner(src, c);
        } catch (Throwable t) {
            String why = t.getClass().getSimpleName();
            src.m_288197_(() -> Component.m_237113_("\u00A7c lead: diagnostic failed (" + why + ")"), false);
        }
    }

    private static void diagnoseInner(CommandSourceStack src, Convoy c) {
        ServerLevel level = src.m_81372_();
        // live returns null when the courier entity is not present in this level. The convoy is
        // then reported as travelling on paper and nothing else is read.
        Entity e = ConvoyParty.live(level, c.courierId);
        if (e == null) {
            src.m_288197_(() -> Component.m_237113_("\u00A77 lead: \u00A78not in the world (travelling on paper)"), false);
            return;
        }
        // The state is gathered into one line and sent once at the end.
        StringBuilder sb = new StringBuilder("\u00A77 lead: \u00A7f").append(e.m_20183_());
        String trouble = null;
        // Move and path fields are read only from recruit entities. Any other entity gets just its
        // position.
        if (e instanceof AbstractRecruitEntity r) {
            // Separate try blocks let a failure reading the move order still leave the path check
            // to run. Both failures are joined into trouble.
            try {
                BlockPos mp = r.getMovePos();
                sb.append("\u00A77 move=").append(r.getShouldMovePos() ? "\u00A7aon" : "\u00A7coff")
                        .append("\u00A77 target=").append(mp == null ? "\u00A78none" : "\u00A7f" + mp);
                if (mp != null) {
                    // The target's first and third coordinates are offset by 0.5 to the block
                    // centre, and the middle one comes from the lead itself, so that axis adds
                    // nothing. The squared result is rooted and truncated, so offsets of 30 and 40
                    // give d=50.
                    sb.append("\u00A77 d=").append((int) Math.sqrt(e.m_20275_(
                            mp.m_123341_() + 0.5, e.m_20186_(), mp.m_123343_() + 0.5)));
                }
            } catch (Throwable t) { trouble = "movePos: " + t.getClass().getSimpleName(); }
            try {
                // Reports yes only when a path exists and the second check on it is false.
                boolean pathing = r.m_21573_().m_26570_() != null && !r.m_21573_().m_26571_();
                sb.append("\u00A77 path=").append(pathing ? "\u00A7ayes" : "\u00A7cno");
            } catch (Throwable t) {
                sb.append("\u00A77 path=\u00A78?");
                // Appends to any earlier movePos failure with a semicolon separator.
                trouble = (trouble == null ? "" : trouble + "; ") + "nav: " + t.getClass().getSimpleName();
            }
        }
        // The leg and its retries are part of the diagnosis, but a failure reading them must not abort
        // the report.
        try {
            if (c.leg != null) sb.append("\u00A77 leg=\u00A7f").append(c.leg);
            if (c.legTries > 0) sb.append("\u00A77 tries=").append(c.legTries);
            if (c.fightingTicks > 0) sb.append("\u00A77 fought=").append(c.fightingTicks).append("t");
        } catch (Throwable ignored) { }
        final String line = sb.toString();
        src.m_288197_(() -> Component.m_237113_(line), false);
        // The failure line follows the state line so the partial state is still shown.
        if (trouble != null) {
            final String why = trouble;
            src.m_288197_(() -> Component.m_237113_("\u00A7c lead: could not read " + why), false);
        }
    }

    private static int teleport(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        if (p == null) { src.m_81352_(Component.m_237113_("Players only.")); return 0; }
        Convoy c = ConvoyContracts.escorted(p);
        if (c == null) {
            src.m_81352_(Component.m_237113_("You are not escorting a convoy."));
            return 0;
        }
        // A convoy that still resolves as escorted but is no longer travelling is refused.
        if (!c.travelling()) { src.m_81352_(Component.m_237113_("That convoy's journey is over.")); return 0; }

        // Convoys travel the overworld, whatever dimension the escort is in.
        ServerLevel level = p.m_20194_().m_129783_();
        // A ring of radius 4 around the convoy position is searched, with a fresh random value
        // scaled by 2π passed as the angle, so the arrival side varies between uses.
        BlockPos spot = VRSpawn.deploySpotAround(level, c.pos, 4.0, level.f_46441_.m_188500_() * Math.PI * 2);
        // Adding 0.5 centres the player on the chosen block, while the height is used as returned.
        VRTeleport.teleportPlayer(level, p, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        src.m_288197_(() -> Component.m_237113_("\u00A7aYou catch up with the convoy."), false);
        return 1;
    }
}
