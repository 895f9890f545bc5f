package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Barter between neighbouring AI villages that are not at war: when one has plenty of a material
 * the other lacks, and the other has plenty of something the first lacks, they swap equal amounts.
 * "Plenty" is above half of the village's stock cap, "lacking" below a quarter; neighbours have a
 * village within {@code ATTACK_RADIUS} of each other.
 */
public final class VillageAutoTrade {

    private VillageAutoTrade() {}

    public static void tick(ServerLevel level) {
        if (level == null) return;
        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        List<VillageFaction> ai = new ArrayList<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.id != null && VillageFactionManager.isAiVillageFaction(f.id)) ai.add(f);
        }
        for (int i = 0; i < ai.size(); i++) {
            for (int j = i + 1; j < ai.size(); j++) {
                VillageFaction a = ai.get(i), b = ai.get(j);
                if (FactionTargeting.atWar(a.id, b.id)) continue;
                if (!neighbours(a, b, radius)) continue;
                barter(level, a, b);
            }
        }
    }

    /** One swap per pair and pass: the best-matched family each way. */
    private static void barter(ServerLevel level, VillageFaction a, VillageFaction b) {
        int capA = VillageMaterialStock.capFor(level, a);
        int capB = VillageMaterialStock.capFor(level, b);
        ResourceFamily aGives = null, bGives = null;
        int aAmount = 0, bAmount = 0;
        for (ResourceFamily fam : ResourceFamily.values()) {
            int offerA = Math.min(VillageMaterialStock.spendable(a, fam) - capA / 2, capB / 4 - VillageMaterialStock.get(b, fam));
            if (offerA > aAmount) { aAmount = offerA; aGives = fam; }
            int offerB = Math.min(VillageMaterialStock.spendable(b, fam) - capB / 2, capA / 4 - VillageMaterialStock.get(a, fam));
            if (offerB > bAmount) { bAmount = offerB; bGives = fam; }
        }
        if (aGives == null || bGives == null || aGives == bGives) return;
        int units = Math.min(aAmount, bAmount);
        if (units <= 0) return;
        int fromA = VillageMaterialStock.take(level, a, aGives, units);
        int fromB = VillageMaterialStock.take(level, b, bGives, units);
        VillageMaterialStock.creditImport(level, b, aGives, fromA);
        VillageMaterialStock.creditImport(level, a, bGives, fromB);
        if (VillageFactionManager.DEBUG) {
            System.out.println("[VR TRADE] " + a.id + " gave " + fromA + " " + aGives + " to " + b.id
                    + " for " + fromB + " " + bGives);
        }
    }

    private static boolean neighbours(VillageFaction a, VillageFaction b, int radius) {
        long r2 = (long) radius * radius;
        for (BlockPos ca : VillageFactionManager.getAllCentersOfFaction(a)) {
            for (BlockPos cb : VillageFactionManager.getAllCentersOfFaction(b)) {
                long dx = ca.m_123341_() - cb.m_123341_(), dz = ca.m_123343_() - cb.m_123343_();
                if (dx * dx + dz * dz <= r2) return true;
            }
        }
        return false;
    }
}
