// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: the source and parsed arguments of a run.
package com.mojang.brigadier.context;

import java.util.Map;

/** What a command runs with: who ran it and the arguments parsed. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    /**
     * @param source    who runs the command
     * @param input     the typed command
     * @param arguments argument values by name
     */
    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    /** Who runs the command. */
    public S getSource() {
        return source;
    }

    /** The typed command. */
    public String getInput() {
        return input;
    }

    /** The parsed argument {@code name} as {@code clazz}; fails if absent or of another type. */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Class<?> boxed = clazz.isPrimitive() ? box(clazz) : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        return (V) value;
    }

    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) {
            return Integer.class;
        }
        if (primitive == double.class) {
            return Double.class;
        }
        if (primitive == boolean.class) {
            return Boolean.class;
        }
        if (primitive == long.class) {
            return Long.class;
        }
        if (primitive == float.class) {
            return Float.class;
        }
        return primitive;
    }
}
