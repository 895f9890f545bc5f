// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.PotionUtils (SRG names kept): the potion id kept in a stack's "Potion" tag.
package net.minecraft.world.item.alchemy;

import net.minecraft.world.item.ItemStack;

public class PotionUtils {

    /** setPotion: writes minecraft:<name> to the Potion tag. */
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        stack.m_41784_().m_128359_("Potion", "minecraft:" + potion.name());
        return stack;
    }
}
