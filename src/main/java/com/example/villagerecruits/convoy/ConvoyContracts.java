package com.example.villagerecruits.convoy;

import com.example.villagerecruits.commands.VrConvoyCommand;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.ContractType;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The bridge between contracts and convoys: an {@code ESCORT} contract binds a
 * player to a travelling convoy of the contract's faction, and pays out only if
 * the convoy arrives with the player near its destination.
 */
public final class ConvoyContracts {

    /** One arrival completes an escort contract. */
    private static final int GOAL = 1;

    private ConvoyContracts() {}

    /**
     * Binds an escort contract to the best unescorted convoy of its faction.
     * Returns {@code false} when there is no such convoy.
     */
    public static boolean bind(ServerLevel level, Contract contract, ServerPlayer player) {
        if (contract == null || contract.type != ContractType.ESCORT || player == null) return false;

        // Convoys that left the contract's centre are tried first, then the one nearest the
        // player.
        Convoy c = ConvoyData.bestUnescortedFor(contract.factionId, contract.centerKey, player.m_20183_());
        if (c == null) return false;

        c.escortPlayer = player.m_20148_();
        // The kill count restarts so the bonus only covers kills made under this contract.
        c.raidersKilledByEscort = 0;
        ConvoyData.markDirty(level);

        player.m_213846_(Component.m_237113_("\u00a76[Convoy] \u00a7fYou are escorting a convoy carrying \u00a7e"
                + ConvoyCargo.describe(c.cargo) + "\u00a7f. ")
                .m_7220_(VrConvoyCommand.teleportButton()));
        return true;
    }

    /** The convoy the player is escorting, or null. */
    public static Convoy escorted(ServerPlayer player) {
        return player == null ? null : ConvoyData.escortedBy(player.m_20148_());
    }

    /** Called when a convoy arrives; a no-op for unescorted convoys. */
    public static void onConvoyArrived(ServerLevel level, Convoy c) {
        if (c.escortPlayer == null) return;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(c.escortPlayer);
        // The contract may be missing. The player is then still messaged and given reputation, but
        // no contract progress is recorded.
        Contract contract = findEscortContract(c);

        // The escort counts as present only if they are in this level and within
        // the arrival radius of the destination.
        boolean withConvoy = false;
        // Levels are compared by reference, so a player in another dimension counts as absent.
        if (p != null && p.m_9236_() == level) {
            double r = VRConfig.COMMON.CONVOY_ESCORT_ARRIVAL_RADIUS.get();
            // Compared squared: a radius of 16 is checked against 256.
            if (p.m_20183_().m_123331_(c.destination) <= sq(r)) withConvoy = true;
        }

        if (withConvoy) {
            // The bonus is kills times the per-kill setting, e.g. 3 kills at 5 each gives 15. It
            // is stored in the contract's counter.
            int bonus = c.raidersKilledByEscort * VRConfig.COMMON.CONVOY_ESCORT_KILL_BONUS.get();
            if (contract != null) {
                // escortPlayer stays set on success; only fail() clears it.
                contract.progress = GOAL;
                contract.counter = bonus;
            }
            p.m_213846_(Component.m_237113_("\u00a7a[Convoy] \u00a7fThe convoy is safe. Collect your pay from the Noble"
                    + (c.raidersKilledByEscort > 0 ? " \u00a77(+" + c.raidersKilledByEscort + " raiders killed)" : "") + "."));
            FactionReputation.add(level, c.escortPlayer, c.ownerFactionId,
                    VRConfig.COMMON.CONVOY_ESCORT_REP.get(), RepReason.CONTRACT_DONE);
            ConvoyData.markDirty(level);
        } else {
            // The escort was not with the convoy when it arrived: the contract fails.
            if (p != null) {
                p.m_213846_(Component.m_237113_(
                        "\u00a7c[Convoy] \u00a7fThe convoy arrived without you. The contract pays nothing."));
            }
            // This also runs when the escort is offline, with no message sent.
            fail(level, c, contract);
        }
    }

    /** Called when a convoy is lost on the road. */
    public static void onConvoyLost(ServerLevel level, Convoy c) {
        if (c.escortPlayer == null) return;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(c.escortPlayer);
        if (p != null) {
            p.m_213846_(Component.m_237113_("\u00a7c[Convoy] \u00a7fThe convoy was lost. The contract is failed."));
        }
        fail(level, c, findEscortContract(c));
    }

    private static void fail(ServerLevel level, Convoy c, Contract contract) {
        // Drop the escort's active contract and release the convoy.
        if (contract != null && c.escortPlayer != null) {
            // Contract data is loaded before an active contract is dropped from it.
            ContractData.ensureLoaded(level);
            ContractData.dropActive(level, c.escortPlayer, contract);
        }
        // The convoy is released even when no contract was found, so it can be offered to a new
        // escort.
        c.escortPlayer = null;
        ConvoyData.markDirty(level);
    }

    /** The escort's active escort contract for this convoy's owning faction. */
    private static Contract findEscortContract(Convoy c) {
        if (c.escortPlayer == null) return null;
        for (Contract k : ContractData.active(c.escortPlayer)) {
            // Only the type and owning faction are matched, so with several such contracts the
            // first one listed is used.
            if (k.type == ContractType.ESCORT && c.ownerFactionId.equals(k.factionId)) return k;
        }
        return null;
    }

    /**
     * Whether the faction has an unescorted convoy travelling that left from the
     * given centre.
     */
    public static boolean hasEscortableConvoyFrom(String factionId, long centerKey) {
        return ConvoyData.bestUnescortedFrom(factionId, centerKey) != null;
    }
    private static double sq(double v) { return v * v; }

    /** The travelling convoy this player is escorting, for an escort contract; otherwise null. */
    public static Convoy convoyOf(Contract contract, UUID player) {
        if (contract == null || contract.type != ContractType.ESCORT) return null;
        Convoy c = ConvoyData.escortedBy(player);
        // A convoy that is still bound but has arrived or been lost gives null.
        return c != null && c.travelling() ? c : null;
    }
}
