// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes (SRG names kept): the keys of the damage kinds the callers name.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {

    /** IN_WALL: suffocating inside a block. */
    ResourceKey<DamageType> f_268612_ = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "in_wall"));
}
