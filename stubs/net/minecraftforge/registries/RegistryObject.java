// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: a named entry, present once its register has registered it.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A reference to a registry entry by id. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private T value;

    RegistryObject(ResourceLocation name) {
        this.name = name;
    }

    /** The entry's id. */
    public ResourceLocation getId() {
        return name;
    }

    /** The entry; fails before it is registered, as Forge does. */
    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    /** Whether the entry is registered. */
    public boolean isPresent() {
        return value != null;
    }

    void set(T value) {
        this.value = value;
    }
}
