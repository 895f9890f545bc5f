/*
 * Shows a noble's contract board on the client from the latest S2CContractData page, held in the
 * static view. accept stores each valid page, then refreshes the open Board in place or opens one
 * when the page asks for it. The Board rebuilds its buttons from view on every refresh and draws
 * the same page, switching between contracts and shop offerings under one shared page index. Every
 * button sends a C2SContractAction tagged with the page's noble entity id, and the board changes
 * only when the next page comes back.
 */
package com.example.villagerecruits.client.contracts;

import com.example.villagerecruits.contracts.ReputationTier;
import com.example.villagerecruits.network.C2SContractAction;
import com.example.villagerecruits.network.S2CContractData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Client side of a noble's contract board: keeps the latest {@link S2CContractData}, refreshes an
 * open board in place, and opens it when the server asks. The board's buttons send
 * {@link C2SContractAction}s; the server answers every one with a fresh page.
 */
@OnlyIn(Dist.CLIENT)
public final class ContractClient {

    private ContractClient() {}

    /** Latest page from the server. */
    public static volatile S2CContractData view;

    /** Takes a page from the server: refreshes the open board, or opens one when asked to. */
    public static void accept(S2CContractData msg) {
        // A null message is ignored.
        if (msg == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // An invalid page leaves view and any open screen untouched; only a chat warning is shown,
        // when a player exists.
        if (!msg.valid) {
            LocalPlayer player = mc.f_91074_;
            if (player != null) {
                player.m_5661_(Component.m_237113_(
                        "§cVillage Recruits: the contract data sent by the server doesn't match this "
                                + "client's mod version — install the same version of the addon."), false);
            }
            // don't open the board on layout-incompatible data
            return;
        }
        // Stored before refresh or opening, because the Board reads only view.
        view = msg;
        // An open board refreshes whatever msg.open says; otherwise a page without open only
        // updates the cache.
        if (mc.f_91080_ instanceof Board board) {
            board.refresh();
        } else if (msg.open) {
            mc.m_91152_(new Board());
        }
    }

    /** The contract board: one row per contract with its action, the reputation shop, and intel for sale. */
    public static final class Board extends Screen {

        /**
         * Rows start 40 below the panel top, and 6 rows of 22 end at top+172, above the footer at
         * top+206.
         */
        private static final int PANEL_W = 400;
        private static final int PANEL_H = 230;
        private static final int ROW_H = 22;
        private static final int ROWS_PER_PAGE = 6;

        private static final int C_PANEL = 0xE8121212;
        private static final int C_BORDER = 0xFF4A4A4A;
        private static final int C_TITLE = 0xFFFFFFFF;
        private static final int C_MUTED = 0xFF8A8A8A;
        private static final int C_LOCKED = 0xFF5A5A5A;
        private static final int C_DONE = 0xFF4CC24C;

        /** Contracts, then shop offerings, paged together. */
        private boolean shopTab = false;
        /**
         * Shared by both tabs; the tab button resets it to 0.
         */
        private int page = 0;

        Board() {
            super(Component.m_237113_("Contracts"));
        }

        private int panelLeft() { return (f_96543_ - PANEL_W) / 2; }
        private int panelTop() { return (f_96544_ - PANEL_H) / 2; }

        @Override
        protected void m_7856_() {
            // Runs on first open and again whenever the screen is re-initialised, e.g. after a
            // resize.
            buildButtons();
        }

        /** A new page arrived: rebuild the buttons from it. */
        void refresh() {
            buildButtons();
        }

        private static void send(int action, String id) {
            // Snapshot of view, since the field is volatile and can be replaced between reads;
            // nothing is sent before any page arrived.
            S2CContractData v = view;
            if (v == null) return;
            VRNetwork.CHANNEL.sendToServer(new C2SContractAction(v.nobleEntityId, action, id));
        }

        private int entryCount(S2CContractData v) {
            // The count of the tab being shown, so paging follows the current tab.
            return shopTab ? v.shopRows.size() : v.rows.size();
        }

        private int pageCount(S2CContractData v) {
            // Ceiling division with at least one page: 13 entries give (13 + 5) / 6 = 3.
            return Math.max(1, (entryCount(v) + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        }

        private void buildButtons() {
            // Clears the old buttons; with no page yet the board stays empty, without even Close.
            m_169413_();
            S2CContractData v = view;
            if (v == null) return;
            // Clamps the page when the new page has fewer entries.
            page = Math.min(page, pageCount(v) - 1);
            int left = panelLeft();
            int top = panelTop();
            int rowsTop = top + 40;
            // Right edge of the button column, 10 pixels inside the panel; buttons are placed
            // leftwards from it.
            int bx = left + PANEL_W - 10;
            int first = page * ROWS_PER_PAGE;

            if (!shopTab) {
                // At the active limit, every Accept button is disabled.
                boolean full = v.activeCount >= v.maxActive;
                for (int i = first; i < Math.min(v.rows.size(), first + ROWS_PER_PAGE); i++) {
                    S2CContractData.Row r = v.rows.get(i);
                    int y = rowsTop + (i - first) * ROW_H;
                    // State 0 offers Accept, state 1 offers Deliver and Abandon, and any other
                    // state offers Collect.
                    switch (r.state()) {
                        case 0 -> {
                            ExtendedButton take = new ExtendedButton(bx - 60, y, 60, 18, Component.m_237113_("Accept"),
                                    b -> send(C2SContractAction.ACTION_ACCEPT, r.id()));
                            // f_93623_ is the active flag: the button still shows, but greyed out
                            // and inert.
                            take.f_93623_ = v.eligible && !r.locked() && !full;
                            m_142416_(take);
                        }
                        case 1 -> {
                            m_142416_(new ExtendedButton(bx - 124, y, 60, 18, Component.m_237113_("Deliver"),
                                    b -> send(C2SContractAction.ACTION_DELIVER, r.id())));
                            m_142416_(new ExtendedButton(bx - 60, y, 60, 18, Component.m_237113_("Abandon"),
                                    b -> send(C2SContractAction.ACTION_ABANDON, r.id())));
                        }
                        default -> m_142416_(new ExtendedButton(bx - 60, y, 60, 18, Component.m_237113_("Collect"),
                                b -> send(C2SContractAction.ACTION_COLLECT, r.id())));
                    }
                }
            } else {
                for (int i = first; i < Math.min(v.shopRows.size(), first + ROWS_PER_PAGE); i++) {
                    S2CContractData.ShopRow r = v.shopRows.get(i);
                    int y = rowsTop + (i - first) * ROW_H;
                    ExtendedButton buy = new ExtendedButton(bx - 60, y, 60, 18, Component.m_237113_("Buy"),
                            b -> send(C2SContractAction.ACTION_BUY_GEAR, r.id()));
                    // Buy is disabled when the offer is locked or the player cannot pay.
                    buy.f_93623_ = !r.locked() && !r.tooPoor();
                    m_142416_(buy);
                }
            }

            int footerY = top + PANEL_H - 24;
            int x = left + 10;
            // Switching tabs returns to the first page, because the two lists page separately.
            m_142416_(new ExtendedButton(x, footerY, 70, 20,
                    Component.m_237113_(shopTab ? "Contracts" : "Shop"),
                    b -> { shopTab = !shopTab; page = 0; buildButtons(); }));
            x += 74;
            // The pager appears only with several pages and shifts the intel button right by 48.
            if (pageCount(v) > 1) {
                m_142416_(new ExtendedButton(x, footerY, 20, 20, Component.m_237113_("<"),
                        b -> { page = Math.floorMod(page - 1, pageCount(v)); buildButtons(); }));
                m_142416_(new ExtendedButton(x + 24, footerY, 20, 20, Component.m_237113_(">"),
                        b -> { page = Math.floorMod(page + 1, pageCount(v)); buildButtons(); }));
                x += 48;
            }
            // Intel has no row, so its id is the empty string.
            if (v.intelForSale) {
                m_142416_(new ExtendedButton(x, footerY, 100, 20,
                        Component.m_237113_("Buy intel (" + v.intelCost + ")"),
                        b -> send(C2SContractAction.ACTION_BUY_INTEL, "")));
            }
            // Like every action, this sends to the server, and the reply page triggers refresh
            // through accept.
            m_142416_(new ExtendedButton(left + PANEL_W - 148, footerY, 64, 20, Component.m_237113_("Refresh"),
                    b -> send(C2SContractAction.ACTION_REFRESH, "")));
            m_142416_(new ExtendedButton(left + PANEL_W - 74, footerY, 64, 20, Component.m_237113_("Close"),
                    b -> m_7379_()));
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            // The panel and border are drawn even before a page arrives.
            m_280273_(g);
            int left = panelLeft();
            int top = panelTop();
            g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, C_PANEL);
            g.m_280509_(left, top, left + PANEL_W, top + 1, C_BORDER);
            g.m_280509_(left, top + PANEL_H - 1, left + PANEL_W, top + PANEL_H, C_BORDER);
            g.m_280509_(left, top, left + 1, top + PANEL_H, C_BORDER);
            g.m_280509_(left + PANEL_W - 1, top, left + PANEL_W, top + PANEL_H, C_BORDER);

            S2CContractData v = view;
            if (v == null) {
                super.m_88315_(g, mouseX, mouseY, partialTicks);
                return;
            }
            // The tier's rgb is ORed with 0xFF000000 to make the text fully opaque.
            ReputationTier tier = v.tier();
            g.m_280137_(f_96547_, v.villageName, left + PANEL_W / 2, top + 8, C_TITLE);
            g.m_280137_(f_96547_, "Reputation " + v.reputation + " (" + tier.display() + ")  ·  Active "
                    + v.activeCount + "/" + v.maxActive, left + PANEL_W / 2, top + 20, 0xFF000000 | tier.rgb());
            if (!v.eligible) {
                g.m_280137_(f_96547_, "This village will not give you work.", left + PANEL_W / 2, top + 30, C_LOCKED);
            }

            int rowsTop = top + 40;
            int first = page * ROWS_PER_PAGE;
            if (!shopTab) {
                if (v.rows.isEmpty()) {
                    g.m_280137_(f_96547_, "No contracts on the board.", left + PANEL_W / 2, rowsTop + 20, C_MUTED);
                }
                for (int i = first; i < Math.min(v.rows.size(), first + ROWS_PER_PAGE); i++) {
                    S2CContractData.Row r = v.rows.get(i);
                    int y = rowsTop + (i - first) * ROW_H;
                    // Locked wins over done (state 2), which wins over the plain title colour.
                    int color = r.locked() ? C_LOCKED : r.state() == 2 ? C_DONE : C_TITLE;
                    g.m_280056_(f_96547_, r.title(), left + 10, y, color, false);
                    // Time left is shown only when it is positive.
                    String line = r.objective() + "  " + r.progress() + "/" + r.goal() + "  ·  "
                            + r.emeralds() + " emeralds, +" + r.rep() + " rep"
                            + (r.secondsLeft() > 0 ? "  ·  " + minutes(r.secondsLeft()) : "");
                    g.m_280056_(f_96547_, line, left + 10, y + 10, C_MUTED, false);
                }
            } else {
                if (v.shopRows.isEmpty()) {
                    g.m_280137_(f_96547_, "Nothing for sale.", left + PANEL_W / 2, rowsTop + 20, C_MUTED);
                }
                for (int i = first; i < Math.min(v.shopRows.size(), first + ROWS_PER_PAGE); i++) {
                    S2CContractData.ShopRow r = v.shopRows.get(i);
                    int y = rowsTop + (i - first) * ROW_H;
                    g.m_280056_(f_96547_, r.display(), left + 10, y, r.locked() ? C_LOCKED : C_TITLE, false);
                    // Locked offers explain why they cannot be bought.
                    g.m_280056_(f_96547_, r.cost() + " rep" + (r.locked() ? "  ·  needs a better standing" : ""),
                            left + 10, y + 10, C_MUTED, false);
                }
            }
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            // Drawn after the widgets, so the tooltip lies on top of them.
            List<Component> tip = tooltipAt(mouseX, mouseY);
            if (!tip.isEmpty()) g.m_280666_(f_96547_, tip, mouseX, mouseY);
        }

        /** Minutes left, rounded up, for the row line. */
        private static String minutes(int seconds) {
            // Rounds up: 61 seconds gives 2 min, 60 gives 1, 1 gives 1.
            return ((seconds + 59) / 60) + " min left";
        }

        /** Tooltips: the full description of the contract under the cursor. */
        private List<Component> tooltipAt(int mouseX, int mouseY) {
            // The shop tab has no tooltips; the hover area stops 140 pixels short of the panel's
            // right edge, where the buttons sit.
            List<Component> tip = new ArrayList<>();
            S2CContractData v = view;
            if (v == null || shopTab) return tip;
            int left = panelLeft();
            int rowsTop = panelTop() + 40;
            int first = page * ROWS_PER_PAGE;
            for (int i = first; i < Math.min(v.rows.size(), first + ROWS_PER_PAGE); i++) {
                int y = rowsTop + (i - first) * ROW_H;
                // Rows do not overlap, so at most one row matches and the tip has two lines, title
                // then description.
                if (mouseX >= left + 10 && mouseX < left + PANEL_W - 140 && mouseY >= y && mouseY < y + ROW_H) {
                    tip.add(Component.m_237113_(v.rows.get(i).title()));
                    tip.add(Component.m_237113_(v.rows.get(i).desc()));
                }
            }
            return tip;
        }

        @Override
        public boolean m_7043_() {
            // Not a pause screen, so a single-player world keeps running while the board is open.
            return false;
        }
    }
}
