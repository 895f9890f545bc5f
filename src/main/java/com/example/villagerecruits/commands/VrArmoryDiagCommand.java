/*
 * Registers an operator-only command (permission level 2) that toggles a per-player diagnostics
 * flag in `ArmoryDiagSession`. The session is keyed by the calling player's `m_20148_()` value.
 * The reply message depends on the new state that `toggle` returns.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.armory.ArmoryDiagSession;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrarmorydiag} — toggles armory diagnostics for the calling player.
 *
 * <p>Running the command switches the caller's {@link ArmoryDiagSession} on, so
 * right-clicking a recruit analyzes it; a second run turns it back off.
 */
public final class VrArmoryDiagCommand {

    private VrArmoryDiagCommand() {}

    /**
     * Forwards to the dispatcher overload, so the command can be registered from the event or with
     * a bare dispatcher.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.<CommandSourceStack>m_82127_("vrarmorydiag")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    Entity entity = source.m_81373_();
                    // A console or non-player entity source is refused with result 0 before any
                    // session state is touched.
                    if (!(entity instanceof ServerPlayer player)) {
                        source.m_81352_(Component.m_237113_("Only a player can use this."));
                        return 0;
                    }
                    // `toggle` flips the stored flag and returns the state after the flip, so it
                    // is called exactly once per run.
                    boolean nowActive = ArmoryDiagSession.toggle(player.m_20148_());
                    if (nowActive) {
                        // The message is built inside a supplier, so the component is created only
                        // when the source actually sends it.
                        source.m_288197_(() -> Component.m_237113_(
                                        "Armory diagnostics ON — right-click any recruit to "
                                                + "analyze it. Run /vrarmorydiag again to turn it off.")
                                .m_130940_(ChatFormatting.GREEN), false);
                    } else {
                        source.m_288197_(() -> Component.m_237113_("Armory diagnostics OFF.")
                                .m_130940_(ChatFormatting.GRAY), false);
                    }
                    return 1;
                }));
    }
}
