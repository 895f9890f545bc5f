// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potions (SRG names kept): the potions the callers name.
package net.minecraft.world.item.alchemy;

public class Potions {

    /** HEALING. */
    public static final Potion f_43581_ = new Potion("healing");
}
