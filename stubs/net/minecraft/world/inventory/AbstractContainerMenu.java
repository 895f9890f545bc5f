// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu (SRG names kept): an open menu; with no client there is nothing to send.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {

    /** sendAllDataToRemote: no client is attached to this stand-in, so nothing goes out. */
    public void m_150429_() {
    }
}
