// Stand-in for Forge's net.minecraftforge.event.entity.living.MobEffectEvent: effects on a living entity; Applicable decides by result.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.HasResult;

/** The base of the mob effect events. */
public class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;

    /**
     * @param entity the entity
     * @param effect the effect
     */
    public MobEffectEvent(LivingEntity entity, MobEffectInstance effect) {
        super(entity);
        this.effectInstance = effect;
    }

    /** The effect. */
    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Fired to ask whether an effect may be applied: DENY refuses, ALLOW forces, DEFAULT lets the entity decide. */
    @HasResult
    public static class Applicable extends MobEffectEvent {
        /**
         * @param entity the entity
         * @param effect the effect to apply
         */
        public Applicable(LivingEntity entity, MobEffectInstance effect) {
            super(entity, effect);
        }
    }
}
