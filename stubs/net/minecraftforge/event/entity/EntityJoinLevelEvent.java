// Stand-in for Forge's net.minecraftforge.event.entity.EntityJoinLevelEvent: an entity is added to a level; cancelling keeps it out.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired when an entity is added to a level. */
@Cancelable
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;
    private final boolean loadedFromDisk;

    /** An entity freshly added (not loaded from disk). */
    public EntityJoinLevelEvent(Entity entity, Level level) {
        this(entity, level, false);
    }

    /**
     * @param entity         the entity
     * @param level          the level it joins
     * @param loadedFromDisk whether it was loaded with its chunk rather than newly added
     */
    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        super(entity);
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    /** The level the entity joins. */
    public Level getLevel() {
        return level;
    }

    /** Whether the entity was loaded with its chunk rather than newly added. */
    public boolean loadedFromDisk() {
        return loadedFromDisk;
    }
}
