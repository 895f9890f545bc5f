package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Command: teleport to one of your own faction's villages.
 *
 * Teleports the player to a safe spot at the claim center and brings owned
 * recruits within the configured CLAIM_TELEPORT_RECRUIT_RADIUS of the player.
 * Gated by the CLAIM_TELEPORT_ENABLED config option.
 */
public class C2SCommandTeleport {

    /** Spread of the escorting recruits around the arrival spot. */
    private static final double ESCORT_SPREAD = 4.0;

    private final BlockPos center; // claim center (stable key)

    public C2SCommandTeleport(BlockPos center) {
        this.center = center;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(center);
    }

    public static C2SCommandTeleport decode(FriendlyByteBuf buf) {
        return new C2SCommandTeleport(buf.m_130135_());
    }

    public static void handle(C2SCommandTeleport msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();

        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;

            // The config is read on every packet, so turning it off takes effect without a
            // restart.
            if (!VRConfig.COMMON.CLAIM_TELEPORT_ENABLED.get()) {
                feedback(sp, "Claim teleport is disabled.");
                return;
            }

            ServerLevel level = sp.m_20194_().m_129783_();

            String viewerId = VRQueries.viewerId(sp);
            if (viewerId == null) {
                feedback(sp, "You are not in a faction.");
                return;
            }

            // Only the sender's own faction centers can be a destination.
            if (!VRQueries.isOwnCenter(level, viewerId, msg.center)) {
                feedback(sp, "That village is not yours.");
                return;
            }

            // Ensure chunk loaded and put player near center
            level.m_6325_(msg.center.m_123341_() >> 4, msg.center.m_123343_() >> 4);

            // Land on a safe arrival spot rather than the raw center height.
            BlockPos arrival = VRSpawn.villageArrivalSpot(level, msg.center);
            double tx = arrival.m_123341_() + 0.5;
            double ty = arrival.m_123342_();
            double tz = arrival.m_123343_() + 0.5;

            // Living recruits the player owns near them come along.
            int radius = VRConfig.COMMON.CLAIM_TELEPORT_RECRUIT_RADIUS.get();
            java.util.UUID owner = sp.m_20148_();
            // Recruits are gathered around the player's position before the teleport. A radius of
            // 0 or less brings no one.
            java.util.List<com.talhanation.recruits.entities.AbstractRecruitEntity> recruits =
                    radius <= 0 ? java.util.List.of()
                            : level.m_6443_(com.talhanation.recruits.entities.AbstractRecruitEntity.class,
                            sp.m_20191_().m_82400_(radius),
                            r -> r.m_6084_() && owner.equals(r.getOwnerUUID()));

            // First the player, then the recruits placed around the arrival spot
            // and told to follow again.
            VRTeleport.teleportPlayer(level, sp, tx, ty, tz);

            // Each recruit gets its own index into the spread around the arrival spot.
            int i = 1;
            for (com.talhanation.recruits.entities.AbstractRecruitEntity r : recruits) {
                BlockPos spot = VRSpawn.partySpot(level, arrival, i++, ESCORT_SPREAD);
                // The half-block offset stands each recruit in the middle of its block, the same
                // as the player above.
                VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                com.example.villagerecruits.util.EscortOrders.followAfterTeleport(sp, r);
            }
            feedback(sp, "Teleported to your village" + (recruits.isEmpty() ? "." : " with " + recruits.size() + " recruit(s)."));
        });

        ctx.setPacketHandled(true);
    }

    private static void feedback(ServerPlayer sp, String msg) {
        sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("[Village Recruits] " + msg));
    }
}
