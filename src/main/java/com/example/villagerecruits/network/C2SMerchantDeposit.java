package com.example.villagerecruits.network;

import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;

/**
 * Move emeralds between the sender and this merchant's treasury: a positive {@code amount}
 * deposits up to that many from the sender's inventory ({@link MerchantTradeEngine#depositEmeralds}),
 * a negative one withdraws up to its size ({@link MerchantTradeEngine#withdrawEmeralds}); the
 * extremes mean "all". Leader only. Replies with a fresh {@link S2CMerchantData}.
 */
public class C2SMerchantDeposit {

    private final int entityId;
    private final int amount;

    public C2SMerchantDeposit(int entityId, int amount) {
        this.entityId = entityId;
        this.amount = amount;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.writeInt(amount); // signed: negative withdraws
    }

    public static C2SMerchantDeposit decode(FriendlyByteBuf buf) {
        return new C2SMerchantDeposit(buf.readInt(), buf.readInt());
    }

    public static void handle(C2SMerchantDeposit msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            ServerLevel level = (ServerLevel) sp.m_9236_();
            MerchantEntity m = C2SMerchantHelper.resolve(level, sp, msg.entityId);
            if (m == null) return;

            VillageFaction faction = C2SMerchantHelper.ledBy(sp, m);
            if (faction == null) return;

            if (msg.amount > 0) {
                int taken = takeEmeralds(sp.m_150109_(), msg.amount);
                if (taken > 0) MerchantTradeEngine.depositEmeralds(m, taken);
            } else if (msg.amount < 0) {
                int want = msg.amount == Integer.MIN_VALUE ? Integer.MAX_VALUE : -msg.amount;
                int got = MerchantTradeEngine.withdrawEmeralds(m, want);
                giveEmeralds(sp, got);
            }
            S2CMerchantData.send(level, sp, m, false); // refresh the panel
        });
        ctx.setPacketHandled(true);
    }

    /** Hand {@code count} emeralds to the player; what does not fit drops at his feet. */
    private static void giveEmeralds(ServerPlayer sp, int count) {
        int max = Items.f_42616_.m_7968_().m_41741_();
        for (int left = count; left > 0; ) {
            int n = Math.min(max, left);
            left -= n;
            ItemStack stack = new ItemStack(Items.f_42616_, n);
            if (!sp.m_150109_().m_36054_(stack) && !stack.m_41619_()) sp.m_36176_(stack, false);
        }
    }

    /** Remove up to {@code amount} emeralds from the inventory; returns how many were removed. */
    private static int takeEmeralds(Inventory inv, int amount) {
        int left = amount;
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_150930_(Items.f_42616_)) continue;
            int n = Math.min(left, s.m_41613_());
            s.m_41774_(n);
            if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            left -= n;
        }
        if (left != amount) inv.m_6596_();
        return amount - left;
    }
}
