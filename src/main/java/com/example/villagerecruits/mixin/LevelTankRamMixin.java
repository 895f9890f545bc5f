/*
 * Stops block destruction at positions that TankRamGuard.blocks reports as guarded for this level,
 * by cutting Level.destroyBlock short before its own body runs.
 */
package com.example.villagerecruits.mixin;

import com.example.villagerecruits.tanks.TankRamGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelTankRamMixin {

    @Inject(method = {"m_7740_", "destroyBlock"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void villagerecruits$tankRam(BlockPos pos, boolean dropBlock, Entity breaker,
            int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        // Returning false tells the caller that no block was destroyed; when the guard does not
        // apply, the original method runs unchanged.
        if (TankRamGuard.blocks((Level) (Object) this, pos)) cir.setReturnValue(false);
    }
}
