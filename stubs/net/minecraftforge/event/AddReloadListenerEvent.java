// Stand-in for Forge's net.minecraftforge.event.AddReloadListenerEvent: collects the reload listeners run on datapack load.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Fired when the server's data is (re)loaded, to add listeners that read it. */
public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    /** An event with no listener yet. */
    public AddReloadListenerEvent() {
    }

    /** Adds a listener run on each load. */
    public void addListener(PreparableReloadListener listener) {
        // Stored as given here; Forge stores each listener wrapped.
        listeners.add(listener);
    }

    /** The listeners added, in order. */
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
