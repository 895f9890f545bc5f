// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: a node of the command tree with children, requirement and command.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** One word (literal or argument) of a command. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** The node's name (the literal, or the argument's name). */
    public abstract String getName();

    /**
     * Reads this node's word at the reader's cursor, putting an argument's value in {@code arguments}.
     */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /** What runs when the input ends at this node, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** Whether the source may use this node. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The child nodes. */
    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** The child with this name, or null. */
    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; one with the same name is merged into the existing one, as Brigadier does. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) {
            existing.command = node.getCommand();
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }
}
