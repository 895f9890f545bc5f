// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.PickaxeItem: a digging tool.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {

    /** Builds the tool. */
    public PickaxeItem(Tier tier, float attackDamage, float attackSpeed, Properties properties) {
        super(attackDamage, attackSpeed, tier, properties);
    }
}
