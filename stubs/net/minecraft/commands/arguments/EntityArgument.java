// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument (SRG names kept): a player argument,
// a name (resolved through the server's player list) or @s.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** An argument naming one player. */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private EntityArgument() {
    }

    /** player: an argument for one player. */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** getPlayer: the online player the argument names; a command error when there is none. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String kind = reader.readUnquotedString();
            if (!kind.equals("s")) {
                throw reader.error("Unknown selector type '@" + kind + "'", start);
            }
            return new Selector(null);
        }
        String playerName = reader.readUnquotedString();
        if (playerName.isEmpty()) {
            throw reader.error("Invalid name or UUID", start);
        }
        return new Selector(playerName);
    }

    /** The parsed argument: a player name, or null for {@code @s}. */
    public record Selector(String playerName) {
        /** The player it names, looked up when the command runs. */
        public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
            if (playerName == null) {
                return source.m_81375_();
            }
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
                if (p.m_7755_().getString().equalsIgnoreCase(playerName)) {
                    return p;
                }
            }
            throw new CommandSyntaxException("No player was found", null, -1);
        }
    }
}
