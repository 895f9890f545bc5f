package com.example.villagerecruits.api;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

/**
 * Picks the tower template a tower spawner places, from the templates
 * {@link DatapackStructureLoader} found under {@code structures/towers/} of the loaded data packs.
 */
public final class TowerAPI {

    private TowerAPI() {}

    /** The tower the mod ships; used until a reload has listed the data packs' towers. */
    static final ResourceLocation DEFAULT_TOWER =
            ResourceLocation.fromNamespaceAndPath("village_recruits", "towers/basic_tower");

    /** Tower template ids from the last data-pack reload; replaced whole on each reload. */
    private static volatile List<ResourceLocation> towers = List.of();

    /** Replaces the known tower templates (called by {@link DatapackStructureLoader}). */
    static void setTowers(List<ResourceLocation> ids) {
        towers = List.copyOf(ids);
    }

    /**
     * A tower template id chosen at random among the loaded ones. Every tower fits every
     * biome; the biome is taken so a caller need not change when towers get biome lists.
     */
    public static ResourceLocation getRandomStructure(RandomSource random, ServerLevel level, Biome biome) {
        List<ResourceLocation> list = towers;
        if (list.isEmpty()) return DEFAULT_TOWER;
        return list.get(random.m_188503_(list.size()));
    }
}
