// Stand-in for Forge's net.minecraftforge.event.entity.EntityLeaveLevelEvent: an entity is removed from a level.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Fired when an entity leaves a level. */
public class EntityLeaveLevelEvent extends EntityEvent {
    private final Level level;

    /**
     * @param entity the entity
     * @param level  the level it leaves
     */
    public EntityLeaveLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    /** The level the entity leaves. */
    public Level getLevel() {
        return level;
    }
}
