package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.ConvoyContracts;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogAccess;
import com.example.villagerecruits.tanks.TankMagazine;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.Team;

/**
 * How the player interacts with contracts: a set of operations, each validated against live state.
 *
 * <p>Money moves from the village to the player, except in {@link #buyIntel}, where the player pays.
 * The {@code mayUseBoard} gate keeps faction leaders out.
 */
public final class ContractActions {

    /**
     * Static operations only; never instantiated.
     */
    private ContractActions() {}

    /** Outcome of an attempted action. */
    public record Result(boolean ok, String message) {
        /**
         * The message is shown to the player in both outcomes.
         */
        static Result fail(String m) { return new Result(false, m); }
        static Result done(String m) { return new Result(true, m); }
    }

    /**
     * May this player use the contract board and the intel trade at all?
     *
     * <p>This is a <b>leadership</b> gate, not a faction-membership one: the leader of their own
     * faction is refused, while ordinary members and faction-less players are let in.
     */
    public static boolean mayUseBoard(ServerPlayer player) {
        // With contracts switched off, no one passes, leaders and free agents alike.
        if (!VRConfig.COMMON.CONTRACTS_ENABLED.get()) return false;
        if (player == null) return false;
        // Faction-less players lead nothing, so the leader check below must not turn them away.
        if (VillageEnlistment.isFactionless(player)) return true;
        return !isLeaderOfOwnFaction(player);
    }

    /** Is this player the leader of the faction they currently belong to? (Checked via the server
     *  team.) */
    private static boolean isLeaderOfOwnFaction(ServerPlayer player) {
        // With no team there is nothing to lead, so the check below answers false.
        Team team = player.m_5647_();
        if (team == null) return false;
        return LeaderInteractionManager.isFactionLeader(player, team.m_5758_());
    }

    // ===== accepting a contract =====

    /** Take a posted contract. Re-validates everything against live state. */
    public static Result accept(ServerLevel level, ServerPlayer player, NobleVillage village, UUID contractId) {
        // Every check before the claim below only refuses: the offer stays on the board until the
        // claim succeeds.
        if (!mayUseBoard(player)) return Result.fail("Only a free agent can take work from a village.");

        Contract c = ContractData.findOffer(village.centerKey(), contractId);
        if (c == null) return Result.fail("That work is no longer on offer.");

        int max = VRConfig.COMMON.CONTRACT_MAX_ACTIVE.get();
        // Counts every contract the player carries, from any village.
        if (ContractData.active(player.m_20148_()).size() >= max) {
            return Result.fail("You are already carrying " + max + " contracts.");
        }

        // One of each kind per player.
        for (Contract mine : ContractData.active(player.m_20148_())) {
            if (mine.sameKind(c)) return Result.fail("You are already carrying that kind of work.");
        }

        if (c.type == ContractType.HUNT && player.m_20148_().equals(c.targetPlayer)) {
            return Result.fail("That is your own head they are paying for.");
        }

        ReputationTier tier = FactionReputation.tier(player.m_20148_(), village.factionId());
        // A tier of zero or less refuses all work, whatever the contract's own tier.
        if (tier.contractTier() <= 0) return Result.fail("They will not deal with you.");
        if (c.type.tier() > tier.contractTier()) {
            return Result.fail("They do not trust you with that yet.");
        }
        // factory work needs a minimum standing: see VRConfig.FACTORY_ENTRY_MIN_REP
        if (c.type == ContractType.FACTORY_SUPPLY) {
            int rep = FactionReputation.get(player.m_20148_(), village.factionId());
            if (rep < VRConfig.COMMON.FACTORY_ENTRY_MIN_REP.get()) {
                return Result.fail("They will not let you near that building.");
            }
        }

        // The deadline is absolute: the current game time plus the configured duration.
        long duration = VRConfig.COMMON.CONTRACT_DURATION_TICKS.get();
        // This call is the claim itself. It fails if the offer has left the board since it was
        // found above.
        if (!ContractData.accept(level, village.centerKey(), c, player.m_20148_(),
                level.m_46467_() + duration)) {
            return Result.fail("Someone else took that work.");
        }

        // An escort contract is bound to the convoy it protects.
        if (c.type == ContractType.ESCORT) {
            // By this point the offer has already left the board and sits in the player's list.
            if (!ConvoyContracts.bind(level, c, player)) {
                // the convoy is already bound: do not leave the player holding the contract
                ContractData.dropActive(level, player.m_20148_(), c);
                return Result.fail("That convoy is already on its way with someone else.");
            }
        }

        // Only after a successful claim, so a failed accept never alerts the target.
        warnIfHunted(level, c);
        return Result.done("Accepted: " + c.title() + ".");
    }

    /**
     * When someone takes a bounty, the wanted player is told - but only that the contract was
     * accepted and which faction posted it, never the claimant.
     */
    private static void warnIfHunted(ServerLevel level, Contract c) {
        if (c.type != ContractType.HUNT || c.targetPlayer == null) return;
        ServerPlayer wanted = level.m_7654_().m_6846_().m_11259_(c.targetPlayer);
        if (wanted == null) return;
        wanted.m_213846_(Component.m_237113_("[Bounty] ").m_130940_(ChatFormatting.DARK_RED)
                .m_7220_(Component.m_237113_("Someone has taken the contract on your head, posted by "
                        + Contract.factionDisplay(level, c.factionId) + ".")
                        .m_130940_(ChatFormatting.RED)));
        wanted.m_213846_(Component.m_237113_(
                "  You are being hunted. You will not be told by whom.").m_130940_(ChatFormatting.GRAY));
    }

    /** Give back an accepted contract. Costs reputation. */
    public static Result abandon(ServerLevel level, ServerPlayer player, UUID contractId) {
        Contract c = ContractData.findActive(player.m_20148_(), contractId);
        if (c == null) return Result.fail("You are not carrying that contract.");

        // Dropped before the penalty, so the contract is gone even when the penalty is zero.
        ContractData.dropActive(level, player.m_20148_(), c);
        int penalty = VRConfig.COMMON.CONTRACT_ABANDON_REP_PENALTY.get();
        // A penalty of zero or less costs no standing and uses the plainer message.
        if (penalty > 0) {
            FactionReputation.add(level, player.m_20148_(), c.factionId, -penalty,
                    RepReason.CONTRACT_ABANDONED);
            return Result.done("Abandoned: " + c.title() + ". Their opinion of you has suffered.");
        }
        return Result.done("Abandoned: " + c.title() + ".");
    }

    // ===== delivering work =====

    /**
     * Hand over supplies for a SUPPLY_RUN / FACTORY_SUPPLY contract. Everything the player is
     * carrying that matches gets consumed, up to what is outstanding.
     */
    public static Result deliver(ServerLevel level, ServerPlayer player, UUID contractId) {
        Contract c = ContractData.findActive(player.m_20148_(), contractId);
        if (c == null) return Result.fail("You are not carrying that contract.");
        if (c.type != ContractType.SUPPLY_RUN && c.type != ContractType.FACTORY_SUPPLY) {
            return Result.fail("There is nothing to hand over.");
        }
        // A complete delivery would ask for zero units, so it is refused here.
        if (c.isComplete()) return Result.fail("That delivery is already complete.");

        MerchantResources.Res res = MerchantResources.byKey(c.resKey);
        if (res == null) return Result.fail("They no longer want that.");

        VillageFaction faction = VillageFactionManager.getFaction(c.factionId);
        if (faction == null) return Result.fail("That village is gone.");

        // Outstanding amount, e.g. goal 32 with progress 20 leaves 12.
        int wanted = c.goal - c.progress;
        int carried = MerchantResources.countUnits(player.m_150109_(), res);
        if (carried <= 0) return Result.fail("You are not carrying any " + res.display + ".");

        // Asks for at most what is outstanding. With 12 outstanding and 50 carried, it asks for
        // 12. The count actually removed may be lower, so everything below uses that count.
        int moved = MerchantResources.removeUnits(player.m_150109_(), res, Math.min(wanted, carried));
        if (moved <= 0) return Result.fail("You are not carrying any " + res.display + ".");

        if (c.type == ContractType.FACTORY_SUPPLY) {
            Item item = MerchantResources.weaponItem(res.key);
            // With no matching weapon item, the magazines get nothing and all of it goes to stock.
            int placed = (item == null) ? 0
                    : TankMagazine.deliverMaterial(level, faction, item, moved);
            // Whatever the magazines do not take goes into the village's equipment stock.
            int rest = moved - placed;
            if (rest > 0) {
                VillageEquipmentStock.add(level, faction, res.key, rest);
            }
        } else {
            // supply run: building materials vs equipment
            if (res.isBuild()) {
                VillageMaterialStock.add(level, faction, res.family, moved);
            } else {
                VillageEquipmentStock.add(level, faction, res.key, moved);
            }
        }
        // Progress advances by the units actually removed, not by the amount asked for.
        ContractManager.advance(level, player, c, moved);
        return Result.done("Delivered " + moved + " " + res.display + ".");
    }

    /**
     * Collect payment for a finished contract, along with standing. An escort also pays one
     * emerald per raider killed on the way.
     *
     * <p>If the faction cannot pay the full amount, nothing is paid and the contract stays open.
     */
    public static Result collect(ServerLevel level, ServerPlayer player, NobleVillage village, UUID contractId) {
        Contract c = ContractData.findActive(player.m_20148_(), contractId);
        if (c == null) return Result.fail("You are not carrying that contract.");
        if (!c.isComplete()) return Result.fail("That work is not finished.");
        // Payment only comes from the village that posted the work.
        if (!c.factionId.equals(village.factionId())) return Result.fail("This is not who hired you.");

        // A negative counter adds nothing, so the bonus never lowers the base pay.
        int bonus = c.type == ContractType.ESCORT ? Math.max(0, c.counter) : 0;
        int due = c.rewardEmeralds + bonus;

        // Payment is taken before the contract is dropped. If it fails, the contract is still
        // carried and can be collected again.
        if (!ContractPay.take(level, c.factionId, due)) {
            // The pay comes from the faction's merchant; the contract stays open until they can pay.
            return Result.fail("They cannot pay you right now - their merchant is out of emeralds. "
                    + "The work is done; come back when they can.");
        }

        ContractData.dropActive(level, player.m_20148_(), c);
        // A due of zero hands out no items, but the contract still closes and standing is still
        // granted.
        if (due > 0) giveEmeralds(player, due);
        FactionReputation.add(level, player.m_20148_(), c.factionId, c.rewardRep, RepReason.CONTRACT_DONE);

        player.m_213846_(ContractManager.line(ChatFormatting.GREEN,
                "Paid " + (c.rewardEmeralds + bonus) + " emeralds for " + c.title()
                        + (bonus > 0 ? " (incl. " + bonus + " for raiders killed)" : "")
                        + " (+" + c.rewardRep + " standing)."));
        return Result.done("Paid " + (c.rewardEmeralds + bonus) + " emeralds.");
    }

    /**
     * Hands out emeralds in stacks of at most 64: 150 becomes 64, 64 and 22. Any part of a stack
     * the first call does not place is passed to the second.
     */
    private static void giveEmeralds(ServerPlayer player, int amount) {
        int left = amount;
        while (left > 0) {
            int n = Math.min(64, left);
            left -= n;
            ItemStack stack = new ItemStack(Items.f_42616_, n);
            if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) {
                player.m_36176_(stack, false);
            }
        }
    }

    // ===== buying intel =====

    /**
     * Trade emeralds for the settlements the faction knows of, marked on the player's map.
     * Leaders are refused.
     */
    public static Result buyIntel(ServerLevel level, ServerPlayer player, NobleVillage village) {
        // The same leadership gate as the contract board.
        if (!mayUseBoard(player)) return Result.fail("Only a free agent can deal with them.");
        if (!VRConfig.COMMON.FOG_SELL_INTEL_ENABLED.get() || !FogAccess.enabled()) {
            return Result.fail("They have nothing to tell you.");
        }

        ReputationTier tier = FactionReputation.tier(player.m_20148_(), village.factionId());
        int minTier = VRConfig.COMMON.FOG_SELL_INTEL_MIN_TIER.get();
        if (tier.contractTier() < minTier) {
            return Result.fail("They do not trust you with what they know.");
        }

        int cost = VRConfig.COMMON.FOG_SELL_INTEL_COST.get();
        // A cost of zero or less means free intel and skips both the count and the charge.
        if (cost > 0 && countEmeralds(player) < cost) {
            return Result.fail("They want " + cost + " emeralds for it.");
        }

        // The reveal runs before any charge. When nothing new is revealed, the player pays
        // nothing.
        int revealed = FogAccess.revealKnownTo(level, player, village.factionId());
        if (revealed <= 0) {
            return Result.fail("They know nothing you do not.");
        }
        // Safe to charge in full here: the count above already showed the player holds at least
        // the cost.
        if (cost > 0) takeEmeralds(player, cost);
        return Result.done("They mark " + revealed + " settlement" + (revealed == 1 ? "" : "s")
                + " on your map.");
    }

    /**
     * Sums every slot, so emeralds split across stacks all count.
     */
    private static int countEmeralds(ServerPlayer player) {
        int n = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() == Items.f_42616_) n += s.m_41613_();
        }
        return n;
    }

    /**
     * Takes from slots in order until the amount is met. With a cost of 20 and stacks of 12 then
     * 30, it takes 12 and then 8.
     */
    private static void takeEmeralds(ServerPlayer player, int amount) {
        int left = amount;
        for (int i = 0; i < player.m_150109_().m_6643_() && left > 0; i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() == Items.f_42616_) {
                int take = Math.min(left, s.m_41613_());
                s.m_41774_(take);
                left -= take;
            }
        }
    }

    // ===== cleanup on faction change =====

    /**
     * When a player joins a faction they now lead, their outstanding contracts with that faction
     * are closed: a leader may not work the board of their own faction.
     */
    public static void onJoinedFaction(ServerLevel level, ServerPlayer player, String factionId) {
        // Null input is ignored.
        if (player == null || factionId == null) return;
        // Only a leader has contracts to close.
        if (!isLeaderOfOwnFaction(player)) return;
        // This is a fresh list, so dropping contracts inside the loop does not change the list
        // being iterated.
        List<Contract> mine = ContractData.activeFor(player.m_20148_(), factionId);
        for (Contract c : mine) {
            ContractData.dropActive(level, player.m_20148_(), c);
        }
        // The message is sent only when something was actually closed.
        if (!mine.isEmpty()) {
            player.m_213846_(ContractManager.line(ChatFormatting.YELLOW,
                    "You lead them now: your outstanding contracts with this faction are closed."));
        }
    }
}
