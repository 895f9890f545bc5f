// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingEvent: an event about a living entity; LivingTickEvent each tick.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/** The base of the living entity events. */
public class LivingEvent extends EntityEvent {
    private final LivingEntity livingEntity;

    /** @param entity the living entity */
    public LivingEvent(LivingEntity entity) {
        super(entity);
        this.livingEntity = entity;
    }

    /** The living entity. */
    @Override
    public LivingEntity getEntity() {
        return livingEntity;
    }

    /** Fired each tick of a living entity; cancelling skips its tick. */
    @Cancelable
    public static class LivingTickEvent extends LivingEvent {
        /** @param entity the entity ticking */
        public LivingTickEvent(LivingEntity entity) {
            super(entity);
        }
    }
}
