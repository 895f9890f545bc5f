package com.example.villagerecruits.structures.workers;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Converts a vanilla structure NBT (sized {@code size}, block palette indexed) into
 * the mod's own worker-build format ({@code name}, {@code width}, {@code height},
 * {@code depth}, {@code facing}, a {@code blocks} list with coordinates, block name and
 * state, and {@code entities}).
 *
 * <p>Air, void, structure blocks and jigsaws are left out of the block list.</p>
 */
public final class VanillaToWorkerStructure {
    private VanillaToWorkerStructure() {}

    /**
     * @return a worker-format {@link CompoundTag}, or {@code null} if the template is missing,
     *         already in worker format, or has no usable blocks after filtering.
     */
    public static CompoundTag convert(StructureTemplate template, String name) {
        if (template == null) return null;
        // The template is saved into a fresh tag, so both entry points share the same conversion.
        return convertSaved(template.m_74618_(new CompoundTag()), name);
    }

    /** NBT-in / NBT-out core working on a saved template tag. */
    public static CompoundTag convertSaved(CompoundTag saved, String name) {
        if (saved == null || saved.m_128456_()) return null;
        // Already in worker format: leave it alone.
        if (saved.m_128425_("facing", 8) || saved.m_128425_("width", 3)) return null;
        if (!saved.m_128425_("size", 9)) return null;

        ListTag sizeList = saved.m_128437_("size", 3);
        // With fewer than three size entries the tag can't be read as a template size.
        if (sizeList.size() < 3) return null;
        Vec3i size = new Vec3i(sizeList.m_128763_(0), sizeList.m_128763_(1), sizeList.m_128763_(2));
        return build(saved, size, name);
    }

    private static CompoundTag build(CompoundTag saved, Vec3i size, String name) {
        ListTag palette;
        if (saved.m_128425_("palette", 9)) {
            palette = saved.m_128437_("palette", 10);
        } else if (saved.m_128425_("palettes", 9)) {
            ListTag palettes = saved.m_128437_("palettes", 9);
            // Only the first palette is used when a template carries several.
            palette = palettes.isEmpty() ? new ListTag() : (ListTag) palettes.get(0);
        } else {
            palette = new ListTag();
        }
        // With no palette no block can be resolved, so the conversion gives up.
        if (palette.isEmpty()) return null;

        ListTag savedBlocks = saved.m_128437_("blocks", 10);
        ListTag outBlocks = new ListTag();
        for (int i = 0; i < savedBlocks.size(); i++) {
            CompoundTag b = savedBlocks.m_128728_(i);
            int stateIdx = b.m_128451_("state");
            // A block whose state index is outside the palette is dropped rather than failing the
            // whole conversion.
            if (stateIdx < 0 || stateIdx >= palette.size()) continue;
            CompoundTag stateTag = palette.m_128728_(stateIdx);
            String blockName = stateTag.m_128461_("Name");
            if (shouldSkip(blockName)) continue;

            ListTag pos = b.m_128437_("pos", 3);
            // A position with fewer than three coordinates is dropped.
            if (pos.size() < 3) continue;
            CompoundTag out = new CompoundTag();
            out.m_128405_("x", pos.m_128763_(0));
            out.m_128405_("y", pos.m_128763_(1));
            out.m_128405_("z", pos.m_128763_(2));
            out.m_128359_("block", blockName);
            out.m_128365_("state", stateTag.m_6426_());
            outBlocks.add(out);
        }
        if (outBlocks.isEmpty()) return null; // nothing but air/void/jigsaw

        CompoundTag root = new CompoundTag();
        root.m_128359_("name", name);
        root.m_128405_("width", size.m_123341_());
        root.m_128405_("height", size.m_123342_());
        root.m_128405_("depth", size.m_123343_());
        // Facing is always south; no rotation is applied.
        root.m_128359_("facing", "south");
        root.m_128365_("blocks", outBlocks);
        // Template entities are not carried over; this list is always empty.
        root.m_128365_("entities", new ListTag());
        return root;
    }

    private static boolean shouldSkip(String name) {
        // A missing or empty name is skipped like air.
        if (name == null || name.isEmpty()) return true;
        return switch (name) {
            case "minecraft:air", "minecraft:cave_air", "minecraft:void_air",
                 "minecraft:structure_void", "minecraft:structure_block",
                 "minecraft:jigsaw" -> true;
            default -> false;
        };
    }
}
