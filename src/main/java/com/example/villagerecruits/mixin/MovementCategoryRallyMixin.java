/*
 * Adds a rally button to Recruits' movement command screen: once createButtons has built its own
 * buttons, the same screen, grid multipliers and selected groups are handed to
 * VRRallyButton.install.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.client.VRRallyButton;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.client.gui.commandscreen.MovementCategory;
import com.talhanation.recruits.world.RecruitsGroup;

import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MovementCategory.class, remap = false)
public abstract class MovementCategoryRallyMixin {

    /**
     * Injecting at TAIL adds the rally button only after the original buttons have been created.
     */
    @Inject(method = "createButtons", at = @At("TAIL"), remap = false)
    private void vr$addRallyButton(CommandScreen screen, int multiPlyInceX, int multiPlyInceY,
                                   List<RecruitsGroup> selectedGroups, Player player, CallbackInfo ci) {
        VRRallyButton.install(screen, multiPlyInceX, multiPlyInceY, selectedGroups);
    }
}
