// Stand-in for Forge's net.minecraftforge.common.capabilities.ForgeCapabilities: the built-in capabilities used.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

/** Forge's own capabilities. */
public final class ForgeCapabilities {
    /** An inventory exposed as slots. */
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>(IItemHandler.class.getName());

    private ForgeCapabilities() {
    }
}
