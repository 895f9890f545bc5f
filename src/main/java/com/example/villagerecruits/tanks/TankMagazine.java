/*
 * Uses the containers around a faction's tank factories as its stock: barrels hold shells, and
 * every other container not denied by StorageBlocks holds factory materials. Both lookups scan a
 * box around each loaded factory anchor, sized by magazineReach in x and z and by 12 blocks up and
 * down, skipping positions whose chunk is absent. count, store, withdraw and roomFor work on the
 * barrel list; stocked, deliverMaterial and takeMaterial work on the chest list. Nothing is
 * cached, so every call rescans the world and sees containers as they stand at that moment.
 */
package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.util.StorageBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shells live in the village's own crates.
 *
 * A tank's magazine is the set of barrels around its faction's tank factories.
 * The other containers around those factories hold the factory's materials.
 */
public final class TankMagazine {

    private TankMagazine() {}

    /** Base half-size of the box around a factory anchor that is searched for containers. */
    private static final int MAGAZINE_RADIUS_XZ = 20;
    private static final int MAGAZINE_RADIUS_Y  = 12;

    // -----------------------------------------------------------------------

    /** The registered shell, or null if no light tank ammunition is known. */
    public static Item shellItem() {
        // Only the first entry of the light tank's ammunition list is used as the shell item.
        String[] ammo = TankBridge.AMMO.get("tank_light");
        if (ammo == null || ammo.length == 0) return null;
        return ForgeRegistries.ITEMS.getValue(
                ResourceLocation.fromNamespaceAndPath("laendli_transport", ammo[0]));
    }

    public static boolean isShell(ItemStack stack) {
        // A null or empty stack is never a shell, and no stack is a shell while shellItem returns
        // null.
        if (stack == null || stack.m_41619_()) return false;
        Item shell = shellItem();
        return shell != null && stack.m_150930_(shell);
    }

    // -----------------------------------------------------------------------
    // Where the ammunition lives
    // -----------------------------------------------------------------------

    /** The barrels around this faction's tank factories whose anchors are loaded. */
    public static List<Container> magazinesOf(ServerLevel level, VillageFaction faction) {
        List<Container> out = new ArrayList<>();
        if (level == null || faction == null) return out;

        // sitesOf filters by faction id here, while chestsOf filters allSites by hand; both end up
        // with the same factories.
        for (VillageProductionManager.Site site : VillageProductionManager.sitesOf(faction.id)) {
            if (site == null || site.subtype != ProductionSubtype.TANK_FACTORY) continue;
            // Factories whose anchor position is not loaded contribute no barrels, so their shells
            // are invisible to count, store and withdraw until they load again.
            if (site.anchor == null || !level.m_143340_(site.anchor)) continue;
            collectContainers(level, site.anchor, magazineReach(level, site), out);
        }
        return out;
    }

    /** How far the containers lie from the factory: the base radius, or the footprint's
     *  own half-width plus a small margin, whichever is wider. */
    private static int magazineReach(ServerLevel level, VillageProductionManager.Site site) {
        try {
            // Example: a footprint side of 50 gives 50 / 2 + 6 = 31, wider than 20; a side of 20
            // gives 16, so the base 20 wins.
            int side = ProductionSiteGeometry.footprintSide(level, site.anchor, site.structureKey);
            return Math.max(MAGAZINE_RADIUS_XZ, side / 2 + 6);
        } catch (Throwable ignored) {
            return MAGAZINE_RADIUS_XZ;
        }
    }

    /** Every non-barrel, non-denied container around this faction's loaded tank factories. */
    public static List<Container> chestsOf(ServerLevel serverLevel, VillageFaction faction) {
        List<Container> chests = new ArrayList<>();
        if (serverLevel == null || faction == null) return chests;

        // Only THIS village's factories.
        for (VillageProductionManager.Site site : VillageProductionManager.allSites()) {
            if (site == null || site.subtype != ProductionSubtype.TANK_FACTORY) continue;
            if (site.anchor == null || !serverLevel.m_143340_(site.anchor)) continue;
            // A faction with a null id matches no factory and gets an empty list.
            if (faction.id == null || !faction.id.equals(site.factionId)) continue;
            // Same reach as magazinesOf.
            int reach = magazineReach(serverLevel, site);
            BlockPos min = site.anchor.m_7918_(-reach, -MAGAZINE_RADIUS_Y, -reach);
            BlockPos max = site.anchor.m_7918_(reach, MAGAZINE_RADIUS_Y, reach);
            // The box is inclusive on both corners; at reach 20 it covers 41 × 25 × 41 = 41,025
            // positions per factory.
            for (BlockPos p : BlockPos.m_121940_(min, max)) {
                // Shifting by 4 gives the chunk coordinate and floors negatives, so x = -1 falls
                // in chunk -1, not 0.
                if (!serverLevel.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
                // A position counts only when its block entity is a Container and the block state
                // is not on the StorageBlocks deny list.
                if (serverLevel.m_7702_(p) instanceof Container
                        && !StorageBlocks.isDeniedContainer(serverLevel.m_8055_(p))) {
                    // Barrels are the shell magazine, not material storage.
                    if (serverLevel.m_8055_(p).m_60734_() instanceof BarrelBlock) continue;
                    chests.add((Container) serverLevel.m_7702_(p));
                }
            }
        }
        return chests;
    }

    /**
     * The average position of the non-denied containers around a factory, or null
     * if there are none.
     */
    public static BlockPos storesAreaOf(ServerLevel serverLevel, VillageProductionManager.Site factory) {
        if (serverLevel == null || factory == null || factory.anchor == null) return null;
        // This reach is the larger of 8 and half the footprint side, with no +6 margin; a side of
        // 30 gives 15.
        int reach = Math.max(8, ProductionSiteGeometry
                .footprintSide(serverLevel, factory.anchor, factory.structureKey) / 2);

        long sx = 0, sy = 0, sz = 0, n = 0;
        BlockPos min = factory.anchor.m_7918_(-reach, -MAGAZINE_RADIUS_Y, -reach);
        BlockPos max = factory.anchor.m_7918_(reach, MAGAZINE_RADIUS_Y, reach);
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            if (!serverLevel.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
            // Denied containers are left out of the average, but barrels are included, unlike in
            // chestsOf.
            if (StorageBlocks.isDeniedContainer(serverLevel.m_8055_(p))) continue;
            if (serverLevel.m_7702_(p) instanceof Container) { sx += p.m_123341_(); sy += p.m_123342_(); sz += p.m_123343_(); n++; }
        }
        if (n == 0) return null;
        // Integer division truncates toward zero, so x values summing to -3 over 2 containers
        // average to -1.
        return new BlockPos((int)(sx / n), (int)(sy / n), (int)(sz / n));
    }

    /**
     * Put material into the factory's chests, filling empty slots and topping up
     * partial stacks. Returns how much went in.
     */
    public static int deliverMaterial(ServerLevel serverLevel, VillageFaction faction, Item material, int have) {
        if (material == null || have <= 0) return 0;
        int left = have;
        // Containers are filled in scan order, and within each one in slot order, until the amount
        // runs out.
        for (Container c : chestsOf(serverLevel, faction)) {
            for (int i = 0; i < c.m_6643_() && left > 0; i++) {
                ItemStack cur = c.m_8020_(i);
                if (cur.m_41619_()) {
                    // Example with a max stack size of 64 and have = 100: an empty slot takes 64,
                    // leaving 36; a later stack of 50 takes 14, leaving 22.
                    int put = Math.min(left, new ItemStack(material).m_41741_());
                    c.m_6836_(i, new ItemStack(material, put));
                    left -= put;
                } else if (cur.m_150930_(material) && cur.m_41613_() < cur.m_41741_()) {
                    int put = Math.min(left, cur.m_41741_() - cur.m_41613_());
                    // The stack returned by the container is grown in place rather than replaced.
                    cur.m_41769_(put);
                    left -= put;
                }
            }
            // setChanged runs on every container visited, whether or not anything was put into it.
            c.m_6596_();
            if (left <= 0) break;
        }
        // The return value is what actually went in; anything that found no room is not stored
        // anywhere.
        return have - left;
    }

    /** How much of an item the village's chests hold right now. */
    public static int stocked(ServerLevel serverLevel, VillageFaction faction, Item material) {
        if (material == null) return 0;
        int n = 0;
        for (Container c : chestsOf(serverLevel, faction)) {
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack cur = c.m_8020_(i);
                // Empty stacks are skipped before the item test.
                if (!cur.m_41619_() && cur.m_150930_(material)) n += cur.m_41613_();
            }
        }
        return n;
    }

    /** Draw material from the village's chests. Returns the amount taken. */
    public static int takeMaterial(ServerLevel serverLevel, VillageFaction faction, Item material, int want) {
        if (material == null || want <= 0) return 0;
        int took = 0;
        for (Container c : chestsOf(serverLevel, faction)) {
            boolean dirty = false;
            for (int i = 0; i < c.m_6643_() && took < want; i++) {
                ItemStack cur = c.m_8020_(i);
                if (cur.m_41619_() || !cur.m_150930_(material)) continue;
                // Takes no more than the stack holds and no more than is still wanted, so the
                // total never exceeds want.
                int n = Math.min(want - took, cur.m_41613_());
                cur.m_41774_(n);
                // A stack shrunk to nothing is replaced with the shared empty stack so the slot
                // reads as free.
                if (cur.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                took += n;
                dirty = true;
            }
            // Only containers that actually lost items are marked changed.
            if (dirty) c.m_6596_();
            if (took >= want) break;
        }
        return took;
    }

    /** Is this position inside the search box of some tank factory? */
    public static boolean isFactoryContainerAt(ServerLevel level, BlockPos pos) {
        if (pos == null || level == null) return false;
        for (VillageProductionManager.Site site : VillageProductionManager.allSites()) {
            // Every tank factory is checked, whatever its faction and whether or not its anchor is
            // loaded.
            if (site == null || site.subtype != ProductionSubtype.TANK_FACTORY || site.anchor == null) continue;
            int reach = MAGAZINE_RADIUS_XZ;
            try {
                // Uses the same widening as magazineReach but reads the footprint without a level;
                // on failure the reach stays at 20.
                int side = ProductionSiteGeometry.footprintSide(null, site.anchor, site.structureKey);
                reach = Math.max(reach, side / 2 + 6);
            } catch (Throwable ignored) {}
            // This is a pure box test: it is true for any position in range, whether or not a
            // container stands there.
            if (inMagazineBox(site.anchor, pos, reach)) return true;
        }
        return false;
    }

    /**
     * This overload always uses the base radius of 20, without any footprint widening.
     */
    private static boolean inMagazineBox(BlockPos anchor, BlockPos pos) {
        return inMagazineBox(anchor, pos, MAGAZINE_RADIUS_XZ);
    }

    /** The search box: halfXZ wide in x and z, a fixed height in y. */
    private static boolean inMagazineBox(BlockPos anchor, BlockPos pos, int halfXZ) {
        // Example: with the anchor at (0, 64, 0) and halfXZ 20, (20, 76, -20) is inside and (21,
        // 64, 0) is outside.
        return Math.abs(pos.m_123341_() - anchor.m_123341_()) <= halfXZ
                && Math.abs(pos.m_123343_() - anchor.m_123343_()) <= halfXZ
                && Math.abs(pos.m_123342_() - anchor.m_123342_()) <= MAGAZINE_RADIUS_Y;
    }

    /**
     * This overload searches only the base 20-block radius.
     */
    private static void collectContainers(ServerLevel serverLevel, BlockPos anchor, List<Container> out) {
        collectContainers(serverLevel, anchor, MAGAZINE_RADIUS_XZ, out);
    }

    /** Collects the barrels within [reach] of the anchor. */
    private static void collectContainers(ServerLevel serverLevel, BlockPos anchor, int reach, List<Container> out) {
        BlockPos min = anchor.m_7918_(-reach, -MAGAZINE_RADIUS_Y, -reach);
        BlockPos max = anchor.m_7918_(reach, MAGAZINE_RADIUS_Y, reach);
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            if (!serverLevel.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
            // The block is checked to be a barrel before its block entity is fetched, so other
            // containers are never added here.
            if (!(serverLevel.m_8055_(p).m_60734_() instanceof BarrelBlock)) continue;
            BlockEntity be = serverLevel.m_7702_(p);
            if (be instanceof Container c) out.add(c);
        }
    }

    // -----------------------------------------------------------------------
    // Stock
    // -----------------------------------------------------------------------

    public static int count(ServerLevel serverLevel, VillageFaction faction) {
        // With no known shell item, the stock is 0 whatever the barrels hold.
        Item shell = shellItem();
        if (shell == null) return 0;
        int total = 0;
        for (Container c : magazinesOf(serverLevel, faction)) {
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (!s.m_41619_() && s.m_150930_(shell)) total += s.m_41613_();
            }
        }
        return total;
    }

    /** Put shells into barrels that have room, in slot order. */
    public static int store(ServerLevel serverLevel, VillageFaction faction, int shells) {
        Item shell = shellItem();
        if (shell == null || shells <= 0) return 0;

        int left = shells;
        for (Container c : magazinesOf(serverLevel, faction)) {
            // Filling follows the same order and rules as deliverMaterial, but targets barrels
            // only.
            for (int i = 0; i < c.m_6643_() && left > 0; i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_()) {
                    int put = Math.min(left, new ItemStack(shell).m_41741_());
                    c.m_6836_(i, new ItemStack(shell, put));
                    left -= put;
                } else if (s.m_150930_(shell) && s.m_41613_() < s.m_41741_()) {
                    int put = Math.min(left, s.m_41741_() - s.m_41613_());
                    s.m_41769_(put);
                    left -= put;
                }
            }
            c.m_6596_();
            if (left <= 0) break;
        }
        // Shells that found no room in any barrel are not counted and are not kept.
        return shells - left;
    }

    /** Draw shells for a tank to carry away. Returns how many it actually got. */
    public static int withdraw(ServerLevel serverLevel, VillageFaction faction, int wanted) {
        Item shell = shellItem();
        if (shell == null || wanted <= 0) return 0;

        int got = 0;
        for (Container c : magazinesOf(serverLevel, faction)) {
            boolean touched = false;
            for (int i = 0; i < c.m_6643_() && got < wanted; i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_() || !s.m_150930_(shell)) continue;
                // Example: wanted 10 and stacks of 4 and 8 in that order: the first gives 4 and is
                // emptied, then the second gives 6 and keeps 2.
                int take = Math.min(wanted - got, s.m_41613_());
                s.m_41774_(take);
                if (s.m_41619_()) c.m_6836_(i, ItemStack.f_41583_);
                got += take;
                touched = true;
            }
            if (touched) c.m_6596_();
            if (got >= wanted) break;
        }
        return got;
    }

    /** Room left for shells, so the factory stops before it overproduces. */
    public static int roomFor(ServerLevel serverLevel, VillageFaction faction) {
        Item shell = shellItem();
        if (shell == null) return 0;
        // An empty slot counts as one full stack of shells.
        int unit = new ItemStack(shell).m_41741_();

        int room = 0;
        for (Container c : magazinesOf(serverLevel, faction)) {
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                // Example with a max stack size of 16: an empty slot adds 16 and a stack of 10
                // shells adds 6; slots holding other items add nothing.
                if (s.m_41619_()) room += unit;
                else if (s.m_150930_(shell)) room += Math.max(0, s.m_41741_() - s.m_41613_());
            }
        }
        return room;
    }

    // -----------------------------------------------------------------------
    // The factory
    // -----------------------------------------------------------------------

    /** Is there a tank factory among this village's productions? */
    public static boolean hasFactory(VillageFaction faction) {
        if (faction == null) return false;
        // Whether the anchor is loaded does not matter here, unlike in magazinesOf, so a factory
        // can exist while no barrels are visible.
        for (VillageProductionManager.Site site : VillageProductionManager.sitesOf(faction.id)) {
            if (site != null && site.subtype == ProductionSubtype.TANK_FACTORY) return true;
        }
        return false;
    }

    public static boolean required() {
        return VRConfig.COMMON.TANK_FACTORY_REQUIRED.get();
    }

    /** A one-line status of the faction's factory and magazine, for the /vrtanks command. */
    public static String describe(ServerLevel level, VillageFaction faction) {
        if (!required()) {
            // When a factory is not required, the other checks are skipped and this message is
            // returned at once.
            return "factory: not required (tanks.factoryRequired off, ammo is free)";
        }
        if (!hasFactory(faction)) {
            return "factory: NONE - no tanks and no shells until one is built (/vrtanks factory forces the next plot)";
        }
        // An empty list here means the factory exists but no anchor is loaded, since hasFactory
        // already passed.
        List<Container> mags = magazinesOf(level, faction);
        if (mags.isEmpty()) {
            return "factory: yes, but no village holding one is loaded right now - shells cannot be made or drawn this pass";
        }
        Item shell = shellItem();
        // count and roomFor each rescan the barrels, so the figures are read in two separate
        // passes.
        return "factory: yes, " + mags.size() + " crate(s) loaded, " + count(level, faction)
                + " shell(s) with room for " + roomFor(level, faction) + " more, of "
                + (shell == null ? "?" : ForgeRegistries.ITEMS.getKey(shell));
    }

    /** May this faction produce tanks and shells? */
    public static boolean mayProduce(VillageFaction faction) {
        // When factories are required, any tank factory counts, loaded or not; when they are not
        // required, every faction may produce, including a null one.
        return !required() || hasFactory(faction);
    }
}
