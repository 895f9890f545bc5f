package com.example.villagerecruits.mixin;

import com.example.villagerecruits.firearms.musket.MusketMastery;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Gives MusketMod's GunItem a per-stack max durability: the item's base max damage
 * adjusted by MusketMastery.
 */
@Mixin(targets = "ewewukek.musketmod.GunItem")
public abstract class GunItemDurabilityMixin {
    public int getMaxDamage(ItemStack stack) {
        // The base is the item's max damage, shared by all stacks. MusketMastery then adjusts it
        // per stack.
        int base = stack.m_41720_().m_41462_();
        return MusketMastery.maxDamageFor(stack, base);
    }
}
