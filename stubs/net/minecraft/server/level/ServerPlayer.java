// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (SRG names kept): a connected player; what is sent to it is printed as one line of text on standard output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player on the server. */
public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private GameType gameMode = GameType.SURVIVAL;

    /** A player of the profile in the level, at its spawn. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** sendSystemMessage: printed as one line of its plain text. */
    @Override
    public void m_213846_(Component message) {
        System.out.println(message.getString());
    }

    /** displayClientMessage: chat or action bar, printed as one line of its plain text. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println(message.getString());
    }

    /** createCommandSourceStack: this player at its permission level (4 for an operator). */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_8088_());
    }

    /** getPermissionLevel: 4 for an operator, else 0. */
    @Override
    protected int m_8088_() {
        return f_8924_.m_6846_().m_11303_(m_36316_()) ? 4 : 0;
    }

    /** setGameMode */
    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) return false;
        this.gameMode = mode;
        return true;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    /** teleportTo another (or the same) level: moves there and faces the given way. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        if (level != m_9236_()) {
            m_284548_().m_143261_(this, RemovalReason.CHANGED_DIMENSION);
            m_284535_(level);
            level.m_8834_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }
}
