// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TieredItem (SRG names kept): an item made of a tool tier; wears as the tier says.
package net.minecraft.world.item;

public class TieredItem extends Item {

    private final Tier tier;

    /** Builds a tiered item. */
    public TieredItem(Tier tier, Properties properties) {
        super(properties.m_41503_(tier.m_6609_()));
        this.tier = tier;
    }

    /** getTier. */
    public Tier m_43314_() { return tier; }
}
