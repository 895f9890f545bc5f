/*
 * Client screen that shows a village merchant from the S2CMerchantData snapshot read through
 * MerchantClient.view, in one of five modes. m_7856_ builds the buttons for the current mode, and
 * m_88315_ draws the matching text. Both place rows with listTop() and ROW_H and use the same
 * layout helpers, so labels line up with their buttons. Most buttons compute a new absolute value
 * from the snapshot, clamp it, and send it to the server in a C2S packet on VRNetwork.CHANNEL,
 * tagged with the merchant entity id. Only the mode and the TRADE emerald targets are held
 * locally. Switching mode goes through setMode, which rebuilds the button set.
 */
package com.example.villagerecruits.client.merchant;

import com.example.villagerecruits.network.C2SMerchantAutoSell;
import com.example.villagerecruits.network.C2SMerchantDeposit;
import com.example.villagerecruits.network.C2SMerchantSetEmeraldFloor;
import com.example.villagerecruits.network.C2SMerchantSetPrice;
import com.example.villagerecruits.network.C2SMerchantSetRecruitTax;
import com.example.villagerecruits.network.C2SMerchantSetReserve;
import com.example.villagerecruits.network.C2SMerchantTrade;
import com.example.villagerecruits.network.C2SMerchantWithdraw;
import com.example.villagerecruits.network.S2CMerchantData;
import com.example.villagerecruits.network.VRNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Client GUI for the player-faction village merchant.
 *
 *  • TRADE mode  — every priced resource with its units/emerald rate and the
 *    player's stock; ±1 steps the EMERALD AMOUNT you offer, ±8 step wider, and
 *    the button sells that many emeralds' worth of the resource for emeralds.
 *  • PRICES mode — leaders only: per-resource "units per emerald" sell price
 *    (±1, ±8), the trade-reserve floor, and the chest deposit/withdraw.
 *  • STOCK, TAX and AUTOSELL modes are reached from PRICES when access is granted.
 */
@OnlyIn(Dist.CLIENT)
public class MerchantScreen extends Screen {

    /**
     * The mode picks which init* method builds buttons and which branch of m_88315_ draws rows.
     * TAX draws from taxRows, while every other mode draws from rows.
     */
    private enum Mode { TRADE, PRICES, STOCK, TAX, AUTOSELL }
    /**
     * Each new screen instance starts in TRADE, and leaders reach the other modes from there.
     */
    private Mode mode = Mode.TRADE;

    // Emeralds the player has dialed in per resource key (clamped to the row's sellable maximum).
    private final Map<String, Integer> targets = new HashMap<>();

    /**
     * Vertical pitch of one list row. It is shared by every init* method, by m_88315_ and by
     * renderTaxRows, so buttons and their text stay on the same lines.
     */
    private static final int ROW_H = 12;
    private static final int SUBTEXT = 0xB8D4F0;

    /**
     * The title is a fixed literal. m_88315_ draws v.title instead of it once data is present.
     */
    public MerchantScreen() { super(Component.m_237113_("Village Merchant")); }

    /**
     * Clamps the stored target for r into 0..max(0, sellEmeralds) and writes the clamped value
     * back. For example, a stored 10 with sellEmeralds 6 becomes 6, and a negative sellEmeralds
     * gives max 0 and target 0. m_88315_ calls this every frame in TRADE mode, so targets shrink
     * as soon as a new snapshot lowers the maximum.
     */
    private int targetFor(S2CMerchantData.Row r) {
        int max = Math.max(0, r.sellEmeralds());
        int t = targets.getOrDefault(r.key(), 0);
        if (t > max) { t = max; }
        if (t < 0) { t = 0; }
        targets.put(r.key(), t);
        return t;
    }

    /** Units needed to buy the given number of emeralds (cumulative nominal). */
    private static int unitsForTarget(S2CMerchantData.Row r, int emeralds) {
        // cum[i] holds the cumulative units for i+1 emeralds. With cum = {8,17,27}, 2 emeralds
        // gives index 1 and 17 units, while 5 emeralds is capped at the last index and gives 27.
        int[] cum = r.cumUnits();
        if (cum == null || emeralds <= 0) { return 0; }
        // An empty array gives idx -1, which falls through to 0.
        int idx = Math.min(emeralds, cum.length) - 1;
        return idx >= 0 ? cum[idx] : 0;
    }

    /**
     * Reads the static field on every call instead of caching it. Each handler therefore sees
     * whatever snapshot is current at click time, while lambdas built in init still hold the row
     * objects from build time.
     */
    private S2CMerchantData view() { return MerchantClient.view; }

    // ---- Per-mode layout helpers (the row list differs in height per mode) ----

    private int navRowY()  { return f_96544_ / 2 - 82; }   // tab/nav row just under the help line
    private int listTop()  { return f_96544_ / 2 - 66; }   // first resource row under the tabs
    /** Truncate a string to fit a pixel width (Minecraft's "clip + ..."), so a long
     *  village/resource name never runs across/over the buttons drawn beside it. */
    private String fitName(String s, int maxPx) {
        if (s == null) { return ""; }
        // A string that already fits is returned unchanged, with no ellipsis.
        if (f_96547_.m_92895_(s) <= maxPx) { return s; }
        // The measured width of "..." is taken out of the budget (floored at 0) before clipping,
        // so the appended ellipsis still fits inside maxPx.
        String cut = f_96547_.m_92834_(s, Math.max(0, maxPx - f_96547_.m_92895_("...")));
        return cut + "...";
    }
    /**
     * Example: f_96544_ 240 with 20 rows gives rowsBottom 54 + 240 = 294. That yields min(302,
     * 216) = 216, so Close stays 24 pixels above the bottom edge.
     */
    private int closeY(int rowsBottom) { return Math.min(rowsBottom + 8, f_96544_ - 24); }  // keep Close on-screen
    /**
     * The deposit row is capped 70 pixels above the bottom edge. This leaves room for the floor
     * row (+22) and the PRICES Close button (+35) under it.
     */
    private int depositRowY(int rowsBottom)  { return Math.min(rowsBottom + 14, f_96544_ - 70); }
    /**
     * Used by both initPrices and m_88315_, so the "Trade reserve" label matches its adjusters.
     */
    private int floorRowY(int by) { return by + 22; }

    @Override
    protected void m_7856_() {
        S2CMerchantData v = view();
        // With no snapshot yet, no buttons are built and m_88315_ shows "Loading...".
        if (v == null) { return; }
        int cx = f_96543_ / 2;
        int listTop = listTop();
        int n = v.rows.size();
        // rowsBottom counts v.rows. TAX ignores it and computes its own bottom from taxRows.
        int rowsBottom = listTop + n * ROW_H;
        // The entity id is read once here and captured by every button lambda built in this pass.
        int id = v.merchantEntityId;

        switch (mode) {
            case TRADE -> initTrade(v, cx, listTop, rowsBottom, id, n);
            case PRICES -> initPrices(v, cx, listTop, rowsBottom, id, n);
            case STOCK -> initStock(v, cx, listTop, rowsBottom, id, n);
            case TAX -> initTax(v, cx, listTop, id);
            case AUTOSELL -> initAutoSell(v, cx, listTop, rowsBottom, id, n);
        }
    }

    /**
     * Each row gets four target steppers and a Sell button. The steppers only change the local
     * targets map, and Sell is the one that sends a packet. The Manage button is added only when
     * v.leaderView is set.
     */
    private void initTrade(S2CMerchantData v, int cx, int listTop, int rowsBottom, int id, int n) {
        for (int i = 0; i < n; i++) {
            S2CMerchantData.Row r = v.rows.get(i);
            int y = listTop + i * ROW_H;
            // The lambda captures the key, not the row, so adjustTarget looks the row up again in
            // the current snapshot.
            m_142416_(new ExtendedButton(cx + 18, y - 1, 13, 11, Component.m_237113_("\u00ab"), b -> adjustTarget(r.key(), -8)));
            m_142416_(new ExtendedButton(cx + 32, y - 1, 13, 11, Component.m_237113_("\u2039"), b -> adjustTarget(r.key(), -1)));
            m_142416_(new ExtendedButton(cx + 46, y - 1, 13, 11, Component.m_237113_("\u203a"), b -> adjustTarget(r.key(), 1)));
            m_142416_(new ExtendedButton(cx + 60, y - 1, 13, 11, Component.m_237113_("\u00bb"), b -> adjustTarget(r.key(), 8)));
            m_142416_(new ExtendedButton(cx + 76, y - 1, 42, 11, Component.m_237113_("Sell"), b -> sell(id, r.key())));
        }
        // Non-leaders get no way out of TRADE except Close.
        if (v.leaderView) {
            m_142416_(new ExtendedButton(cx - 45, navRowY(), 90, 16,
                    Component.m_237113_("Manage \u00bb"), b -> setMode(Mode.PRICES)));
        }
        m_142416_(new ExtendedButton(cx - 40, closeY(rowsBottom), 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
    }

    /**
     * Builds the leader price screen. It has per-row price steppers, a deposit/withdraw row and a
     * floor row below the list. It also has nav buttons to TAX, STOCK and AUTOSELL, each shown
     * only when its access flag is set. Close sits under the floor row rather than at closeY.
     */
    private void initPrices(S2CMerchantData v, int cx, int listTop, int rowsBottom, int id, int n) {
        // Per-row sell-price adjusters.
        for (int i = 0; i < n; i++) {
            S2CMerchantData.Row r = v.rows.get(i);
            int y = listTop + i * ROW_H;
            // The gap between the inner steppers (cx - 16 to cx + 44) is where m_88315_ centers
            // the price text at cx + 22.
            m_142416_(new ExtendedButton(cx - 34, y - 1, 16, 11, Component.m_237113_("\u00ab"), b -> adjustPrice(id, r.key(), -8)));
            m_142416_(new ExtendedButton(cx - 16, y - 1, 16, 11, Component.m_237113_("\u2039"), b -> adjustPrice(id, r.key(), -1)));
            m_142416_(new ExtendedButton(cx + 44, y - 1, 16, 11, Component.m_237113_("\u203a"), b -> adjustPrice(id, r.key(), 1)));
            m_142416_(new ExtendedButton(cx + 62, y - 1, 16, 11, Component.m_237113_("\u00bb"), b -> adjustPrice(id, r.key(), 8)));
        }
        int by = depositRowY(rowsBottom);
        m_142416_(new ExtendedButton(cx - 122, by, 38, 16, Component.m_237113_("+16"), b -> deposit(id, 16)));
        m_142416_(new ExtendedButton(cx - 82, by, 38, 16, Component.m_237113_("+64"), b -> deposit(id, 64)));
        // +All and -All send Integer.MAX_VALUE and Integer.MIN_VALUE as the amount. The sign
        // separates deposit from withdraw.
        m_142416_(new ExtendedButton(cx - 42, by, 38, 16, Component.m_237113_("+All"), b -> deposit(id, Integer.MAX_VALUE)));
        m_142416_(new ExtendedButton(cx + 6, by, 38, 16, Component.m_237113_("-16"), b -> deposit(id, -16)));
        m_142416_(new ExtendedButton(cx + 46, by, 38, 16, Component.m_237113_("-64"), b -> deposit(id, -64)));
        m_142416_(new ExtendedButton(cx + 86, by, 38, 16, Component.m_237113_("-All"), b -> deposit(id, Integer.MIN_VALUE)));
        // Trade-emerald reserve floor.
        int fy = floorRowY(by);
        // Floor steps are ±16 and ±64. The value sits centered at cx + 9, between the inner
        // buttons.
        m_142416_(new ExtendedButton(cx - 34, fy, 14, 11, Component.m_237113_("\u00ab"), b -> adjustFloor(id, -64)));
        m_142416_(new ExtendedButton(cx - 18, fy, 14, 11, Component.m_237113_("\u2039"), b -> adjustFloor(id, -16)));
        m_142416_(new ExtendedButton(cx + 22, fy, 14, 11, Component.m_237113_("\u203a"), b -> adjustFloor(id, 16)));
        m_142416_(new ExtendedButton(cx + 38, fy, 14, 11, Component.m_237113_("\u00bb"), b -> adjustFloor(id, 64)));
        // Nav buttons to the other leader modes + back to TRADE.
        m_142416_(new ExtendedButton(cx - 124, navRowY(), 58, 16, Component.m_237113_("\u00ab Trade"), b -> setMode(Mode.TRADE)));
        if (v.taxAccess) {
            m_142416_(new ExtendedButton(cx - 63, navRowY(), 58, 16, Component.m_237113_("Tax \u00bb"), b -> setMode(Mode.TAX)));
        }
        if (v.stockAccess) {
            m_142416_(new ExtendedButton(cx + 2, navRowY(), 58, 16, Component.m_237113_("Stock \u00bb"), b -> setMode(Mode.STOCK)));
        }
        if (v.autoSellAccess) {
            m_142416_(new ExtendedButton(cx + 66, navRowY(), 58, 16, Component.m_237113_("Auto \u00bb"), b -> setMode(Mode.AUTOSELL)));
        }
        m_142416_(new ExtendedButton(cx - 40, fy + 13, 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
    }

    /**
     * Rows come from taxRows, not rows, so n here can differ from the row count used by the other
     * modes.
     */
    private void initTax(S2CMerchantData v, int cx, int listTop, int id) {
        int n = v.taxRows.size();
        for (int i = 0; i < n; i++) {
            S2CMerchantData.TaxRow t = v.taxRows.get(i);
            int y = listTop + i * ROW_H;
            // The type string is captured, so adjustTax re-finds the TaxRow by type at click time.
            String type = t.type();
            m_142416_(new ExtendedButton(cx + 12, y - 1, 16, 11, Component.m_237113_("\u00ab"), b -> adjustTax(id, type, -8)));
            m_142416_(new ExtendedButton(cx + 30, y - 1, 16, 11, Component.m_237113_("\u2039"), b -> adjustTax(id, type, -1)));
            m_142416_(new ExtendedButton(cx + 72, y - 1, 16, 11, Component.m_237113_("\u203a"), b -> adjustTax(id, type, 1)));
            m_142416_(new ExtendedButton(cx + 90, y - 1, 16, 11, Component.m_237113_("\u00bb"), b -> adjustTax(id, type, 8)));
        }
        // Math.max(1, n) keeps Close one row below the list even when taxRows is empty. The "No
        // buyable recruit types." line takes that row's place.
        int rowsBottom = listTop + Math.max(1, n) * ROW_H;
        m_142416_(new ExtendedButton(cx - 40, navRowY(), 80, 16, Component.m_237113_("\u00ab Prices"), b -> setMode(Mode.PRICES)));
        m_142416_(new ExtendedButton(cx - 40, closeY(rowsBottom), 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
    }

    /**
     * Per row there are reserve steppers of ±8 and ±64 and a Take button. The reserve value is
     * drawn centered at cx + 10, between the inner steppers.
     */
    private void initStock(S2CMerchantData v, int cx, int listTop, int rowsBottom, int id, int n) {
        for (int i = 0; i < n; i++) {
            S2CMerchantData.Row r = v.rows.get(i);
            int y = listTop + i * ROW_H;
            // Reserve adjusters: ±8 / ±64, and a "Take" that withdraws 64 (Shift = all).
            m_142416_(new ExtendedButton(cx - 32, y - 1, 14, 11, Component.m_237113_("\u00ab"), b -> adjustReserve(id, r.key(), -64)));
            m_142416_(new ExtendedButton(cx - 16, y - 1, 14, 11, Component.m_237113_("\u2039"), b -> adjustReserve(id, r.key(), -8)));
            m_142416_(new ExtendedButton(cx + 22, y - 1, 14, 11, Component.m_237113_("\u203a"), b -> adjustReserve(id, r.key(), 8)));
            m_142416_(new ExtendedButton(cx + 38, y - 1, 14, 11, Component.m_237113_("\u00bb"), b -> adjustReserve(id, r.key(), 64)));
            // Whether Take sends 64 or Integer.MAX_VALUE is decided by m_96638_() at click time,
            // not at build time.
            m_142416_(new ExtendedButton(cx + 58, y - 1, 48, 11, Component.m_237113_("Take"), b -> withdraw(id, r.key(), m_96638_() ? Integer.MAX_VALUE : 64)));
        }
        m_142416_(new ExtendedButton(cx - 40, navRowY(), 80, 16, Component.m_237113_("\u00ab Prices"), b -> setMode(Mode.PRICES)));
        m_142416_(new ExtendedButton(cx - 40, closeY(rowsBottom), 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
    }

    /**
     * Builds the per-row buy cap and sell threshold steppers and the per-resource toggle. The nav
     * row also holds the master Auto-Sell toggle and the Auto-Trade toggle. The buy cap and
     * threshold values are drawn at cx - 40 and cx + 26, between their minus and plus buttons.
     */
    private void initAutoSell(S2CMerchantData v, int cx, int listTop, int rowsBottom, int id, int n) {
        // Per-row BUY cap − / + and SELL threshold − / +,
        // plus a per-resource enable toggle.
        for (int i = 0; i < n; i++) {
            S2CMerchantData.Row r = v.rows.get(i);
            int y = listTop + i * ROW_H;
            m_142416_(new ExtendedButton(cx - 62, y - 1, 12, 11, Component.m_237113_("-"),
                    b -> adjustBuyCap(id, r.key(), -stepAutoSell())));
            m_142416_(new ExtendedButton(cx - 30, y - 1, 12, 11, Component.m_237113_("+"),
                    b -> adjustBuyCap(id, r.key(), stepAutoSell())));
            m_142416_(new ExtendedButton(cx + 4, y - 1, 12, 11, Component.m_237113_("-"),
                    b -> adjustSellThreshold(id, r.key(), -stepAutoSell())));
            m_142416_(new ExtendedButton(cx + 36, y - 1, 12, 11, Component.m_237113_("+"),
                    b -> adjustSellThreshold(id, r.key(), stepAutoSell())));
            // The label and the value sent on click both come from r.autoSellOn() as it stood when
            // the button was built, so they always agree with each other.
            m_142416_(new ExtendedButton(cx + 52, y - 1, 44, 11,
                    Component.m_237113_(r.autoSellOn() ? "\u00a7aOn" : "\u00a7cOff"),
                    b -> toggleAutoSellRes(id, r.key(), !r.autoSellOn())));
        }
        m_142416_(new ExtendedButton(cx - 124, navRowY(), 46, 16, Component.m_237113_("\u00ab Prices"), b -> setMode(Mode.PRICES)));
        // Like the per-row toggle, this sends the negation of v.autoSellMaster from the snapshot
        // used at build time.
        m_142416_(new ExtendedButton(cx - 74, navRowY(), 96, 16,
                Component.m_237113_("Auto-Sell: " + (v.autoSellMaster ? "\u00a7aON" : "\u00a7cOFF")),
                b -> toggleAutoSellMaster(id, !v.autoSellMaster)));
        // Auto-Trade: opt-in automatic faction barter (off by default — it trades
        // your surplus for your villages' needs without spending emeralds).
        Tooltip atTip = Tooltip.m_257550_(
                Component.m_237113_("Automatically barter with nearby factions, AI included: your surplus for what your villages lack, at no emerald cost.\n"
                        + "Off by default \u2014 it moves materials out of your stockpiles on its own.\n"
                        + "Per-resource RESERVES still apply, so anything you have reserved is never traded away."));
        ExtendedButton autoTradeBtn = new ExtendedButton(cx + 26, navRowY(), 98, 16,
                Component.m_237113_("Auto-Trade: " + (v.autoTrade ? "\u00a7aON" : "\u00a7cOFF")),
                b -> toggleAutoTrade(id, !v.autoTrade));
        // The tooltip is set on the button before it is passed to m_142416_.
        autoTradeBtn.m_257544_(atTip);
        m_142416_(autoTradeBtn);
        m_142416_(new ExtendedButton(cx - 40, closeY(rowsBottom), 80, 20, Component.m_237113_("Close"), b -> m_7379_()));
    }

    /** ± step for auto-sell: shift = 256, else 16. */
    private static int stepAutoSell() { return m_96638_() ? 256 : 16; }

    /**
     * Sends the new absolute cap, not the delta, computed from the snapshot and floored at 0. For
     * example, a cap of 10 with a step of -16 sends 0.
     */
    private void adjustBuyCap(int id, String key, int delta) {
        S2CMerchantData v = view(); if (v == null) { return; }
        S2CMerchantData.Row r = rowByKey(v, key); if (r == null) { return; }
        int next = Math.max(0, r.buyCap() + delta);
        // The second packet field is an operation code: 0 buy cap, 1 sell threshold, 2
        // per-resource toggle, 3 master toggle, 4 auto-trade. Codes 3 and 4 send an empty key.
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell(id, 0, key, next));
    }

    private void adjustSellThreshold(int id, String key, int delta) {
        S2CMerchantData v = view(); if (v == null) { return; }
        S2CMerchantData.Row r = rowByKey(v, key); if (r == null) { return; }
        int next = Math.max(0, r.sellThreshold() + delta);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell(id, 1, key, next));
    }

    private void toggleAutoSellRes(int id, String key, boolean on) {
        // On and off travel as 1 and 0 in the value field.
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell(id, 2, key, on ? 1 : 0));
    }

    private void toggleAutoSellMaster(int id, boolean on) {
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell(id, 3, "", on ? 1 : 0));
    }

    private void toggleAutoTrade(int id, boolean on) {
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantAutoSell(id, 4, "", on ? 1 : 0));
    }

    /**
     * Mode must be set before m_7856_ runs, because that method picks the builder from it.
     * m_169413_ is called first, ahead of the rebuild.
     */
    private void setMode(Mode m) {
        this.mode = m;
        m_169413_();
        m_7856_();
    }

    /**
     * Sends the emerald count the player dialed in, not a unit count. A target of 0, a missing row
     * or no snapshot sends nothing.
     */
    private void sell(int id, String key) {
        S2CMerchantData v = view();
        if (v == null) { return; }
        S2CMerchantData.Row r = rowByKey(v, key);
        if (r == null) { return; }
        // targetFor re-clamps first, so a target that was valid when dialed but exceeds a newer
        // sellEmeralds is cut down before sending.
        int target = targetFor(r);
        if (target <= 0) { return; }
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantTrade(id, key, target));
    }

    /**
     * Purely local: it updates the targets map and sends no packet. For example, with max 5 and
     * current 3, a +8 step stores 5, and a -8 step from 3 stores 0.
     */
    private void adjustTarget(String key, int delta) {
        S2CMerchantData v = view();
        if (v == null) { return; }
        S2CMerchantData.Row r = rowByKey(v, key);
        if (r == null) { return; }
        int max = Math.max(0, r.sellEmeralds());
        int next = Math.max(0, Math.min(max, targetFor(r) + delta));
        targets.put(key, next);
    }

    /**
     * The amount goes out unchanged, including the extreme values used by the All buttons.
     */
    private void deposit(int id, int amount) {
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantDeposit(id, amount));
    }

    private void withdraw(int id, String key, int units) {
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantWithdraw(id, key, units));
    }

    /**
     * A non-positive editablePrice is treated as 1, matching what m_88315_ displays, and the
     * result never drops below 1. So price 0 with +8 sends 9, and price 5 with -8 sends 1.
     */
    private void adjustPrice(int id, String key, int delta) {
        S2CMerchantData v = view();
        if (v == null) { return; }
        S2CMerchantData.Row r = rowByKey(v, key);
        if (r == null) { return; }
        int base = r.editablePrice() > 0 ? r.editablePrice() : 1;
        int next = Math.max(1, base + delta);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetPrice(id, key, next));
    }

    private void adjustFloor(int id, int delta) {
        S2CMerchantData v = view();
        if (v == null) { return; }
        // The floor comes from the snapshot, so two clicks before a new snapshot arrives both send
        // the same value.
        int next = Math.max(0, v.merchantEmeraldFloor + delta);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetEmeraldFloor(id, next));
    }

    private void adjustReserve(int id, String key, int delta) {
        S2CMerchantData v = view();
        if (v == null) { return; }
        S2CMerchantData.Row r = rowByKey(v, key);
        if (r == null) { return; }
        // The reserve is floored at 0. For example, a reserve of 8 with the -64 step sends 0.
        int next = Math.max(0, r.reserve() + delta);
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetReserve(id, key, next));
    }

    /**
     * Linear scan that returns the first row with an equal key. It returns null when the key is
     * absent from the current snapshot, which every caller treats as "do nothing".
     */
    private static S2CMerchantData.Row rowByKey(S2CMerchantData v, String key) {
        for (S2CMerchantData.Row r : v.rows) { if (r.key().equals(key)) { return r; } }
        return null;
    }

    /** TAX mode: ±1 / ±8 step the recruit tax for a row's unit type, clamped to {@code taxMax}. */
    private void adjustTax(int id, String type, int delta) {
        S2CMerchantData v = view();
        if (v == null) { return; }
        S2CMerchantData.TaxRow t = null;
        for (S2CMerchantData.TaxRow r : v.taxRows) { if (r.type().equals(type)) { t = r; break; } }
        if (t == null) { return; }
        // Clamped to 0..taxMax. With taxMax 20 and tax 15, +8 sends 20, and a negative taxMax
        // always yields 0.
        int next = Math.max(0, Math.min(v.taxMax, t.tax() + delta));
        VRNetwork.CHANNEL.sendToServer(new C2SMerchantSetRecruitTax(id, type, next));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // m_280273_ is called before any text, so the text is drawn after it.
        m_280273_(g);
        S2CMerchantData v = view();
        int cx = f_96543_ / 2;
        int top = f_96544_ / 2 - 116;
        // super.m_88315_ is still called on this early path, so any buttons already present are
        // drawn with the loading text.
        if (v == null) {
            g.m_280137_(f_96547_, "Loading...", cx, top + 20, SUBTEXT);
            super.m_88315_(g, mouseX, mouseY, pt);
            return;
        }
        g.m_280137_(f_96547_, v.title, cx, top, 0xFFFFFF);
        String em;
        // A negative emerald count is the marker for the unlimited case, so neither the floor nor
        // the spendable figure applies.
        if (v.merchantEmeralds < 0) {
            em = "Emeralds: \u221e (AI mints them)";
        } else if (v.merchantEmeraldFloor > 0) {
            // Spendable is the balance above the floor, never below 0. For example, 100 emeralds
            // with a floor of 64 gives 36, and 40 emeralds with the same floor gives 0.
            int spendable = Math.max(0, v.merchantEmeralds - v.merchantEmeraldFloor);
            em = "Merchant emeralds: " + v.merchantEmeralds + " \u00a77(spendable " + spendable + ")";
        } else {
            em = "Merchant emeralds: " + v.merchantEmeralds;
        }
        g.m_280137_(f_96547_, em, cx, top + 12, 0x55FF55);
        // When trade is blocked, the war notice replaces the mode hint. The buttons are still
        // built and drawn.
        if (!v.canTrade) {
            g.m_280137_(f_96547_, "You are at war with this village \u2014 cannot trade.", cx, top + 24, 0xFF5555);
        } else {
            String sub = switch (mode) {
                case TRADE -> "Pick emeralds with \u00ab\u2039 \u203a\u00bb: left number = materials given \u2192 emeralds/max.";
                case PRICES -> "Set prices, deposit emeralds \u00b7 Trade reserve = emeralds kept unspent.";
                case STOCK -> "Set a reserve (village won't spend below it) \u00b7 Take = withdraw (Shift = all).";
                case TAX -> "Extra emeralds other members pay to buy recruits (you pay half/base).";
                case AUTOSELL -> "\u00a7eBuy cap\u00a77 = stop buying above \u00b7 \u00a7bSell\u00a77 = auto-sell surplus (Shift \u00b1256).";
            };
            g.m_280137_(f_96547_, sub, cx, top + 24, SUBTEXT);
        }
        int listTop = listTop();
        // TAX mode draws only the tax rows and returns, skipping the resource row loop and the
        // PRICES labels.
        if (mode == Mode.TAX) {
            renderTaxRows(g, v, cx, listTop);
            super.m_88315_(g, mouseX, mouseY, pt);
            return;
        }
        for (int i = 0; i < v.rows.size(); i++) {
            S2CMerchantData.Row r = v.rows.get(i);
            int y = listTop + i * ROW_H;
            switch (mode) {
                case TRADE -> {
                    g.m_280056_(f_96547_, "\u00a76" + fitName(r.display(), 54), cx - 118, y, 0xFFD700, false);
                    int max = Math.max(0, r.sellEmeralds());
                    int t = targetFor(r);
                    String info;
                    // A negative rate shows "closed". A row with nothing sellable shows only the
                    // rate and the player's stock. Otherwise the line shows the cost in units,
                    // then target/max.
                    if (r.unitsPerEmerald() < 0) {
                        info = "\u00a7cclosed";
                    } else if (max <= 0) {
                        info = "\u00a7f" + r.unitsPerEmerald() + "\u00a77/em \u00a78(have " + r.playerUnits() + ")";
                    } else {
                        // Example: rate 8, cum {8,16,24}, target 2 and max 3 give cost 16 and the
                        // text "8/em 16→2/3".
                        int cost = unitsForTarget(r, t);
                        info = "\u00a7f" + r.unitsPerEmerald() + "\u00a77/em \u00a7b" + cost
                                + "\u00a77\u2192\u00a7a" + t + "\u00a77/\u00a7e" + max;
                    }
                    g.m_280056_(f_96547_, info, cx - 60, y, 0xFFFFFF, false);
                }
                case PRICES -> {
                    // Clip the long resource name so it stays clear of the price adjusters.
                    g.m_280056_(f_96547_, fitName(r.display(), 84), cx - 110, y, 0xFFD700, false);
                    // Uses the same fallback of 1 as adjustPrice, so the shown price is the base
                    // the steppers start from.
                    int price = r.editablePrice() > 0 ? r.editablePrice() : 1;
                    g.m_280137_(f_96547_, "\u00a7f" + price + " \u00a77/em", cx + 22, y, 0xFFFFFF);
                }
                case STOCK -> {
                    // Keep the long name clear of the reserve + Take buttons.
                    String stockTail = " (" + r.factionStock() + ")";
                    // The name budget is 84 pixels minus the width of the stock suffix, but never
                    // under 20. Larger stock numbers therefore clip the name more.
                    int stockRoom = Math.max(20, 84 - f_96547_.m_92895_(stockTail));
                    g.m_280056_(f_96547_, fitName(r.display(), stockRoom) + " \u00a7b(" + r.factionStock() + ")",
                            cx - 110, y, 0xFFD700, false);
                    // A zero reserve is shown as a grey 0.
                    String rv = r.reserve() > 0 ? "\u00a7e" + r.reserve() : "\u00a770";
                    g.m_280137_(f_96547_, rv, cx + 10, y, 0xFFFFFF);
                }
                case AUTOSELL -> {
                    // Keep the long name clear of the 4 ± adjusters + the on-toggle.
                    String asTail = " (" + r.factionStock() + ")";
                    // Same scheme as STOCK with a smaller 66-pixel budget, since this row carries
                    // four steppers and a toggle.
                    int asRoom = Math.max(20, 66 - f_96547_.m_92895_(asTail));
                    g.m_280056_(f_96547_, "\u00a76" + fitName(r.display(), asRoom) + " \u00a77(" + r.factionStock() + ")",
                            cx - 124, y, 0xFFD700, false);
                    // A buy cap or sell threshold of 0 is shown as a dash rather than a number.
                    String bc = r.buyCap() > 0 ? "\u00a7e" + r.buyCap() : "\u00a78\u2014";
                    g.m_280137_(f_96547_, bc, cx - 40, y, 0xFFFFFF);
                    String st = r.sellThreshold() > 0 ? "\u00a7b" + r.sellThreshold() : "\u00a78\u2014";
                    g.m_280137_(f_96547_, st, cx + 26, y, 0xFFFFFF);
                }
            }
        }
        if (mode == Mode.PRICES) {
            // Recomputes the button row from the same row count and helpers as initPrices, so the
            // Deposit and Withdraw labels land 10 pixels above their buttons.
            int by = depositRowY(listTop + v.rows.size() * ROW_H);
            g.m_280056_(f_96547_, "\u00a7eDeposit", cx - 122, by - 10, 0xFFFF55, false);
            g.m_280056_(f_96547_, "Withdraw", cx + 6, by - 10, 0xB8D4F0, false);
            int fy = floorRowY(by);
            g.m_280056_(f_96547_, "\u00a77Trade reserve", cx - 122, fy + 1, 0xB8D4F0, false);
            String fv = v.merchantEmeraldFloor > 0 ? "\u00a7e" + v.merchantEmeraldFloor : "\u00a770";
            g.m_280137_(f_96547_, fv, cx + 9, fy + 1, 0xFFFFFF);
        }
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    /** TAX-mode row: "name  p<leader>/<member>  h<leader>/<member>   +tax", where {@code p} is the
     *  patrol price (half the base for the leader) and {@code h} the hire price; the member
     *  price is the leader price plus the tax. */
    private void renderTaxRows(GuiGraphics g, S2CMerchantData v, int cx, int listTop) {
        // An empty list draws only this message. initTax still reserves one row for it.
        if (v.taxRows.isEmpty()) {
            g.m_280137_(f_96547_, "No buyable recruit types.", cx, listTop + 4, SUBTEXT);
            return;
        }
        for (int i = 0; i < v.taxRows.size(); i++) {
            S2CMerchantData.TaxRow t = v.taxRows.get(i);
            int y = listTop + i * ROW_H;
            // Integer division halves the patrol base for the leader. For example, a base of 25
            // gives 12, and with a tax of 5 a member pays 17. The hire price is used as given,
            // with no halving.
            int pLeader = t.patrolBase() / 2;
            int pMember = pLeader + t.tax();
            int hLeader = t.leaderHireBase();
            int hMember = hLeader + t.tax();
            String info = "\u00a76" + t.display()
                    + " \u00a77p\u00a7a" + pLeader + "\u00a77/\u00a7e" + pMember
                    + " \u00a77h\u00a7a" + hLeader + "\u00a77/\u00a7e" + hMember;
            g.m_280056_(f_96547_, info, cx - 110, y, 0xFFFFFF, false);
            // The tax is drawn centered at cx + 59, between the inner steppers at cx + 30 and cx +
            // 72.
            g.m_280137_(f_96547_, "\u00a7f+" + t.tax(), cx + 59, y, 0xFFFFFF);
        }
    }

    @Override
    public boolean m_7043_() { return false; }
}
