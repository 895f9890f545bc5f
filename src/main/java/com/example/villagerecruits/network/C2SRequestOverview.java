/*
 * Client request with no payload for the war-room view. On the server thread it builds an overview
 * keyed by the sender's viewer id and a marker set built from the player itself. Both are then
 * sent to that player only, overview first.
 */
package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The client asks for a war-room overview. The server replies with {@link S2COverviewData}
 * followed by {@link S2CMarkerData}.
 */
public class C2SRequestOverview {

    public void encode(FriendlyByteBuf buf) {
        // no payload
    }

    public static C2SRequestOverview decode(FriendlyByteBuf buf) {
        return new C2SRequestOverview();
    }

    public static void handle(C2SRequestOverview msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            // The overview is built from this id, while buildMarkers below takes the player
            // object.
            String viewerId = VRQueries.viewerId(sp);
            S2COverviewData overview = VRQueries.buildOverview(level, viewerId);
            S2CMarkerData markers = VRQueries.buildMarkers(level, sp);
            // Both replies go over the same channel to the same single player, and the overview is
            // queued before the markers.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), overview);
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), markers);
        });
        ctx.setPacketHandled(true);
    }
}
