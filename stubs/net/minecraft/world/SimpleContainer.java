// Stand-in for Minecraft 1.20.1's net.minecraft.world.SimpleContainer (SRG names kept): a fixed number of slots kept in a list.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {

    private final List<ItemStack> items;

    /** Builds an empty container of a size. */
    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    /** Builds a container holding exactly the given stacks. */
    public SimpleContainer(ItemStack... stacks) {
        this.items = new ArrayList<>(java.util.Arrays.asList(stacks));
    }

    @Override
    public int m_6643_() { return items.size(); }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
        m_6596_();
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack cur = m_8020_(slot);
        if (cur.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = cur.m_41620_(amount);
        if (cur.m_41619_()) items.set(slot, ItemStack.f_41583_);
        m_6596_();
        return taken;
    }

    /**
     * addItem: merges into matching stacks, then fills empty slots; returns what did not fit.
     */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            ItemStack cur = items.get(i);
            if (!cur.m_41619_() && ItemStack.m_150942_(cur, rest)) {
                int move = Math.min(rest.m_41613_(), cur.m_41741_() - cur.m_41613_());
                if (move > 0) {
                    cur.m_41769_(move);
                    rest.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                items.set(i, rest.m_41777_());
                rest.m_41764_(0);
            }
        }
        m_6596_();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** setChanged: nothing listens in this stand-in. */
    @Override
    public void m_6596_() {
    }
}
