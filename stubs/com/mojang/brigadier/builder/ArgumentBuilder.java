// Stand-in for Brigadier's com.mojang.brigadier.builder.ArgumentBuilder: builds a node with children, requirement and command.
package com.mojang.brigadier.builder;

import java.util.Collection;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** The common part of the node builders. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    /** This builder, typed as its own class. */
    protected abstract T getThis();

    /** Adds a child node. */
    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.addChild(argument.build());
        return getThis();
    }

    /** Sets what runs when the input ends at this node. */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** Sets who may use this node. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /** The command set, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** The requirement set. */
    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** The children built so far. */
    public Collection<CommandNode<S>> getArguments() {
        return arguments.getChildren();
    }

    /** Builds the node with its children. */
    public abstract CommandNode<S> build();
}
