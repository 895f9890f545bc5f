package com.example.villagerecruits.economy;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageProductionSaveData;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.production.MinableOres;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.ProductionYields;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.tanks.TankAmmoStock;
import com.example.villagerecruits.tanks.TankBridge;
import com.example.villagerecruits.tanks.TankFactoryCrew;
import com.example.villagerecruits.tanks.TankMagazine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageEconomySystem {

    private static int tickCounter = 0;
    private static boolean running = false; // reentry guard

    // Diagnostic logging disabled.
    private static final boolean DEBUG = false;

    // Ticks a site must have been unloaded before offline production is credited.
    public static final long OFFLINE_GRACE_TICKS = 2400L;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Each server tick fires both phases. Counting only END keeps tickCounter at one step per
        // tick.
        if(event.phase != TickEvent.Phase.END) return;

        // The counter advances even on a tick that the guard skips, so the stagger schedule stays
        // aligned to real ticks.
        tickCounter++;
        // Reentry guard.
        if (running) return;
        running = true;
        try {
        for(ServerLevel level : event.getServer().m_129785_()) {

            processEconomy(level);
        }
        } finally {
            // Cleared in finally so an exception in one level cannot leave the economy locked for
            // good.
            running = false;
        }
    }

    private static void processEconomy(ServerLevel level) {

        for(VillageFaction faction : VillageFactionManager.getAllFactions()) {

            List<BlockPos> centers =
                    VillageClaimIntegration.getCentersForFaction(level, faction.id);

            if(centers == null || centers.isEmpty()) continue;

            // Stagger per faction so economy ticks don't all fire in the same tick
            if (faction.economyOffset == -1) {
                // -1 marks an offset that has not been assigned yet. It is drawn once and then
                // kept.
                faction.economyOffset = level.f_46441_.m_188503_(3000);
            }
            // The offset must lie in 0..2999, or this faction would never match. With an offset of
            // 120, the faction is paid on ticks 120, 3120, 6120 and so on.
            if (tickCounter % 3000 != faction.economyOffset) continue;

            int totalWorkers = 0;
            double producedD = 0;

            int incomePerVillager = VRConfig.COMMON.VILLAGER_INCOME.get();
            // Population (workers) per center: a loaded center reconciles against the
            // live villagers and pays full income; an unloaded center grows offline and
            // pays at OFFLINE_INCOME_SCALE.
            double offlineScale = VRConfig.COMMON.OFFLINE_INCOME_SCALE.get();
            for (BlockPos center : centers) {
                if (center == null) continue;
                int pop;
                if (VillagePopulationLedger.isOnline(level, center)) {
                    pop = VillagePopulationLedger.reconcile(level, faction, center);
                    // For example, 10 live villagers at 5 income each add 50. An unloaded center
                    // with 4 villagers at an offline scale of 0.5 adds 10, giving 60 in total.
                    producedD += (double) pop * incomePerVillager; // live -> full income
                } else {
                    // OFFLINE: grow toward the target (offline-growth bonus), then credit
                    // the population at a reduced rate — so unloaded villagers keep
                    // producing, just less than loaded ones.
                    VillagePopulationLedger.growOffline(level, faction, center);
                    // Offline population is read after growth, so this cycle pays for the grown
                    // count.
                    pop = VillagePopulationLedger.population(level, faction, center);
                    producedD += (double) pop * incomePerVillager * offlineScale;
                }
                totalWorkers += pop;
            }

            faction.workers = totalWorkers;
            // Rounds only once, after every center has been summed, so fractional offline income
            // from several centers is not lost per center.
            int produced = (int) Math.round(producedD);

            // ===== SPLIT EACH CYCLE =====
            // The expansion (land-claim) and construction (building) pools each get
            // their configured fraction of the produced income; the treasury keeps
            // what is left after the expansion share.
            double expFraction  = VRConfig.COMMON.EXPANSION_INCOME_FRACTION.get();
            double constrFraction = VRConfig.COMMON.CONSTRUCTION_INCOME_FRACTION.get();
            int toExpansion  = (int) Math.round(produced * expFraction);
            int toConstruction = (int) Math.round(produced * constrFraction);
            // The construction share comes from the same total but is not taken out of the
            // treasury. With 60 produced, an expansion fraction of 0.25 and a construction
            // fraction of 0.1, expansion gets 15, the treasury 45 and construction 6.
            int toTreasury   = produced - toExpansion;
            if (toTreasury < 0) toTreasury = 0;   // guard against an expansion fraction > 1

            faction.economyPoints += toTreasury;
            faction.expansionPoints += toExpansion;
            faction.constructionPoints += toConstruction;

            // The caps are applied after crediting and clamp only from above.
            int maxMoney = VRConfig.COMMON.MAX_ECONOMY_POINTS.get();
            if(faction.economyPoints > maxMoney) faction.economyPoints = maxMoney;

            int maxExpansion = VRConfig.COMMON.MAX_EXPANSION_POINTS.get();
            if(faction.expansionPoints > maxExpansion) faction.expansionPoints = maxExpansion;

            int maxConstruction = VRConfig.COMMON.MAX_CONSTRUCTION_POINTS.get();
            if(faction.constructionPoints > maxConstruction) faction.constructionPoints = maxConstruction;

            // ===== OFFLINE RESOURCE PRODUCTION =====
            // Site-based: a site whose chunk and village center are both unloaded
            // credits a flat per-subtype yield once the grace period since it was
            // last loaded has passed. Loaded sites only refresh their record.
            if (VRConfig.COMMON.MATERIALS_ENABLED.get()) {
                creditOfflineProduction(level, faction);
            }

            // ===== EQUIPMENT CHAIN =====
            // Smelt ore into ingots (and run the workshop/kitchen), then make tank shells.
            if (VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get()) {
                smeltOres(level, faction);
                makeTankShells(level, faction);
            }

        }
    }

    /** Credits offline raw-material production for all of this faction's sites. */
    private static void creditOfflineProduction(ServerLevel level, VillageFaction faction) {
        creditOfflineProduction(level, faction, null);
    }

    /**
     * Credits offline production for this faction's sites under {@code onlyCenter}
     * (or all its sites when null). A loaded site (or one whose village center is
     * loaded) only refreshes its last-loaded tick; an unloaded one is credited once
     * the grace period has elapsed.
     */
    static void creditOfflineProduction(ServerLevel level, VillageFaction faction,
                                         BlockPos onlyCenter) {
        List<VillageProductionManager.Site> sites =
                VillageProductionManager.sitesOf(faction.id);
        if (sites.isEmpty()) return;
        long now = level.m_46467_();

        for (VillageProductionManager.Site s : sites) {
            // When filtering by center, a site with no center never matches.
            if (onlyCenter != null && (s.center == null || !s.center.equals(onlyCenter)))
                continue;
            // LOADED => online yield applies to the live workers; never offline. Refresh
            // the record too, so a site that loads never carries an old absence forward.
            if (VillageProductionManager.isSiteLoaded(level, s)
                    || VillageProductionManager.isVillageCenterLoaded(level, s)) {
                // Sites that are being credited never refresh lastLoadedTick. Once the grace
                // period has passed, such a site is credited on every economy cycle until it loads
                // again.
                s.lastLoadedTick = now;
                VillageProductionSaveData.get(level).m_77762_();
                continue;
            }
            // Not credited until at least one full grace period has elapsed since the
            // site was last known loaded.
            if (now - s.lastLoadedTick < OFFLINE_GRACE_TICKS)
                continue;

            // Per-cycle yield from the VRConfig OFFLINE_* values.
            switch (s.subtype) {
                case MINE -> {
                    VillageMaterialStock.add(level, faction, ResourceFamily.STONE,
                            VRConfig.COMMON.OFFLINE_STONE_PER_CYCLE.get());
                    VillageMaterialStock.add(level, faction, ResourceFamily.SAND,
                            VRConfig.COMMON.OFFLINE_SAND_PER_CYCLE.get());
                    // the offline mine pulls ore too, feeding the equipment chain unloaded.
                    creditOfflineOres(level, faction);
                }
                case LUMBER -> VillageMaterialStock.add(level, faction, ResourceFamily.WOOD,
                        VRConfig.COMMON.OFFLINE_WOOD_PER_CYCLE.get());
                case WOOL -> {
                    VillageMaterialStock.add(level, faction, ResourceFamily.WOOL,
                            VRConfig.COMMON.OFFLINE_WOOL_PER_CYCLE.get());
                    // An unloaded pasture stocks meat too.
                    VillageEquipmentStock.add(level, faction, "food_meat",
                            VRConfig.COMMON.OFFLINE_MEAT_PER_CYCLE.get());
                }
                case FARM -> VillageEquipmentStock.add(level, faction, "food_grain",
                        VRConfig.COMMON.OFFLINE_FOOD_GRAIN_PER_CYCLE.get());
                case COW -> {
                    VillageEquipmentStock.add(level, faction, "leather",
                            VRConfig.COMMON.OFFLINE_LEATHER_PER_CYCLE.get());
                    // red meat joins the food chain.
                    VillageEquipmentStock.add(level, faction, "food_meat",
                            VRConfig.COMMON.OFFLINE_MEAT_PER_CYCLE.get());
                }
                default -> {} // no raw resource yield
            }
        }
    }

    // ===== EQUIPMENT: ORES -> INGOTS (uses coal) =====

    /**
     * Smelts ores into ingots, consuming coal, then runs the workshop and the
     * kitchen. Needs at least one FORGE site to run.
     */
    static void smeltOres(ServerLevel level, VillageFaction faction) {
        // Without a FORGE site, neither the charcoal kiln, the workshop nor the kitchen runs, even
        // when a KITCHEN site exists.
        if (!VillageProductionManager.hasSiteOfSubtype(faction.id, ProductionSubtype.FORGE)) return;

        // Coal first: burn WOOD for charcoal when coal is short.
        burnCharcoal(level, faction);

        // Vanilla metals, each at its own per-cycle rate (boosted by worker presence).
        double bonus = workerBonus(level, faction, ProductionSubtype.FORGE);
        smeltOne(level, faction, "minecraft:raw_iron",   "iron_ingot",   scaled(VRConfig.COMMON.SMELT_IRON_PER_CYCLE.get(), bonus));
        smeltOne(level, faction, "minecraft:raw_copper", "copper_ingot", scaled(VRConfig.COMMON.SMELT_COPPER_PER_CYCLE.get(), bonus));
        smeltOne(level, faction, "minecraft:raw_gold",   "gold_ingot",   scaled(VRConfig.COMMON.SMELT_GOLD_PER_CYCLE.get(), bonus));

        // Any other stocked item whose game recipe yields a metal product smelts too.
        smeltModdedOres(level, faction, scaled(VRConfig.COMMON.SMELT_MODDED_PER_CYCLE.get(), bonus));
        VillageWorkshop.run(level, faction, scaled(VRConfig.COMMON.ALLOY_PER_CYCLE.get(), bonus));

        // Cooking needs its own KITCHEN site (checked inside).
        cookFood(level, faction);
    }

    /** Vanilla raw ores smelted by the explicit pass in smeltOres. */
    private static final Set<String> VANILLA_SMELTED = Set.of(
            "minecraft:raw_iron", "minecraft:raw_copper", "minecraft:raw_gold");

    // item key -> the smelted counter key, or null = unsmeltable.
    private static final Map<String, String> SMELT_RESULT_CACHE =
            new HashMap<String, String>();
    // Recipe-manager instance the cache is valid for.
    private static Object smeltCacheSource;
    // Raw food portions needed on hand per cooked batch.
    private static final int RAW_PER_BATCH = 4;
    // Food portions added per cooked batch.
    private static final int COOKED_BONUS_PER_BATCH = 2;

    /** Smelts every non-vanilla namespaced item the faction stocks that has a
     *  metal smelt result. */
    private static void smeltModdedOres(ServerLevel level, VillageFaction faction,
                                        int perCycle) {
        if (perCycle <= 0) return;
        // Iterates a snapshot of the keys, so counters added during smelting cannot upset the
        // loop.
        for (String key : new ArrayList<>(faction.oreCounts.keySet())) {
            // Skipping these here keeps the raw vanilla ores from being smelted twice in one
            // cycle.
            if (VANILLA_SMELTED.contains(key)) continue; // the explicit pass above owns these
            if (faction.oreCounts.getOrDefault(key, 0) <= 0) continue;
            // Keys without a namespace, such as "food_meat" or ingot counters, are not item ids
            // and are skipped.
            if (key.indexOf(':') < 0) continue;
            String ingotKey = smeltResultKey(level, key);
            if (ingotKey == null) continue;
            smeltOne(level, faction, key, ingotKey, perCycle);
        }
    }

    /**
     * The counter key an item produces when smelted, found through the game's
     * recipe manager: SMELTING first, then BLASTING, then any single-input
     * non-crafting recipe. Returns null when the result is not a metal product.
     * Cached per recipe-manager instance.
     */
    public static String smeltResultKey(ServerLevel level, String oreKey) {
        Object recipes = level.m_7465_();
        // The cache is compared by identity with the current recipe-manager instance. A new
        // instance wipes every cached result, including cached nulls.
        if (recipes != smeltCacheSource) {
            SMELT_RESULT_CACHE.clear();
            smeltCacheSource = recipes;
        }
        // Uses containsKey so that a cached null (unsmeltable) is not looked up again.
        if (SMELT_RESULT_CACHE.containsKey(oreKey)) {
            return SMELT_RESULT_CACHE.get(oreKey);
        }
        String result = resolveSmeltResult(level, oreKey);
        SMELT_RESULT_CACHE.put(oreKey, result);
        return result;
    }

    private static String resolveSmeltResult(ServerLevel level, String oreKey) {
        ResourceLocation rl =
                ResourceLocation.m_135820_(oreKey);
        if (rl == null) return null;
        Item ore =
                ForgeRegistries.ITEMS.getValue(rl);
        if (ore == null || ore == Items.f_41852_) return null;
        SimpleContainer input =
                new SimpleContainer(new ItemStack(ore));
        ItemStack out = cookResult(level,
                RecipeType.f_44108_, input);
        if (out == null) out = cookResult(level,
                RecipeType.f_44109_, input);
        if (out == null) {
            // No cooking recipe: look for a single-input machine recipe instead.
            out = machineResult(level, ore);
        }
        // An output equal to the input item is rejected, so an item never smelts into itself.
        if (out == null || out.m_41619_() || out.m_41720_() == ore) return null;
        // Only a metal product counts as a smelt result.
        if (!MinableOres.isMetalProduct(out.m_41720_())) return null;
        return ProductionYields
                .counterKeyFor(out.m_41720_());
    }

    private static <T extends Recipe<Container>>
            ItemStack cookResult(ServerLevel level,
            RecipeType<T> type,
            Container input) {
        return level.m_7465_().m_44015_(type, input, level)
                .map(r -> r.m_8043_(level.m_9598_()))
                .orElse(null);
    }

    /** A single-input, non-special, non-crafting recipe that accepts this ore and
     *  outputs something other than the ore itself. The metal check is done by
     *  the caller. */
    private static ItemStack machineResult(ServerLevel level,
                                                                    Item ore) {
        ItemStack probe = new ItemStack(ore);
        for (Recipe<?> recipe
                : level.m_7465_().m_44051_()) {
            try {
                // These recipes are skipped along with crafting recipes. Only recipes with exactly
                // one non-empty ingredient are considered. The first match in the recipe manager's
                // order wins.
                if (recipe.m_5598_()) continue;
                // Crafting recipes are skipped.
                if (recipe.m_6671_()
                        == RecipeType.f_44107_) continue;
                List<Ingredient> ins =
                        recipe.m_7527_();
                if (ins == null || ins.size() != 1) continue;
                Ingredient in = ins.get(0);
                // An empty ingredient must not count as a match.
                if (in == null || in.m_43947_() || !in.test(probe)) continue;
                ItemStack out = recipe.m_8043_(level.m_9598_());
                if (out == null || out.m_41619_() || out.m_41720_() == ore) continue;
                return out;
            } catch (Throwable ignored) { } // a foreign recipe must not kill the smelt
        }
        return null;
    }

    /** Produces tank shells at a TANK_FACTORY site while tanks are enabled, the
     *  tank mod bridge is available, the magazine has room and the factory crew
     *  gives a positive efficiency. */
    static void makeTankShells(ServerLevel level, VillageFaction faction) {
        if (!VRConfig.COMMON.TANKS_ENABLED.get()) return;
        if (!TankBridge.available()) return;
        if (!VillageProductionManager.hasSiteOfSubtype(
                faction.id, ProductionSubtype.TANK_FACTORY)) return;
        // Hard ceiling: once the magazine holds TANK_AMMO_CAP, production stops.
        int tankCap = VRConfig.COMMON.TANK_AMMO_CAP.get();
        // A TANK_AMMO_CAP of zero or less leaves only the magazine's room as the limit.
        if (tankCap > 0
                && TankMagazine.count(level, faction) >= tankCap) return;
        if (TankMagazine.roomFor(level, faction) <= 0) return;
        // The crew gates production: zero efficiency produces nothing.
        double eff = TankFactoryCrew
                .efficiencyFor(faction.id,
                        TankFactoryCrew.serviceClock(level));
        if (eff <= 0.0) return;
        // Fractional batches are rounded up at random in proportion to the remainder.
        double bonus = workerBonus(level, faction, ProductionSubtype.TANK_FACTORY);
        // With a presence bonus of 1.5 and efficiency 0.7, want is round(1.5) = 2 times 0.7, which
        // is 1.4. That gives 1 batch, plus a second batch 40% of the time.
        double want = Math.max(1, scaled(1, bonus)) * eff;
        int batches = (int) Math.floor(want);
        if (level.f_46441_.m_188500_() < want - batches) batches++;
        if (batches <= 0) return;
        TankAmmoStock.produce(level, faction, batches);
    }

    /** Charcoal kiln: while coal is below the configured threshold, burns wood above
     *  the wood reserve into coal, which lands after the kiln's cycle count. */
    private static void burnCharcoal(ServerLevel level, VillageFaction faction) {
        if (!VRConfig.COMMON.CHARCOAL_ENABLED.get()) return;
        // A loaded kiln finishes its batch first; fresh batches wait until then.
        if (faction.charcoalPending > 0) {
            // The countdown runs once per smelt call. With KILN_CYCLES 2, the coal lands on the
            // second call after the burn. The delivery call returns without starting a new batch.
            if (--faction.charcoalReadyIn > 0) return;
            VillageEquipmentStock.add(level, faction, "minecraft:coal", faction.charcoalPending);
            faction.charcoalPending = 0;
            faction.charcoalReadyIn = 0;
            return;
        }
        int coal = faction.oreCounts.getOrDefault("minecraft:coal", 0);
        if (coal >= VRConfig.COMMON.CHARCOAL_COAL_BELOW.get()) return;
        int woodPer = Math.max(1, VRConfig.COMMON.CHARCOAL_WOOD_PER_COAL.get());
        int floor = VRConfig.COMMON.CHARCOAL_MIN_WOOD.get();
        int wood = VillageMaterialStock.spendable(faction, ResourceFamily.WOOD);
        // Only wood above the CHARCOAL_MIN_WOOD reserve is burned. With 50 wood, a reserve of 20
        // and 4 wood per coal, up to 7 coal can be made.
        int burnable = (wood - floor) / woodPer;
        if (burnable <= 0) return;
        int want = Math.min(VRConfig.COMMON.CHARCOAL_PER_CYCLE.get(), burnable);
        // Don't overshoot the coal threshold.
        want = Math.min(want, VRConfig.COMMON.CHARCOAL_COAL_BELOW.get() - coal);
        if (want <= 0) return;
        FamilyBill bill = new FamilyBill();
        bill.add(ResourceFamily.WOOD, want * woodPer);
        // If the spend fails, nothing is queued and no wood is lost.
        if (!VillageMaterialStock.spend(level, faction, bill)) return;
        faction.charcoalPending = want;
        faction.charcoalReadyIn = Math.max(1, VRConfig.COMMON.CHARCOAL_KILN_CYCLES.get());
    }

    /** x bonus while a LIVE worker sits at one of this faction's sites of this
     *  subtype, else 1.0. */
    private static double workerBonus(ServerLevel level, VillageFaction faction, ProductionSubtype sub) {
        double bonus = VRConfig.COMMON.WORKER_PRESENCE_BONUS.get();
        // A configured bonus at or below 1 turns the check off, so it can never reduce a yield.
        if (bonus <= 1.0) return 1.0;
        return VillageProductionManager.hasLiveWorkerOfSubtype(level, faction.id, sub)
                ? bonus : 1.0;
    }

    /** Applies the presence bonus to a per-cycle yield; a bonus can only raise it. */
    private static int scaled(int perCycle, double bonus) {
        // Never returns less than perCycle. A rate of 3 with a bonus of 1.2 gives round(3.6) = 4.
        // A rate of 1 with a bonus of 1.4 stays at 1.
        return bonus <= 1.0 ? perCycle : (int) Math.max(perCycle, Math.round(perCycle * bonus));
    }

    /** The KITCHEN: runs only where the faction has a KITCHEN site. Each batch costs
     *  one coal and needs RAW_PER_BATCH portions of the more plentiful raw food on
     *  hand; it adds COOKED_BONUS_PER_BATCH portions to that stock. Up to
     *  COOK_FOOD_PER_CYCLE batches per cycle. */
    private static void cookFood(ServerLevel level, VillageFaction faction) {
        if (!VillageProductionManager.hasSiteOfSubtype(
                faction.id, ProductionSubtype.KITCHEN)) return;
        int perCycle = scaled(VRConfig.COMMON.COOK_FOOD_PER_CYCLE.get(),
                workerBonus(level, faction, ProductionSubtype.KITCHEN));
        if (perCycle <= 0) return;
        int coal = faction.oreCounts.getOrDefault("minecraft:coal", 0);
        // Cook the raw stock that is most plentiful.
        int meat  = faction.oreCounts.getOrDefault("food_meat", 0);
        int grain = faction.oreCounts.getOrDefault("food_grain", 0);
        // Meat wins a tie.
        String key = meat >= grain ? "food_meat" : "food_grain";
        int raw = Math.max(meat, grain);
        // Each batch needs one coal and RAW_PER_BATCH raw portions on hand. The raw stock only
        // gates the batch and is not spent. With 10 meat, 5 coal and a rate of 3, it cooks 2
        // batches and adds 4 meat.
        int batches = Math.min(perCycle, Math.min(coal, raw / Math.max(1, RAW_PER_BATCH)));
        if (batches <= 0) return;
        VillageEquipmentStock.spend(level, faction, "minecraft:coal", batches);
        VillageEquipmentStock.add(level, faction, key, batches * COOKED_BONUS_PER_BATCH);
    }

    private static void smeltOne(ServerLevel level, VillageFaction faction, String oreId,
            String ingotKey, int perCycle) {
        if (perCycle <= 0) return;
        int ore = faction.oreCounts.getOrDefault(oreId, 0);
        int coal = faction.oreCounts.getOrDefault("minecraft:coal", 0);
        int perCoal = Math.max(1, VRConfig.COMMON.SMELTS_PER_COAL.get());
        // Smelts the smallest of the per-cycle rate, the ore on hand and what the coal can fire.
        // With a rate of 8, 20 ore, 2 coal and 3 smelts per coal, 6 ore become 6 ingots.
        int amount = Math.min(perCycle, Math.min(ore, coal * perCoal));
        if (amount <= 0) return;

        // Rounds the coal cost up, so a partly used coal still counts as one. With amount 7 and
        // SMELTS_PER_COAL 3 this spends 3 coal.
        int coalCost = (amount + perCoal - 1) / perCoal;
        VillageEquipmentStock.spend(level, faction, oreId, amount);
        VillageEquipmentStock.spend(level, faction, "minecraft:coal", coalCost);
        VillageEquipmentStock.add(level, faction, ingotKey, amount);
    }

    /**
     * Ore brought back by an unloaded mine each cycle, scaled by OFFLINE_ORE_SCALE:
     * fixed amounts of coal, iron, copper and redstone, with chance-based gold,
     * lapis and diamond.
     */
    private static void creditOfflineOres(ServerLevel level, VillageFaction faction) {
        double scale = VRConfig.COMMON.OFFLINE_ORE_SCALE.get();
        if (scale <= 0.0) return;
        // At a scale of 1.0 this gives 3 coal, 2 iron, 2 copper and 2 redstone. At a scale of 0.2,
        // round(0.6) gives 1 coal but round(0.4) gives no iron.
        addOre(level, faction, "minecraft:coal", (int) Math.round(3.0 * scale));
        addOre(level, faction, "minecraft:raw_iron", (int) Math.round(2.0 * scale));
        addOre(level, faction, "minecraft:raw_copper", (int) Math.round(2.0 * scale));
        // The chance grows with scale. At a scale of 0.2, gold comes 6% of the time. At a scale of
        // 10, the diamond chance reaches 1 and one always lands.
        if (level.f_46441_.m_188500_() < 0.3 * scale)
            addOre(level, faction, "minecraft:raw_gold", 1);
        addOre(level, faction, "minecraft:redstone", (int) Math.round(2.0 * scale));
        if (level.f_46441_.m_188500_() < 0.5 * scale)
            addOre(level, faction, "minecraft:lapis_lazuli", 1);
        if (level.f_46441_.m_188500_() < 0.1 * scale)
            addOre(level, faction, "minecraft:diamond", 1);
    }

    private static void addOre(ServerLevel level, VillageFaction faction, String itemId, int amount) {
        // Amounts that round to zero are dropped rather than passed on.
        if (amount > 0) VillageEquipmentStock.add(level, faction, itemId, amount);
    }

    /**
     * Credits villager income for ONE center's population — the per-village
     * counterpart of the whole-faction credit in processEconomy.
     */
    static void creditVillagerIncomeForCenter(ServerLevel level, VillageFaction faction,
                                               BlockPos center) {
        // Reads the stored population as is. Unlike the whole-faction pass, it neither reconciles
        // nor grows it first.
        int workers = VillagePopulationLedger.population(level, faction, center);
        int incomePerVillager = VRConfig.COMMON.VILLAGER_INCOME.get();
        // Loaded -> full income. Unloaded -> reduced, same rule as the whole-faction credit.
        double scale = VillagePopulationLedger.isOnline(level, center)
                ? 1.0 : VRConfig.COMMON.OFFLINE_INCOME_SCALE.get();
        int produced = (int) Math.round(workers * (double) incomePerVillager * scale);

        double expFraction  = VRConfig.COMMON.EXPANSION_INCOME_FRACTION.get();
        double constrFraction = VRConfig.COMMON.CONSTRUCTION_INCOME_FRACTION.get();
        int toExpansion    = (int) Math.round(produced * expFraction);
        int toConstruction = (int) Math.round(produced * constrFraction);
        // Same split as the whole-faction pass, with the construction share again added on top of
        // the treasury.
        int toTreasury     = Math.max(0, produced - toExpansion);

        faction.economyPoints = Math.min(faction.economyPoints + toTreasury,
                ((Number) VRConfig.COMMON.MAX_ECONOMY_POINTS.get()).intValue());
        faction.expansionPoints = Math.min(faction.expansionPoints + toExpansion,
                ((Number) VRConfig.COMMON.MAX_EXPANSION_POINTS.get()).intValue());
        faction.constructionPoints = Math.min(faction.constructionPoints + toConstruction,
                ((Number) VRConfig.COMMON.MAX_CONSTRUCTION_POINTS.get()).intValue());
    }
}
