// Stand-in for Forge's net.minecraftforge.event.ServerChatEvent: a player's chat line; cancelling it stops it being sent.
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired when a player sends a chat message. */
@Cancelable
public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String rawText;
    private Component message;

    /**
     * @param player  who chats
     * @param rawText what was typed
     * @param message the message everyone will see
     */
    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.rawText = rawText;
        this.message = message;
    }

    /** Who chats. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** The message everyone will see. */
    public Component getMessage() {
        return message;
    }

    /** Replaces the message everyone will see. */
    public void setMessage(Component message) {
        this.message = message;
    }
}
