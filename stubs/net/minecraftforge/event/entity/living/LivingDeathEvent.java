// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDeathEvent: a living entity dies.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired when a living entity dies; cancelling keeps it alive. */
@Cancelable
public class LivingDeathEvent extends LivingEvent {
    private final DamageSource source;

    /**
     * @param entity the entity dying
     * @param source what killed it
     */
    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    /** What killed the entity. */
    public DamageSource getSource() {
        return source;
    }
}
