package com.example.villagerecruits.network;

import com.example.villagerecruits.world.RemoteTowerActivation;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Leader command from the map: found a new village on the clicked spot and send
 * {@code amount} recruits there from the leader's nearest village.
 *
 *  - Only the faction leader may send it
 *  - The spot must be allowed for a village (checked when the tower is placed)
 *  - The amount is clamped to >= 0
 */
public class C2SCommandBuild {

    private final BlockPos spot;   // clicked map spot; its Y is found on the server
    private final int amount;

    public C2SCommandBuild(BlockPos spot, int amount) {
        this.spot = spot;
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(spot);
        buf.m_130130_(amount);
    }

    public static C2SCommandBuild decode(FriendlyByteBuf buf) {
        return new C2SCommandBuild(buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(C2SCommandBuild msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();

        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();

            if (!VRQueries.isTeamLeader(sp)) {
                feedback(sp, "Only the faction leader can found villages.");
                return;
            }
            String factionId = VRQueries.viewerId(sp);
            if (factionId == null) {
                feedback(sp, "You are not in a faction.");
                return;
            }
            String refusal = RemoteTowerActivation.request(level, factionId, msg.spot, Math.max(0, msg.amount));
            feedback(sp, refusal != null ? refusal
                    : "A new village will be founded at " + msg.spot.m_123341_() + ", " + msg.spot.m_123343_() + ".");
        });

        ctx.setPacketHandled(true);
    }

    private static void feedback(ServerPlayer sp, String msg) {
        sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("[Village Recruits] " + msg));
    }
}
