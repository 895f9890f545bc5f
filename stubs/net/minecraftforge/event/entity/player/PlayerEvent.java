// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerEvent: player events (log in/out, start/stop tracking).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;

/** The base of the player events. */
public class PlayerEvent extends LivingEvent {
    private final Player player;

    /** @param player the player */
    public PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    /** The player. */
    @Override
    public Player getEntity() {
        return player;
    }

    /** Fired when a player has logged in. */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        /** @param player the player */
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    /** Fired when a player logs out. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        /** @param player the player */
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    /** Fired when a player's client starts receiving updates of an entity. */
    public static class StartTracking extends PlayerEvent {
        private final Entity target;

        /**
         * @param player the player
         * @param target the entity tracked
         */
        public StartTracking(Player player, Entity target) {
            super(player);
            this.target = target;
        }

        /** The entity tracked. */
        public Entity getTarget() {
            return target;
        }
    }

    /** Fired when a player's client stops receiving updates of an entity. */
    public static class StopTracking extends PlayerEvent {
        private final Entity target;

        /**
         * @param player the player
         * @param target the entity no longer tracked
         */
        public StopTracking(Player player, Entity target) {
            super(player);
            this.target = target;
        }

        /** The entity no longer tracked. */
        public Entity getTarget() {
            return target;
        }
    }
}
