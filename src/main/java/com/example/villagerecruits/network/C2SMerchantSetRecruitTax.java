/*
 * Carries a leader's tax on one recruit type from the merchant screen to the server. Handling
 * stops at once while RECRUIT_BUY_TAX_ENABLED is off. Otherwise it requires a living merchant
 * within reach, a sender who leads its player faction, and a recruit type that is a key of
 * RecruitBuyPricing.LABELS. MerchantData.setRecruitTax then stores the tax and the panel data is
 * resent.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.RecruitBuyPricing;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Set the tax this player village adds to the price of one recruit type
 * ({@link MerchantData#setRecruitTax}, clamped to RECRUIT_TAX_MAX). Leader only, and only
 * while the recruit-buy tax is on. Replies with a fresh {@link S2CMerchantData}.
 */
public class C2SMerchantSetRecruitTax {

    private final int entityId;
    private final String recruitType;
    private final int tax;

    public C2SMerchantSetRecruitTax(int entityId, String recruitType, int tax) {
        this.entityId = entityId;
        // A null type is replaced so encode never writes null.
        this.recruitType = recruitType == null ? "" : recruitType;
        this.tax = tax;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130070_(recruitType);
        buf.m_130130_(Math.max(0, tax));
    }

    public static C2SMerchantSetRecruitTax decode(FriendlyByteBuf buf) {
        return new C2SMerchantSetRecruitTax(buf.readInt(), buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(C2SMerchantSetRecruitTax msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            // The config check runs before any entity lookup, so with the tax disabled the message
            // is dropped and no refreshed panel is sent.
            if (!VRConfig.COMMON.RECRUIT_BUY_TAX_ENABLED.get()) return;
            ServerLevel level = (ServerLevel) sp.m_9236_();
            MerchantEntity m = C2SMerchantHelper.resolve(level, sp, msg.entityId);
            if (m == null) return;

            VillageFaction faction = C2SMerchantHelper.ledBy(sp, m);
            if (faction == null) return;
            if (!RecruitBuyPricing.LABELS.containsKey(msg.recruitType)) return;

            // Negative taxes are sent as 0 and clamped again here, so the value passed on is never
            // below 0: a tax of -4 stores 0. No upper bound is applied in this handler.
            MerchantData.setRecruitTax(level, faction.id, msg.recruitType, Math.max(0, msg.tax));
            S2CMerchantData.send(level, sp, m, false); // refresh the panel
        });
        ctx.setPacketHandled(true);
    }
}
