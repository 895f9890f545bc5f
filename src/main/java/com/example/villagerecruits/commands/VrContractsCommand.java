/*
 * Registers the vrcontracts command tree and answers each branch from the faction reputation
 * store: opening the closest noble's board, a leader's pardon, a read-only check and ledger, and
 * an operator setter. Branches that need a faction from a position resolve it through
 * nearestVillageFaction, which falls back from the owner of the nearest village center, to a claim
 * at the position, to the nearest faction. Standings are read with FactionReputation.get or allFor
 * and written with FactionReputation.set. The setter refuses ids the faction manager does not
 * know, so a written standing is always tied to an existing faction.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.NobleContractEvents;
import com.example.villagerecruits.contracts.RepReason;
import com.example.villagerecruits.contracts.ReputationTier;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.tanks.TankMagazine;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * /vrcontracts - the Noblemen's Contracts board, opened as text.
 * <ul>
 *   <li>{@code /vrcontracts}                          - open the nearest noble's board</li>
 *   <li>{@code /vrcontracts pardon <player>}          - (faction leader) forgive somebody</li>
 *   <li>{@code /vrcontracts check}                    - where YOU stand with the faction
 *       around you, which rank that is, and which doors that rank opens</li>
 *   <li>{@code /vrcontracts standing}                 - every faction's opinion of you,
 *       with the deeds it came from</li>
 *   <li>{@code /vrcontracts rep <value> [player]}     - (OP) set the standing at the
 *       nearest village</li>
 *   <li>{@code /vrcontracts rep <value> at <factionId> [player]} - (OP) the same, but
 *       naming the faction by its id</li>
 * </ul>
 */
public final class VrContractsCommand {

    /** the board only answers within this of your feet */
    private static final double FIND_RADIUS = 8.0D;

    /**
     * The private constructor leaves only the static entry points, so the class is never
     * instantiated.
     */
    private VrContractsCommand() {}

    /**
     * Builds the whole tree in one register call. Each executes lambda reads its arguments by the
     * same names given to the argument nodes, so renaming a node means renaming every getter
     * string that reads it. The rep value is bounded to -10000..10000 by its integer argument
     * type, so the parser rejects anything outside before setRep runs. Pardon carries no requires
     * predicate; its leader check lives inside pardon itself.
     */
    public static void register(RegisterCommandsEvent event) {
        // FACTION_IDS is declared further down, but static initialization finishes before register
        // can be called, so the suggests call below sees it already set.
        event.getDispatcher().register(
                Commands.m_82127_("vrcontracts")
                        .executes(ctx -> open(ctx.getSource()))
                        // read-only, on purpose: a player checking her own standing must not need OP
                        .then(Commands.m_82127_("standing")
                                .executes(ctx -> standing(ctx.getSource())))
                        // and THIS one tells her what all of it adds up to, in terms of what
                        // opens and closes. Read-only for the same reason.
                        .then(Commands.m_82127_("check")
                                .executes(ctx -> check(ctx.getSource())))
                        .then(Commands.m_82127_("pardon")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> pardon(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")))))
                        // the debug hook: drive a standing up or down without playing out a
                        // hundred deliveries
                        .then(Commands.m_82127_("rep").requires(src -> src.m_6761_(2))
                                // at the village nearest the command source
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(-10000, 10000))
                                        .executes(ctx -> setRepNearest(ctx.getSource(), null,
                                                IntegerArgumentType.getInteger(ctx, "value")))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(ctx -> setRepNearest(ctx.getSource(),
                                                        EntityArgument.m_91474_(ctx, "player"),
                                                        IntegerArgumentType.getInteger(ctx, "value"))))
                                        // or at a faction named by its id
                                        .then(Commands.m_82127_("at")
                                                .then(Commands.m_82129_("faction", StringArgumentType.string())
                                                        .suggests(FACTION_IDS)
                                                        .executes(ctx -> setRep(ctx.getSource(), null,
                                                                StringArgumentType.getString(ctx, "faction"),
                                                                IntegerArgumentType.getInteger(ctx, "value")))
                                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                                .executes(ctx -> setRep(ctx.getSource(),
                                                                        EntityArgument.m_91474_(ctx, "player"),
                                                                        StringArgumentType.getString(ctx, "faction"),
                                                                        IntegerArgumentType.getInteger(ctx, "value")))))))));
    }

    /**
     * suggest faction ids for {@code /vrcontracts rep <value> at <faction>} - every
     * faction this world has a record of.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> FACTION_IDS =
            (ctx, builder) -> {
                // Suggestions are rebuilt from the manager's current list each time they are asked
                // for, so factions created later appear without registering again. Entries with a
                // null faction or a null id are skipped because there is nothing to suggest for
                // them.
                for (VillageFaction f : VillageFactionManager.getAllFactions()) {
                    if (f != null && f.id != null) builder.suggest(f.id);
                }
                return builder.buildFuture();
            };

    /**
     * Needs a player as the source because the search box is built around that player's bounding
     * box.
     */
    private static int open(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player can open a contract board."));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        // The search region is the player's box grown by FIND_RADIUS in every direction, a box
        // rather than a sphere. Distances are only compared after the entity query.
        AABB box = player.m_20191_().m_82400_(FIND_RADIUS);
        // Only nobles passing both predicates are kept, so the list can come back empty even when
        // a noble stands inside the box.
        List<VillagerNobleEntity> nobles = level.m_6443_(
                VillagerNobleEntity.class, box, n -> n.m_6084_() && !n.m_213877_());

        if (nobles.isEmpty()) {
            src.m_81352_(Component.m_237113_("No Noble Villager within "
                    + (int) FIND_RADIUS + " blocks."));
            return 0;
        }
        // Linear scan for the closest noble by the value m_20280_ returns. Starting from the first
        // element means a single noble needs no comparison. Ties keep the earlier entity, because
        // only a strictly smaller distance replaces it.
        VillagerNobleEntity nearest = nobles.get(0);
        double best = nearest.m_20280_(player);
        for (VillagerNobleEntity n : nobles) {
            double d = n.m_20280_(player);
            if (d < best) { best = d; nearest = n; }
        }
        // This command only chooses which noble; building and showing the board is left entirely
        // to NobleContractEvents.
        NobleContractEvents.openBoard(level, player, nearest);
        return 1;
    }

    private static int pardon(CommandSourceStack src, ServerPlayer target) {
        ServerPlayer leader = src.m_230896_();
        if (leader == null) {
            src.m_81352_(Component.m_237113_("Only a faction leader can pardon somebody."));
            return 0;
        }
        // The leader's faction id comes from the object m_5647_ returns, through m_5758_. A caller
        // for whom m_5647_ gives null ends up with a null id and is refused below.
        String factionId = leader.m_5647_() == null ? null : leader.m_5647_().m_5758_();
        // Holding a faction id is not enough: LeaderInteractionManager must also confirm that the
        // caller leads that exact faction.
        if (factionId == null || !LeaderInteractionManager.isFactionLeader(leader, factionId)) {
            src.m_81352_(Component.m_237113_("Only the LEADER of a faction can pardon somebody "
                    + "on its behalf."));
            return 0;
        }
        // Only a negative standing is changed. Example: a target at -40 is written to 0, while a
        // target at 0 or 15 is left untouched, is told there is nothing to forgive, and the
        // command still returns success.
        int before = FactionReputation.get(target.m_20148_(), factionId);
        if (before >= 0) {
            src.m_288197_(() -> Component.m_237113_(target.m_36316_().getName()
                    + " has nothing to be forgiven (standing " + before + ").")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        // a pardon lifts a negative standing to 0
        FactionReputation.set(src.m_81372_(), target.m_20148_(), factionId, 0);
        // Two messages go out: a confirmation through the source and a separate direct message to
        // the pardoned player.
        src.m_288197_(() -> Component.m_237113_("Pardoned " + target.m_36316_().getName()
                + ": standing with " + factionId + " raised from " + before + " to 0.")
                .m_130940_(ChatFormatting.GREEN), true);
        target.m_213846_(Component.m_237113_(
                factionId + " has pardoned you. Your standing is clear.")
                .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    // ---------------------------------------------------------------------- check

    /**
     * {@code /vrcontracts check} - the whole chain in one reading: the standing,
     * the RANK it buys, and what that rank actually opens.
     */
    private static int check(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player has a standing."));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        // The level's contract data is loaded before any reputation read, as standing does too.
        ContractData.ensureLoaded(level);

        // Uses the player's block position with the same three-step lookup as setRepNearest, so
        // check and the rep shortcut agree on which faction is nearby.
        String factionId = nearestVillageFaction(level, player.m_20183_());
        if (factionId == null) {
            src.m_81352_(Component.m_237113_("No village near you. This world has "
                    + VillageFactionManager.getAllFactions().size() + " faction record(s)."));
            return 0;
        }

        // The tier is derived from the raw number alone. Only the contract-board gate asks the
        // tier; every other gate below compares this same rep to its own configured threshold.
        int rep = FactionReputation.get(player.m_20148_(), factionId);
        ReputationTier tier = ReputationTier.of(rep);

        com.example.villagerecruits.faction.VillageFaction faction =
                VillageFactionManager.getFaction(factionId);
        // The AI flag decides which optional lines appear: the member-trust gate only for AI
        // villages, and the playerFactionReputation warning only for player factions.
        boolean ai = VillageFactionManager.isAiVillageFaction(factionId);

        line(src, ChatFormatting.GOLD, "Standing with "
                + Contract.factionDisplay(level, factionId));
        line(src, ChatFormatting.DARK_GRAY, "  id: " + factionId
                + (ai ? "  (AI village)" : "  (player faction)"));
        line(src, tier.chatColor(), "  " + rep + "  (" + tier.display() + ")");
        if (!ai && !VRConfig.COMMON.PLAYER_FACTION_REPUTATION.get()) {
            line(src, ChatFormatting.RED,
                    "  ! playerFactionReputation is OFF - this faction keeps no standing");
        }
        line(src, ChatFormatting.GOLD, "What that decides:");

        gate(src, "contract board", tier.contractTier() > 0,
                tier.contractTier() > 0 ? "tier " + tier.contractTier() + " work offered"
                        : "they will not deal with you");
        // Enlisting needs strictly more than the denial threshold. With a threshold of -20, a rep
        // of -20 is refused and -19 is allowed.
        gate(src, "may enlist", rep > VRConfig.COMMON.REPUTATION_JOIN_DENIED_BELOW.get(),
                "needs > " + VRConfig.COMMON.REPUTATION_JOIN_DENIED_BELOW.get());
        // Hostility and bounty both read this one switch; when it is off, both gates print [no ]
        // whatever the rep is.
        boolean hostility = VRConfig.COMMON.REPUTATION_HOSTILITY_ENABLED.get();
        // Both hostility and bounty use <=, so a rep sitting exactly on the threshold already
        // counts as hostile or bountied.
        gate(src, "attacked on sight",
                hostility && rep <= VRConfig.COMMON.REPUTATION_HOSTILE_BELOW.get(),
                hostility ? "at <= " + VRConfig.COMMON.REPUTATION_HOSTILE_BELOW.get()
                        : "reputationHostilityEnabled is OFF");
        gate(src, "bounty posted", hostility && rep <= VRConfig.COMMON.BOUNTY_BELOW.get(),
                "at <= " + VRConfig.COMMON.BOUNTY_BELOW.get());

        if (ai) {
            // With a positive minimum such as 25, a rep of 25 passes and 24 does not.
            int trust = VRConfig.COMMON.AI_MEMBER_TRUST_MIN_REPUTATION.get();
            gate(src, "trusted with its blocks", trust > 0 && rep >= trust,
                    trust > 0 ? "needs >= " + trust : "aiMemberTrustMinReputation is 0 - always trusted");
        }

        // the factory gates only apply where the faction has a factory
        if (faction != null && TankMagazine.hasFactory(faction)) {
            // The entry and secrets thresholds are read separately, and each gate compares rep to
            // its own value with >=.
            int entry = VRConfig.COMMON.FACTORY_ENTRY_MIN_REP.get();
            int notes = VRConfig.COMMON.FACTORY_SECRETS_MIN_REP.get();
            gate(src, "may enter the factory", rep >= entry,
                    "needs >= " + entry);
            gate(src, "told what it is for", rep >= notes,
                    "needs >= " + notes);
        }

        // Ends with a hint that embeds the resolved id, so the matching operator command can be
        // typed exactly.
        line(src, ChatFormatting.DARK_GRAY,
                "  /vrcontracts standing for the ledger, /vrcontracts rep <n> at " + factionId + " to set it");
        return 1;
    }

    /** one gate, with WHY beside it - the number on its own never lands */
    private static void gate(CommandSourceStack src, String label, boolean open, String why) {
        final boolean yes = open;
        // Builds one chat line from three pieces: a coloured marker, the label in white, and the
        // reason in dark gray. The space inside "[no ]" pads it to the width of "[yes]" so the
        // labels line up.
        src.m_288197_(() -> Component.m_237113_("  " + (yes ? "[yes] " : "[no ] "))
                .m_130940_(yes ? ChatFormatting.GREEN : ChatFormatting.RED)
                .m_7220_(Component.m_237113_(label).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  - " + why)
                        .m_130940_(ChatFormatting.DARK_GRAY)), false);
    }

    /**
     * Single-coloured helper used for every plain line in check; each call sends one message with
     * false as the second argument.
     */
    private static void line(CommandSourceStack src, ChatFormatting colour, String text) {
        src.m_288197_(() -> Component.m_237113_(text).m_130940_(colour), false);
    }

    // ---------------------------------------------------------------------- standing board

    /**
     * {@code /vrcontracts standing} - the whole ledger, with the deeds that wrote
     * it. Read-only on purpose: anyone may know where they stand with whom.
     */
    private static int standing(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) { src.m_81352_(Component.m_237113_("Only a player has a standing.")); return 0; }
        ServerLevel level = player.m_284548_();
        // The level's contract data is loaded before the ledger and the active contract counts are
        // read.
        ContractData.ensureLoaded(level);

        // allFor yields every faction id holding a stored value for this player. An empty map
        // prints one gray line and still returns success, not failure.
        java.util.Map<String, Integer> all = FactionReputation.allFor(player.m_20148_());
        if (all.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No faction has an opinion of you yet.")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }

        src.m_288197_(() -> Component.m_237113_("Your standing:").m_130940_(ChatFormatting.GOLD), false);
        for (java.util.Map.Entry<String, Integer> e : all.entrySet()) {
            // Lines appear in the map's own iteration order; this method does not sort them.
            ReputationTier tier = ReputationTier.of(e.getValue());
            String name = Contract.factionDisplay(level, e.getKey());
            // Counts only this player's active contracts with this faction. The note is empty at
            // 0, and the plural s is dropped when the count is exactly 1.
            int active = ContractData.activeFor(player.m_20148_(), e.getKey()).size();
            String activeNote = active > 0 ? "  (" + active + " contract" + (active == 1 ? "" : "s") + ")" : "";

            // a standing kept against an id that no faction has any more
            boolean inheritor = VillageFactionManager.getFaction(e.getKey()) == null;
            // A stored id with no matching faction is still listed; its note is coloured red
            // instead of dark gray, so it stands out from live factions.
            if (inheritor) activeNote += "  [no such faction - read by nobody]";

            // activeNote may be reassigned just above, so it is not effectively final and must be
            // copied into a final local before the lambda can capture it.
            final String note = activeNote;
            src.m_288197_(() -> Component.m_237113_("  " + name + ": ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237113_(e.getValue() + " (" + tier.display() + ")")
                            .m_130940_(tier.chatColor()))
                    .m_7220_(Component.m_237113_(note).m_130940_(
                            inheritor ? ChatFormatting.RED : ChatFormatting.DARK_GRAY)), false);

            // and WHY, one line per deed - the whole point of the ledger
            java.util.Map<RepReason, Integer> ledger =
                    FactionReputation.ledgerFor(player.m_20148_(), e.getKey());
            for (java.util.Map.Entry<RepReason, Integer> r : ledger.entrySet()) {
                // Null and zero entries are skipped, so deeds that add up to nothing leave no
                // line. Positive values get an explicit plus sign and negative ones keep their own
                // minus: 5 prints +5 and -3 prints -3.
                if (r.getValue() == null || r.getValue() == 0) continue;
                String sign = r.getValue() > 0 ? "+" : "";
                src.m_288197_(() -> Component.m_237113_("      " + sign + r.getValue()
                        + " from " + r.getKey().phrase())
                        .m_130940_(r.getValue() > 0 ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED),
                        false);
            }
        }
        return 1;
    }

    // ---------------------------------------------------------------------- rep

    /** sets the standing at the village nearest the command source */
    private static int setRepNearest(CommandSourceStack src, ServerPlayer target, int value) {
        // Uses the source's level and position rather than a player's, so any source with a
        // position can run it. The target player may be somewhere else entirely.
        ServerLevel level = src.m_81372_();
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        // The position is the source's exact point rounded to a block first, and it then goes
        // through the same lookup order as check.
        String factionId = nearestVillageFaction(level, at);
        if (factionId == null) {
            src.m_81352_(Component.m_237113_("No village found. This world has "
                    + VillageFactionManager.getAllFactions().size() + " faction record(s)."
                    + " Use: /vrcontracts rep <value> at <factionId>"));
            return 0;
        }
        // Delegates so the player fallback and the unknown-id refusal in setRep apply here too,
        // even though this id came from a lookup.
        return setRep(src, target, factionId, value);
    }

    /**
     * @return the faction owning the nearest village center, else the faction claiming
     *         this position, else the nearest faction; null if there is none
     */
    private static String nearestVillageFaction(ServerLevel level, BlockPos at) {
        // Order matters: the owner of the nearest village center wins over a claim at this
        // position, which wins over the nearest faction at all. An owner with a null id falls
        // through to the next step.
        VillageFaction owner = VillageFactionManager.getFactionOwningNearestCenter(level, at);
        if (owner != null && owner.id != null) {
            return owner.id;
        }
        String claimed = VillageClaimIntegration.getFactionIdAt(level, at);
        // An empty claim string is treated the same as no claim.
        if (claimed != null && !claimed.isEmpty()) {
            return claimed;
        }
        // This last step has no distance limit in this method. It gives null when
        // getNearestFaction finds nothing, and also when the faction it returns has a null id.
        VillageFaction capital = VillageFactionManager.getNearestFaction(level, at);
        return capital != null ? capital.id : null;
    }

    private static int setRep(CommandSourceStack src, ServerPlayer target, String factionId, int value) {
        ServerLevel level = src.m_81372_();
        // The target falls back to the player running the command; with neither one, nothing is
        // written.
        ServerPlayer who = target;
        if (who == null) {
            who = src.m_230896_();
            if (who == null) {
                src.m_81352_(Component.m_237113_(
                        "Run this as a player, or name one: /vrcontracts rep <value> <player>"));
                return 0;
            }
        }

        // an UNKNOWN id is refused outright: it would be stored and read by nobody
        if (VillageFactionManager.getFaction(factionId) == null) {
            // Builds the list of valid ids for the error text, sorted alphabetically and capped at
            // 12. With 15 factions, the first 12 are shown followed by ", ...".
            java.util.List<String> near = new java.util.ArrayList<>();
            for (com.example.villagerecruits.faction.VillageFaction f
                    : VillageFactionManager.getAllFactions()) {
                if (f != null && f.id != null) near.add(f.id);
            }
            java.util.Collections.sort(near);
            String list = near.isEmpty()
                    ? "this world has no faction records at all"
                    : "known: " + String.join(", ", near.subList(0, Math.min(12, near.size())))
                            + (near.size() > 12 ? ", ..." : "");
            src.m_81352_(Component.m_237113_("No faction with the id \"" + factionId + "\". "
                    + "Standing is kept PER FACTION, so an id that does not exist would be "
                    + "stored and read by nobody. " + list));
            return 0;
        }

        final ServerPlayer subject = who;
        // The reply uses the value that set returns, not the one requested, so if
        // FactionReputation stores something other than value, the message and tier show what was
        // actually stored.
        int stored = FactionReputation.set(level, subject.m_20148_(), factionId, value);
        ReputationTier tier = ReputationTier.of(stored);
        src.m_288197_(() -> Component.m_237113_(subject.m_36316_().getName()
                + " standing with " + factionId + " = " + stored
                + " (" + tier.display() + ")").m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }
}
