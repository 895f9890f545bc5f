// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents (SRG names kept): the sound events callers name.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Sound event constants. */
public final class SoundEvents {
    /** FENCE_GATE_CLOSE */
    public static final SoundEvent f_11872_ = m_12656_("block.fence_gate.close");
    /** FENCE_GATE_OPEN */
    public static final SoundEvent f_11873_ = m_12656_("block.fence_gate.open");
    /** SHIELD_BREAK */
    public static final SoundEvent f_12347_ = m_12656_("item.shield.break");
    /** SPLASH_POTION_THROW */
    public static final SoundEvent f_12437_ = m_12656_("entity.splash_potion.throw");
    /** The "second wind" sound of elite recruits (SRG f_12513_). */
    public static final SoundEvent f_12513_ = m_12656_("entity.ravager.roar");

    private SoundEvents() {
    }

    private static SoundEvent m_12656_(String id) {
        return SoundEvent.m_262824_(new ResourceLocation(id));
    }
}
