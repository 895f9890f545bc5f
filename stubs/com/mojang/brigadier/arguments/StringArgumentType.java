// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: a quotable word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument: one word, or a quoted phrase. */
public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /** A word or a quoted phrase. */
    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    /** The parsed string argument {@code name}. */
    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return reader.readString();
    }
}
