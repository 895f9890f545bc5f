// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingAttackEvent: a living entity is attacked; cancelling stops the hit.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired when a living entity is attacked, before any damage. */
@Cancelable
public class LivingAttackEvent extends LivingEvent {
    private final DamageSource source;
    private final float amount;

    /**
     * @param entity the entity attacked
     * @param source what attacks
     * @param amount the damage
     */
    public LivingAttackEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    /** What attacks. */
    public DamageSource getSource() {
        return source;
    }

    /** The damage. */
    public float getAmount() {
        return amount;
    }
}
