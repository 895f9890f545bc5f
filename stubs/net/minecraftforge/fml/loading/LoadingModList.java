// Stand-in for Forge's net.minecraftforge.fml.loading.LoadingModList: the mod files found, read from every META-INF/mods.toml on the class path.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/** The mods discovered before loading. */
public class LoadingModList {
    private static LoadingModList instance;

    private final List<ModFileInfo> files;

    private LoadingModList(List<ModFileInfo> files) {
        this.files = files;
    }

    /** The list, discovered on first use. */
    public static synchronized LoadingModList get() {
        if (instance == null) {
            instance = new LoadingModList(discover());
        }
        return instance;
    }

    /** The file that declares the given mod, or null. */
    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo f : files) {
            for (IModInfo m : f.getMods()) {
                if (m.getModId().equals(modId)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Every mod of every file, in discovery order. */
    public List<IModInfo> getMods() {
        List<IModInfo> out = new ArrayList<>();
        files.forEach(f -> out.addAll(f.getMods()));
        return out;
    }

    private static List<ModFileInfo> discover() {
        List<ModFileInfo> out = new ArrayList<>();
        try {
            ClassLoader cl = LoadingModList.class.getClassLoader();
            Enumeration<URL> tomls = cl.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                out.add(read(tomls.nextElement()));
            }
            // The Recruits and Workers stand-ins are compiled beside the mod, so they have no
            // mods.toml of their own: each is listed as loaded when its classes are present,
            // as the real jars would be (the mod declares both as mandatory dependencies).
            standIn(cl, out, "recruits", "Recruits", "com/talhanation/recruits/entities/AbstractRecruitEntity.class");
            standIn(cl, out, "workers", "Workers", "com/talhanation/workers/entities/AbstractWorkerEntity.class");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    private static void standIn(ClassLoader cl, List<ModFileInfo> out, String id, String name, String marker) {
        URL url = cl.getResource(marker);
        if (url != null) out.add(new ModFileInfo(url, List.of(new ModInfo(id, "0", name))));
    }

    private static ModFileInfo read(URL url) throws IOException {
        List<IModInfo> mods = new ArrayList<>();
        try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            UnmodifiableConfig toml = new TomlParser().parse(r);
            List<? extends UnmodifiableConfig> entries = toml.getOrElse("mods", List.of());
            for (UnmodifiableConfig e : entries) {
                String id = e.get("modId");
                mods.add(new ModInfo(id, e.getOrElse("version", "1"), e.getOrElse("displayName", id)));
            }
        }
        return new ModFileInfo(url, mods);
    }

    // One [[mods]] entry.
    private record ModInfo(String modId, String version, String displayName) implements IModInfo {
        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public Object getVersion() {
            return version;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
