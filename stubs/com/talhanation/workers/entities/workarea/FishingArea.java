// Stand-in for Workers' com.talhanation.workers.entities.workarea.FishingArea: a fisherman's area.
package com.talhanation.workers.entities.workarea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A fisherman's work area. */
public class FishingArea extends AbstractWorkAreaEntity {
    /** Creates the area of the given type in the given level. */
    public FishingArea(EntityType<?> type, Level level) {
        super(type, level);
    }
}
