package com.example.villagerecruits.client;

import com.example.villagerecruits.client.faction.FactionEditorSession;
import com.example.villagerecruits.client.structure.StructureEditorSession;
import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.network.C2SCommandAttack;
import com.example.villagerecruits.network.C2SCommandBuild;
import com.example.villagerecruits.network.C2SCommandMoveTroops;
import com.example.villagerecruits.network.C2SCommandTeleport;
import com.example.villagerecruits.network.C2SRequestOverview;
import com.example.villagerecruits.network.Marker;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The troop-control overlay on the Recruits world map.
 *
 * Villages, battles and convoys are always drawn on top of the map, with a
 * tooltip for whatever is under the cursor. Input is only intercepted once
 * interactive mode has been turned on: right-click one of your own villages
 * to open a small command menu (attack, build a village, move troops,
 * teleport), then pick a target and scroll to set how many to send.
 */
@Mod.EventBusSubscriber(modid = "village_recruits",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class VRMapInteraction {

    /**
     * Troop commands from the map are off until explicitly turned on. While it
     * is off this class cancels no click, so the map behaves as Recruits ships
     * it. Closing the map or logging out turns it off again.
     */
    public static volatile boolean interactiveMode = false;

    /**
     * The command flow runs NONE -> MENU, then one of three paths: PICK_ATTACK -> ATTACK_AMOUNT,
     * PICK_BUILD -> BUILD_AMOUNT, or PICK_MOVE_DEST -> MOVE_AMOUNT. Teleport is sent straight from
     * MENU. Every path ends in reset(), which returns to NONE.
     */
    private enum Mode { NONE, MENU, PICK_ATTACK, PICK_BUILD, PICK_MOVE_DEST, MOVE_AMOUNT, ATTACK_AMOUNT, BUILD_AMOUNT }
    private static Mode mode = Mode.NONE;
    /**
     * Only a right-click on one of your own villages in NONE sets this. Every later phase reads it
     * as the commanding village.
     */
    private static BlockPos pendingAttacker = null; // also the move SOURCE once in PICK_MOVE_DEST
    private static BlockPos pendingMoveDest = null;
    private static BlockPos pendingAttackTarget = null;
    private static BlockPos pendingBuildSpot = null;
    /**
     * amount stays within 1..amountMax. Each picking phase sets both values before entering an
     * amount mode, and scrolling clamps to that range.
     */
    private static int amount = 1;
    private static int amountMax = 1;

    // Where the little command menu popped up.
    private static int menuX = 0;
    private static int menuY = 0;
    private static final int MENU_W = 92;
    private static final int MENU_ROW_H = 14;
    /**
     * Four rows of 14 px gives 56 px. The click handler finds the row by dividing by MENU_ROW_H,
     * so adding an entry means raising the factor here as well.
     */
    private static final int MENU_H = 4 * MENU_ROW_H;

    // Click-to-village tolerance, in SCREEN pixels (squared). Forgiving on
    // purpose: at a zoomed-out map scale villages sit only a few pixels apart.
    private static final int HIT_RADIUS_SQ = 18 * 18;

    // Re-ask for the overview periodically while the map is open.
    private static final long REFRESH_MS = 1_500L;
    /**
     * A value of 0 makes the next rendered frame send a request at once. Logging out puts it back
     * to 0 so the next server is asked on its first frame.
     */
    private static long lastRefresh = 0L;

    // Why a click did not do anything is otherwise invisible, so a short
    // notice replaces the mode hint for a few seconds.
    private static String notice = null;
    private static long noticeUntil = 0L;
    private static final long NOTICE_MS = 3_000L;

    /**
     * A new notice overwrites the previous one and restarts the 3-second window. It only shows
     * while interactive mode is on, because rendering returns before the hint otherwise.
     */
    private static void notice(String text) {
        notice = text;
        noticeUntil = System.currentTimeMillis() + NOTICE_MS;
    }

    private VRMapInteraction() {}

    /** Put the map straight back into plain-pan / plain-zoom mode. */
    public static void reset() {
        // Leaves interactiveMode, the notice and the menu position untouched. Callers that also
        // leave interactive mode clear that flag themselves.
        mode = Mode.NONE;
        pendingAttacker = null;
        pendingMoveDest = null;
        pendingAttackTarget = null;
        pendingBuildSpot = null;
        amount = 1;
        amountMax = 1;
    }

    /** Asks the server for the overview as soon as the map opens. */
    @SubscribeEvent
    public static void onMapOpen(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof WorldMapScreen) {
            // Sent regardless of lastRefresh and without updating it, so the first rendered frame
            // may send a second request.
            VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
        }
    }

    /** Leaves interactive mode and drops any half-finished command. */
    @SubscribeEvent
    public static void onMapClose(ScreenEvent.Closing event) {
        if (event.getScreen() instanceof WorldMapScreen) {
            interactiveMode = false;
            reset();
        }
    }

    /**
     * The client caches and editor sessions are static, so they are cleared
     * on disconnect to keep the previous server's data out of the next one.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        VRClientCache.clear();
        FactionEditorSession.reset();
        StructureEditorSession.reset();
        interactiveMode = false;
        reset();
        lastRefresh = 0;
    }

    /**
     * Draws every frame in this order: refresh request, villages, battles, convoys, one tooltip,
     * then the interactive hint and popup. The popup is drawn last so it covers the tooltip.
     */
    @SubscribeEvent
    public static void onMapRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof WorldMapScreen map)) return;

        // Runs always, not only in interactive mode, so the map stays live;
        // the request is throttled to once per REFRESH_MS.
        long now = System.currentTimeMillis();
        // Uses a strict comparison. With lastRefresh at 0 the first frame always sends.
        if (now - lastRefresh > REFRESH_MS) {
            lastRefresh = now;
            VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
        }

        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();

        // Screen position is offset + world * scale. Example: scale 0.5, offX 100, block x 200 ->
        // pixel 200. The build phase inverts this.
        double scale   = MapAccess.scale();
        double offX    = MapAccess.offsetX(map);
        double offZ    = MapAccess.offsetZ(map);

        // The village whose marker is within HOVER_RADIUS of the cursor; it
        // gets the tooltip below.
        Marker hovered = null;

        for (Marker m : VRClientCache.markers) {
            int px = (int) (offX + m.center.m_123341_() * scale);
            int pz = (int) (offZ + m.center.m_123343_() * scale);
            // Skips markers more than 24 px beyond the screen edges. The margin keeps markers that
            // are only partly off screen, and their labels, drawn.
            if (px < -24 || px > map.f_96543_ + 24) continue;
            if (pz < -24 || pz > map.f_96544_ + 24) continue;
            // Village hover uses a 9 px square box, not the circular click radius. When several
            // markers match, the last one in the list wins.
            if (Math.abs(mouseX - px) <= 9 && Math.abs(mouseY - pz) <= 9) {
                hovered = m;
            }

            byte rel = m.relation;
            // Stale markers are drawn with a faded colour.
            int dot = m.stale ? fade(dotColor(rel)) : dotColor(rel);

            // Outlined icons are drawn four times in black, each shifted one pixel, and then once
            // in colour on top. This gives a one-pixel black rim.
            if (m.capital) {
                // The capital wears a crown icon instead of a plain dot.
                for (int[] o : ICON_OUTLINE) drawIcon(g, px + o[0], pz + o[1], CAPITAL_ICON, ICON_SCALE, 0xFF000000);
                drawIcon(g, px, pz, CAPITAL_ICON, ICON_SCALE, dot);
            } else {
                // An 8x8 square under a 6x6 one leaves a one-pixel frame. The frame is dark grey
                // for stale markers.
                g.m_280509_(px - 4, pz - 4, px + 4, pz + 4,
                        m.stale ? 0xFF303030 : 0xFF000000);
                g.m_280509_(px - 3, pz - 3, px + 3, pz + 3, dot);
            }

            // Recruit count above the marker.
            int label = m.stale ? fade(textColor(rel)) : textColor(rel);
            g.m_280137_(font, Integer.toString(m.recruitCount), px, pz - 16, label);
            if (m.stale) {
                g.m_280137_(font, ago(m.secondsSinceSeen), px, pz + 8, 0xFF888888);
            }
        }

        // Fights in progress, with the two sides' numbers over them.
        Marker.BattleMarker hoveredBattle = null;
        for (Marker.BattleMarker b : VRClientCache.battles) {
            int px = (int) (offX + b.site().m_123341_() * scale);
            int pz = (int) (offZ + b.site().m_123343_() * scale);
            if (px < -24 || px > map.f_96543_ + 24) continue;
            if (pz < -24 || pz > map.f_96544_ + 24) continue;
            String[] icon = battleIcon(b.battlefield(), b.armour());
            for (int[] o : ICON_OUTLINE) drawIcon(g, px + o[0], pz + o[1], icon, ICON_SCALE, 0xFF000000);
            // Once either side is routed, the icon and tally turn yellow instead of red.
            boolean decided = b.attackersRouted() || b.defendersRouted();
            drawIcon(g, px, pz, icon, ICON_SCALE, decided ? 0xFFFFDD55 : 0xFFFF6666);
            String tally = b.attackers() + " v " + b.defenders();
            g.m_280137_(font, tally, px, pz - 18, decided ? 0xFFDD55 : 0xFFAAAA);
            if (Math.abs(mouseX - px) <= HOVER_RADIUS && Math.abs(mouseY - pz) <= HOVER_RADIUS) {
                hoveredBattle = b;
            }
        }

        // Live supply convoys at their current position.
        Marker.ConvoyMarker hoveredConvoy = null;
        for (Marker.ConvoyMarker c : VRClientCache.convoys) {
            int px = (int) (offX + c.at().m_123341_() * scale);
            int pz = (int) (offZ + c.at().m_123343_() * scale);
            if (px < -24 || px > map.f_96543_ + 24) continue;
            if (pz < -24 || pz > map.f_96544_ + 24) continue;
            for (int[] o : ICON_OUTLINE) drawIcon(g, px + o[0], pz + o[1], CONVOY_ICON, ICON_SCALE, 0xFF000000);
            drawIcon(g, px, pz, CONVOY_ICON, ICON_SCALE, convoyColor(c));
            if (c.escorted()) {
                g.m_280137_(font, "ESCORT", px, pz - 18, 0x55FFFF);
            }
            if (Math.abs(mouseX - px) <= HOVER_RADIUS && Math.abs(mouseY - pz) <= HOVER_RADIUS) {
                hoveredConvoy = c;
            }
        }
        // Convoy first, then battle, then village when they overlap.
        if (hoveredConvoy != null) {
            g.m_280666_(font, describeConvoy(hoveredConvoy), mouseX, mouseY);
        } else if (hoveredBattle != null) {
            g.m_280666_(font, describeBattle(hoveredBattle), mouseX, mouseY);
        } else if (hovered != null) {
            g.m_280666_(font, describe(hovered), mouseX, mouseY);
        }

        // Everything above draws in every mode. Only the hint and the popups below need
        // interactive mode.
        if (!interactiveMode) return;

        // Mode hint, since this is a sub-state with its own cursor rules.
        String hint;
        int hintColor;
        switch (mode) {
            case PICK_ATTACK -> { hint = "Click an enemy village to attack (Esc to cancel)"; hintColor = 0xFF5555; }
            case PICK_BUILD  -> { hint = "Click an empty spot to build a village (Esc to cancel)"; hintColor = 0x55FF55; }
            case PICK_MOVE_DEST -> { hint = "Click one of YOUR villages to send troops to (Esc to cancel)"; hintColor = 0x55AAFF; }
            case MOVE_AMOUNT, ATTACK_AMOUNT, BUILD_AMOUNT -> { hint = "Scroll to set amount, left-click to confirm (Esc to cancel)"; hintColor = 0x55AAFF; }
            default  -> { hint = "Interactive mode: right-click your village to command it"; hintColor = 0xFFFFFF; }
        }
        // An expired notice is cleared here, lazily, the first time a frame finds it out of date.
        if (notice != null && System.currentTimeMillis() < noticeUntil) {
            hint = notice;
            hintColor = 0xFFAA00;
        } else {
            notice = null;
        }
        g.m_280137_(font, hint, map.f_96543_ / 2, 6, hintColor);

        if (mode == Mode.MENU) {
            renderMenu(g, font);
        } else if (mode == Mode.MOVE_AMOUNT || mode == Mode.ATTACK_AMOUNT || mode == Mode.BUILD_AMOUNT) {
            renderAmount(g, font);
        }
    }

    // ------------------------------------------------------------- menu

    private static void renderMenu(GuiGraphics g, Font font) {
        // Solid box on top of the map so the markers below do not show through.
        g.m_280509_(menuX, menuY, menuX + MENU_W, menuY + MENU_H, 0xF0202020);
        drawBorder(g, menuX, menuY, MENU_W, MENU_H);
        // Row i is drawn at menuY + i * MENU_ROW_H + 3. The order must match the row indices in
        // onMapClick: 0 attack, 1 build, 2 move, 3 teleport.
        g.m_280056_(font, "Attack",          menuX + 6, menuY + 3,                          0xFF5555, false);
        g.m_280056_(font, "Build village",   menuX + 6, menuY + MENU_ROW_H + 3,             0x55FF55, false);
        g.m_280056_(font, "Move troops",     menuX + 6, menuY + MENU_ROW_H * 2 + 3,         0x55AAFF, false);
        g.m_280056_(font, "Teleport",        menuX + 6, menuY + MENU_ROW_H * 3 + 3,         0xFFFF55, false);
    }

    /**
     * The popup is 150 px wide, and 42 px high for attack or 14 px otherwise. The click handler
     * clamps menuX/menuY with these same sizes, so change both places together.
     */
    private static void renderAmount(GuiGraphics g, Font font) {
        int w = 150;
        if (mode == Mode.ATTACK_AMOUNT) {
            int h = 42;
            g.m_280509_(menuX, menuY, menuX + w, menuY + h, 0xF0202020);
            drawBorder(g, menuX, menuY, w, h);
            // Shows the same "one stays behind" figure used for amountMax. Example: 7 recruits
            // shows 6 and allows 6. With 0 or 1 recruits it shows 0, while amountMax is still 1.
            g.m_280056_(font, "Your attackers: " + Math.max(0, sourceRecruitCount() - 1),
                    menuX + 6, menuY + 3, 0xFF7777, false);
            g.m_280056_(font, "Enemy defenders: " + targetRecruitCount(),
                    menuX + 6, menuY + 14 + 3, 0xFFAAAA, false);
            g.m_280056_(font, "Send: " + amount + " / " + amountMax,
                    menuX + 6, menuY + 28 + 3, 0xFFFF55, false);
            return;
        }
        if (mode == Mode.BUILD_AMOUNT) {
            int h = 14;
            g.m_280509_(menuX, menuY, menuX + w, menuY + h, 0xF0202020);
            drawBorder(g, menuX, menuY, w, h);
            g.m_280056_(font, "Settlers: " + amount + " / " + amountMax,
                    menuX + 6, menuY + 3, 0x55FF55, false);
            return;
        }
        int h = 14;
        g.m_280509_(menuX, menuY, menuX + w, menuY + h, 0xF0202020);
        drawBorder(g, menuX, menuY, w, h);
        g.m_280056_(font, "Send: " + amount + " / " + amountMax,
                menuX + 6, menuY + 3, 0x55AAFF, false);
    }

    // Icons drawn on the map itself as '#' masks.
    private static final String[] CAPITAL_ICON = {
        "    #    ",
        "    #    ",
        "   ###   ",
        "#########",
        " ####### ",
        "  #####  ",
        "  ## ##  ",
        " ##   ## ",
        "##     ##"
    };

    private static final String[] SKIRMISH_ICON = {
        "           #",
        "          ##",
        "         ## ",
        "        ##  ",
        "       ##   ",
        "      ##    ",
        "     ###    ",
        "   ####     ",
        "  ####      ",
        " ####       ",
        "####        ",
        "###         ",
        "##          "
    };
    private static final String[] BATTLE_ICON = {
        "           #",
        "          # ",
        "         #  ",
        "        ##  ",
        "       ###  ",
        "      ###   ",
        "     ###    ",
        "    ###     ",
        "   ####     ",
        "  ## ##     ",
        " ##   #     ",
        "##          ",
        "#           "
    };

    private static final String[] SWORD_ICON = {
        "          ##",
        "         ###",
        "        ### ",
        "       ###  ",
        "      ###   ",
        "     ###    ",
        "    ###     ",
        "   ###      ",
        "  ###       ",
        " #####      ",
        "###  ##     ",
        "##    #     ",
        "#           "
    };

    /** A plain side-view tank. */
    private static final String[] TANK_ICON = {
        "      #####  ",
        "###########  ",
        "     ########",
        "   ##########",
        "  ###########",
        " ############",
        "### ## ## ###",
        " ########### "
    };

    /** The supply convoy marker. */
    private static final String[] CONVOY_ICON = {
        " ######## ",
        "##########",
        "##########",
        "####  ####",
        "##########",
        "##########",
        "####  ####",
        "##########",
        "##########",
        " ######## "
    };

    /** Icons are drawn at 2x on the map. */
    private static final int ICON_SCALE = 2;

    /**
     * One-pixel offsets left, right, up and down, used for the black outline pass.
     */
    private static final int[][] ICON_OUTLINE = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    /** Hover radius for battle and convoy icons, in screen pixels. */
    private static final int HOVER_RADIUS = 9;

    /**
     * Draws a mask as small filled squares centred on (cx, cz), each cell
     * {@code scale} screen pixels.
     */
    private static void drawIcon(GuiGraphics g, int cx, int cz, String[] mask, int scale, int color) {
        // The width comes from the longest row, and shorter rows count as blank beyond their end.
        // Centring example: CAPITAL_ICON has 9 columns, so at scale 2 it spans 18 px and x0 = cx -
        // 9.
        int rows = mask.length;
        int cols = 0;
        for (String r : mask) cols = Math.max(cols, r.length());
        int x0 = cx - cols * scale / 2;
        int y0 = cz - rows * scale / 2;
        for (int row = 0; row < rows; row++) {
            int len = mask[row].length();
            for (int col = 0; col < cols; col++) {
                if (col >= len || mask[row].charAt(col) != '#') continue;
                int x = x0 + col * scale;
                int y = y0 + row * scale;
                g.m_280509_(x, y, x + scale, y + scale, color);
            }
        }
    }

    /**
     * Four one-pixel white lines, drawn inside the box bounds, so the border never grows the box.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + 1, 0xFFFFFFFF);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFFFFFFFF);
        g.m_280509_(x, y, x + 1, y + h, 0xFFFFFFFF);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFFFFFFFF);
    }

    // ------------------------------------------------------------- input

    @SubscribeEvent
    public static void onMapClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Each phase handles its click and returns. Once interactive mode is on, every click
        // outside NONE is cancelled, so the map never sees it mid-command.
        if (!(event.getScreen() instanceof WorldMapScreen map)) return;
        double mx = event.getMouseX();
        double my = event.getMouseY();
        int button = event.getButton();

        // Not toggled on -> hands off. Returning without cancelling means the
        // click goes to the map exactly as Recruits wired it.
        if (!interactiveMode) return;

        // --- MENU CHOICE PHASE ---
        if (mode == Mode.MENU) {
            // Any mouse button picks a row here. A click outside the box closes the menu and drops
            // the command.
            if (mx >= menuX && mx < menuX + MENU_W && my >= menuY && my < menuY + MENU_H) {
                // Row = (my - menuY) / 14. Row 0 and below means attack, and 3 or more means
                // teleport. With MENU_H at 56 the largest row reached is 3.
                int row = (int) ((my - menuY) / (double) MENU_ROW_H);
                if (row <= 0) {
                    mode = Mode.PICK_ATTACK;
                } else if (row == 1) {
                    mode = Mode.PICK_BUILD;
                } else if (row == 2) {
                    mode = Mode.PICK_MOVE_DEST;
                } else {
                    // Teleport straight away - there is nothing to pick in between.
                    if (pendingAttacker != null) {
                        // pendingAttacker is set whenever the mode is MENU, since MENU is only
                        // entered right after it is assigned.
                        VRNetwork.CHANNEL.sendToServer(new C2SCommandTeleport(pendingAttacker));
                    }
                    reset();
                }
            } else {
                reset();
            }
            event.setCanceled(true);
            return;
        }

        // --- PICK ATTACK TARGET PHASE ---
        if (mode == Mode.PICK_ATTACK) {
            // Right-click backs out to NONE. Other non-left buttons are swallowed and the phase
            // stays open.
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button != 0) { event.setCanceled(true); return; }
            Marker hit = hitTest(map, mx, my);
            if (hit == null) {
                notice("No village there - click ON the village marker (its dot or star).");
            } else if (hit.relation == 0) {
                notice("That is your own village. Click a village of ANOTHER faction.");
            } else if (pendingAttacker == null) {
                // The order needs an attacking village, picked by right-clicking
                // one of yours first.
                notice("No village is commanding this attack - right-click yours first.");
            } else {
                pendingAttackTarget = hit.center;
                // One recruit stays behind. Example: 10 recruits -> amountMax 9, default amount 9
                // / 2 = 4. amountMax never drops below 1, even when nothing can be spared.
                int avail = Math.max(0, sourceRecruitCount() - 1);
                amountMax = Math.max(1, avail);
                amount = Math.min(amountMax, Math.max(1, amountMax / 2));
                // Keeps the 150x42 popup at least 2 px inside the screen.
                menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - 150 - 2));
                menuY = Math.max(2, Math.min((int) my, map.f_96544_ - 42 - 2));
                mode = Mode.ATTACK_AMOUNT;
            }
            event.setCanceled(true);
            return;
        }

        // --- CHOOSE ATTACK AMOUNT PHASE ---
        if (mode == Mode.ATTACK_AMOUNT) {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            // Buttons other than left and right are swallowed here, and the amount popup stays
            // open.
            if (button == 0) {
                if (pendingAttacker != null && pendingAttackTarget != null && amount > 0) {
                    VRNetwork.CHANNEL.sendToServer(
                            new C2SCommandAttack(pendingAttacker, pendingAttackTarget, amount));
                }
                reset();
            }
            event.setCanceled(true);
            return;
        }

        // --- PICK BUILD TARGET PHASE ---
        if (mode == Mode.PICK_BUILD) {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button != 0) { event.setCanceled(true); return; }

            // A new village goes on empty ground, so the clicked PIXEL is turned
            // back into a block position. Clicks on an existing marker are ignored.
            Marker beneath = hitTest(map, mx, my);
            if (beneath == null) {
                double scale = MapAccess.scale();
                double offX = MapAccess.offsetX(map);
                double offZ = MapAccess.offsetZ(map);
                // Floor rather than a cast, so negative coordinates round down. Example: scale 2,
                // offX 100, mx 95 -> -2.5 -> -3, where a cast would give -2.
                int wx = (int) Math.floor((mx - offX) / scale);
                int wz = (int) Math.floor((my - offZ) / scale);
                // The map is top-down, so the height is left at 0.
                pendingBuildSpot = new BlockPos(wx, 0, wz);
                // Build size comes from your largest own village, not the commanding one. Example:
                // own villages of 12 and 5 give amountMax 11 and a default of 4.
                amountMax = Math.max(1, maxOwnVillageRecruits());
                // The default is 4, or amountMax when that is smaller. Example: amountMax 3 ->
                // amount 3.
                amount = Math.min(amountMax, Math.max(1, Math.min(4, amountMax)));
                menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - 150 - 2));
                menuY = Math.max(2, Math.min((int) my, map.f_96544_ - 14 - 2));
                mode = Mode.BUILD_AMOUNT;
            }
            event.setCanceled(true);
            return;
        }

        // --- CHOOSE BUILD AMOUNT PHASE ---
        if (mode == Mode.BUILD_AMOUNT) {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0) {
                if (pendingBuildSpot != null && amount > 0) {
                    VRNetwork.CHANNEL.sendToServer(
                            new C2SCommandBuild(pendingBuildSpot, amount));
                }
                reset();
            }
            event.setCanceled(true);
            return;
        }

        // --- PICK MOVE DESTINATION PHASE ---
        if (mode == Mode.PICK_MOVE_DEST) {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button != 0) { event.setCanceled(true); return; }
            Marker hit = hitTest(map, mx, my);
            if (hit == null) {
                notice("No village there - click ON one of your village markers.");
            } else if (hit.relation != 0) {
                // Same rule the right-click picked the source with: your own only.
                notice("Troops can only be sent to YOUR own villages.");
            } else if (pendingAttacker != null && hit.center.equals(pendingAttacker)) {
                notice("That is the village they are leaving. Pick a different one.");
            } else if (pendingAttacker != null) {
                pendingMoveDest = hit.center;
                // Same rule as attacking: one recruit stays at the source, and amountMax is at
                // least 1.
                amountMax = Math.max(1, sourceRecruitCount() - 1);
                amount = Math.min(amountMax, Math.max(1, amountMax / 2));
                menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - 150 - 2));
                menuY = Math.max(2, Math.min((int) my, map.f_96544_ - 14 - 2));
                mode = Mode.MOVE_AMOUNT;
            }
            event.setCanceled(true);
            return;
        }

        // --- CHOOSE MOVE AMOUNT PHASE ---
        if (mode == Mode.MOVE_AMOUNT) {
            if (button == 1) { reset(); event.setCanceled(true); return; }
            if (button == 0) {
                if (pendingAttacker != null && pendingMoveDest != null && amount > 0) {
                    VRNetwork.CHANNEL.sendToServer(
                            new C2SCommandMoveTroops(pendingAttacker, pendingMoveDest, amount));
                }
                reset();
            }
            event.setCanceled(true);
            return;
        }

        // --- NEUTRAL PHASE ---
        if (mode == Mode.NONE && button == 1) {
            // Right-click a village -> open the little command menu on it.
            event.setCanceled(true);
            // The event is cancelled before the hit test, so even a missed right-click does not
            // reach the map. Left clicks in NONE are not cancelled and pass through.
            Marker hit = hitTest(map, mx, my);
            if (hit == null) {
                notice("No village there - right-click ON one of YOUR village markers.");
            } else if (hit.relation != 0) {
                notice("That village is not yours - you can only command your own.");
            } else {
                pendingAttacker = hit.center;
                // Keep the menu inside the view so its rows stay clickable.
                menuX = Math.max(2, Math.min((int) mx, map.f_96543_ - MENU_W - 2));
                menuY = Math.max(2, Math.min((int) my, map.f_96544_ - MENU_H - 2));
                mode = Mode.MENU;
            }
        }
    }

    /**
     * Only Esc is handled. With interactive mode off, Esc is never cancelled.
     */
    @SubscribeEvent
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof WorldMapScreen)) return;
        int key = event.getKeyCode();
        // Esc (256) cancels a command in progress; otherwise it is left alone.
        if (key != 256) {
            return;
        }
        if (interactiveMode) {
            if (mode != Mode.NONE) {
                // Mid-flow, Esc drops the whole command and goes back to NONE.
                reset();
                event.setCanceled(true);
            }
            // At NONE, Esc is not cancelled, so it closes the map as usual.
        }
    }

    /** Mouse wheel = how many warriors to send / how many settlers to send. */
    @SubscribeEvent
    public static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (!interactiveMode) return;
        // Outside the amount modes, scrolling is left to the map.
        if (mode != Mode.MOVE_AMOUNT && mode != Mode.ATTACK_AMOUNT && mode != Mode.BUILD_AMOUNT) return;
        if (!(event.getScreen() instanceof WorldMapScreen)) return;
        double delta = event.getScrollDelta();
        // Each scroll event moves by exactly one, whatever the delta's size. A zero delta changes
        // nothing but is still cancelled.
        if (delta > 0) amount = Math.min(amountMax, amount + 1);
        else if (delta < 0) amount = Math.max(1, amount - 1);
        event.setCanceled(true);
    }

    // ------------------------------------------------------------- helpers

    /** The recruit count of the village the command is issued from. */
    private static int sourceRecruitCount() {
        return recruitCountAt(pendingAttacker);
    }

    /** The shown garrison of the village you are marching AT, for the UI. */
    private static int targetRecruitCount() {
        return recruitCountAt(pendingAttackTarget);
    }

    /**
     * Linear search by exact centre. Returns 0 for null or for a position no longer in the cache.
     */
    private static int recruitCountAt(BlockPos center) {
        if (center == null) return 0;
        for (Marker m : VRClientCache.markers) {
            if (center.equals(m.center)) return m.recruitCount;
        }
        return 0;
    }

    /** For build mode: the largest own garrison minus one, at least 1. */
    private static int maxOwnVillageRecruits() {
        // Counts only relation 0 (own) villages. With no own villages, or a largest of 1 or 2, the
        // result is 1.
        int max = 0;
        for (Marker m : VRClientCache.markers) {
            if (m.relation == 0 && m.recruitCount > max) max = m.recruitCount;
        }
        return Math.max(1, max - 1);
    }

    /**
     * Returns the nearest marker within the hit radius. Starting bestD at the radius means nothing
     * farther can win. Because of "<=", ties go to the later marker. Unlike rendering, there is no
     * screen-edge culling.
     */
    private static Marker hitTest(WorldMapScreen map, double mx, double my) {
        double scale = MapAccess.scale();
        double offX = MapAccess.offsetX(map);
        double offZ = MapAccess.offsetZ(map);
        Marker best = null;
        double bestD = HIT_RADIUS_SQ;
        for (Marker m : VRClientCache.markers) {
            double px = offX + m.center.m_123341_() * scale;
            double pz = offZ + m.center.m_123343_() * scale;
            double dx = px - mx;
            double dz = pz - my;
            double d = dx * dx + dz * dz;
            if (d <= bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    // ----------------------------------------------------------- display

    private static int dotColor(byte rel) {
        // Relation 0 is own, 1 is at war, 3 is blue, and anything else is grey. These carry an
        // alpha byte, while textColor's values do not.
        return switch (rel) {
            case 0  -> 0xFF55FF55; // green - yours
            case 1  -> 0xFFFF5555; // red - at war
            case 3  -> 0xFF5599FF; // blue
            default -> 0xFFBBBBBB; // grey
        };
    }

    private static int textColor(byte rel) {
        return switch (rel) {
            case 0  -> 0x55FF55;
            case 1  -> 0xFF5555;
            case 3  -> 0x5599FF;
            default -> 0xFFFFFF;
        };
    }

    /**
     * The icon a fight wears: a tank when armour is on the field, a plain
     * sword without a firearm mod, otherwise a battlefield or skirmish icon.
     */
    private static String[] battleIcon(boolean battlefield, boolean armour) {
        if (armour) return TANK_ICON;
        if (!FirearmModFlags.anyFirearmMod()) return SWORD_ICON;
        return battlefield ? BATTLE_ICON : SKIRMISH_ICON;
    }

    private static int convoyColor(Marker.ConvoyMarker c) {
        if (c.escorted()) return 0xFF55FFFF; // escorted by you
        byte rel = c.relation();
        // These three relations reuse the village dot colours. Any other relation gets tan instead
        // of the grey used for village dots.
        if (rel == 0 || rel == 3 || rel == 1) {
            return dotColor(rel);
        }
        return 0xFFE0B050; // sandy tan - any other relation
    }

    private static List<Component> describeConvoy(Marker.ConvoyMarker c) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("Supply convoy").m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237113_("Carrying: ").m_130940_(ChatFormatting.WHITE)
                .m_7220_(Component.m_237113_(c.cargo()).m_130940_(ChatFormatting.YELLOW)));
        String from = factionName(c.ownerFactionId());
        lines.add(c.ownerFactionId().equals(c.destFactionId())
                ? Component.m_237113_(from + " - resupplying its own village").m_130940_(ChatFormatting.GRAY)
                : Component.m_237113_(from + " - supplying " + factionName(c.destFactionId()))
                        .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237113_(c.progress() + "% of the way, "
                + c.guards() + (c.guards() == 1 ? " guard" : " guards")).m_130940_(ChatFormatting.GRAY));
        if (c.escorted()) {
            lines.add(Component.m_237113_("You are escorting this one - /vrconvoy to catch up.")
                    .m_130940_(ChatFormatting.AQUA));
        } else if (c.relation() == 1) {
            lines.add(Component.m_237113_("At war with you. Whoever takes it, keeps it.")
                    .m_130940_(ChatFormatting.RED));
        }
        lines.add(Component.m_237113_("-> " + c.destination().m_123341_() + ", " + c.destination().m_123343_())
                .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static List<Component> describeBattle(Marker.BattleMarker b) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(b.battlefield() ? "Battlefield" : "Skirmish")
                .m_130940_(ChatFormatting.RED));
        if (b.armour()) {
            lines.add(Component.m_237113_("Armour on the field").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            lines.add(Component.m_237113_("Arrows cannot hurt a tank, and neither can muskets without Armor Piercing.")
                    .m_130940_(ChatFormatting.GRAY));
        }
        lines.add(side(factionName(b.attackerFactionId()), b.attackers(), b.attackersStart(), b.attackersRouted()));
        lines.add(side(factionName(b.defenderFactionId()), b.defenders(), b.defendersStart(), b.defendersRouted()));
        if (b.attackersRouted() || b.defendersRouted()) {
            lines.add(Component.m_237113_("The last few are glowing \u2014 go and finish it.")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        lines.add(Component.m_237113_(b.battlefield()
                        ? "Winner takes the siege \u2014 reinforced."
                        : "Whoever falls here will not be on the wall.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237113_(b.site().m_123341_() + ", " + b.site().m_123343_())
                .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** One row of the battle panel: the side's name, then how many of them are
     *  still standing against how many stood at the start. */
    private static MutableComponent side(String name, int alive, int start, boolean routed) {
        return Component.m_237113_(name + ": ").m_130940_(ChatFormatting.WHITE)
                .m_7220_(Component.m_237113_(alive + " of " + start)
                        .m_130940_(routed ? ChatFormatting.RED : ChatFormatting.GRAY));
    }

    private static List<Component> describe(Marker m) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(factionName(m.factionId))
                .m_130948_(Style.f_131099_.m_178520_(textColor(m.relation))));
        if (m.capital) {
            lines.add(Component.m_237113_("Capital").m_130940_(ChatFormatting.GOLD));
        }
        lines.add(Component.m_237113_(m.center.m_123341_() + ", " + m.center.m_123343_())
                .m_130940_(ChatFormatting.DARK_GRAY));
        if (m.stale) {
            lines.add(Component.m_237113_("~" + m.recruitCount + " recruits when last seen")
                    .m_130940_(ChatFormatting.GRAY));
            lines.add(Component.m_237113_("Last seen " + ago(m.secondsSinceSeen) + " ago")
                    .m_130940_(ChatFormatting.GRAY));
            lines.add(Component.m_237113_("Out of sight - go there to see it as it is now")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.m_237113_(m.recruitCount + " recruits")
                    .m_130940_(ChatFormatting.WHITE));
            lines.add(Component.m_237113_("In sight - current")
                    .m_130940_(ChatFormatting.DARK_GREEN));
        }
        return lines;
    }

    /**
     * Falls back to the raw id when there is no level, no team of that name, or anything throws.
     */
    private static String factionName(String factionId) {
        try {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return factionId;
            PlayerTeam team = level.m_6188_().m_83489_(factionId);
            if (team == null) return factionId;
            return team.m_83364_().getString();
        } catch (Throwable t) {
            return factionId;
        }
    }

    /** Desaturates and dims a colour so stale markers recede. */
    private static int fade(int argb) {
        // Each channel becomes one third itself plus two thirds grey, then scaled to two thirds.
        // Example: 0xFF55FF55 -> grey 141 -> r 81, g 119, b 81 -> 0xFF517751.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int grey = (r + g + b) / 3;
        r = (r + grey * 2) / 3 * 2 / 3;
        g = (g + grey * 2) / 3 * 2 / 3;
        b = (b + grey * 2) / 3 * 2 / 3;
        // An alpha of 0 becomes opaque, so RGB-only text colours passed through here still show.
        return ((a == 0 ? 0xFF : a) << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Truncates to the largest whole unit: 59 -> "59s", 125 -> "2m", 7200 -> "2h", 90000 -> "1d".
     * Negative values stay in seconds.
     */
    private static String ago(int seconds) {
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        if (seconds < 86400) return (seconds / 3600) + "h";
        return (seconds / 86400) + "d";
    }
}
