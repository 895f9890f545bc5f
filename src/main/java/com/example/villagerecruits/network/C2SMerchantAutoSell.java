/*
 * Client-to-server message that changes one auto-sell or auto-trade setting for the faction that
 * owns a merchant, then sends the sender a refreshed merchant snapshot. The client fills in a
 * field code, a resource key and an integer value; encode and decode carry these together with the
 * entity id in one fixed order. handle runs the change on the server thread. Each failed check
 * ends handling with no reply: missing sender, the auto-sell config switch (auto-trade excepted),
 * merchant lookup, player-faction check and leader check. Settings are stored under the faction
 * id, so they apply to the faction and not to one merchant.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Set an auto-sell control from the merchant screen: one of the per-resource fields, the
 * master toggle or the auto-trade toggle. The sender must be the owning faction's leader.
 * Replies with a fresh {@link S2CMerchantData} so the panel reflects it.
 */
public class C2SMerchantAutoSell {

    /**
     * Field codes pick the setting that handle changes; any other code falls to the default
     * branch, which returns before the refresh is sent.
     */
    public static final int FIELD_BUY_CAP = 0;        // value = buy cap (clamped to >= 0)
    public static final int FIELD_SELL_THRESHOLD = 1; // value = sell threshold (clamped to >= 0)
    public static final int FIELD_TOGGLE_RES = 2;     // value = 0/1
    public static final int FIELD_MASTER = 3;         // value = 0/1
    public static final int FIELD_AUTOTRADE = 4;      // value = 0/1

    private final int entityId;
    private final int field;
    /**
     * Used only by the three per-resource fields; the master and auto-trade fields ignore it.
     */
    private final String resKey;
    private final int value;

    public C2SMerchantAutoSell(int entityId, int field, String resKey, int value) {
        this.entityId = entityId;
        this.field = field;
        // A null key is replaced so that encode never has to write null.
        this.resKey = resKey == null ? "" : resKey;
        this.value = value;
    }

    /**
     * Writes entity id, field code, resource key and value in this order, and decode reads them
     * back in the same order.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130130_(field);
        buf.m_130070_(resKey);
        buf.writeInt(value);
    }

    public static C2SMerchantAutoSell decode(FriendlyByteBuf buf) {
        return new C2SMerchantAutoSell(buf.readInt(), buf.m_130242_(), buf.m_130277_(), buf.readInt());
    }

    public static void handle(C2SMerchantAutoSell msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            // The auto-trade toggle is not gated by the auto-sell config switch.
            if (msg.field != FIELD_AUTOTRADE && !VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get()) return;

            ServerLevel level = (ServerLevel) sp.m_9236_();
            // A null result ends handling silently, so the client gets no refreshed panel.
            MerchantEntity m = C2SMerchantHelper.resolve(level, sp, msg.entityId);
            if (m == null) return;

            VillageFaction faction = MerchantTradeEngine.factionOf(m);
            // Only a leader of a player faction may change these settings; anyone else is dropped
            // without a reply.
            if (!MerchantPricing.isPlayerFaction(faction)) return;
            if (!LeaderInteractionManager.isFactionLeader(sp, faction.id)) return;

            switch (msg.field) {
                case FIELD_BUY_CAP -> {
                    // Keys that MerchantResources does not know are rejected before anything is
                    // written. A value of -5 for the buy cap is stored as 0.
                    if (MerchantResources.byKey(msg.resKey) == null) return;
                    MerchantData.setBuyCap(level, faction.id, msg.resKey, Math.max(0, msg.value));
                }
                case FIELD_SELL_THRESHOLD -> {
                    if (MerchantResources.byKey(msg.resKey) == null) return;
                    MerchantData.setSellThreshold(level, faction.id, msg.resKey, Math.max(0, msg.value));
                }
                case FIELD_TOGGLE_RES -> {
                    if (MerchantResources.byKey(msg.resKey) == null) return;
                    // Any nonzero value counts as on, so both 1 and 2 enable the resource.
                    MerchantData.setAutoSellResource(level, faction.id, msg.resKey, msg.value != 0);
                }
                // Master and auto-trade use the same nonzero rule and are stored per faction with
                // no resource key.
                case FIELD_MASTER -> MerchantData.setAutoSellMaster(level, faction.id, msg.value != 0);
                case FIELD_AUTOTRADE -> MerchantData.setAutoTrade(level, faction.id, msg.value != 0);
                // Returning here skips the refresh below, so an unknown field code changes nothing
                // and gets no reply.
                default -> { return; }
            }
            // Reached only after one of the five writes has run.
            S2CMerchantData.send(level, sp, m, false); // refresh the panel
        });
        // The packet is marked handled at once, and the queued work runs later on the server
        // thread.
        ctx.setPacketHandled(true);
    }
}
