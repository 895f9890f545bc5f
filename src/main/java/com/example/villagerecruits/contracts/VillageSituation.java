package com.example.villagerecruits.contracts;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.tanks.TankMagazine;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * Everything contract generators read about a village, gathered in one pass: who owns this
 * center, whether its chunk is loaded, whether it is under attack, who is at war with it, how
 * much monster pressure it has, and which supplies it is short of.
 */
public record VillageSituation(
        String factionId,
        BlockPos center,
        long centerKey,
        boolean online,
        boolean underAttack,
        int mobPressure,
        List<String> warTargets,
        List<String> shortages
) {

    /** Reads the situation of one village; the attack check only runs when the center is loaded. */
    public static VillageSituation read(ServerLevel level, VillageFaction faction, BlockPos center) {
        long key = VillageFaction.centerKey(center);
        boolean online = level.m_143340_(center);
        // The attack check is skipped for an unloaded center, so such a village always reads as
        // not under attack.
        boolean attacked = online && VillageUnderAttack.isUnderAttack(level, faction.id, center);
        // The pressure comes from stored data, so it is reported even when the center is unloaded.
        return new VillageSituation(faction.id, center, key, online, attacked,
                ContractData.pressure(key), warTargets(level, faction.id, center), shortages(level, faction, center));
    }

    /**
     * Count hostile mobs near the center and fold the reading into the pressure figure. Skipped
     * when the center is not loaded; with no monsters around the pressure decays instead.
     */
    public static void sampleMonsters(ServerLevel level, BlockPos center, long centerKey) {
        if (!level.m_143340_(center)) return;
        int radius = VRConfig.COMMON.CONTRACT_MOB_RADIUS.get();
        AABB box = new AABB(center).m_82400_(radius);
        int monsters = level.m_6443_(Monster.class, box,
                m -> m.m_6084_() && !m.m_213877_()).size();
        int cap = VRConfig.COMMON.CONTRACT_MOB_PRESSURE_CAP.get();
        // The cap is applied both when pressure rises and when it decays.
        if (monsters > 0) {
            ContractData.addPressure(level, centerKey, monsters, cap);
        } else {
            // Quiet woods slowly forget the siege.
            ContractData.addPressure(level, centerKey, -VRConfig.COMMON.CONTRACT_MOB_PRESSURE_DECAY.get(), cap);
        }
    }

    /** Enemy factions with any claimed center within the attack radius. */
    private static List<String> warTargets(ServerLevel level, String factionId, BlockPos center) {
        List<String> out = new ArrayList<>();
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // With no diplomacy manager there are no enemies, so the list stays empty.
        if (diplo == null) return out;
        double radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        // Distances are compared squared; a radius of 64 becomes 4096.
        double radiusSq = radius * radius;
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            // The village's own faction and entries without an id are never targets.
            if (other == null || other.id == null || other.id.equals(factionId)) continue;
            if (diplo.getRelation(factionId, other.id) != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) continue;
            List<BlockPos> theirs = VillageClaimIntegration.getCentersForFaction(level, other.id);
            if (theirs == null || theirs.isEmpty()) continue;
            for (BlockPos b : theirs) {
                // Break after the first center in range, so each enemy faction appears once.
                if (b.m_123331_(center) <= radiusSq) { out.add(other.id); break; }
            }
        }
        return out;
    }

    /** Resource keys this village needs but is running low on. */
    private static List<String> shortages(ServerLevel level, VillageFaction faction, BlockPos at) {
        List<String> out = new ArrayList<>();
        // A null center yields no shortages.
        if (at == null) return out;
        double buildFraction = VRConfig.COMMON.CONTRACT_SHORTAGE_BUILD_FRACTION.get();
        int weaponBelow = VRConfig.COMMON.CONTRACT_SHORTAGE_WEAPON_UNITS.get();
        int cap = VillageMaterialStock.capFor(level, faction);
        for (MerchantResources.Res res : MerchantResources.all()) {
            // Resources this village does not need are never reported short.
            if (!MerchantResources.isNeeded(level, at, res)) continue;
            if (res.isBuild()) {
                // Build materials are measured against a share of the cap, for example cap 1000 at
                // fraction 0.25 flags below 250. Other resources use a fixed unit count instead.
                if (VillageMaterialStock.get(faction, res.family) < cap * buildFraction) out.add(res.key);
            } else if (VillageEquipmentStock.get(faction, res.key) < weaponBelow) {
                out.add(res.key);
            }
        }
        return out;
    }

    /**
     * Inputs the tank factory at this center is short of, so a supply contract can feed it.
     * Empty when no tank factory stands at this center.
     */
    public List<String> factoryNeeds(ServerLevel level) {
        List<String> out = new ArrayList<>();
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return out;
        boolean here = false;
        for (VillageProductionManager.Site site : VillageProductionManager.sitesOf(faction.id)) {
            // A factory only counts if it sits at this center's key. A factory at another center
            // of the same faction does not.
            if (site != null && site.subtype == ProductionSubtype.TANK_FACTORY
                    && VillageFaction.centerKey(site.center) == centerKey) { here = true; break; }
        }
        if (!here) return out;
        need(out, level, faction, Items.f_42416_, "iron_ingot",
                Math.max(VRConfig.COMMON.TANK_AMMO_IRON_PER_BATCH.get(), VRConfig.COMMON.TANK_COST_IRON.get()));
        need(out, level, faction, Items.f_42417_, "gold_ingot", VRConfig.COMMON.TANK_COST_GOLD.get());
        need(out, level, faction, Items.f_42403_, "minecraft:gunpowder",
                VRConfig.COMMON.TANK_AMMO_POWDER_PER_BATCH.get());
        return out;
    }

    private static void need(List<String> out, ServerLevel level, VillageFaction faction,
                             Item item, String key, int want) {
        // A zero or negative requirement means that input is never reported as needed.
        if (want <= 0) return;
        if (TankMagazine.stocked(level, faction, item) < want) out.add(key);
    }
}
