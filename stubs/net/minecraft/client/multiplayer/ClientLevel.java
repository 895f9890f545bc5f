// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (SRG names kept): the client's level, with its own copy of the scoreboard.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/** The client's level. */
public abstract class ClientLevel extends Level {
    private final Scoreboard scoreboard = new Scoreboard();

    /** The client's level of the overworld. */
    protected ClientLevel() {
        super(Level.f_46428_, true);
    }

    /** getScoreboard: the teams as the server sent them. */
    public Scoreboard m_6188_() {
        return scoreboard;
    }
}
