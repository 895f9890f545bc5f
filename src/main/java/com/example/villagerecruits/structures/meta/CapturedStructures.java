package com.example.villagerecruits.structures.meta;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Structures captured in game and kept as structure files under
 * {@code config/village_recruits/structures/}: each {@code <name>.nbt} is available to the
 * builders as the key {@code captured:<name>}.
 */
public final class CapturedStructures {

    private CapturedStructures() {}

    /** Key prefix of captured structures. */
    public static final String PREFIX = "captured:";

    private static final Map<String, CompoundTag> BY_KEY = new ConcurrentHashMap<>();

    /** The saved template of a captured structure key, or {@code null}. */
    public static CompoundTag get(String key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Re-reads every captured structure file. */
    public static void load() {
        BY_KEY.clear();
        Path dir = FMLPaths.CONFIGDIR.get().resolve("village_recruits").resolve("structures");
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.nbt")) {
            for (Path f : files) {
                String name = f.getFileName().toString();
                try {
                    BY_KEY.put(PREFIX + name.substring(0, name.length() - 4), NbtIo.m_128937_(f.toFile()));
                } catch (IOException e) {
                    System.out.println("[Village Recruits] unreadable captured structure " + f + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.out.println("[Village Recruits] cannot list " + dir + ": " + e.getMessage());
        }
    }
}
