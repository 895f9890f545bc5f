package com.example.villagerecruits.faction;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.TowerFootprint;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Repaints the banner blocks around a village center so they match the village's
 * recruitsFaction banner: each banner block gets the faction banner's base colour and
 * its contents (patterns, custom name), keeping its orientation.
 *
 * <p>Banner blocks are found by scanning the block entities of the chunks covering the
 * center's footprint, so banners a player added or moved are handled too.
 *
 * <p>Only already loaded chunks are scanned; no chunk is loaded for this.
 */
public final class VillageBannerPainter {

    private VillageBannerPainter() {}

    /** Half-side of the square scanned around the center when no footprint is registered. */
    private static final int FALLBACK_HALF = 8;
    /** Blocks scanned below the base height. */
    private static final int SCAN_DOWN = 4;
    /** Blocks scanned above the base height. */
    private static final int SCAN_UP = 64;

    /** Banner block (standing and wall variant) per base colour, built on first use. */
    private static Map<DyeColor, Block> standing;
    private static Map<DyeColor, Block> wall;

    /**
     * Replaces every banner block in the faction center's footprint column with a banner
     * of {@code factionId}'s current base colour. Returns the number of banners whose
     * block type or contents changed (0 when nothing needed repainting — cheap to rerun).
     */
    public static int paint(ServerLevel level, BlockPos center, String factionId) {
        // With the config switch off nothing is touched and 0 is returned.
        if (!VRConfig.COMMON.CENTER_BANNERS_FOLLOW_FACTION.get()) return 0;
        if (level == null || center == null || factionId == null) return 0;

        ItemStack banner = factionBanner(factionId);
        if (banner == null) return 0; // null banner preserves the tower's existing one
        // A faction banner whose stack is not a banner item has no base colour to copy, so nothing
        // is repainted.
        if (!(banner.m_41720_() instanceof BannerItem bannerItem)) return 0;

        DyeColor color = bannerItem.m_40545_();
        Block newStanding = index(true).get(color);
        Block newWall = index(false).get(color);
        // With no registered banner block for the colour, neither kind can be swapped. When only
        // one kind exists, banners of the other kind keep their block (see repaint).
        if (newStanding == null && newWall == null) return 0;

        // Footprint box (and its base height), or a fallback square around the center
        // when no footprint is registered.
        int minX, minZ, maxX, maxZ, baseY;
        TowerFootprint.Print print = TowerFootprint.of(center);
        if (print != null) {
            minX = print.minX();
            minZ = print.minZ();
            // Bounds are inclusive: minX 100 with sizeX 16 gives maxX 115.
            maxX = print.minX() + print.sizeX() - 1;
            maxZ = print.minZ() + print.sizeZ() - 1;
            baseY = print.baseY();
        } else {
            minX = center.m_123341_() - FALLBACK_HALF;
            minZ = center.m_123343_() - FALLBACK_HALF;
            maxX = center.m_123341_() + FALLBACK_HALF;
            maxZ = center.m_123343_() + FALLBACK_HALF;
            // The heightmap read needs the center's chunk. When it is not loaded, the fallback
            // gives up with 0.
            if (!level.m_7232_(center.m_123341_() >> 4, center.m_123343_() >> 4)) return 0;
            int surface = level.m_6924_(Heightmap.Types.OCEAN_FLOOR,
                    center.m_123341_(), center.m_123343_());
            baseY = surface;
        }
        int minY = baseY - SCAN_DOWN;
        int maxY = baseY + SCAN_UP;

        // Pass 1 (no world modifications): collect the banner blocks in the column.
        // Block entities are keyed by their exact position, so no full block scan is needed.
        List<BlockPos> targets = new ArrayList<>();
        // The >> 4 shift floors, so negative coordinates land in the right chunk: minX -3 to maxX
        // 12 covers chunks -1 and 0.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // Chunks that are not loaded come back null and are skipped.
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.m_62954_().entrySet()) {
                    if (!(entry.getValue() instanceof BannerBlockEntity)) continue;
                    BlockPos pos = entry.getKey();
                    // The chunk range is wider than the box, so each block entity is filtered back
                    // to the exact box and Y range.
                    if (pos.m_123341_() < minX || pos.m_123341_() > maxX) continue;
                    if (pos.m_123343_() < minZ || pos.m_123343_() > maxZ) continue;
                    if (pos.m_123342_() < minY || pos.m_123342_() > maxY) continue;
                    targets.add(pos.m_7949_());
                }
            }
        }

        // Pass 2: swap blocks / rewrite contents.
        int painted = 0;
        // Positions are collected first because setting a block can add or remove entries in the
        // block entity map that pass 1 iterates.
        for (BlockPos pos : targets) {
            if (repaint(level, pos, banner, color, newStanding, newWall)) painted++;
        }
        return painted;
    }

    /**
     * Converts the banner at {@code pos} to the recruitsFaction's colour, preserving its
     * facing (standing banners keep their rotation, wall banners their wall side).
     * Returns true when anything changed.
     */
    private static boolean repaint(ServerLevel level, BlockPos pos, ItemStack banner,
                                   DyeColor color, Block newStanding, Block newWall) {
        BlockState old = level.m_8055_(pos);
        // A position whose block is not a banner is left alone.
        if (!(old.m_60734_() instanceof AbstractBannerBlock)) return false;

        // Preserve orientation: standing banners carry ROTATION, wall banners FACING.
        BlockState fresh;
        if (old.m_60734_() instanceof WallBannerBlock) {
            // The colour may only have a standing banner; a wall banner then keeps its block.
            if (newWall == null) return false;
            fresh = newWall.m_49966_().m_61124_(WallBannerBlock.f_57916_,
                    old.m_61143_(WallBannerBlock.f_57916_));
        } else {
            if (newStanding == null) return false;
            fresh = newStanding.m_49966_().m_61124_(BannerBlock.f_49007_,
                    old.m_61143_(BannerBlock.f_49007_));
        }

        // Block states are shared instances, so a reference compare tells whether the colour or
        // orientation changed.
        boolean blockChanged = old != fresh;
        // A same-colour banner may still carry other patterns/custom name: rewrite its
        // contents too.
        boolean contentsDiffer = !blockChanged;
        if (contentsDiffer && level.m_7702_(pos) instanceof BannerBlockEntity be) {
            contentsDiffer = !ItemStack.m_150942_(be.m_155043_(), banner);
        }
        if (!blockChanged && !contentsDiffer) return false;

        // Flag 3 = neighbour update + send to clients.
        level.m_7731_(pos, fresh, 3);
        // Looked up after the set, because a different banner block gets a fresh block entity that
        // still has to be filled.
        if (level.m_7702_(pos) instanceof BannerBlockEntity be) {
            be.m_58489_(banner, color); // copies patterns/custom name, sets base colour
            // Marks the block entity so the new contents are saved with the chunk.
            be.m_6596_();
            // Send the updated block and its block entity data to clients.
            level.m_7260_(pos, fresh, fresh, 3);
        }
        return true;
    }

    /**
     * The faction's banner as an ItemStack, or null when the recruitsFaction has none
     * or the stack is empty.
     */
    private static ItemStack factionBanner(String factionId) {
        CompoundTag nbt = factionBannerNbt(factionId);
        if (nbt == null) return null;
        ItemStack stack = ItemStack.m_41712_(nbt);
        // An empty stack is treated like no banner, so existing banners stay as they are.
        return stack.m_41619_() ? null : stack;
    }

    /**
     * Raw banner NBT of the faction via {@code RecruitsFaction.getBanner()}, or null when
     * the faction is unknown, its banner is missing or empty, or the lookup fails.
     */
    public static CompoundTag factionBannerNbt(String factionId) {
        if (factionId == null || factionId.isEmpty()) return null;
        try {
            RecruitsFaction f = FactionEvents.recruitsFactionManager.getFactionByStringID(factionId);
            if (f == null) return null;
            CompoundTag nbt = f.getBanner();
            if (nbt == null || nbt.m_128456_()) return null;
            return nbt;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Lazily-built { colour → banner block } index for standing or wall banners. */
    private static Map<DyeColor, Block> index(boolean wantStanding) {
        // Built once. Both maps are assigned only after the whole registry pass, so a partial
        // index is never stored.
        if (standing == null || wall == null) {
            Map<DyeColor, Block> s = new EnumMap<>(DyeColor.class);
            Map<DyeColor, Block> w = new EnumMap<>(DyeColor.class);
            for (Block block : ForgeRegistries.BLOCKS) {
                if (block instanceof WallBannerBlock wb) {
                    // putIfAbsent keeps the first block found for each colour, in registry
                    // iteration order.
                    w.putIfAbsent(wb.m_48674_(), block);
                } else if (block instanceof BannerBlock b) {
                    s.putIfAbsent(b.m_48674_(), block);
                }
            }
            standing = s;
            wall = w;
        }
        return wantStanding ? standing : wall;
    }
}
