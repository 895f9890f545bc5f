// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: the completions offered for an argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** A list of completions. */
public class Suggestions {
    /**
     * Plain strings here; Brigadier keeps Suggestion objects and a text range.
     */
    private final List<String> list;

    /** Wraps the completions. */
    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    /** The completions. */
    public List<String> getList() {
        return list;
    }
}
