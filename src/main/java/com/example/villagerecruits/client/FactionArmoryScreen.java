/*
 * Client editor for per-rank auto-equip rules, drawing one row per TroopClass in priority order
 * with four cycling cells and a Gear button. The screen keeps no rule state of its own: labels and
 * row stats come from VRClientCache, which is requested on init and again after every edit. A cell
 * click computes the next option from the cached row, sends a C2SArmoryAction, then asks for fresh
 * data. The per-tick override relabels the buttons so the answer appears once it arrives. Editing
 * is gated on armoryCanEdit, both by disabling the buttons and inside cycle.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.WeaponChoice;
import com.example.villagerecruits.network.C2SArmoryAction;
import com.example.villagerecruits.network.C2SRequestArmory;
import com.example.villagerecruits.network.S2CArmoryData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The Armory editor: the faction-wide auto-equip rules. One row per rank; each cell cycles
 * through its {@link Loadout} options, and the Gear button opens that rank's gear screen.
 */
@OnlyIn(Dist.CLIENT)
public class FactionArmoryScreen extends Screen {

    /**
     * Cells start MARGIN + RANK_W = 86 pixels in and each takes 62 + 4 = 66, so Gear begins at 86
     * + 264 = 350 and ends at 410, the panel width minus the margin.
     */
    private static final int MARGIN = 10;
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 214;
    private static final int ROW_H = 24;
    private static final int RANK_W = 76;
    private static final int CELL_GAP = 4;
    private static final int CELLS = 4;
    private static final int BUTTON_STRIP_W = 324;
    private static final int GEAR_W = 60;
    private static final int CELL_W = 62;

    private static final int C_PANEL = 0xE8121212;
    private static final int C_BORDER = 0xFF4A4A4A;
    private static final int C_INNER = 0x40000000;
    private static final int C_TITLE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFF8A8A8A;
    private static final int C_HEAD = 0xFFD8B34A;

    /**
     * Screen returned to by Back; Gear screens receive this screen as their parent instead.
     */
    private final Screen parent;
    /** Per-rank cell buttons: [rankIndex][cellIndex] where cellIndex 0..3 = Weapon, Tier, Shield, Ench. */
    private final ExtendedButton[][] cells = new ExtendedButton[TroopClass.values().length][CELLS];

    /**
     * Cycle order for the tier cell; nextTier steps through it and wraps, e.g. 3 goes to 0 and 0
     * back to -1.
     */
    private static final int[] TIER_OPTIONS = {-1, 1, 2, 3, 0}; // Auto, capped I..III, off
    /**
     * Maps a cell index to the field it edits, in the same order as the column headers in render;
     * cycle and labelFor both index it.
     */
    private static final C2SArmoryAction.Field[] FIELDS = {
            C2SArmoryAction.Field.WEAPON, C2SArmoryAction.Field.ARMOR_TIER,
            C2SArmoryAction.Field.SHIELD, C2SArmoryAction.Field.ENCHANTS };

    public FactionArmoryScreen(Screen parent) {
        super(Component.m_237113_("Armory"));
        this.parent = parent;
    }

    private int panelLeft() { return (f_96543_ - PANEL_W) / 2; }
    private int panelTop() { return (f_96544_ - PANEL_H) / 2; }

    @Override
    protected void m_7856_() {
        // Data is requested on every init, including re-inits, before the buttons exist; until it
        // arrives each cell reads Auto.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory());
        buildRows();
    }

    private void buildRows() {
        // Clears existing widgets first so repeated layout does not stack duplicate buttons.
        this.m_169413_();
        int left = panelLeft();
        int top = panelTop();
        int rowsTop = top + 44;                      // column-header strip is drawn in render()

        // Rows are placed in byPriority order, but buttons are stored by ordinal, so refreshLabels
        // finds them without knowing the display order.
        TroopClass[] ranks = TroopClass.byPriority();
        for (int r = 0; r < ranks.length; r++) {
            final TroopClass rank = ranks[r];
            int y = rowsTop + r * ROW_H;
            int x = left + MARGIN + RANK_W;
            for (int c = 0; c < CELLS; c++) {
                final int cellIndex = c;
                // The initial Auto label is replaced by the refreshLabels call at the end of this
                // method.
                ExtendedButton cell = new ExtendedButton(x, y, CELL_W, 20, Component.m_237113_("Auto"),
                        b -> cycle(rank, cellIndex));
                cells[rank.ordinal()][c] = cell;
                this.m_142416_(cell);
                x += CELL_W + CELL_GAP;
            }
            this.m_142416_(new ExtendedButton(x, y, GEAR_W, 20, Component.m_237113_("Gear"),
                    b -> {
                        if (f_96541_ != null) f_96541_.m_91152_(new ArmoryGearScreen(this, rank));
                    }));
        }

        int footerY = top + PANEL_H - 24;
        this.m_142416_(new ExtendedButton(left + MARGIN, footerY, 100, 20,
                Component.m_237113_("Reset all"), b -> {
                    // Reset sends an empty rank and value, then requests the data again so the
                    // reset rows are shown.
                    VRNetwork.CHANNEL.sendToServer(new C2SArmoryAction(
                            C2SArmoryAction.Field.RESET_ALL, "", ""));
                    VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory());
                }));
        this.m_142416_(new ExtendedButton(left + PANEL_W - MARGIN - 64, footerY, 64, 20,
                Component.m_237113_("Back"), b -> { if (f_96541_ != null) f_96541_.m_91152_(parent); }));

        refreshLabels();
    }

    private void cycle(TroopClass rank, int cellIndex) {
        if (!VRClientCache.armoryCanEdit) return;     // non-leaders browse read-only
        S2CArmoryData.Row row = rowOf(rank);
        // Without a cached row nothing is sent, since the next option is computed from the current
        // value.
        if (row == null) return;
        // The next option travels as text: an enum constant name, or a tier number such as "2";
        // the last WeaponChoice wraps to the first.
        String next = switch (FIELDS[cellIndex]) {
            case WEAPON -> nextEnum(WeaponChoice.values(), row.weapon());
            case ARMOR_TIER -> String.valueOf(nextTier(row.armorTierCap()));
            case SHIELD -> nextEnum(Loadout.ShieldRule.values(), row.shield());
            case ENCHANTS -> nextEnum(Loadout.EnchantPref.values(), row.enchants());
            default -> "";
        };
        VRNetwork.CHANNEL.sendToServer(new C2SArmoryAction(FIELDS[cellIndex], rank.name(), next));
        // Re-request so the edited row is shown.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory());
    }

    /**
     * Returns the option after current, wrapping; an unknown value such as 5 restarts at -1, the
     * Auto option.
     */
    private static int nextTier(int current) {
        for (int i = 0; i < TIER_OPTIONS.length; i++) {
            if (TIER_OPTIONS[i] == current) return TIER_OPTIONS[(i + 1) % TIER_OPTIONS.length];
        }
        return TIER_OPTIONS[0];
    }

    /**
     * Matches constant names case-insensitively; an unknown or null current yields the first
     * constant.
     */
    private static <E extends Enum<E>> String nextEnum(E[] values, String current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].name().equalsIgnoreCase(current)) return values[(i + 1) % values.length].name();
        }
        return values[0].name();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(g);
        int left = panelLeft();
        int top = panelTop();

        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, C_PANEL);
        drawBorder(g, left, top, PANEL_W, PANEL_H, C_BORDER);

        g.m_280137_(f_96547_, "Armory", left + PANEL_W / 2, top + 8, C_TITLE);

        // Until the server has answered, only the title and Loading text are drawn, with widgets
        // still rendered by super.
        if (!VRClientCache.hasArmory) {
            g.m_280137_(f_96547_, "Loading...", left + PANEL_W / 2, top + 60, C_MUTED);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            return;
        }

        // Column header strip.
        int hx = left + MARGIN + RANK_W;
        for (String head : new String[] {"Weapon", "Tier", "Shield", "Enchants"}) {
            g.m_280056_(f_96547_, head, hx + 2, top + 32, C_HEAD, false);
            hx += CELL_W + CELL_GAP;
        }
        g.m_280056_(f_96547_, "Rank", left + MARGIN + 2, top + 32, C_HEAD, false);

        int rowsTop = top + 44;
        TroopClass[] ranks = TroopClass.byPriority();
        for (int r = 0; r < ranks.length; r++) {
            TroopClass rank = ranks[r];
            int y = rowsTop + r * ROW_H;
            S2CArmoryData.Row row = rowOf(rank);
            // Each row gets a dark band: the rank name on the first line, troop count and live
            // tier below, both 0 when the row is missing.
            g.m_280509_(left + MARGIN - 2, y - 2, left + PANEL_W - MARGIN + 2, y + ROW_H - 2, C_INNER);
            g.m_280056_(f_96547_, rank.display, left + MARGIN + 2, y + 1, C_TITLE, false);
            int count = row == null ? 0 : row.troopCount();
            int tier = row == null ? 0 : row.effectiveTier();
            g.m_280056_(f_96547_, count + " · T" + tier, left + MARGIN + 2, y + 12, C_MUTED, false);
        }

        // Footer notes.
        int footNote = top + PANEL_H - 46;
        g.m_280056_(f_96547_, "Priority: Leaders served first. Faction best gear = " + VRClientCache.armoryBestTier,
                left + MARGIN, footNote, C_MUTED, false);
        g.m_280056_(f_96547_, "Weapons a troop's type cannot use are skipped.",
                left + MARGIN, footNote + 10, C_MUTED, false);
        // The read-only notice sits 11 pixels above the two footer lines.
        if (!VRClientCache.armoryCanEdit) {
            g.m_280056_(f_96547_, "Read-only — only the faction leader can edit.",
                    left + MARGIN, footNote - 11, 0xFFD75F5F, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTicks);
    }

    /**
     * Walks every TroopClass rather than the display order, skipping ranks without buttons, and
     * resets each cell's label and enabled flag from the cache.
     */
    private void refreshLabels() {
        for (TroopClass rank : TroopClass.values()) {
            S2CArmoryData.Row row = rowOf(rank);
            for (int c = 0; c < CELLS; c++) {
                ExtendedButton cell = cells[rank.ordinal()][c];
                if (cell == null) continue;
                cell.m_93666_(Component.m_237113_(labelFor(row, c)));
                // Disabled buttons block clicks for non-leaders; cycle checks the same flag again.
                cell.f_93623_ = VRClientCache.armoryCanEdit;
            }
        }
    }

    private static String labelFor(S2CArmoryData.Row row, int cellIndex) {
        // With no cached row yet, every cell shows Auto.
        if (row == null) return "Auto";
        return switch (FIELDS[cellIndex]) {
            case WEAPON -> WeaponChoice.byName(row.weapon()).display;
            case ARMOR_TIER -> tierLabel(row);
            case SHIELD -> Loadout.ShieldRule.byName(row.shield()).display;
            case ENCHANTS -> Loadout.EnchantPref.byName(row.enchants()).display;
            default -> "";
        };
    }

    /** Armor cell label: "No auto" when off, else "Auto" or "Max N", plus the live tier unless it has reached the cap. */
    private static String tierLabel(S2CArmoryData.Row row) {
        // Examples: cap 0 gives "No auto"; cap -1 with live 2 gives "Auto (T2)"; cap 3 with live 3
        // gives "Max 3"; cap 3 with live 1 gives "Max 3 (T1)".
        int cap = row.armorTierCap();
        int live = row.effectiveTier();
        if (cap == 0) return "No auto";
        String ceiling = cap == -1 ? "Auto" : ("Max " + cap);
        return (live >= cap && cap != -1) ? ceiling : (ceiling + " (T" + live + ")");
    }

    /**
     * Linear search of the cached rows by enum name, case-insensitive; a null rank or no match
     * returns null.
     */
    private static S2CArmoryData.Row rowOf(TroopClass rank) {
        if (rank == null) return null;
        for (S2CArmoryData.Row row : VRClientCache.armoryRows) {
            if (rank.name().equalsIgnoreCase(row.rank())) return row;
        }
        return null;
    }

    /**
     * Draws a one-pixel outline as four filled strips inside the w x h box.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Runs every client tick, so labels follow cache updates without any callback from the network
     * code.
     */
    @Override
    public void m_86600_() {
        // Keep the cell labels in sync with the cached armory data.
        refreshLabels();
    }

    /**
     * Returns false, so the game is not paused while this screen is open.
     */
    @Override public boolean m_7043_() { return false; }
}
