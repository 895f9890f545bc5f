/*
 * Carries a sale of one resource to a merchant, for a chosen number of emeralds. The handler
 * checks only that the merchant is alive and within reach. There is no leader check here, and the
 * war, stock and treasury rules all sit in MerchantTradeEngine.sell. Its SellOutcome becomes a
 * coloured one-line message for the sender, and then the panel data is resent.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;

import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sell one resource to the merchant for up to {@code emeralds} emeralds, through
 * {@link MerchantTradeEngine#sell}. Replies with the outcome and a fresh {@link S2CMerchantData}.
 */
public class C2SMerchantTrade {

    private final int entityId;
    private final String resKey;
    private final int emeralds;

    public C2SMerchantTrade(int entityId, String resKey, int emeralds) {
        this.entityId = entityId;
        this.resKey = resKey == null ? "" : resKey;
        this.emeralds = emeralds;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130070_(resKey);
        // A negative emerald count goes out as 0.
        buf.m_130130_(Math.max(0, emeralds));
    }

    public static C2SMerchantTrade decode(FriendlyByteBuf buf) {
        return new C2SMerchantTrade(buf.readInt(), buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(C2SMerchantTrade msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = (ServerLevel) sp.m_9236_();
            MerchantEntity m = C2SMerchantHelper.resolve(level, sp, msg.entityId);
            if (m == null) return;

            MerchantTradeEngine.SellOutcome out = MerchantTradeEngine.sell(level, sp, m, msg.resKey, msg.emeralds);
            // This switch expression has no default, so it must name every result the engine can
            // return. Adding a value to that enum without a case here stops compilation. The
            // NO_GOODS text quotes the seller's stock and the units one emerald takes, both read
            // from the outcome.
            String text = switch (out.result) {
                case OK -> "§aSold for " + out.emeralds + " emerald" + (out.emeralds == 1 ? "" : "s") + ".";
                case AT_WAR -> "§cThis merchant will not trade with an enemy.";
                case CLOSED -> "§eThe merchant is not buying that now.";
                case NO_GOODS -> "§eNot enough to sell: you have " + out.have + ", one emerald takes " + out.perEmerald + ".";
                case NO_EMERALDS -> "§eThe merchant has no emeralds to spare.";
                case NONE_CHOSEN -> "§eChoose how many emeralds to sell for.";
                case INVALID -> "§cThe merchant does not trade that.";
            };
            // Each text starts with a colour code: green for a sale, yellow for soft refusals, red
            // for war and invalid trades.
            sp.m_5661_(Component.m_237113_(text), true);
            // The refresh runs whatever the outcome, so the stock and treasury figures on screen
            // match the server after each attempt.
            S2CMerchantData.send(level, sp, m, false); // refresh the panel
        });
        ctx.setPacketHandled(true);
    }
}
