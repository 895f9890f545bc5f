// Stand-in for Forge's net.minecraftforge.fml.ModList: the loaded mods, built from the mods.toml files found.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.IModInfo;

/** The list of loaded mods. */
public class ModList {
    private static ModList instance;

    private final List<ModContainer> containers = new ArrayList<>();

    private ModList() {
        for (IModInfo info : LoadingModList.get().getMods()) {
            containers.add(new ModContainer(info));
        }
    }

    /** The list of the mods in this process. */
    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    /** Whether a mod with this id is loaded. */
    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    /** The loaded mod with this id. */
    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    /** The mods.toml entries of every loaded mod. */
    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }
}
