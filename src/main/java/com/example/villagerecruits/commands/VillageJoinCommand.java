package com.example.villagerecruits.commands;

import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.diplomacy.DefenseManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /village_join_assault <id>} and {@code /village_join_defense <id>} - what the [JOIN] and
 * [DEFEND] chat buttons of {@link AssaultManager} and {@link DefenseManager} run; each manager
 * answers the player itself.
 */
public final class VillageJoinCommand {

    private VillageJoinCommand() {}

    /** @param event command event */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("village_join_assault")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                        .executes(ctx -> {
                            AssaultManager.join(ctx.getSource().m_230896_(), IntegerArgumentType.getInteger(ctx, "id"));
                            return 1;
                        })));
        event.getDispatcher().register(Commands.m_82127_("village_join_defense")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                        .executes(ctx -> {
                            DefenseManager.join(ctx.getSource().m_230896_(), IntegerArgumentType.getInteger(ctx, "id"));
                            return 1;
                        })));
    }
}
