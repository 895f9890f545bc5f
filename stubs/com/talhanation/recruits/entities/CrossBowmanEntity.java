// Stand-in for Recruits' CrossBowmanEntity: a kind of recruit.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Recruits' CrossBowmanEntity. */
public class CrossBowmanEntity extends AbstractRecruitEntity implements IRangedRecruit {
    /** Creates the entity of the given type in the given level. */
    public CrossBowmanEntity(EntityType<? extends CrossBowmanEntity> type, Level level) {
        super(type, level);
    }
}
