// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment (SRG names kept): an enchantment known by its id.
package net.minecraft.world.item.enchantment;

public class Enchantment {

    private final String id;

    /** Builds an enchantment known by its id (minecraft:sharpness). */
    public Enchantment(String id, int maxLevel) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
