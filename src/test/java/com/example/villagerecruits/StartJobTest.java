/*
 * Covers two start-up paths: the data shipped with the mod, read into the special-faction registry
 * and the road block tags once the host is up, and the legacy one-file config, which a private
 * static migration splits into five per-topic files. The first test only reads the shared host's
 * state; the second writes under a JUnit temporary directory and reaches the migration by
 * reflection.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.config.VRConfigMigration;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.example.villagerecruits.structures.RoadNaturalTag;
import com.example.villagerecruits.structures.RoadProtectedTag;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the data shipped under data/ loaded by the reload listeners, and the old config split. */
class StartJobTest {

    @Test
    void startLoadsTheShippedDatapack() {
        // Called only for its side effect of starting the shared host, so the lookups below see
        // data that has already been loaded.
        Host.get();
        // special_factions/bandits.json through DatapackFactionLoader.
        SpecialFactionType bandits = SpecialFactionManager.typeOf(new VillageFaction("bandits"));
        // A faction whose id matches a shipped special-faction file resolves to a type carrying
        // that file's values.
        assertNotNull(bandits);
        assertEquals("Bandits", bandits.name());
        // Compared with a 1e-9 tolerance because the scale is a double.
        assertEquals(0.75, bandits.costScale(), 1e-9);
        // An id with no matching file gives null rather than a default type.
        assertNull(SpecialFactionManager.typeOf(new VillageFaction("some_village")));
        // tags/blocks/road_*.json, with a "#tag" entry resolved and an entry of the mod's own block.
        assertTrue(RoadProtectedTag.isProtected(Blocks.f_50087_));
        assertTrue(RoadProtectedTag.isProtected(ModBlocks.TOWER_SPAWNER.get()));
        // The same block is checked against both tags: it must not be protected, yet it counts as
        // natural, so the two tags stay separate.
        assertFalse(RoadProtectedTag.isProtected(Blocks.f_50440_));
        assertTrue(RoadNaturalTag.isNatural(Blocks.f_50440_));
    }

    @Test
    void anOldSingleConfigIsSplitIntoTheFiveFilesAndRenamed(@TempDir Path dir) throws Exception {
        Path old = dir.resolve("village_recruits-common.toml");
        Files.writeString(old, """
                [economy]
                villagerIncome = 7
                [update]
                checkIntervalHours = 48
                [features]
                loginEvacuationEnabled = false
                rangedKeepDistance = 12.5
                [combat]
                rangedKeepDistanceEnabled = false
                """);
        // The migration is private, so it is looked up by name and opened with setAccessible; it
        // is static, hence the null receiver below.
        Method migrate = VRConfigMigration.class.getDeclaredMethod("migrate", Path.class);
        migrate.setAccessible(true);
        // The boxed return value is the number of files written, five for this input.
        assertEquals(5, migrate.invoke(null, dir));

        Path vr = dir.resolve("village_recruits");
        assertTrue(Files.readString(vr.resolve("economy.toml")).contains("villagerIncome = 7"));
        String general = Files.readString(vr.resolve("general.toml"));
        assertTrue(general.contains("checkIntervalHours = 48"));
        // [travel] options were under [features] in the old file.
        assertTrue(general.contains("loginEvacuationEnabled = false"));
        // [combat] takes its own section first and falls back to [features].
        String military = Files.readString(vr.resolve("military.toml"));
        assertTrue(military.contains("rangedKeepDistanceEnabled = false"));
        // The old file has rangedKeepDistance only under [features], so finding it here shows the
        // fallback.
        assertTrue(military.contains("rangedKeepDistance = 12.5"));

        assertFalse(Files.exists(old));
        // The old file is renamed with a .migrated suffix rather than deleted, which is why a
        // second run finds nothing to import.
        assertTrue(Files.exists(dir.resolve("village_recruits-common.toml.migrated")));
        // Nothing left to import on the next start.
        assertEquals(0, migrate.invoke(null, dir));
    }
}
