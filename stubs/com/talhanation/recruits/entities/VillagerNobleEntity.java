// Stand-in for Recruits' VillagerNobleEntity: a kind of recruit.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Recruits' VillagerNobleEntity. */
public class VillagerNobleEntity extends AbstractRecruitEntity {
    /** Creates the entity of the given type in the given level. */
    public VillagerNobleEntity(EntityType<? extends VillagerNobleEntity> type, Level level) {
        super(type, level);
    }
}
