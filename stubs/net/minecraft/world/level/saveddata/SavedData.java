// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.saveddata.SavedData (SRG names kept): level data saved as NBT under a name, with a dirty flag.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/** Data kept with a level. */
public abstract class SavedData {
    private boolean dirty;

    /** save: writes the data into the tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty: to be saved. */
    public void m_77762_() {
        m_77760_(true);
    }

    /** setDirty(flag) */
    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    /** save(file): writes {"data": ..., "DataVersion": 3465} gzipped, as the game does, when dirty. */
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            System.err.println("Could not save data " + this + ": " + e);
        }
        m_77760_(false);
    }
}
