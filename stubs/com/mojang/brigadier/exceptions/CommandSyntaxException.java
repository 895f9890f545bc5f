// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a parse/use error with the input and position.
package com.mojang.brigadier.exceptions;

/** An error in a typed command: unknown, incomplete, a bad argument or not allowed. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    /**
     * @param message what is wrong
     * @param input   the typed command, or null
     * @param cursor  where in it, or -1
     */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message with the place in the input, as Brigadier words it. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of input before the error, marked with {@code <--[HERE]}. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int c = Math.min(input.length(), cursor);
        StringBuilder b = new StringBuilder();
        if (c > CONTEXT_AMOUNT) {
            b.append("...");
        }
        b.append(input, Math.max(0, c - CONTEXT_AMOUNT), c);
        b.append("<--[HERE]");
        return b.toString();
    }

    /** The typed command. */
    public String getInput() {
        return input;
    }

    /** Where in the input the error is. */
    public int getCursor() {
        return cursor;
    }
}
