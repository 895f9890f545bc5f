package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SRequestArmory;
import com.example.villagerecruits.network.C2SRequestOverview;
import com.example.villagerecruits.network.C2SRequestTech;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.faction.FactionInspectionScreen;
import com.talhanation.recruits.world.RecruitsFaction;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.widget.ExtendedButton;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the Village Recruits entry buttons to Recruits' FactionInspectionScreen, below its footer.
 * Leaders get Armory + Command; anyone can open the Research screen. Each button sends its
 * request and swaps to that screen with the faction screen as its parent.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionScreenInjector {

    // Footer column offsets from guiLeft.
    private static final int FOOTER_COL_LEFT = 7;
    private static final int FOOTER_COL_MID = 87;
    private static final int FOOTER_COL_RIGHT = 169;
    private static final int BUTTON_W = 60;
    private static final int BUTTON_H = 20;
    private static final int ROW_GAP = 2;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only Recruits' faction inspection screen gets the extra buttons; every other screen is
        // left alone.
        if (!(event.getScreen() instanceof FactionInspectionScreen screen)) return;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        // Faction data comes from Recruits' static ClientManager; no buttons until it has synced.
        RecruitsFaction own = ClientManager.ownFaction;
        // Until the faction has synced, no buttons are added, not even Research.
        if (own == null) return;
        UUID leader = own.getTeamLeaderUUID();
        // A faction with no leader id gives nobody the leader buttons.
        boolean isLeader = leader != null && leader.equals(player.m_20148_());

        // Layout fields are read off the screen by reflection, falling back to its defaults.
        int guiLeft = readInt(screen, "guiLeft", (screen.f_96543_ - 236) / 2 + 2);
        int guiTop = readInt(screen, "guiTop", (int) (screen.f_96544_ * 0.1));
        int units = readInt(screen, "units", 2);
        int colLeft = guiLeft + FOOTER_COL_LEFT;
        int colMid = guiLeft + FOOTER_COL_MID;
        int colRight = guiLeft + FOOTER_COL_RIGHT;
        // 42 + 88 + 5 = 135 px plus 18 px per unit. For example, units 2 gives guiTop + 171, and
        // the buttons sit one row lower at guiTop + 193.
        int baseFooterY = guiTop + 42 + 88 + 5 + units * 18;
        int buttonY = baseFooterY + BUTTON_H + ROW_GAP;

        if (isLeader) {
            // The request is sent before the screen switch, so the reply may arrive while the new
            // screen still shows its loading state.
            event.addListener(new ExtendedButton(colLeft, buttonY, BUTTON_W, BUTTON_H, Component.m_237113_("Armory"),
                    b -> { VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory());
                           Minecraft.m_91087_().m_91152_(new FactionArmoryScreen(screen)); }));
            event.addListener(new ExtendedButton(colMid, buttonY, BUTTON_W, BUTTON_H, Component.m_237113_("Command"),
                    b -> { VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
                           Minecraft.m_91087_().m_91152_(new FactionOverviewScreen(screen)); }));
        }

        // Read-only tech browser, open to every faction member.
        event.addListener(new ExtendedButton(colRight, buttonY, BUTTON_W, BUTTON_H, Component.m_237113_("Research"),
                b -> { VRNetwork.CHANNEL.sendToServer(new C2SRequestTech());
                       Minecraft.m_91087_().m_91152_(new FactionTechScreen(screen)); }));
    }

    /** Read an int field by name via reflection, searching superclasses; fallback if absent or unreadable. */
    private static int readInt(Object obj, String name, int fallback) {
        // getDeclaredField sees only a class's own fields, so the search walks up the
        // superclasses. Any failure other than a missing field, such as a non-int type, returns
        // the fallback at once.
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.getInt(obj);
            }
            catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
            catch (Throwable t) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private FactionScreenInjector() {
    }
}
