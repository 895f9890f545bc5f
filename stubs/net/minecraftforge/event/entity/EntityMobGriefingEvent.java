// Stand-in for Forge's net.minecraftforge.event.entity.EntityMobGriefingEvent: asks whether an entity may grief; the result decides.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.HasResult;

/** Fired when an entity checks the mobGriefing rule: ALLOW/DENY override it, DEFAULT keeps it. */
@HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    /** @param entity the entity about to grief */
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
