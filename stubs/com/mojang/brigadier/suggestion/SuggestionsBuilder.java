// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder: collects completions for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the input from {@code start} on. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();

    /**
     * @param input the typed command
     * @param start where the word being completed begins
     */
    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    /** The typed command. */
    public String getInput() {
        return input;
    }

    /** The part of the word typed so far. */
    public String getRemaining() {
        return input.substring(start);
    }

    /** Offers a completion (the text equal to what is typed is skipped, as Brigadier does). */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) {
            result.add(text);
        }
        return this;
    }

    /** The completions collected. */
    public Suggestions build() {
        return new Suggestions(result);
    }

    /** The completions collected, as a completed future. */
    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
