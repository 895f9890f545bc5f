/*
 * Handles server-side Forge events for tanks and factory guards. When an entity joins a level, a
 * guard loaded from disk has its orphans released, and a tank body loaded from disk is checked
 * against the tank save data and healed if orphaned. When TANK_INVENTORY_FACTION_ONLY is set,
 * player interaction with a tank is allowed only for creative operators or members of the tank's
 * faction. Other players are blocked and told who owns the tank.
 */
package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TankSaveData;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class TankEvents {

    private TankEvents() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only joins into a ServerLevel proceed.
        if (event == null || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity e = event.getEntity();

        // Guards loaded from disk are handled here and return, so they never reach the tank
        // checks.
        if (event.loadedFromDisk() && e instanceof AbstractRecruitEntity r && FactoryGuards.isGuard(r)) {
            FactoryGuards.releaseOrphans(level, r);
            return;
        }

        if (!TankParty.isTankBody(e)) return;

        // Newly spawned tanks skip the orphan check; only tanks loaded from disk are examined.
        if (!event.loadedFromDisk()) return;
        // Called for its effect before the orphan check; the returned value is unused.
        TankSaveData.get(level);
        if (TankManager.isOrphan(e)) TankManager.healOrphan(level, e);
    }

    /**
     * HIGH priority lets this handler cancel the interaction before normal-priority handlers see
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTankInteract(PlayerInteractEvent.EntityInteract event) {
        if (event == null) return;
        if (!VRConfig.COMMON.TANK_INVENTORY_FACTION_ONLY.get()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        Entity target = event.getTarget();
        if (!TankParty.isTankBody(target)) return;

        // Operators in creative mode may always open the tank.
        if (sp.m_20310_(2) && sp.m_7500_()) return;

        String tankFaction = ownerFactionOf(target);
        // Allows the interaction only when the tank has a non-empty faction equal to the player's,
        // so a tank with no faction is closed to all but creative operators.
        if (tankFaction != null && !tankFaction.isEmpty()
                && sp.m_5647_() != null
                && tankFaction.equals(sp.m_5647_().m_5758_()))
            return;

        event.setCanceled(true);
        // The event fires once per hand, so sending the notice only for the main hand avoids
        // sending it twice, while both hands are still cancelled.
        if (event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
            sp.m_213846_(Component.m_237113_("This tank belongs to "
                            + (tankFaction == null || tankFaction.isEmpty() ? "another faction" : tankFaction) + ".")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Prefers the VillageFactionID tag in persistent data, falls back to the tank's own team name,
     * and returns null when neither exists.
     */
    private static String ownerFactionOf(Entity tank) {
        String tag = tank.getPersistentData().m_128461_("VillageFactionID");
        if (tag != null && !tag.isEmpty()) return tag;
        return tank.m_5647_() == null ? null : tank.m_5647_().m_5758_();
    }

}
