// Stand-in for Workers' FishermanEntity: a kind of worker.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Workers' FishermanEntity. */
public class FishermanEntity extends AbstractWorkerEntity {
    /** Creates the entity of the given type in the given level. */
    public FishermanEntity(EntityType<? extends FishermanEntity> type, Level level) {
        super(type, level);
    }
}
