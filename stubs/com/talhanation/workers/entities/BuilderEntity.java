// Stand-in for Workers' BuilderEntity: a kind of worker.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Workers' BuilderEntity. */
public class BuilderEntity extends AbstractWorkerEntity {
    /** Creates the entity of the given type in the given level. */
    public BuilderEntity(EntityType<? extends BuilderEntity> type, Level level) {
        super(type, level);
    }
}
