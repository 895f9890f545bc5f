// Stand-in for Recruits' com.talhanation.recruits.entities.AbstractLeaderEntity: a recruit that leads others.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A recruit leading a group (captain, patrol leader). */
public abstract class AbstractLeaderEntity extends AbstractRecruitEntity {
    /** Creates the leader of the given type in the given level. */
    protected AbstractLeaderEntity(EntityType<? extends AbstractLeaderEntity> type, Level level) {
        super(type, level);
    }
}
