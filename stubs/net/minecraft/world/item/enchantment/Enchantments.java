// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantments (SRG names kept): the enchantments the callers name, each known by its minecraft:<name> id.
package net.minecraft.world.item.enchantment;

public class Enchantments {

    /** PROTECTION. */
    public static final Enchantment f_44965_ = new Enchantment("minecraft:protection", 4);
    /** FEATHER_FALLING. */
    public static final Enchantment f_44967_ = new Enchantment("minecraft:feather_falling", 4);
    /** SHARPNESS. */
    public static final Enchantment f_44977_ = new Enchantment("minecraft:sharpness", 5);
    /** FIRE_ASPECT. */
    public static final Enchantment f_44981_ = new Enchantment("minecraft:fire_aspect", 2);
    /** UNBREAKING. */
    public static final Enchantment f_44986_ = new Enchantment("minecraft:unbreaking", 3);
    /** POWER. */
    public static final Enchantment f_44988_ = new Enchantment("minecraft:power", 5);
    /** INFINITY. */
    public static final Enchantment f_44952_ = new Enchantment("minecraft:infinity", 1);
    /** MENDING. */
    public static final Enchantment f_44962_ = new Enchantment("minecraft:mending", 1);

}
