// Stand-in for Forge's net.minecraftforge.event.entity.EntityEvent: an event about an entity.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/** The base of the entity events. */
public class EntityEvent extends Event {
    private final Entity entity;

    /** @param entity the entity */
    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    /** The entity. */
    public Entity getEntity() {
        return entity;
    }
}
