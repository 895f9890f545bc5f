// Stand-in for Recruits' CaptainEntity: a kind of leader.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Recruits' CaptainEntity. */
public class CaptainEntity extends AbstractLeaderEntity {
    /** Creates the entity of the given type in the given level. */
    public CaptainEntity(EntityType<? extends CaptainEntity> type, Level level) {
        super(type, level);
    }
}
