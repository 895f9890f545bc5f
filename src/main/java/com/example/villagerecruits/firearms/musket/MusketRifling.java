package com.example.villagerecruits.firearms.musket;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Musket <i>Rifling</i> — an NBT flag on a gun. A rifled gun fires with a reduced
 * {@link MusketBallistics#spreadFactor spread factor}, and stamping the flag gives the gun its rifle
 * name unless it already carries a custom one.
 */
public final class MusketRifling {

    /** NBT flag — "this gun is rifled". */
    public static final String TAG = "VR_Rifled";

    private MusketRifling() {}

    /** Is {@code stack} a rifled gun? Pure read. */
    public static boolean isRifled(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(TAG);
    }

    /**
     * Is {@code faction}'s {@link Technology#RIFLING} tech active? The <em>feature</em> gate checked
     * before {@link #apply}.
     */
    public static boolean factionHasRifling(VillageFaction faction) {
        return TechAccess.isActive(faction, Technology.RIFLING);
    }

    /**
     * Stamp rifling onto {@code stack}: flag it {@code VR_Rifled} and rename. A no-op unless it is a
     * rifleable gun ({@link MusketGuns#isRifleable}) that isn't already rifled.
     * @return {@code true} if the stamp was applied this call.
     */
    public static boolean apply(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (!MusketGuns.isRifleable(stack.m_41720_())) return false;
        if (isRifled(stack)) return false;
        // The flag goes on first and the early return above makes this one-shot, so the rename is
        // attempted at most once per stack.
        stack.m_41784_().m_128379_(TAG, true);
        rename(stack);
        return true;
    }

    /** Give a rifled gun its rifle name — but never overwrite a custom name it already has. */
    private static void rename(ItemStack stack) {
        // A gun that already has a custom name keeps it, but is still flagged as rifled.
        if (stack.m_41788_()) return;
        String name = rifleNameOf(stack.m_41720_());
        // A rifleable gun with no rifle name listed below gets only the flag.
        if (name == null) return;
        // After this the stack has a custom name, so any later call would leave it alone.
        stack.m_41714_(Component.m_237113_(name)
                .m_130938_(style -> style.m_131155_(false).m_131157_(ChatFormatting.WHITE)));
    }

    /** The rifle name for a gun, or {@code null} if it has none. */
    public static String rifleNameOf(Item item) {
        if (item == null) return null;
        // Identity comparison against the single registered item instances.
        if (item == MusketGuns.musket()) return "Rifle";
        if (item == MusketGuns.bayonet()) return "Rifle With Bayonet";
        if (item == MusketGuns.scoped()) return "Scoped Rifle";
        return null;
    }

    /**
     * The spread multiplier a shot from {@code stack} should fire with:
     * {@link MusketBallistics#spreadFactor} when the gun is {@link #isRifled rifled}, otherwise 1.0
     * (unchanged smoothbore spread).
     */
    public static float spreadFactorFor(ItemStack stack) {
        // 1F multiplies the smoothbore spread by one, leaving it unchanged.
        return isRifled(stack) ? MusketBallistics.spreadFactor() : 1F;
    }
}
