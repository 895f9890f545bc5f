// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.gameevent.GameEvent (SRG names kept): a vibration event by name (nothing listens here).
package net.minecraft.world.level.gameevent;

/** A game event. */
public class GameEvent {
    /** BLOCK_CLOSE */
    public static final GameEvent f_157793_ = new GameEvent("block_close");
    /** BLOCK_OPEN */
    public static final GameEvent f_157796_ = new GameEvent("block_open");

    private final String name;

    private GameEvent(String name) {
        this.name = name;
    }
}
