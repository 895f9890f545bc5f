/*
 * Builds and carries the merchant screen's data from server to client. send asks
 * MerchantTradeEngine for a view of one merchant as seen by one player, copies its rows into this
 * class's records, adds recruit-tax rows when that player leads a player faction and the config
 * allows it, and sends the result to that player alone. The payload starts with a format number;
 * decode checks it and turns a mismatch or a read error into an invalid instance instead of an
 * exception. handle passes the decoded message to MerchantClient on the client side.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client merchant screen payload: access flags, emerald balance,
 * trade rows and, for the leader of a player faction, per-type recruit-tax rows.
 */
public class S2CMerchantData {
    /**
     * Copied from the trade engine's view; it is also one of the three conditions send checks
     * before granting taxAccess.
     */
    public final boolean playerFaction;
    /** Viewer gets the leader view; tax rows also require this. */
    public final boolean leaderView;
    /** Viewer may access the faction stock. */
    public final boolean stockAccess;
    /** Viewer may trade with this merchant. */
    public final boolean canTrade;
    /** Leader view of a player-faction merchant with recruit-buy tax enabled in the config. */
    public final boolean taxAccess;
    public final boolean autoSellAccess;
    public final boolean autoSellMaster;
    public final boolean autoTrade;
    /** Configured recruit-tax ceiling (RECRUIT_TAX_MAX). */
    public final int taxMax;
    /** Emerald balance the merchant draws from. */
    public final int merchantEmeralds;
    /** Emerald reserve the merchant keeps; never sent negative. */
    public final int merchantEmeraldFloor;
    /** Merchant's entity id. */
    public final int merchantEntityId;
    /** Merchant title, category and open state for the screen. */
    public final String title;
    public final int category;
    public final boolean open;
    /**
     * Trade rows in the order the trade engine's view lists them.
     */
    public final List<Row> rows;
    /** Per-type recruit-tax rows. Empty unless {@link #taxAccess}. One entry
     *  per {@link RecruitBuyPricing#LABELS} type that is on the market. */
    public final List<TaxRow> taxRows;
    /** True unless decoding failed. A failed decode returns an invalid
     *  sentinel instead of throwing. */
    public final boolean valid;

    /** Wire-format version; a mismatching payload decodes as invalid. */
    private static final int FORMAT = 2;

    /** One trade row. */
    public record Row(String key, String display, int category, int unitsPerEmerald,
                      int editablePrice, int playerUnits, int factionStock, int reserve, int sellEmeralds,
                      int[] cumUnits,
                      int buyCap,
                      int sellThreshold,
                      boolean autoSellOn) {}

    /** One per-type recruit-tax row with the base prices the tax applies to. */
    public record TaxRow(String type, String display, int tax,
                         int patrolBase, int leaderHireBase) {}

    /**
     * Every instance made through this constructor is marked valid; the only other caller of the
     * private constructor is invalid, which passes false.
     */
    public S2CMerchantData(boolean playerFaction, boolean leaderView, boolean stockAccess, boolean canTrade,
                           boolean taxAccess, boolean autoSellAccess, boolean autoSellMaster, boolean autoTrade,
                           int taxMax,
                           int merchantEmeralds, int merchantEmeraldFloor, int merchantEntityId,
                           String title, int category, boolean open,
                           List<Row> rows, List<TaxRow> taxRows) {
        this(playerFaction, leaderView, stockAccess, canTrade,
                taxAccess, autoSellAccess, autoSellMaster, autoTrade, taxMax,
                merchantEmeralds, merchantEmeraldFloor, merchantEntityId,
                title, category, open, rows, taxRows, true);
    }

    private S2CMerchantData(boolean playerFaction, boolean leaderView, boolean stockAccess, boolean canTrade,
                            boolean taxAccess, boolean autoSellAccess, boolean autoSellMaster, boolean autoTrade,
                            int taxMax,
                            int merchantEmeralds, int merchantEmeraldFloor, int merchantEntityId,
                            String title, int category, boolean open,
                            List<Row> rows, List<TaxRow> taxRows, boolean valid) {
        this.valid = valid;
        this.playerFaction = playerFaction;
        this.leaderView = leaderView;
        this.stockAccess = stockAccess;
        this.canTrade = canTrade;
        this.taxAccess = taxAccess;
        this.autoSellAccess = autoSellAccess;
        this.autoSellMaster = autoSellMaster;
        this.autoTrade = autoTrade;
        this.taxMax = taxMax;
        this.merchantEmeralds = merchantEmeralds;
        this.merchantEmeraldFloor = merchantEmeraldFloor;
        this.merchantEntityId = merchantEntityId;
        this.title = title;
        this.category = category;
        this.open = open;
        this.rows = rows;
        this.taxRows = taxRows;
    }

    /* ───────────────────── server build + send ───────────────────── */

    public static void send(ServerLevel level, ServerPlayer viewer, MerchantEntity m, boolean open) {
        // All flags except taxAccess, and all trade rows, come from the view buildView computes
        // for this viewer and merchant; the loop below copies them field by field into Row
        // records.
        MerchantTradeEngine.View v = MerchantTradeEngine.buildView(level, viewer, m);
        java.util.List<Row> rows = new java.util.ArrayList<>();
        for (MerchantTradeEngine.Row r : v.rows()) {
            rows.add(new Row(r.key(), r.display(), r.category(), r.unitsPerEmerald(),
                    r.editablePrice(), r.playerUnits(), r.factionStock(),
                    r.reserve(), r.sellEmeralds(), r.cumUnits(), r.buyCap(),
                    r.sellThreshold(), r.autoSellOn()));
        }
        // Tax editing needs the leader view, a player faction and RECRUIT_BUY_TAX_ENABLED
        // together; a member who is not the leader, or a server with the option off, gets
        // taxAccess false and an empty tax list.
        boolean taxAccess = v.leaderView() && v.playerFaction()
                && com.example.villagerecruits.config.VRConfig.COMMON
                        .RECRUIT_BUY_TAX_ENABLED.get();
        // taxMax is sent whether or not taxAccess is granted.
        int taxMax = com.example.villagerecruits.config.VRConfig.COMMON.RECRUIT_TAX_MAX.get();
        // Tax rows are only filled for a player-faction merchant; otherwise the list stays empty.
        java.util.List<TaxRow> taxRows = new java.util.ArrayList<>();
        if (taxAccess) {
            VillageFaction faction = MerchantTradeEngine.factionOf(m);
            // fid stays null when the merchant has no faction, and it is passed on as is to
            // recruitTaxFor.
            String fid = faction != null ? faction.id : null;
            if (MerchantPricing.isPlayerFaction(faction)) {
                // Adds one row for each LABELS entry that passes the filters below, in the
                // iteration order of LABELS.
                for (java.util.Map.Entry<String, String> e : RecruitBuyPricing.LABELS.entrySet()) {
                    String type = e.getKey();
                    // Skip types not on the market (leaderHireBaseFor < 0) and classes
                    // gated behind a mod this server hasn't loaded (captain/siege_engineer).
                    if (RecruitBuyPricing.leaderHireBaseFor(type) < 0) continue;
                    // For example, while CAPTAIN_MOD_PRESENT is false the captain type gets no row
                    // even if it has a hire price.
                    if ("captain".equals(type) && !com.example.villagerecruits.events.ExtraClassesCompat.CAPTAIN_MOD_PRESENT) continue;
                    if ("siege_engineer".equals(type) && !com.example.villagerecruits.events.ExtraClassesCompat.SIEGE_MOD_PRESENT) continue;
                    // Both base prices are clamped to at least 0; the leader-hire base can no
                    // longer be negative here because of the check above, while a negative patrol
                    // base would go out as 0.
                    taxRows.add(new TaxRow(type, e.getValue(),
                            MerchantData.recruitTaxFor(fid, type),
                            java.lang.Math.max(0, RecruitBuyPricing.patrolBaseFor(type)),
                            java.lang.Math.max(0, RecruitBuyPricing.leaderHireBaseFor(type))));
                }
            }
        }
        S2CMerchantData msg = new S2CMerchantData(v.playerFaction(), v.leaderView(), v.stockAccess(), v.canTrade(),
                taxAccess, v.autoSellAccess(), v.autoSellMaster(), v.autoTrade(), taxMax,
                v.merchantEmeralds(), v.merchantEmeraldFloor(), v.merchantEntityId(),
                v.title(), v.category(), open, rows, taxRows);
        // PacketDistributor.PLAYER delivers to the viewer only, matching the flags that were
        // computed for that player.
        VRNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> viewer), msg);
    }

    /**
     * Writes FORMAT, then the header fields, the trade rows and the tax rows, each list headed by
     * its size; read must consume the same sequence once decode has checked FORMAT.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(FORMAT);
        buf.writeBoolean(playerFaction);
        buf.writeBoolean(leaderView);
        buf.writeBoolean(stockAccess);
        buf.writeBoolean(canTrade);
        buf.writeBoolean(taxAccess);
        buf.writeBoolean(autoSellAccess);
        buf.writeBoolean(autoSellMaster);
        buf.writeBoolean(autoTrade);
        buf.m_130130_(taxMax);
        // Balance and entity id use writeInt, four fixed bytes, so negative values such as the
        // sentinel's -1 survive the round trip; the floor instead is clamped to 0 before writing.
        buf.writeInt(merchantEmeralds);
        buf.m_130130_(java.lang.Math.max(0, merchantEmeraldFloor));
        buf.writeInt(merchantEntityId);
        buf.m_130070_(title);
        buf.m_130130_(category);
        buf.writeBoolean(open);
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130070_(r.key());
            buf.m_130070_(r.display());
            buf.m_130130_(r.category());
            buf.writeInt(r.unitsPerEmerald());
            buf.writeInt(r.editablePrice());
            buf.m_130130_(r.playerUnits());
            buf.m_130130_(r.factionStock());
            buf.m_130130_(r.reserve());
            buf.m_130130_(r.sellEmeralds());
            // A null cumUnits is sent as an empty array, so the decoded Row always holds a
            // non-null array, possibly of length 0.
            int[] cum = r.cumUnits() != null ? r.cumUnits() : new int[0];
            buf.m_130130_(cum.length);
            for (int u : cum) buf.m_130130_(u);
            buf.m_130130_(java.lang.Math.max(0, r.buyCap()));
            buf.m_130130_(java.lang.Math.max(0, r.sellThreshold()));
            buf.writeBoolean(r.autoSellOn());
        }
        // An empty tax list still writes its size 0, so read finds the count it expects at the
        // end.
        buf.m_130130_(taxRows.size());
        for (TaxRow t : taxRows) {
            buf.m_130070_(t.type());
            buf.m_130070_(t.display());
            buf.m_130130_(t.tax());
            buf.m_130130_(t.patrolBase());
            buf.m_130130_(t.leaderHireBase());
        }
    }

    /** @return an invalid sentinel; any remaining readable bytes are drained. */
    private static S2CMerchantData invalid(FriendlyByteBuf buf) {
        // Skips whatever is left unread, so the buffer ends fully consumed even when decoding
        // stopped partway. The sentinel has every flag false, emeralds and entity id -1, an empty
        // title, empty lists and valid false.
        if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
        return new S2CMerchantData(false, false, false, false, false, false, false, false,
                0, -1, 0, -1, "", 0, false,
                new java.util.ArrayList<>(), new java.util.ArrayList<>(), false);
    }

    /** Reads the payload. A format mismatch or a read error yields an
     *  invalid sentinel instead of throwing. */
    public static S2CMerchantData decode(FriendlyByteBuf buf) {
        try {
            // The format number is read before anything else; a payload written with a different
            // value, say 1 against the current 2, is rejected without reading further.
            if (buf.m_130242_() != FORMAT) return invalid(buf);
            return read(buf);
        } catch (RuntimeException e) {
            // RuntimeException covers both a read past the end of the buffer and the
            // IllegalArgumentException from count, so a truncated or malformed payload also ends
            // here.
            return invalid(buf);
        }
    }

    /** VarInt count, rejected when negative or larger than the remaining
     *  readable bytes: every entry takes at least one byte. */
    private static int count(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // For example, a count of 5000 with 40 bytes left is rejected before any loop or array
        // uses it, while a count of 3 with 40 bytes left passes.
        if (n < 0 || n > buf.readableBytes())
            throw new IllegalArgumentException("bad count " + n);
        return n;
    }

    /**
     * Reads the fields in exactly the order encode writes them after FORMAT and builds the result
     * through the public constructor, so a completed read is always valid.
     */
    private static S2CMerchantData read(FriendlyByteBuf buf) {
        boolean playerFaction = buf.readBoolean();
        boolean leaderView = buf.readBoolean();
        boolean stockAccess = buf.readBoolean();
        boolean canTrade = buf.readBoolean();
        boolean taxAccess = buf.readBoolean();
        boolean autoSellAccess = buf.readBoolean();
        boolean autoSellMaster = buf.readBoolean();
        boolean autoTrade = buf.readBoolean();
        int taxMax = buf.m_130242_();
        int emeralds = buf.readInt();
        int emeraldFloor = buf.m_130242_();
        int entityId = buf.readInt();
        String title = buf.m_130277_();
        int category = buf.m_130242_();
        boolean open = buf.readBoolean();
        int n = count(buf);
        java.util.List<Row> rows = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            String rKey = buf.m_130277_();
            String rDisplay = buf.m_130277_();
            int rCat = buf.m_130242_();
            int upe = buf.readInt();
            int editable = buf.readInt();
            int playerUnits = buf.m_130242_();
            int factionStock = buf.m_130242_();
            int reserve = buf.m_130242_();
            int sellEmeralds = buf.m_130242_();
            // The cumUnits length goes through count too, which bounds the int array allocated on
            // the next line by the bytes still readable.
            int cumLen = count(buf);
            int[] cum = new int[cumLen];
            for (int j = 0; j < cumLen; j++) cum[j] = buf.m_130242_();
            int buyCap = buf.m_130242_();
            int sellThreshold = buf.m_130242_();
            boolean autoSellOn = buf.readBoolean();
            rows.add(new Row(rKey, rDisplay, rCat, upe, editable, playerUnits,
                    factionStock, reserve, sellEmeralds, cum, buyCap, sellThreshold, autoSellOn));
        }
        int tn = count(buf);
        java.util.List<TaxRow> taxRows = new java.util.ArrayList<>();
        for (int i = 0; i < tn; i++) {
            // Arguments are evaluated left to right, so the five reads land as type, display, tax,
            // patrolBase and leaderHireBase, the order encode wrote them in.
            taxRows.add(new TaxRow(buf.m_130277_(), buf.m_130277_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_()));
        }
        return new S2CMerchantData(playerFaction, leaderView, stockAccess, canTrade,
                taxAccess, autoSellAccess, autoSellMaster, autoTrade, taxMax,
                emeralds, emeraldFloor, entityId, title, category, open, rows, taxRows);
    }

    /**
     * The work is queued onto the main thread, and DistExecutor runs it only on the client dist;
     * the nested suppliers keep MerchantClient from being loaded on a dedicated server. An invalid
     * message is passed to accept like any other, carrying valid false.
     */
    public static void handle(S2CMerchantData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.example.villagerecruits.client.merchant.MerchantClient.accept(msg)));
        ctx.setPacketHandled(true);
    }
}
