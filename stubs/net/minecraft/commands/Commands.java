// Stand-in for Minecraft 1.20.1's net.minecraft.commands.Commands (SRG names kept): holds the server's Brigadier
// dispatcher and makes literal/argument builders.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/** The server's commands. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Makes an empty command set (the mod's commands are added through RegisterCommandsEvent). */
    public Commands() {
    }

    /** literal: a builder for the fixed word {@code name}. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument: a builder for the argument {@code name} of {@code type}. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher: the dispatcher holding the commands. */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }
}
