package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.example.villagerecruits.client.FactionArmoryScreen;
import com.example.villagerecruits.client.FactionOverviewScreen;
import com.example.villagerecruits.client.FactionScreenInjector;
import com.example.villagerecruits.client.FactionTechScreen;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.WeaponChoice;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.faction.FactionInspectionScreen;
import com.talhanation.recruits.world.RecruitsFaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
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

    private static boolean clientSubscribed;

    @BeforeAll
    static void actAsClientToo() {
        Host.type("/tp 1200 64 1200");
        // Client-side handlers run only when this process is (also) the client.
        FMLEnvironment.dist = Dist.CLIENT;
        ClientLevel level = new ClientLevel() {
            @Override
            public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() {
                return java.util.List.of(MC.f_91074_);
            }

            @Override
            public net.minecraft.server.MinecraftServer m_7654_() {
                return null; // a client level has no server
            }
        };
        MC.f_91073_ = level;
        MC.f_91074_ = new LocalPlayer(level, Host.get().player.m_36316_());
        // The client-only subscribers Forge registers on a client.
        if (!clientSubscribed) {
            clientSubscribed = true;
            MinecraftForge.EVENT_BUS.register(FactionScreenInjector.class);
        }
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
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            b.m_5691_();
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
    void armoryCellAndGearSlotChangeTheFactionLoadout() {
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
        assertEquals(1, VRClientCache.overview.villages.size());
        assertTrue(press(overview, "Go").contains("Teleported to your village"));
        ServerPlayer sp = Host.get().player;
        assertTrue(Math.abs(sp.m_20185_() - 1200) < 16 && Math.abs(sp.m_20189_() - 1200) < 16, sp.m_20183_().toString());
        assertTrue(VRClientCache.markers.stream().anyMatch(m -> m.relation == 0 && m.center.m_123341_() == 1200));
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
