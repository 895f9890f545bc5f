// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack (SRG names kept): an item, a count and an NBT tag (damage and enchantments live in the tag as in the game).
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {

    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    @Nullable private final Item item;
    private int count;
    @Nullable private CompoundTag tag;

    /** One of an item. */
    public ItemStack(Item item) {
        this(item, 1);
    }

    /** A count of an item. */
    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** of: reads a stack saved by {@link #m_41739_}. */
    public static ItemStack m_41712_(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, tag.m_128445_("Count"));
        if (tag.m_128425_("tag", 10)) stack.tag = tag.m_128469_("tag").m_6426_();
        return stack;
    }

    /** save: id, count and tag under the game's keys. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: air for an empty stack. */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    /** is(Item). */
    public boolean m_150930_(Item other) { return m_41720_() == other; }

    /** getCount: 0 for an empty stack. */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount. */
    public void m_41764_(int count) { this.count = count; }

    /** grow. */
    public void m_41769_(int n) { m_41764_(count + n); }

    /** shrink. */
    public void m_41774_(int n) { m_41764_(count - n); }

    /** split: takes up to n off this stack into a new one. */
    public ItemStack m_41620_(int n) {
        int take = Math.min(n, m_41613_());
        ItemStack out = m_255036_(take);
        m_41774_(take);
        return out;
    }

    /** copyWithCount. */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) return f_41583_;
        ItemStack out = new ItemStack(item, n);
        if (tag != null) out.tag = tag.m_6426_();
        return out;
    }

    /** copy. */
    public ItemStack m_41777_() { return m_255036_(count); }

    /** isEdible. */
    public boolean m_41614_() { return m_41720_().m_41472_(); }

    /** getMaxStackSize. */
    public int m_41741_() { return m_41720_().m_41459_(); }

    /** isSameItemSameTags. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    // ---- NBT ----

    /** getTag. */
    @Nullable
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    // ---- damage ----

    /** isDamageableItem. */
    public boolean m_41763_() {
        return !m_41619_() && m_41720_().m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** getDamageValue: the "Damage" tag. */
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    /** setDamageValue. */
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    /** getMaxDamage. */
    public int m_41776_() { return m_41720_().m_41462_(); }

    /** hurtAndBreak: adds wear; at max damage the stack is used up and the callback runs. */
    public <T extends LivingEntity> void m_41622_(int amount, T user, Consumer<T> onBroken) {
        if (!m_41763_() || amount <= 0) return;
        int d = m_41773_() + amount;
        m_41721_(d);
        if (d >= m_41776_()) {
            onBroken.accept(user);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ---- name & enchantments ----

    /** getHoverName: the custom name in display.Name, else the item's English name from its id. */
    public Component m_41786_() {
        if (tag != null && tag.m_128425_("display", 10)) {
            CompoundTag display = tag.m_128469_("display");
            if (display.m_128425_("Name", 8)) return Component.m_237113_(display.m_128461_("Name"));
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        String path = id == null ? "air" : id.m_135815_();
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.m_237113_(sb.toString());
    }

    /** setHoverName: kept in display.Name. */
    public ItemStack m_41714_(@Nullable Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        if (name != null) display.m_128359_("Name", name.getString());
        else display.m_128473_("Name");
        m_41784_().m_128365_("display", display);
        return this;
    }

    /** hasCustomHoverName. */
    public boolean m_41788_() {
        return tag != null && tag.m_128425_("display", 10) && tag.m_128469_("display").m_128425_("Name", 8);
    }

    /** enchant: adds {id, lvl} to the Enchantments list. */
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag t = m_41784_();
        ListTag list = t.m_128437_("Enchantments", 10);
        CompoundTag e = new CompoundTag();
        e.m_128359_("id", enchantment.toString());
        e.m_128405_("lvl", level);
        list.add(e);
        t.m_128365_("Enchantments", list);
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
