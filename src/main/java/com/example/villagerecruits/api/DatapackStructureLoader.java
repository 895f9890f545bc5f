package com.example.villagerecruits.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Reload listener listing the tower templates of the loaded data packs: every structure file
 * under {@code data/<namespace>/structures/towers/} becomes a tower {@link TowerAPI} may pick,
 * as the template id {@code <namespace>:towers/<name>} the structure manager loads.
 */
public class DatapackStructureLoader implements ResourceManagerReloadListener {

    private static final String FOLDER = "structures";
    private static final String SUFFIX = ".nbt";

    /** Re-lists the towers after every data-pack (re)load. */
    @Override
    public void m_6213_(ResourceManager resourceManager) {
        Map<ResourceLocation, Resource> found = resourceManager.m_214159_(FOLDER + "/towers",
                id -> id.m_135815_().endsWith(SUFFIX));
        List<ResourceLocation> ids = new ArrayList<>();
        for (ResourceLocation file : found.keySet()) {
            // structures/towers/x.nbt -> towers/x
            String path = file.m_135815_();
            String id = path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length());
            ids.add(ResourceLocation.fromNamespaceAndPath(file.m_135827_(), id));
        }
        ids.sort((a, b) -> a.toString().compareTo(b.toString())); // stable order for seeded picks
        TowerAPI.setTowers(ids);
    }
}
