package com.example.villagerecruits.mixin;

import com.example.villagerecruits.faction.PlayerFactionFallback;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A player faction that still holds villages is not disbanded when Recruits removes its team (its
 * leader left): {@link PlayerFactionFallback} hands it to another member or the village caretaker.
 */
@Mixin(targets = "com.talhanation.recruits.FactionEvents", remap = false)
public abstract class FactionRemoveTeamMixin {

    /** Skips FactionEvents.removeTeam(ServerLevel, String) when the faction was rescued. */
    @Inject(method = "removeTeam", at = @At("HEAD"), cancellable = true, remap = false)
    private static void vr$rescueOrphanedFaction(ServerLevel level, String teamName, CallbackInfo ci) {
        if (PlayerFactionFallback.tryRescue(level, teamName)) ci.cancel();
    }
}
