/*
 * Client request with no payload for research state. The server derives the sender's faction id
 * through VRQueries.viewerId, builds S2CTechData for it and sends it back to that player only.
 */
package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Asks for the requester's faction research state, replies with {@link S2CTechData}. */
public class C2SRequestTech {

    public void encode(FriendlyByteBuf buf) {}

    public static C2SRequestTech decode(FriendlyByteBuf buf) { return new C2SRequestTech(); }

    public static void handle(C2SRequestTech msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            // The message carries no id, so the faction comes only from the sender as VRQueries
            // resolves it.
            String factionId = VRQueries.viewerId(sp);
            S2CTechData data = VRQueries.buildTech(level, factionId);
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), data);
        });
        ctx.setPacketHandled(true);
    }
}
