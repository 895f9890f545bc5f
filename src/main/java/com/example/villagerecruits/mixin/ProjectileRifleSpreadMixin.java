package com.example.villagerecruits.mixin;

import com.example.villagerecruits.events.MusketCompatFlag;
import com.example.villagerecruits.firearms.musket.MusketBullets;
import com.example.villagerecruits.firearms.musket.MusketRifling;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Multiplies Projectile.shoot's inaccuracy by MusketRifling.spreadFactorFor
 * when the projectile is a MusketMod bullet. Only bullets (isBullet) are
 * affected; other projectiles stay vanilla.
 *
 * Only active if the musketmod mod is loaded; otherwise the inaccuracy is
 * returned unchanged.
 */
@Mixin(Projectile.class)
public abstract class ProjectileRifleSpreadMixin {

    /**
     * Ordinal 1 picks the second float parameter of shoot(DDDFF), the inaccuracy. Ordinal 0 would
     * be the velocity.
     */
    @ModifyVariable(
            method = {"m_6686_(DDDFF)V", "shoot(DDDFF)V"},
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1,
            remap = false)
    private float vr$rifledSpread(float inaccuracy) {
        if (!MusketCompatFlag.MUSKET_MOD_PRESENT) return inaccuracy; // musketmod absent — leave vanilla alone
        // Zero or negative spread is returned as is.
        if (inaccuracy <= 0.0F) return inaccuracy;
        Projectile self = (Projectile) (Object) this;
        if (!MusketBullets.isBullet(self)) return inaccuracy;
        ItemStack weapon = MusketBullets.weaponOf(self);
        float factor = MusketRifling.spreadFactorFor(weapon);
        // Factors of 1 or more are ignored, so rifling only narrows spread. For example,
        // inaccuracy 2.0 with factor 0.5 gives 1.0.
        return factor >= 1.0F ? inaccuracy : inaccuracy * factor;
    }
}
