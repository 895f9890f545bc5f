/*
 * Carries a leader's reserve for one resource from the merchant screen to the server. The handler
 * requires a living merchant within reach, a sender who leads its player faction, and a resource
 * key MerchantResources knows. It then stores the reserve with MerchantData.setReserve and resends
 * the panel data. Any failed check ends the message silently, with no refresh.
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
 * Set how many units of one resource the village holds back from spending and trade ({@link MerchantData#setReserve}).
 * Leader only. Replies with a fresh {@link S2CMerchantData}.
 */
public class C2SMerchantSetReserve {

    private final int entityId;
    private final String resKey;
    private final int value;

    public C2SMerchantSetReserve(int entityId, String resKey, int reserve) {
        this.entityId = entityId;
        // A null key is replaced so encode never writes null.
        this.resKey = resKey == null ? "" : resKey;
        this.value = reserve;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130070_(resKey);
        // A negative reserve goes out as 0.
        buf.m_130130_(Math.max(0, value));
    }

    public static C2SMerchantSetReserve decode(FriendlyByteBuf buf) {
        return new C2SMerchantSetReserve(buf.readInt(), buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(C2SMerchantSetReserve msg, Supplier<NetworkEvent.Context> ctxSup) {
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

            // Unlike a price, a reserve may be zero, so the floor here is 0: sending 0 stores 0,
            // and sending -7 also stores 0.
            MerchantData.setReserve(level, faction.id, msg.resKey, Math.max(0, msg.value));
            S2CMerchantData.send(level, sp, m, false); // refresh the panel
        });
        ctx.setPacketHandled(true);
    }
}
