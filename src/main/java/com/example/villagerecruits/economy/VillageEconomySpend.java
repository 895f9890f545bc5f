package com.example.villagerecruits.economy;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.server.level.ServerLevel;

/**
 * Spends a village's treasury ({@link VillageFaction#economyPoints}) for purchases that
 * cost money: armory items, tank shells, promotions.
 */
public final class VillageEconomySpend {

    private VillageEconomySpend() {}

    /** Money the village can spend right now (never negative). */
    public static int surplus(VillageFaction faction) {
        return faction == null ? 0 : Math.max(0, faction.getPoints());
    }

    /**
     * Deduct {@code amount} from the treasury if the surplus covers it. Returns true when
     * paid (nothing to pay counts as paid); false, with nothing spent, otherwise.
     */
    public static boolean spend(ServerLevel level, VillageFaction faction, int amount) {
        if (amount <= 0) return true;
        if (faction == null || surplus(faction) < amount) return false;
        if (!faction.spendPoints(amount)) return false;
        if (level != null) VillageFactionSaveData.get(level).m_77762_();
        return true;
    }
}
