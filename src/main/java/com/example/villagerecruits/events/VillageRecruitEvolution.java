package com.example.villagerecruits.events;

import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.economy.GearSalvage;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.promotion.RecruitPromotionManager;
import com.example.villagerecruits.util.RecruitEquip;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * How a village recruit grows into its role: the armory kit it should wear, its rank and elite
 * status. {@link #prepareForDeploy} kits a marcher out before an attack; {@link #diagnoseRecruit}
 * explains one recruit for the armory diagnosis.
 */
public final class VillageRecruitEvolution {

    private VillageRecruitEvolution() {}

    /**
     * Readies the recruit {@code id} to march for {@code faction}: a plain recruit the village can pay
     * a promotion for is promoted first, then every empty slot its rank's armory pins cover is filled
     * with the pinned item the village buys at its armory price. Returns the id of the recruit that
     * marches (the promoted one's, which replaced it), or null when it is not loaded and alive (it
     * cannot be equipped, so it stays home).
     */
    public static UUID prepareForDeploy(ServerLevel level, VillageFaction faction, UUID id) {
        if (level == null || faction == null || id == null) return null;
        Entity e = level.m_8791_(id);
        if (!(e instanceof AbstractRecruitEntity recruit) || !recruit.m_6084_()) return null;
        int bestTier = VillageEquipmentTiers.bestTierFor(faction);
        AbstractRecruitEntity promoted =
                RecruitPromotionManager.tryPromoteAndGet(recruit, faction, bestTier, new StringBuilder());
        if (promoted != null) recruit = promoted;
        for (ArmorySlot slot : ArmorySlot.values()) {
            if (!slot.appliesTo(recruit)) continue;
            // Worn gear stays; only gaps are filled.
            if (!recruit.m_6844_(slot.vanillaSlot()).m_41619_()) continue;
            ItemStack pinned = ArmoryAccess.pinnedItemFor(level, faction, recruit, slot, bestTier);
            if (pinned.m_41619_()) continue;
            // A piece the village cannot pay for is not handed out: the slot stays as it was.
            if (!ArmoryPricing.priceOf(level, ArmoryIds.idOf(pinned)).charge(level, faction)) continue;
            GearSalvage.markBought(pinned);
            RecruitEquip.equip(recruit, slot.vanillaSlot(), pinned);
        }
        return recruit.m_20148_();
    }

    /** A multi-line report on the recruit: faction, group, rank, kit and what it should wear. */
    public static String diagnoseRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        StringBuilder sb = new StringBuilder();
        CompoundTag pd = recruit.getPersistentData();
        sb.append("== ").append(recruit.m_7755_().getString()).append(" (")
                .append(recruit.m_20148_().toString(), 0, 8).append(") ==");
        String factionId = VillageFactionManager.getFactionOfRecruit(level, recruit);
        VillageFaction faction = factionId == null ? null : VillageFactionManager.getFaction(factionId);
        sb.append("\nFaction: ").append(factionId == null ? "none" : factionId);
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.getGroupForRecruit(level, recruit.m_20148_());
        if (group == null) {
            sb.append("\nGroup: none").append(VillageNPCGroupManager.isNonSoldierRecruit(recruit) ? " (not a soldier)" : "");
        } else {
            sb.append("\nGroup: ").append(group.groupID).append(", ").append(group.members.size()).append(" members")
                    .append(recruit.m_20148_().equals(group.leader) ? ", LEADER" : "");
        }
        TroopClass rank = TroopClass.of(level, recruit);
        sb.append("\nRank: ").append(rank.display).append(", kind: ").append(TroopKind.of(recruit).display)
                .append(EliteRecruitManager.isElite(recruit) ? ", ELITE" : "");
        if (pd.m_128441_("VR_PromotionTarget")) {
            sb.append("\nPromotion target: ").append(pd.m_128461_("VR_PromotionTarget"));
        }
        sb.append("\nHealth: ").append(Math.round(recruit.m_21223_())).append('/').append(Math.round(recruit.m_21233_()));
        int bestTier = faction == null ? 0 : VillageEquipmentTiers.bestTierFor(faction);
        if (faction != null) sb.append("\nFaction best tier: ").append(bestTier);
        for (ArmorySlot slot : ArmorySlot.values()) {
            if (!slot.appliesTo(recruit)) continue;
            ItemStack worn = recruit.m_6844_(slot.vanillaSlot());
            sb.append("\n  ").append(slot.label).append(": ").append(idOf(worn));
            if (faction != null) {
                ItemStack pinned = ArmoryAccess.pinnedItemFor(level, faction, recruit, slot, bestTier);
                if (pinned.m_41619_()) {
                    sb.append(" (no pin)");
                } else if (ArmoryAccess.alreadyWearingPin(recruit, slot, pinned)) {
                    sb.append(" (as pinned)");
                } else {
                    sb.append(" (should wear ").append(idOf(pinned)).append(')');
                }
            }
        }
        return sb.toString();
    }

    private static String idOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return "empty";
        var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? stack.m_41786_().getString() : key.toString();
    }
}
