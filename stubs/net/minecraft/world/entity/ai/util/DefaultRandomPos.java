// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.DefaultRandomPos (SRG names kept): a random point within range, towards a target.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {

    /**
     * getPosTowards: a point up to {@code radius} blocks from the mob, in the direction of
     * {@code towards} turned by at most half of {@code maxAngle}, up to {@code yRange} blocks up or down.
     */
    @Nullable
    public static Vec3 m_148412_(PathfinderMob mob, int radius, int yRange, Vec3 towards, double maxAngle) {
        Vec3 from = mob.m_20182_();
        double dx = towards.f_82479_ - from.f_82479_;
        double dz = towards.f_82481_ - from.f_82481_;
        if (radius <= 0 || (dx == 0.0 && dz == 0.0)) return null;
        RandomSource random = mob.m_217043_();
        double angle = Math.atan2(dz, dx) + (random.m_188500_() - 0.5) * maxAngle;
        double dist = random.m_188500_() * radius;
        double dy = yRange > 0 ? random.m_188503_(2 * yRange + 1) - yRange : 0;
        return new Vec3(from.f_82479_ + Math.cos(angle) * dist, from.f_82480_ + dy, from.f_82481_ + Math.sin(angle) * dist);
    }
}
