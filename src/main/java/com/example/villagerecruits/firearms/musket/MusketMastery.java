package com.example.villagerecruits.firearms.musket;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.google.common.collect.Multimap;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Musket <i>Mastery</i> — an NBT flag on a gun with two effects:
 * <ul>
 *   <li><b>Durability</b> — {@link #maxDamageFor(ItemStack, int)} raises a mastered gun's max-damage by
 *       {@code MASTERY_DURABILITY_BONUS}, limited by {@code MASTERY_DURABILITY_CAP}.</li>
 *   <li><b>Bayonet damage</b> — a mastered <em>bayoneted</em> gun gets its main-hand attack damage
 *       scaled by {@code (1 + MASTERY_BAYONET_DAMAGE_BONUS)}, written into the stack's
 *       {@code AttributeModifiers} when the flag is stamped.</li>
 * </ul>
 * Both are no-ops when their config value is 0. Whether a gun is bayoneted is read from
 * {@link MusketGuns#hasBayonet}.
 */
public final class MusketMastery {

    /** NBT flag — "this gun is mastered". */
    public static final String TAG = "VR_Mastery";

    private MusketMastery() {}

    /** Is {@code stack} a mastered gun? Pure read. */
    public static boolean isMastered(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        CompoundTag tag = stack.m_41783_();
        // A missing tag or a missing flag both read as not mastered.
        return tag != null && tag.m_128471_(TAG);
    }

    /**
     * Is {@code faction}'s {@link Technology#MASTERY} tech active? The <em>feature</em> gate checked
     * before {@link #apply}.
     */
    public static boolean factionHasMastery(VillageFaction faction) {
        return TechAccess.isActive(faction, Technology.MASTERY);
    }

    /**
     * Stamp mastery onto {@code stack}. A no-op unless it is a gun ({@link MusketGuns#isGun}) and not
     * already mastered. A mastered <em>bayoneted</em> gun also gets its bayonet damage re-scaled.
     * @return {@code true} if the stamp was applied this call.
     */
    public static boolean apply(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (!MusketGuns.isGun(stack.m_41720_())) return false;
        // This guard also means the bayonet scaling runs once per stack and never compounds across
        // sweeps. It also means a later config change does not reach guns that are already
        // mastered.
        if (isMastered(stack)) return false;
        // The flag is set before the bonus step, so a gun whose modifiers can't be read or
        // rewritten still counts as mastered and is not retried.
        stack.m_41784_().m_128379_(TAG, true);
        if (MusketGuns.hasBayonet(stack.m_41720_())) applyBayonetBonus(stack);
        return true;
    }

    /**
     * The effective max-damage for {@code stack} — {@code base} raised by
     * {@code MASTERY_DURABILITY_BONUS} when it is {@link #isMastered mastered}, else {@code base}
     * unchanged. {@code base <= 0} (unbreakable) is returned as-is. A positive
     * {@code MASTERY_DURABILITY_CAP} limits the result (never below {@code base}), and it never exceeds
     * the integer max.
     */
    public static int maxDamageFor(ItemStack stack, int base) {
        if (base <= 0) return base;
        if (!isMastered(stack)) return base;
        double bonus = VRConfig.COMMON.MASTERY_DURABILITY_BONUS.get();
        if (bonus <= 0D) return base;
        // The sum is taken in long so a large bonus cannot overflow int before the clamp below.
        // Example: base 250 with bonus 0.5 gives 250 + 125 = 375.
        long raised = base + Math.round(base * bonus);
        int cap = VRConfig.COMMON.MASTERY_DURABILITY_CAP.get();
        // Max(base, cap) means a cap below base never cuts durability. Example: cap 300 turns 375
        // into 300, while cap 200 leaves 250, not 200. A cap of 0 or less means no limit.
        if (cap > 0) raised = Math.min(raised, Math.max(base, cap));
        // Clamp to the int range before narrowing, so a huge bonus cannot wrap to a negative
        // max-damage.
        return (int) Math.min((long) Integer.MAX_VALUE, raised);
    }

    /**
     * Write a bayoneted gun's main-hand modifiers into the stack's {@code AttributeModifiers} NBT, with
     * every {@code ADDITION} {@code ATTACK_DAMAGE} modifier scaled by
     * {@code (1 + MASTERY_BAYONET_DAMAGE_BONUS)}. Everything else (speed, reach, …) is copied through
     * unchanged.
     */
    private static void applyBayonetBonus(ItemStack stack) {
        double bonus = VRConfig.COMMON.MASTERY_BAYONET_DAMAGE_BONUS.get();
        if (bonus <= 0D) return;                                    // no-op -> mastery durability only

        // The gun's own main-hand modifiers, read through its item.
        Multimap<Attribute, AttributeModifier> clean = mainHandModifiers(stack);
        if (clean == null || clean.isEmpty()) return;               // no modifiers to rewrite

        ListTag out = new ListTag();
        for (Map.Entry<Attribute, AttributeModifier> e : clean.entries()) {
            Attribute attr = e.getKey();
            AttributeModifier m = e.getValue();
            ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(attr);
            // An attribute with no registry id can't be named in NBT, so it is left out of the
            // written list.
            if (id == null) continue;
            double amount = m.m_22218_();
            // Only ADDITION damage modifiers are scaled; multiplicative ones are copied through.
            // Example: amount 5 with bonus 0.25 gives (5 + 1) * 1.25 - 1 = 6.5, so the total goes
            // from 6 to 7.5.
            if (attr == Attributes.f_22281_ && m.m_22217_() == AttributeModifier.Operation.ADDITION) {
                // Scale the total damage including the base point of 1, then take that point back off.
                amount = (amount + 1D) * (1D + bonus) - 1D;
            }
            CompoundTag o = new CompoundTag();
            o.m_128359_("AttributeName", id.toString());
            o.m_128359_("Name", m.m_22214_());
            o.m_128347_("Amount", amount);
            o.m_128405_("Operation", m.m_22217_().m_22235_());
            o.m_128365_("UUID", NbtUtils.m_129226_(m.m_22209_()));
            o.m_128359_("Slot", EquipmentSlot.MAINHAND.m_20751_());
            out.add(o);
        }
        // A stack-level AttributeModifiers list replaces the item's default modifiers. That is why
        // every entry, not just damage, is copied into it.
        if (!out.isEmpty()) stack.m_41784_().m_128365_("AttributeModifiers", out);
    }

    /** The gun's main-hand modifiers via its own item; null when the call throws. */
    private static Multimap<Attribute, AttributeModifier> mainHandModifiers(ItemStack stack) {
        try {
            return stack.m_41720_().getAttributeModifiers(EquipmentSlot.MAINHAND, stack);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reduce {@code stack}'s {@code Damage} by up to {@code amount} (a mend) — clamped so it never
     * goes below 0 (undamaged). Pure item data; callers gate on combat inactivity.
     * @return {@code true} if any damage was actually repaired.
     */
    public static boolean repair(ItemStack stack, int amount) {
        if (stack == null || stack.m_41619_() || amount <= 0) return false;
        // Only damageable stacks are mended.
        if (!stack.m_41763_()) return false;
        int d = stack.m_41773_();
        if (d <= 0) return false;
        // Example: damage 10 with amount 25 clamps to 0, not -15.
        stack.m_41721_(Math.max(0, d - amount));
        return true;
    }
}
