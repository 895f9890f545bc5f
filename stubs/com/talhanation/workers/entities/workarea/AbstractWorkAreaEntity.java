// Stand-in for Workers' com.talhanation.workers.entities.workarea.AbstractWorkAreaEntity: a work area is an entity marking where a worker works.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A worker's work area, placed in the world as an entity. */
public abstract class AbstractWorkAreaEntity extends Entity {
    /** Creates the area of the given type in the given level. */
    protected AbstractWorkAreaEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
