// Stand-in for five of Minecraft 1.20.1's own commands (SetBlockCommand, SummonCommand, TeleportCommand,
// GiveCommand, ItemCommands' block replace), in their plainest form, so that a scene can be set up from the console host.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** {@code /setblock}, {@code /summon}, {@code /tp}, {@code /give} and {@code /item replace block}, for operators. */
public final class VanillaCommands {

    private VanillaCommands() {}

    /** Adds the five commands to the server's dispatcher. */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("block", new Id())
                                .executes(VanillaCommands::setBlock))));
        d.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", new Id())
                        .executes(c -> summon(c, c.getSource().m_81375_().m_20183_()))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(c -> summon(c, BlockPosArgument.m_264582_(c, "pos"))))));
        d.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(VanillaCommands::teleport)));
        d.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("item", new Id())
                        .executes(c -> give(c, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 6400))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
        d.register(Commands.m_82127_("item").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("replace").then(Commands.m_82127_("block")
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .then(Commands.m_82129_("slot", new ContainerSlot())
                                        .then(Commands.m_82127_("with")
                                                .then(Commands.m_82129_("item", new Id())
                                                        .executes(c -> replaceItem(c, 1))
                                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                                                .executes(c -> replaceItem(c, IntegerArgumentType.getInteger(c, "count")))))))))));
    }

    private static int setBlock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.m_264582_(c, "pos");
        Block block = lookup(ForgeRegistries.BLOCKS, c, "block", "block");
        // The result of setting the block is ignored and the command always reports success,
        // unlike the game's /setblock, which fails with an error when the block could not be
        // placed, for example when it is already there.
        c.getSource().m_81372_().m_7731_(pos, block.m_49966_(), 3);
        c.getSource().m_288197_(() -> Component.m_237113_("Changed the block at "
                + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    /**
     * Positions are whole blocks centred on x and z, and with no pos the executing entity's block
     * is used, unlike the game's /summon, which takes exact coordinates and an optional NBT tag.
     */
    private static int summon(CommandContext<CommandSourceStack> c, BlockPos pos) throws CommandSyntaxException {
        EntityType<?> type = lookup(ForgeRegistries.ENTITY_TYPES, c, "entity", "entity");
        ServerLevel level = c.getSource().m_81372_();
        Entity e = type.m_20615_(level);
        e.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        if (!level.m_7967_(e)) throw new CommandSyntaxException("Unable to summon entity", null, -1);
        c.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + type.m_20676_().getString()
                + " (" + e.m_20148_() + ")"), true);
        return 1;
    }

    private static int teleport(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.m_264582_(c, "pos");
        Entity e = c.getSource().m_81375_();
        e.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        c.getSource().m_288197_(() -> Component.m_237113_("Teleported " + e.m_7755_().getString() + " to "
                + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        Item item = lookup(ForgeRegistries.ITEMS, c, "item", "item");
        Entity player = c.getSource().m_81375_();
        ((net.minecraft.world.entity.player.Player) player).m_150109_().m_36054_(new ItemStack(item, count));
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + item + "] to "
                + player.m_7755_().getString()), true);
        return 1;
    }

    private static int replaceItem(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.m_264582_(c, "pos");
        int slot = c.getArgument("slot", Integer.class);
        Item item = lookup(ForgeRegistries.ITEMS, c, "item", "item");
        String at = pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
        if (!(c.getSource().m_81372_().m_7702_(pos) instanceof Container container)) {
            throw new CommandSyntaxException("Target position " + at + " is not a container", null, -1);
        }
        if (slot >= container.m_6643_()) throw new CommandSyntaxException("The target does not have slot " + slot, null, -1);
        container.m_6836_(slot, new ItemStack(item, count));
        c.getSource().m_288197_(() -> Component.m_237113_("Replaced a slot at " + at + " with " + count + " [" + item + "]"), true);
        return 1;
    }

    /** The registry entry the argument names; an error for an id the registry does not hold. */
    private static <T> T lookup(IForgeRegistry<T> registry, CommandContext<CommandSourceStack> c, String arg,
                                String what) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument(arg, ResourceLocation.class);
        if (!registry.containsKey(id)) throw new CommandSyntaxException("Unknown " + what + " '" + id + "'", null, -1);
        return registry.getValue(id);
    }

    /** A container's slot, {@code container.<n>}. */
    private static final class ContainerSlot implements ArgumentType<Integer> {
        @Override
        public Integer parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(start, reader.getCursor());
            if (!name.matches("container\\.\\d{1,3}")) throw reader.error("Unknown slot '" + name + "'", start);
            return Integer.parseInt(name.substring("container.".length()));
        }
    }

    /** A registry id such as {@code minecraft:stone} or {@code village_recruits:tower_spawner}. */
    private static final class Id implements ArgumentType<ResourceLocation> {
        @Override
        public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
            if (id == null) throw reader.error("Invalid id", start);
            return id;
        }
    }
}
