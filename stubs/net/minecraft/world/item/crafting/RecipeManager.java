// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager (SRG names kept): keeps the loaded recipes and finds one by kind and input.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class RecipeManager {

    private final List<Recipe<?>> recipes = new ArrayList<>();

    /** replaceRecipes: the loaded recipes (none until something loads them). */
    public void m_44024_(Iterable<Recipe<?>> loaded) {
        recipes.clear();
        loaded.forEach(recipes::add);
    }

    /** getRecipes. */
    public Collection<Recipe<?>> m_44051_() { return recipes; }

    /** getRecipeFor: the first recipe of the kind that the container's contents make. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> r : recipes) {
            if (r.m_6671_() == type && ((T) r).m_5818_(container, level)) return Optional.of((T) r);
        }
        return Optional.empty();
    }
}
