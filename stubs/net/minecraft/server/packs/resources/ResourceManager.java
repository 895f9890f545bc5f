// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager (SRG names kept): finds datapack files by id.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** The server's data resources. */
public interface ResourceManager {
    /** getResource: the file {@code data/<namespace>/<path>}. */
    Optional<Resource> m_213713_(ResourceLocation id);

    /** listResources: every file under {@code data/<namespace>/<folder>/} whose id passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);
}
