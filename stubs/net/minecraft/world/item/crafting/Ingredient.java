// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Ingredient (SRG names kept): the stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /** of: an ingredient accepting any of the stacks' items. */
    public static Ingredient m_43927_(ItemStack... stacks) {
        return new Ingredient(stacks.clone());
    }

    /** getItems. */
    public ItemStack[] m_43908_() { return items; }

    /** isEmpty. */
    public boolean m_43947_() { return items.length == 0; }

    /** test: the stack's item is one of the accepted ones. */
    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        for (ItemStack s : items) {
            if (s.m_150930_(stack.m_41720_())) return true;
        }
        return false;
    }
}
