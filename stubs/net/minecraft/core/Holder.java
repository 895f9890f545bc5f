// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder (SRG names kept): a reference to a value, with its registry key when it has one.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A holder of a value. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** is(tag): whether the value is in the tag. */
    boolean m_203656_(TagKey<T> tag);

    /** is(key): whether this holds the registry entry of the key. */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(k -> k == key).orElse(false);
    }

    /** unwrapKey: the registry key, if the value is a registry entry. */
    Optional<ResourceKey<T>> m_203543_();

    /** direct: a holder of a value outside any registry (in no tag, as in the game). */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    /** A holder of a plain value. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }
    }

    /** A holder of a registry entry: its key, value and the tags it is in. */
    record Reference<T>(ResourceKey<T> key, T value, Set<TagKey<T>> tags) implements Holder<T> {
        /**
         * Being a record, References with equal parts are equal here; the game's References
         * compare by identity.
         */
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }
    }
}
