package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.armory.WeaponChoice;
import com.example.villagerecruits.client.ArmoryGearScreen;
import com.example.villagerecruits.client.FactionArmoryScreen;
import com.example.villagerecruits.client.FactionOverviewScreen;
import com.example.villagerecruits.client.FactionScreenInjector;
import com.example.villagerecruits.client.FactionTechScreen;
import com.example.villagerecruits.client.VRMapInteraction;
import com.example.villagerecruits.client.VRRallyButton;
import com.example.villagerecruits.client.contracts.ContractClient;
import com.example.villagerecruits.client.merchant.MerchantClient;
import com.example.villagerecruits.client.merchant.MerchantScreen;
import com.example.villagerecruits.client.render.LeaderBannerClient;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.diplomacy.AttackLockManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.S2CMerchantData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.faction.FactionInspectionScreen;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsGroup;
import com.talhanation.workers.entities.MerchantEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The screens through the message channel: this one process is also the client, so a button
 * press sends its C2S message, the server handler runs with the player as sender, and the S2C
 * answer reaches the client cache and the open screen.
 */
class ScreensJobTest {

    private static final Minecraft MC = Minecraft.m_91087_();
    private static final String VILLAGE = "village_1200_1200";

    @BeforeAll
    static void actAsClientToo() {
        Host.type("/tp 1200 64 1200");
        // Client-side handlers run only when this process is (also) the client.
        FMLEnvironment.dist = Dist.CLIENT;
        ClientLevel level = new ClientLevel() {
            @Override
            public List<? extends Player> m_6907_() {
                return List.of(MC.f_91074_);
            }

            @Override
            public MinecraftServer m_7654_() {
                return null; // a client level has no server
            }
        };
        MC.f_91073_ = level;
        MC.f_91074_ = new LocalPlayer(level, Host.get().player.m_36316_());
        // The client-only subscribers Forge registers on a client (the host, a server, skips them).
        MinecraftForge.EVENT_BUS.register(FactionScreenInjector.class);
        MinecraftForge.EVENT_BUS.register(VRMapInteraction.class);
    }

    @AfterAll
    static void backToServerOnly() {
        leave();
        MC.m_91152_(null);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
    }

    /** Opens a screen as the game does (init runs, which sends its request). */
    private static <S extends Screen> S open(S screen) {
        MC.m_91152_(screen);
        return screen;
    }

    /** The screen's active, visible button with this label. */
    private static Button button(Screen screen, String label) {
        for (Object w : screen.m_6702_()) {
            if (w instanceof Button b && b.m_6035_().getString().equals(label)) {
                assertTrue(b.f_93623_ && b.f_93624_, label + " is not pressable");
                return b;
            }
        }
        return fail("no button " + label);
    }

    /** Presses the button as a player would and returns what the server told the player meanwhile. */
    private static String press(Screen screen, String label) {
        Button b = button(screen, label);
        return said(b::m_5691_);
    }

    /** Runs the action and returns what was printed (told to the player) meanwhile. */
    private static String said(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        old.print(out);
        return out;
    }

    /** The village of this test's area, founded once (the tower is placed, then a villager converts). */
    private static VillageFaction village() {
        VillageFaction f = VillageFactionManager.getFaction(VILLAGE);
        if (f == null) {
            Host.type("/setblock 1200 64 1200 village_recruits:tower_spawner", "tick 1300");
            f = VillageFactionManager.getFaction(VILLAGE);
        }
        assertNotNull(f, "no village founded at 1200 1200");
        return f;
    }

    /** Leaves whatever team the player is in, as Recruits' "leave faction" does. */
    private static void leave() {
        ServerPlayer sp = Host.get().player;
        Team team = sp.m_5647_();
        if (team == null) return;
        RecruitsFaction rf = VillageEnlistment.recruitsFactionOf(team.m_5758_());
        if (rf != null) {
            rf.removeMember(sp.m_6302_());
            if (sp.m_20148_().equals(rf.getTeamLeaderUUID())) rf.setTeamLeaderID(VillageFactionManager.FAKE_OWNER);
        }
        sp.m_9236_().m_6188_().m_83495_(sp.m_6302_());
        ClientManager.ownFaction = null;
    }

    /** Enlists in this area's village by the chat phrase; as leader, Recruits' leader hand-over too. */
    private static VillageFaction join(boolean asLeader) {
        VillageFaction f = village();
        ServerPlayer sp = Host.get().player;
        if (sp.m_5647_() == null || !VILLAGE.equals(sp.m_5647_().m_5758_())) {
            leave();
            Host.type("/tp 1200 64 1205", "I would like to join your army");
        }
        assertEquals(VILLAGE, VRQueries.viewerId(sp), "the chat phrase did not enlist the player");
        RecruitsFaction rf = VillageEnlistment.recruitsFactionOf(VILLAGE);
        rf.setTeamLeaderID(asLeader ? sp.m_20148_() : VillageFactionManager.FAKE_OWNER);
        ClientManager.ownFaction = rf; // what Recruits syncs to its client
        return f;
    }

    /** Opens Recruits' faction screen and presses one of the buttons this mod adds to it. */
    private static Screen fromFactionScreen(String label) {
        FactionInspectionScreen faction = open(new FactionInspectionScreen());
        press(faction, label);
        return MC.f_91080_;
    }

    @Test
    void armoryCellAndGearSlotChangeTheFactionLoadout() throws Exception {
        VillageFaction f = join(true);
        FactionArmoryScreen armory = (FactionArmoryScreen) fromFactionScreen("Armory");
        assertTrue(VRClientCache.hasArmory && VRClientCache.armoryCanEdit);
        TroopClass rank = TroopClass.byPriority()[0];
        WeaponChoice before = ArmoryAccess.loadoutFor(f, rank).weapon;
        Button weapon = (Button) armory.m_6702_().get(0);
        String said = press(armory, weapon.m_6035_().getString());
        WeaponChoice after = ArmoryAccess.loadoutFor(f, rank).weapon;
        assertTrue(after != before && said.contains(rank.display + ": weapon = " + after.name()), said);
        armory.m_86600_();
        assertEquals(after.display, weapon.m_6035_().getString());

        // The rank's Gear screen: take a helmet from the inventory, drop it on the doll's head slot.
        // The host loads no vanilla recipes to price a helmet from, so the armory is free here.
        VRConfig.COMMON.ARMORY_PIN_COST.set(false);
        try {
            press(armory, "Gear");
            ArmoryGearScreen gear = (ArmoryGearScreen) MC.f_91080_;
            MC.f_91074_.m_150109_().f_35974_.set(0, new ItemStack(Items.f_42468_));
            int[] inv = (int[]) call(gear, "invSlotPos", 0);
            click(gear, inv[0] + 1, inv[1] + 1, 0);
            click(gear, (int) call(gear, "armorX") + 1, (int) call(gear, "armorY") + 1, 0);
        } finally {
            VRConfig.COMMON.ARMORY_PIN_COST.set(true);
        }
        GearKey key = new GearKey(rank, TroopKind.MELEE, 1);
        assertEquals("minecraft:iron_helmet", ArmoryAccess.gearFor(f, key).armor.get(0).head);
        assertTrue(VRClientCache.armoryGear.stream().anyMatch(g -> g.key().equals(key.encode())
                && g.armor().get(0).head().equals("minecraft:iron_helmet")));
    }

    /** A private layout method of a screen: where the player sees a slot. */
    private static Object call(Screen screen, String method, Object... args) throws Exception {
        for (Method m : screen.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        return fail("no " + method);
    }

    /** Lays the screen out by drawing it once, then clicks at (x, y) as the mouse would. */
    private static void click(Screen screen, int x, int y, int button) {
        screen.m_88315_(new GuiGraphics(), x, y, 0);
        screen.m_6375_(x, y, button);
    }

    @Test
    void researchScreenStartsAndCancelsAProject() throws Exception {
        VillageFaction f = join(true);
        ServerLevel level = Host.get().server.m_129783_();
        VillageMaterialStock.add(level, f, ResourceFamily.WOOD, 240);   // what the village has gathered
        VillageMaterialStock.add(level, f, ResourceFamily.STONE, 120);
        FactionTechScreen tech = (FactionTechScreen) fromFactionScreen("Research");
        assertTrue(VRClientCache.hasTech && VRClientCache.techTreeEnabled);

        tech.m_88315_(new GuiGraphics(), 0, 0, 0);   // lays the tree out
        Field boxes = FactionTechScreen.class.getDeclaredField("nodeBoxes");
        boxes.setAccessible(true);
        int[] node = ((Map<?, int[]>) boxes.get(tech)).get(Technology.MILITIA);
        click(tech, node[0] + 2, node[1] + 2, 0);
        tech.m_86600_();
        assertTrue(press(tech, "Research").contains("Research started: Militia."));
        assertTrue(TechState.slotOf(f, Technology.MILITIA) >= 0);
        assertEquals(0, VillageMaterialStock.get(f, ResourceFamily.WOOD));
        assertEquals("militia", VRClientCache.techJobs.get(0).key());

        tech.m_86600_();
        assertTrue(press(tech, "Cancel research").contains("Cancelled Militia. Materials refunded."));
        assertTrue(TechState.slotOf(f, Technology.MILITIA) < 0);
        assertEquals(240, VillageMaterialStock.get(f, ResourceFamily.WOOD));
        assertTrue(VRClientCache.techJobs.isEmpty());
    }

    @Test
    void overviewListsTheVillageAndGoTeleportsThere() {
        join(true);
        Host.type("/tp 1000 64 1000");
        FactionOverviewScreen overview = (FactionOverviewScreen) fromFactionScreen("Command");
        assertFalse(VRClientCache.overview.villages.isEmpty());
        assertTrue(press(overview, "Go").contains("Teleported to your village"));
        ServerPlayer sp = Host.get().player;
        assertTrue(Math.abs(sp.m_20185_() - 1200) < 16 && Math.abs(sp.m_20189_() - 1200) < 16, sp.m_20183_().toString());
        assertTrue(VRClientCache.markers.stream().anyMatch(m -> m.relation == 0 && m.center.m_123341_() == 1200));
    }

    /** A mouse click on the map as Forge's mouse handler gives it: the Pre event first, the screen if not cancelled. */
    private static String mapClick(WorldMapScreen map, int x, int z, int button) {
        return said(() -> {
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(map, x, z, button))) {
                map.m_6375_(x, z, button);
            }
        });
    }

    /** The war room's map, with its troop commands on, centred on the player at 1200 1200. */
    private static WorldMapScreen warRoomMap() {
        Host.type("/tp 1200 64 1200");
        MC.f_91074_.m_6034_(1200, 64, 1200);        // the client's copy of the player: the map centres on it
        press(fromFactionScreen("Command"), "Map");
        assertTrue(VRMapInteraction.interactiveMode);
        return (WorldMapScreen) MC.f_91080_;        // opening asks for the overview
    }

    @Test
    void mapCommandsReachTheServer() {
        join(true);
        if (VillageFactionManager.getFaction("village_1350_1350") == null) {
            Host.type("/setblock 1350 64 1350 village_recruits:tower_spawner", "tick 1300");
        }
        Host.type("/tp 1350 64 1340", "tick 40");   // scouts the other village out of the fog
        WorldMapScreen map = warRoomMap();
        assertTrue(VRClientCache.markers.size() >= 2, VRClientCache.markers.toString());
        // Scale 1, centred on the player: block (x, z) is at pixel (160 + x - 1200, 120 + z - 1200).
        // Right-click own village -> menu (rows 14 px: attack, build, move, teleport).
        // Attack: row 0, the other village, confirm: the server weighs the order.
        mapClick(map, 160, 120, 1);
        mapClick(map, 165, 123, 0);
        mapClick(map, 310, 270, 0);
        assertTrue(mapClick(map, 310, 270, 0).contains("Only our leader is there"));
        // A soldier spawned in the village joins its garrison (beds give him room under the
        // population cap, or the population pass sells him); now the same order marches.
        ServerLevel level = Host.get().server.m_129783_();
        for (int x = 1180; x < 1188; x += 2) {
            level.m_7731_(new BlockPos(x, 64, 1222), Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        }
        Host.type("/summon recruits:recruit 1195 64 1195", "tick 100");   // the group pass takes it in
        assertEquals(2, VRQueries.countRecruitsAtCenter(level, VILLAGE, village().center));
        mapClick(map, 160, 120, 1);
        mapClick(map, 165, 123, 0);
        mapClick(map, 310, 270, 0);
        String said = mapClick(map, 310, 270, 0);
        assertTrue(said.contains("Attack launched against village_1350_1350 (1 marching)")
                && said.contains("Your forces deploy in 30s."), said);
        Host.type("tick 620");                                             // the players' join window
        assertTrue(AttackLockManager.hasAttackersOfFactionNear(level, VillageFactionManager.getFaction("village_1350_1350").center, VILLAGE));
        // Build: row 1, an empty spot, confirm: a tower goes up there on the next activation ticks.
        mapClick(map, 160, 120, 1);
        mapClick(map, 165, 137, 0);
        mapClick(map, -40, 320, 0);
        assertTrue(mapClick(map, -40, 320, 0).contains("A new village will be founded at 1000, 1400."));
        Host.type("tick 60");
        assertFalse(Host.get().server.m_129783_().m_8055_(new BlockPos(1000, 63, 1400)).m_60734_()
                .toString().contains("grass"), "no tower went up");
        VRMapInteraction.interactiveMode = false;
    }

    @Test
    void mapMovesTroopsToAnotherOwnVillage() {
        join(true);
        ServerLevel level = Host.get().server.m_129783_();
        BlockPos outpost = new BlockPos(1400, 64, 1100);   // pixel (360, 20); 192+ blocks from any village
        if (!VILLAGE.equals(VRQueries.factionIdAtCenter(level, outpost))) {
            // Build it from the map (row 1), as the player founds any further village.
            WorldMapScreen map = warRoomMap();
            mapClick(map, 160, 120, 1);
            mapClick(map, 165, 137, 0);
            mapClick(map, 360, 20, 0);
            mapClick(map, 360, 20, 0);
            Host.type("tick 1400");                                      // a villager converts there
        }
        BlockPos to = VillageClaimIntegration.getClaimCenterAt(level, outpost);
        assertEquals(VILLAGE, VRQueries.factionIdAtCenter(level, to), "the built village is not the player's");
        Host.type("/summon recruits:recruit 1195 64 1195", "tick 100");   // joins the home garrison
        int there = VRQueries.countRecruitsAtCenter(level, VILLAGE, to);
        WorldMapScreen map = warRoomMap();
        mapClick(map, 160, 120, 1);
        mapClick(map, 165, 151, 0);          // Move: row 2, the outpost, confirm
        mapClick(map, 360, 20, 0);
        String said = mapClick(map, 360, 20, 0);
        assertTrue(said.contains("Moved 1 soldier to [1400, 1100]."), said);
        assertEquals(there + 1, VRQueries.countRecruitsAtCenter(level, VILLAGE, to));
    }

    @Test
    void rallyButtonAndLeaderBannerJoinTheClient() {
        join(true);
        ServerLevel level = Host.get().server.m_129783_();
        Host.type("/tp 1210 64 1210", "/summon recruits:recruit 1220 64 1220");
        AbstractRecruitEntity mine = level.m_6443_(AbstractRecruitEntity.class,
                new AABB(new BlockPos(1220, 64, 1220)).m_82400_(1), r -> true).get(0);
        UUID group = UUID.randomUUID();          // as hiring and the command screen's group do
        mine.setOwnerUUID(Optional.of(Host.get().player.m_20148_()));
        mine.setIsOwned(true);
        mine.setGroupUUID(group);
        CommandScreen command = open(new CommandScreen());
        VRRallyButton.install(command, 160, 60, List.of(new RecruitsGroup(group, "Guard")));  // what the mixin does
        assertTrue(press(command, "Rally").contains("Rallying 1 recruit(s) to your position."));

        // The village's leader recruit wears the banner on this client once the leaders are flagged.
        Host.type("tick 40");
        VillageFaction f = village();
        UUID leader = VillageNPCGroupManager.findVillageGroupNear(level, VILLAGE, f.center, 64).leader;
        assertTrue(LeaderBannerClient.isLeader(level.m_8791_(leader).m_19879_()));

        // Its chunk unloads and a second soldier leads meanwhile; loaded again, it loses the leader flag.
        Host.type("/summon recruits:recruit 1205 64 1205", "tick 100");
        Entity gone = level.m_8791_(leader);
        gone.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        VillageNPCGroupManager.pruneAndCountMembers(level, VillageNPCGroupManager.findVillageGroupNear(level, VILLAGE, f.center, 64));
        Host.type("tick 40");
        Entity back = gone.m_6095_().m_20615_(level);   // as the chunk loads it from its saved data
        back.m_20084_(leader);
        back.getPersistentData().m_128391_(gone.getPersistentData());
        back.m_6034_(gone.m_20185_(), gone.m_20186_(), gone.m_20189_());
        level.m_7967_(back);
        Host.type("tick 40");
        assertFalse(back.getPersistentData().m_128471_("VR_VillageLeader"));
    }

    /** Right-clicks this area's village merchant at (at, at), summoned there once; its screen opens. */
    private static MerchantScreen merchant(int at) {
        ServerLevel level = Host.get().server.m_129783_();
        AABB near = new AABB(new BlockPos(at, 64, at)).m_82400_(2);
        if (level.m_6443_(MerchantEntity.class, near, e -> true).isEmpty()) {
            Host.type("/summon workers:merchant " + at + " 64 " + at, "tick 40");
        }
        Host.type("/tp " + (at + 2) + " 64 " + (at + 2));
        MerchantEntity m = level.m_6443_(MerchantEntity.class, near, e -> true).get(0);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(Host.get().player, InteractionHand.MAIN_HAND, m));
        assertTrue(MerchantClient.view.leaderView);
        return (MerchantScreen) MC.f_91080_;
    }

    @Test
    void merchantOpensOnInteractAndItsButtonsReachTheServer() {
        join(true);
        MerchantScreen screen = merchant(1203);
        press(screen, "Manage \u00bb");
        Host.type("/give minecraft:emerald 16");
        press(screen, "+16");                                   // deposit
        assertEquals(16, MerchantClient.view.merchantEmeralds);
        assertTrue(Host.get().player.m_150109_().f_35974_.stream().noneMatch(st -> st.m_41720_() == Items.f_42616_));
        press(screen, "\u203a");                               // first row's price up one
        S2CMerchantData.Row row = MerchantClient.view.rows.get(0);
        assertTrue(row.editablePrice() >= 2, row.toString());
    }

    /** Presses the last button with this label. */
    private static String pressLast(Screen screen, String label) {
        Button last = null;
        for (Object w : screen.m_6702_()) {
            if (w instanceof Button b && b.m_6035_().getString().equals(label)) last = b;
        }
        assertNotNull(last, label);
        return said(last::m_5691_);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    void merchantBuysGoodsAndTheLeaderTakesFromTheStock() {
        VillageFaction f = join(true);
        Host.type("/tp 1192 64 1192", "/give minecraft:oak_planks 64", "/give minecraft:emerald 4");
        MerchantScreen screen = merchant(1190);
        press(screen, "Manage \u00bb");
        press(screen, "+All");                                  // the merchant pays from these
        press(screen, "\u00ab Trade");
        int wood = VillageMaterialStock.get(f, ResourceFamily.WOOD);
        int emeralds = MerchantClient.view.merchantEmeralds;
        press(screen, "\u203a");                               // the first row (Wood) for one emerald
        assertTrue(press(screen, "Sell").contains("Sold for 1 emerald."));
        assertTrue(VillageMaterialStock.get(f, ResourceFamily.WOOD) > wood);
        assertEquals(emeralds - 1, MerchantClient.view.merchantEmeralds);

        press(screen, "Manage \u00bb");
        press(screen, "Stock \u00bb");
        wood = VillageMaterialStock.get(f, ResourceFamily.WOOD);
        assertTrue(press(screen, "Take").contains("Took " + Math.min(64, wood) + " from the village stock."));
        assertEquals(Math.max(0, wood - 64), MerchantClient.view.rows.get(0).factionStock());
    }

    @Test
    void merchantLeaderSetsTradeReserveStockReserveTaxAndBuyCap() {
        VillageFaction f = join(true);
        MerchantScreen screen = merchant(1185);
        String res = last(MerchantClient.view.rows).key();
        press(screen, "Manage \u00bb");
        int floor = MerchantClient.view.merchantEmeraldFloor;
        pressLast(screen, "\u203a");                           // the Trade reserve's, below the rows'
        assertEquals(floor + 16, MerchantClient.view.merchantEmeraldFloor);

        // Reserve and auto-sell on the last row, so no other test's wood and stone are held back.
        press(screen, "Stock \u00bb");
        int reserve = MerchantData.reserveFor(f.id, res);
        pressLast(screen, "\u203a");
        assertEquals(reserve + 8, MerchantData.reserveFor(f.id, res));
        assertEquals(reserve + 8, last(MerchantClient.view.rows).reserve());

        press(screen, "\u00ab Prices");
        press(screen, "Tax \u00bb");
        S2CMerchantData.TaxRow tax = MerchantClient.view.taxRows.get(0);
        press(screen, "\u203a");
        assertEquals(tax.tax() + 1, MerchantData.recruitTaxFor(f.id, tax.type()));
        assertEquals(tax.tax() + 1, MerchantClient.view.taxRows.get(0).tax());

        press(screen, "\u00ab Prices");
        press(screen, "Auto \u00bb");
        int sell = last(MerchantClient.view.rows).sellThreshold();
        pressLast(screen, "+");                                 // the last row's sell threshold
        assertEquals(sell + 16, MerchantData.sellThresholdFor(f.id, res));
        assertEquals(sell + 16, last(MerchantClient.view.rows).sellThreshold());
    }

    @Test
    void contractBoardOffersWorkToAFreeAgentWhoTakesIt() {
        village();
        leave();
        ServerLevel level = Host.get().server.m_129783_();
        if (level.m_6443_(VillagerNobleEntity.class, new AABB(new BlockPos(1190, 64, 1215)).m_82400_(2), e -> true).isEmpty()) {
            Host.type("/summon recruits:villager_noble 1190 64 1215", "tick 120");   // the village's noble posts work
        }
        Host.type("/tp 1192 64 1215", "/vrcontracts");
        Screen board = MC.f_91080_;
        assertTrue(board instanceof ContractClient.Board, String.valueOf(board));
        assertTrue(ContractClient.view.eligible && !ContractClient.view.rows.isEmpty());
        int active = ContractData.active(Host.get().player.m_20148_()).size();
        press(board, "Accept");
        assertEquals(active + 1, ContractData.active(Host.get().player.m_20148_()).size());
        assertEquals(active + 1, ContractClient.view.activeCount);
    }

    @Test
    void withoutAFactionTheScreensGetEmptyReadOnlyPages() {
        leave();
        VRClientCache.clear();
        FactionArmoryScreen armory = open(new FactionArmoryScreen(null));
        assertTrue(VRClientCache.hasArmory);
        assertFalse(VRClientCache.armoryCanEdit);
        assertTrue(press(armory, "Reset all").contains("Only the faction leader can change the Armory."));
    }
}
