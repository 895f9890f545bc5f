package com.example.villagerecruits.firearms.musket;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

/**
 * Recognises MusketMod's bullet entity (by reflection, so the mod is optional) and finds the gun
 * it was fired from: the shooter's held MusketMod gun.
 */
public final class MusketBullets {

    private MusketBullets() {}

    private static final String BULLET_CLASS = "ewewukek.musketmod.BulletEntity";

    private static boolean probed;
    private static Class<?> bulletClass;
    private static String failure;

    private static synchronized void probe() {
        if (probed) return;
        probed = true;
        try {
            bulletClass = Class.forName(BULLET_CLASS);
            failure = null;
        } catch (Throwable t) {
            bulletClass = null;
            failure = "bullet class " + BULLET_CLASS + " not found: " + t.getClass().getSimpleName();
        }
    }

    /** True when MusketMod's bullet class was found. */
    public static boolean resolved() {
        probe();
        return bulletClass != null;
    }

    /** Why the bullet class could not be found, or null when it was. */
    public static String failureReason() {
        probe();
        return failure;
    }

    /** True when {@code projectile} is a MusketMod bullet. */
    public static boolean isBullet(Projectile projectile) {
        probe();
        return bulletClass != null && projectile != null && bulletClass.isInstance(projectile);
    }

    /**
     * The gun the bullet was fired with: the shooter's main-hand MusketMod gun, else its off-hand
     * one; empty when the shooter is gone or holds none.
     */
    public static ItemStack weaponOf(Projectile bullet) {
        if (bullet == null) return ItemStack.f_41583_;
        Entity owner = bullet.m_19749_();
        if (!(owner instanceof LivingEntity shooter)) return ItemStack.f_41583_;
        ItemStack main = shooter.m_21205_();
        if (!main.m_41619_() && MusketGuns.isGun(main.m_41720_())) return main;
        ItemStack off = shooter.m_21206_();
        if (!off.m_41619_() && MusketGuns.isGun(off.m_41720_())) return off;
        return ItemStack.f_41583_;
    }
}
