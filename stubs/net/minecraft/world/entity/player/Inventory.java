// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory (SRG names kept): 36 main slots, 4 armour slots and the offhand, addressed as one container.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {

    /** items: the 36 main slots (0-8 the hotbar). */
    public final List<ItemStack> f_35974_ = slots(36);
    /** armor: feet, legs, chest, head. */
    public final List<ItemStack> f_35975_ = slots(4);
    /** offhand. */
    public final List<ItemStack> f_35976_ = slots(1);
    /** selected: the hotbar slot in hand. */
    public int f_35977_;
    /** player. */
    public final Player f_35978_;

    /** Builds the empty inventory of a player. */
    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> slots(int n) {
        return new ArrayList<>(Collections.nCopies(n, ItemStack.f_41583_));
    }

    /** The list and index behind a container slot (items, then armour, then offhand). */
    private List<ItemStack> listFor(int slot) {
        if (slot < 36) return f_35974_;
        if (slot < 40) return f_35975_;
        return f_35976_;
    }

    private int indexFor(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    /** getSelected: the stack in the main hand. */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }

    /**
     * add: merges the stack into matching stacks, then into free main slots; the given stack
     * shrinks by what was taken. True if anything was taken.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack cur = f_35974_.get(i);
            if (!cur.m_41619_() && ItemStack.m_150942_(cur, stack)) {
                int move = Math.min(stack.m_41613_(), cur.m_41741_() - cur.m_41613_());
                if (move > 0) {
                    cur.m_41769_(move);
                    stack.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                f_35974_.set(i, stack.m_255036_(move));
                stack.m_41774_(move);
            }
        }
        return stack.m_41613_() < before;
    }

    /** getContainerSize: 36 + 4 + 1. */
    @Override
    public int m_6643_() { return 41; }

    @Override
    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= m_6643_()) return ItemStack.f_41583_;
        return listFor(slot).get(indexFor(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < m_6643_()) listFor(slot).set(indexFor(slot), stack);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack cur = m_8020_(slot);
        if (cur.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = cur.m_41620_(amount);
        if (cur.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public void m_6596_() {
    }
}
