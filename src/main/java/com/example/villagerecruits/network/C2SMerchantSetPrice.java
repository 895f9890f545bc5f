/*
 * Carries a leader's new units-per-emerald price for one resource from the merchant screen to the
 * server. The handler finds the merchant by entity id within reach and requires the sender to lead
 * its player faction. It rejects resource keys MerchantResources does not know, stores the price
 * with MerchantData.setPrice and resends the panel data. Any failed check ends the message
 * silently, with no refresh.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Set the units-per-emerald price this player village asks for one resource ({@link MerchantData#setPrice}).
 * Leader only. Replies with a fresh {@link S2CMerchantData}.
 */
public class C2SMerchantSetPrice {

    private final int entityId;
    private final String resKey;
    private final int value;

    public C2SMerchantSetPrice(int entityId, String resKey, int unitsPerEmerald) {
        this.entityId = entityId;
        // A null key is replaced so encode never writes null.
        this.resKey = resKey == null ? "" : resKey;
        this.value = unitsPerEmerald;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130070_(resKey);
        // A negative price goes out as 0, and decode reads it back unchanged.
        buf.m_130130_(Math.max(0, value));
    }

    public static C2SMerchantSetPrice decode(FriendlyByteBuf buf) {
        return new C2SMerchantSetPrice(buf.readInt(), buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(C2SMerchantSetPrice msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = (ServerLevel) sp.m_9236_();
            MerchantEntity m = C2SMerchantHelper.resolve(level, sp, msg.entityId);
            if (m == null) return;

            VillageFaction faction = C2SMerchantHelper.ledBy(sp, m);
            if (faction == null) return;
            if (MerchantResources.byKey(msg.resKey) == null) return;

            // The floor of one also catches the 0 that encode sends for any negative price, so a
            // stored price is always at least one unit per emerald: sending -3 stores 1.
            MerchantData.setPrice(level, faction.id, msg.resKey, Math.max(1, msg.value));
            S2CMerchantData.send(level, sp, m, false); // refresh the panel
        });
        ctx.setPacketHandled(true);
    }
}
