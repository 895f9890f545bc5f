// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registers command trees and runs a typed line
// by a plain recursive parse over literal and argument nodes, checking each node's requirement.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Holds the commands and runs them. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Makes a dispatcher with no commands. */
    public CommandDispatcher() {
    }

    /** Adds a command tree (merged with an existing command of the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    /**
     * Parses {@code input} as {@code source} and runs the command it ends on.
     *
     * @return the command's result
     * @throws CommandSyntaxException for an unknown or incomplete command, a bad argument,
     *                                or a node the source may not use
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseNodes(root, reader, source, new LinkedHashMap<>());
        if (parse.cursor < input.length()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.get(0);
            }
            String message = parse.node == root ? "Unknown command" : "Incorrect argument for command";
            throw new CommandSyntaxException(message, input, parse.cursor);
        }
        Command<S> command = parse.node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor);
        }
        return command.run(new CommandContext<>(source, input, parse.arguments));
    }

    // How far a parse got: the last node matched, the arguments read, the cursor and the errors where it stopped.
    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                            List<CommandSyntaxException> errors) {
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(original.getCursor());
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data",
                            reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> candidate;
            if (reader.canRead() && !child.getChildren().isEmpty()) {
                reader.skip();
                candidate = parseNodes(child, reader, source, args);
                if (candidate.node == child) {
                    // Nothing after the space matched: the stop is before the space.
                    candidate = new Parse<>(child, args, reader.getCursor() - 1, candidate.errors);
                }
            } else {
                candidate = new Parse<>(child, args, reader.getCursor(), List.of());
            }
            // A parse that read the whole line wins; otherwise the one that got furthest.
            if (best == null || candidate.cursor > best.cursor) {
                best = candidate;
            }
            if (best.cursor == original.getString().length()) {
                break;
            }
        }
        return best != null ? best : new Parse<>(node, arguments, original.getCursor(), errors);
    }

    // As Brigadier: a literal child named by the next word is the only candidate; otherwise the argument children.
    private List<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) {
            return List.of(literal);
        }
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) {
                out.add(child);
            }
        }
        return out;
    }
}
