// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.MultiPackResourceManager: the data/ folders of every class path root (the mods' built-in datapacks).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** Data resources found on the class path. */
public class MultiPackResourceManager implements ResourceManager {
    private final ClassLoader loader;

    /** Resources of the class loader's roots. */
    public MultiPackResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        // Takes whichever match the class loader finds first on the class path, with no pack
        // order; the real manager gives the resource of the highest-priority pack.
        URL url = loader.getResource("data/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                scan(roots.nextElement(), folder, filter, out);
            }
        } catch (IOException e) {
            System.err.println("Could not list resources in " + folder + ": " + e);
        }
        return out;
    }

    // Walks data/<namespace>/<folder>/ under one root (a directory or a jar).
    private static void scan(URL dataRoot, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out)
            throws IOException {
        Path data;
        try {
            URI uri = dataRoot.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                data = fs.getPath("data");
            } else {
                data = Paths.get(uri);
            }
        } catch (URISyntaxException e) {
            return;
        }
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                String namespace = ns.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (!Files.isRegularFile(f)) continue;
                        String path = ns.relativize(f).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + path);
                        // For a duplicate id, putIfAbsent keeps the copy from the first root
                        // scanned; the real manager lets the highest-priority pack win.
                        if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(f.toUri().toURL()));
                    }
                }
            }
        }
    }
}
