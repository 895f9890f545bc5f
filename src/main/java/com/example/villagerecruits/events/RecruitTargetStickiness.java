package com.example.villagerecruits.events;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Keeps a recruit on the enemy its group pushed it onto. After a group assignment the recruit
 * will not take up a different target for {@link #STICKY_TICKS} ticks unless that one is much
 * closer than the assigned enemy, so a garrison doesn't scatter over every mob that wanders by.
 */
public final class RecruitTargetStickiness {

    private RecruitTargetStickiness() {}

    /** Ticks a group assignment holds. */
    private static final int STICKY_TICKS = 100;
    /** A new target this much closer (as a fraction of the assigned distance) breaks the hold. */
    private static final double CLOSER_FRACTION = 0.25;

    private static final class Assignment {
        final LivingEntity target;
        final int tick;

        Assignment(LivingEntity target, int tick) {
            this.target = target;
            this.tick = tick;
        }
    }

    private static final Map<AbstractRecruitEntity, Assignment> ASSIGNED = new WeakHashMap<>();

    /** Records that the group pushed {@code recruit} onto {@code target}. */
    public static void noteGroupAssignment(AbstractRecruitEntity recruit, LivingEntity target) {
        if (recruit == null || target == null) return;
        ASSIGNED.put(recruit, new Assignment(target, recruit.f_19797_));
    }

    /**
     * True when {@code recruit} may engage {@code candidate}: it is alive, and no fresh group
     * assignment to another living enemy holds the recruit (unless the candidate is far closer).
     */
    public static boolean canEngage(AbstractRecruitEntity recruit, LivingEntity candidate) {
        if (recruit == null || candidate == null || !candidate.m_6084_() || candidate.m_213877_()) return false;
        if (candidate == recruit) return false;
        Assignment a = ASSIGNED.get(recruit);
        if (a == null) return true;
        LivingEntity held = a.target;
        if (held == candidate) return true;
        boolean fresh = recruit.f_19797_ - a.tick <= STICKY_TICKS;
        if (!fresh || !held.m_6084_() || held.m_213877_() || held.m_9236_() != recruit.m_9236_()) {
            ASSIGNED.remove(recruit);
            return true;
        }
        return recruit.m_20280_(candidate) < recruit.m_20280_(held) * CLOSER_FRACTION;
    }
}
