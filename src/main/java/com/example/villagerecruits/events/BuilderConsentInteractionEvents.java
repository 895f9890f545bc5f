/*
 * Handles interactions with builders owned by the village fake owner whose team name is a player
 * faction ID. Repairmen answer with one flavour line. Other builders say whether construction is
 * enabled at their village center, and the faction leader also gets clickable buttons that run the
 * vrbuildconsent command with that center's coordinates. The leader also gets notes on other
 * factions that list the same center and on the repairman. The builder's center comes from the
 * builder registry, with the faction's nearest center as the fallback. Each interaction that
 * passes the owner, team and faction checks is cancelled, so the builder's normal interaction does
 * not run.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.talhanation.workers.entities.BuilderEntity;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Interacting with a village builder of a player faction shows whether it builds in its
 * village and, for the faction leader, offers "Build / Don't build" buttons.
 *
 * <p>Builders not owned by the fake village owner, or not in a player faction, are left alone.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class BuilderConsentInteractionEvents {

    private BuilderConsentInteractionEvents() {}

    @SubscribeEvent
    public static void onInteractBuilder(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof BuilderEntity builder)) return;
        if (!VillageFactionManager.FAKE_OWNER.equals(builder.getOwnerUUID())) return;

        Team team = builder.m_5647_();
        if (team == null) return;
        // The team name serves as the faction ID.
        String factionId = team.m_5758_();
        if (!PlayerBuildConsent.isPlayerFaction(factionId)) return; // AI faction: consent does not apply
        if (VillageRepairManager.isRepairman(builder)) {
            // Repairman: one line of flavor instead of the Build / Don't build question.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // The cancellation is set for both hands, but the line is sent only for the main hand,
            // so the player sees it once.
            if (event.getHand() == InteractionHand.MAIN_HAND
                    && event.getEntity() instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237113_("<" + builder.m_7755_().getString() + "> ")
                        .m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(
                                "I fill in holes and craters around the village.")
                                .m_130940_(ChatFormatting.GRAY)));
            }
            return;
        }

        // Cancelled before the hand and level checks, so the off-hand call and the client-side
        // call are consumed too, not just the one that prints.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BlockPos center = centerOfBuilder(builder, factionId);
        // With no registered builder and no faction center, the click is still consumed but
        // nothing is printed.
        if (center == null) return;

        boolean enabled = PlayerBuildConsent.isEnabled(level, center);
        String name = builder.m_7755_().getString();
        player.m_213846_(Component.m_237113_("<" + name + "> ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(enabled
                        ? "I'm building and expanding this village."
                        : "I'm currently NOT building anything in this village.")
                        .m_130940_(enabled ? ChatFormatting.GREEN : ChatFormatting.RED)));

        if (isFactionLeader(player, factionId)) {
            // Space-separated block coordinates appended to the command; a center at 10, 64, -5
            // gives "/vrbuildconsent on 10 64 -5".
            String pos = center.m_123341_() + " " + center.m_123342_() + " " + center.m_123343_();
            Component on = Component.m_237113_("[✔ Build]").m_130938_(s -> s
                    .m_131140_(ChatFormatting.GREEN)
                    .m_131136_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/vrbuildconsent on " + pos))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237113_("Enable automatic construction in this village"))));
            Component off = Component.m_237113_("[✖ Don't build]").m_130938_(s -> s
                    .m_131140_(ChatFormatting.RED)
                    .m_131136_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/vrbuildconsent off " + pos))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237113_("Stop automatic construction in this village"))));
            // Both buttons go on one line, indented by three spaces and separated by three more.
            player.m_213846_(Component.m_237113_("   ").m_7220_(on).m_7220_(Component.m_237113_("   ")).m_7220_(off));
            reportBuilders(player, level, center, factionId);
        } else {
            player.m_213846_(Component.m_237113_("Only the faction leader can change this setting.")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Tells the leader which other factions still list this village as their own, and
     * that the repairman works regardless of the setting when it is enabled.
     */
    private static void reportBuilders(ServerPlayer player, ServerLevel level,
                                       BlockPos center, String factionId) {
        StringBuilder others = new StringBuilder();
        for (VillageFaction vf : VillageFactionManager.getAllFactions()) {
            // Skips factions without an ID and the builder's own faction.
            if (vf.id == null || vf.id.equals(factionId)) continue;
            if (!listsCenter(vf, center)) continue;
            if (others.length() > 0) others.append(", ");
            others.append(vf.id);
            // Other factions are joined with commas, for example "a, b (AI, ignores consent)" when
            // b is not a player faction.
            if (!PlayerBuildConsent.isPlayerFaction(vf.id)) others.append(" (AI, ignores consent)");
        }
        if (others.length() > 0) {
            player.m_213846_(Component.m_237113_("   ⚠ Another faction still lists this village as one of its own: ")
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(Component.m_237113_(others.toString()).m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_(". It builds here regardless of the setting above (stale record from an older version).")
                            .m_130940_(ChatFormatting.GRAY)));
        }
        // The repairman note depends only on the config flag, not on whether a repairman exists at
        // this village.
        if (VRConfig.COMMON.REPAIR_BUILDER_ENABLED.get()) {
            player.m_213846_(Component.m_237113_("   The repairman (a second builder) fills holes here regardless of this setting.")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    private static boolean listsCenter(VillageFaction vf, BlockPos center) {
        // Centers are compared by their centerKey value rather than by BlockPos equality.
        long key = VillageFaction.centerKey(center);
        if (vf.center != null && VillageFaction.centerKey(vf.center) == key) return true;
        if (vf.additionalCenters != null) {
            for (BlockPos c : vf.additionalCenters) {
                if (c != null && VillageFaction.centerKey(c) == key) return true;
            }
        }
        return false;
    }

    /** The village center the builder is registered to; otherwise the faction's center
     *  closest to the builder. */
    private static BlockPos centerOfBuilder(BuilderEntity builder, String factionId) {
        for (Map.Entry<BlockPos, VillageBuilderManager.BuilderRecord> e :
                VillageBuilderManager.BUILDERS.entrySet()) {
            // The first registry entry whose builderId matches this builder's UUID wins, and its
            // map key is the village center.
            if (builder.m_20148_().equals(e.getValue().builderId)) return e.getKey();
        }
        VillageFaction faction = null;
        for (VillageFaction vf :
                VillageFactionManager.getAllFactions()) {
            if (factionId.equals(vf.id)) {
                faction = vf;
                break;
            }
        }
        // An ID that matches no faction yields null.
        if (faction == null) return null;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        if (faction.center != null) {
            best = faction.center;
            // The primary center starts the search, and additional centers replace it only when
            // strictly closer: a primary at squared distance 400 loses to an additional center at
            // 100 but wins a tie.
            bestD = faction.center.m_123331_(builder.m_20183_());
        }
        if (faction.additionalCenters != null) {
            for (BlockPos c : faction.additionalCenters) {
                if (c == null) continue;
                double d = c.m_123331_(builder.m_20183_());
                if (d < bestD) {
                    bestD = d;
                    best = c;
                }
            }
        }
        // Null if the faction has no primary center and no non-null additional centers.
        return best;
    }

    private static boolean isFactionLeader(ServerPlayer player, String factionId) {
        return LeaderInteractionManager.isFactionLeader(player, factionId);
    }
}
