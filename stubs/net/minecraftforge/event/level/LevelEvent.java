// Stand-in for Forge's net.minecraftforge.event.level.LevelEvent: a level is loaded, saved or unloaded.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

/** The base of the level events. */
public class LevelEvent extends Event {
    private final LevelAccessor level;

    /** @param level the level */
    public LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    /** The level. */
    public LevelAccessor getLevel() {
        return level;
    }

    /** Fired when a level is unloaded. */
    public static class Unload extends LevelEvent {
        /** @param level the level */
        public Unload(LevelAccessor level) {
            super(level);
        }
    }
}
