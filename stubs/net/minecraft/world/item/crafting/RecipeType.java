// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeType (SRG names kept): the recipe kinds the callers name.
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

public interface RecipeType<T extends Recipe<?>> {

    /** CRAFTING. */
    RecipeType<Recipe<?>> f_44107_ = m_44119_("crafting");
    /** SMELTING. */
    RecipeType<Recipe<Container>> f_44108_ = m_44119_("smelting");
    /** BLASTING. */
    RecipeType<Recipe<Container>> f_44109_ = m_44119_("blasting");

    /** simple: a kind known by its name. */
    static <T extends Recipe<?>> RecipeType<T> m_44119_(String name) {
        return new RecipeType<T>() {
            @Override
            public String toString() { return name; }
        };
    }
}
