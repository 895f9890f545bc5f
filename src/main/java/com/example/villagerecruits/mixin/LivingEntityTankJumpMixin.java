/*
 * Cancels jumpFromGround before it runs for any living entity that TankClimb.refusesToJump
 * reports, so those entities never start a jump while all others jump as usual.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.tanks.TankClimb;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityTankJumpMixin {

    @Inject(method = {"m_6135_", "jumpFromGround"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$tanksDoNotJump(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole jump.
        if (TankClimb.refusesToJump((LivingEntity) (Object) this)) ci.cancel();
    }
}
