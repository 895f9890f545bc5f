// Stand-in for Minecraft 1.20.1's net.minecraft.tags.DamageTypeTags (SRG names kept): the damage type tags callers name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Damage type tag keys. */
public final class DamageTypeTags {
    /** IS_EXPLOSION */
    public static final TagKey<DamageType> f_268415_ = m_269296_("is_explosion");
    /** IS_FALL */
    public static final TagKey<DamageType> f_268549_ = m_269296_("is_fall");
    /** BYPASSES_ARMOR */
    public static final TagKey<DamageType> f_268738_ = m_269296_("bypasses_armor");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> m_269296_(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }
}
