// Stand-in for Brigadier's com.mojang.brigadier.StringReader: a cursor over the typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads words, numbers and strings from a command line. */
public class StringReader {
    private final String string;
    private int cursor;

    /** A reader at the start of {@code string}. */
    public StringReader(String string) {
        this.string = string;
    }

    /** The whole input. */
    public String getString() {
        return string;
    }

    /** The read position. */
    public int getCursor() {
        return cursor;
    }

    /** Moves the read position. */
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** The input from the cursor on. */
    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Whether there is anything left. */
    public boolean canRead() {
        return cursor < string.length();
    }

    /** The character at the cursor. */
    public char peek() {
        return string.charAt(cursor);
    }

    /** Skips one character. */
    public void skip() {
        cursor++;
    }

    /** Reads one character. */
    public char read() {
        return string.charAt(cursor++);
    }

    /** Whether {@code c} may appear in an unquoted string. */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static boolean isAllowedNumber(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    /** Reads an int. */
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw error("Expected integer", start);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw error("Invalid integer '" + number + "'", start);
        }
    }

    /** Reads a double. */
    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw error("Expected double", start);
        }
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw error("Invalid double '" + number + "'", start);
        }
    }

    /** Reads characters allowed unquoted. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** Reads a "quoted" or 'quoted' string, with backslash escapes. */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        char quote = peek();
        if (quote != '"' && quote != '\'') {
            throw error("Expected quote to start a string", cursor);
        }
        skip();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    throw error("Invalid escape sequence '" + c + "' in quoted string", cursor - 1);
                }
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string", cursor);
    }

    /** Reads a quoted string, or an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) {
            return readQuotedString();
        }
        return readUnquotedString();
    }

    /** A syntax error at {@code at} in this input. */
    public CommandSyntaxException error(String message, int at) {
        return new CommandSyntaxException(message, string, at);
    }
}
