// Stand-in for Workers' com.talhanation.workers.entities.workarea.BuildArea: a builder's area, keeping the structure NBT to build.
package com.talhanation.workers.entities.workarea;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A builder's work area. */
public class BuildArea extends AbstractWorkAreaEntity {
    private CompoundTag structureNBT;

    /** Creates the area of the given type in the given level. */
    public BuildArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Sets the structure (Workers' structure format) to build here. */
    public void setStructureNBT(CompoundTag tag) {
        this.structureNBT = tag;
    }
}
