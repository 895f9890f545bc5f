/*
 * Drives an attacking recruit toward an attack center stored in its persistent data under
 * VR_Attacker and VR_AttackCX, VR_AttackCY and VR_AttackCZ. The goal runs while the recruit's
 * block position is outside radius of that center, and it claims only the MOVE flag. Each repath
 * either walks straight at the center when close, or picks a random reachable point about eight
 * blocks along the line toward it. No path is issued while the recruit holds a live target that
 * FactionTargeting treats as an enemy.
 */
package com.example.villagerecruits.entities.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

public class AttackCenterGoal extends Goal {

    private final AbstractRecruitEntity recruit;
    private double wantedX, wantedY, wantedZ;
    private int timeToRecalcPath;
    private BlockPos attackCenter;
    private final double speed;
    private final double radius;
    private final double maxDistance;


    public AttackCenterGoal(AbstractRecruitEntity recruit, double speed, double radius, double maxDistance){

        this.recruit = recruit;
        this.speed = speed;
        this.radius = radius;
        this.maxDistance = maxDistance;

        this.m_7021_(EnumSet.of(Flag.MOVE));
    }


    /**
     * Reads the tag again on every call, so changes to the persistent data take effect on the next
     * check. Returns false when the attacker flag is off or when all three coordinates are zero,
     * so a center at the origin is treated as no center.
     */
    private boolean loadAttackCenter(){
        CompoundTag tag = recruit.getPersistentData();
        if (!tag.m_128471_("VR_Attacker")) return false;

        int x = tag.m_128451_("VR_AttackCX");
        int y = tag.m_128451_("VR_AttackCY");
        int z = tag.m_128451_("VR_AttackCZ");

        if (x == 0 && y == 0 && z == 0) return false;

        this.attackCenter = new BlockPos(x, y, z);
        return true;
    }

    @Override
    public boolean m_8036_() {
        if (!loadAttackCenter()) return false;

        // With radius 10, a squared distance of 100 or less already counts as arrived and the goal
        // does not start.
        if (attackCenter != null && recruit.m_20183_().m_123331_(attackCenter) <= radius * radius) {
            return false;
        }

        return true;
    }

    @Override
    public boolean m_8045_() {
        // Because the tag is reread here, clearing VR_Attacker ends the goal on its next check.
        if (!loadAttackCenter()) return false;
        return this.recruit.m_20183_().m_123331_(this.attackCenter) > this.radius * this.radius;
    }

    @Override
    public void m_8056_() {
        // Zero makes the first decrement in m_8037_ reach -1, so the first path is issued on the
        // first call.
        this.timeToRecalcPath = 0;
    }

    @Override
    public void m_8041_() {
        this.recruit.m_21573_().m_26573_();
        // Dropping the cached center means the next run depends on a fresh load from the tag.
        this.attackCenter = null;
    }

    @Override
    public void m_8037_() {

        LivingEntity current = this.recruit.m_5448_();
        // While the current target is alive and an enemy, this method issues no path and leaves
        // movement to whatever handles the fight.
        if (current != null && current.m_6084_() && isValidEnemy(current)) return;

        if (--timeToRecalcPath <= 0) {
            // The next repath comes after 20 to 39 further calls.
            timeToRecalcPath = 20 + recruit.m_217043_().m_188503_(20);

            if (this.attackCenter == null && !loadAttackCenter()) return;

            double distSqr = recruit.m_20183_().m_123331_(this.attackCenter);
            // Within a squared distance of 256 (16 blocks), the recruit heads straight for the
            // center instead of a random waypoint.
            if (distSqr <= 256.0) {
                Vec3 c = Vec3.m_82512_(this.attackCenter);
                this.recruit.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, speed);
                return;
            }

            // When the center is far, for example 100 blocks east, the waypoint is sought around a
            // point 8 blocks east. If no waypoint is found, the recruit paths straight at the
            // center.
            Vec3 targetPos = getPositionTowardsCenter();
            if (targetPos == null) {
                Vec3 c = Vec3.m_82512_(this.attackCenter);
                this.recruit.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, speed);
                return;
            }
            wantedX = targetPos.f_82479_;
            wantedY = targetPos.f_82480_;
            wantedZ = targetPos.f_82481_;
            this.recruit.m_21573_().m_26519_(wantedX, wantedY, wantedZ, speed);
        }
    }
    private boolean isValidEnemy(LivingEntity e) {
        return FactionTargeting.isEnemy(this.recruit, e);
    }

    private Vec3 getPositionTowardsCenter() {
        if (attackCenter == null) return null;

        Vec3 centerVec = Vec3.m_82512_(attackCenter);
        Vec3 dir = centerVec.m_82546_(recruit.m_20182_()).m_82541_();

        Vec3 base = recruit.m_20182_().m_82549_(dir.m_82490_(8.0));

        // DefaultRandomPos searches within maxDistance horizontally and 8 vertically around base,
        // inside an angle of PI/2. LandRandomPos is the fallback, and either one may return null.
        Vec3 land = DefaultRandomPos.m_148412_(recruit, (int) maxDistance, 8, base, Math.PI / 2.0);
        if (land != null) return land;

        return LandRandomPos.m_148492_(recruit, (int) maxDistance, 8, base);
    }
}
