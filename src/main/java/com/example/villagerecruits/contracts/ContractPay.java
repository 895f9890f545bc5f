package com.example.villagerecruits.contracts;

import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.server.level.ServerLevel;

/**
 * Decides how much a faction can spend on contracts and withdraws the payment.
 */
public final class ContractPay {
    private ContractPay() {}

    /**
     * AI village factions pay without drawing on stored emeralds.
     */
    public static boolean mints(String factionId) {
        // Minting is decided by the kind of faction alone.
        return VillageFactionManager.isAiVillageFaction(factionId);
    }

    /** How much {@code factionId} can sensibly post right now. */
    public static int budget(ServerLevel level, String factionId) {
        // Integer.MAX_VALUE stands for unlimited. affordable returns before it would ever subtract
        // from it.
        if (mints(factionId)) return Integer.MAX_VALUE;
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f == null) return 0;
        return VillageMerchantManager.loadedSpendableEmeralds(level, f);
    }

    /**
     * Withdraw emeralds from the faction, only if the whole amount is there.
     * Minting factions always succeed.
     */
    public static boolean take(ServerLevel level, String factionId, int amount) {
        // A zero or negative amount succeeds without touching any store.
        if (amount <= 0) return true;
        if (mints(factionId)) return true;
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f == null) return false;
        int taken = VillageMerchantManager.withdrawLoadedEmeralds(level, f, amount);
        // Success requires the whole amount, and a partial withdrawal is never kept.
        if (taken >= amount) return true;
        // Couldn't cover the full amount: put the partial withdrawal back.
        if (taken > 0) VillageMerchantManager.depositLoadedEmeralds(level, f, taken);
        return false;
    }
}
