// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrownPotion (SRG names kept): a thrown potion keeping the potion stack, launched from its thrower's eyes.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownPotion extends Projectile {

    private ItemStack item = ItemStack.f_41583_;

    /** Builds a thrown potion (the type's factory). */
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    /** Builds a potion thrown by a mob, at its eyes. */
    public ThrownPotion(Level level, LivingEntity shooter) {
        this(EntityType.f_20486_, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
    }

    /** setItem: a copy of the potion stack. */
    public void m_37446_(ItemStack stack) { this.item = stack.m_41777_(); }

}
