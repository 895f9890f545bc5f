// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.AxeItem: a digging tool.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {

    /** Builds the tool. */
    public AxeItem(Tier tier, float attackDamage, float attackSpeed, Properties properties) {
        super(attackDamage, attackSpeed, tier, properties);
    }
}
