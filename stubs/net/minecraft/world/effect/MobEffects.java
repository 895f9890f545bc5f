// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects (SRG names kept): the effects the callers name.
package net.minecraft.world.effect;

public class MobEffects {

    /** MOVEMENT_SLOWDOWN. */
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    /** DAMAGE_BOOST. */
    public static final MobEffect f_19600_ = new MobEffect("strength");
    /** REGENERATION. */
    public static final MobEffect f_19605_ = new MobEffect("regeneration");
    /** DAMAGE_RESISTANCE. */
    public static final MobEffect f_19606_ = new MobEffect("resistance");
    /** FIRE_RESISTANCE. */
    public static final MobEffect f_19607_ = new MobEffect("fire_resistance");
    /** GLOWING. */
    public static final MobEffect f_19619_ = new MobEffect("glowing");
}
