// Stand-in for Recruits' BowmanEntity: a kind of recruit.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Recruits' BowmanEntity. */
public class BowmanEntity extends AbstractRecruitEntity implements IRangedRecruit {
    /** Creates the entity of the given type in the given level. */
    public BowmanEntity(EntityType<? extends BowmanEntity> type, Level level) {
        super(type, level);
    }
}
