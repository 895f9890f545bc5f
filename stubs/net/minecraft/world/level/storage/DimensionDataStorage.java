// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (SRG names kept): a level's SavedData by name, loaded from and saved to <data folder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The saved data of one level. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    /** Data kept in the folder. */
    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent: the data of the name, loaded from its file when present, else made new. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            d = load(loader, name);
            if (d == null) d = factory.get();
            cache.put(name, d);
        }
        return (T) d;
    }

    private <T extends SavedData> T load(Function<CompoundTag, T> loader, String name) {
        File file = new File(dataFolder, name + ".dat");
        if (!file.exists()) return null;
        try {
            return loader.apply(NbtIo.m_128937_(file).m_128469_("data"));
        } catch (IOException e) {
            System.err.println("Error loading saved data: " + name + ": " + e);
            return null;
        }
    }

    /** save: writes every dirty data to its file. */
    public void m_78151_() {
        cache.forEach((name, d) -> d.m_77757_(new File(dataFolder, name + ".dat")));
    }
}
