// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: gives the mod's event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** The loading context of a Java mod. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    // One mod is loaded in this process, so one mod bus.
    private final IEventBus modEventBus = new EventBus();

    /** The context of the mod being loaded. */
    public static FMLJavaModLoadingContext get() {
        // One context shared by all callers, unlike Forge's per-mod one.
        return INSTANCE;
    }

    /** The mod's own event bus (loading and registry events). */
    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
