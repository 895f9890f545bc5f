// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModFileInfo: one mods.toml file and the mods it declares.
package net.minecraftforge.fml.loading.moddiscovery;

import java.net.URL;
import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

/** A mod file found on the class path. */
public class ModFileInfo {
    private final URL source;
    private final List<IModInfo> mods;

    /**
     * @param source the mods.toml the file was read from
     * @param mods   the mods it declares
     */
    public ModFileInfo(URL source, List<IModInfo> mods) {
        this.source = source;
        this.mods = List.copyOf(mods);
    }

    /** The mods this file declares. */
    public List<IModInfo> getMods() {
        return mods;
    }

    @Override
    public String toString() {
        return "ModFileInfo(" + source + ")";
    }
}
