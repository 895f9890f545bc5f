/*
 * Widens LivingEntity.hasLineOfSight after the vanilla check has run: a failed result becomes true
 * when BulletLineOfSight says this entity's shots penetrate cover and it has a shot at the target.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.firearms.BulletLineOfSight;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityBulletSightMixin {
    @Inject(method = {"m_142582_", "hasLineOfSight"},
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private void vr$bulletSeesThroughCover(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // A true result is kept as it is, so only a blocked sight line is reconsidered.
        if (Boolean.TRUE.equals(cir.getReturnValue())) return;

        LivingEntity self = (LivingEntity) (Object) this;
        if (!BulletLineOfSight.penetratesCover(self)) return;

        if (BulletLineOfSight.hasShot(self, target)) {
            cir.setReturnValue(true);
        }
    }
}
