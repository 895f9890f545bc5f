// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation (SRG names kept): a namespace:path id, validated as the game does.
package net.minecraft.resources;

/** An id {@code namespace:path}; the namespace defaults to {@code minecraft}. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    /** Parses {@code namespace:path} (or a bare path in {@code minecraft}); throws on invalid characters. */
    public ResourceLocation(String id) {
        this(split(id));
    }

    /** The id of the namespace and path; throws on invalid characters. */
    public ResourceLocation(String namespace, String path) {
        this(new String[] {namespace, path});
    }

    private ResourceLocation(String[] parts) {
        this.namespace = parts[0].isEmpty() ? "minecraft" : parts[0];
        this.path = parts[1];
        if (!m_135843_(namespace)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!m_135841_(path)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
    }

    private static String[] split(String id) {
        int i = id.indexOf(':');
        return i >= 0 ? new String[] {id.substring(0, i), id.substring(i + 1)} : new String[] {"minecraft", id};
    }

    /** Readable parse (newer name some callers use): like the constructor. */
    public static ResourceLocation parse(String id) {
        return new ResourceLocation(id);
    }

    /** Readable fromNamespaceAndPath (newer name some callers use). */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** tryParse: the id, or null when it is invalid. */
    public static ResourceLocation m_135820_(String id) {
        try {
            return new ResourceLocation(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** isValidPath */
    public static boolean m_135841_(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false;
        }
        return true;
    }

    /** isValidNamespace */
    public static boolean m_135843_(String ns) {
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false;
        }
        return true;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
