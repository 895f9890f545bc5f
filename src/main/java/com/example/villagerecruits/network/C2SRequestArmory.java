/*
 * Client request with no payload for the armory view. On the server thread, VRQueries.buildArmory
 * builds an S2CArmoryData for the sender, and the result goes back to that player alone.
 */
package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The client asks for the armory view. The server builds it for the sender and replies
 * with {@link S2CArmoryData}.
 */
public class C2SRequestArmory {

    public void encode(FriendlyByteBuf buf) {
        // no payload
    }

    public static C2SRequestArmory decode(FriendlyByteBuf buf) {
        return new C2SRequestArmory();
    }

    public static void handle(C2SRequestArmory msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            // A packet with no sender is ignored, and nothing is sent.
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            S2CArmoryData data = VRQueries.buildArmory(level, sp);
            // The reply is addressed to the requesting player only, not broadcast.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), data);
        });
        ctx.setPacketHandled(true);
    }
}
