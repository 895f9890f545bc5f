// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode: the unnamed root of the command tree.
package com.mojang.brigadier.tree;

import java.util.Map;

import com.mojang.brigadier.StringReader;

/** The root of a command tree; its children are the commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    /** An empty root. */
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
        // The root consumes nothing.
    }
}
