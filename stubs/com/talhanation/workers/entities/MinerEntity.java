// Stand-in for Workers' MinerEntity: a kind of worker.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Workers' MinerEntity. */
public class MinerEntity extends AbstractWorkerEntity {
    /** Creates the entity of the given type in the given level. */
    public MinerEntity(EntityType<? extends MinerEntity> type, Level level) {
        super(type, level);
    }
}
