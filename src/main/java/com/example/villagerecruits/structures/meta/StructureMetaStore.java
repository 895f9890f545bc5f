package com.example.villagerecruits.structures.meta;

import com.example.villagerecruits.structures.production.ProductionStructurePool;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Structure metadata from the data packs: each {@code data/<ns>/vr_structures/<name>.json} names a
 * structure key and what it is ({@code type}, and for production buildings {@code subtype} and an
 * optional {@code work_area} of six ints). Production entries join {@link ProductionStructurePool}.
 */
public final class StructureMetaStore {

    private StructureMetaStore() {}

    private static final String FOLDER = "vr_structures";

    /** structure key -> its metadata object. */
    private static final Map<String, JsonObject> META = new ConcurrentHashMap<>();

    /** The metadata of a structure key, or {@code null}. */
    public static JsonObject get(String key) {
        return key == null ? null : META.get(key);
    }

    /** Re-reads every metadata file; the production pool is rebuilt from them. */
    public static void reload(ResourceManager rm) {
        META.clear();
        ProductionStructurePool.clearDatapack();
        Map<ResourceLocation, Resource> files = rm.m_214159_(FOLDER, id -> id.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> e : files.entrySet()) {
            try (Reader r = new InputStreamReader(e.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                if (!o.has("structure")) continue;
                String key = o.get("structure").getAsString();
                META.put(key, o);
                if ("production".equals(str(o, "type"))) {
                    ProductionStructurePool.register(ProductionSubtype.parse(str(o, "subtype")), key, area(o));
                }
            } catch (Exception ex) {
                System.out.println("[Village Recruits] bad structure meta " + e.getKey() + ": " + ex.getMessage());
            }
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement v = o.get(k);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static int[] area(JsonObject o) {
        if (!o.has("work_area") || !o.get("work_area").isJsonArray()) return null;
        JsonArray a = o.getAsJsonArray("work_area");
        if (a.size() != 6) return null;
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) out[i] = a.get(i).getAsInt();
        return out;
    }
}
