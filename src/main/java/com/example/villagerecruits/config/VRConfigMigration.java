package com.example.villagerecruits.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Migrazione una tantum dal config unico {@code village_recruits-common.toml} ai cinque file
 * per tema ({@code config/village_recruits/*.toml}), piu' una serie di correzioni una tantum
 * dei default gia' scritti nei nuovi file.
 *
 * Match per percorso {@code capitolo.opzione}: ogni opzione dello spec nuovo viene cercata nel
 * vecchio file sotto lo stesso percorso, con le eccezioni di {@link #FROM_FEATURES} e
 * {@link #PARTLY_FROM_FEATURES}.
 *
 * Dopo la migrazione il vecchio file viene rinominato in {@code .migrated}, quindi al
 * prossimo avvio non c'e' piu' nulla da importare.
 */
public final class VRConfigMigration {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String OLD_FILE = "village_recruits-common.toml";

    /**
     * Sezioni nuove le cui opzioni nel vecchio config stavano tutte sotto {@code [features]}:
     * si cercano solo li'.
     */
    private static final Set<String> FROM_FEATURES =
            Set.of("elites", "rewards", "spawnprotect", "travel");

    /**
     * Sezioni che vivono in parte nel vecchio {@code [features]} e in parte fuori: si cerca
     * prima sotto lo stesso percorso e, se manca, sotto {@code [features]}.
     */
    private static final Set<String> PARTLY_FROM_FEATURES =
            Set.of("combat", "diplomacy", "claims");

    private static boolean done = false;

    private VRConfigMigration() {}

    /** Esegue tutte le migrazioni; le chiamate successive non fanno nulla. */
    public static void runOnce() {
        if (done) return;
        // The flag is set before any work, so a failure further down is not retried until the next
        // game start.
        done = true;
        // All steps share one try block. If migrate throws, for example because the old file
        // cannot be parsed, none of the later steps run on this start, and since they write no
        // marker they run on the next start.
        try {
            // The import runs before the corrections, so the corrections also see values just
            // imported from the old file. An imported tanks.ammoCap of 128 is still turned into 0.
            migrate(FMLPaths.CONFIGDIR.get());
            relocateDrifted(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            retireUncoverDefault(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            enableCommanderRangedDefault(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            widenMerchantSlots(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            ammoCapToCrates(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            // This step must stay before seniorityTwoAndAHalfDays. On a file still holding 72000,
            // both markers are absent, so the value becomes 24000 here and then 60000 there in the
            // same start.
            shortenMachinistSeniority(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            splitFirearmDenyList(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            raiseMasteryDurabilityBonus(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            raiseTankStepHeight(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            disableFishery(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            disableRepairman(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
            // This step changes any 24000 it finds, whether it came from shortenMachinistSeniority
            // just above or was set by hand before this marker existed.
            seniorityTwoAndAHalfDays(FMLPaths.CONFIGDIR.get().resolve("village_recruits"));
        } catch (Throwable t) {
            // Mai crashare per un file di configurazione: meglio giocare col default.
            LOGGER.error("[village_recruits] Migrazione config fallita, si prosegue con i default", t);
        }
    }

    /**
     * Il vecchio default di denyPatterns. Se il file lo contiene ancora identico, lo si divide:
     * il minigun resta in denyPatterns, il resto passa a tier2Patterns. Un elenco toccato a
     * mano non si modifica.
     */
    private static final List<String> OLD_FIREARM_DENY =
            List.of("minigun", "gatling", "m134", "m249", "rpk",
                    "evolys", "m107", "m95", "machine_gun", "lmg", "hmg");

    static boolean splitFirearmDenyList(Path dir) {
        Path file = dir.resolve("economy.toml");
        try {
            // Nessun marker: il vecchio default si riconosce dal contenuto, e dopo la divisione
            // non combacia piu'.
            if (!Files.exists(file)) return false;
            // This step has no marker. It is idempotent only because after the split denyPatterns
            // holds just "minigun", which no longer equals OLD_FIREARM_DENY.
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> deny = List.of("firearms", "denyPatterns");
                Object v = cfg.get(deny);
                if (!(v instanceof List<?> cur)) return false;
                List<String> now = new ArrayList<>();
                // Null entries are dropped and the rest are trimmed and lowercased, so " Minigun"
                // still matches. List.equals also compares order and length, so a reordered list
                // is left alone.
                for (Object o : cur) if (o != null) now.add(String.valueOf(o).trim().toLowerCase());
                if (!now.equals(OLD_FIREARM_DENY)) return false;
                cfg.set(deny, List.of("minigun"));
                List<String> rest = new ArrayList<>(OLD_FIREARM_DENY);
                // This leaves the ten remaining entries, from "gatling" to "hmg", in their
                // original order.
                rest.remove("minigun");
                // Any value already stored in tier2Patterns is replaced with these ten entries.
                cfg.set(List.of("firearms", "tier2Patterns"), rest);
                cfg.save();
                changed = true;
            }
            if (changed)
                LOGGER.info("[village_recruits] denyPatterns delle armi diviso: il minigun resta "
                        + "vietato, le armi pesanti passano al 2o livello di Precision Firearms.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile dividere denyPatterns", e);
            return false;
        }
    }

    /**
     * Spegne una volta sola structureUncoverEnabled se e' ancora acceso. Il marker impedisce
     * di ripeterlo, cosi' riaccenderlo a mano resta possibile.
     */
    private static final String UNCOVER_MARKER = ".structure-uncover-retired";

    static boolean retireUncoverDefault(Path dir) {
        Path marker = dir.resolve(UNCOVER_MARKER);
        Path file = dir.resolve("building.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                // Creating the marker when the file is missing means a building.toml written later
                // with its own default is never touched.
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("repair", "structureUncoverEnabled");
                Object v = cfg.get(path);
                // Only a real Boolean true matches. A missing key or a non-boolean value is left
                // as is, but the marker is still written below.
                if (Boolean.TRUE.equals(v)) {
                    cfg.set(path, Boolean.FALSE);
                    cfg.save();
                    changed = true;
                }
            }
            // The marker is written only after a successful save. If loading or saving throws, no
            // marker exists and the step is retried on the next start.
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] structureUncoverEnabled disattivato una tantum: e' "
                        + "sperimentale e rimuove blocchi. Riaccendilo a mano se lo vuoi.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile ritirare structureUncoverEnabled", e);
            return false;
        }
    }

    /**
     * Accorcia il tirocinio del macchinista da tre giorni a uno. Si tocca solo il vecchio
     * default: un valore modificato a mano resta. Una volta sola, grazie al marker.
     */
    private static final String SENIORITY_MARKER = ".machinist-seniority-shortened";
    /**
     * 72000 ticks is three game days, at 24000 ticks per day.
     */
    private static final int OLD_SENIORITY = 72_000;
    private static final int NEW_SENIORITY = 24_000;

    static boolean shortenMachinistSeniority(Path dir) {
        Path marker = dir.resolve(SENIORITY_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("tanks", "factorySeniorServiceTicks");
                Object v = cfg.get(path);
                // Only a value equal to the old default is rewritten. Any other value is treated
                // as set by hand and kept, but the marker still stops later checks.
                if (v instanceof Number n && n.intValue() == OLD_SENIORITY) {
                    cfg.set(path, NEW_SENIORITY);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] factorySeniorServiceTicks " + OLD_SENIORITY + " -> "
                        + NEW_SENIORITY + ": tre giorni di "
                        + "tirocinio erano indistinguibili da una funzione rotta.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile accorciare il tirocinio", e);
            return false;
        }
    }

    /**
     * Porta tanks.ammoCap dal vecchio default 128 a 0 (nessun tetto): il limite ora lo danno
     * le casse della fabbrica. Un valore modificato a mano non si tocca.
     */
    private static final String AMMOCAP_MARKER = ".tank-ammocap-to-crates";
    private static final int OLD_AMMO_CAP = 128;

    static boolean ammoCapToCrates(Path dir) {
        Path marker = dir.resolve(AMMOCAP_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("tanks", "ammoCap");
                Object v = cfg.get(path);
                if (v instanceof Number n && n.intValue() == OLD_AMMO_CAP) {
                    cfg.set(path, 0);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] tanks.ammoCap " + OLD_AMMO_CAP + " -> 0: il tetto delle munizioni ora "
                        + "sono le casse della fabbrica, che si possono ampliare.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile cedere ammoCap alle casse", e);
            return false;
        }
    }

    /**
     * Allarga merchantTradeSlots da 14 a 16 per fare posto alla polvere da sparo. Si cambia
     * solo il vecchio default: un valore toccato a mano resta.
     */
    private static final String SLOTS_MARKER = ".merchant-slots-widened";
    private static final int OLD_TRADE_SLOTS = 14;
    private static final int NEW_TRADE_SLOTS = 16;

    static boolean widenMerchantSlots(Path dir) {
        Path marker = dir.resolve(SLOTS_MARKER);
        Path file = dir.resolve("economy.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("merchant", "merchantTradeSlots");
                Object v = cfg.get(path);
                if (v instanceof Number n && n.intValue() == OLD_TRADE_SLOTS) {
                    cfg.set(path, NEW_TRADE_SLOTS);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] merchantTradeSlots " + OLD_TRADE_SLOTS + " -> "
                        + NEW_TRADE_SLOTS + ": la polvere da sparo e' "
                        + "la quindicesima merce e a 14 il mercante si sdoppiava.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile allargare merchantTradeSlots", e);
            return false;
        }
    }

    /**
     * Accende una volta sola squads.commanderRanged se nel file e' false. Una volta sola,
     * come ogni marker di questa classe.
     */
    private static final String RANGED_MARKER = ".commander-ranged-default";

    static boolean enableCommanderRangedDefault(Path dir) {
        Path marker = dir.resolve(RANGED_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("squads", "commanderRanged");
                // A missing key returns null and is not changed. Only an explicit false is
                // flipped.
                if (Boolean.FALSE.equals(cfg.get(path))) {
                    cfg.set(path, Boolean.TRUE);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] commanderRanged attivato una tantum: il default nel "
                        + "codice era false mentre il suo stesso commento diceva true.");
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile attivare commanderRanged", e);
            return false;
        }
    }

    /**
     * Alza masteryDurabilityBonus dal vecchio default 0.25 a 2.0. Si cambia solo il default
     * intatto.
     */
    private static final String MASTERY_MARKER = ".mastery-durability-raised";
    private static final double OLD_MASTERY_BONUS = 0.25D;
    private static final double NEW_MASTERY_BONUS = 2.0D;

    static boolean raiseMasteryDurabilityBonus(Path dir) {
        Path marker = dir.resolve(MASTERY_MARKER);
        Path file = dir.resolve("economy.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("firearms", "masteryDurabilityBonus");
                Object v = cfg.get(path);
                // A tolerance is used instead of ==, so 0.25 read back from TOML still matches. An
                // integer-typed value is also compared as a double.
                if (v instanceof Number n && Math.abs(n.doubleValue() - OLD_MASTERY_BONUS) < 1e-6) {
                    cfg.set(path, NEW_MASTERY_BONUS);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] masteryDurabilityBonus portato da {} a {}: il tetto "
                        + "masteryDurabilityCap (800) e' una chiave nuova e sarebbe arrivato "
                        + "da solo, senza la spinta per avvicinarlo.", OLD_MASTERY_BONUS, NEW_MASTERY_BONUS);
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile alzare masteryDurabilityBonus", e);
            return false;
        }
    }

    /**
     * Alza tanks.stepHeight da 1 a 2 blocchi, cosi' il carro supera i gradini di due blocchi.
     * Solo sul default intatto.
     */
    private static final String TANK_STEP_MARKER = ".tank-step-raised";
    private static final double OLD_TANK_STEP = 1.0D;
    private static final double NEW_TANK_STEP = 2.0D;

    static boolean raiseTankStepHeight(Path dir) {
        Path marker = dir.resolve(TANK_STEP_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("tanks", "stepHeight");
                Object v = cfg.get(path);
                // An integer stepHeight = 1 in the file is a Number whose doubleValue is 1.0, so
                // it matches as well.
                if (v instanceof Number n && Math.abs(n.doubleValue() - OLD_TANK_STEP) < 1e-6) {
                    cfg.set(path, NEW_TANK_STEP);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] tanks.stepHeight portato da {} a {}: un carro che si "
                        + "ferma a ogni gradino di due blocchi non arriva mai allo scontro.",
                        OLD_TANK_STEP, NEW_TANK_STEP);
            return changed;
        } catch (Exception e) {
            LOGGER.warn("[village_recruits] Impossibile alzare tanks.stepHeight", e);
            return false;
        }
    }

    /**
     * Sospende il pontile: materials.fisheryPerVillage passa da 1 a 0, una volta sola. Si
     * riaccende rimettendo fisheryPerVillage a 1. Default intatto soltanto.
     */
    private static final String FISHERY_OFF_MARKER = ".fishery-disabled";

    static boolean disableFishery(Path dir) {
        Path marker = dir.resolve(FISHERY_OFF_MARKER);
        Path file = dir.resolve("economy.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("materials", "fisheryPerVillage");
                Object v = cfg.get(path);
                // Only the value 1 is turned off. 0 or a value such as 3 set by hand stays.
                if (v instanceof Number n && n.intValue() == 1) {
                    cfg.set(path, 0);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] materials.fisheryPerVillage messo a 0: il pontile e' "
                        + "sospeso. Rimettilo a 1 per riattivarlo - la modifica non verra' rifatta.");
            return changed;
        } catch (Exception e) {
            LOGGER.error("[village_recruits] disableFishery fallita", e);
            return false;
        }
    }

    /**
     * Sospende il riparatore (repair.repairBuilderEnabled) UNA volta sola: riaccenderlo si fa
     * a mano rimettendo repairBuilderEnabled=true, e la modifica non si ripete piu'. Scrive
     * solo se il valore e' ancora acceso.
     */
    private static final String REPAIRMAN_OFF_MARKER = ".repairman-disabled";

    static boolean disableRepairman(Path dir) {
        Path marker = dir.resolve(REPAIRMAN_OFF_MARKER);
        Path file = dir.resolve("building.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("repair", "repairBuilderEnabled");
                Object v = cfg.get(path);
                // The pattern requires an actual Boolean true. A missing key or a non-boolean
                // value is not touched.
                if (v instanceof Boolean b && b) {
                    cfg.set(path, false);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] repair.repairBuilderEnabled messo a false: il "
                        + "riparatore e' sospeso. Rimettilo a true per riattivarlo - la modifica non verra' rifatta.");
            return changed;
        } catch (Exception e) {
            LOGGER.error("[village_recruits] disableRepairman fallita", e);
            return false;
        }
    }

    /**
     * Porta il tirocinio da un giorno di gioco ({@value #SENIORITY_ONE_DAY} tick) a due giorni e
     * mezzo ({@value #SENIORITY_25_DAYS} tick). Si cambia solo il valore di un giorno, e il
     * marker impedisce di ripeterlo.
     */
    private static final String SENIORITY_25_MARKER = ".seniority-two-and-a-half";
    private static final int SENIORITY_ONE_DAY = 24_000;
    private static final int SENIORITY_25_DAYS = 60_000;

    static boolean seniorityTwoAndAHalfDays(Path dir) {
        Path marker = dir.resolve(SENIORITY_25_MARKER);
        Path file = dir.resolve("military.toml");
        try {
            if (Files.exists(marker)) return false;
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                Files.createFile(marker);
                // A missing file still gets the marker, so a military.toml created later with the
                // current defaults is never rewritten.
                return false;
            }
            boolean changed = false;
            try (CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().build()) {
                cfg.load();
                List<String> path = List.of("tanks", "factorySeniorServiceTicks");
                Object v = cfg.get(path);
                // 60000 is 2.5 × 24000, that is two and a half game days. The value 24000 is also
                // what shortenMachinistSeniority writes.
                if (v instanceof Number n && n.intValue() == SENIORITY_ONE_DAY) {
                    cfg.set(path, SENIORITY_25_DAYS);
                    cfg.save();
                    changed = true;
                }
            }
            Files.createDirectories(dir);
            Files.createFile(marker);
            if (changed)
                LOGGER.info("[village_recruits] tanks.factorySeniorServiceTicks portato da {} a {}: "
                        + "un macchinista diventa veterano in due giorni e mezzo di gioco.",
                        SENIORITY_ONE_DAY, SENIORITY_25_DAYS);
            return changed;
        } catch (Exception e) {
            LOGGER.error("[village_recruits] seniorityTwoAndAHalfDays fallita", e);
            return false;
        }
    }

    /**
     * Esegue la migrazione; ritorna il numero di impostazioni importate.
     */
    static int migrate(Path configDir) {
        Path oldFile = configDir.resolve(OLD_FILE);
        if (!Files.exists(oldFile)) return 0;

        LOGGER.info("[village_recruits] Trovato il vecchio config unico ({}), migrazione verso config/village_recruits/", OLD_FILE);

        // Si legge l'intero vecchio file in un colpo solo e lo si chiude subito.
        Config old;
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(oldFile).sync().build()) {
            cfg.load();
            // The values are copied into a detached Config so the file handle can be closed before
            // the new files are opened.
            old = Config.copy(cfg);
        }

        Path newDir = configDir.resolve("village_recruits");
        try {
            Files.createDirectories(newDir);
        } catch (Exception e) {
            // Failure is rethrown, which aborts the import and, through runOnce, every later step
            // on this start.
            throw new RuntimeException("impossibile creare " + newDir, e);
        }

        int moved = 0;
        moved += migrateSpec(VRConfig.ECONOMY_SPEC,  newDir.resolve("economy.toml"),  old);
        moved += migrateSpec(VRConfig.MILITARY_SPEC, newDir.resolve("military.toml"), old);
        moved += migrateSpec(VRConfig.POLITICS_SPEC, newDir.resolve("politics.toml"), old);
        moved += migrateSpec(VRConfig.BUILDING_SPEC, newDir.resolve("building.toml"), old);
        moved += migrateSpec(VRConfig.GENERAL_SPEC,  newDir.resolve("general.toml"),  old);

        // Si rinomina invece di cancellare: l'utente ritrova il file e puo' verificare la
        // migrazione, e al prossimo avvio non si ripete perche' il sorgente non ha piu' lo
        // stesso nome.
        Path backup = configDir.resolve(OLD_FILE + ".migrated");
        try {
            // REPLACE_EXISTING overwrites a .migrated file left by an earlier import.
            Files.move(oldFile, backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // With the old file still present, the next start imports it again and overwrites the
            // new files with the old values. The trailing exception is logged as the stack trace,
            // since SLF4J treats a final Throwable argument that way.
            LOGGER.warn("[village_recruits] Valori migrati ma non riesco a rinominare {} in {}: rinominalo a mano, altrimenti la migrazione riparte a ogni avvio",
                    oldFile, backup.getFileName(), e);
        }

        LOGGER.info("[village_recruits] Migrate {} impostazioni; il vecchio file resta come {}", moved, backup.getFileName());
        // The count includes every key found in the old file, even when its value equals the new
        // default.
        return moved;
    }

    // ---------------------------------------------------------------------------------
    //  Correzione per i mondi gia' migrati
    // ---------------------------------------------------------------------------------
    //
    // Alcune opzioni sono finite nella tabella [contracts] di politics.toml invece che nella
    // loro sezione. Qui si spostano nella sezione giusta e si cancellano da [contracts].

    /**
     * Opzioni che possono trovarsi in {@code [contracts]} e la sezione a cui appartengono.
     */
    private static final Map<String, String> DRIFTED = Map.of(
            "workerPresenceBonus", "economy",
            "cookFoodPerCycle", "economy",

            "autoSellWorldPriceScale", "merchant",

            "fisheryWaterRadius", "materials",
            "fisheryMinDepth", "materials",
            "fisheryMinWaterCells", "materials",
            "fisheryBoatsEnabled", "materials",

            "villageBiomeBlacklist", "expansion",
            "recruitBlockSpawnsTower", "expansion");

    /**
     * Every section used in DRIFTED must map to a file here. Step 2 removes every key that was
     * found, including any skipped by the null check below, so a section without a file would lose
     * its value.
     */
    private static String fileOf(String section) {
        return switch (section) {
            case "economy", "materials", "merchant" -> "economy.toml";
            case "expansion" -> "politics.toml";
            default -> null;
        };
    }

    /**
     * Sposta le opzioni rimaste in {@code [contracts]} alla loro sezione e le cancella dalla
     * vecchia tabella, cosi' al prossimo avvio non si ripete nulla.
     *
     * Ritorna il numero di opzioni spostate.
     */
    static int relocateDrifted(Path dir) {
        Path from = dir.resolve("politics.toml");
        if (!Files.exists(from)) return 0;

        int moved = 0;
        try {
            // 1. copiare. Si riapre il file di destinazione a ogni voce e lo si richiude:
            //    sono una manciata di impostazioni, una tantum.
            Map<String, Object> found = new LinkedHashMap<>();
            try (CommentedFileConfig src = CommentedFileConfig.builder(from).sync().build()) {
                src.load();
                for (String key : DRIFTED.keySet()) {
                    Object v = src.get(List.of("contracts", key));
                    if (v != null) found.put(key, v);
                }
            }
            // Nothing left in [contracts] means nothing is rewritten, so later starts cost only
            // one read.
            if (found.isEmpty()) return 0;

            for (var e : found.entrySet()) {
                String section = DRIFTED.get(e.getKey());
                String file = fileOf(section);
                // With the current DRIFTED map every section has a file, so this branch is never
                // taken.
                if (file == null) continue; // sezione senza file noto: non si copia

                Path target = dir.resolve(file);
                // Each target is opened, loaded and saved on its own. Two keys for economy.toml
                // therefore mean two load/save rounds on the same file.
                try (CommentedFileConfig out = CommentedFileConfig.builder(target).sync().build()) {
                    out.load();
                    out.set(List.of(section, e.getKey()), e.getValue());
                    out.save();
                }
                moved++;
            }

            // 2. cancellare da [contracts] tutte le opzioni trovate.
            try (CommentedFileConfig src = CommentedFileConfig.builder(from).sync().build()) {
                src.load();
                for (String key : found.keySet()) {
                    src.remove(List.of("contracts", key));
                }
                src.save();
            }
        } catch (Throwable t) {
            // Come per la migrazione dal vecchio file unico: mai crashare per un config.
            LOGGER.warn("[village_recruits] Non riesco a spostare le opzioni finite in [contracts]; "
                    + "quelle tarate a mano potrebbero tornare al default", t);
            // Copies already written stay in their target files even though 0 is returned.
            return 0;
        }

        LOGGER.info("[village_recruits] Spostate {} opzioni da [contracts] alla loro sezione", moved);
        return moved;
    }

    // ---------------------------------------------------------------------------------

    /** Riscrive nel file di destinazione ogni valore dello spec trovato nel vecchio config. */
    private static int migrateSpec(ForgeConfigSpec spec, Path target, UnmodifiableConfig oldValues) {
        int moved = 0;
        // Solo le chiavi presenti nello spec vengono copiate nel nuovo file.
        try (CommentedFileConfig out = CommentedFileConfig.builder(target).sync().build()) {
            out.load();
            // Only leaf paths of the spec are considered, so old keys with no counterpart in the
            // spec are never carried over.
            for (List<String> path : paths(spec.getValues(), new ArrayList<>())) {
                Object v = lookupOld(oldValues, path);
                if (v != null) {
                    out.set(path, v);
                    moved++;
                }
            }
            // The file is saved even when nothing was found, so a missing target is written with
            // only the values set here.
            out.save();
        }
        return moved;
    }

    /**
     * Tutti i percorsi foglia di uno spec, come lista-di-chiavi: il linguaggio comune tra lo spec
     * e l'UnmodifiableConfig del vecchio file.
     */
    private static List<List<String>> paths(UnmodifiableConfig cfg, List<String> prefix) {
        List<List<String>> out = new ArrayList<>();
        // Keys become path elements. For example {economy:{a, b}} yields [economy, a] and
        // [economy, b].
        for (var e : cfg.valueMap().entrySet()) {
            // Each entry gets its own copy of the prefix, so sibling paths do not share and append
            // to one list.
            List<String> here = new ArrayList<>(prefix);
            here.add(e.getKey());
            // Sections of the spec are nested configs and are descended into. Any other value is
            // treated as a leaf.
            if (e.getValue() instanceof UnmodifiableConfig sub) {
                out.addAll(paths(sub, here));
            } else {
                out.add(here);
            }
        }
        return out;
    }

    /**
     * Cerca nel vecchio config il valore per un percorso nuovo. Per le sezioni di
     * {@code FROM_FEATURES} si cerca solo sotto {@code [features]}; per quelle di
     * {@code PARTLY_FROM_FEATURES} prima sotto lo stesso percorso, poi sotto
     * {@code [features]}; per le altre solo sotto lo stesso percorso.
     */
    private static Object lookupOld(UnmodifiableConfig oldValues, List<String> newPath) {
        // I percorsi che non sono sezione.opzione si cercano tali e quali.
        if (newPath.size() != 2) return oldValues.get(newPath);

        String section = newPath.get(0);
        String key = newPath.get(1);

        // For example ["travel", "x"] reads only features.x. A travel.x in the old file is
        // ignored.
        if (FROM_FEATURES.contains(section)) {
            return oldValues.get(List.of("features", key));
        }
        if (PARTLY_FROM_FEATURES.contains(section)) {
            Object own = oldValues.get(newPath);
            // For example ["combat", "x"] reads combat.x first and falls back to features.x only
            // when combat.x is absent.
            return own != null ? own : oldValues.get(List.of("features", key));
        }
        return oldValues.get(newPath);
    }
}
