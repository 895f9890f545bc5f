// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodProperties (SRG names kept): the hunger and saturation a food restores.
package net.minecraft.world.food;

public class FoodProperties {

    private final int nutrition;
    private final float saturationModifier;

    /** Builds food properties. */
    public FoodProperties(int nutrition, float saturationModifier) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
    }
}
