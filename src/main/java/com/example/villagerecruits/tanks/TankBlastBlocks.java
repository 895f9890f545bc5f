package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.RoadProtectedTag;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Explosions with neither an exploder nor an owner, such as tank shells,
 * spare protected blocks and containers.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class TankBlastBlocks {

    private TankBlastBlocks() {
    }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (event == null || event.getLevel() == null) return;
        if (!VRConfig.COMMON.TANK_SHELL_SPARES_BLOCKS.get()) return;
        // Any exploder entity means the explosion keeps all its block damage.
        if (event.getExplosion().getExploder() != null) return;
        // Explosions with an owner keep their block damage.
        if (event.getExplosion().m_253049_() != null) return;
        Level level = event.getLevel();
        // Only the block list shrinks; entities in range are still hit.
        event.getAffectedBlocks().removeIf(pos -> isTooValuable(level, pos));
    }

    /** Road-protected blocks, and block entities that are containers. */
    private static boolean isTooValuable(Level level,
                                         BlockPos pos) {
        try {
            if (RoadProtectedTag
                    .isProtected(level.m_8055_(pos).m_60734_())) return true;
            // A spared container keeps its contents too.
            return level.m_7702_(pos) instanceof Container;
        } catch (Throwable t) {
            // If the check fails, the block stays in the list and is destroyed.
            return false;
        }
    }
}
