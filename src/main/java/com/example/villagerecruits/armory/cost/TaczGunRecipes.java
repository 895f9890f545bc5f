package com.example.villagerecruits.armory.cost;

import com.example.villagerecruits.firearms.FirearmArsenal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * TACZ gunsmith-table recipes, read directly and keyed by the gun they craft.
 *
 * The recipe's output and inputs are read through the recipe's own
 * {@code getOutput}/{@code getInputs} methods rather than the standard recipe
 * result.
 *
 * Reflection keeps this mod loadable with TACZ absent, which a compile-time
 * reference would forbid.
 */
final class TaczGunRecipes {
    private TaczGunRecipes() {}

    /** One input of a gunsmith-table recipe. */
    record Input(Ingredient ingredient, int count) {}

    /** Gun id string → the inputs of the first recipe that crafts it, built on
     *  the first query and rebuilt when the recipe manager changes. */
    private static Map<String, List<Input>> index;
    private static RecipeManager indexedFrom;

    private static boolean probed;
    private static Class<?> recipeClass;
    private static Method getOutput;
    private static Method getInputs;
    private static Method ingredientOf;
    private static Method countOf;

    /** The inputs of the gun's own recipe, or null when there is none (or TACZ
     *  is absent). */
    static synchronized List<Input> inputsFor(RecipeManager manager, ResourceLocation gunId) {
        if (manager == null || gunId == null) return null;
        // The recipe manager is compared by reference. A different manager instance triggers a
        // full rebuild.
        if (manager != indexedFrom || index == null) {
            indexedFrom = manager;
            index = build(manager);
        }
        return index.get(gunId.toString());
    }

    /**
     * Resets only the index. The reflection probe result is kept.
     */
    static synchronized void clear() {
        index = null;
        indexedFrom = null;
    }

    private static Map<String, List<Input>> build(RecipeManager manager) {
        Map<String, List<Input>> out = new HashMap<>();
        // Without TACZ the index is empty, and every query returns null until the manager changes.
        if (!probe()) return out;

        for (Recipe<?> recipe : manager.m_44051_()) {
            // Recipes of other types are skipped.
            if (!recipeClass.isInstance(recipe)) continue;
            try {
                Object raw = getOutput.invoke(recipe);
                if (!(raw instanceof ItemStack) || ((ItemStack) raw).m_41619_()) continue;
                ResourceLocation gun = FirearmArsenal.taczGunIdOf((ItemStack) raw);
                if (gun == null) continue;                 // the recipe does not craft a gun

                Object rawInputs = getInputs.invoke(recipe);
                if (!(rawInputs instanceof List<?>) || ((List<?>) rawInputs).isEmpty()) continue;
                List<?> inputsRaw = (List<?>) rawInputs;

                List<Input> inputs = new ArrayList<>(inputsRaw.size());
                for (Object entry : inputsRaw) {
                    if (entry == null) continue;
                    Object ing = ingredientOf.invoke(entry);
                    Object count = countOf.invoke(entry);
                    if (!(ing instanceof Ingredient ingredient) || ingredient.m_43947_()) continue;
                    // A non-numeric count counts as one. Inputs with non-positive counts are
                    // dropped.
                    int n = count instanceof Number num ? num.intValue() : 1;
                    if (n > 0) inputs.add(new Input(ingredient, n));
                }
                // When several recipes craft the same gun, the first one in the manager's
                // iteration order is kept.
                if (!inputs.isEmpty()) out.putIfAbsent(gun.toString(), inputs);
            } catch (Throwable ignored) {
                // A malformed recipe is skipped; the others are still indexed.
            }
        }
        return out;
    }

    private static boolean probe() {
        // Probing runs once. A failure is remembered, and neither clear() nor a new manager
        // retries it.
        if (probed) return getOutput != null && recipeClass != null;
        probed = true;
        try {
            Class<?> recipe = Class.forName("com.tacz.guns.crafting.GunSmithTableRecipe");
            Class<?> ingredient = Class.forName("com.tacz.guns.crafting.GunSmithTableIngredient");
            getOutput = recipe.getMethod("getOutput");
            getInputs = recipe.getMethod("getInputs");
            ingredientOf = ingredient.getMethod("getIngredient");
            countOf = ingredient.getMethod("getCount");
            // recipeClass is assigned last, so it is non-null only when every lookup above
            // succeeded.
            recipeClass = recipe;
        } catch (Throwable ignored) {
            recipeClass = null;
            getOutput = null;
            getInputs = null;
        }
        return getOutput != null && recipeClass != null;
    }
}
