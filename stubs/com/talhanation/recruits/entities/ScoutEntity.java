// Stand-in for Recruits' ScoutEntity: a kind of recruit.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Recruits' ScoutEntity. */
public class ScoutEntity extends AbstractRecruitEntity {
    /** Creates the entity of the given type in the given level. */
    public ScoutEntity(EntityType<? extends ScoutEntity> type, Level level) {
        super(type, level);
    }
}
