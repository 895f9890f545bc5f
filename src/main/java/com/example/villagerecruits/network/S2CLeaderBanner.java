/*
 * Tells the client whether the entity with a given runtime id carries the leader banner. The
 * static encode and decode write and read the id and then the flag, and handle passes the message
 * to LeaderBannerClient on the client.
 */
package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S -> C: whether one entity, addressed by its runtime entity id, carries the leader banner.
 */
public class S2CLeaderBanner {

   public final int entityId;
   public final boolean isLeader;

   public S2CLeaderBanner(int entityId, boolean isLeader) {
      this.entityId = entityId;
      this.isLeader = isLeader;
   }

   public static void encode(S2CLeaderBanner msg, FriendlyByteBuf buf) {
      buf.m_130130_(msg.entityId);
      buf.writeBoolean(msg.isLeader);
   }

   public static S2CLeaderBanner decode(FriendlyByteBuf buf) {
      // There is no format number or range check. Reads follow encode's order: the id, then the
      // flag.
      return new S2CLeaderBanner(buf.m_130242_(), buf.readBoolean());
   }

   /**
    * The client call is queued with enqueueWork and runs only on a client distribution; the packet
    * is marked handled without waiting for it.
    */
   public static void handle(S2CLeaderBanner msg, Supplier<NetworkEvent.Context> ctxSup) {
      NetworkEvent.Context ctx = ctxSup.get();
      ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> com.example.villagerecruits.client.render.LeaderBannerClient.accept(msg)));
      ctx.setPacketHandled(true);
   }
}
