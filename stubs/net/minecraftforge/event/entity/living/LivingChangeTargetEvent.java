// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingChangeTargetEvent: a mob picks a new target; listeners may change it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired when a living entity changes its target; cancelling keeps the old one. */
@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    /**
     * @param entity         the entity changing target
     * @param originalTarget the target it picked (null to clear)
     */
    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
    }

    /** The target the entity will have. */
    public LivingEntity getNewTarget() {
        return newTarget;
    }
}
