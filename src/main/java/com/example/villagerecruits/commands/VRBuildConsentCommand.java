/*
 * Handles the build-consent command: `register` adds the `on` and `off` branches, which both call
 * `run` and differ only in the flag. `run` makes its checks in a fixed order: the caller must be a
 * player, the position must resolve to a player faction, and the caller must be that faction's
 * leader or have permission level 2. Only after all three pass does it store the flag through
 * `PlayerBuildConsent.set` for that exact position and confirm in chat. `factionAtCenter` and
 * `isFactionLeader` supply the faction lookup and the leader test.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrbuildconsent on <pos>} / {@code /vrbuildconsent off <pos>} — the
 * consent for the builder to start adding to a player-faction village.
 *
 * <p>Only the faction leader ({@link LeaderInteractionManager}) or an operator
 * may grant or revoke it; the position must be one of the faction's centers.
 */
public class VRBuildConsentCommand {

    public static void register(RegisterCommandsEvent event) {
        // The two branches have the same shape, so any change to the position argument must be
        // made in both.
        event.getDispatcher().register(
                Commands.<CommandSourceStack>m_82127_("vrbuildconsent")
                        .then(Commands.<CommandSourceStack>m_82127_("on")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(ctx -> run(ctx, true))))
                        .then(Commands.<CommandSourceStack>m_82127_("off")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(ctx -> run(ctx, false)))));
    }

    /**
     * Returns 0 on every rejection and 1 only after the consent has been stored.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, boolean on) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = source.m_230896_();
        // A non-player source is refused even with operator rights, because the confirmation
        // message goes to the player.
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can use this command."));
            return 0;
        }
        ServerLevel level = source.m_81377_().m_129783_();
        BlockPos center = BlockPosArgument.m_264582_(ctx, "pos");

        // Accept any center of the faction, falling back to the claim owner.
        String factionId = factionAtCenter(level, center);
        if (factionId == null || !PlayerBuildConsent.isPlayerFaction(factionId)) {
            source.m_81352_(Component.m_237113_("No player-faction village at that center."));
            return 0;
        }
        // The permission-level check is a bypass, so an operator can change consent for any player
        // faction without being its leader.
        if (!isFactionLeader(player, factionId) && !source.m_6761_(2)) {
            source.m_81352_(Component.m_237113_(
                    "Only the faction leader can change this setting."));
            return 0;
        }

        // Stored under the position as typed, not under the faction's main center, so each center
        // of a faction keeps its own flag.
        PlayerBuildConsent.set(level, center, on);
        player.m_213846_(Component.m_237113_(on
                ? "Understood, I'll start building and expanding this village!"
                : "Understood, I won't build anything in this village.")
                .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED));
        return 1;
    }

    /** Faction id whose center set contains this position, else the claim owner there, or null. */
    private static String factionAtCenter(ServerLevel level, BlockPos center) {
        // Matching is by exact key equality, not by distance, so a position one block off a center
        // falls through to the claim lookup.
        long key = VillageFaction.centerKey(center);
        // Factions are checked in the manager's iteration order, and the first faction whose main
        // or additional center matches wins.
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.center != null && VillageFaction.centerKey(f.center) == key) return f.id;
            if (f.additionalCenters != null) {
                for (BlockPos c : f.additionalCenters) {
                    if (c != null && VillageFaction.centerKey(c) == key) return f.id;
                }
            }
        }
        // Returns null when no faction claims the position, and `run` reports that as no
        // player-faction village.
        return VillageClaimIntegration.getFactionIdAt(level, center);
    }

    /** Leadership via the diplomacy layer. */
    private static boolean isFactionLeader(ServerPlayer player, String factionId) {
        return com.example.villagerecruits.diplomacy.LeaderInteractionManager
                .isFactionLeader(player, factionId);
    }
}
