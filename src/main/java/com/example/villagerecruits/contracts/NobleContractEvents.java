package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.network.S2CContractData;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Noble is the village's public face: sneak-click opens the contract board
 * (the server sends the board data to the client), while a normal click by a
 * player who may use the board gets a periodic chat hint that work exists here.
 * Normal clicks are never cancelled.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class NobleContractEvents {

    private NobleContractEvents() {}

    /** Per-player game time before which no further hint is shown. */
    private static final Map<UUID, Long> NEXT_HINT = new HashMap<>();

    /**
     * High priority runs this ahead of default-priority listeners, so the cancelled sneak-click
     * reaches them already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof VillagerNobleEntity noble)) return;
        if (!VRConfig.COMMON.CONTRACTS_ENABLED.get()) return; // off = pure passthrough
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // EntityInteract fires once per hand for a single click. Both hands are cancelled below,
        // but only the main hand acts.
        boolean mainHand = event.getHand() == InteractionHand.MAIN_HAND;
        if (!player.m_6144_()) {
            // Normal interaction: untouched — except for the cooldown-limited
            // pointer that work is offered here. Main hand only, or the hint
            // fires twice per click.
            if (mainHand) maybeHint(level, player, noble);
            return;
        }
        // Sneak-click = the opt-in board.
        if (!ContractActions.mayUseBoard(player)) return;
        NobleVillage village = NobleVillage.of(level, noble);
        if (village == null) return; // no village: normal interaction proceeds

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The off-hand event is still cancelled so that it cannot trigger the Noble's own
        // interaction after the board opens.
        if (!mainHand) return; // off-hand double-fire: cancelled, handled once
        S2CContractData.send(level, player, noble, true);
    }

    /** Opens the board for this noble, telling the player why when it can't. */
    public static void openBoard(ServerLevel level, ServerPlayer player, VillagerNobleEntity noble) {
        // The village is checked before eligibility, so a Noble with no village gives that message
        // even to a player already serving a faction.
        NobleVillage village = NobleVillage.of(level, noble);
        if (village == null) {
            player.m_213846_(ContractManager.line(ChatFormatting.GRAY,
                    "This one speaks for no village."));
            return;
        }
        if (!ContractActions.mayUseBoard(player)) {
            player.m_213846_(ContractManager.line(ChatFormatting.GRAY,
                    "You already serve a faction. Contracts are for free agents."));
            return;
        }
        S2CContractData.send(level, player, noble, true);
    }

    private static void maybeHint(ServerLevel level, ServerPlayer player, VillagerNobleEntity noble) {
        if (!ContractActions.mayUseBoard(player)) return;
        if (NobleVillage.of(level, noble) == null) return;
        long now = level.m_46467_();
        // A player with no entry gets the hint at once. Entries are only removed by reset.
        long next = NEXT_HINT.getOrDefault(player.m_20148_(), 0L);
        if (now < next) return;
        // Example: with a cooldown of 1200 and a hint at tick 5000, the next hint can come at tick
        // 6200 or later.
        NEXT_HINT.put(player.m_20148_(), now + VRConfig.COMMON.CONTRACT_HINT_COOLDOWN_TICKS.get());
        MutableComponent open =
                Component.m_237113_("[Contracts]").m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/vrcontracts"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("See what work this village is offering"))));
        player.m_213846_(ContractManager.line(ChatFormatting.YELLOW,
                "This village has work for hire. Sneak-click the Noble, or: ")
                .m_7220_(open));
    }

    /** Clears all hint cooldowns. */
    public static void reset() {
        NEXT_HINT.clear();
    }
}
