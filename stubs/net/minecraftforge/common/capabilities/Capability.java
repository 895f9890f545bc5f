// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability: a named kind of capability.
package net.minecraftforge.common.capabilities;

/** A capability an object may expose (e.g. an item handler). */
public class Capability<T> {
    private final String name;

    /** A capability named after its interface. */
    public Capability(String name) {
        this.name = name;
    }

    /** The capability's name. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
