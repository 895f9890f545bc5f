/*
 * Sends an attacking recruit with no enemy target after a small nearby group of enemy defenders. A
 * scan finds enemy recruits that lack the attacker flag, and only when fewer than FEW_DEFENDERS
 * are in range does the nearest become prey. The recruit then walks to the prey and sets it as its
 * target once close. engagingEnemy then ends the goal, so the rest of the fight is left to other
 * goals. The goal claims the MOVE flag.
 */
package com.example.villagerecruits.entities.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

public class HuntDefendersGoal extends Goal {

    private final AbstractRecruitEntity recruit;
    private final double radius;
    private final double speed;

    /**
     * Five or more defenders in range cancel the hunt. With four in range, the nearest is hunted.
     */
    private static final int FEW_DEFENDERS = 5;
    /**
     * This is a squared distance, so targeting starts within 4 blocks.
     */
    private static final double ENGAGE_SQR = 16.0;
    private static final int SCAN_INTERVAL = 10;

    private int scanCooldown;
    private int repathCooldown;
    private LivingEntity prey;

    public HuntDefendersGoal(AbstractRecruitEntity recruit, double radius, double speed) {
        this.recruit = recruit;
        this.radius = radius;
        this.speed = speed;
        // A random starting offset spreads scans across recruits.
        this.scanCooldown = recruit.m_217043_().m_188503_(SCAN_INTERVAL);
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /** An enemy recruit that is a home defender, not one of our own attackers. */
    private boolean isEnemyDefender(LivingEntity e) {

        if (!(e instanceof AbstractRecruitEntity d)) return false;

        // Recruits carrying the attacker flag are excluded even if FactionTargeting would call
        // them enemies.
        if (d.getPersistentData().m_128471_("VR_Attacker")) return false;

        return FactionTargeting.isEnemy(this.recruit, e);
    }

    private boolean engagingEnemy() {
        LivingEntity cur = this.recruit.m_5448_();
        return cur != null && cur.m_6084_() && FactionTargeting.isEnemy(this.recruit, cur);
    }

    @Override
    public boolean m_8036_() {
        if (this.recruit == null || this.recruit.m_21224_()) return false;

        if (!this.recruit.getPersistentData().m_128471_("VR_Attacker")) return false;

        if (engagingEnemy()) return false;

        if (this.scanCooldown > 0) {
            this.scanCooldown--;
            return false;
        }
        // The next scan comes after 10 to 19 further calls.
        this.scanCooldown = SCAN_INTERVAL + this.recruit.m_217043_().m_188503_(SCAN_INTERVAL);

        AABB box = this.recruit.m_20191_().m_82400_(this.radius);
        List<LivingEntity> defenders = this.recruit.m_9236_()
                .m_6443_(LivingEntity.class, box, this::isEnemyDefender);
        if (defenders.isEmpty()) return false;

        if (defenders.size() >= FEW_DEFENDERS) return false;

        defenders.sort(Comparator.comparingDouble(this.recruit::m_20280_));

        this.prey = defenders.get(0);
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (this.prey == null || !this.prey.m_6084_() || this.prey.m_213877_()) return false;

        if (!this.recruit.getPersistentData().m_128471_("VR_Attacker")) return false;
        // Once m_8037_ has set the prey as the target, this check ends the hunt.
        if (engagingEnemy()) return false;

        // Pursuit reaches 8 beyond the scan radius. With radius 24, the squared distance may be up
        // to 32 * 32 = 1024.
        double r = this.radius + 8.0;
        return this.recruit.m_20280_(this.prey) <= r * r;
    }

    @Override
    public void m_8056_() {
        // Zero makes the first call repath at once.
        this.repathCooldown = 0;
    }

    @Override
    public void m_8041_() {
        this.prey = null;
        // Halting navigation keeps the recruit from walking on toward a prey that has been
        // dropped.
        this.recruit.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (this.prey == null) return;

        this.recruit.m_21563_().m_24960_(this.prey, 30.0f, 30.0f);
        if (--this.repathCooldown <= 0) {
            // The path toward the moving prey is refreshed every 10 calls.
            this.repathCooldown = 10;
            this.recruit.m_21573_().m_5624_(this.prey, this.speed);
        }
        // Inside ENGAGE_SQR the prey becomes the recruit's target, and m_8045_ then returns false
        // on its next check.
        if (this.recruit.m_20280_(this.prey) <= ENGAGE_SQR) {
            this.recruit.m_6710_(this.prey);
        }
    }
}
