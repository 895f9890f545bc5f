// Stand-in for Recruits' RecruitEntity: a kind of recruit.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Recruits' RecruitEntity. */
public class RecruitEntity extends AbstractRecruitEntity {
    /** Creates the entity of the given type in the given level. */
    public RecruitEntity(EntityType<? extends RecruitEntity> type, Level level) {
        super(type, level);
    }
}
