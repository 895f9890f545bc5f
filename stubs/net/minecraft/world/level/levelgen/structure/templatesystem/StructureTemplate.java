// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (SRG names kept): a size and a list of (relative pos, state, block entity data), loaded, saved and placed as the game does.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** A structure template. */
public class StructureTemplate {
    /** One block of the template. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<CompoundTag> entities = new ArrayList<>();
    private Vec3i size = Vec3i.f_123288_;

    /** getSize */
    public Vec3i m_163801_() {
        return size;
    }

    /** load: reads the game's structure NBT (size, palette, blocks, entities). */
    public void m_74638_(CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag s = tag.m_128437_("size", Tag.TAG_INT);
        size = new Vec3i(s.m_128763_(0), s.m_128763_(1), s.m_128763_(2));
        // Only the first of several palettes is kept here; the game keeps every palette and places
        // one picked at random.
        ListTag paletteTag = tag.m_128441_("palettes")
                ? tag.m_128437_("palettes", Tag.TAG_LIST).isEmpty() ? new ListTag() : (ListTag) tag.m_128437_("palettes", Tag.TAG_LIST).get(0)
                : tag.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(readState(paletteTag.m_128728_(i)));
        ListTag list = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            ListTag p = b.m_128437_("pos", Tag.TAG_INT);
            BlockPos pos = new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2));
            int idx = b.m_128451_("state");
            // An index outside the palette falls back to the first palette entry in this stub,
            // where the game's palette gives air.
            BlockState state = idx >= 0 && idx < palette.size() ? palette.get(idx) : palette.isEmpty() ? null : palette.get(0);
            if (state == null) continue;
            blocks.add(new StructureBlockInfo(pos, state, b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
        ListTag ents = tag.m_128437_("entities", Tag.TAG_COMPOUND);
        // Entity tags are kept only so save can write them back; placing never spawns them, unlike
        // the game.
        for (int i = 0; i < ents.size(); i++) entities.add(ents.m_128728_(i));
    }

    // A palette entry: the block by Name (unknown ids give air, as the registry does) and its Properties.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(CompoundTag entry) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(entry.m_128461_("Name")));
        BlockState state = block.m_49966_();
        CompoundTag props = entry.m_128469_("Properties");
        for (Property<?> prop : state.m_61148_().keySet()) {
            if (!props.m_128441_(prop.m_61708_())) continue;
            Comparable<?> v = prop.m_6215_(props.m_128461_(prop.m_61708_())).orElse(null);
            if (v != null) state = state.m_61124_((Property) prop, (Comparable) v);
        }
        return state;
    }

    /** save: writes the game's structure NBT. */
    public CompoundTag m_74618_(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int idx = palette.indexOf(info.state());
            if (idx < 0) {
                idx = palette.size();
                palette.add(info.state());
            }
            CompoundTag b = new CompoundTag();
            b.m_128365_("pos", ints(info.pos().m_123341_(), info.pos().m_123342_(), info.pos().m_123343_()));
            b.m_128405_("state", idx);
            if (info.nbt() != null) b.m_128365_("nbt", info.nbt().m_6426_());
            blockList.add(b);
        }
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Name", String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
            if (!state.m_61148_().isEmpty()) {
                CompoundTag props = new CompoundTag();
                for (Map.Entry<Property<?>, Comparable<?>> p : state.m_61148_().entrySet()) {
                    props.m_128359_(p.getKey().m_61708_(), name(p.getKey(), p.getValue()));
                }
                e.m_128365_("Properties", props);
            }
            paletteTag.add(e);
        }
        ListTag ents = new ListTag();
        for (CompoundTag e : entities) ents.add(e.m_6426_());
        tag.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128365_("palette", paletteTag);
        tag.m_128365_("blocks", blockList);
        tag.m_128365_("entities", ents);
        tag.m_128405_("DataVersion", 3465);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.m_6940_((T) v);
    }

    private static ListTag ints(int... v) {
        ListTag l = new ListTag();
        for (int i : v) l.add(IntTag.m_128679_(i));
        return l;
    }

    /**
     * placeInWorld: sets each block at {@code pos} plus its offset and loads the block entity data it
     * carries. Returns false for an empty template.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        // Only an empty block list gives false here; the game also returns false when any size
        // axis is below one, and can still place entities when there are no blocks.
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            // The pivot, settings and random are ignored: each block goes to pos plus its stored
            // offset, with none of the game's rotation, mirroring or processors.
            BlockPos at = pos.m_121955_(info.pos());
            level.m_7731_(at, info.state(), flags);
            if (info.nbt() != null) {
                BlockEntity be = level.m_7702_(at);
                if (be != null) {
                    CompoundTag data = info.nbt().m_6426_();
                    data.m_128405_("x", at.m_123341_());
                    data.m_128405_("y", at.m_123342_());
                    data.m_128405_("z", at.m_123343_());
                    be.m_142466_(data);
                }
            }
        }
        return true;
    }
}
