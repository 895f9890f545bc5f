// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Pair: an immutable pair of two values.
package com.mojang.datafixers.util;

import java.util.Objects;

/** Two values kept together. */
public class Pair<F, S> {
    private final F first;
    /**
     * Unlike DataFixerUpper's Pair, there is no getSecond here.
     */
    private final S second;

    /** Makes a pair of the two values. */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /** Makes a pair of the two values. */
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    /** The first value. */
    public F getFirst() {
        return first;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
