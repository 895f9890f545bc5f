/*
 * Follows a tank factory from the founding of its village to its foreman's board, with this
 * process acting as both server and client. The server half enlists the player, stocks the tower
 * chest, makes the next lot a tank factory and ticks until the factory site has a worker. The
 * client half swaps in a stub ClientLevel and a LocalPlayer and sets FMLEnvironment.dist to
 * CLIENT, then posts the right-click and reads the board through a GuiGraphics that only records
 * the strings it is asked to draw. restore puts each of these client fields back after all tests.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.client.factory.FactoryScreen;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.tanks.TankMagazine;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The foreman's factory board through the message channel, this process also being the client. */
class FactoryScreenTest {

    /**
     * LEVEL and PLAYER hold the client level and player present when the class loads, for restore
     * to put back.
     */
    private static final Minecraft MC = Minecraft.m_91087_();
    private static final String VILLAGE = "village_9200_9200";
    private static final ClientLevel LEVEL = MC.f_91073_;
    private static final LocalPlayer PLAYER = MC.f_91074_;

    @AfterAll
    static void restore() {
        MC.m_91152_(null);
        MC.f_91073_ = LEVEL;
        MC.f_91074_ = PLAYER;
        // dist is set to DEDICATED_SERVER whatever it held before the test.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
    }

    private static <T extends Entity> T near(Class<T> type, int x, int z) {
        // Searches a box around block (x, 64, z), widened by m_82400_(2), and takes the first
        // match; if there is none, get(0) throws and the test fails.
        return Host.get().server.m_129783_().m_6443_(type, new AABB(new BlockPos(x, 64, z)).m_82400_(2), e -> true).get(0);
    }

    /** Right-clicks the foreman as Forge would, then returns the texts the open board draws. */
    private static List<String> talkTo(Entity foreman) {
        // Posted on Forge's event bus, the event reaches the mod's handlers as a real click would;
        // the board is then read from whatever screen that opened.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(Host.get().player, InteractionHand.MAIN_HAND, foreman));
        return drawn();
    }

    /** The texts the open board draws. */
    private static List<String> drawn() {
        List<String> out = new ArrayList<>();
        // Only the string overload is overridden: it records each text and returns 0, so rendering
        // the screen just collects its strings.
        MC.f_91080_.m_88315_(new GuiGraphics() {
            @Override
            public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
                out.add(text);
                return 0;
            }
        }, 0, 0, 0);
        return out;
    }

    @Test
    void foremanOpensTheReportAndItShowsHisOrders() {
        Host.type("/tp 9200 64 9200");
        // The village is founded only once, and a rerun in the same host reuses it.
        if (VillageFactionManager.getFaction(VILLAGE) == null) {
            Host.type("/setblock 9200 64 9200 village_recruits:tower_spawner", "tick 1300");
        }
        VillageFaction f = VillageFactionManager.getFaction(VILLAGE);
        ServerPlayer sp = Host.get().player;
        // A team left by another test is dropped from both the Recruits faction and the scoreboard
        // before the player joins here.
        if (sp.m_5647_() != null) {   // out of another test's village, as Recruits' "leave faction" does
            VillageEnlistment.recruitsFactionOf(sp.m_5647_().m_5758_()).removeMember(sp.m_6302_());
            sp.m_9236_().m_6188_().m_83495_(sp.m_6302_());
        }
        Host.type("/tp 9200 64 9205", "I would like to join your army");
        // viewerId must name this village, which confirms the join landed where the board will
        // look.
        assertEquals(VILLAGE, VRQueries.viewerId(sp));

        // The village's stone pays for the factory's walls; the next lot becomes the factory, and the
        // builder the village hires builds it and the factory hires its foreman and machinists.
        Container chest = (Container) sp.m_284548_().m_7702_(BlockPos.m_122022_(
                PlayerStorageChest.chestsOf(VillageFaction.centerKey(f.center)).iterator().next()));
        // Three stacks of 64 go into the first three slots of the tower chest.
        for (int i = 0; i < 3; i++) chest.m_6836_(i, new ItemStack(Items.f_42594_, 64));
        assertTrue(Host.type("/vrtanks factory").contains("will be built as a tank factory."));
        // The merchant stands five blocks off the center in x and z, where near finds it later for
        // the emerald deposit.
        Host.type("/summon workers:merchant 9195 64 9195");
        VillageProductionManager.Site site = null;
        // At most 50 rounds of 200 ticks, 10000 ticks in all, stopping once a tank factory site
        // has a worker; if several sites match, the last one listed is kept.
        for (int i = 0; i < 50 && (site == null || site.workerId == null); i++) {
            Host.type("tick 200");
            for (VillageProductionManager.Site s : VillageProductionManager.sitesOf(VILLAGE)) {
                if (s.subtype == ProductionSubtype.TANK_FACTORY) site = s;
            }
        }
        assertNotNull(site, "no factory was built");
        // The site's workerId is the foreman, looked up by that id on the server level.
        Entity foreman = sp.m_284548_().m_8791_(site.workerId);
        // The template's barrel is the factory's magazine.
        String tanks = Host.type("/vrtanks");
        // The counts are exact: 1 crate loaded and 0 shells.
        assertTrue(tanks.contains(VILLAGE + " factory: yes, 1 crate(s) loaded, 0 shell(s)"), tanks);

        FMLEnvironment.dist = Dist.CLIENT;   // the S2C handler runs only on a client
        // Only two methods are overridden; the player list reads MC.f_91074_ when called, so it
        // holds the LocalPlayer set just below.
        ClientLevel client = new ClientLevel() {
            @Override
            public List<? extends Player> m_6907_() {
                return List.of(MC.f_91074_);
            }

            @Override
            public MinecraftServer m_7654_() {
                return null;   // a client level has no server
            }
        };
        MC.f_91073_ = client;
        // The client player is built on the stub level from sp.m_36316_(), the server player's
        // own.
        MC.f_91074_ = new LocalPlayer(client, sp.m_36316_());
        List<String> shown = talkTo(foreman);
        // The click must have opened a FactoryScreen, or this cast fails.
        FactoryScreen screen = (FactoryScreen) MC.f_91080_;
        // The board must show the title with the village id, "on duty" and "75%", and must not
        // show "hiring".
        assertTrue(shown.containsAll(List.of("Machinist Foreman - " + VILLAGE, "on duty", "75%")) && !shown.contains("hiring"),
                shown.toString());
        assertTrue(screen.m_6702_().isEmpty(), "the board has no buttons");

        // With emeralds at the merchant, the production pass has the foreman buy supplies into the
        // factory's chest, and pushes the open board its new state unasked.
        MerchantTradeEngine.depositEmeralds(near(MerchantEntity.class, 9195, 9195), 64);
        Host.type("tick 20");
        int iron = TankMagazine.stocked(sp.m_284548_(), f, Items.f_42416_);
        assertTrue(iron > 0, "the foreman bought no iron");
        shown = drawn();
        // assertSame proves the push refreshed the open board in place rather than opening a new
        // one; the stock line must read iron (+iron) / 2, so the gain shown equals the whole
        // count.
        assertSame(screen, MC.f_91080_);   // refreshed in place
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("last order: ")) && shown.contains(iron + " (+" + iron + ") / 2"), shown.toString());
    }
}
