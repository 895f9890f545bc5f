/*
 * Exercises recruit behaviour in the running mod: climbing, attack-goal scheduling, elite spawns,
 * promotion on deployment, paid gear, recall of defenders, and the rescue of a player-led faction
 * that is being removed. Two villages, A at 3500 3500 and B at 3500 3300, are founded once on
 * first use and shared by the tests. Recruits are summoned through console lines with the elite
 * chance overridden only for that summon. Any config value or price cache a test changes is put
 * back in a finally block, because the config is process-wide.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.climb.RecruitClimbFallImmunity;
import com.example.villagerecruits.climb.RecruitClimbManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.ConvoyRaids;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.economy.GearSalvage;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.entities.ai.AttackCenterGoal;
import com.example.villagerecruits.entities.ai.HuntDefendersGoal;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.events.VillageRecruitEvolution;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.mixin.FactionRemoveTeamMixin;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.recruits.world.RecruitsFaction;

import java.lang.reflect.Method;
import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The recruits' life the running mod starts: climbing, elites, promotion, paid gear, recall on attack, the leaderless faction. */
class RecruitsLifeTest {

    /**
     * The ids follow the village_x_z form of the two tower spawners placed in village(), so they
     * resolve only after founding.
     */
    static final String A = "village_3500_3500", B = "village_3500_3300";
    static final VRConfig.Common C = VRConfig.COMMON;

    static ServerLevel level() {
        return Host.get().server.m_129783_();
    }

    /** Summons a recruit; joining a village, it spawns an elite with {@code eliteChance}. */
    static AbstractRecruitEntity summon(int x, int z, double eliteChance) {
        // Saves the configured chance and restores it in finally, so the override covers only this
        // summon. Tests pass 0 where an ordinary recruit is wanted and 1.0 where an elite is
        // expected.
        double chance = C.ELITE_SPAWN_CHANCE.get();
        try {
            C.ELITE_SPAWN_CHANCE.set(eliteChance);
            return (AbstractRecruitEntity) PlayerEventsTest.summoned(Host.type("/summon recruits:recruit " + x + " 64 " + z));
        } finally {
            C.ELITE_SPAWN_CHANCE.set(chance);
        }
    }

    /** This area's villages, founded once: two towers, then a villager converts at each. */
    static VillageFaction village(String id) {
        // Only A's presence is checked, because both towers are placed and ticked together.
        if (VillageFactionManager.getFaction(A) == null) {
            Host.type("/tp 3500 64 3400", "/setblock 3500 64 3500 village_recruits:tower_spawner",
                    "/setblock 3500 64 3300 village_recruits:tower_spawner", "tick 1300");
            // Beds give the soldiers summoned here room under the population cap.
            for (int x = 3470; x < 3490; x += 2) {
                for (int z : new int[]{3522, 3322}) {
                    level().m_7731_(new BlockPos(x, 64, z), Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
                }
            }
        }
        VillageFaction f = VillageFactionManager.getFaction(id);
        assertNotNull(f, "no village " + id);
        return f;
    }

    /** Sets every material family, iron, food and the treasury of {@code f} to {@code n}. */
    static void stock(VillageFaction f, int n) {
        // Every family and the three named ore counts are set to n. putAll overwrites only those
        // three keys, so other ore counts keep their values.
        for (ResourceFamily r : ResourceFamily.values()) f.materials.put(r, n);
        f.oreCounts.putAll(Map.of("iron_ingot", n, "food_grain", n, "leather", n));
        f.economyPoints = n;
    }

    @Test
    void aRecruitStuckAtATwoHighWallClimbsItOnALadder() {
        // Two cobblestone blocks stacked at x 3412 form the wall, one block east of the recruit
        // summoned at 3411.
        Host.type("/setblock 3412 64 3400 minecraft:cobblestone", "/setblock 3412 65 3400 minecraft:cobblestone");
        AbstractRecruitEntity r = summon(3411, 3400, 0);
        // The target lies beyond and above the wall, so the path stays blocked and the stuck
        // counter runs.
        r.setMovePos(new BlockPos(3416, 66, 3400));
        r.setShouldMovePos(true);
        Host.type("tick 45"); // stuck for climbStuckTicks (40), then up
        assertTrue(RecruitClimbManager.isClimbing(r));
        // The ladder is expected in the recruit's own column, against the wall.
        assertTrue(r.m_9236_().m_8055_(new BlockPos(3411, 64, 3400)).m_60713_(Blocks.LADDER));
        assertTrue(RecruitClimbFallImmunity.isImmune(r));
    }

    /** The goals running on the mob's goal selector. */
    static Set<Class<?>> running(AbstractRecruitEntity r) {
        Set<Class<?>> out = new HashSet<>();
        // Collects the class of each goal the selector reports as running; duplicates collapse in
        // the set.
        for (WrappedGoal w : r.f_21345_.m_148105_()) if (w.m_7620_()) out.add(w.m_26015_().getClass());
        return out;
    }

    @Test
    void anAttackersMarchRunsEachTickAndYieldsItsMoveToTheHuntWhileThePreyLives() {
        AbstractRecruitEntity r = summon(3420, 3700, 0);
        CompoundTag d = r.getPersistentData();
        // Marks it an attacker aimed at B's centre, 3500 63 3300, before the goals are ensured, so
        // ensureAttackerGoals sees the attacker data.
        d.m_128379_("VR_Attacker", true);
        d.m_128379_(ConvoyRaids.TAG_RAIDER, true); // a bandit: every other recruit is its enemy
        d.m_128405_("VR_AttackCX", 3500);
        d.m_128405_("VR_AttackCY", 63);
        d.m_128405_("VR_AttackCZ", 3300);
        AttackGoalEvents.ensureAttackerGoals(r);
        Host.type("tick 1");
        // After one tick the march must be the only running goal.
        assertEquals(Set.of(AttackCenterGoal.class), running(r));
        assertNotNull(r.m_21573_().m_26567_());           // the march is headed for the centre

        // Beyond the target scan (24) but within the hunt (28): the hunt, of higher priority, takes the move.
        AbstractRecruitEntity prey = summon(3446, 3700, 0);
        Host.type("tick 25");
        assertEquals(Set.of(HuntDefendersGoal.class), running(r));
        // Once the prey is removed, a single tick must hand control back to the march.
        prey.m_146870_();
        Host.type("tick 1");
        assertEquals(Set.of(AttackCenterGoal.class), running(r));
    }

    @Test
    void aFreshRecruitOfAVillageCanSpawnAnElite() {
        VillageFaction a = village(A);
        // Summoned at 3505 3510, inside A, with chance 1.0; the recruit must be listed among A's
        // recruits and must be elite.
        AbstractRecruitEntity r = summon(3505, 3510, 1.0);
        assertTrue(a.recruits.contains(r.m_20148_()));
        assertTrue(EliteRecruitManager.isElite(r));
    }

    /** The recruits standing between this area's two villages. */
    static List<AbstractRecruitEntity> recruitsHere() {
        // A box grown by 200 around 3500 64 3400 covers both village centres, each 100 blocks away
        // in z, with room to spare.
        return level().m_6443_(AbstractRecruitEntity.class, new AABB(new BlockPos(3500, 64, 3400)).m_82400_(200), r -> true);
    }

    @Test
    void aDeployedRecruitWithStockIsPromotedAndMarchesUnderItsNewId() {
        VillageFaction a = village(A), b = village(B);
        AbstractRecruitEntity r = summon(3506, 3490, 0);
        Host.type("tick 100"); // the group pass takes it in
        // Snapshot of the UUIDs present before the attack, so that the promoted recruit shows up
        // as a UUID missing from it.
        Set<UUID> before = new HashSet<>();
        recruitsHere().forEach(e -> before.add(e.m_20148_()));
        stock(a, 500);
        AttackGroupManager.createAttackGroup(level(), a, a.center, b, b.center, false, 0);
        // The old entity must be removed, and a new entity must appear that is not a plain recruit
        // type and carries the attacker flag.
        assertTrue(r.m_213877_());   // replaced by its promoted self, which marches
        assertTrue(recruitsHere().stream().anyMatch(e -> !before.contains(e.m_20148_())
                && e.m_6095_() != ModEntityTypes.RECRUIT.get() && e.getPersistentData().m_128471_("VR_Attacker")));
    }

    @Test
    void pinnedGearIsBoughtAtItsPriceAndWithoutMeansTheRecruitKeepsWhatItHas() {
        VillageFaction a = village(A);
        AbstractRecruitEntity r = summon(3510, 3495, 0);
        stock(a, 0);
        a.oreCounts.put("leather", 1);                             // leather in stock: tier-1 gear
        GearSet pins = new GearSet();
        pins.main.add("minecraft:iron_sword");
        ArmoryAccess.storeGear(level(), a, ArmoryAccess.keyFor(level(), a, r, 1), pins); // as the armory screen pins it
        var drops = C.ARMORY_MOB_DROPS.get();
        try {
            C.ARMORY_MOB_DROPS.set(List.of("minecraft:iron_sword=zombies,5")); // no recipes here: a mob-drop price
            // Clears cached prices so the new mob-drop setting is used; it is cleared again in
            // finally.
            ArmoryPricing.clear();
            int price = ArmoryPricing.priceOf(level(), "minecraft:iron_sword").money();
            // One point short of the price: prepareForDeploy must keep the same UUID and leave the
            // main hand empty.
            a.economyPoints = price - 1;
            assertEquals(r.m_20148_(), VillageRecruitEvolution.prepareForDeploy(level(), a, r.m_20148_()));
            assertTrue(r.m_21205_().m_41619_());                  // unpaid: it marches with what it had
            a.economyPoints = price;
            VillageRecruitEvolution.prepareForDeploy(level(), a, r.m_20148_());
            assertEquals("minecraft:iron_sword", ArmoryIds.idOf(r.m_21205_()));
            assertTrue(GearSalvage.wasBought(r.m_21205_()));
            // The mob-drop price comes to 10, and the purchase spends exactly that, taking the
            // treasury from 10 to 0.
            assertEquals(List.of(10, 0), List.of(price, a.economyPoints));
        } finally {
            C.ARMORY_MOB_DROPS.set(drops);
            ArmoryPricing.clear();
        }
    }

    @Test
    void launchingAnAttackRecallsTheDefendersToARingRoundTheirCentre() {
        VillageFaction a = village(A), b = village(B);
        AbstractRecruitEntity r = summon(3510, 3310, 0);
        Host.type("tick 100"); // the group pass takes it in
        AssaultManager.launch(level(), a, a.center, b, b.center, false);
        // Distance is measured to the block middle of B's centre (x and z plus 0.5) at the
        // recruit's own height, so only horizontal distance counts. It must lie between 3 and 5
        // blocks.
        double d = Math.sqrt(r.m_20275_(b.center.m_123341_() + 0.5, r.m_20186_(), b.center.m_123343_() + 0.5));
        assertEquals(4.0, d, 1.0);   // recallRadius: a ring of a few blocks
    }

    @Test
    void removingAPlayerLedFactionThatHoldsVillagesHandsItToTheCaretaker() throws Exception {
        village(B);
        // Adds "Player" to B's team, so the leader is still a member when the team is removed.
        level().m_6188_().m_6546_("Player", level().m_6188_().m_83489_(B)); // its leader, still on the team
        RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(B);
        rf.setTeamLeaderID(Host.get().player.m_20148_());
        rf.setTeamLeaderName("Player");
        // Cancellable callback, of the kind Mixin passes to a cancellable injection; the handler
        // cancelling it is what stops the removal.
        CallbackInfo ci = new CallbackInfo("removeTeam", true);
        // The handler is private to the mixin class, so it is fetched by reflection and made
        // accessible. It is invoked with a null target because it is static.
        Method handler = FactionRemoveTeamMixin.class.getDeclaredMethod("vr$rescueOrphanedFaction",
                ServerLevel.class, String.class, CallbackInfo.class);
        handler.setAccessible(true);
        handler.invoke(null, level(), B, ci); // as Mixin calls it at the head of removeTeam
        assertTrue(ci.isCancelled());
        // Leadership passes to the fake owner, the same caretaker the other tests restore.
        assertEquals(VillageFactionManager.FAKE_OWNER, rf.getTeamLeaderUUID());
    }
}
