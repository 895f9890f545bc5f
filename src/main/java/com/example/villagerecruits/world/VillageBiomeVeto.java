package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

/**
 * Shared veto: is a position inside a biome that Village Recruits should never settle in?
 *
 * <p>It reads the runtime biome registry of the live level, so biomes from any content-adding mod
 * are matched without a compile-time dependency. The banned biomes come from the
 * {@code VILLAGE_BIOME_BLACKLIST} config entry.
 *
 * <p>Each bare (colon-less) entry is a substring matched against the biome's {@code namespace:path}
 * id, so one entry can match a whole family. {@code namespace:path} entries match exactly, and
 * {@code namespace:*} matches a whole namespace.
 *
 * <p>Fails open: a null level/position or a registry error never throws, it simply does not veto.
 */
public final class VillageBiomeVeto {

    private VillageBiomeVeto() {
    }

    /** @return true if {@code pos} sits in a blacklisted biome and village growth must be refused. */
    public static boolean isVetoed(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        try {
            // An empty or missing blacklist never vetoes.
            List<? extends String> blacklist = VRConfig.COMMON.VILLAGE_BIOME_BLACKLIST.get();
            if (blacklist == null || blacklist.isEmpty()) {
                return false;
            }

            Holder<Biome> biome = level.m_204166_(pos);
            ResourceLocation id = level.m_9598_()
                    .m_175515_(Registries.f_256952_)
                    .m_7981_(biome.m_203334_());
            if (id == null) {
                return false;
            }
            // The id and every entry are lowercased with Locale.ROOT, so matching ignores case
            // regardless of the server locale.
            String key = id.toString().toLowerCase(Locale.ROOT);

            for (Object o : blacklist) {
                // Entries that are not strings are ignored, and blank entries are skipped before
                // trimming.
                if (o instanceof String) {
                    String entry = (String) o;
                    if (!entry.isBlank() && matches(key, entry.trim().toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean matches(String biomeId, String entry) {
        if (entry.endsWith(":*")) {
            // Keeps the colon in the prefix. Example: "minecraft:*" becomes "minecraft:", which
            // will not match a namespace that merely starts with "minecraft".
            return biomeId.startsWith(entry.substring(0, entry.length() - 1));
        }
        if (entry.contains(":")) {
            return biomeId.equals(entry);
        }
        // Substring match. Example: "desert" matches "minecraft:desert" and any other id
        // containing it.
        return biomeId.contains(entry);
    }
}
