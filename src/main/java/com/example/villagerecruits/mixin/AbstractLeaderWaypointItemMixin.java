package com.example.villagerecruits.mixin;

import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.CaptainEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For leaders other than Captains, returns a water bucket as the waypoint icon when the
 * waypoint block is water; otherwise Recruits' own getItemStackToRender runs as usual.
 */
@Mixin(AbstractLeaderEntity.class)
public abstract class AbstractLeaderWaypointItemMixin {

    /**
     * Injects at HEAD and cancels only by setting a return value. When nothing is set, Recruits'
     * method runs unchanged.
     */
    @Inject(method = "getItemStackToRender", at = @At("HEAD"), cancellable = true, remap = false)
    private void vr$safeWaterWaypointIcon(BlockPos pos, CallbackInfoReturnable<ItemStack> cir) {
        // Captains keep Recruits' default behaviour.
        if ((Object) this instanceof CaptainEntity) return;
        AbstractLeaderEntity self = (AbstractLeaderEntity) (Object) this;
        Level level = self.m_9236_();
        // A null level or position skips the override, so the original method handles that case.
        if (level == null || pos == null) return;
        Block block = level.m_8055_(pos).m_60734_();
        // Only these three blocks swap the icon. Any other block leaves the return untouched.
        if (block == Blocks.f_49990_ || block == Blocks.f_50575_ || block == Blocks.f_50576_) {
            cir.setReturnValue(new ItemStack(Items.f_42447_));
        }
        // Otherwise fall through to Recruits' original return (default icon).
    }
}
