package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.structures.meta.CapturedStructures;
import com.example.villagerecruits.structures.production.ProductionStructures;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The worker-format NBT of a structure key, as the Workers builders read it: production buildings
 * from {@link ProductionStructures}, captured ones and data-pack templates converted by
 * {@link VanillaToWorkerStructure} (conversions are memoised until the next data reload).
 */
public final class WorkerStructureProvider {

    private WorkerStructureProvider() {}

    private static final Map<String, CompoundTag> CONVERTED = new ConcurrentHashMap<>();

    /** The structure's worker-format NBT, or {@code null} when the key names nothing loadable. */
    public static CompoundTag baseNbt(ServerLevel level, BlockPos anchor, String key) {
        if (key == null) return null;
        CompoundTag production = ProductionStructures.nbt(key);
        if (production != null) return production;
        CompoundTag cached = CONVERTED.get(key);
        if (cached != null) return cached;
        CompoundTag out;
        CompoundTag captured = CapturedStructures.get(key);
        if (captured != null) {
            out = VanillaToWorkerStructure.convertSaved(captured, key);
        } else {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id == null) return null;
            StructureTemplate template = level.m_215082_().m_230407_(id).orElse(null);
            out = VanillaToWorkerStructure.convert(template, key);
        }
        if (out != null) CONVERTED.put(key, out);
        return out;
    }

    /** Drops the memoised conversions (the metadata they derive from was re-read). */
    public static void clearConvertedCache() {
        CONVERTED.clear();
    }
}
