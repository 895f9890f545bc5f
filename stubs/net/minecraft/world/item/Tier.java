// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Tier (SRG names kept): a tool material's durability and damage bonus.
package net.minecraft.world.item;

public interface Tier {

    /** getUses. */
    int m_6609_();

    /** getAttackDamageBonus. */
    float m_6631_();
}
