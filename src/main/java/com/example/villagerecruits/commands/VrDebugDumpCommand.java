/*
 * Implements an op-gated command that writes a new folder of six plain-text reports covering the
 * server summary, factions, research, equipment doctrine, merchant auto-sell and key config
 * values. dump creates the folder, then builds each report in memory and writes it in a fixed
 * numbered order. The first IOException stops the sequence and is reported, leaving any files
 * already written in place. The faction-based reports walk VillageFactionManager.getAllFactions()
 * and skip entries that are null or lack an id. Each one reads its values through the faction,
 * tech, armory, material and merchant helpers.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantGlobalTrade;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * {@code /vrdebug} — writes a report on Village Recruits' state to a folder under the game
 * directory's {@code vr-debug/} directory (timestamped so repeated runs don't overwrite each other).
 *
 * <p>A one-shot snapshot for inspection; it only reads game state. Op-only.
 */
public final class VrDebugDumpCommand {
    private VrDebugDumpCommand() {}

    /**
     * Fields run from year down to second and are zero-padded, so folder names sort
     * chronologically as plain text.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    public static void register(RegisterCommandsEvent event) {
        // The requires check is placed on the root, so every use of vrdebug is gated.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("vrdebug")
                .requires(src -> src.m_6761_(2))
                .executes(VrDebugDumpCommand::dump);
        event.getDispatcher().register(root);
    }

    private static int dump(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // The clock is read here and again in summary, so the generated line can differ slightly
        // from the folder name.
        Path dir = FMLPaths.GAMEDIR.get().resolve("vr-debug").resolve(LocalDateTime.now().format(STAMP));
        try {
            // createDirectories also creates vr-debug on first use and does not fail when the
            // folder already exists.
            Files.createDirectories(dir);
            // Each report string is fully built before its write. Only IOException is caught here,
            // so an exception from a builder leaves this method without the failure message.
            write(dir.resolve("00-summary.txt"), summary(level));
            write(dir.resolve("01-factions.txt"), factions(level));
            write(dir.resolve("02-technology.txt"), technology(level));
            write(dir.resolve("03-armory.txt"), armory());
            write(dir.resolve("04-merchant.txt"), merchant(level));
            write(dir.resolve("05-config.txt"), config());
        } catch (IOException e) {
            src.m_81352_(Component.m_237113_("Debug dump failed: " + e.getMessage()));
            return 0;
        }
        // The success message is sent only after all six files were written.
        src.m_288197_(() -> Component.m_237113_("Debug dump written to " + dir).m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    private static void write(Path file, String content) throws IOException {
        // With no open options, writeString creates or truncates the file. UTF-8 keeps the
        // non-ASCII dash in the summary header consistent across platforms.
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    private static String summary(ServerLevel level) {
        StringBuilder sb = new StringBuilder();
        sb.append("Village Recruits — debug dump\n");
        sb.append("generated: ").append(LocalDateTime.now()).append('\n');
        // Both times are raw tick counts from the level the command was run in, not converted to
        // clock time.
        sb.append("game time: ").append(level.m_46467_()).append('\n');
        sb.append("day time:  ").append(level.m_46468_()).append('\n');
        sb.append("dimension: ").append(level.m_46472_().m_135782_()).append('\n');
        // The player count comes from the whole server, while dimension and times come from the
        // source's level.
        sb.append("players online: ").append(level.m_7654_().m_6846_().m_11309_()).append('\n');
        sb.append("factions known: ").append(VillageFactionManager.getAllFactions().size()).append('\n');
        sb.append("\n--- loaded mods ---\n");
        // Lists each loaded mod's id and version, one per line.
        ModList.get().getMods().forEach(m -> sb.append("  ").append(m.getModId()).append(' ')
                .append(m.getVersion()).append('\n'));
        return sb.toString();
    }

    private static String factions(ServerLevel level) {
        StringBuilder sb = new StringBuilder("FACTIONS\n========\n");
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            // Skipping id-less entries keeps every report keyed by a printable id.
            if (f == null || f.id == null) continue;
            boolean ai = VillageFactionManager.isAiVillageFaction(f.id);
            // The AI and PLAYER tags are checked independently, so a faction can show both or
            // neither.
            sb.append('\n').append(f.id)
                    .append(ai ? "  [AI]" : "")
                    .append(PlayerBuildConsent.isPlayerFaction(f.id) ? "  [PLAYER]" : "")
                    .append('\n');
            sb.append("  center: ").append(f.center).append('\n');
            // A null additionalCenters list is reported as 0. Other collections such as recruits
            // and oreCounts are read without a null check.
            sb.append("  extra centers: ").append(f.additionalCenters == null ? 0 : f.additionalCenters.size()).append('\n');
            sb.append("  recruits: ").append(f.recruits.size()).append("   workers: ").append(f.workers).append('\n');
            sb.append("  points: economy=").append(f.economyPoints)
                    .append(" expansion=").append(f.expansionPoints).append(" construction=").append(f.constructionPoints).append('\n');
            sb.append("  best equipment tier: ").append(VillageEquipmentTiers.bestTierFor(f)).append('\n');
            // The cap is computed once per faction and printed in the header. Each family line
            // then shows spendable before raw.
            sb.append("  materials (spendable / raw / cap ").append(VillageMaterialStock.capFor(level, f)).append("):\n");
            for (ResourceFamily fam : ResourceFamily.values()) {
                sb.append("    ").append(fam.name()).append(": ")
                        .append(VillageMaterialStock.spendable(f, fam)).append(" / ")
                        .append(VillageMaterialStock.get(f, fam)).append('\n');
            }
            sb.append("  oreCounts:\n");
            // The (none) marker replaces the list. The loop after it then has no entries to print.
            if (f.oreCounts.isEmpty()) sb.append("    (none)\n");
            for (Map.Entry<String, Integer> e : f.oreCounts.entrySet()) {
                sb.append("    ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
            sb.append("  ledger villagers: ").append(TechManager.countLedgerVillagers(f)).append('\n');
        }
        return sb.toString();
    }

    private static String technology(ServerLevel level) {
        StringBuilder sb = new StringBuilder("TECHNOLOGY\n==========\n");
        // Printed once for all factions before the per-faction sections.
        sb.append("tree enabled: ").append(TechAccess.treeEnabled()).append("\n");
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            sb.append('\n').append(f.id).append('\n');
            boolean any = false;
            for (Technology t : Technology.ALL) {
                int lvl = TechState.level(f, t);
                // Technologies at level 0 or below are omitted, so only researched ones appear.
                if (lvl <= 0) continue;
                any = true;
                // The owner-off and banned flags are independent. A researched tech can therefore
                // be listed with a level yet marked INERT when isActive is false.
                sb.append("  ").append(t.key).append(" = ").append(lvl)
                        .append(TechState.isDisabledByOwner(f, t) ? "  [owner OFF]" : "")
                        .append(TechAccess.isDisabledByAdmin(t) ? "  [banned]" : "")
                        .append(TechAccess.isActive(f, t) ? "  (active)" : "  (INERT)")
                        .append('\n');
            }
            if (!any) sb.append("  (nothing researched)\n");
            sb.append("  slots: ").append(TechManager.researchSlots(f))
                    .append("  rate=").append(TechManager.researchRate(f)).append('\n');
            boolean anyJob = false;
            // Exactly slots 0 and 1 are probed, whatever researchSlots printed above. Empty slots
            // return null and are skipped.
            for (int slot = 0; slot < 2; slot++) {
                Technology running = TechState.researching(f, slot);
                if (running == null) continue;
                anyJob = true;
                sb.append("  research[").append(slot).append("]: ").append(running.key)
                        .append(' ').append(TechState.progress(f, slot)).append('/')
                        .append(TechState.required(f, slot))
                        .append("  eta_ticks=").append(TechManager.ticksRemaining(f, slot)).append('\n');
            }
            if (!anyJob) sb.append("  research: idle\n");
        }
        return sb.toString();
    }

    private static String armory() {
        StringBuilder sb = new StringBuilder("ARMORY (equipment doctrine)\n===========================\n");
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            // A faction with neither loadouts nor gear gets no section at all, not even its id.
            if (f.loadouts.isEmpty() && f.gear.isEmpty()) continue;
            sb.append('\n').append(f.id).append('\n');
            // Ranks are listed in byPriority order.
            for (TroopClass rank : TroopClass.byPriority()) {
                Loadout lo = ArmoryAccess.loadoutFor(f, rank);
                // Loadouts still untouched are omitted. Gear sets for the same rank are listed
                // regardless.
                if (!lo.isUntouched()) {
                    sb.append("  ").append(rank.display)
                            .append(": weapon=").append(lo.weapon)
                            .append(" armorCap=").append(lo.armorTierCap == -1 ? "AUTO" : (Object) Integer.valueOf(lo.armorTierCap))
                            .append(" shield=").append(lo.shield)
                            .append(" enchants=").append(lo.enchants)
                            .append('\n');
                }
                for (TroopKind kind : TroopKind.values()) {
                    // Gear is probed for tiers 1 through 3 for every rank and kind pair, and empty
                    // sets are skipped.
                    for (int tier = 1; tier <= 3; tier++) {
                        GearSet set = ArmoryAccess.gearFor(f, new GearKey(rank, kind, tier));
                        if (set.isEmpty()) continue;
                        sb.append("  ").append(rank.display).append(" / ").append(kind.display)
                                .append(" / T").append(tier).append('\n');
                        appendIds(sb, "main", set.main);
                        appendIds(sb, "sidearm", set.sidearm);
                        appendIds(sb, "offhand", set.offhand);
                        // Armor sets are numbered from 1 in list order, each printed as head,
                        // chest, legs and feet.
                        for (int k = 0; k < set.armor.size(); k++) {
                            ArmorKit kit = set.armor.get(k);
                            sb.append("      armor set ").append(k + 1).append(": ")
                                    .append(kit.head).append(" | ").append(kit.chest).append(" | ")
                                    .append(kit.legs).append(" | ").append(kit.feet).append('\n');
                        }
                    }
                }
            }
        }
        // The header contains no blank line, and each faction block starts with a newline after a
        // newline-terminated line. A blank line therefore exists only if at least one faction
        // section was appended. A faction whose ranks all printed nothing still counts and
        // suppresses the marker.
        if (sb.indexOf("\n\n") < 0) sb.append("\n(no faction has set any doctrine)\n");
        return sb.toString();
    }

    private static void appendIds(StringBuilder sb, String label, List<String> ids) {
        // Empty lists print no line, so slots without items vanish from the report.
        if (ids.isEmpty()) return;
        sb.append("      ").append(label).append(": ").append(String.join(", ", ids)).append('\n');
    }

    private static String merchant(ServerLevel level) {
        StringBuilder sb = new StringBuilder("MERCHANT / AUTO-SELL\n====================\n");
        sb.append("autoSell enabled: ").append(VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get()).append('\n');
        sb.append("maxUnitsPerPass: ").append(VRConfig.COMMON.MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS.get()).append('\n');
        sb.append("intervalTicks: ").append(VRConfig.COMMON.MERCHANT_AUTOSELL_INTERVAL_TICKS.get()).append('\n');
        // The attack radius is printed with a label naming it the local trade range, next to the
        // merchant settings.
        sb.append("attackRadius (local trade range): ").append(VRConfig.COMMON.ATTACK_RADIUS.get()).append('\n');
        sb.append("globalTrade enabled: ").append(MerchantGlobalTrade.enabled())
                .append("  cooldownTicks: ").append(VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS.get()).append('\n');
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f == null || f.id == null) continue;
            // isDue is evaluated against the level the command was run in.
            sb.append('\n').append(f.id).append("  master=").append(MerchantData.autoSellMaster(f.id))
                    .append("  globalDue=").append(MerchantGlobalTrade.isDue(level, f.id)).append('\n');
            for (MerchantResources.Res res : MerchantResources.all()) {
                int stock = MerchantPricing.currentStock(f, res);
                // Resources with no stock are skipped, so zero or negative stock never prints.
                if (stock <= 0) continue;
                int threshold = MerchantData.sellThresholdFor(f.id, res.key);
                int reserve = MerchantData.reserveFor(f.id, res.key);
                sb.append("    ").append(res.key).append(" stock=").append(stock)
                        .append(" threshold=").append(threshold)
                        .append(" reserve=").append(reserve)
                        .append(" surplus=").append(stock - Math.max(threshold, reserve))
                        .append(MerchantData.autoSellActive(f.id, res.key) ? "  ACTIVE" : "  not-active")
                        .append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Each value is read from the config at the moment of the dump, so it reflects the current
     * settings.
     */
    private static String config() {
        StringBuilder sb = new StringBuilder("KEY CONFIG VALUES\n=================\n");
        sb.append("technology.enabled: ").append(VRConfig.COMMON.TECH_ENABLED.get()).append('\n');
        sb.append("technology.aiResearchEnabled: ").append(VRConfig.COMMON.TECH_AI_RESEARCH_ENABLED.get()).append('\n');
        sb.append("technology.researchIntervalTicks: ").append(VRConfig.COMMON.TECH_RESEARCH_INTERVAL_TICKS.get()).append('\n');
        sb.append("technology.disabledTechs: ").append(VRConfig.COMMON.TECH_DISABLED_LIST.get()).append('\n');
        sb.append("equipment materials enabled: ").append(VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get()).append('\n');
        sb.append("maxTier: ").append(VRConfig.COMMON.MAX_TIER.get()).append('\n');
        sb.append("maxMaterialStock: ").append(VRConfig.COMMON.MAX_MATERIAL_STOCK.get()).append('\n');
        return sb.toString();
    }
}
