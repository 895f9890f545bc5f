// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attributes (SRG names kept): the attributes the callers name, with the game's defaults.
package net.minecraft.world.entity.ai.attributes;

/**
 * Plain attributes here; the game's are ranged and clamp values.
 */
public class Attributes {

    /** MAX_HEALTH. */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0);
    /** KNOCKBACK_RESISTANCE. */
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0);
    /** MOVEMENT_SPEED. */
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7);
    /** ATTACK_DAMAGE. */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0);
    /** ATTACK_SPEED. */
    public static final Attribute f_22283_ = new Attribute("attribute.name.generic.attack_speed", 4.0);
    /** ARMOR. */
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0);
    /** ARMOR_TOUGHNESS. */
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0.0);
}
