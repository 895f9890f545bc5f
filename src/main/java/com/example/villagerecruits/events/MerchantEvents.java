package com.example.villagerecruits.events;

import com.example.villagerecruits.economy.merchant.MerchantTradeEngine;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.network.S2CMerchantData;
import com.talhanation.workers.entities.MerchantEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side hooks for {@code MerchantEntity}.
 * <ul>
 * <li>{@link PlayerInteractEvent.EntityInteract} — send the merchant's catalog to the clicking
 *     player.
 * <li>{@link LivingAttackEvent} — cancel damage from players not at war with the merchant's
 *     faction. Ops bypass this.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MerchantEvents {

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof MerchantEntity m)) return;
        // Inert husks are not merchants right now; let the normal interaction through.
        if (!VillageMerchantManager.isVillageMerchant(m)) return;
        // Cancel the default interaction so the player never sees the equipment inventory.
        event.setCanceled(true);
        // Cancellation happens on both sides, before the server-only checks below, so the client
        // also suppresses the default interaction and reports the click as handled.
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;
        // No trading with an enemy of the merchant's village.
        if (!sp.m_20310_(2)) {   // op bypass
            String pf = FactionTargeting.factionOf(sp);
            String mf = FactionTargeting.factionOf(m);
            // A merchant with no faction never refuses trade.
            if (mf != null && FactionTargeting.atWar(pf, mf)) {
                sp.m_5661_(net.minecraft.network.chat.Component
                                .m_237113_("\u00a7cYou are at war with this village \u2014 "
                                        + "its merchant won't deal with you."),
                        true);
                return;
            }
        }
        S2CMerchantData.send(level, sp, m, true);
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof MerchantEntity m)) return;
        // Inert husks stay damageable.
        if (!VillageMerchantManager.isVillageMerchant(m)) return;
        var src = event.getSource();
        Entity attacker = src.m_7639_();
        // Damage that yields no player attacker is never cancelled here.
        if (!(attacker instanceof Player p)) return;     // non-player attacks get through
        if (p instanceof ServerPlayer sp && sp.m_20310_(2)) return;   // op bypass
        // Players not at war with the merchant's faction bounce off.
        String pf = FactionTargeting.factionOf(p);
        String mf = FactionTargeting.factionOf(m);
        // Cancelled only when not at war. A merchant with no faction takes damage from everyone.
        if (mf != null && !FactionTargeting.atWar(pf, mf)) {
            event.setCanceled(true);
        }
    }

    /**
     * Treasury. When the merchant dies every emerald in his stock is dropped: packed as emerald
     * blocks into named chest items (up to {@link #BLOCKS_PER_CHEST} blocks each), with the
     * remainder below 9 dropped as loose emeralds. Then the village is told the merchant died.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof MerchantEntity m)) return;
        if (!VillageMerchantManager.isVillageMerchant(m)) return;   // inert husk has no treasury
        if (!(m.m_9236_() instanceof ServerLevel level)) return;
        // Server level only. With zero emeralds nothing drops, but the village is still told of
        // the death.
        int emeralds = MerchantTradeEngine.removeAllEmeralds(m);
        if (emeralds > 0) dropTreasury(level, m, emeralds);
        VillageMerchantManager.onMerchantDeath(level, m.m_20148_());
    }

    private static final int CHEST_SLOTS = 27;          // slots in a single chest
    /**
     * 27 slots × 64 = 1728 blocks, which is 15552 emeralds per chest.
     */
    private static final int BLOCKS_PER_CHEST = CHEST_SLOTS * 64;   // 1728 emerald blocks, every slot full

    /**
     * Drop {@code emeralds} as emerald-block chests of at most {@link #BLOCKS_PER_CHEST} blocks
     * each, plus the loose remainder (&lt;9) as plain emeralds.
     */
    private static void dropTreasury(ServerLevel level, MerchantEntity m, int emeralds) {
        // Example: 20000 emeralds give 2222 blocks and 2 loose. The loop drops one chest of 1728
        // blocks and one of 494, then the 2 emeralds.
        int blocks = emeralds / 9;
        int loose = emeralds % 9;
        for (int remaining = blocks; remaining > 0; ) {
            int inThisChest = Math.min(BLOCKS_PER_CHEST, remaining);
            remaining -= inThisChest;
            dropItem(level, m, buildEmeraldChest(inThisChest));
        }
        if (loose > 0) dropItem(level, m, new ItemStack(Items.f_42616_, loose));
    }

    /** A chest item whose {@code BlockEntityTag} holds {@code blocks} emerald blocks in full stacks. */
    private static ItemStack buildEmeraldChest(int blocks) {
        ListTag items = new ListTag();
        int left = blocks;
        // dropTreasury never asks for more than BLOCKS_PER_CHEST, so the slot bound cuts nothing
        // off. 494 blocks fill slots 0 to 7: seven stacks of 64 and one of 46.
        for (int slot = 0; left > 0 && slot < CHEST_SLOTS; slot++) {
            int n = Math.min(64, left);
            left -= n;
            ItemStack stack = new ItemStack(Items.f_42110_, n);
            CompoundTag entry = new CompoundTag();
            // Stored as a byte; CHEST_SLOTS keeps it within 0..26.
            entry.m_128344_("Slot", (byte) slot);
            stack.m_41739_(entry);
            items.add(entry);
        }
        CompoundTag blockEntity = new CompoundTag();
        blockEntity.m_128365_("Items", items);

        ItemStack chest = new ItemStack(Items.f_42009_);
        chest.m_41784_().m_128365_("BlockEntityTag", blockEntity);
        chest.m_41714_(Component.m_237113_("Merchant's Emeralds"));
        return chest;
    }

    private static void dropItem(ServerLevel level, MerchantEntity m, ItemStack stack) {
        ItemEntity drop = new ItemEntity(level, m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), stack);
        drop.m_32060_();
        level.m_7967_(drop);
    }

    /** When a village merchant joins the level, strip its work goal. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;     // server-only
        if (!(event.getEntity() instanceof MerchantEntity m)) return;
        // Inert husks keep their goals.
        if (!VillageMerchantManager.isVillageMerchant(m)) return;
        VillageMerchantManager.stripWorkGoal(m);
    }
}
