// Stand-in for Brigadier's com.mojang.brigadier.Command: what a command node runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A command's action. */
@FunctionalInterface
public interface Command<S> {
    /** The result a command returns on plain success. */
    int SINGLE_SUCCESS = 1;

    /** Runs the command; returns its result. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
