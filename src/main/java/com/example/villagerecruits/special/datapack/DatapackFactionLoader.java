/*
 * Reads every JSON file under the special_factions folder on each resource reload, builds one
 * SpecialFactionType per file through parse, and hands the finished map to
 * SpecialFactionManager.setTypes in a single call, which replaces the previous set. A file that
 * fails to open, parse or validate is logged and left out, while the remaining files still load.
 */
package com.example.villagerecruits.special.datapack;

import com.example.villagerecruits.special.PlayerStance;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Reads the special faction types from {@code data/<namespace>/special_factions/*.json} on every
 * datapack reload. A file looks like:
 * <pre>
 * { "name": "Bandits", "player_stance": "hostile", "cost_scale": 0.75, "factions": ["bandits"] }
 * </pre>
 * Its id is the file name; a broken file is reported and skipped.
 */
public class DatapackFactionLoader implements ResourceManagerReloadListener {

    private static final String FOLDER = "special_factions";

    @Override
    public void m_6213_(ResourceManager manager) {
        Map<String, SpecialFactionType> types = new LinkedHashMap<>();
        Map<ResourceLocation, Resource> files = manager.m_214159_(FOLDER, rl -> rl.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> e : files.entrySet()) {
            String path = e.getKey().m_135815_();
            // Strips the folder prefix and the suffix, e.g. "special_factions/bandits.json" gives
            // "bandits". The namespace is dropped, so two namespaces with the same file name share
            // an id, and the later entry overwrites the earlier.
            String id = path.substring(FOLDER.length() + 1, path.length() - ".json".length());
            try (Reader reader = new InputStreamReader(e.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                // A non-object root, a wrongly typed field or a negative cost_scale throws here
                // and falls to the catch below.
                types.put(id, parse(id, JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception ex) {
                System.out.println("[VillageRecruits] Skipping special faction " + e.getKey() + ": " + ex.getMessage());
            }
        }
        // Published only after the loop, so readers never see a half-filled map.
        SpecialFactionManager.setTypes(types);
        System.out.println("[VillageRecruits] Loaded " + types.size() + " special faction type(s).");
    }

    private static SpecialFactionType parse(String id, JsonObject o) {
        String name = o.has("name") ? o.get("name").getAsString() : id;
        // A missing or unrecognised stance becomes NEUTRAL through byName.
        PlayerStance stance = PlayerStance.byName(o.has("player_stance") ? o.get("player_stance").getAsString() : null);
        double scale = o.has("cost_scale") ? o.get("cost_scale").getAsDouble() : 1.0;
        // Zero is allowed and makes every scaled cost 0.
        if (scale < 0) throw new IllegalArgumentException("cost_scale must not be negative");
        List<String> factions = new ArrayList<>();
        if (o.has("factions")) {
            JsonArray arr = o.getAsJsonArray("factions");
            for (JsonElement el : arr) factions.add(el.getAsString());
        }
        // Stored as an unmodifiable copy.
        return new SpecialFactionType(id, name, stance, scale, List.copyOf(factions));
    }
}
