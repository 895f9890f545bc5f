// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.EnchantedBookItem (SRG names kept): a book whose StoredEnchantments hold one enchantment.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

public class EnchantedBookItem extends Item {

    /** Builds the item. */
    public EnchantedBookItem(Properties properties) {
        super(properties);
    }

    /** createForEnchantment: an enchanted book storing the enchantment and level. */
    public static ItemStack m_41161_(EnchantmentInstance instance) {
        ItemStack stack = new ItemStack(Items.f_42690_);
        CompoundTag e = new CompoundTag();
        e.m_128359_("id", instance.f_44947_.toString());
        e.m_128405_("lvl", instance.f_44948_);
        ListTag list = new ListTag();
        list.add(e);
        stack.m_41784_().m_128365_("StoredEnchantments", list);
        return stack;
    }
}
