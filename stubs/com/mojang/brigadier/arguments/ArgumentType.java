// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType: parses one argument from the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The type of an argument node. */
public interface ArgumentType<T> {
    /** Reads the argument at the reader's cursor. */
    T parse(StringReader reader) throws CommandSyntaxException;
}
