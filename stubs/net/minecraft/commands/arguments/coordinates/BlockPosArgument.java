// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.coordinates.BlockPosArgument (SRG names kept):
// three block coordinates, absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** An argument giving a block position as {@code x y z}, each absolute or {@code ~}-relative. */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private BlockPosArgument() {
    }

    /** blockPos: a block position argument. */
    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    /** getBlockPos: the position the argument gives, relative parts taken from the source's position. */
    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).blockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = Coordinate.parse(reader);
        expectSpace(reader, start);
        Coordinate y = Coordinate.parse(reader);
        expectSpace(reader, start);
        Coordinate z = Coordinate.parse(reader);
        return new Coordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw reader.error("Incomplete (expected 3 coordinates)", start);
        }
        reader.skip();
    }

    /** Three parsed coordinates. */
    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        /** The block position for the given source. */
        public BlockPos blockPos(CommandSourceStack source) {
            Vec3 at = source.m_81371_();
            return BlockPos.m_274561_(x.get(at.f_82479_), y.get(at.f_82480_), z.get(at.f_82481_));
        }
    }

    /** One coordinate: a value, relative to the source's when {@code relative}. */
    public record Coordinate(boolean relative, double value) {
        /** The coordinate for a source at {@code origin}. */
        public double get(double origin) {
            return relative ? origin + value : value;
        }

        static Coordinate parse(StringReader reader) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
                return new Coordinate(true, offset);
            }
            if (!reader.canRead() || reader.peek() == ' ') {
                throw reader.error("Expected integer", reader.getCursor());
            }
            return new Coordinate(false, reader.readInt());
        }
    }
}
