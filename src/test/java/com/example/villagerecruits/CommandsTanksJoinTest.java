/*
 * Tests the chat-button commands for joining an assault or a defense, and the /vrtanks report and
 * its subcommands, against two villages founded once. It reuses CommandsJobTest's leaveTeam and
 * assertSays, so both classes leave the player in the same state after each test. Each change to
 * shared state, whether the diplomacy relation, a site registered by hand or the next lot's
 * building, is undone in a finally block so the scene is unchanged for later tests.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The join buttons' commands and {@code /vrtanks} through the console host, around villages at x 5200 and 5400, z 5200. */
class CommandsTanksJoinTest {

    static final String HOME = "village_5200_5200";
    static final String OTHER = "village_5400_5200";

    @BeforeAll
    static void foundTwoVillages() {
        // Founding is skipped when HOME already exists; the asserts still require both villages.
        if (VillageFactionManager.getFaction(HOME) == null) {
            Host.type("/tp 5200 64 5190", "/setblock 5200 64 5200 village_recruits:tower_spawner",
                    "/setblock 5400 64 5200 village_recruits:tower_spawner", "tick 1300");
        }
        assertNotNull(VillageFactionManager.getFaction(HOME));
        assertNotNull(VillageFactionManager.getFaction(OTHER));
    }

    /** Other classes find the player on no team, as the host started it. */
    @AfterEach
    void afterEach() {
        CommandsJobTest.leaveTeam();
    }

    /** Enlists the player in HOME by the chat phrase. */
    static void join() {
        // Leaves any team first, then speaks the phrase three blocks from HOME's spawner so HOME
        // is the village that answers.
        CommandsJobTest.leaveTeam();
        String out = Host.type("/tp 5200 64 5203", "I would like to join your army");
        assertTrue(out.contains("You have joined the village faction!"), out);
    }

    @Test
    void theJoinButtonJoinsAnOpenAssault() throws Exception {
        // An unknown assault id is refused with its message, checked before the player belongs to
        // any faction.
        CommandsJobTest.assertSays("/village_join_assault 9999", "That assault is no longer available.");
        join();
        ServerLevel level = Host.get().server.m_129783_();
        VillageFaction home = VillageFactionManager.getFaction(HOME), other = VillageFactionManager.getFaction(OTHER);
        var diplomacy = FactionEvents.recruitsDiplomacyManager;
        // ENEMY lets HOME launch against OTHER; NEUTRAL is restored in the finally block whatever
        // the assertions do.
        diplomacy.setRelation(HOME, OTHER, DiplomacyStatus.ENEMY, level);
        try {
            // The id the [JOIN] button carries: the one the launch takes next.
            Field next = AssaultManager.class.getDeclaredField("nextId");
            // setAccessible opens the field and getInt(null) reads it as a static; it is read
            // before launch, so it holds the id this launch takes.
            next.setAccessible(true);
            int id = next.getInt(null);
            AssaultManager.launch(level, home, home.center, other, other.center, true, 1);
            CommandsJobTest.assertSays("/village_join_assault " + id, "You joined the assault. Stand by for teleport.");
            // The 700 ticks let the assault deploy the joined player, and the reply to the tick
            // must carry the deployment line.
            CommandsJobTest.assertSays("tick 700", "To battle! You have been deployed to the assault.");
        } finally {
            diplomacy.setRelation(HOME, OTHER, DiplomacyStatus.NEUTRAL, level);
        }
    }

    @Test
    void theDefendButtonOfAnExpiredDefenseSaysSo() {
        CommandsJobTest.assertSays("/village_join_defense 9999", "That defense is no longer available.");
    }

    @Test
    void vrtanksReportsTheFactoryAndClearsItsPosts() {
        join();
        // With no factory registered HOME reports NONE, the just-joined player is watched as a
        // member, and the tanks-mod flag reads false in this host.
        CommandsJobTest.assertSays("/vrtanks", HOME + " factory: NONE", "watch: WELCOME - still a MEMBER of " + HOME,
                "tanks mod: laendli=false");
        // With no factory, clearing posts still answers with the NONE line.
        CommandsJobTest.assertSays("/vrtanks posts clear", "factory: NONE - no tanks and no shells");
        // A built factory, as the builder registers it, with a post declared by a marker block.
        VillageProductionManager.Site s = new VillageProductionManager.Site();
        s.factionId = HOME;
        s.center = VillageFactionManager.getFaction(HOME).center;
        s.anchor = new BlockPos(5230, 63, 5200);
        s.subtype = ProductionSubtype.TANK_FACTORY;
        s.structureKey = ProductionSubtype.TANK_FACTORY.structureKey;
        s.guardPosts.add(new BlockPos(5231, 64, 5201));
        VillageProductionManager.SITES.put(s.anchor, s);
        try {
            CommandsJobTest.assertSays("/vrtanks", "factory at 5230, 63, 5200: guards: ", "posts: 2 in use - 1 declared");
            // Clearing empties the site's own post list, which the assert reads back directly.
            CommandsJobTest.assertSays("/vrtanks posts clear", "Cleared 1 guard post(s)");
            assertTrue(s.guardPosts.isEmpty());
        } finally {
            // Removing the site lets a later run find HOME with no factory again.
            VillageProductionManager.SITES.remove(s.anchor);
        }
    }

    @Test
    void vrtanksFactoryMakesTheNextLotATankFactory() {
        join();
        // The command decides the next buildable lot, and the test reads that same lot back from
        // the city plan to check its structure key.
        String out = Host.type("/vrtanks factory");
        Plot next = CityPlanManager.getByCenter(VillageFactionManager.getFaction(HOME).center).nextBuildablePlot();
        try {
            assertEquals(ProductionSubtype.TANK_FACTORY.structureKey, next.structureKey);
            // The reply names the lot by its anchor's m_123341_() coordinate followed by a comma.
            assertTrue(out.contains("The lot at " + next.anchor.m_123341_() + ", "), out);
        } finally {
            next.structureKey = null;   // the scene's lot goes back to undecided
            next.productionSubtype = null;
        }
    }
}
