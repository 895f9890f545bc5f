/*
 * Handles a player's right-click on a tank-factory crew member. The target's role comes from
 * TankFactoryCrew, its site is the tank-factory site that lists the entity's UUID as worker or
 * crew, and the owning faction is looked up from that site. Once all three are found, the event is
 * cancelled. Only a main-hand click gets a reply: outsiders get a red refusal, role 0 gets a
 * FactoryReport packet, and any other role gets a grey chat line built from how long that member
 * has served at the site.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.tanks.FactoryReport;
import com.example.villagerecruits.tanks.TankFactoryCrew;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Thin wiring around {@link FactoryReport} (the readout) and {@link TankFactoryCrew} (who the
 * machinist is). Crew members answer with a line about how long they have served.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MachinistEvents {

    private MachinistEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event == null) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Entity target = event.getTarget();
        // A negative role means the entity is not factory crew, so the vanilla interaction
        // proceeds untouched.
        int role = TankFactoryCrew.roleOf(target);
        if (role < 0) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Both the site lookup and the faction lookup must succeed before the event is cancelled;
        // otherwise the click stays a normal interaction.
        VillageProductionManager.Site site = factoryOf(target);
        if (site == null) {
            return;
        }
        VillageFaction faction = VillageFactionManager.getFaction(site.factionId);
        if (faction == null) {
            return;
        }
        // The event is cancelled before the hand check, so the default interaction is suppressed
        // for either hand, but only the main-hand event replies, giving one message per click.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Only members of the owning faction (or ops in creative) get an answer; everyone else is
        // turned away, with a colder line for factions at war with the owner.
        String mine = player.m_5647_() == null ? null : player.m_5647_().m_5758_();
        // A player whose string is null never counts as a member, and never triggers the war check
        // below.
        boolean member = mine != null && mine.equals(faction.id);
        boolean adminPeek = player.m_20310_(2) && player.m_7500_();
        if (!member && !adminPeek) {
            player.m_213846_(Component.m_237113_(mine != null
                    && FactionTargeting.atWar(mine, faction.id)
                    ? "The machinist turns his back on you."
                    : "\"Factory business. Not yours.\"").m_130940_(ChatFormatting.RED));
            return;
        }
        if (role == 0) {
            // The report packet goes to this one player only.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    FactoryReport.build(level, site, faction));
            return;
        }
        player.m_213846_(Component.m_237113_(chatter(level, site, target)).m_130940_(ChatFormatting.GRAY));
    }

    /** Chatter line for a crew member, based on how long he has served at this site. */
    private static String chatter(ServerLevel level, VillageProductionManager.Site site, Entity body) {
        long now = TankFactoryCrew.serviceClock(level);
        // The senior index is computed for the same clock value as each member's service, so the
        // senior and non-senior lines agree.
        int senior = TankFactoryCrew.seniorIndex(site, now);
        // An entity missing from crewIds, such as one matched by factoryOf only through workerId,
        // falls through to the generic line.
        for (int i = 0; i < site.crewIds.length; i++) {
            if (!body.m_20148_().equals(site.crewIds[i])) {
                continue;
            }
            long served = TankFactoryCrew.serviceOf(site, i, now);
            long need = TankFactoryCrew.seniorityTicks();
            if (i == senior) {
                return "\"I have run this line for " + days(served)
                        + ". Half of what leaves here leaves because of me.\"";
            }
            if (served <= 0) {
                return "\"Just started. Ask me again in a few days.\"";
            }
            // The remaining time is clamped at zero. A non-senior member who has served past
            // seniorityTicks therefore gets days(0), which reads "no time at all".
            long left = Math.max(0, need - served);
            return "\"" + days(served) + " on the floor. Another " + days(left)
                    + " and I will be worth twice what I am now.\"";
        }
        return "\"Mind the swarf.\"";
    }

    private static String days(long ticks) {
        // Ticks are divided by 24000 per day. For example, 2000 ticks gives about 0.083, which
        // reads "no time at all"; 12000 gives "0.5 days"; and 36000 gives 1.5, which rounds to "2
        // days".
        double d = ticks / 24000.0;
        if (d < 0.1) {
            return "no time at all";
        }
        if (d < 1.0) {
            return String.format("%.1f days", d);
        }
        return Math.round(d) + " days";
    }

    private static VillageProductionManager.Site factoryOf(Entity body) {
        // The first tank-factory site naming the UUID as worker or crew wins; null means no
        // factory claims the entity.
        for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
            if (s == null || s.subtype != ProductionSubtype.TANK_FACTORY) {
                continue;
            }
            if (body.m_20148_().equals(s.workerId)) {
                return s;
            }
            for (UUID c : s.crewIds) {
                if (body.m_20148_().equals(c)) {
                    return s;
                }
            }
        }
        return null;
    }
}
