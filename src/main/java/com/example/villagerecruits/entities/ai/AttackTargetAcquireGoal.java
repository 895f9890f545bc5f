/*
 * Picks a target for an attacking recruit that has no enemy target worth keeping. It scans a box
 * around the recruit for entities that FactionTargeting calls enemies and chooses the nearest one
 * that passes the engage check. The check phase stores that choice in pending, and the start phase
 * applies it. The goal never continues, so each success is a one-shot target assignment. It claims
 * no control flags, so it never blocks movement goals.
 */
package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.events.RecruitTargetStickiness;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

public class AttackTargetAcquireGoal extends Goal {

    private final AbstractRecruitEntity recruit;
    private final double radius;

    private static final int SCAN_INTERVAL = 5;

    private static final int MAX_ENGAGE_CHECKS = 6;

    private int scanCooldown;
    private LivingEntity pending;

    public AttackTargetAcquireGoal(AbstractRecruitEntity recruit, double radius) {
        this.recruit = recruit;
        this.radius = radius;
        // A random starting offset spreads the scans of many recruits over different calls.
        this.scanCooldown = recruit.m_217043_().m_188503_(SCAN_INTERVAL);
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    private boolean isEnemy(LivingEntity e) {
        return FactionTargeting.isEnemy(this.recruit, e);
    }

    @Override
    public boolean m_8036_() {
        if (this.recruit == null || this.recruit.m_21224_()) return false;

        if (!this.recruit.getPersistentData().m_128471_("VR_Attacker")) return false;

        LivingEntity cur = this.recruit.m_5448_();
        if (cur != null && cur.m_6084_() && isEnemy(cur)) return false;

        // A live target that is no longer an enemy is cleared, so the scan below can replace it.
        if (cur != null && cur.m_6084_() && !isEnemy(cur)) {
            this.recruit.m_6710_(null);
        }

        if (this.scanCooldown > 0) {
            this.scanCooldown--;
            return false;
        }
        // The next scan comes after 5 to 9 further calls.
        this.scanCooldown = SCAN_INTERVAL + this.recruit.m_217043_().m_188503_(SCAN_INTERVAL);

		/*
		 * Nearest enemies first; only the first few are checked against the
		 * engage gate.
		 */
        AABB box = this.recruit.m_20191_().m_82400_(this.radius);
        List<LivingEntity> candidates = this.recruit.m_9236_()
                .m_6443_(LivingEntity.class, box, this::isEnemy);
        if (candidates.isEmpty()) return false;
        candidates.sort(Comparator.comparingDouble(this.recruit::m_20280_));

        int checks = 0;
        for (LivingEntity e : candidates) {
            // Only the six nearest candidates are tried. With ten enemies in range where the first
            // six fail RecruitTargetStickiness.canEngage, the seventh is not considered on this
            // scan.
            if (checks++ >= MAX_ENGAGE_CHECKS) break;
            if (RecruitTargetStickiness.canEngage(this.recruit, e)) {
                this.pending = e;
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() {
        // Liveness is checked again because the chosen entity may have died between selection and
        // start.
        if (this.pending != null && this.pending.m_6084_()) {
            this.recruit.m_6710_(this.pending);
        }
        this.pending = null;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }
}
