package com.example.villagerecruits.structures.production;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Code-built production-structure NBT, looked up by a key under {@link #PREFIX}.
 * Each building is assembled block by block, faces south, and is wrapped in a
 * one-block dirt apron.
 */
public final class ProductionStructures {

    /** Prefix owned by production structures in the structure key space. */
    public static final String PREFIX = "vr_production:";

    private ProductionStructures() {}

    /** {key -> built NBT}; unknown keys are not stored. */
    private static final ConcurrentMap<String, CompoundTag> CACHE = new ConcurrentHashMap<>();

    /**
     * Returns null for a null key or one outside PREFIX without touching the cache. A PREFIX key
     * with no case also gives null, and ConcurrentHashMap stores no null value, so such keys are
     * looked up again on every call. A known key is built once, and every caller gets that same
     * cached CompoundTag, so editing it edits the cache.
     */
    public static CompoundTag nbt(String resourceKey) {
        if (resourceKey == null || !resourceKey.startsWith(PREFIX)) return null;
        // The builders run inside computeIfAbsent and must not call nbt() themselves, because the
        // map may not be updated from its own mapping function.
        return CACHE.computeIfAbsent(resourceKey, k -> switch (k) {
            case "vr_production:lumber_camp"  -> lumberCamp();
            case "vr_production:mine_entrance" -> mineEntrance();
            case "vr_production:sheep_pen"    -> sheepPen();
            case "vr_production:wheat_farm"  -> wheatFarm();
            case "vr_production:cow_pen"      -> cowPen();
            case "vr_production:forge"        -> forge();
            case "vr_production:fishery"      -> fishery();
            case "vr_production:kitchen"      -> kitchen();
            default -> null;
        });
    }

    /** Builder for the block-list structure NBT. */
    private static final class Builder {
        final String name;
        final int w, h, d;
        final ListTag blocks = new ListTag();

        /**
         * put never checks coordinates against w, h, d. The sizes are only written out by build().
         */
        Builder(String name, int w, int h, int d) {
            this.name = name; this.w = w; this.h = h; this.d = d;
        }

        /**
         * props are name/value pairs, and an unpaired last entry is dropped. Each call appends an
         * entry, so putting twice at one spot leaves two entries. The buildings below never repeat
         * a spot.
         */
        void put(int x, int y, int z, String block, String... props) {
            CompoundTag state = new CompoundTag();
            state.m_128359_("Name", block);
            if (props.length > 0) {
                CompoundTag p = new CompoundTag();
                for (int i = 0; i + 1 < props.length; i += 2) p.m_128359_(props[i], props[i + 1]);
                state.m_128365_("Properties", p);
            }
            CompoundTag b = new CompoundTag();
            // The block id is written both here and as the state's Name.
            b.m_128405_("x", x); b.m_128405_("y", y); b.m_128405_("z", z);
            b.m_128359_("block", block);
            b.m_128365_("state", state);
            blocks.add(b);
        }

        /**
         * Fills layer y=0 with w*d blocks, e.g. 13x13 gives 169.
         */
        void floor(String block) {
            for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) put(x, 0, z, block);
        }

        /** Fence ring (one block tall, above the floor) with a south-facing gate
         * centred on the south side. */
        void fencePerimeterWithSouthGate(String fence, String gate) {
            // w/2 is the middle column for odd widths: 13 gives 6, 11 gives 5.
            int gateX = w / 2;
            for (int x = 0; x < w; x++) {
                put(x, 1, 0, fence);                                            // north side
                if (x == gateX) put(x, 1, d - 1, gate, "facing", "south");      // south gate
                else put(x, 1, d - 1, fence);
            }
            // The sides run z 1..d-2 because the north and south rows already hold the corners.
            // Needs d >= 2.
            for (int z = 1; z < d - 1; z++) { put(0, 1, z, fence); put(w - 1, 1, z, fence); }
        }

        /** The shared storage corner: chest and torch under a small plank roof on fence posts. */
        void depositCorner(String planks, String fence) {
            // Sits just inside the fence corner at x=0, z=0. The roof at y=3 spans x,z 0..2 over
            // that corner and rests on the post at (2, 1..2, 2).
            put(1, 1, 1, "minecraft:chest", "facing", "south");
            put(2, 1, 1, "minecraft:torch");
            put(2, 1, 2, fence);
            put(2, 2, 2, fence);
            for (int x = 0; x <= 2; x++) for (int z = 0; z <= 2; z++) put(x, 3, z, planks);
        }

        CompoundTag build() {
            CompoundTag root = new CompoundTag();
            root.m_128359_("name", name);
            root.m_128405_("width", w);
            root.m_128405_("height", h);
            root.m_128405_("depth", d);
            root.m_128359_("facing", "south");
            root.m_128365_("blocks", blocks);
            root.m_128365_("entities", new ListTag());
            return root;
        }
    }

    /**
     * Wrap a structure in a one-block dirt apron. The original template is shifted
     * +1/+1 inside the wider footprint and the width/depth grow by two.
     */
    private static CompoundTag withDirtApron(CompoundTag nbt) {
        // Blocks are shifted before the ring is appended. In the other order the ring would be
        // shifted too. Heights and y values stay as they are, and only layer 0 gets dirt.
        int w = nbt.m_128451_("width"), d = nbt.m_128451_("depth");
        ListTag blocks = nbt.m_128437_("blocks", 10); // 10 = compound tag type
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            b.m_128405_("x", b.m_128451_("x") + 1);
            b.m_128405_("z", b.m_128451_("z") + 1);
        }
        // Example: 13x13 becomes 15x15 with a ring of 225 - 169 = 56 dirt blocks. 7x7 becomes 9x9
        // and adds 32.
        int nw = w + 2, nd = d + 2;
        for (int x = 0; x < nw; x++) for (int z = 0; z < nd; z++) {
            // Only border cells get dirt, so the shifted blocks at x 1..w, z 1..d are never
            // overlapped.
            if (x == 0 || x == nw - 1 || z == 0 || z == nd - 1) {
                CompoundTag state = new CompoundTag();
                state.m_128359_("Name", "minecraft:dirt");
                CompoundTag b = new CompoundTag();
                b.m_128405_("x", x); b.m_128405_("y", 0); b.m_128405_("z", z);
                b.m_128359_("block", "minecraft:dirt");
                b.m_128365_("state", state);
                blocks.add(b);
            }
        }
        nbt.m_128405_("width", nw);
        nbt.m_128405_("depth", nd);
        // Returns the same tag it was given, edited in place.
        return nbt;
    }

    // ---- the 8 buildings ----

    /** Lumber camp: fenced grass yard with a storage corner and a grid of saplings. */
    private static CompoundTag lumberCamp() {
        // Saplings go at x,z in {4, 7, 10}: nine of them, inside the fence (1..11) and clear of
        // the storage corner (0..2).
        Builder b = new Builder("lumber_camp", 13, 10, 13);
        b.floor("minecraft:grass_block");
        // Open yard fence (gate in the south side).
        b.fencePerimeterWithSouthGate("minecraft:oak_fence", "minecraft:oak_fence_gate");
        // Storage corner.
        b.depositCorner("minecraft:oak_planks", "minecraft:oak_fence");
        // Saplings in the yard.
        for (int x = 4; x <= 10; x += 3)
            for (int z = 4; z <= 10; z += 3)
                b.put(x, 1, z, "minecraft:oak_sapling");
        return withDirtApron(b.build());
    }

    /** Mine entrance: cobblestone hut with a shaft mouth in the floor and a south doorway. */
    private static CompoundTag mineEntrance() {
        // h=5 gives y 0..4: floor at 0, walls at 1..3, roof at 4. The pad leaves x=3, z=2..3 open
        // as a two-block shaft mouth.
        Builder b = new Builder("mine_entrance", 7, 5, 7);
        // Cobble pad, open at the shaft mouth.
        for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++)
            if (!(x == 3 && (z == 2 || z == 3))) b.put(x, 0, z, "minecraft:cobblestone");
        // Stone walls around, door gap at the south (x 3..4, y 1..2).
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 7; x++) {
                b.put(x, y, 0, "minecraft:cobblestone");
                // The doorway in the south wall (z=6) is x 3..4 over y 1..2, so y=3 stays solid
                // above it.
                if (!((x == 3 || x == 4) && y <= 2)) b.put(x, y, 6, "minecraft:cobblestone");
            }
            // The side walls skip z=0 and z=6, which the row loop already placed.
            for (int z = 1; z < 6; z++) { b.put(0, y, z, "minecraft:cobblestone"); b.put(6, y, z, "minecraft:cobblestone"); }
        }
        for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) b.put(x, 4, z, "minecraft:oak_planks"); // roof
        // Chest and torches.
        b.put(1, 1, 1, "minecraft:chest", "facing", "south");
        b.put(5, 1, 1, "minecraft:torch");
        b.put(1, 1, 5, "minecraft:torch");
        return withDirtApron(b.build());
    }

    /** Sheep pen: fenced grass yard with a storage corner. */
    private static CompoundTag sheepPen() {
        Builder b = new Builder("sheep_pen", 11, 5, 9);
        b.floor("minecraft:grass_block");
        b.fencePerimeterWithSouthGate("minecraft:oak_fence", "minecraft:oak_fence_gate");
        b.depositCorner("minecraft:oak_planks", "minecraft:oak_fence");
        return withDirtApron(b.build());
    }

    /** Wheat farm: fenced grass yard with a storage corner. */
    private static CompoundTag wheatFarm() {
        Builder b = new Builder("wheat_farm", 13, 5, 13);
        b.floor("minecraft:grass_block");
        b.fencePerimeterWithSouthGate("minecraft:oak_fence", "minecraft:oak_fence_gate");
        b.depositCorner("minecraft:oak_planks", "minecraft:oak_fence");
        return withDirtApron(b.build());
    }

    /** Cow pen: low fenced yard. */
    private static CompoundTag cowPen() {
        Builder b = new Builder("cow_pen", 11, 5, 9);
        b.floor("minecraft:grass_block");
        b.fencePerimeterWithSouthGate("minecraft:oak_fence", "minecraft:oak_fence_gate");
        b.depositCorner("minecraft:oak_planks", "minecraft:oak_fence");
        return withDirtApron(b.build());
    }

    /** Forge: stone-brick walls, open south door, slab roof, a row of furnaces. */
    private static CompoundTag forge() {
        Builder b = new Builder("forge", 7, 5, 7);
        b.floor("minecraft:stone_bricks");
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 7; x++) {
                b.put(x, y, 0, "minecraft:stone_bricks");
                // Same two-wide, two-high doorway as the mine entrance.
                if (!((x == 3 || x == 4) && y <= 2)) b.put(x, y, 6, "minecraft:stone_bricks");
            }
            for (int z = 1; z < 6; z++) { b.put(0, y, z, "minecraft:stone_bricks"); b.put(6, y, z, "minecraft:stone_bricks"); }
        }
        for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) b.put(x, 4, z, "minecraft:stone_brick_slab", "type", "bottom");
        // Three furnaces at x 2..4 along the north wall, with the chest beside them at x=1.
        b.put(2, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(3, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(4, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(1, 1, 1, "minecraft:chest", "facing", "south");
        b.put(5, 1, 1, "minecraft:torch");
        b.put(1, 1, 5, "minecraft:torch");
        return withDirtApron(b.build());
    }

    /** Kitchen: oak-plank cottage, open south door, slab roof, a row of furnaces. */
    private static CompoundTag kitchen() {
        Builder b = new Builder("kitchen", 9, 5, 7);
        b.floor("minecraft:oak_planks");
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 9; x++) {
                b.put(x, y, 0, "minecraft:oak_planks");
                // At 9 wide the doorway is the single middle column x=4 (of 0..8), two blocks
                // high.
                if (!(x == 4 && y <= 2)) b.put(x, y, 6, "minecraft:oak_planks");
            }
            for (int z = 1; z < 6; z++) {
                b.put(0, y, z, "minecraft:oak_planks"); b.put(8, y, z, "minecraft:oak_planks");
            }
        }
        for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) b.put(x, 4, z, "minecraft:oak_slab", "type", "bottom");
        b.put(2, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(3, 1, 1, "minecraft:furnace", "facing", "south");
        // The furnace row skips x=4, the column in line with the doorway.
        b.put(5, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(6, 1, 1, "minecraft:furnace", "facing", "south");
        b.put(1, 1, 1, "minecraft:chest", "facing", "south");
        b.put(7, 1, 1, "minecraft:torch");
        b.put(1, 1, 5, "minecraft:torch");
        return withDirtApron(b.build());
    }

    /** Fishery: plank platform with a low back shelter and a pier. */
    private static CompoundTag fishery() {
        // The back shelter covers only z 0..1. The pier at y=1 runs z 5..8 to the south edge, with
        // a fence at x=4 between plank columns at x=3 and x=5.
        Builder b = new Builder("fishery", 9, 5, 9);
        b.floor("minecraft:oak_planks");
        for (int y = 1; y <= 2; y++) {
            for (int x = 0; x < 9; x++) b.put(x, y, 0, "minecraft:oak_planks");
            b.put(0, y, 1, "minecraft:oak_planks");
            b.put(8, y, 1, "minecraft:oak_planks");
        }
        for (int x = 0; x < 9; x++) b.put(x, 3, 0, "minecraft:oak_slab", "type", "bottom");
        for (int x = 0; x < 9; x++) b.put(x, 3, 1, "minecraft:oak_slab", "type", "bottom");
        // Pier toward the south edge.
        for (int z = 5; z < 9; z++) { b.put(4, 1, z, "minecraft:oak_fence"); b.put(3, 1, z, "minecraft:oak_planks"); b.put(5, 1, z, "minecraft:oak_planks"); }
        b.put(1, 1, 1, "minecraft:chest", "facing", "south");
        b.put(2, 1, 1, "minecraft:torch");
        b.put(6, 1, 1, "minecraft:torch");
        b.put(7, 1, 1, "minecraft:crafting_table");
        return withDirtApron(b.build());
    }
}
