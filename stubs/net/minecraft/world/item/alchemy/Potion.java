// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potion: a potion kind by name.
package net.minecraft.world.item.alchemy;

public class Potion {

    private final String name;

    /** Builds a potion kind. */
    public Potion(String name) {
        this.name = name;
    }

    /** The potion's registry path. */
    public String name() { return name; }
}
