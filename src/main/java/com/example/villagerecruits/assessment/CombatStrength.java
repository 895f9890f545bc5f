package com.example.villagerecruits.assessment;

import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;

/**
 * Single source of truth for an entity's soldier value.
 *
 * <h2>The simple rule, cap-free</h2>
 * Strength is <em>only</em> what the recruit is made of:
 * <pre>
 *   strength = 1.0                       (every body has a floor)
 *            + m_21230_() * 0.15
 *            + maxHealth * 0.02          ← the durability lever
 *            + leaderBonus               (flat 3.0, group leaders only)
 *            + weaponBonus               ← the firearm/weapon lever
 * </pre>
 * Strength is not capped.
 *
 * <h2>Weapon bonus</h2>
 * <ul>
 *   <li><b>Firearm</b> — a fixed {@code STRENGTH_FIREARM_BONUS}.</li>
 *   <li><b>Bow / Crossbow</b> — {@code STRENGTH_MELEE_SCALE * 1.5}.</li>
 *   <li><b>Any other {@link TieredItem}</b> — {@code STRENGTH_MELEE_SCALE × tier attack damage bonus}.</li>
 *   <li><b>Nothing</b> (unarmed or non-weapon item) — {@code 0}.</li>
 * </ul>
 */
public final class CombatStrength {

    /**
     * Static-only holder; never instantiated.
     */
    private CombatStrength() {}

    /**
     * A live, loaded recruit's combat strength. Returns 1.0 for a null/dead recruit.
     *
     * @param isLeader true if this entity is its group's leader (gets the flat +3.0).
     */
    public static double of(AbstractRecruitEntity r, boolean isLeader) {
        // The 1.0 floor is also what a null recruit, one failing the m_21224_() check, and
        // unloaded() give, so every member adds at least 1.0 to a sum.
        double s = 1.0;
        if (r != null && !r.m_21224_()) {
            // Example: m_21230_() = 4 and m_21233_() = 20 for a leader with no weapon gives 1.0 +
            // 0.6 + 0.4 + 3.0 = 5.0.
            s += r.m_21230_() * 0.15;
            s += r.m_21233_() * 0.02;
            if (isLeader) s += 3.0;
            s += weaponBonus(r);
        }
        return s;
    }

    /** Strength of a member whose entity is NOT loaded right now — a fixed conservative estimate. */
    public static double unloaded() {
        return 1.0;
    }

    /**
     * Bonus for the weapon the recruit is holding. A firearm gets a fixed
     * {@code STRENGTH_FIREARM_BONUS}; bows and tiered weapons are scaled by
     * {@code STRENGTH_MELEE_SCALE}.
     */
    private static double weaponBonus(AbstractRecruitEntity r) {
        ItemStack held = r.m_21205_();
        if (held.m_41619_()) return 0.0;
        // The firearm test comes first, so a firearm that is also a bow or tiered item gets only
        // the fixed bonus and never a scaled one as well.
        if (TechRequirements.requiredForHeldWeapon(held.m_41720_()) != null) {
            return VRConfig.COMMON.STRENGTH_FIREARM_BONUS.get();
        }
        double meleeScale = VRConfig.COMMON.STRENGTH_MELEE_SCALE.get();
        if (held.m_41720_() instanceof BowItem || held.m_41720_() instanceof CrossbowItem) {
            // With a scale of 1.0 this is 1.5.
            return 1.5 * meleeScale;
        }
        if (held.m_41720_() instanceof TieredItem tiered) {
            // Example: a tier whose m_6631_() is 3.0 with a scale of 0.5 adds 1.5.
            return tiered.m_43314_().m_6631_() * meleeScale;
        }
        return 0.0;
    }

    /**
     * True iff the recruit is currently holding a recognized firearm. Same
     * detection as {@link #weaponBonus}; exposed as a lightweight helper for
     * other systems that need the yes/no without the strength number.
     */
    public static boolean hasFirearm(AbstractRecruitEntity r) {
        if (r == null) return false;
        ItemStack held = r.m_21205_();
        // Uses the same test as weaponBonus, so this answer and the strength number always agree.
        return !held.m_41619_() && TechRequirements.requiredForHeldWeapon(held.m_41720_()) != null;
    }
}
