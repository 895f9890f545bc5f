/*
 * Carries a request to take units of one resource out of the faction stock, as items, from the
 * merchant screen. The handler checks only that the merchant is alive and within reach and clamps
 * the unit count at zero. The remaining checks and the item handling are left to
 * MerchantTradeEngine.withdraw. Its returned count decides whether the sender gets a message.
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
 * Take {@code units} of one resource out of the faction stock as items, through
 * {@link MerchantTradeEngine#withdraw} (which checks the leader and the stock access).
 * Replies with a fresh {@link S2CMerchantData}.
 */
public class C2SMerchantWithdraw {

    private final int entityId;
    private final String resKey;
    private final int units;

    public C2SMerchantWithdraw(int entityId, String resKey, int units) {
        this.entityId = entityId;
        this.resKey = resKey == null ? "" : resKey;
        this.units = units;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130070_(resKey);
        // A negative unit count goes out as 0.
        buf.m_130130_(Math.max(0, units));
    }

    public static C2SMerchantWithdraw decode(FriendlyByteBuf buf) {
        return new C2SMerchantWithdraw(buf.readInt(), buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(C2SMerchantWithdraw msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = (ServerLevel) sp.m_9236_();
            MerchantEntity m = C2SMerchantHelper.resolve(level, sp, msg.entityId);
            if (m == null) return;

            // The reply uses the count withdraw actually took. A refused or empty withdrawal
            // returns nothing above zero and earns no message.
            int taken = MerchantTradeEngine.withdraw(level, sp, m, msg.resKey, Math.max(0, msg.units));
            if (taken > 0) sp.m_5661_(Component.m_237113_("§aTook " + taken + " from the village stock."), true);
            // The refresh is sent even when nothing was taken, so the panel always shows the
            // current stock.
            S2CMerchantData.send(level, sp, m, false); // refresh the panel
        });
        ctx.setPacketHandled(true);
    }
}
