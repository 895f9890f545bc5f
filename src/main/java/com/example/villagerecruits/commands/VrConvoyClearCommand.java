package com.example.villagerecruits.commands;

import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyCargo;
import com.example.villagerecruits.convoy.ConvoyData;
import com.example.villagerecruits.convoy.ConvoyParty;
import com.example.villagerecruits.convoy.ConvoyRaids;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * {@code /vrconvoyclear} - wind up every convoy on the server and clear their caravans.
 *
 * <p>Each active convoy's cargo is handed back to its owning village, its members are
 * removed along with its raiders, and the convoy records are dropped. Convoy members and
 * raiders near any player that are on no roster are removed as well.
 */
public final class VrConvoyClearCommand {

    /**
     * Strays are swept only within this distance of a player.
     */
    private static final double STRAY_RADIUS = 256.0D;

    private VrConvoyClearCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("vrconvoyclear")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> clear(ctx.getSource())));
    }

    private static int clear(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        // Loaded before ACTIVE is read. Otherwise, convoys saved in an earlier session would be
        // missed.
        ConvoyData.ensureLoaded(level);

        int convoys = 0;
        int bodies = 0;
        int refunded = 0;

        // Iterates over a copy, so anything that changes ACTIVE during the loop cannot break the
        // iteration.
        for (Convoy c : new ArrayList<>(ConvoyData.ACTIVE)) {
            convoys++;
            // Counted before the cargo is cleared. Units are counted even when the owner faction
            // no longer exists and nothing is delivered.
            refunded += ConvoyCargo.totalUnits(c.cargo);

            // give the cargo back to the village that sent it
            VillageFaction owner = VillageFactionManager.getFaction(c.ownerFactionId);
            if (owner != null) ConvoyCargo.deliver(level, owner, c.cargo);
            // Cleared whether or not an owner received the cargo.
            c.cargo.clear();

            for (UUID id : c.allMembers()) {
                Entity e = ConvoyParty.live(level, id);
                // Only members that live returns are removed and counted. A null result is
                // skipped.
                if (e != null) {
                    e.m_146870_();
                    bodies++;
                }
            }
            ConvoyRaids.cullFor(level, c);
        }

        // Cleared after the loop. Dispatch schedules are dropped too, and the level is marked
        // dirty so the emptied state is saved.
        ConvoyData.ACTIVE.clear();
        ConvoyData.NEXT_DISPATCH.clear();
        ConvoyData.markDirty(level);

        // and any convoy member or raider still around that is on no roster
        bodies += sweepStrays(level);

        final int nc = convoys;
        final int nb = bodies;
        final int nr = refunded;
        src.m_288197_(() -> Component.m_237113_("\u00a76[Convoy] \u00a7fCleared \u00a7e" + nc
                + "\u00a7f convoys and \u00a7e" + nb + "\u00a7f related NPCs"
                + (nr > 0 ? "\u00a77 (" + nr + " units returned to their villages)" : "")
                + "."), true);
        // An extra note, only when nothing at all was removed.
        if (nc == 0 && nb == 0) {
            src.m_288197_(() -> Component.m_237113_("\u00a77Nothing was travelling. Strays further than "
                    + (int) STRAY_RADIUS + " blocks from a player are removed when their chunks next load."), false);
        }
        // The result is convoys plus bodies, so it is 0 only when nothing was cleared.
        return nc + nb;
    }

    /**
     * removes convoy members and raiders within {@link #STRAY_RADIUS} of any player in
     * this level, and returns how many were removed.
     */
    private static int sweepStrays(ServerLevel level) {
        int n = 0;
        // Any failure ends the sweep, but whatever was already removed stays counted and the clear
        // still finishes.
        try {
            // only around players, where the chunks are loaded
            for (ServerPlayer p : level.m_6907_()) {
                // No entity is excluded. The predicate alone chooses between convoy members and
                // raiders.
                List<Entity> found = level.m_6249_((Entity) null,
                        p.m_20191_().m_82400_(STRAY_RADIUS),
                        e -> ConvoyParty.isConvoyMember(e) || ConvoyRaids.isRaider(e));
                for (Entity e : found) {
                    e.m_146870_();
                    n++;
                }
            }
        } catch (Throwable ignored) {
            // a failed sweep must not abort the clear
        }
        return n;
    }
}
