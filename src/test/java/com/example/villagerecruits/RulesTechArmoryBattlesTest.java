/*
 * Pins the rules of research, the armory and battles, mostly on detached VillageFaction objects
 * built by faction, which stocks the same amount of every resource family. Some calls take null in
 * place of a level; pricing, auto-research, troop typing and battle gating use the shared server
 * level from Host. Global stores (config values, the recipe manager, the pricing cache and
 * BattleData) are saved first and restored in finally blocks, so each test leaves them as it found
 * them.
 */
package com.example.villagerecruits;

import static com.example.villagerecruits.technology.TechManager.StartResult.*;
import static com.example.villagerecruits.technology.Technology.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.armory.*;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.battles.*;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.technology.*;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.*;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Rules of research (costs, slots, offers, starters, AI picks), the armory (pricing, keys, kinds) and battle gating. */
class RulesTechArmoryBattlesTest {

    /**
     * Short alias for the common config, used both to read defaults and to change values for a
     * test.
     */
    static final VRConfig.Common C = VRConfig.COMMON;

    static ServerLevel level() {
        return Host.get().server.m_129783_();
    }

    /** A detached faction with {@code mat} units of every family. */
    static VillageFaction faction(String id, int mat) {
        // The faction is not registered anywhere, so nothing has to be removed afterwards.
        VillageFaction f = new VillageFaction(id);
        for (ResourceFamily r : ResourceFamily.values()) f.materials.put(r, mat);
        return f;
    }

    @Test
    void theNextLevelIsPricedOneAboveTheCurrentAndNeedsItsIngots() {
        Host.get(); // defaults: growth 1.5, multipliers 1
        // Consistent with a level-1 cost of 600 growing by 1.5 per level: 600 × 1.5 × 1.5 = 1350.
        assertEquals(1350, TechCosts.researchPoints(MILITIA, 3));
        VillageFaction f = faction("rt_costs", 1000);
        f.techLevels.put(SHIELD_BREAKING, 1);
        // At level 1 the price is for level 2, one above the current.
        var p = TechCosts.nextLevelPrice(f, SHIELD_BREAKING);
        assertEquals(List.of(180, 12, 825), List.of(p.materials().get(ResourceFamily.WOOD), p.ingots(), p.research()));
        // Ingots are counted under INGOT_KEY in oreCounts; 11 of the 12 needed leaves a shortfall
        // of one iron_ingot.
        f.oreCounts.put(TechCosts.INGOT_KEY, 11);
        assertFalse(TechCosts.canAfford(f, SHIELD_BREAKING));
        assertEquals(Map.of("iron_ingot", 1), TechCosts.shortfall(f, SHIELD_BREAKING));
        f.oreCounts.put(TechCosts.INGOT_KEY, 12);
        assertTrue(TechCosts.canAfford(f, SHIELD_BREAKING));
    }

    @Test
    void levelsClampProgressCapsAndSlotsOpenUpToTheAllowedCount() {
        VillageFaction f = faction("rt_state", 0);
        // Setting level 9 clamps to the maximum, and adding a level at the cap still returns 3.
        TechState.setLevel(null, f, MILITIA, 9);
        assertEquals(3, TechState.addLevel(null, f, MILITIA));
        f.techLevels.clear();
        TechState.beginResearch(null, f, MILITIA, 0);
        // Progress stops at the cap: 599 + 50 ends at 600, and 599 alone is not complete.
        TechState.addProgress(null, f, 599, 0);
        assertFalse(TechState.isComplete(f, 0));
        TechState.addProgress(null, f, 50, 0);
        assertEquals(600, TechState.progress(f, 0));
        // The negative entry is not subtracted: 19 villagers gives one slot with one villager to
        // go, and 20 opens the second slot.
        f.centerVillagerLedger.putAll(Map.of(1L, 19, 2L, -5));
        assertEquals(List.of(1, 1), List.of(TechManager.researchSlots(f), TechManager.villagersToSecondSlot(f)));
        f.centerVillagerLedger.put(1L, 20);
        assertEquals(2, TechManager.researchSlots(f));
    }

    @Test
    void onlyNodesLeadingToWiredOnesAreOfferedAndStartsSayWhyNot() {
        Host.get(); // no firearm, tank or musket mod
        // With no extra mods, a node is offered only if it leads to something that works.
        assertTrue(TechAccess.isOffered(MILITIA));          // leads to Special Forces
        assertFalse(TechAccess.isOffered(GUNS));            // everything past it needs a mod
        VillageFaction f = faction("rt_access", 5000);
        f.techLevels.put(MILITIA, 3);
        ServerLevel l = level();
        // Level 3 is MAXED, NAVY_SEALS lacks its prerequisite, and MUSHROOM_FARMING is disabled.
        assertEquals(List.of(MAXED, MISSING_PREREQ, DISABLED), List.of(TechManager.startResearch(l, f, MILITIA),
                TechManager.startResearch(l, f, NAVY_SEALS), TechManager.startResearch(l, f, MUSHROOM_FARMING)));
        // With a research under way, starting it again gives ALREADY_RUNNING and starting another
        // gives BUSY.
        TechState.beginResearch(null, f, CAPACITY, 0);
        assertEquals(List.of(ALREADY_RUNNING, BUSY),
                List.of(TechManager.startResearch(l, f, CAPACITY), TechManager.startResearch(l, f, NEUTRAL_MOBS)));
        // A tech disabled by the owner has effective level 0 although 3 is still stored.
        TechState.setDisabledByOwner(null, f, MILITIA, true);
        assertEquals(0, TechAccess.effectiveLevel(f, MILITIA));
        var before = C.TECH_DISABLED_LIST.get();
        try {
            // Admin-disabled entries are trimmed and compared ignoring case; the cache is
            // invalidated after the old list is restored.
            C.TECH_DISABLED_LIST.set(List.of(" Capacity "));
            f.techLevels.put(CAPACITY, 1);
            assertEquals(0, TechAccess.effectiveLevel(f, CAPACITY));
            assertEquals(DISABLED, TechManager.startResearch(l, f, CAPACITY));
        } finally {
            C.TECH_DISABLED_LIST.set(before);
            TechAccess.invalidateAdminCache();
        }
    }

    @Test
    void theStarterIsOnePickOfAWiredTierOneNode() {
        Host.get();
        // The pool holds only tier-one nodes that work, in this order.
        assertEquals(List.of(SHIELD_BREAKING, CAPACITY, HORSES, NEUTRAL_MOBS), StarterTech.pool());
        VillageFaction f = faction("rt_starter", 0);
        // MILITIA is tier one but not wired, so it cannot be the starter.
        assertFalse(StarterTech.pick(null, f, MILITIA));    // tier 1 but not wired
        f.techLevels.put(CAPACITY, 2);
        // Picking keeps the existing level 2 rather than resetting it.
        assertTrue(StarterTech.pick(null, f, CAPACITY));
        assertEquals(2, TechState.level(f, CAPACITY));       // never lowered
        // A faction that already has its starter is refused a second pick.
        assertFalse(StarterTech.pick(null, f, HORSES));
        assertEquals(NEUTRAL_MOBS, StarterTech.aiChoice(new VillageFaction("rt_ai_1"))); // roll 6 of weights 2,2,2,1
    }

    @Test
    void theVillageResearchesTheAffordableLeadOfItsBranch() {
        VillageFaction f = faction("rt_auto", 400); // under 85% of the 512 cap, no iron
        f.centerVillagerLedger.put(1L, 10);          // few soldiers: military
        assertEquals(MILITIA, VillageAutoResearch.choose(level(), f)); // Shield Break needs ingots
        f.centerVillagerLedger.put(1L, 0);           // soldiers >= villagers: frontier
        assertEquals(NEUTRAL_MOBS, VillageAutoResearch.choose(level(), f));
        f.centerVillagerLedger.put(1L, 40);
        for (int i = 0; i < 20; i++) f.recruits.add(UUID.randomUUID());
        assertEquals(CARROT_FARMING, VillageAutoResearch.choose(level(), f)); // 40 villagers: agriculture
        // With no materials nothing is affordable, so no choice is made.
        assertNull(VillageAutoResearch.choose(level(), faction("rt_poor", 0)));
    }

    /** {@code count} of {@code out} from (item, n) pairs. */
    static Recipe<Container> recipe(String out, int count, Object... in) {
        // Each (item, n) pair adds n single-item slots, so ("oak_planks", 7) gives seven slots;
        // the recipe never matches and has no type, so only its result and ingredients matter to
        // pricing.
        List<Ingredient> slots = new ArrayList<>();
        for (int i = 0; i < in.length; i += 2) {
            for (int n = 0; n < (Integer) in[i + 1]; n++) slots.add(Ingredient.m_43927_(stack(in[i], 1)));
        }
        return new Recipe<>() {
            public boolean m_5818_(Container c, Level l) { return false; }
            public ItemStack m_8043_(RegistryAccess r) { return stack(out, count); }
            public List<Ingredient> m_7527_() { return slots; }
            public RecipeType<?> m_6671_() { return null; }
        };
    }

    static ItemStack stack(Object id, int n) {
        // Ids are given without a namespace and always resolved under minecraft:.
        return new ItemStack(ArmoryIds.item("minecraft:" + id), n);
    }

    static ItemPrice price(String id) {
        return ArmoryPricing.priceOf(level(), "minecraft:" + id);
    }

    @Test
    void armoryPricesFollowTheSourcesTheConfigAndTheLightestRecipe() {
        // The recipe list and the config values are copied first so the finally block can put them
        // back.
        var rm = level().m_7654_().m_129894_();
        List<Recipe<?>> recipes = new ArrayList<>(rm.m_44051_());
        var drops = C.ARMORY_MOB_DROPS.get();
        var conv = C.ARMORY_CONVERSIONS.get();
        boolean on = C.ARMORY_PIN_COST.get();
        try {
            C.ARMORY_PIN_COST.set(true);
            C.ARMORY_MOB_DROPS.set(List.of("minecraft:spectral_arrow=skeletons,3", "minecraft:dried_kelp=boss:the Kraken"));
            C.ARMORY_CONVERSIONS.set(List.of("minecraft:chainmail_helmet=minecraft:raw_copper:2/6"));
            // Two shield recipes compete, and the one costing six planks and one ingot is judged
            // lighter than the one costing a diamond.
            rm.m_44024_(List.of(recipe("ladder", 3, "oak_planks", 7), recipe("shield", 1, "diamond", 1),
                    recipe("shield", 1, "oak_planks", 6, "iron_ingot", 1)));
            // The pricing cache is cleared after recipes and config change, so prices are computed
            // from the new inputs.
            ArmoryPricing.clear();
            assertEquals(Map.of("WOOD", 3), price("ladder").materials());                 // 7/3 rounded up
            assertEquals(Map.of("WOOD", 6, "iron_ingot", 1), price("shield").materials()); // lighter than a diamond
            assertEquals(Map.of("minecraft:raw_copper", 3), price("chainmail_helmet").materials()); // 6 per 2
            assertEquals(6, price("spectral_arrow").money());                              // 2 per unit x 3
            assertTrue(price("dried_kelp").refusal().contains("from the Kraken"));
        } finally {
            rm.m_44024_(recipes);
            C.ARMORY_PIN_COST.set(on);
            C.ARMORY_MOB_DROPS.set(drops);
            C.ARMORY_CONVERSIONS.set(conv);
            ArmoryPricing.clear();
        }
    }

    @Test
    void gearKeysLoadoutsAndTroopKindsKeepTheirMeaning() {
        GearKey key = new GearKey(TroopClass.ELITE, TroopKind.CROSSBOW, 2);
        // Encoding and decoding give back an equal key; tier 4, a missing part or an unknown class
        // decode to null.
        assertEquals(key, GearKey.decode(key.encode()));
        for (String bad : new String[]{"SOLDIER|MELEE|4", "SOLDIER|MELEE", "KING|MELEE|1"}) assertNull(GearKey.decode(bad));
        Loadout auto = new Loadout();
        // An automatic loadout gives a commander the full tier 3 and a soldier one tier less,
        // while tier 0 stays 0.
        assertEquals(List.of(3, 2, 0), List.of(auto.effectiveTier(TroopClass.COMMANDER, 3),
                auto.effectiveTier(TroopClass.SOLDIER, 3), auto.effectiveTier(TroopClass.SOLDIER, 0)));
        Loadout capped = new Loadout(WeaponChoice.AXE, 0, Loadout.ShieldRule.NEVER, Loadout.EnchantPref.DEFENSE);
        assertEquals(capped.toString(), Loadout.load(capped.save()).toString()); // an explicit 0 stays 0
        assertEquals(Loadout.TIER_AUTO, Loadout.load(new CompoundTag()).armorTierCap);

        // Entities are only created, not added to the world.
        var crossbowman = ModEntityTypes.CROSSBOWMAN.get().m_20615_(level());
        var bowman = ModEntityTypes.BOWMAN.get().m_20615_(level());
        var recruit = ModEntityTypes.RECRUIT.get().m_20615_(level());
        var commander = ModEntityTypes.PATROL_LEADER.get().m_20615_(level());
        assertEquals(List.of(TroopKind.CROSSBOW, TroopKind.RANGED, TroopKind.MELEE),
                List.of(TroopKind.of(crossbowman), TroopKind.of(bowman), TroopKind.of(recruit)));
        assertEquals(List.of(true, false, false), List.of(WeaponChoice.MUSKET.isCompatibleWith(crossbowman),
                WeaponChoice.MUSKET.isCompatibleWith(bowman), WeaponChoice.BOW.isCompatibleWith(recruit)));
        // The VR_Elite flag makes a plain recruit ELITE, while the commander stays COMMANDER.
        commander.getPersistentData().m_128379_("VR_Elite", true);
        recruit.getPersistentData().m_128379_("VR_Elite", true);
        assertEquals(List.of(TroopClass.COMMANDER, TroopClass.ELITE, TroopClass.SOLDIER), List.of(
                TroopClass.of(level(), commander), TroopClass.of(level(), recruit), TroopClass.of(level(), bowman)));

        VillageFaction f = faction("rt_gear", 0);
        // Horse armour is blocked by HORSES, and one level of it unlocks the saddle.
        assertEquals(HORSES, TechRequirements.blockingTech(f, "iron_horse_armor"));
        f.techLevels.put(HORSES, 1);
        assertTrue(TechRequirements.isUnlocked(f, "minecraft:saddle"));
    }

    @Test
    void battleWindowsEndAtTheirTickAndSurviveASave() {
        // The current battle state is saved so the finally block can load it back.
        CompoundTag before = new CompoundTag();
        BattleData.save(before);
        BlockPos c = new BlockPos(7300, 64, 7300), home = new BlockPos(7100, 64, 7300);
        try {
            // Windows end exclusively at their tick: a cooldown to 100 holds at 99 and is over at
            // 100.
            BattleData.setCooldown("rt_a", "rt_d", 100);
            BattleData.authorizeSiege("rt_a", c, 500);
            BattleData.authorizeSiege("rt_a", c, 200); // never shortened
            assertEquals(List.of(true, false), List.of(BattleData.onCooldown("rt_a", "rt_d", 99),
                    BattleData.onCooldown("rt_a", "rt_d", 100)));
            assertEquals(List.of(true, false), List.of(BattleData.siegeAuthorized("rt_a", c, 499),
                    BattleData.siegeAuthorized("rt_a", c, 500)));
            // Ordered troops are remembered once: the first take returns 7, the next returns 0.
            BattleData.rememberOrderedTroops("rt_a", c, 7);
            Battle b = new Battle(BattleKind.SKIRMISH, "rt_a", "rt_d", c, home, c, 0, 900);
            UUID dead = UUID.randomUUID();
            b.attackers.addAll(List.of(dead, UUID.randomUUID()));
            b.defenders.add(UUID.randomUUID());
            b.fallen.add(dead);
            BattleData.ACTIVE.add(b);
            CompoundTag t = new CompoundTag();
            BattleData.save(t);
            // Saving and loading recompute the alive counts from the lists minus the fallen: 2
            // attackers less 1 dead leaves 1, and the single defender remains.
            BattleData.load(t);
            Battle back = BattleData.battleOf(dead);
            assertEquals(List.of(b.id, 1, 1), List.of(back.id, back.attackersAlive, back.defendersAlive));
            // One survivor counts as routed at a threshold of 1 but not at 0.
            assertTrue(back.attackersRouted(1) && !back.attackersRouted(0));
            back.attackersAlive = 0;
            assertFalse(back.attackersRouted(3));             // wiped out, not routed
            // Cooldowns and siege authorisations survive the save and load too.
            assertTrue(BattleData.onCooldown("rt_a", "rt_d", 99) && BattleData.siegeAuthorized("rt_a", c, 499));
            assertEquals(List.of(7, 0), List.of(BattleData.takeOrderedTroops("rt_a", c), BattleData.takeOrderedTroops("rt_a", c)));
        } finally {
            BattleData.load(before);
        }
    }

    @Test
    void aSiegeWaitsForAFieldBattleUnlessNoneCanBeRaised() {
        CompoundTag before = new CompoundTag();
        BattleData.save(before);
        ServerLevel l = level();
        long now = l.m_46467_();
        BlockPos home = new BlockPos(7100, 64, 7100), same = new BlockPos(7200, 64, 7200), far = new BlockPos(7300, 64, 7200);
        VillageFaction a = faction("rt_sa", 0), d = faction("rt_sd", 0), e = faction("rt_se", 0);
        try {
            // one centre for both: no site, no battle can be raised, the siege is authorised
            assertTrue(BattleManager.gateSiegeForOrder(l, a, same, d, same, 5).besiegeNow());
            // The fresh authorisation has the full configured length left.
            assertEquals(C.BATTLE_SIEGE_AUTH_TICKS.get().intValue(), BattleData.siegeAuthRemaining(a.id, same, now));
            BattleData.setCooldown(a.id, d.id, now + 100);
            BattleData.setCooldown(a.id, e.id, now + 100);
            // An authorised siege passes although a cooldown is running; the unauthorised one at a
            // different centre is held back.
            assertTrue(BattleManager.gateSiege(l, a, same, d, same));   // authorised beats the cooldown
            assertFalse(BattleManager.gateSiege(l, a, home, e, far));
            var v = BattleManager.gateSiegeForOrder(l, a, home, e, far, 5);
            assertFalse(v.besiegeNow());
            assertTrue(v.message().contains("meet theirs in the open field"), v.message());
            // A pending battle started by e commits that faction, so its next siege order is
            // refused as already committed.
            BattleData.PENDING.add(new PendingBattle(BattleKind.SKIRMISH, e.id, home, "rt_sz", home, null, 0, 1));
            assertTrue(BattleManager.gateSiegeForOrder(l, e, home, d, far, 5).message().contains("already committed"));
        } finally {
            BattleData.load(before);
        }
    }
}
