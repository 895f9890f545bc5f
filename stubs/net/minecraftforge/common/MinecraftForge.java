// Stand-in for Forge's net.minecraftforge.common.MinecraftForge: holds the game's event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Forge's central holder. */
public final class MinecraftForge {
    /** The bus on which the game's events are posted. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
