// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attribute (SRG names kept): a named value with its default.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {

    private final String descriptionId;
    private final double defaultValue;

    /** Builds an attribute. */
    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** getDefaultValue. */
    public double m_22082_() { return defaultValue; }

    @Override
    public String toString() { return descriptionId; }
}
