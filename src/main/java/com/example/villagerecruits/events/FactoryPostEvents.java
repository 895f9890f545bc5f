package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.tanks.FactoryGuards;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers guard posts by block placement: a creative player places the configured marker block
 * inside a tank factory, and that spot becomes a guard post. The block placement is cancelled and
 * the post is stored in the factory's {@code guardPosts} list.
 *
 * <p>Non-creative players place blocks normally. Placing the marker outside a tank factory is an
 * ordinary placement. A spot that is already a post gets a notice.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class FactoryPostEvents {

    private FactoryPostEvents() {}

    /**
     * HIGH priority so the placement is cancelled before normal-priority listeners act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (event == null) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only creative players set guard posts; plain placement stays free for everybody.
        if (!player.m_7500_()) return;
        // With factory guards disabled, markers place as ordinary blocks.
        if (!VRConfig.COMMON.FACTORY_GUARDS_ENABLED.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockState placed = event.getPlacedBlock();
        if (placed == null || !isMarker(placed)) return;

        BlockPos pos = event.getPos();
        VillageProductionManager.Site site = factoryAt(level, pos);
        if (site == null) return; // a marker outside any tank factory is just a block

        // BlockPos compares by coordinates, so the same spot is never listed twice.
        if (site.guardPosts.contains(pos)) {
            // Already a post there: do not consume a duplicate marker block.
            event.setCanceled(true);
            player.m_5661_(Component.m_237113_("There is already a guard post here.")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return;
        }
        // Registered, not placed: the marker block never enters the world.
        site.guardPosts.add(pos);
        // The site was changed in place, so the manager is marked dirty to persist it.
        VillageProductionManager.markDirtyExternal(level);
        // A newly added post is not assigned yet - drop the current post assignments.
        FactoryGuards.forgetPosts(site);
        event.setCanceled(true);

        // Counted after the add, so the first post reads "Guard post 1".
        int n = site.guardPosts.size();
        player.m_5661_(Component.m_237113_("Guard post " + n + " set here.")
                .m_130940_(ChatFormatting.GREEN), true);
        player.m_213846_(Component.m_237113_("Guard post " + n + " set at " + pos.m_123341_() + ", "
                + pos.m_123342_() + ", " + pos.m_123343_() + ". " + "The marker is not left in the world"
                + " - the post is remembered by the factory. "
                + "/vrtanks posts clear removes them and goes back to the derived door and stores.")
                .m_130940_(ChatFormatting.GRAY));
    }

    private static boolean isMarker(final BlockState state) {
        String id = VRConfig.COMMON.FACTORY_GUARD_POST_MARKER.get();
        // A missing or blank marker id disables post placement entirely.
        if (id == null || id.isBlank()) return false;
        ResourceLocation want = ResourceLocation.m_135820_(id.trim());
        // A null id from parsing is treated as "no marker".
        if (want == null) return false;
        // A block with no registry key gives null here, and equals(null) is false.
        ResourceLocation have = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return want.equals(have);
    }

    /** A tank-factory site whose footprint (anchor ± max(8, side/2) horizontally, ±12 vertically) holds the position. */
    private static VillageProductionManager.Site factoryAt(final ServerLevel level, final BlockPos pos) {
        // The first matching site wins when footprints overlap.
        for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
            if (s == null || s.anchor == null) continue;
            if (s.subtype != ProductionSubtype.TANK_FACTORY) continue;
            // Example: side 24 gives reach 12; side 10 gives max(8, 5) = 8; side 17 gives 8
            // (integer division).
            int reach = Math.max(8, ProductionSiteGeometry.footprintSide(level, s.anchor, s.structureKey) / 2);
            if (Math.abs(pos.m_123341_() - s.anchor.m_123341_()) <= reach
                    && Math.abs(pos.m_123343_() - s.anchor.m_123343_()) <= reach
                    && Math.abs(pos.m_123342_() - s.anchor.m_123342_()) <= 12) {
                return s;
            }
        }
        return null;
    }
}
