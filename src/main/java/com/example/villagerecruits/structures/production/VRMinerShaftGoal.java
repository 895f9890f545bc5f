package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.workers.entities.MinerEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class VRMinerShaftGoal extends Goal {

    private static final int BOTTOM_MARGIN = 5;
    /** Place a torch roughly every this many blocks mined along a branch. */
    private static final int TORCH_SPACING = 6;

    private final MinerEntity miner;
    public final BlockPos anchor;

    public int farmedCount;
    public boolean depositArmed;

    private @Nullable BlockPos colA;   // shaft column A (x, z); colB is its neighbour
    private @Nullable BlockPos colB;

    private final Deque<BlockPos> oreQueue = new ArrayDeque<>();

    private @Nullable BlockPos target;
    private int breakTicks;
    private int totalBreakTicks;
    private boolean targetIsBranchFloor;
    private long exhaustedUntil;

    public VRMinerShaftGoal(MinerEntity miner, BlockPos anchor) {
        this.miner = miner;
        this.anchor = anchor.m_7949_();
        // Claiming these controls keeps other goals that need movement, look or jump from running
        // at the same time.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        if (!(miner.m_9236_() instanceof ServerLevel)) return false;
        return miner.m_6084_()
                && !miner.needsToSleep()
                && miner.shouldWork()
                && !miner.needsToGetToChest()
                && miner.m_9236_().m_46467_() >= exhaustedUntil;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        locateShaftMouth();
        target = null;
        miner.switchMainHandItem(s -> s.m_41720_() instanceof PickaxeItem);
    }

    @Override
    public void m_8041_() {
        ServerLevel level = serverLevel();
        if (level == null) return;
        clearBreakProgress(level);
        target = null;
        // If partway down the shaft, bring the miner back up near the anchor before the goal pauses.
        if (miner.m_20186_() < anchor.m_123342_() - 1) {
            BlockPos spot = VRSpawn.deploySpotAround(level, anchor, 3.0,
                    level.f_46441_.m_188500_() * Math.PI * 2);
            VRTeleport.hardTeleport(level, miner,
                    spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        }
    }

    @Override
    public void m_8037_() {
        ServerLevel level = serverLevel();
        if (level == null) return;

        // Choose or refresh the block we are digging.
        if (target == null || isDug(level.m_8055_(target))) {
            // Progress is cleared before the target is replaced, since it is sent for the current
            // target and would otherwise stay on the old cell.
            clearBreakProgress(level);
            target = nextTarget(level);
            breakTicks = 0;
            if (target == null) {
                // The goal also stops on the next continue check, because m_8045_ repeats this
                // time test, so m_8041_ brings the miner back up.
                exhaustedUntil = level.m_46467_() + 1200L; // nothing to mine - back off 60s
                return;
            }
            BlockState st = level.m_8055_(target);
            float hardness = st.m_60800_(level, target);
            // Break time is the hardness times 10 plus 5, clamped to 10..100 ticks. For example,
            // 1.5 gives 20, 0 gives 10, and 50 gives 100.
            totalBreakTicks = Math.max(10, Math.min(100, (int)(hardness * 10) + 5));
        }

        BlockState state = level.m_8055_(target);

        // A liquid hit while digging: seal it off with cobblestone and move on.
        if (state.m_60734_() instanceof LiquidBlock) {
            level.m_7731_(target, Blocks.f_50652_.m_49966_(), 3);
            target = null;
            return;
        }
        if (state.m_60800_(level, target) < 0) {
            target = null;
            return;
        }

        // Stand where we can actually reach the block.
        BlockPos stand = findStand(level, target);
        // When the miner is farther than the 5.0 threshold from the stand cell, it is teleported
        // there instead of walking.
        if (miner.m_20275_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5) > 5.0) {
            VRTeleport.hardTeleport(level, miner,
                    stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5);
        }
        miner.m_21563_().m_24946_(
                target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

        breakTicks++;
        if (breakTicks % 4 == 0) {
            miner.m_6674_(InteractionHand.MAIN_HAND);
            net.minecraft.world.level.block.SoundType snd = state.m_60827_();
            level.m_5594_(null, target, snd.m_56778_(), SoundSource.BLOCKS, 0.4F, 1.0F);
        }
        if (breakTicks % 2 == 0) {
            // The overlay stage scales 0..9 with elapsed ticks. With 20 total ticks, tick 10 sends
            // stage 4.
            int prog = Math.min(9, (int)(9.0 * breakTicks / totalBreakTicks));
            level.m_6801_(miner.m_19879_(), target, prog);
        }

        if (breakTicks >= totalBreakTicks) {
            harvest(level, target, state);
            clearBreakProgress(level);
            target = null;
        }
    }

    private void harvest(ServerLevel level, BlockPos pos, BlockState state) {
        ItemStack pick = pickaxe();
        // Drops are computed from the state and block entity before the block is removed on the
        // next line.
        List<ItemStack> drops = Block.m_49874_(state, level, pos, level.m_7702_(pos), miner, pick);
        level.m_46953_(pos, false, miner);
        sealFluids(level, pos);
        for (ItemStack drop : drops) {
            int n = drop.m_41613_();
            insertIntoInventory(drop);
            // Only what fit into the inventory is counted. A 64 stack with room for 10 adds 10,
            // and the other 54 drop at the cell.
            farmedCount += n - drop.m_41613_();
            if (!drop.m_41619_()) Block.m_49840_(level, pos, drop);
        }
        if (!pick.m_41619_() && pick.m_41720_() instanceof PickaxeItem) {
            pick.m_41622_(1, miner, m -> {});
        }

        // Ladder the shaft as it is opened up.
        if (isShaftColumn(pos, colB)) placeLadder(level, pos);
        // Light branch floors as we advance.
        if (targetIsBranchFloor && shouldTorch(pos)) placeTorch(level, pos);
        // Queue ores revealed around the exposed block.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            BlockState ns = level.m_8055_(n);
            // Only the six neighbours of a freshly mined block are queued. The contains test keeps
            // a cell from being queued twice.
            if (MinableOres.isOreBlock(ns) && ns.m_60800_(level, n) >= 0 && !oreQueue.contains(n)) {
                oreQueue.add(n.m_7949_());
            }
        }
    }

    private void sealFluids(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            if (!level.m_6425_(n).m_76178_()) {
                level.m_7731_(n, Blocks.f_50652_.m_49966_(), 3);
            }
        }
        if (!level.m_6425_(pos).m_76178_()) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Next block to mine, in priority order: queued ores, then the shaft
     * column (top-down), then the branches at the bottom. When those are
     * done the shaft is extended deeper. {@code null} once no level above
     * the world's minimum height is left.
     */
    private @Nullable BlockPos nextTarget(ServerLevel level) {
        if (colA == null) locateShaftMouth();
        if (colA == null) return null;

        while (!oreQueue.isEmpty()) {
            BlockPos ore = oreQueue.poll();
            BlockState st = level.m_8055_(ore);
            // Queued ores are checked again, since a cell may have changed after it was queued.
            if (MinableOres.isOreBlock(st) && st.m_60800_(level, ore) >= 0) {
                targetIsBranchFloor = false;
                return ore;
            }
        }

        int floorY = anchor.m_123342_();
        int minY = level.m_141937_() + BOTTOM_MARGIN;
        int depth = VRConfig.COMMON.MINE_SHAFT_DEPTH.get();
        int branchLen = VRConfig.COMMON.MINE_BRANCH_LENGTH.get();
        // Example: anchor y 64 with depth 30 gives a bottom of 33, unless that is below the world
        // minimum plus BOTTOM_MARGIN.
        int bottom = Math.max(minY, floorY - 1 - depth);

        while (true) {
            // Down the shaft, top to bottom.
            for (int y = floorY; y >= bottom; y--) {
                // At each level column B is taken before column A. Cells already dug are skipped,
                // so rescans after an extension only return new work.
                BlockPos b = colB.m_175288_(y);
                if (diggable(level, b)) { targetIsBranchFloor = false; return b; }
                BlockPos a = colA.m_175288_(y);
                if (diggable(level, a)) { targetIsBranchFloor = false; return a; }
            }

            // Shaft finished - run horizontal branches at the bottom level.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int i = 1; i <= branchLen; i++) {
                    // The upper cell of a branch is dug before its floor, so torches are tried
                    // only after the space above is open.
                    for (int dy = 1; dy >= 0; dy--) {
                        BlockPos cell = colA.m_175288_(bottom).m_5484_(d, i).m_6630_(dy);
                        // Branch cells inside either shaft column are left to the shaft loop.
                        if (isShaftColumn(cell, colA) || isShaftColumn(cell, colB)) continue;
                        if (diggable(level, cell)) {
                            targetIsBranchFloor = (dy == 0);
                            return cell;
                        }
                    }
                }
            }

            // Everything reachable is mined - one more drop deeper, or finished.
            if (bottom - 4 < minY) return null;
            // Extend the shaft straight down; the branches re-scan at the new level.
            bottom -= 4;
        }
    }

    /** A block the miner will actually break (or seal, if liquid). */
    private boolean diggable(ServerLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        if (isDug(st)) return false;
        if (st.m_60734_() instanceof LiquidBlock) return true; // sealed once targeted
        return st.m_60800_(level, pos) >= 0;                   // unbreakable = wall, skip
    }

    private static boolean isDug(BlockState st) {
        // The ladder and torch states this goal places count as dug, so they are never mined back
        // out and are passable for findStand.
        return st.m_60795_() || st.m_60713_(Blocks.f_50155_)
                || st.m_60713_(Blocks.f_50081_) || st.m_60713_(Blocks.f_50082_);
    }

    /**
     * A spot to stand while breaking {@code target}: the cell above it if
     * that and the cell over it are clear, else a clear two-high cell beside
     * it with solid ground below, else the cell above anyway.
     */
    private BlockPos findStand(ServerLevel level, BlockPos target) {
        BlockPos above = target.m_7494_();
        if (isDug(level.m_8055_(above)) && isDug(level.m_8055_(above.m_7494_()))) return above;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos c = target.m_121945_(d).m_6630_(dy);
                if (isDug(level.m_8055_(c)) && isDug(level.m_8055_(c.m_7494_()))
                        && !isDug(level.m_8055_(c.m_7495_()))) return c;
            }
        }
        return above;
    }

    /**
     * Finds the shaft mouth near the anchor: the nearest pair of adjacent
     * clear cells at anchor height, within 3 blocks, that are mostly
     * surrounded by solid blocks. Falls back to the anchor column and its
     * neighbour.
     */
    private void locateShaftMouth() {
        ServerLevel level = serverLevel();
        if (level == null) return;
        // Runs on every start, so the columns are picked again from the current 7x7 area at anchor
        // height.
        int y = anchor.m_123342_();

        List<BlockPos> holes = new ArrayList<>();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                BlockPos p = new BlockPos(anchor.m_123341_() + dx, y, anchor.m_123343_() + dz);
                if (isDug(level.m_8055_(p))) holes.add(p);
            }
        }

        BlockPos bestA = null, bestB = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos a : holes) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos b = a.m_121945_(d);
                if (!holes.contains(b)) continue;
                // count solid sides around both cells; the pair's shared side counts too
                int solidAround = 0;
                // There are eight sides across both cells, and the two shared ones always count.
                // Each cell therefore needs most of its other sides solid to reach 6.
                for (Direction n : Direction.Plane.HORIZONTAL) {
                    if (!isDug(level.m_8055_(a.m_121945_(n))) || a.m_121945_(n).equals(b)) solidAround++;
                    if (isDug(level.m_8055_(b.m_121945_(n))) && !b.m_121945_(n).equals(a)) continue;
                    solidAround++;
                }
                if (solidAround < 6) continue;
                double dist = a.m_123331_(anchor) + b.m_123331_(anchor);
                // Each pair is met twice, as (a,b) and (b,a). Strict less-than keeps the first one
                // found on a tie.
                if (dist < bestDist) { bestDist = dist; bestA = a; bestB = b; }
            }
        }
        if (bestA != null) {
            colA = bestA.m_7949_();
            colB = bestB.m_7949_();
        } else {
            colA = new BlockPos(anchor.m_123341_(), y, anchor.m_123343_());
            colB = colA.m_122019_();
        }
    }

    private boolean isShaftColumn(BlockPos pos, @Nullable BlockPos col) {
        return col != null && pos.m_123341_() == col.m_123341_() && pos.m_123343_() == col.m_123343_()
                && pos.m_123342_() <= col.m_123342_();
    }

    private void placeLadder(ServerLevel level, BlockPos pos) {
        // A ladder goes only into a cell that is still empty after mining. Cells at column A
        // height or above are excluded by isShaftColumn.
        if (!level.m_8055_(pos).m_60795_()) return;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos wall = pos.m_121945_(d);
            if (colA != null && wall.m_123341_() == colA.m_123341_() && wall.m_123343_() == colA.m_123343_()) {
                continue; // that side is the open shaft column A, not a wall
            }
            BlockState ladder = Blocks.f_50155_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, d.m_122424_());
            // The first side that can hold the ladder ends the search, even when no ladder item is
            // left.
            if (ladder.m_60710_(level, pos)) {
                if (consumeItem(Items.f_41963_)) level.m_7731_(pos, ladder, 3);
                return;
            }
        }
    }

    private boolean shouldTorch(BlockPos pos) {
        if (colA == null) return false;
        int dist = Math.abs(pos.m_123341_() - colA.m_123341_()) + Math.abs(pos.m_123343_() - colA.m_123343_());
        // Distance is Manhattan from column A, not from the branch start. Branch floors at 6, 12,
        // 18 get a torch.
        return dist > 0 && dist % TORCH_SPACING == 0;
    }

    private void placeTorch(ServerLevel level, BlockPos pos) {
        if (!level.m_8055_(pos).m_60795_()) return;
        BlockState torch = Blocks.f_50081_.m_49966_();
        if (torch.m_60710_(level, pos) && consumeItem(Items.f_42000_)) {
            level.m_7731_(pos, torch, 3);
        }
    }

    /** Takes one item out of the generic inventory (slot 6 onward) if available. */
    private boolean consumeItem(net.minecraft.world.item.Item item) {
        SimpleContainer inv = miner.getInventory();
        // Slots 0 to 5 are skipped, so items kept there are never used up here.
        for (int i = 6; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_150930_(item)) {
                s.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    private void insertIntoInventory(ItemStack stack) {
        SimpleContainer inv = miner.getInventory();
        for (int i = 6; i < inv.m_6643_() && !stack.m_41619_(); i++) {
            ItemStack cur = inv.m_8020_(i);
            if (cur.m_41619_()) {
                // An empty slot takes the whole remainder, even if a matching partial stack sits
                // in a later slot.
                inv.m_6836_(i, stack.m_41777_());
                stack.m_41764_(0);
            } else if (ItemStack.m_150942_(cur, stack)) {
                int can = Math.min(cur.m_41741_() - cur.m_41613_(), stack.m_41613_());
                if (can > 0) { cur.m_41769_(can); stack.m_41774_(can); }
            }
        }
    }

    private ItemStack pickaxe() {
        SimpleContainer inv = miner.getInventory();
        // All slots are searched before the main hand. With no pickaxe, harvest still runs but no
        // durability is taken.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() instanceof PickaxeItem) return s;
        }
        ItemStack hand = miner.m_21205_();
        return hand.m_41720_() instanceof PickaxeItem ? hand : ItemStack.f_41583_;
    }

    private void clearBreakProgress(ServerLevel level) {
        if (target != null) level.m_6801_(miner.m_19879_(), target, -1);
    }

    private @Nullable ServerLevel serverLevel() {
        return miner.m_9236_() instanceof ServerLevel sl ? sl : null;
    }
}
