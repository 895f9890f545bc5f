/*
 * Applies config-driven movement limits to tanks. pinStepHeight sets a living entity's step height
 * to TANK_STEP_HEIGHT when it differs by 1.0E-4 or more. refusesToJump is true only for tank
 * bodies that TankBridge also recognises while TANK_CAN_JUMP is off, and falls back to false if
 * reading the config throws.
 */
package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TankClimb {

    private TankClimb() {}

    public static void pinStepHeight(Entity e) {
        if (!(e instanceof LivingEntity le)) return;
        float target = (float) VRConfig.COMMON.TANK_STEP_HEIGHT.get().doubleValue();
        if (Math.abs(le.m_274421_() - target) < 1.0E-4F) return;

        le.m_274367_(target);
    }

    public static boolean refusesToJump(LivingEntity e) {
        if (e == null) return false;
        if (!TankParty.isTankBody(e)) return false;
        if (!TankBridge.isTank(e)) return false;
        try {
            return !VRConfig.COMMON.TANK_CAN_JUMP.get();
        } catch (Throwable t) {
                    return false; }
    }
}
