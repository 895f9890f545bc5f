/*
 * On each player login, sends the server player a series of chat lines reporting which optional
 * mods are present and which addon features that enables. Each feature takes one of a few
 * outcomes: green when usable, yellow when present but not fully working, red when absent.
 * MusketMod additionally reports whether its internals resolved. Gun mods with Recruits bridges
 * and the tank mod go through two helpers that follow the same three-state colour scheme.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.firearms.musket.MusketBallistics;
import com.example.villagerecruits.firearms.musket.MusketBullets;
import com.example.villagerecruits.tanks.TankBridge;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

public class ExtraClassesStatusMessage {

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {

        // Only server-side players get the report; any other entity ends the handler with no
        // messages.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Mod presence is re-queried from the mod list on every login rather than cached here.
        boolean siege = ModList.get().isLoaded("siegeweapons");
        boolean captain = ModList.get().isLoaded("smallships");
        boolean musket = ModList.get().isLoaded("musketmod");

        // Each detected mod yields exactly one status line here: green if loaded, red if not.
        if (siege) {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] SiegeWeapons detected → Siege Engineer ENABLED"
            ).m_130940_(ChatFormatting.GREEN));
        } else {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] SiegeWeapons NOT found → Siege Engineer DISABLED"
            ).m_130940_(ChatFormatting.RED));
        }

        if (captain) {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] SmallShips detected → Captain ENABLED"
            ).m_130940_(ChatFormatting.GREEN));
        } else {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] SmallShips NOT found → Captain DISABLED"
            ).m_130940_(ChatFormatting.RED));
        }

        if (musket) {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] MusketMod detected → Firearms compatibility ENABLED"
            ).m_130940_(ChatFormatting.GREEN));

            // Report whether MusketMod's internals could be resolved, so a disabled Rifling /
            // Gunsmith Mastery does not go unnoticed.
            boolean ballistics = MusketBallistics.resolved();
            // Both musket internals must resolve for the green line; either failure drops to a
            // yellow warning.
            boolean bullets = MusketBullets.resolved();
            if (ballistics && bullets) {
                player.m_213846_(Component.m_237113_(
                        "[VillageRecruits Addon] MusketMod internals resolved → Rifling / Gunsmith Mastery ACTIVE"
                ).m_130940_(ChatFormatting.GREEN));
            } else {
                // The ballistics reason wins when both failed. For example, ballistics resolved
                // but bullets not gives the bullets reason; both unresolved shows only the
                // ballistics reason.
                String why = !ballistics ? MusketBallistics.failureReason() : MusketBullets.failureReason();
                player.m_213846_(Component.m_237113_(
                        "[VillageRecruits Addon] MusketMod internals NOT readable → Rifling flies like a plain musket ("
                                + why + ")"
                ).m_130940_(ChatFormatting.YELLOW));
            }
        } else {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] MusketMod NOT found → Normal ranged mode"
            ).m_130940_(ChatFormatting.RED));
        }

        // Firearm mods without their Recruits bridge are not used by village recruits - say so on join.
        reportBridged(player, "TACZ", "Recruits TACZ",
                FirearmModFlags.TACZ_PRESENT, FirearmModFlags.TACZ_RECRUITS_PRESENT);
        // The flags come from static finals in FirearmModFlags, so they reflect the mod list as
        // read when that class was first initialised, not a fresh lookup per login. TACZ is
        // reported before Warium.
        reportBridged(player, "Warium", "Recruits Warium",
                FirearmModFlags.WARIUM_PRESENT, FirearmModFlags.WARIUM_RECRUITS_PRESENT);

        // Battle tanks depend on the optional Laendli Transportation mod - report whether they can work.
        reportTanks(player);
    }

    /** Battle-tank readiness line. */
    private static void reportTanks(ServerPlayer player) {
        // Three outcomes: red when the mod is absent, yellow when it is loaded but TankBridge
        // cannot resolve its vehicles, green otherwise.
        boolean laendli = ModList.get().isLoaded("laendli_transport");
        if (!laendli) {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] Laendli Transportation NOT found → Battle Tanks unavailable"
            ).m_130940_(ChatFormatting.RED));
        } else if (!TankBridge.available()) {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] Laendli Transportation detected but its vehicles could NOT be resolved "
                            + "→ Battle Tanks will not work (Laendli may have changed; /vrtanks says what was found)"
            ).m_130940_(ChatFormatting.YELLOW));
        } else {
            // The compat mod only changes the wording of the green line; it does not affect
            // whether tanks are reported as enabled.
            boolean compat = ModList.get().isLoaded("laendli_recruits_compat");
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] Laendli Transportation" + (compat ? " + Laendli Recruits Compat" : "")
                            + " detected → Battle Tanks ENABLED for villages"
            ).m_130940_(ChatFormatting.GREEN));
        }
    }

    /** One line for a gun mod and its Recruits bridge. */
    private static void reportBridged(ServerPlayer player, String gun, String bridge,
                                      boolean gunPresent, boolean bridgePresent) {
        // Red when the gun mod is missing, even if the bridge alone is present. For example,
        // gunPresent true and bridgePresent false gives the yellow line that names the missing
        // bridge. Only both true gives green.
        if (!gunPresent) {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] " + gun + " NOT found → its firearms unavailable"
            ).m_130940_(ChatFormatting.RED));
        } else if (!bridgePresent) {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] " + gun + " detected but " + bridge
                            + " is MISSING → villages will not use " + gun + " firearms (install "
                            + bridge + " for AI functionality)"
            ).m_130940_(ChatFormatting.YELLOW));
        } else {
            player.m_213846_(Component.m_237113_(
                    "[VillageRecruits Addon] " + gun + " + " + bridge + " detected → "
                            + gun + " firearms ENABLED for villages"
            ).m_130940_(ChatFormatting.GREEN));
        }
    }
}
