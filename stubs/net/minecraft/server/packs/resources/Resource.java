// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.Resource (SRG names kept): one datapack file, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A resource file. */
public class Resource {
    private final URL url;

    /** The file at the URL. */
    public Resource(URL url) {
        this.url = url;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
