package com.example.villagerecruits.mixin;

import com.example.villagerecruits.economy.materials.VillageWorkerRest;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts village-owned workers: their sleep schedule can be overridden by
 * VillageWorkerRest, and they do not start fleeing.
 */
@Mixin(targets = "com.talhanation.workers.entities.AbstractWorkerEntity", remap = false)
public abstract class WorkerNightWorkMixin {

    /** Lets VillageWorkerRest override AbstractWorkerEntity.needsToSleep(); a null result keeps the original. */
    @Inject(method = "needsToSleep", at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$villageWorkerSleep(CallbackInfoReturnable<Boolean> cir) {
        // The cast goes through Object because the mixin class is not a subtype of the target at
        // compile time.
        AbstractWorkerEntity self = (AbstractWorkerEntity) (Object) this;
        // Kept boxed, because unboxing a null result here would throw instead of falling back to
        // the original.
        Boolean forced = VillageWorkerRest.overrideNeedsToSleep(self);
        if (forced != null) cir.setReturnValue(forced);
    }

    /** Village-owned workers (FAKE_OWNER) don't flee; other workers keep fleeing as usual. */
    @Inject(method = "startFleeing", at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$noVillageWorkerFlee(BlockPos target, CallbackInfo ci) {
        AbstractWorkerEntity self = (AbstractWorkerEntity) (Object) this;
        // equals is called on FAKE_OWNER, so a worker with a null owner UUID does not throw and
        // keeps fleeing.
        if (VillageFactionManager.FAKE_OWNER.equals(self.getOwnerUUID())) ci.cancel();
    }

}
