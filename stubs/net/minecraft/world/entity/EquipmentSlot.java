// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EquipmentSlot (SRG names kept): the slots, their kind and name.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, "mainhand"),
    OFFHAND(Type.HAND, "offhand"),
    FEET(Type.ARMOR, "feet"),
    LEGS(Type.ARMOR, "legs"),
    CHEST(Type.ARMOR, "chest"),
    HEAD(Type.ARMOR, "head");

    private final Type type;
    private final String name;

    EquipmentSlot(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    /** Hands or armour. */
    public enum Type { HAND, ARMOR }

    /** getType. */
    public Type m_20743_() { return type; }

    /** getName. */
    public String m_20751_() { return name; }
}
