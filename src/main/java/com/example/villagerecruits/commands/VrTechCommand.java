/*
 * Registers two command trees: /vrtech, which inspects and edits a village faction's technology
 * tree, and /vrresearch, which lets a faction leader approve or deny the one research request
 * waiting for that faction. Each /vrtech handler first calls resolve to pick the target faction,
 * by explicit id or else by the commander's position. It then reads or changes the faction through
 * TechState, TechManager and TechCosts and reports each line through reply. Handlers return 1 on
 * success and 0 when they stop early. A request answer goes through ResearchRequests: the waiting
 * request is checked against the named tech and taken, then either dropped or turned into started
 * research, and the requesting player is told the outcome.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.TechCosts;
import com.example.villagerecruits.technology.TechEvents;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrtech} — the tech tree, for testing and beyond.
 *
 * <pre>
 *   /vrtech show [faction]
 *   /vrtech grant &lt;tech&gt; [level] [faction]
 *   /vrtech grant all [faction]
 *   /vrtech start &lt;tech&gt; [faction]
 *   /vrtech reset [faction]
 * </pre>
 *
 * <p>The faction defaults to the one owning the centre nearest the commander, else the nearest faction.
 */
public final class VrTechCommand {

    private VrTechCommand() {}

    /**
     * Offers the key of each entry in Technology.ALL for every tech argument. The lambda rebuilds
     * the list on each suggestion request, so it follows whatever ALL holds at that moment.
     */
    private static final SuggestionProvider<CommandSourceStack> TECH_KEYS =
            (ctx, builder) -> SharedSuggestionProvider.m_82970_(
                    Technology.ALL.stream().map(t -> t.key).toList(), builder);

    /** @param event command event */
    public static void register(RegisterCommandsEvent event) {
        // The requires predicate sits on the /vrtech root, so every subcommand below inherits it.
        // The /vrresearch root further down has no such predicate, which leaves the leader check
        // in decideRequest as its only gate.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("vrtech")
                .requires(src -> src.m_6761_(2));

        // A bare show passes null, which makes resolve pick the faction by the source's position.
        root.then(Commands.m_82127_("show")
                .executes(ctx -> show(ctx, null))
                .then(Commands.m_82129_("faction", StringArgumentType.string())
                        .executes(ctx -> show(ctx, StringArgumentType.getString(ctx, "faction")))));

        // The all literal is declared before the tech argument, so typing all reaches grantAll
        // instead of a tech lookup. A bare tech grants level 1, and the argument type bounds level
        // to 0 through 10. A faction can only be given after an explicit level.
        root.then(Commands.m_82127_("grant")
                .then(Commands.m_82127_("all")
                        .executes(ctx -> grantAll(ctx, null))
                        .then(Commands.m_82129_("faction", StringArgumentType.string())
                                .executes(ctx -> grantAll(ctx, StringArgumentType.getString(ctx, "faction")))))
                .then(Commands.m_82129_("tech", StringArgumentType.string()).suggests(TECH_KEYS)
                        .executes(ctx -> grant(ctx, 1, null))
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 10))
                                .executes(ctx -> grant(ctx, IntegerArgumentType.getInteger(ctx, "level"), null))
                                .then(Commands.m_82129_("faction", StringArgumentType.string())
                                        .executes(ctx -> grant(ctx, IntegerArgumentType.getInteger(ctx, "level"),
                                                StringArgumentType.getString(ctx, "faction")))))));

        // Start takes no level, because TechManager.startResearch decides what is researched next.
        root.then(Commands.m_82127_("start")
                .then(Commands.m_82129_("tech", StringArgumentType.string()).suggests(TECH_KEYS)
                        .executes(ctx -> start(ctx, null))
                        .then(Commands.m_82129_("faction", StringArgumentType.string())
                                .executes(ctx -> start(ctx, StringArgumentType.getString(ctx, "faction"))))));

        root.then(Commands.m_82127_("reset")
                .executes(ctx -> reset(ctx, null))
                .then(Commands.m_82129_("faction", StringArgumentType.string())
                        .executes(ctx -> reset(ctx, StringArgumentType.getString(ctx, "faction")))));

        event.getDispatcher().register(root);

        /*
         * {@code /vrresearch} — the leader's answer to a request.
         *
         * The requester is told the outcome either way.
         */
        LiteralArgumentBuilder<CommandSourceStack> leaderRoot = Commands.m_82127_("vrresearch");
        // Approve and deny both hand the typed key to decideRequest, which rejects it unless it
        // names the request currently waiting.
        leaderRoot.then(Commands.m_82127_("approve")
                .then(Commands.m_82129_("tech", StringArgumentType.string()).suggests(TECH_KEYS)
                        .executes(ctx -> decideRequest(ctx, StringArgumentType.getString(ctx, "tech"), true))));
        leaderRoot.then(Commands.m_82127_("deny")
                .then(Commands.m_82129_("tech", StringArgumentType.string()).suggests(TECH_KEYS)
                        .executes(ctx -> decideRequest(ctx, StringArgumentType.getString(ctx, "tech"), false))));
        event.getDispatcher().register(leaderRoot);
    }

    /** Answer the standing request for {@code techKey} — approve or deny it. */
    private static int decideRequest(CommandContext<CommandSourceStack> ctx, String techKey, boolean approve) {
        CommandSourceStack src = ctx.getSource();
        // Only a player source can continue, since the faction id is read from that player's team.
        net.minecraft.server.level.ServerPlayer sp = src.m_230896_();
        if (sp == null) {
            src.m_81352_(Component.m_237113_("Only a player can answer a research request."));
            return 0;
        }
        // A player with no team, or whose team yields a null value here, is treated as having no
        // faction.
        net.minecraft.world.scores.Team team = sp.m_5647_();
        String factionId = team == null ? null : team.m_5758_();
        if (factionId == null) {
            src.m_81352_(Component.m_237113_("You are not in a faction."));
            return 0;
        }
        // Leadership is checked against the faction id taken from the team, so the player can only
        // answer their own team's request.
        if (!com.example.villagerecruits.diplomacy.LeaderInteractionManager.isFactionLeader(sp, factionId)) {
            src.m_81352_(Component.m_237113_("Only the faction leader can answer research requests."));
            return 0;
        }

        com.example.villagerecruits.technology.ResearchRequests.Request standing =
                com.example.villagerecruits.technology.ResearchRequests.get(factionId);
        if (standing == null) {
            src.m_81352_(Component.m_237113_("There is no research request waiting."));
            return 0;
        }
        Technology tech = Technology.byKey(techKey);
        // An unknown key and a key for a different tech fail the same way. The message names the
        // waiting tech so the leader can retry with it, and the request is still left in place at
        // this point.
        if (tech == null || standing.tech() != tech) {
            src.m_81352_(Component.m_237113_(
                "That is not the request currently waiting (" + standing.tech().display + ")."));
            return 0;
        }
        // The request is taken before the faction lookup and before the decision. From here on it
        // is consumed even if the faction is missing or the start fails below.
        com.example.villagerecruits.technology.ResearchRequests.take(factionId);

        com.example.villagerecruits.faction.VillageFaction faction =
                com.example.villagerecruits.faction.VillageFactionManager.getFaction(factionId);
        if (faction == null) {
            src.m_81352_(Component.m_237113_("Your faction has no village data yet."));
            return 0;
        }

        // Denial changes no research state; it only replies and notifies the requester.
        if (!approve) {
            reply(src, "Request denied: " + tech.display + ".", ChatFormatting.GRAY);
            tellRequester(src, standing, "Your leader declined to research " + tech.display + ".");
            return 1;
        }

        // Approval starts research in the level obtained from the server, whereas /vrtech start
        // uses the source's own level.
        com.example.villagerecruits.technology.TechManager.StartResult result =
            com.example.villagerecruits.technology.TechManager.startResearch(
                src.m_81377_().m_129783_(), faction, tech);
        if (result == com.example.villagerecruits.technology.TechManager.StartResult.OK) {
            reply(src, "Research started: " + tech.display + ".", ChatFormatting.GREEN);
            tellRequester(src, standing, "Your leader approved researching " + tech.display + ".");
            return 1;
        }
        // On any result other than OK, only the leader sees the reason; the requester is not told,
        // and the request is already gone.
        src.m_81352_(Component.m_237113_("Could not start " + tech.display + ": " + result + "."));
        return 0;
    }

    /** Tell the player who asked that a decision was made. Best-effort — a gone player hears nothing. */
    private static void tellRequester(
            CommandSourceStack src,
            com.example.villagerecruits.technology.ResearchRequests.Request req,
            String text) {
        // Any throwable from the lookup or the message is swallowed, so a failed notice never
        // fails the leader's command.
        try {
            net.minecraft.server.level.ServerPlayer p =
                src.m_81377_().m_6846_().m_11259_(req.requester());
            // The requester is looked up from the value stored in the request; a player who is not
            // online yields null and gets nothing.
            if (p != null) {
                p.m_213846_(Component.m_237113_("[Research] ").m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY)));
            }
        } catch (Throwable ignored) {
            /* advisory */
        }
    }

    /** {@code /vrtech show} — list a faction's researched technologies and what is pending. */
    private static int show(CommandContext<CommandSourceStack> ctx, String factionId) {
        CommandSourceStack src = ctx.getSource();
        VillageFaction faction = resolve(src, factionId);
        if (faction == null) return 0;

        reply(src, "Tech tree of " + faction.id, ChatFormatting.AQUA);
        // The warning is added but the listing still runs, so levels remain visible while the tree
        // is disabled.
        if (!TechAccess.treeEnabled()) {
            reply(src, "  (the tree is DISABLED in config — nothing applies)", ChatFormatting.RED);
        }
        int shown = 0;
        for (Technology tech : Technology.ALL) {
            int level = TechState.level(faction, tech);
            // Only technologies above level zero are listed; the counter drives the "nothing
            // researched" line.
            if (level <= 0) continue;
            shown++;
            StringBuilder line = new StringBuilder("  " + tech.key + " " + TechEvents.toRoman(level));
            if (TechState.isDisabledByOwner(faction, tech)) line.append(" [owner OFF]");
            if (TechAccess.isDisabledByAdmin(tech)) line.append(" [banned]");
            // The colour follows TechAccess.isActive on its own, independent of the two tags
            // appended above.
            boolean live = TechAccess.isActive(faction, tech);
            reply(src, line.toString(), live ? ChatFormatting.GREEN : ChatFormatting.GRAY);
        }
        if (shown == 0) reply(src, "  (nothing researched)", ChatFormatting.GRAY);

        int slots = TechManager.researchSlots(faction);
        boolean anyJob = false;
        // Both slot indexes 0 and 1 are scanned whatever researchSlots returned, so a job in
        // either slot is always shown.
        for (int slot = 0; slot < 2; slot++) {
            Technology running = TechState.researching(faction, slot);
            if (running == null) continue;
            anyJob = true;
            // A negative remaining-tick value prints as stalled. Otherwise ticks are divided by 20
            // for rough seconds; for example, 1230 ticks shows ~61s through integer division.
            int eta = TechManager.ticksRemaining(faction, slot);
            reply(src, "  research[" + slot + "]: " + running.key + " "
                    + TechState.progress(faction, slot) + "/" + TechState.required(faction, slot)
                    + (eta >= 0 ? "  (~" + (eta / 20) + "s)" : "  (stalled)"),
                ChatFormatting.YELLOW);
        }
        if (!anyJob) reply(src, "  research: idle", ChatFormatting.GRAY);
        // The hint about villagers needed for another slot appears only when villagersToSecondSlot
        // returns a positive count.
        reply(src, "  slots: " + slots
                + (TechManager.villagersToSecondSlot(faction) > 0
                    ? " (+" + TechManager.villagersToSecondSlot(faction) + " villagers for the next)" : ""),
            ChatFormatting.DARK_AQUA);
        reply(src, "  rate: " + TechManager.researchRate(faction)
                + " pts/tick-window, " + TechManager.countLedgerVillagers(faction)
                + " villagers, " + faction.workers + " workers", ChatFormatting.DARK_AQUA);
        return 1;
    }

    /** {@code /vrtech grant all} — every technology, to its cap, costs ignored. */
    private static int grantAll(CommandContext<CommandSourceStack> ctx, String factionId) {
        CommandSourceStack src = ctx.getSource();
        VillageFaction faction = resolve(src, factionId);
        if (faction == null) return 0;

        int granted = 0;
        int already = 0;
        // Iterates Technology.values() and raises each entry to its maxLevel. Entries already at
        // or above the cap are counted but never lowered.
        for (Technology tech : Technology.values()) {
            if (TechState.level(faction, tech) >= tech.maxLevel) {
                already++;
                continue;
            }
            TechState.setLevel(src.m_81372_(), faction, tech, tech.maxLevel);
            granted++;
        }

        // Note what is still running; every job is cancelled and refunded below.
        StringBuilder running = new StringBuilder();
        // Running job names are captured first because cancelAllResearch, called next, clears the
        // slots these reads depend on.
        for (int i = 0; i < 2; i++) {
            Technology r = TechState.researching(faction, i);
            if (r != null) {
                running.append(running.length() > 0 ? ", " : "").append(r.key);
            }
        }
        TechManager.cancelAllResearch(src.m_81372_(), faction);

        // The plural is chosen by count: 1 gives "technology", and any other value, including 0,
        // gives "technologies".
        reply(src, "Granted " + granted + " technolog" + (granted == 1 ? "y" : "ies")
                + " at full level for " + faction.id
                + (already > 0 ? " (" + already + " already complete)" : "")
                + (running.length() == 0 ? "" : ", cancelled and refunded: " + running), ChatFormatting.GREEN);
        reply(src,
            "Some are inert on this install until their mod is present - that is normal, "
            + "and they are paid for if it ever is.", ChatFormatting.GRAY);
        return 1;
    }

    /** {@code /vrtech grant} — one technology, to a level. */
    private static int grant(CommandContext<CommandSourceStack> ctx, int level, String factionId) {
        CommandSourceStack src = ctx.getSource();
        VillageFaction faction = resolve(src, factionId);
        if (faction == null) return 0;
        // The faction is resolved before the tech, so an unknown faction is reported before an
        // unknown tech.
        Technology tech = Technology.byKey(StringArgumentType.getString(ctx, "tech"));
        if (tech == null) {
            reply(src, "Unknown technology.", ChatFormatting.RED);
            return 0;
        }
        // The reply reads the level back from TechState, so it shows what was actually stored,
        // which may differ from the requested 0 to 10 value.
        TechState.setLevel(src.m_81372_(), faction, tech, level);
        reply(src, "Set " + tech.key + " to level " + TechState.level(faction, tech)
                + " for " + faction.id, ChatFormatting.GREEN);
        return 1;
    }

    /** {@code /vrtech start} — begin researching a technology, obeying every rule. */
    private static int start(CommandContext<CommandSourceStack> ctx, String factionId) {
        CommandSourceStack src = ctx.getSource();
        VillageFaction faction = resolve(src, factionId);
        if (faction == null) return 0;
        Technology tech = Technology.byKey(StringArgumentType.getString(ctx, "tech"));
        if (tech == null) {
            reply(src, "Unknown technology.", ChatFormatting.RED);
            return 0;
        }
        // Unlike grant, this goes through TechManager.startResearch, so the normal start rules and
        // costs apply.
        TechManager.StartResult result = TechManager.startResearch(src.m_81372_(), faction, tech);
        if (result == TechManager.StartResult.OK) {
            reply(src, "Started " + tech.key + " for " + faction.id, ChatFormatting.GREEN);
            return 1;
        }
        // Only CANNOT_AFFORD gets a cost breakdown from TechCosts.shortfall; any other refusal
        // prints the result constant's name.
        if (result == TechManager.StartResult.CANNOT_AFFORD) {
            reply(src, "Cannot afford " + tech.key + " — missing "
                    + TechCosts.shortfall(faction, tech), ChatFormatting.RED);
        } else {
            reply(src, "Refused: " + result, ChatFormatting.RED);
        }
        return 0;
    }

    /** {@code /vrtech reset} — clear a faction's whole tree. */
    private static int reset(CommandContext<CommandSourceStack> ctx, String factionId) {
        CommandSourceStack src = ctx.getSource();
        VillageFaction faction = resolve(src, factionId);
        if (faction == null) return 0;
        ServerLevel level = src.m_81372_();
        // Running jobs are cancelled through TechManager before the maps are wiped, so the
        // cancellation handling runs while the tree still holds its levels.
        TechManager.cancelAllResearch(level, faction);
        // Levels and owner-disabled flags are cleared directly on the faction rather than through
        // TechState.
        faction.techLevels.clear();
        faction.techDisabled.clear();
        // Calls m_77762_ on this level's faction save data after the direct map edits above.
        VillageFactionSaveData.get(level).m_77762_();
        reply(src, "Cleared the tech tree of " + faction.id, ChatFormatting.YELLOW);
        return 1;
    }

    /** Resolve a faction by id, or by proximity when none is given. */
    private static VillageFaction resolve(CommandSourceStack src, String factionId) {
        // A blank id counts as no id and falls through to position lookup.
        if (factionId != null && !factionId.isBlank()) {
            VillageFaction f = VillageFactionManager.getFaction(factionId);
            // An unknown explicit id is reported here and null is returned, which every caller
            // treats as a stop with result 0.
            if (f == null) reply(src, "No faction '" + factionId + "'.", ChatFormatting.RED);
            return f;
        }
        // The faction owning the nearest centre is tried first, and the nearest faction only if
        // that is null. Both lookups use the source position converted to a BlockPos.
        VillageFaction near = VillageFactionManager.getFactionOwningNearestCenter(
                src.m_81372_(), BlockPos.m_274446_(src.m_81371_()));
        if (near == null) near = VillageFactionManager.getNearestFaction(
                src.m_81372_(), BlockPos.m_274446_(src.m_81371_()));
        // Only this branch reports an error; when no faction is found, callers receive null and
        // return 0.
        if (near == null) {
            reply(src, "No village faction nearby — name one explicitly.", ChatFormatting.RED);
        }
        return near;
    }

    /** Send a single line to the command source. */
    private static void reply(CommandSourceStack src, String text, ChatFormatting color) {
        src.m_288197_(() -> Component.m_237113_(text).m_130940_(color), false);
    }
}
