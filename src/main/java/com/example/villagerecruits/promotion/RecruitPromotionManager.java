/*
 * Promotes a recruit in a village group into a new recruit entity type, picked at random by tier.
 * The cost is paid either from the faction's money reserve or from its material and equipment
 * stocks. tryPromoteAndGet runs the gate checks, fixes the target type, and charges the cost while
 * holding VillageFactionManager.FACTION_LOCK. Only after payment does promote replace the entity:
 * it recycles or sells the old recruit's inventory for economy points, removes and discards the
 * old recruit, and spawns the new type near the village center in the same group. The chosen
 * target is stored in the recruit's persistent data, so repeated attempts aim at the same class.
 */
package com.example.villagerecruits.promotion;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.VillageEconomySpend;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.RecruitEntity;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

public class RecruitPromotionManager {

    /**
     * Shared generator used only for picking the promotion class; spawn placement in promote uses
     * the level's own random source instead.
     */
    private static final Random RNG = new Random();

    /**
     * Persistent-data key holding the namespaced id of the class a recruit is destined to become.
     */
    private static final String PROMOTION_TARGET_KEY = "VR_PromotionTarget";

    /**
     * Clamps into 1..3: 0 becomes 1, 5 becomes 3, 2 stays 2.
     */
    private static int validateTier(int tier) {
        if (tier < 1) return 1;
        if (tier > 3) return 3;
        return tier;
    }

    public static boolean tryPromote(AbstractRecruitEntity recruit, VillageFaction faction, int tier, StringBuilder log) {
        return tryPromoteAndGet(recruit, faction, tier, log) != null;
    }

    /**
     * Returns the new entity on success, or null on any blocked path; some blocks write a reason
     * to log, others return silently.
     */
    public static AbstractRecruitEntity tryPromoteAndGet(AbstractRecruitEntity recruit, VillageFaction faction, int tier, StringBuilder log) {
        // Other AbstractRecruitEntity subclasses are rejected without a log line.
        if (!(recruit instanceof RecruitEntity)) return null;

        // Clamping happens before the MAX_TIER check, so a requested tier 7 is tested as 3.
        tier = validateTier(tier);

        // Block promotion for any recruit that belongs to a PLAYER group (not village).
        if (recruit.getGroupUUID().isPresent()) {
            log.append("  Promotion blocked: the recruit belongs to a PLAYER group.\n");
            return null;
        }

        int maxTiers = VRConfig.COMMON.MAX_TIER.get();
        if (tier > maxTiers) {
            log.append("  Promotion blocked: tier ").append(tier).append(" > maxTier (").append(maxTiers).append(")\n");
            return null;
        }

        ServerLevel level = (ServerLevel) recruit.m_9236_();
        VillageFaction f = VillageFactionManager.getFaction(faction.id);
        if (f == null) return null;

        // The center nearest the recruit's position selects which village group is checked.
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, f, recruit.m_20183_());
        if (center == null) return null;

        var group = VillageNPCGroupManager.getOrCreate(level, faction.id, center);
        if (group == null || !group.members.contains(recruit.m_20148_())) {
            log.append("  Promotion blocked: recruit does not belong to the village group.\n");
            return null;
        }
        // Leader is not promoted automatically (protection).
        if (group.leader != null && group.leader.equals(recruit.m_20148_())) {
            return null;
        }

        // The target is resolved before pricing because the materials recipe depends on the chosen
        // class.
        EntityType<? extends AbstractRecruitEntity> chosenClass = getOrAssignPromotionTarget(recruit, tier);
        if (chosenClass == null) return null;

        // Cost: raw-materials mode vs money mode
        boolean materialsMode = VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get();
        int moneyCost;

        // The default branch cannot be reached after validateTier, but it keeps moneyCost
        // definitely assigned.
        switch (tier) {
            case 1 -> moneyCost = VRConfig.COMMON.PROMOTION_COST_TIER1.get();
            case 2 -> moneyCost = VRConfig.COMMON.PROMOTION_COST_TIER2.get();
            case 3 -> moneyCost = VRConfig.COMMON.PROMOTION_COST_TIER3.get();
            default -> moneyCost = VRConfig.COMMON.PROMOTION_COST_TIER1.get();
        }

        // Checking and spending inside one lock keeps other holders of FACTION_LOCK from spending
        // the same stock between the check and the deduction.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            if (materialsMode) {
                if (!spendPromotionRecipe(level, faction, chosenClass, log)) {
                    return null;
                }
            } else {
                if (!VillageEconomySpend.spend(level, faction, moneyCost)) {
                    log.append("  Promotion failed: insufficient funds (reserve).\n");
                    return null;
                }
            }
        }

        // Payment has already been taken at this point, and promote runs outside the lock.
        return promote(recruit, faction, chosenClass, log, moneyCost, tier);
    }

    private static boolean spendPromotionRecipe(ServerLevel level,
                                                VillageFaction faction,
                                                EntityType<? extends AbstractRecruitEntity> chosenClass,
                                                StringBuilder log) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(chosenClass);
        // A type with no registry key maps to "", which falls through to the default branch with
        // an all-zero recipe.
        String path = id != null ? id.m_135815_() : "";

        // Material recipe per target class; food amounts come from config.
        int wood = 0;
        int wool = 0;
        int iron = 0;
        int food = 0;
        // Only the id path is matched, so the namespace is ignored. Example: crossbowman costs 2
        // wood and 1 iron before scaling.
        switch (path) {
            case "recruit_shieldman" -> { wood = 5; iron = 1; }
            case "bowman" -> { wood = 1; wool = 1; }
            case "crossbowman" -> { wood = 2; iron = 1; }
            case "nomad" -> {
                wood = 1; wool = 1;
                food = VRConfig.COMMON.PROMOTION_FOOD_NOMAD.get();
            }
            case "horseman" -> {
                iron = 2;
                food = VRConfig.COMMON.PROMOTION_FOOD_HORSEMAN.get();
            }
            default -> {
                // Do nothing (no promotion recipe)
            }
        }

        // Special factions scale promotion costs.
        wood = com.example.villagerecruits.special.SpecialFactionManager.scaleCost(faction, wood);
        wool = com.example.villagerecruits.special.SpecialFactionManager.scaleCost(faction, wool);
        iron = com.example.villagerecruits.special.SpecialFactionManager.scaleCost(faction, iron);
        food = com.example.villagerecruits.special.SpecialFactionManager.scaleCost(faction, food);

        com.example.villagerecruits.economy.materials.FamilyBill b = new com.example.villagerecruits.economy.materials.FamilyBill();
        b.add(com.example.villagerecruits.economy.materials.ResourceFamily.WOOD, wood);
        b.add(com.example.villagerecruits.economy.materials.ResourceFamily.WOOL, wool);
        // All three stocks are checked before any is spent, so a shortfall in one leaves every
        // stock untouched.
        boolean ok = VillageMaterialStock.canAfford(faction, b)
                && VillageEquipmentStock.canAffordIgnoringFirearmReserve(faction, "iron_ingot", iron)
                && VillageEquipmentStock.canAfford(faction, "food_grain", food);
        if (!ok) {
            log.append("  Promotion failed: insufficient materials (wood/wool/iron ingot/food).\n");
            return false;
        }
        // Wood and wool come from the material stock, iron and food from the equipment stock. Iron
        // uses the variants that ignore the firearm reserve, matching the check above.
        VillageMaterialStock.spend(level, faction, b);
        VillageEquipmentStock.spendIgnoringFirearmReserve(level, faction, "iron_ingot", iron);
        VillageEquipmentStock.spend(level, faction, "food_grain", food);
        return true;
    }

    /**
     * Reuses the stored target when its id still resolves in the entity registry. Otherwise it
     * picks a fresh class by tier and stores it, so a different tier on a later attempt does not
     * change an already stored choice.
     */
    @SuppressWarnings("unchecked")
    private static EntityType<? extends AbstractRecruitEntity> getOrAssignPromotionTarget(AbstractRecruitEntity recruit, int tier) {
        var persist = recruit.getPersistentData();

        // If already decided, reuse it for consistency
        if (persist.m_128441_(PROMOTION_TARGET_KEY)) {
            ResourceLocation existing = ResourceLocation.m_135820_(persist.m_128461_(PROMOTION_TARGET_KEY));
            EntityType<?> t = existing != null ? ForgeRegistries.ENTITY_TYPES.getValue(existing) : null;
            if (t != null) return (EntityType<? extends AbstractRecruitEntity>) t;
        }

        // Otherwise pick using tier-based distribution and store it
        EntityType<? extends AbstractRecruitEntity> chosen = pickPromotionClass(tier);
        if (chosen != null) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(chosen);
            if (id != null) {
                // Stores the full namespaced id so the lookup above can resolve it exactly.
                persist.m_128359_(PROMOTION_TARGET_KEY, id.toString());
            }
        }
        return chosen;
    }

    // Distribution:
    // T1:  Shieldman 60% | Bowman 17.5% | Crossbowman 17.5% | Nomad 5%
    // T2+: Horseman 15%  | Shieldman 51% | Crossbowman 25.5% | Nomad 8.5%
    private static EntityType<? extends AbstractRecruitEntity> pickPromotionClass(int tier) {
        // One draw decides the class. At tier 1, r = 0.70 falls between 0.60 and 0.775 and gives
        // bowman. At tier 2 or 3, the same r falls between 0.66 and 0.915 and gives crossbowman.
        float r = RNG.nextFloat();

        ResourceLocation idPick;

        if (tier == 1) {
            if (r < 0.60f) {
                idPick = rl("recruit_shieldman");
            } else if (r < 0.775f) {
                idPick = rl("bowman");
            } else if (r < 0.95f) {
                idPick = rl("crossbowman");
            } else {
                idPick = rl("nomad");
            }
        } else { // tier 2 or 3 share the same distribution
            if (r < 0.15f) {
                idPick = rl("horseman");
            } else if (r < 0.66f) {
                idPick = rl("recruit_shieldman");
            } else if (r < 0.915f) {
                idPick = rl("crossbowman");
            } else {
                idPick = rl("nomad");
            }
        }

        // A pick missing from the registry returns null, and the caller then aborts before
        // charging any cost.
        var t = ForgeRegistries.ENTITY_TYPES.getValue(idPick);
        if (t == null) return null;
        @SuppressWarnings("unchecked")
        var cast = (EntityType<? extends AbstractRecruitEntity>) t;
        return cast;
    }

    /**
     * Builds ids in the "recruits" namespace, the same namespace the recipe and class names refer
     * to.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("recruits", path);
    }

    /**
     * Replaces old with a fresh entity of newClass. It refunds the old inventory as economy
     * points, swaps group membership, places the newcomer around the village center, adds the
     * melee item for ranged classes, and rolls for an elite. The cost and tier parameters do not
     * change the result here.
     */
    private static AbstractRecruitEntity promote(AbstractRecruitEntity old, VillageFaction f,
                                                  EntityType<? extends AbstractRecruitEntity> newClass, StringBuilder log, int cost, int tier) {
        // The pattern match both checks and binds the server level used for every world call
        // below.
        if (!(old.m_9236_() instanceof ServerLevel level)) return null;

        // Sell initial inventory BEFORE discarding the old entity, to safely refund EP
        int sold = sellInventory(level, f, old, log);
        // The refund is added under the same lock that guards spending.
        synchronized (VillageFactionManager.FACTION_LOCK) { f.economyPoints += sold; }
        VillageFactionSaveData.get(level).m_77762_();

        // The center is looked up again from the old entity's position so that removal and
        // re-adding target the same group.
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, f, old.m_20183_());
        if (center == null) return null;

        // Remove old
        VillageNPCGroupManager.removeMember(level, f.id, center, old.m_20148_());
        old.m_146870_();

        // Create new entity
        AbstractRecruitEntity newEntity = newClass.m_20615_(level);
        if (newEntity == null) return null;

        // Fires Forge's finalize-spawn event for the new entity with spawn type EVENT and no extra
        // spawn data.
        ForgeEventFactory.onFinalizeSpawn(newEntity, level, level.m_6436_(newEntity.m_20183_()), MobSpawnType.EVENT, null, null);
        // Looks up a public no-argument initSpawn by reflection; any failure, including the method
        // being absent, is ignored so spawning continues.
        try { newEntity.getClass().getMethod("initSpawn").invoke(newEntity); } catch (Exception ignored) {}

        // Random position around village (7-9 blocks)
        double angle = level.f_46441_.m_188500_() * 2 * Math.PI;
        double dist = 7 + level.f_46441_.m_188500_() * 2;
        double x = center.m_123341_() + 0.5 + Math.cos(angle) * dist;
        double z = center.m_123343_() + 0.5 + Math.sin(angle) * dist;
        // The entity is placed two blocks above the center's height, facing a random yaw.
        newEntity.m_7678_(x, center.m_123342_() + 2, z, level.f_46441_.m_188501_() * 360, 0);
        level.m_7967_(newEntity);

        // Add newEntity to the VR group
        var group = VillageNPCGroupManager.getOrCreate(level, f.id, center);
        group.members.add(newEntity.m_20148_());


        // Add Stone Sword for ranged promotions to maintain melee fighting capability
        String resultId = ForgeRegistries.ENTITY_TYPES.getKey(newClass).m_135815_();
        if (resultId.equals("bowman") || resultId.equals("nomad") || resultId.equals("crossbowman")) {
            boolean hasMelee = false;
            // Scans every slot so the item is added only when none is already present.
            for (int i = 0; i < newEntity.getInventory().m_6643_(); i++) {
                ItemStack s = newEntity.getInventory().m_8020_(i);
                if (s.m_41720_() == net.minecraft.world.item.Items.f_42425_) {
                    hasMelee = true;
                    break;
                }
            }
            if (!hasMelee) {
                newEntity.getInventory().m_19173_(new ItemStack(net.minecraft.world.item.Items.f_42425_));
                log.append("  + Added Stone Sword to inventory (ranged)\n");
            }
        }

        log.append("  + PROMOTED to ").append(ForgeRegistries.ENTITY_TYPES.getKey(newClass)).append("\n");
        // Chance to roll an elite on promotion.
        com.example.villagerecruits.technology.EliteOnPromotion.roll(level, f, newEntity, log);
        return newEntity;
    }

    // Approximate sell prices for initial weapons/armor
    private static final java.util.Map<Item, Integer> SELL_VALUES = new java.util.HashMap<>();
    static {
        // Economy points per item for the refund. Each slot counts once whatever its stack size,
        // and items not listed are worth 0.
        SELL_VALUES.put(Items.f_42428_, 2);
        SELL_VALUES.put(Items.f_42425_, 2);
        SELL_VALUES.put(Items.f_42386_, 4);
        SELL_VALUES.put(Items.f_42383_, 4);
        SELL_VALUES.put(Items.f_42391_, 8);
        SELL_VALUES.put(Items.f_42388_, 8);
        SELL_VALUES.put(Items.f_42407_, 2);
        SELL_VALUES.put(Items.f_42408_, 2);
        SELL_VALUES.put(Items.f_42462_, 2);
        SELL_VALUES.put(Items.f_42463_, 2);
        SELL_VALUES.put(Items.f_42468_, 4);
        SELL_VALUES.put(Items.f_42469_, 4);
        SELL_VALUES.put(Items.f_42470_, 4);
        SELL_VALUES.put(Items.f_42471_, 4);
        SELL_VALUES.put(Items.f_42472_, 8);
        SELL_VALUES.put(Items.f_42473_, 8);
        SELL_VALUES.put(Items.f_42474_, 8);
        SELL_VALUES.put(Items.f_42475_, 8);
        SELL_VALUES.put(Items.f_42406_, 1);
        SELL_VALUES.put(Items.f_42580_, 1);
        SELL_VALUES.put(Items.f_42576_, 1);
    }

    private static int sellInventory(ServerLevel level, VillageFaction f, AbstractRecruitEntity entity, StringBuilder log) {
        int totalEP = 0;
        for (int i = 0; i < entity.getInventory().m_6643_(); i++) {
            ItemStack s = entity.getInventory().m_8020_(i);
            // Empty slots are skipped and stay empty.
            if (s.m_41619_()) continue;

            // Try to recycle the item first; null = not recyclable, so it is sold below.
            String mettible = com.example.villagerecruits.economy.GearSalvage
                    .recycle(level, f, s);
            // A non-null result means GearSalvage took the stack, so no sell price is added for
            // it.
            if (mettible != null) {
                if (log != null) {
                    log.append("  + Recycled on promotion (").append(mettible).append(")\n");
                }
            } else {
                // Example: slots holding items mapped to 2 and 4 yield 6 points; an unmapped item
                // yields 0.
                int price = SELL_VALUES.getOrDefault(s.m_41720_(), 0);
                totalEP += price;
            }
            // Every processed slot is emptied, whether it was recycled or sold.
            entity.getInventory().m_6836_(i, ItemStack.f_41583_);
        }
        return totalEP;
    }
}
