// Stand-in for Forge's net.minecraftforge.event.TickEvent: the start/end of a server, level or player tick.
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/** Fired at the start and the end of a tick. */
public class TickEvent extends Event {
    /** What ticks. */
    public final Type type;
    /** The logical side ticking. */
    public final LogicalSide side;
    /** Start or end of the tick. */
    public final Phase phase;

    /**
     * @param type  what ticks
     * @param side  the side
     * @param phase start or end
     */
    public TickEvent(Type type, LogicalSide side, Phase phase) {
        this.type = type;
        this.side = side;
        this.phase = phase;
    }

    /** What ticks. */
    public enum Type {
        /** A level. */
        LEVEL,
        /** A player. */
        PLAYER,
        /** The client. */
        CLIENT,
        /** The server. */
        SERVER,
        /** A rendered frame. */
        RENDER
    }

    /** The part of the tick. */
    public enum Phase {
        /** Before the tick's work. */
        START,
        /** After the tick's work. */
        END
    }

    /** A server tick. */
    public static class ServerTickEvent extends TickEvent {
        private final BooleanSupplier haveTime;
        private final MinecraftServer server;

        /**
         * @param phase    start or end
         * @param haveTime whether the tick has time left
         * @param server   the server
         */
        public ServerTickEvent(Phase phase, BooleanSupplier haveTime, MinecraftServer server) {
            super(Type.SERVER, LogicalSide.SERVER, phase);
            this.haveTime = haveTime;
            this.server = server;
        }

        /** Whether the tick has time left. */
        public boolean haveTime() {
            return haveTime.getAsBoolean();
        }

        /** The server. */
        public MinecraftServer getServer() {
            return server;
        }
    }

    /** A level tick. */
    public static class LevelTickEvent extends TickEvent {
        /** The level ticking. */
        public final Level level;
        private final BooleanSupplier haveTime;

        /**
         * @param side     the side
         * @param phase    start or end
         * @param level    the level
         * @param haveTime whether the tick has time left
         */
        public LevelTickEvent(LogicalSide side, Phase phase, Level level, BooleanSupplier haveTime) {
            super(Type.LEVEL, side, phase);
            this.level = level;
            this.haveTime = haveTime;
        }

        /** Whether the tick has time left. */
        public boolean haveTime() {
            return haveTime.getAsBoolean();
        }
    }

    /** A player tick. */
    public static class PlayerTickEvent extends TickEvent {
        /** The player ticking. */
        public final Player player;

        /**
         * @param phase  start or end
         * @param player the player; a ServerPlayer ticks on the server side
         */
        public PlayerTickEvent(Phase phase, Player player) {
            super(Type.PLAYER, player instanceof ServerPlayer ? LogicalSide.SERVER : LogicalSide.CLIENT, phase);
            this.player = player;
        }
    }
}
