// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack (SRG names kept): who runs a command -
// the entity, its level, position, server and permission level; messages go to the entity.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The source of a command. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final Entity entity;
    private final int permissionLevel;

    /**
     * The source for an entity running a command.
     *
     * @param entity          who runs it (a player, usually)
     * @param permissionLevel its permission level, 4 for an operator
     */
    public CommandSourceStack(Entity entity, int permissionLevel) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission: whether the source's permission level is at least {@code level}. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getEntity: the entity running the command. */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayer: the running player, or null when the source is no player. */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    /** getPlayerOrException: the running player; a command error when the source is no player. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) {
            return p;
        }
        throw new CommandSyntaxException("A player is required to run this command here", null, -1);
    }

    /** getLevel: the level the command runs in. */
    public ServerLevel m_81372_() {
        return (ServerLevel) entity.m_9236_();
    }

    /** getServer: the server. */
    public MinecraftServer m_81377_() {
        return entity.m_20194_();
    }

    /** getPosition: where the command runs. */
    public Vec3 m_81371_() {
        return entity.m_20182_();
    }

    /** getTextName: the source's name as text. */
    public String m_81368_() {
        return entity.m_7755_().getString();
    }

    /** sendSuccess: tells the source the command's result. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        entity.m_213846_(message.get());
    }

    /** sendFailure: tells the source what went wrong, in red. */
    public void m_81352_(Component message) {
        entity.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
