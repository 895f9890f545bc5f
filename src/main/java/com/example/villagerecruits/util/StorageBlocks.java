/*
 * Decides whether a block counts as storage and whether it is a denied container, using block
 * classes, a few fixed ids, and two config lists of id patterns. Each check goes from state to
 * registry id to a trimmed, lower-cased key looked up in a concurrent cache, and a miss is
 * computed and then cached. Pattern lists are reparsed only when the config hands back a different
 * list object, which also clears that side's cache. Answers are cached only once the config has
 * been read successfully, so results given before it loads are computed again later.
 */
package com.example.villagerecruits.util;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class StorageBlocks {
    private StorageBlocks() {
    }

    /**
     * Maps a normalised id to its storage answer; it is cleared whenever the storage patterns are
     * reparsed or reset runs.
     */
    private static final Map<String, Boolean> CACHE = new ConcurrentHashMap<>();

    /**
     * The config list object that was last parsed, compared by identity to detect a config change.
     */
    private static volatile List<? extends String> patternSource;
    private static volatile List<String> patterns = List.of();

    /**
     * Set by each patterns() call; while it is false, storage answers are returned but not cached.
     */
    private static volatile boolean configReadable;

    public static boolean isStorage(BlockState state) {
        if (state == null) {
            return false;
        }
        Block block = state.m_60734_();
        // These classes and their subclasses are storage without any id, exclusion or config
        // check.
        if (block instanceof ChestBlock || block instanceof BarrelBlock) {
            return true;
        }
        // A block with no registry key is storage only if the class test above caught it.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return id != null && isStorageId(id.toString());
    }

    public static boolean isStorageId(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        // Normalising first lets " Minecraft:Chest " and "minecraft:chest" share one cache entry.
        String key = id.trim().toLowerCase(Locale.ROOT);
        Boolean cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        boolean answer = compute(key);
        // configReadable holds the value left by the most recent patterns() call; ids settled
        // before compute reaches patterns() use that earlier value, so they stay uncached until
        // some call has read the config.
        if (configReadable) {
            CACHE.put(key, answer);
        }
        return answer;
    }

    private static boolean compute(String id) {
        // Any id containing "ender", such as minecraft:ender_chest, is rejected before the fixed
        // ids and the patterns, so no config entry can make it storage.
        if (id.contains("ender")) {
            return false;
        }
        if ("minecraft:chest".equals(id) || "minecraft:trapped_chest".equals(id) || "minecraft:barrel".equals(id)) {
            return true;
        }
        for (String p : patterns()) {
            if (matches(id, p)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String id, String pattern) {
        if (pattern.isEmpty()) {
            return false;
        }
        // A trailing * makes this a prefix match, so "mymod:crate_*" matches "mymod:crate_oak" and
        // a lone "*" matches every id; without it the id must be equal to the pattern.
        if (pattern.endsWith("*")) {
            return id.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return id.equals(pattern);
    }

    private static List<String> patterns() {
        List<? extends String> raw;
        try {
            // Any throwable from the config read is caught, which leaves the pattern list empty
            // and switches caching off.
            raw = VRConfig.COMMON.STORAGE_BLOCKS_EXTRA.get();
            configReadable = true;
        } catch (Throwable ignored) {
            configReadable = false;
            return List.of();
        }
        // This is an identity check: the parsed list is reused while the config returns the same
        // object, and a new object, even with equal contents, causes a reparse.
        if (raw == patternSource) {
            return patterns;
        }
        List<String> parsed = new ArrayList<>(raw.size());
        for (String s : raw) {
            if (s == null || s.isBlank()) {
                continue;
            }
            String e = s.trim().toLowerCase(Locale.ROOT);
            parsed.add(e);
        }
        patternSource = raw;
        patterns = parsed;
        // Cached answers came from the old patterns, so they are dropped together with them.
        CACHE.clear();
        return parsed;
    }

    /**
     * The readable flags are left unchanged here; the next patterns() or denyPatterns() call sets
     * them again.
     */
    public static void reset() {
        CACHE.clear();
        patternSource = null;
        patterns = List.of();
        DENY_CACHE.clear();
        denyPatternSource = null;
        denyPatterns = List.of();
    }

    public static boolean isDeniedContainer(BlockState state) {
        if (state == null) {
            return false;
        }
        Block block = state.m_60734_();
        // These block classes are always denied, without any id or config check.
        if (block instanceof HopperBlock
                || block instanceof DispenserBlock
                || block instanceof AbstractFurnaceBlock
                || block instanceof BrewingStandBlock
                || block instanceof ChiseledBookShelfBlock
                || block instanceof LecternBlock
                || block instanceof JukeboxBlock) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        if (id == null) {
            return false;
        }
        return isDeniedContainerId(id.toString());
    }

    public static boolean isDeniedContainerId(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        String key = id.trim().toLowerCase(Locale.ROOT);
        Boolean cached = DENY_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // The denied side has no fixed ids or exclusions, so only the configured patterns decide,
        // with the same prefix rule as storage.
        boolean answer = false;
        for (String p : denyPatterns()) {
            if (matches(key, p)) { answer = true; break; }
        }
        if (denyConfigReadable) {
            DENY_CACHE.put(key, answer);
        }
        return answer;
    }

    /**
     * Deny-side counterparts of CACHE, patternSource, patterns and configReadable, refreshed and
     * cleared in the same way.
     */
    private static final Map<String, Boolean> DENY_CACHE = new ConcurrentHashMap<>();
    private static volatile List<? extends String> denyPatternSource;
    private static volatile List<String> denyPatterns = List.of();
    private static volatile boolean denyConfigReadable;

    private static List<String> denyPatterns() {
        List<? extends String> raw;
        try {
            raw = VRConfig.COMMON.STORAGE_DENIED_CONTAINERS.get();
            denyConfigReadable = true;
        } catch (Throwable ignored) {
            denyConfigReadable = false;
            return List.of();
        }
        if (raw == denyPatternSource) {
            return denyPatterns;
        }
        List<String> parsed = new ArrayList<>(raw.size());
        for (String s : raw) {
            if (s == null || s.isBlank()) {
                continue;
            }
            parsed.add(s.trim().toLowerCase(Locale.ROOT));
        }
        denyPatternSource = raw;
        denyPatterns = parsed;
        DENY_CACHE.clear();
        return parsed;
    }
}
