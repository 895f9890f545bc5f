// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (SRG names kept): max stack size and durability; the registry id comes from ForgeRegistries.ITEMS.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {

    private final int maxStackSize;
    private final int maxDamage;
    @javax.annotation.Nullable private final FoodProperties food;

    /** Builds an item from its properties. */
    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.food = properties.food;
    }

    /** isEdible. */
    public boolean m_41472_() { return food != null; }

    /** getMaxStackSize. */
    public int m_41459_() { return maxStackSize; }

    /** getMaxDamage: 0 for items that do not wear. */
    public int m_41462_() { return maxDamage; }

    /** getDefaultInstance: one of this item. */
    public ItemStack m_7968_() { return new ItemStack(this); }

    /** getDefaultAttributeModifiers: none for a plain item. */
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); }

    /** getAttributeModifiers (Forge): the default modifiers of the slot. */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return m_7167_(slot);
    }

    @Override
    public String toString() {
        Object key = ForgeRegistries.ITEMS.getKey(this);
        return key == null ? "unregistered_item" : key.toString();
    }

    /** The settings of an item. */
    public static class Properties {

        int maxStackSize = 64;
        int maxDamage;
        FoodProperties food;

        /** food. */
        public Properties m_41489_(FoodProperties food) {
            this.food = food;
            return this;
        }

        /** stacksTo. */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }

        /** durability: a wearing item stacks to 1. */
        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }
    }
}
