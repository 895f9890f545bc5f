// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Recipe (SRG names kept): the recipe contract the callers read.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {

    /** matches: the container's contents make this recipe. */
    boolean m_5818_(C container, Level level);

    /** getResultItem. */
    ItemStack m_8043_(RegistryAccess registryAccess);

    /** getIngredients. */
    List<Ingredient> m_7527_();

    /** isSpecial: built by code rather than shown in the book. */
    default boolean m_5598_() { return false; }

    /** getType. */
    RecipeType<?> m_6671_();
}
