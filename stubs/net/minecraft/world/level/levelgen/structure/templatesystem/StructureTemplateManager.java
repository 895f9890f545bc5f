// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (SRG names kept): templates by id, read from data/<ns>/structures/<path>.nbt.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The server's structure templates. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();
    private final ResourceManager resources;

    /** Templates read from the resources. */
    public StructureTemplateManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** getOrCreate: the template of the id, or a new empty one kept under it. */
    public StructureTemplate m_230359_(ResourceLocation id) {
        return m_230407_(id).orElseGet(() -> {
            StructureTemplate t = new StructureTemplate();
            templates.put(id, t);
            return t;
        });
    }

    /** get: the template of the id, loaded from its file when first asked. */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        StructureTemplate t = templates.get(id);
        if (t != null) return Optional.of(t);
        Optional<Resource> file = resources.m_213713_(new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt"));
        if (file.isEmpty()) return Optional.empty();
        try (InputStream in = file.get().m_215507_()) {
            t = new StructureTemplate();
            t.m_74638_(NbtIo.m_128939_(in));
            templates.put(id, t);
            return Optional.of(t);
        } catch (IOException e) {
            System.err.println("Couldn't load structure " + id + ": " + e);
            return Optional.empty();
        }
    }
}
