// Stand-in for Forge's net.minecraftforge.fml.ModContainer: a loaded mod and its mods.toml info.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/** A loaded mod. */
public class ModContainer {
    private final IModInfo info;

    /** Wraps the mod's mods.toml entry. */
    public ModContainer(IModInfo info) {
        this.info = info;
    }

    /** The mod id. */
    public String getModId() {
        return info.getModId();
    }

    /** The mod's mods.toml entry. */
    public IModInfo getModInfo() {
        return info;
    }
}
