/*
 * Logs a spawn failure at error level only the first time a given label and position pair is seen,
 * holding the seen keys in a static set until reset clears it.
 */
package com.example.villagerecruits.util;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

public final class SpawnFailureLog {
    private SpawnFailureLog() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Set<String> REPORTED = new HashSet<>();

    public static void once(String what, BlockPos where, Throwable t) {
        // The key joins the label with a number derived from the position, or "?" when the
        // position is null, so every null-position failure of one label shares a single report.
        String key = what + "@" + (where == null ? "?" : where.m_123344_());
        if (!REPORTED.add(key)) return;
        LOGGER.error("[VillageRecruits] Failed to spawn {} at {} - it will keep retrying, and nothing else will report this again for this spot.", what, where, t);
    }

    public static void reset() { REPORTED.clear(); }
}
