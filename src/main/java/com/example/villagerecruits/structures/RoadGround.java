package com.example.villagerecruits.structures;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Shared ground probes used when planning roads, so every road step measures the terrain
 * the same way.
 */
public final class RoadGround {

    /**
     * Static helpers only; the noise cache below is shared by every caller and every level.
     */
    private RoadGround() {}

    // Noise surface of unloaded columns, keyed by (x<<32)|(z & 0xFFFFFFFFL). Each XZ column
    // goes through `generator.getBaseHeight(..., MOTION_BLOCKING_NO_LEAVES, ...)` at most once
    // until the cache fills. The map is not LRU — entries are tiny so it is simply cleared
    // once it reaches 4096 entries.
    private static final ConcurrentHashMap<Long, Integer> NOISE_Y = new ConcurrentHashMap<>();
    /**
     * Reaching this size wipes every entry at once, so the nearby columns probed next pay the
     * generator cost again.
     */
    private static final int NOISE_Y_MAX = 4096;

    /**
     * Drops every memoised noise height. The map is static, so entries stay until this is called
     * or the size cap is hit.
     */
    public static void reset() {
        NOISE_Y.clear();
    }

    /**
     * World surface at {@code (x,z)} with trees excluded — the top non-air, non-replaceable
     * block that isn't foliage, leaves or logs.
     */
    public static int surfaceYNoTrees(ServerLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        int minY = level.m_141937_();
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos(x, top, z);
        // The loop stops above minY, so the bottom row is never tested.
        for (int y = top; y > minY; y--) {
            c.m_142448_(y);
            BlockState st = level.m_8055_(c);
            if (st.m_60795_() || st.m_247087_()) continue;
            Block b = st.m_60734_();
            if (isTree(st, b)) continue;
            return y;
        }
        // Every block was skipped, so this returns one below the heightmap top, never below minY.
        // For example, top 64 gives 63.
        return Math.max(minY, top - 1);
    }

    /** Foliage / wood — trees, never road ground. */
    public static boolean isTree(BlockState st, Block b) {
        // A hit on any one of the three checks makes the block count as tree.
        return RoadSoftTag.isSoft(b)
                || st.m_204336_(BlockTags.f_13035_)
                || st.m_204336_(BlockTags.f_13106_);
    }

    /**
     * Flat "design" plane for {@code (x,z)}, ignoring trees.
     * For unloaded chunks this is the generator's noise height (no chunk needed);
     * for loaded chunks it's one above the first solid natural block below the top,
     * or the Y of the first protected block met on the way down.
     */
    public static int groundCenterY(ServerLevel level, int x, int z) {
        // CHEAP PATH: when the chunk isn't loaded only the generator's noise height is
        // available. Memoise the result so distant columns aren't re-probed.
        if (!level.m_7232_(x >> 4, z >> 4)) {
            // x fills the high 32 bits and z the low 32. Masking z keeps a negative z from
            // sign-extending over x; x=1, z=-1 gives 0x00000001_FFFFFFFF.
            long key = (((long) x) << 32) | (z & 0xFFFFFFFFL);
            Integer cached = NOISE_Y.get(key);
            if (cached != null) return cached;
            int y = level.m_7726_().m_8481_().m_214096_(x, z, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level, level.m_7726_().m_214994_());
            // The clear runs before the put, so the value just computed always survives the wipe.
            if (NOISE_Y.size() >= NOISE_Y_MAX) NOISE_Y.clear();
            NOISE_Y.put(key, y);
            return y;
        }
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int minY = level.m_141937_();
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y > minY; y--) {
            c.m_142448_(y);
            BlockState st = level.m_8055_(c);
            Block b = st.m_60734_();
            // The protected check runs before the air and tree skips, so it wins over every other
            // rule and returns its own Y, not Y+1.
            if (RoadProtectedTag.isProtected(b)) return y;
            if (st.m_60795_() || st.m_247087_()) continue;
            if (isTree(st, b)) continue;
            // The +1 puts the plane on top of the natural block: a natural block at 70 gives 71.
            if (RoadNaturalTag.isNatural(b)) return y + 1;
        }
        // Nothing natural or protected was found, so this falls back to the heightmap top.
        return top;
    }

    /**
     * True when the first block left after the skips is natural and not protected. A column where
     * everything is skipped counts as natural.
     */
    public static boolean surfaceIsNatural(ServerLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        int minY = level.m_141937_();
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y > minY; y--) {
            c.m_142448_(y);
            BlockState st = level.m_8055_(c);
            if (st.m_60795_() || st.m_247087_()) continue;
            Block b = st.m_60734_();
            if (isTree(st, b)) continue;
            return RoadNaturalTag.isNatural(b) && !RoadProtectedTag.isProtected(b);
        }
        return true;
    }

    /** Y of a water surface (the first water block at/below the top), or
     *  {@link Integer#MIN_VALUE} when a non-water solid comes first.
     *  Air and trees / leaves at the top are skipped. */
    public static int waterSurfaceY(ServerLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        int minY = level.m_141937_();
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y > minY; y--) {
            c.m_142448_(y);
            BlockState st = level.m_8055_(c);
            // The water test runs before the skip below, so a block holding water counts as the
            // surface even when it is foliage.
            if (st.m_60819_().m_205070_(FluidTags.f_13131_)) return y;       // water
            // Replaceable blocks are not skipped here, unlike in the other probes, so they end the
            // scan with MIN_VALUE.
            if (st.m_60795_() || isTree(st, st.m_60734_())) continue;        // air / foliage
            break;                                                           // solid, not water
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Existing plank deck crossed by the road column at {@code (x, z)}. Returns the Y of
     * the top planks block when it hangs over air, a replaceable block or water, otherwise
     * {@link Integer#MIN_VALUE} (also when the top block isn't planks). Leaves/logs on
     * top are skipped like the other probes.
     */
    public static int existingBridgeDeckY(ServerLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        int minY = level.m_141937_();
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y > minY; y--) {
            c.m_142448_(y);
            BlockState st = level.m_8055_(c);
            if (st.m_60795_() || st.m_247087_()) continue;                   // air / replaceable
            Block b = st.m_60734_();
            if (isTree(st, b)) continue;                                     // leaves / logs
            // The first block left after the skips must carry this tag; any other block ends the
            // probe.
            if (!st.m_204336_(BlockTags.f_13090_)) return Integer.MIN_VALUE;
            // The block under the deck decides. Planks resting on a solid block are not reported
            // as a bridge.
            BlockState below = level.m_8055_(c.m_7495_());
            boolean suspended = below.m_60795_() || below.m_247087_()
                    || below.m_60819_().m_205070_(FluidTags.f_13131_);
            return suspended ? y : Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }
}
