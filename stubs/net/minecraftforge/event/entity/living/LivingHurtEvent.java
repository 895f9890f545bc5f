// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingHurtEvent: a living entity is about to take damage; the amount may change.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired before damage is applied; listeners may change the amount or cancel. */
@Cancelable
public class LivingHurtEvent extends LivingEvent {
    private final DamageSource source;
    private float amount;

    /**
     * @param entity the entity hurt
     * @param source what hurts it
     * @param amount the damage
     */
    public LivingHurtEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    /** What hurts the entity. */
    public DamageSource getSource() {
        return source;
    }

    /** The damage to apply. */
    public float getAmount() {
        return amount;
    }

    /** Changes the damage to apply. */
    public void setAmount(float amount) {
        this.amount = amount;
    }
}
