// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority: listener order, highest first.
package net.minecraftforge.eventbus.api;

/** The order in which listeners are called: HIGHEST first, LOWEST last. */
public enum EventPriority {
    /** Called first. */
    HIGHEST,
    /** Called before NORMAL. */
    HIGH,
    /** The default. */
    NORMAL,
    /** Called after NORMAL. */
    LOW,
    /** Called last. */
    LOWEST
}
