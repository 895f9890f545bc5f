/*
 * Carries a map order to move soldiers between two of the sender's villages. The client builds it
 * from two village centres and a count, and encode and decode fix the wire order as from, then to,
 * then a signed int amount. On the server thread, handle checks faction membership, that the
 * centres differ and that both are owned. It then clamps the count, calls
 * TroopMovementManager.moveTroops and reports the result to the sender in chat.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.npcgroups.TroopMovementManager;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Command from the map: move soldiers from one of your villages to another of your villages.
 * Both centres must belong to the sender's faction; the move itself is
 * {@link TroopMovementManager#moveTroops}.
 */
public class C2SCommandMoveTroops {

    /** Most soldiers one order may move. */
    private static final int MAX_AMOUNT = 256;

    private final BlockPos from;
    private final BlockPos to;
    private final int amount;

    public C2SCommandMoveTroops(BlockPos from, BlockPos to, int amount) {
        this.from = from;
        this.to = to;
        this.amount = amount;
    }

    /**
     * Write order must match decode exactly. The amount goes out as a full signed int, so a
     * negative count arrives intact and is clamped by the handler.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(from);
        buf.m_130064_(to);
        buf.writeInt(amount);
    }

    public static C2SCommandMoveTroops decode(FriendlyByteBuf buf) {
        return new C2SCommandMoveTroops(buf.m_130135_(), buf.m_130135_(), buf.readInt());
    }

    public static void handle(C2SCommandMoveTroops msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();

            String viewerId = VRQueries.viewerId(sp);
            if (viewerId == null) {
                feedback(sp, "You are not in a faction.");
                return;
            }
            // This check comes before the ownership check, so an order to the same village gets
            // its own reply rather than an ownership refusal.
            if (msg.from.equals(msg.to)) {
                feedback(sp, "Pick a different village to send them to.");
                return;
            }
            if (!VRQueries.isOwnCenter(level, viewerId, msg.from) || !VRQueries.isOwnCenter(level, viewerId, msg.to)) {
                feedback(sp, "Both villages must be yours.");
                return;
            }
            // Clamps to the range 0 to MAX_AMOUNT: 1000 becomes 256 and -5 becomes 0. A zero count
            // ends the order with no chat reply at all.
            int amount = Math.max(0, Math.min(MAX_AMOUNT, msg.amount));
            if (amount == 0) return;
            // The reply reports the count moveTroops returns, which can be smaller than the amount
            // asked for.
            int moved = TroopMovementManager.moveTroops(level, viewerId, msg.from, msg.to, amount, 0);
            if (moved <= 0) {
                feedback(sp, "No soldiers could be moved (none loaded and free at that village).");
            } else {
                feedback(sp, "Moved " + moved + " soldier" + (moved == 1 ? "" : "s") + " to ["
                        + msg.to.m_123341_() + ", " + msg.to.m_123343_() + "].");
            }
        });
        // The packet is marked handled at once; the queued work runs later on the server thread.
        ctx.setPacketHandled(true);
    }

    private static void feedback(ServerPlayer sp, String msg) {
        sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("[Village Recruits] " + msg));
    }
}
