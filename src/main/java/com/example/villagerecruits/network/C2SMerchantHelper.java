package com.example.villagerecruits.network;

import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.workers.entities.MerchantEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Shared server-side checks of the merchant screen's messages. */
final class C2SMerchantHelper {

    private C2SMerchantHelper() {}

    /** How far (squared) a player may stand from the merchant whose screen he uses. */
    private static final double MAX_DIST_SQ = 8.0 * 8.0;

    /**
     * The living merchant with this entity id when the sender stands within reach of it,
     * else null (stale screen, wrong id, or a forged message).
     */
    static MerchantEntity resolve(ServerLevel level, ServerPlayer sp, int entityId) {
        Entity e = level.m_6815_(entityId);
        if (!(e instanceof MerchantEntity m) || !m.m_6084_()) return null;
        if (sp.m_20280_(m) > MAX_DIST_SQ) return null;
        return m;
    }

    /** The merchant's player faction when the sender leads it, else null: only its leader runs its shop. */
    static VillageFaction ledBy(ServerPlayer sp, MerchantEntity m) {
        VillageFaction faction = MerchantTradeEngine.factionOf(m);
        if (!MerchantPricing.isPlayerFaction(faction)) return null;
        return LeaderInteractionManager.isFactionLeader(sp, faction.id) ? faction : null;
    }
}
