/*
 * Drives the mod's player-facing Forge handlers by posting the events the game would fire for the
 * shared host's player. It captures whatever the handlers print to standard output, then asserts
 * on that text and on whether the event was cancelled. Helpers summon entities through console
 * lines and find them again by the UUID the summon reply ends with. village() founds one AI
 * village at 3200 3200 on first use and reuses it after that. The host, its player and the faction
 * managers outlive each test, so tests that join the village or change its leadership undo this in
 * finally blocks through leave().
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.claim.VillageClaimConquestHandler;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.client.merchant.MerchantClient;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.update.VersionUpdateChecker;
import com.sun.net.httpserver.HttpServer;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.recruits.world.RecruitsFaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;

/** The handlers a player's actions fire, posted on Forge's bus as the game posts them. */
class PlayerEventsTest {

    /**
     * Faction id of the AI village the tests found at 3200 3200. The village manager and the
     * Recruits faction manager are both looked up under this same id.
     */
    private static final String VILLAGE = "village_3200_3200";

    /** Posts the event with the host's output captured; returns what the player was told. */
    static String post(Event event) {
        // Swaps System.out for a UTF-8 buffer so that anything the handlers print while the event
        // runs is caught.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } finally {
            // Restored in finally, so a throwing handler cannot leave the rest of the run writing
            // into the buffer.
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        // Echoes the captured text to the real console so the test log still shows it, then
        // returns it. An event whose handlers print nothing yields an empty string, which the
        // tests read as the handlers staying silent.
        old.print(out);
        return out;
    }

    /** The entity the last {@code /summon} line printed. */
    static Entity summoned(String out) {
        // Takes the text between the last '(' and the last ')' of the output as the entity's UUID,
        // so the summon reply must end with the id in parentheses. Output with no parentheses
        // makes substring throw, and text that is not a UUID makes fromString throw.
        String id = out.substring(out.lastIndexOf('(') + 1, out.lastIndexOf(')'));
        // The lookup runs in the player's current level, so the summoned entity must be in the
        // same level as the host's player.
        return Host.get().player.m_284548_().m_8791_(UUID.fromString(id));
    }

    /** A right click on the block's top face, as the game fires it. */
    static PlayerInteractEvent.RightClickBlock rightClick(ServerPlayer p, BlockPos pos) {
        // The hit result names the same pos, the UP face and false for its last flag, and the hand
        // is always the main hand, so handlers see a plain top-face click on pos.
        return new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Serves a canned promotions file from a throwaway loopback HTTP server. It checks that a
     * login prints the addon status at once and prints the update notice only later, and only once
     * per session.
     */
    @Test
    void loginTellsTheAddonStatusAndStartsTheUpdateCheck() throws Exception {
        // Canned body the local server returns; its 2.0.0 entry is the newer version the player
        // should later be told about.
        byte[] body = "{\"promos\":{\"1.20.1-latest\":\"2.0.0\"}}".getBytes(StandardCharsets.UTF_8);
        // Port 0 on the loopback address lets the system pick a free port; getAddress reads it
        // back later to build the check's URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/p.json", ex -> {
            // Sends the whole body with its exact length and then closes the exchange, so every
            // fetch of /p.json gets a complete response.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            MinecraftServer server = Host.get().server;
            // The URL is pointed at the local server only after the started event, so the request
            // the test waits for is the one the login sets off.
            VRConfig.COMMON.UPDATE_CHECK_ENABLED.set(true);
            VRConfig.COMMON.UPDATE_CHECK_URL.set("");
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server)); // a fresh session: nobody told yet
            VRConfig.COMMON.UPDATE_CHECK_URL.set("http://127.0.0.1:" + http.getAddress().getPort() + "/p.json");

            // Output captured at login time is expected to hold both addon status lines before any
            // update answer arrives.
            String out = post(new PlayerEvent.PlayerLoggedInEvent(Host.get().player));
            assertTrue(out.contains("[VillageRecruits Addon] SiegeWeapons NOT found → Siege Engineer DISABLED"), out);
            assertTrue(out.contains("Laendli Transportation NOT found → Battle Tanks unavailable"), out);
            // The login started the check; its answer reaches the player when it lands.
            String later = "";
            // Polls up to 100 times, 50 ms apart (about 5 seconds), ticking the host once per
            // round so the background check's answer can be delivered. The loop stops as soon as
            // the notice appears.
            for (int i = 0; i < 100 && !later.contains("Update available"); i++) {
                Thread.sleep(50);
                later += Host.type("tick 1");
            }
            // The notice must name both the running version and the one from the served body.
            assertTrue(later.contains("Update available: 1.0.0 → 2.0.0"), later);
            // Told once a session: logging in again repeats nothing.
            assertFalse(post(new PlayerEvent.PlayerLoggedInEvent(Host.get().player)).contains("Update available"));
            // Fifty more ticks after the second login still print no notice, so the stored answer
            // is not replayed.
            assertFalse(Host.type("tick 50").contains("Update available"));
        } finally {
            // Stops the server, blanks the URL and resets the checker whether or not the
            // assertions passed, because the config and the checker are process-wide.
            http.stop(0);
            VRConfig.COMMON.UPDATE_CHECK_URL.set("");
            VersionUpdateChecker.reset(); // leave no answer behind for other tests
        }
    }

    /**
     * Outside any claim, talking to a merchant or a builder, opening a chest and digging must all
     * go through uncancelled and print nothing.
     */
    @Test
    void outsideAVillageNothingIsStopped() {
        // Sets up a chest and a dirt block near 3010 3010, away from the villages the other tests
        // found, as plain ground for the checks below.
        Host.type("/tp 3010 64 3010", "/setblock 3010 64 3012 minecraft:chest", "/setblock 3011 63 3012 minecraft:dirt");
        ServerPlayer p = Host.get().player;
        Entity merchant = summoned(Host.type("/summon workers:merchant 3012 64 3010"));
        Entity builder = summoned(Host.type("/summon workers:builder 3014 64 3010"));

        PlayerInteractEvent.EntityInteract talk = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, merchant);
        // Each action is checked twice: it must print nothing and must not be cancelled.
        assertTrue(post(talk).isEmpty());
        assertFalse(talk.isCanceled());
        PlayerInteractEvent.EntityInteract ask = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, builder);
        assertTrue(post(ask).isEmpty());
        assertFalse(ask.isCanceled());

        BlockPos chest = new BlockPos(3010, 64, 3012);
        PlayerInteractEvent.RightClickBlock open = rightClick(p, chest);
        assertTrue(post(open).isEmpty());
        assertFalse(open.isCanceled());
        BlockPos dirt = new BlockPos(3011, 63, 3012);
        // The break event gets the player's level and the block state now at dirt, as the game
        // would pass them.
        BlockEvent.BreakEvent dig = new BlockEvent.BreakEvent(p.m_284548_(), dirt, p.m_284548_().m_8055_(dirt), p);
        assertTrue(post(dig).isEmpty());
        assertFalse(dig.isCanceled());
    }

    /** Founds the AI village at 3200 63 3200 once (K's founding: a tower spawner, then ticks). */
    static VillageFaction village() {
        // Founding happens once per process; later calls find the faction already registered and
        // skip straight to the teleport.
        VillageFaction f = VillageFactionManager.getFaction(VILLAGE);
        if (f == null) {
            // The 1300 ticks give the spawner time to found the village. If it has not, the
            // assertNotNull below fails with its message.
            Host.type("/tp 3200 64 3200", "/setblock 3200 64 3200 village_recruits:tower_spawner", "tick 1300");
            f = VillageFactionManager.getFaction(VILLAGE);
        }
        assertNotNull(f, "no village founded at 3200 3200");
        // Teleports on every call, because other tests move the shared player away.
        Host.type("/tp 3200 64 3200");
        return f;
    }

    @Test
    void inAnAiVillageStorageAndBuildsAreGuardedAndItsMerchantTrades() {
        VillageFaction f = village();
        ServerPlayer p = Host.get().player;
        ServerLevel level = p.m_284548_();
        // Looks up the tower's footprint by the key derived from the faction centre; the chest
        // chosen next must lie inside it.
        TowerFootprint.Print tower = TowerFootprint.BY_CENTER.get(VillageFaction.centerKey(f.center));

        // A chest in the tower is the AI village's storage: neither opened nor broken.
        BlockPos chest = new BlockPos(3198, 64, 3198);
        // Checks the test's own premise: 3198 64 3198 falls inside the tower, so the storage rule
        // is the one under test.
        assertTrue(tower.contains(chest));
        Host.type("/setblock 3198 64 3198 minecraft:chest");
        PlayerInteractEvent.RightClickBlock open = rightClick(p, chest);
        // Opening is cancelled with the storage message, and breaking the same chest is cancelled
        // with a message carrying the same wording.
        assertTrue(post(open).contains("This is an AI village's storage — trade with its merchant instead."));
        assertTrue(open.isCanceled());
        BlockEvent.BreakEvent smash = new BlockEvent.BreakEvent(level, chest, level.m_8055_(chest), p);
        assertTrue(post(smash).contains("AI village's storage"));
        assertTrue(smash.isCanceled());
        // Any block of its claim is the village's; a creative operator alone may break it.
        BlockPos ground = new BlockPos(3212, 63, 3190);
        BlockEvent.BreakEvent dig = new BlockEvent.BreakEvent(level, ground, level.m_8055_(ground), p);
        assertTrue(post(dig).contains("This is a village build — only the faction leader can break it."));
        assertTrue(dig.isCanceled());
        // Creative mode is switched on only inside this try and reset to survival in finally, so
        // the shared player's game mode cannot leak into later tests.
        p.m_143403_(GameType.CREATIVE);
        try {
            BlockEvent.BreakEvent admin = new BlockEvent.BreakEvent(level, ground, level.m_8055_(ground), p);
            PlayerInteractEvent.RightClickBlock adminOpen = rightClick(p, chest);
            post(admin);
            post(adminOpen);
            // Both events are posted and neither may be cancelled; their output is not checked.
            assertFalse(admin.isCanceled() || adminOpen.isCanceled());
        } finally {
            p.m_143403_(GameType.SURVIVAL);
        }

        // Its merchant (a Workers merchant on the village's team, adopted by the merchant pass)
        // answers with the trade screen's data instead of the worker's inventory.
        Entity merchant = summoned(Host.type("/summon workers:merchant 3205 64 3205"));
        // Puts the merchant on the village's team so that the merchant pass run by the following
        // ticks can adopt it.
        level.m_6188_().m_6546_(merchant.m_6302_(), level.m_6188_().m_83489_(VILLAGE));
        Host.type("tick 40");
        PlayerInteractEvent.EntityInteract talk = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, merchant);
        // Cleared first, so that the non-null check below proves this interaction produced the
        // trade view.
        MerchantClient.view = null;
        FMLEnvironment.dist = Dist.CLIENT; // this process is also the client the data reaches
        try {
            post(talk);
        } finally {
            // Restored in finally, before the client-side reset call, so later tests see the
            // dedicated-server dist even if posting throws.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            Minecraft.m_91087_().m_91152_(null);
        }
        assertTrue(talk.isCanceled());
        assertNotNull(MerchantClient.view);
        // The view must belong to this merchant's entity id and hold at least one trade row.
        assertEquals(merchant.m_19879_(), MerchantClient.view.merchantEntityId);
        assertFalse(MerchantClient.view.rows.isEmpty());
    }

    /** Joins the player to the 3200 village by the phrase (the program's enlistment); undo with {@link #leave}. */
    static VillageFaction joinVillage() {
        VillageFaction f = village();
        // Teleports next to the centre and types the enlistment phrase on the console; the reply
        // must confirm the join.
        assertTrue(Host.type("/tp 3205 64 3204", "I would like to join your army").contains("You have joined"));
        return f;
    }

    /** Leaves the 3200 village again (other tests share the player) and gives its leadership back. */
    static void leave() {
        ServerPlayer p = Host.get().player;
        RecruitsFaction rf = FactionEvents.recruitsFactionManager.getFactionByStringID(VILLAGE);
        // Leadership goes back to the fake owner first, which makes the village an AI village
        // again. The player is then removed from the Recruits faction and also from the team, if
        // the player still has one.
        rf.setTeamLeaderID(VillageFactionManager.FAKE_OWNER);
        rf.removeMember(p.m_6302_());
        if (p.m_5647_() != null) p.m_284548_().m_6188_().m_83495_(p.m_6302_());
    }

    @Test
    void aPlayerFactionsVillageBuilderAsksItsLeaderBuildOrDontBuild() {
        joinVillage();
        ServerPlayer p = Host.get().player;
        BlockPos center = new BlockPos(3200, 63, 3200);
        // A worker summoned in the claim joins the village; the village owns its workers.
        AbstractRecruitEntity builder = (AbstractRecruitEntity) summoned(Host.type("/summon workers:builder 3206 64 3203"));
        // The builder gets the fake owner, as the village's own workers have, before the test
        // checks that its team is the village id.
        builder.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
        try {
            assertEquals(VILLAGE, builder.m_5647_().m_5758_());
            String member = post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, builder));
            assertTrue(member.isEmpty(), member); // still an AI village: consent does not apply
            // Recruits' faction screen hands the leadership to the player: a player faction now.
            FactionEvents.recruitsFactionManager.getFactionByStringID(VILLAGE).setTeamLeaderID(p.m_20148_());
            PlayerInteractEvent.EntityInteract ask = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, builder);
            String out = post(ask);
            // As leader the player is answered with the builder's status and both choices. The
            // event is cancelled, so the normal worker interaction does not run.
            assertTrue(ask.isCanceled());
            assertTrue(out.contains("I'm currently NOT building anything in this village.")
                    && out.contains("[✔ Build]") && out.contains("[✖ Don't build]"), out);
            // The console command turns consent on for the centre block; after it, the next talk
            // must report building.
            Host.type("/vrbuildconsent on 3200 63 3200");
            assertTrue(PlayerBuildConsent.isEnabled(p.m_284548_(), center));
            assertTrue(post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, builder))
                    .contains("I'm building and expanding this village."));
        } finally {
            // Consent is turned off, the builder is removed and the player leaves, returning the
            // shared village to its AI state.
            PlayerBuildConsent.set(p.m_284548_(), center, false);
            builder.m_146870_();
            leave();
        }
    }

    /**
     * A member who logs back in after their village changed hands while they were away is moved
     * clear of every claim.
     */
    @Test
    void loggingInToAVillageConqueredMeanwhileMovesThePlayerOut() {
        joinVillage();
        ServerPlayer p = Host.get().player;
        ServerLevel level = p.m_284548_();
        BlockPos center = new BlockPos(3200, 63, 3200);
        String raiders = "k2_raiders";
        // A rival faction, made as Recruits makes one, at war with the village.
        level.m_6188_().m_83492_(raiders);
        FactionEvents.recruitsFactionManager.addFaction(new RecruitsFaction(raiders, "Raiders", UUID.randomUUID(), "Rex", null));
        FactionEvents.recruitsDiplomacyManager.setRelation(raiders, VILLAGE, DiplomacyStatus.ENEMY, level);
        try {
            // The logout comes before the hand-over, so the login afterwards is the one that finds
            // the village lost.
            post(new PlayerEvent.PlayerLoggedOutEvent(p));
            // handOver must report success, which gives the centre's claim to the raiders.
            assertTrue(VillageClaimConquestHandler.handOver(level, center, VILLAGE, raiders, "Taken by the raiders."));
            String out = post(new PlayerEvent.PlayerLoggedInEvent(p));
            assertTrue(out.contains("there was no friendly or allied village left"), out);
            // A squared distance of at least 48 * 48 = 2304 means the player ended up 48 blocks or
            // more from the centre.
            assertTrue(p.m_20183_().m_123331_(center) >= 48 * 48, "still at " + p.m_20183_()); // kept from every centre
            // The new position must also lie in no claim at all.
            assertNull(VillageClaimIntegration.getFactionIdAt(level, p.m_20183_()));
        } finally {
            // Gives the claim back, resets the relation to NEUTRAL and leaves, so the shared
            // village is intact. The last assertion checks that its centre survived both
            // hand-overs.
            VillageClaimConquestHandler.handOver(level, center, raiders, VILLAGE, "Taken back.");
            FactionEvents.recruitsDiplomacyManager.setRelation(raiders, VILLAGE, DiplomacyStatus.NEUTRAL, level);
            leave();
            Host.type("/tp 3200 64 3200");
        }
        assertEquals(center, VillageFactionManager.getFaction(VILLAGE).center);
    }
}
