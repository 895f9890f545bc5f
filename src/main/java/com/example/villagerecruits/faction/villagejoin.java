package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.contracts.ContractActions;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles the "join the village army" chat flow: a factionless player standing near
 * a village center who says one of the phrases is enlisted in the faction owning
 * that village's claim.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class villagejoin {

    // Phrases that trigger enlistment; matched exactly, ignoring case.
    private static final String PHRASE1 = "I would like to join your army";
    private static final String PHRASE2 = "I would like to join your faction";

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        ServerLevel level = player.m_284548_();

        // Only surrounding spaces are forgiven. Extra punctuation, such as a trailing ".", means
        // no match.
        String msg = event.getMessage().getString().trim();
        if (!msg.equalsIgnoreCase(PHRASE1) && !msg.equalsIgnoreCase(PHRASE2)) return;

        // Only players without a faction can enlist.
        if (!VillageEnlistment.isFactionless(player)) {
            player.m_213846_(Component.m_237113_("You are already part of a faction."));
            return;
        }

        // This faction only supplies the fallback center. The faction the player joins is decided
        // by the claim further down.
        VillageFaction faction = VillageFactionManager.getNearestFaction(level, player.m_20183_());

        if (faction == null || faction.center == null) {
            player.m_213846_(Component.m_237113_("No village faction found nearby."));
            return;
        }

        // Prefer the claim center at the player's position; fall back to the faction's center.
        BlockPos claimCenter = VillageClaimIntegration.getClaimCenterAt(level, player.m_20183_());
        if (claimCenter == null) claimCenter = faction.center;

        // There are two distance tests. Beyond 40 blocks (1600 squared) the player is told no
        // faction is near. Within 40 but not within 15, the player is told to come closer. At 20
        // blocks the player gets the second message.
        double distanceSqr = claimCenter.m_203198_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        if (distanceSqr > 40 * 40) {
            player.m_213846_(Component.m_237113_("No village faction found nearby."));
            return;
        }

        if (!player.m_20183_().m_123314_(claimCenter, 15)) {
            player.m_213846_(Component.m_237113_("You must be closer to the village center to enlist."));
            return;
        }

        // The owner is the faction holding the claim at the center, or else the claim
        // at the player's position.
        String villageId = VillageClaimIntegration.getFactionIdAtClaimCenter(level, claimCenter);
        // A claim at the player's own position counts when the center has no owning claim.
        if (villageId == null) villageId = VillageClaimIntegration.getFactionIdAt(level, player.m_20183_());
        if (villageId == null) {
            player.m_213846_(Component.m_237113_("This village has no owner to enlist with."));
            return;
        }

        RecruitsFactionManager recruitsManager = FactionEvents.recruitsFactionManager;
        if (recruitsManager == null) {
            player.m_213846_(Component.m_237113_("Faction system not initialized."));
            return;
        }

        RecruitsFaction villageFaction = recruitsManager.getFactionByStringID(villageId);
        if (villageFaction == null) {
            player.m_213846_(Component.m_237113_("This village has no valid faction data."));
            return;
        }

        // Refuse players this faction will not accept.
        if (!VillageEnlistment.mayPlayerJoin(player, villageId)) {
            player.m_213846_(Component.m_237113_(
                    "\u00a7cThey remember what you did. They will not have you."));
            return;
        }

        // Special factions and non-village factions cannot be joined this way.
        if (!VillageEnlistment.isJoinable(villageId, villageFaction)) {
            if (VillageEnlistment.isSpecial(villageId)) {
                player.m_213846_(Component.m_237113_("The ")
                        .m_7220_(VillageEnlistment.displayName(player, villageId))
                        .m_7220_(Component.m_237113_(" do not take outsiders into their ranks.")));
            } else {
                player.m_213846_(Component.m_237113_("Only village factions can be joined this way."));
            }
            return;
        }

        // Capacity is checked before any membership change, so a refusal leaves nothing half-done.
        if (!villageFaction.canAddPlayer()) {
            player.m_213846_(Component.m_237113_("This faction cannot accept new members right now."));
            return;
        }

        villageFaction.addMember(player.m_20148_(), player.m_7755_().getString());
        villageFaction.addPlayer(1);

        Scoreboard sb = level.m_6188_();
        PlayerTeam targetTeam = sb.m_83489_(villageId);
        // If no team has this id, the player joins the faction without a scoreboard team. War
        // messages, which match by team, then never reach them.
        if (targetTeam != null) sb.m_6546_(player.m_6302_(), targetTeam);

        // The broadcasts come after both the member and team changes, so clients see the finished
        // state.
        recruitsManager.broadcastFactionsToAll(level);
        recruitsManager.broadcastOnlinePlayersToAll(level);

        // The join hint is no longer needed.
        VillageJoinHint.forget(player.m_20148_());

        // Let contracts react to the new membership.
        ContractActions.onJoinedFaction(level, player, villageId);

        player.m_213846_(Component.m_237113_("You have joined the village faction!"));
    }
}
