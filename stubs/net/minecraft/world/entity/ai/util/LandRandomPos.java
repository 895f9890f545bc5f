// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.LandRandomPos (SRG names kept): a random point on the ground within range, towards a target.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {

    /** getPosTowards: a point towards the target, set on top of the ground there. */
    @Nullable
    public static Vec3 m_148492_(PathfinderMob mob, int radius, int yRange, Vec3 towards) {
        Vec3 p = DefaultRandomPos.m_148412_(mob, radius, yRange, towards, Math.PI / 2.0);
        if (p == null) return null;
        int ground = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(p.f_82479_), (int) Math.floor(p.f_82481_));
        return new Vec3(p.f_82479_, ground, p.f_82481_);
    }
}
