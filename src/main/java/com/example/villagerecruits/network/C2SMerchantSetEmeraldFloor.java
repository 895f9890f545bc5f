/*
 * Client-to-server message that sets the emerald floor of one merchant. The value is stored under
 * that merchant's UUID and not per faction. The handler runs on the server thread, resolves the
 * merchant from the entity id and requires the sender to lead the merchant's player faction. It
 * then writes the floor and replies with a fresh merchant snapshot. Any failed check drops the
 * message without a reply.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Set this specific merchant's emerald floor.
 * Leader only. Replies with a fresh {@link S2CMerchantData}.
 */
public class C2SMerchantSetEmeraldFloor {

    private final int entityId;
    private final int floor;

    public C2SMerchantSetEmeraldFloor(int entityId, int floor) {
        this.entityId = entityId;
        this.floor = floor;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        // Negative floors are clamped to 0 here, and handle clamps again, so a decoded -3 from any
        // sender is still stored as 0.
        buf.m_130130_(Math.max(0, floor));
    }

    public static C2SMerchantSetEmeraldFloor decode(FriendlyByteBuf buf) {
        return new C2SMerchantSetEmeraldFloor(buf.readInt(), buf.m_130242_());
    }

    public static void handle(C2SMerchantSetEmeraldFloor msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = (ServerLevel) sp.m_9236_();
            MerchantEntity m = C2SMerchantHelper.resolve(level, sp, msg.entityId);
            if (m == null) return;

            VillageFaction faction = MerchantTradeEngine.factionOf(m);
            if (!MerchantPricing.isPlayerFaction(faction)) return;
            if (!LeaderInteractionManager.isFactionLeader(sp, faction.id)) return;

            // Keyed by the merchant's UUID, so two merchants of the same faction can hold
            // different floors.
            MerchantData.setEmeraldFloor(level, m.m_20148_(), Math.max(0, msg.floor));
            S2CMerchantData.send(level, sp, m, false); // refresh the panel
        });
        // Marked handled right away, and the queued work runs later on the server thread.
        ctx.setPacketHandled(true);
    }
}
