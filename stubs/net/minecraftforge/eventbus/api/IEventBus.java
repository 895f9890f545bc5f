// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: register listeners, post events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** An event bus. */
public interface IEventBus {
    /**
     * Registers the {@link SubscribeEvent} methods: the static ones of a {@code Class},
     * the instance ones of any other object.
     */
    void register(Object target);

    /** Registers a listener for the event type its parameter names. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /**
     * Calls every listener of the event's type, by priority.
     *
     * @return whether the event was cancelled
     */
    boolean post(Event event);
}
