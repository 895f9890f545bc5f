package com.example.villagerecruits.mixin;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the collision push between an AbstractRecruitEntity and an
 * Animal, and between two recruits that are not enemies, so they pass
 * through each other instead of bouncing.
 */
@Mixin(Entity.class)
public abstract class RecruitPhaseThroughMixin {

    @Inject(method = {"m_7334_", "push"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$recruitPhaseThrough(Entity other, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        boolean selfRecruit = self instanceof AbstractRecruitEntity;
        boolean otherRecruit = other instanceof AbstractRecruitEntity;
        // Checked in both orders, since either entity of the pair may be the one whose push runs.
        if ((selfRecruit && other instanceof Animal) || (self instanceof Animal && otherRecruit)) {
            ci.cancel();
            return;
        }
        // Enemy recruits still push each other. The push is cancelled only when FactionTargeting
        // says the pair are not enemies.
        if (selfRecruit && otherRecruit && !FactionTargeting.isEnemy((AbstractRecruitEntity) self, (AbstractRecruitEntity) other)) {
            ci.cancel(); // non-enemy recruits phase
        }
    }
}
