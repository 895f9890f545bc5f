/*
 * Prints an armory diagnosis when a player with an active diagnostic session interacts with a
 * recruit. The player's UUID is checked against the session, and the recruit's report is built
 * from its server level and sent to the player in aqua.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.armory.ArmoryDiagSession;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While a player's armory diagnostic session is active, interacting with a
 * recruit prints that recruit's diagnosis report to the player.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ArmoryDiagInteractEvents {

    private ArmoryDiagInteractEvents() {}

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // The interact event fires once per hand, so only the main-hand call prints, which avoids
        // a duplicate report.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ArmoryDiagSession.isActive(player.m_20148_())) return;
        if (!(event.getTarget() instanceof AbstractRecruitEntity recruit)) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;
        String report = VillageRecruitEvolution.diagnoseRecruit(level, recruit);
        // Each report line is sent as its own message.
        for (String line : report.split("\n")) {
            player.m_213846_(Component.m_237113_(line).m_130940_(ChatFormatting.AQUA));
        }
    }
}
