/*
 * Registers /vrversion, which prints the running version and what the last update check found, and
 * /vrversion check, which asks VersionUpdateChecker to start a check. The report only reads the
 * checker's stored result, so a check started by the subcommand shows up on a later /vrversion.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.update.VersionUpdateChecker;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrversion} — report the running version, and re-check for a newer one on demand.
 */
public final class VrVersionCommand {

    private VrVersionCommand() {}

    /** @param event command event */
    public static void register(RegisterCommandsEvent event) {
        // The requires predicate is on the root, so it also covers the check subcommand.
        event.getDispatcher().register(
                Commands.m_82127_("vrversion")
                    .requires(src -> src.m_6761_(2))
                    .executes(ctx -> report(ctx.getSource()))
                    .then(Commands.m_82127_("check")
                        .executes(ctx -> check(ctx.getSource()))));
    }

    /** Print the running version and whatever the last check found. */
    private static int report(CommandSourceStack src) {
        String current = VersionUpdateChecker.currentVersion();
        src.m_288197_(() -> Component.m_237113_("Village Recruits ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(current).m_130940_(ChatFormatting.WHITE)), false);

        // When the config flag is off, the report stops after the version line and never reads a
        // result.
        if (!VRConfig.COMMON.UPDATE_CHECK_ENABLED.get()) {
            src.m_288197_(() -> Component.m_237113_("Update check is disabled in general.toml [update].")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }

        VersionUpdateChecker.Result r = VersionUpdateChecker.result();
        // A null result means no check has answered yet. An outdated result uses the checker's own
        // message; otherwise the latest version is shown.
        if (r == null) {
            src.m_288197_(() -> Component.m_237113_("No answer yet — run /vrversion check.")
                    .m_130940_(ChatFormatting.GRAY), false);
        } else if (r.outdated()) {
            src.m_288197_(() -> VersionUpdateChecker.message(r), false);
        } else {
            src.m_288197_(() -> Component.m_237113_("Up to date (latest is " + r.latest() + ").")
                    .m_130940_(ChatFormatting.GREEN), false);
        }
        return 1;
    }

    /** Run the check now. */
    private static int check(CommandSourceStack src) {
        // maybeCheck returns whether a check was started, and only that choice of reply depends on
        // it.
        boolean started = VersionUpdateChecker.maybeCheck(src.m_81377_(), true);
        if (started) {
            src.m_288197_(() -> Component.m_237113_("Checking for updates…")
                    .m_130940_(ChatFormatting.GRAY), false);
        } else {
            src.m_288197_(() -> Component.m_237113_(
                            "Nothing to do: the check is disabled, has no URL, or one is already running.")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // Both outcomes return 1, so a check that was not started still counts as success.
        return 1;
    }
}
