// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (SRG names kept): the connected players, found by UUID or name, and the operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's players. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    /** The player list of the server. */
    public PlayerList(MinecraftServer server) {
    }

    /** Logs a player in (the host calls it): listed, made operator when asked, and added to its level. */
    public void placeNewPlayer(ServerPlayer player, boolean op) {
        players.add(player);
        if (op) ops.add(player.m_36316_().getId());
        player.m_284548_().m_8834_(player);
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer by UUID, or null. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) {
            if (p.m_20148_().equals(id)) return p;
        }
        return null;
    }

    /** getPlayerCount */
    public int m_11309_() {
        return players.size();
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** broadcastSystemMessage: every player receives it (each prints it). */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.m_213846_(message);
    }
}
