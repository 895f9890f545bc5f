// Stand-in for Recruits' CommanderEntity: a kind of leader.
package com.talhanation.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Recruits' CommanderEntity. */
public class CommanderEntity extends AbstractLeaderEntity {
    /** Creates the entity of the given type in the given level. */
    public CommanderEntity(EntityType<? extends CommanderEntity> type, Level level) {
        super(type, level);
    }
}
