/*
 * Each test checks a command's reply only by the fragments it must contain, and assertSays puts
 * the typed line and the full reply into any failure. The villages are founded once and reused
 * when a class that ran earlier made them. Tests that need a faction enlist by the chat phrase
 * first, and afterEach takes the player off the team again. Every test that changes shared state,
 * such as leadership, diplomacy or consent, puts it back in a finally block or by a paired
 * command, so later tests find the scene as it started.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyManager;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.ResearchRequests;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The {@code /vr...} commands through the console host, around two villages at x 2180 and 2380, z 2200. */
class CommandsJobTest {

    /**
     * The ids match the spawner coordinates typed in foundTwoVillages; HOME is where the player
     * enlists, and OTHER is the enemy in battles and the convoy's destination.
     */
    static final String HOME = "village_2180_2200";
    static final String OTHER = "village_2380_2200";

    @BeforeAll
    static void foundTwoVillages() {
        // Founding is skipped when HOME already exists, yet both asserts below still run, so a
        // scene reused from another run must also hold OTHER.
        if (VillageFactionManager.getFaction(HOME) == null) {
            // The asserts right after this depend on the 1300 ticks having let both spawners found
            // their villages.
            Host.type("/tp 2180 64 2200", "/setblock 2180 64 2200 village_recruits:tower_spawner",
                    "/setblock 2380 64 2200 village_recruits:tower_spawner", "tick 1300");
        }
        assertNotNull(VillageFactionManager.getFaction(HOME));
        assertNotNull(VillageFactionManager.getFaction(OTHER));
    }

    /** Other classes find the player on no team, as the host started it. */
    @AfterEach
    void afterEach() {
        leaveTeam();
    }

    static ServerPlayer player() {
        return Host.get().player;
    }

    /** Enlists the player in HOME by the chat phrase, as a player does. */
    static void join() {
        // Leaving first lets the phrase work even when an earlier test left the player on a team.
        leaveTeam();
        // The teleport puts the player three blocks from HOME's spawner before the phrase is said,
        // and the reply must confirm the join or the test stops here with the whole output.
        String out = Host.type("/tp 2180 64 2203", "I would like to join your army");
        assertTrue(out.contains("You have joined the village faction!"), out);
    }

    static void leaveTeam() {
        // afterEach, join and CommandsTanksJoinTest all go through this one method to leave.
        Host.get().server.m_129783_().m_6188_().m_83495_(player().m_6302_());
    }

    static void assertSays(String line, String... wanted) {
        // Fails on the first missing fragment; fragments are matched as substrings, so their order
        // in the reply does not matter.
        String out = Host.type(line);
        for (String w : wanted) assertTrue(out.contains(w), line + " -> " + out);
    }

    @Test
    void eachCommandAnswersAtAFoundedVillage() {
        // Without a faction the commands below have no village to report on; after the join,
        // /vrtech show with no id answers for HOME.
        join();
        assertSays("/vrtech show", "Tech tree of " + HOME, "slots: ");
        // Granting everything and then resetting leaves the tech tree cleared for later tests.
        assertSays("/vrtech grant all", "at full level for " + HOME);
        assertSays("/vrtech reset", "Cleared the tech tree of " + HOME);
        assertSays("/vrcommanders", "Commander diagnosis", "garrison:");
        assertSays("/vrbuilddiag", "Village 2180 63 2200", "-- merchant --");
        assertSays("/vrautosell", "Auto-sell report for " + HOME, "Throughput:");
        // Standing set to 10 here is what check and standing read back, the latter as ": 10 (".
        assertSays("/vrcontracts rep 10", "standing with " + HOME + " = 10");
        assertSays("/vrcontracts check", "Standing with", "may enlist");
        assertSays("/vrcontracts standing", "Your standing:", ": 10 (");
        // Start and stop are paired so no recording stays open; mistakesAreRefusedWithTheirReason
        // expects stop to answer "Not recording."
        assertSays("/vrconvoy watch start", "Recording movement to");
        assertSays("/vrconvoy watch stop", "Movement log written to");
        // The same command toggles, so two calls turn diagnostics on and back off.
        assertSays("/vrarmorydiag", "Armory diagnostics ON");
        assertSays("/vrarmorydiag", "Armory diagnostics OFF.");
        assertSays("/vrdebug", "Debug dump written to");
    }

    @Test
    void theLeaderAnswersResearchPardonsAndConsentsToBuilding() {
        join();
        VillageFaction home = VillageFactionManager.getFaction(HOME);
        // The player is still only a member here, so the approve is refused before leadership is
        // handed over.
        assertSays("/vrresearch approve militia", "Only the faction leader can answer research requests.");
        var recruitsFaction = FactionEvents.recruitsFactionManager.getFactionByStringID(HOME);
        // The finally block gives leadership back to FAKE_OWNER however the test ends.
        recruitsFaction.setTeamLeaderID(player().m_20148_()); // as Recruits' faction screen hands it over
        try {
            // Clearing first makes the deny find no request, whatever earlier runs left behind.
            ResearchRequests.clear(HOME);
            assertSays("/vrresearch deny militia", "There is no research request waiting.");
            // a member's request from the war-room screen (C2STechAction REQUEST)
            ResearchRequests.put(HOME, Technology.MILITIA, player().m_20148_(), "Player", 0);
            // An approve must name the waiting technology: horses is refused, and the reply names
            // Militia as the one waiting.
            assertSays("/vrresearch approve horses", "not the request currently waiting (Militia)");
            assertSays("/vrresearch deny militia", "Request denied: Militia.", "Your leader declined");
            // Reset frees the research slot, so the show at the end can expect militia at
            // research[0].
            assertSays("/vrtech reset " + HOME, "Cleared"); // the village may be researching on its own
            // With every family at 0 the start is refused as unaffordable; 5000 of each then pays
            // for militia, and the request is put again because the deny above removed the earlier
            // one.
            for (ResourceFamily f : ResourceFamily.values()) home.materials.put(f, 0);
            assertSays("/vrtech start militia", "Cannot afford militia");
            for (ResourceFamily f : ResourceFamily.values()) home.materials.put(f, 5000);
            ResearchRequests.put(HOME, Technology.MILITIA, player().m_20148_(), "Player", 0);
            assertSays("/vrresearch approve militia", "Research started: Militia.", "Your leader approved");
            assertSays("/vrtech show " + HOME, "research[0]: militia");

            // The first pardon lifts -20 to 0; the second finds 0 and answers that there is
            // nothing to forgive.
            assertSays("/vrcontracts rep -20", "= -20");
            assertSays("/vrcontracts pardon Player", "raised from -20 to 0", "has pardoned you");
            assertSays("/vrcontracts pardon Player", "has nothing to be forgiven");

            // Consent is turned off again so the village ends the test as it began.
            assertSays("/vrbuildconsent on 2180 63 2200", "I'll start building");
            assertSays("/vrbuildconsent off 2180 63 2200", "I won't build anything");
        } finally {
            recruitsFaction.setTeamLeaderID(VillageFactionManager.FAKE_OWNER);
        }
    }

    @Test
    void battlesAreForcedBetweenVillagesAtWarAndJoined() {
        var diplomacy = FactionEvents.recruitsDiplomacyManager;
        var level = Host.get().server.m_129783_();
        join();
        // The force is refused before the relation is set to ENEMY; the finally block puts NEUTRAL
        // back for the other tests.
        assertSays("/vrbattles force", "is not at war with any village");
        diplomacy.setRelation(HOME, OTHER, DiplomacyStatus.ENEMY, level);
        try {
            // Fresh soldiers are summoned at both villages before each force, and the battlefield
            // is arranged with the player back at HOME's spawner.
            summonSoldiers();
            assertSays("/vrbattles force skirmish", "Arranged a skirmish");
            assertSays("/vrbattles join", "You join the skirmish against");
            summonSoldiers();
            Host.type("/tp 2180 64 2200");
            assertSays("/vrbattles force battlefield", "Arranged a battlefield");
        } finally {
            diplomacy.setRelation(HOME, OTHER, DiplomacyStatus.NEUTRAL, level);
        }
    }

    /** Five fresh recruits at each village: they join the claim they stand in. */
    static void summonSoldiers() {
        // Both villages get five recruits, two blocks apart along x from 2182 and 2382, at z 2205,
        // five blocks south of the spawners.
        for (int i = 0; i < 5; i++) {
            Host.type("/summon recruits:recruit " + (2182 + 2 * i) + " 64 2205",
                    "/summon recruits:recruit " + (2382 + 2 * i) + " 64 2205");
        }
        Host.type("tick 200"); // the group sanity pass takes them into the garrison
    }

    @Test
    void anEscortTeleportsToItsConvoyAndClearingReturnsTheCargo() {
        VillageFaction home = VillageFactionManager.getFaction(HOME);
        // 5000 of each family stocks HOME before the dispatch; this test does not join, so the
        // player is on no team.
        for (ResourceFamily f : ResourceFamily.values()) home.materials.put(f, 5000);
        assertSays("/vrconvoy tp", "You are not escorting a convoy.");
        Convoy c = ConvoyManager.dispatch(Host.get().server.m_129783_(), home, home.center,
                VillageFactionManager.getFaction(OTHER).center);
        assertNotNull(c);
        // With the escort bound, /vrconvoy reports progress toward OTHER's center at 2380,2200.
        c.escortPlayer = player().m_20148_(); // as accepting an escort contract binds it
        assertSays("/vrconvoy", "Escorting a convoy", "% of the way to 2380,2200");
        assertSays("/vrconvoy tp", "You catch up with the convoy.");
        // Clearing returns the convoy's units, and the player is then no longer escorting.
        assertSays("/vrconvoyclear", "units returned to their villages");
        assertSays("/vrconvoy", "Not escorting.");
    }

    @Test
    void mistakesAreRefusedWithTheirReason() {
        // At 2280, 2390 the player is 100 blocks in x and 190 in z from HOME, so the 16-block
        // lookups below find no center.
        leaveTeam();
        Host.type("/tp 2280 64 2390");
        assertSays("/vrresearch approve militia", "You are not in a faction.");
        assertSays("/vrbattles join", "You belong to no faction.");
        assertSays("/vrcontracts pardon Player", "Only the LEADER of a faction can pardon");
        // Each lookup by an unknown id echoes that id back in its refusal.
        assertSays("/vrtech show nope", "No faction 'nope'.");
        assertSays("/vrtech start nope " + HOME, "Unknown technology.");
        assertSays("/vrautosell nope", "No faction 'nope'.");
        assertSays("/vrcontracts rep 5 at nope", "No faction with the id \"nope\"");
        // No village was founded at 2280 64 2390, so consent is refused there.
        assertSays("/vrbuildconsent on 2280 64 2390", "No player-faction village at that center.");
        assertSays("/vrcommanders 16", "No village centers within 16 blocks.");
        assertSays("/vrbuilddiag 16", "No village center within 16 blocks.");
        assertSays("/vrconvoy watch stop", "Not recording.");
        // Without coordinates the command does not parse, and the dispatcher answers with its
        // generic error.
        assertSays("/vrbuildconsent on", "Unknown or incomplete command");
    }
}
