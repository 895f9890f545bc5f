/*
 * Shows the leader's faction overview from VRClientCache.overview, which both the drawing and the
 * buttons read. Opening the screen sends a C2SRequestOverview and builds buttons from whatever
 * overview is cached at that moment. Each tick, the buttons are rebuilt once a different overview
 * object sits in the cache, and a new request goes out every REFRESH_TICKS. Villages are paged
 * five per page, and one page index drives both the drawn rows and their Go buttons, which keeps
 * each button level with its row.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SCommandTeleport;
import com.example.villagerecruits.network.C2SRequestOverview;
import com.example.villagerecruits.network.Marker;
import com.example.villagerecruits.network.S2COverviewData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The war-room overview the leader opens with "Command": one row per village of the faction
 * (garrison, population against its cap, a button to travel there), the faction's stock, and
 * its standing with the other factions. Filled by {@link S2COverviewData}, asked for with
 * {@link C2SRequestOverview}.
 */
@OnlyIn(Dist.CLIENT)
public class FactionOverviewScreen extends Screen {

    /**
     * Layout in GUI pixels: the village list starts 44 below the panel top and holds 5 rows of 22,
     * so it ends at top+154, above the footer row at top+190 (214 - 24).
     */
    private static final int MARGIN = 10;
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 214;
    private static final int ROW_H = 22;
    private static final int ROWS_PER_PAGE = 5;
    private static final int LIST_W = 260;
    private static final int GO_W = 40;

    /**
     * ARGB colours with alpha in the high byte; C_PANEL is nearly opaque and C_INNER is a faint
     * dark shade behind each row.
     */
    private static final int C_PANEL = 0xE8121212;
    private static final int C_BORDER = 0xFF4A4A4A;
    private static final int C_INNER = 0x40000000;
    private static final int C_TITLE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFF8A8A8A;
    private static final int C_HEAD = 0xFFD8B34A;
    private static final int C_CAPITAL = 0xFFFFD24A;

    /** Re-ask the server this often while the screen is open, in ticks. */
    private static final int REFRESH_TICKS = 40;

    /**
     * The screen Back returns to.
     */
    private final Screen parent;
    private int page = 0;
    /**
     * Ticks since the last request; tick counts it up and resets it at REFRESH_TICKS.
     */
    private int sinceSync = 0;
    /** The overview the buttons were built from; a new one rebuilds them. */
    private S2COverviewData builtFrom;

    public FactionOverviewScreen(Screen parent) {
        super(Component.m_237113_("Command"));
        this.parent = parent;
    }

    /**
     * Centres the panel, e.g. a width of 854 gives (854 - 420) / 2 = 217.
     */
    private int panelLeft() { return (f_96543_ - PANEL_W) / 2; }
    private int panelTop() { return (f_96544_ - PANEL_H) / 2; }

    @Override
    protected void m_7856_() {
        // The reply is asynchronous, so these first buttons come from the old cache (none for
        // villages when it is null) and tick rebuilds them when the reply lands.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
        buildButtons();
    }

    /**
     * No overview yet reads as an empty list, so paging and button code need no null checks.
     */
    private List<S2COverviewData.Village> villages() {
        S2COverviewData data = VRClientCache.overview;
        return data == null ? List.of() : data.villages;
    }

    /**
     * Ceiling division with at least one page: 0 villages give 1 page, 11 give (11 + 4) / 5 = 3.
     */
    private int pageCount() {
        return Math.max(1, (villages().size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
    }

    private void buildButtons() {
        // Clears the earlier widgets, so a rebuild replaces the buttons rather than stacking them.
        m_169413_();
        // Recorded by reference, because tick compares object identity.
        builtFrom = VRClientCache.overview;
        // Clamps the page when the list shrank: on page index 2 with 6 villages left, pageCount is
        // 2 and the page drops to 1.
        page = Math.min(page, pageCount() - 1);
        int left = panelLeft();
        int top = panelTop();
        int rowsTop = top + 44;

        // A "Go" button per village on this page: teleports the leader to that village.
        List<S2COverviewData.Village> list = villages();
        int first = page * ROWS_PER_PAGE;
        for (int i = first; i < Math.min(list.size(), first + ROWS_PER_PAGE); i++) {
            S2COverviewData.Village v = list.get(i);
            int y = rowsTop + (i - first) * ROW_H;
            // Right-aligned in the list column, at left + 10 + 260 - 40.
            m_142416_(new ExtendedButton(left + MARGIN + LIST_W - GO_W, y, GO_W, 18, Component.m_237113_("Go"),
                    b -> {
                        VRNetwork.CHANNEL.sendToServer(new C2SCommandTeleport(v.center()));
                        // Closes this screen once the teleport request is sent.
                        m_7379_();
                    }));
        }

        int footerY = top + PANEL_H - 24;
        // floorMod wraps the page, so "<" on the first page goes to the last.
        if (pageCount() > 1) {
            m_142416_(new ExtendedButton(left + MARGIN, footerY, 20, 20, Component.m_237113_("<"),
                    b -> { page = Math.floorMod(page - 1, pageCount()); buildButtons(); }));
            m_142416_(new ExtendedButton(left + MARGIN + 24, footerY, 20, 20, Component.m_237113_(">"),
                    b -> { page = Math.floorMod(page + 1, pageCount()); buildButtons(); }));
        }
        // The reply changes the cached overview, and tick then rebuilds the buttons.
        m_142416_(new ExtendedButton(left + PANEL_W / 2 - 84, footerY, 80, 20, Component.m_237113_("Refresh"),
                b -> VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview())));
        // The map's troop commands are off until turned on (VRMapInteraction): the war room is
        // where the leader commands, so its map opens with them on.
        m_142416_(new ExtendedButton(left + PANEL_W / 2 + 4, footerY, 80, 20, Component.m_237113_("Map"),
                b -> {
                    // The flag is set before the map opens, so the new map sees it on.
                    VRMapInteraction.interactiveMode = true;
                    if (f_96541_ != null) f_96541_.m_91152_(new WorldMapScreen());
                }));
        m_142416_(new ExtendedButton(left + PANEL_W - MARGIN - 64, footerY, 64, 20, Component.m_237113_("Back"),
                b -> { if (f_96541_ != null) f_96541_.m_91152_(parent); }));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        // Renders the background behind the panel.
        m_280273_(g);
        int left = panelLeft();
        int top = panelTop();

        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, C_PANEL);
        drawBorder(g, left, top, PANEL_W, PANEL_H, C_BORDER);
        g.m_280137_(f_96547_, "Command", left + PANEL_W / 2, top + 8, C_TITLE);

        S2COverviewData data = VRClientCache.overview;
        // Until an overview arrives, only the title, this line and the footer buttons show.
        if (data == null) {
            g.m_280137_(f_96547_, "Loading...", left + PANEL_W / 2, top + 60, C_MUTED);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            return;
        }
        if (data.villages.isEmpty()) {
            g.m_280137_(f_96547_, "Your faction holds no village yet.", left + PANEL_W / 2, top + 60, C_MUTED);
        }

        // Villages.
        int x = left + MARGIN;
        g.m_280056_(f_96547_, "Village", x + 2, top + 32, C_HEAD, false);
        g.m_280056_(f_96547_, "Recruits", x + 110, top + 32, C_HEAD, false);
        g.m_280056_(f_96547_, "People", x + 164, top + 32, C_HEAD, false);
        int rowsTop = top + 44;
        int first = page * ROWS_PER_PAGE;
        // Same page, row top and row height as buildButtons, so each Go button lines up with its
        // row.
        for (int i = first; i < Math.min(data.villages.size(), first + ROWS_PER_PAGE); i++) {
            S2COverviewData.Village v = data.villages.get(i);
            int y = rowsTop + (i - first) * ROW_H;
            g.m_280509_(x - 2, y - 2, x + LIST_W + 2, y + ROW_H - 2, C_INNER);
            // A village is shown by its centre's x and z coordinates.
            String name = (v.capital() ? "Capital " : "") + v.center().m_123341_() + ", " + v.center().m_123343_();
            g.m_280056_(f_96547_, name, x + 2, y + 5, v.capital() ? C_CAPITAL : C_TITLE, false);
            g.m_280056_(f_96547_, Integer.toString(v.recruits()), x + 110, y + 5, C_TITLE, false);
            // A negative cap means no cap, so only the population is shown.
            String people = v.cap() >= 0 ? v.population() + " / " + v.cap() : Integer.toString(v.population());
            g.m_280056_(f_96547_, people, x + 164, y + 5, C_MUTED, false);
        }
        if (pageCount() > 1) {
            g.m_280056_(f_96547_, (page + 1) + "/" + pageCount(), x + 50, top + PANEL_H - 18, C_MUTED, false);
        }

        // Stock and relations in the right column.
        int rx = left + MARGIN + LIST_W + 12;
        int ry = top + 32;
        g.m_280056_(f_96547_, "Stock", rx, ry, C_HEAD, false);
        ry += 11;
        // Stock lines are listed in the map's iteration order, 10 pixels apart.
        for (Map.Entry<String, Integer> e : data.stock.entrySet()) {
            g.m_280056_(f_96547_, label(e.getKey()) + ": " + e.getValue(), rx, ry, C_TITLE, false);
            ry += 10;
        }
        ry += 4;
        g.m_280056_(f_96547_, "Factions", rx, ry, C_HEAD, false);
        ry += 11;
        // Relations stop at top + 184 to keep clear of the footer; any further factions are not
        // drawn.
        int bottom = top + PANEL_H - 30;
        for (S2COverviewData.Relation r : data.relations) {
            if (ry > bottom) break;
            g.m_280056_(f_96547_, trim(r.factionId(), 90), rx, ry, relationColor(r.relation()), false);
            ry += 10;
        }
        super.m_88315_(g, mouseX, mouseY, partialTicks);
    }

    /** Short label for a stock key. */
    private static String label(String key) {
        // Known stock keys get a short label; any other key is shown as it is.
        return switch (key) {
            case "WOOD" -> "Wood";
            case "STONE" -> "Stone";
            case "SAND" -> "Sand";
            case "WOOL" -> "Wool";
            case "iron_ingot" -> "Iron";
            default -> key;
        };
    }

    /**
     * Relation byte to ARGB; any unlisted value is grey.
     */
    private static int relationColor(byte rel) {
        return switch (rel) {
            case Marker.REL_ENEMY -> 0xFFFF5555;
            case Marker.REL_ALLY -> 0xFF5599FF;
            case Marker.REL_OWN -> 0xFF55FF55;
            default -> 0xFFBBBBBB;
        };
    }

    /**
     * Drops one character at a time until the text plus an ellipsis fits, but always keeps at
     * least one character, so a very narrow width can still be overrun.
     */
    private String trim(String text, int maxWidth) {
        if (f_96547_.m_92895_(text) <= maxWidth) return text;
        String cut = text;
        while (cut.length() > 1 && f_96547_.m_92895_(cut + "…") > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "…";
    }

    /**
     * Four one-pixel rectangles: top, bottom, left and right edges.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /** Rebuilds the village buttons when a new overview arrived, and re-asks the server now and then. */
    @Override
    public void m_86600_() {
        // Identity check: every new overview object from the server triggers a rebuild, even when
        // its contents are unchanged.
        if (VRClientCache.overview != builtFrom) buildButtons();
        // With 40 ticks, about every two seconds at 20 ticks per second.
        if (++sinceSync >= REFRESH_TICKS) {
            sinceSync = 0;
            VRNetwork.CHANNEL.sendToServer(new C2SRequestOverview());
        }
    }

    /**
     * Not a pause screen, so a single-player world keeps running while it is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
