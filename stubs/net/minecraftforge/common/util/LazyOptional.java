// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional: a capability that may be absent.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

/** A value made on first use, or nothing. */
public class LazyOptional<T> {
    private static final LazyOptional<Object> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    /** A present value made by {@code supplier}. */
    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    /** Nothing. */
    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** Whether a value is present. */
    public boolean isPresent() {
        return supplier != null && get() != null;
    }

    /** The value as an Optional. */
    public Optional<T> resolve() {
        return supplier == null ? Optional.empty() : Optional.ofNullable(get());
    }

    private T get() {
        if (value == null) {
            value = supplier.get();
        }
        return value;
    }
}
