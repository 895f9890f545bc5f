// Stand-in for Workers' com.talhanation.workers.entities.AbstractWorkerEntity: a recruit with a job; works in follow state 6, sleeps at night.
package com.talhanation.workers.entities;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A worker: a recruit with a job. */
public abstract class AbstractWorkerEntity extends AbstractRecruitEntity {
    /** The follow state in which a worker does its job, as Workers numbers it. */
    private static final int WORK_STATE = 6;

    /** Creates the worker of the given type in the given level. */
    protected AbstractWorkerEntity(EntityType<? extends AbstractWorkerEntity> type, Level level) {
        super(type, level);
    }

    /** True at night, when workers go to bed. */
    public boolean needsToSleep() {
        return m_9236_().m_46462_();
    }

    /** True while the worker is set to do its job. */
    public boolean shouldWork() {
        return getFollowState() == WORK_STATE;
    }

    /** True when no pack slot is free, so the worker must unload at its chest. */
    public boolean needsToGetToChest() {
        SimpleContainer inv = getInventory();
        for (int i = 6; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41619_()) return false;
        }
        return true;
    }

    /** Makes the worker flee toward the given position: it is sent there through its navigation. */
    public void startFleeing(BlockPos target) {
        m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, moveSpeed);
    }
}
