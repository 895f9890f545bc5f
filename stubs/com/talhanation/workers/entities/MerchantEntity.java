// Stand-in for Workers' MerchantEntity: a kind of worker.
package com.talhanation.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Workers' MerchantEntity. */
public class MerchantEntity extends AbstractWorkerEntity {
    /** Creates the entity of the given type in the given level. */
    public MerchantEntity(EntityType<? extends MerchantEntity> type, Level level) {
        super(type, level);
    }
}
