// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ShovelItem: a digging tool.
package net.minecraft.world.item;

public class ShovelItem extends DiggerItem {

    /** Builds the tool. */
    public ShovelItem(Tier tier, float attackDamage, float attackSpeed, Properties properties) {
        super(attackDamage, attackSpeed, tier, properties);
    }
}
