package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.VillageFireProtection;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.tanks.FactoryWatch;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * AI-village storage and player-built storage access rules.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageChestAccessEvents {

    /**
     * Compared against squared distance, 160 × 160 = 25600.
     */
    private static final double MAX_CHEST_DIST = 160.0;

    /**
     * Verdict for a single container open. Produced by {@link #evaluate}.
     */
    public enum StorageAccess {
        /** No rule applies — let the vanilla container open normally. */
        NOT_STORAGE,
        /** Allow access. */
        ALLOW,
        /** Deny with the faction-leader message (player village storage). */
        DENY_PLAYER,
        /** Deny with the AI-village message (trade via merchant instead). */
        DENY_AI,
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        // Only blocks whose block entity is a Container reach the rules. Everything else is
        // untouched.
        if (!(level.m_7702_(pos) instanceof Container)) return;

        switch (evaluate(level, pos, player)) {
            case DENY_AI -> denyAiAccess(event, player);
            case DENY_PLAYER -> denyAccess(event, player);
            // Both ALLOW and NOT_STORAGE leave the event uncancelled.
            default -> { /* ALLOW or NOT_STORAGE — pass through */ }
        }
    }

    /**
     * Decision tree for container access. Order:
     *
     *  1. Tank-factory storage (see {@link #factoryChestAccess}).
     *  2. Any chest inside an AI village's claim AND inside its works
     *     footprint — denied unless the player is a member of the owning
     *     faction with a chest grant for that claim. Creative+OP admin bypass.
     *  3. Creative+OP admin bypass for everything else.
     *  4. Designated player storage chests of a village centre.
     *  5. Village / deposit chests within MAX_CHEST_DIST of a centre of a
     *     player faction or of the player's own faction.
     *  Anything else is not storage.
     */
    public static StorageAccess evaluate(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (level == null || pos == null || player == null) return StorageAccess.NOT_STORAGE;
        // Null for a single chest. Every "other" probe below is guarded against that.
        BlockPos other = PlayerStorageChest.otherHalf(level, pos);
        boolean creativeAdmin = player.m_20310_(2) && player.m_7500_();

        // 1. Tank-factory strongbox.
        StorageAccess tank = factoryChestAccess(level, pos, player);
        // The factory rule runs before any admin bypass, so creativeAdmin does not skip factory
        // guards or tamper alerts.
        if (tank != StorageAccess.NOT_STORAGE) return tank;

        // 2. AI-village ownership. Probe both halves of a double-chest.
        String aiOwner = aiVillageChestOwner(level, pos);
        if (aiOwner == null && other != null) aiOwner = aiVillageChestOwner(level, other);
        if (aiOwner != null) {
            if (creativeAdmin) return StorageAccess.ALLOW;
            // Members of the owning faction get through only with an
            // explicit chest grant for this claim; everyone else hits DENY_AI.
            Long ck = VillageClaimIntegration.getClaimCenterKeyAt(level, pos);
            if (ck == null && other != null) {
                ck = VillageClaimIntegration.getClaimCenterKeyAt(level, other);
            }
            // With no claim key found on either half, even members are denied.
            if (ck != null && isMember(player, aiOwner)
                    && PlayerVillagePermissions.isChestGranted(level, aiOwner, ck, player.m_20148_())) {
                return StorageAccess.ALLOW;
            }
            return StorageAccess.DENY_AI;
        }

        // 3. Admin bypass.
        if (creativeAdmin) return StorageAccess.ALLOW;

        // 4. Designated storage chest. Probe both halves of a double-chest.
        Long designated = PlayerStorageChest.centerKeyOf(pos.m_121878_());
        if (designated == null && other != null) designated = PlayerStorageChest.centerKeyOf(other.m_121878_());
        if (designated != null) {
            String owner = ownerOfCenterKey(level, designated);
            // A designated chest is claimed here only if its owner is a player faction or the
            // player holds a grant. Otherwise the decision falls through to step 5.
            if (owner != null && (PlayerBuildConsent.isPlayerFaction(owner)
                    || PlayerVillagePermissions.isChestGranted(level, owner, designated, player.m_20148_()))) {
                if (isLeaderHere(player, owner)) return StorageAccess.ALLOW;
                if (isMember(player, owner)
                        && PlayerVillagePermissions.isChestGranted(level, owner, designated, player.m_20148_())) {
                    return StorageAccess.ALLOW;
                }
                // Any non-leader without member-plus-grant, outsiders included, gets the
                // player-storage message.
                return StorageAccess.DENY_PLAYER;
            }
        }

        // 5. Village and deposit chests near a faction centre.
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            if (faction == null || faction.id == null) continue;
            // AI factions are considered only for their own members. Other players skip them.
            if (!PlayerBuildConsent.isPlayerFaction(faction.id) && !isMember(player, faction.id)) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                // The first centre whose chest matches decides the result. Later centres and
                // factions are never consulted.
                if (center == null || center.m_123331_(pos) > MAX_CHEST_DIST * MAX_CHEST_DIST) continue;
                if (!isVillageChest(center, pos) && (other == null || !isVillageChest(center, other))) continue;

                if (isLeaderHere(player, faction.id)) return StorageAccess.ALLOW;
                if (isMember(player, faction.id) && PlayerVillagePermissions.isChestGranted(level,
                        faction.id, VillageFaction.centerKey(center), player.m_20148_())) {
                    return StorageAccess.ALLOW;
                }
                // The denial message follows the faction kind, not the chest kind.
                return PlayerBuildConsent.isPlayerFaction(faction.id)
                        ? StorageAccess.DENY_PLAYER
                        : StorageAccess.DENY_AI;
            }
        }
        return StorageAccess.NOT_STORAGE;
    }

    /**
     * Walks {@link VillageProductionManager#allSites()} and returns the
     * verdict for a storage block that lies inside a
     * {@link ProductionSubtype#TANK_FACTORY} structure's footprint:
     * <ul>
     *   <li>{@link StorageAccess#ALLOW} — the player is welcome at the factory.</li>
     *   <li>Otherwise a tamper alert fires, then {@link StorageAccess#ALLOW}
     *       when the FACTORY_LOOTABLE config is enabled, else
     *       {@link StorageAccess#DENY_AI}.</li>
     *   <li>{@link StorageAccess#NOT_STORAGE} — not inside a factory, or
     *       the factory's faction no longer exists.</li>
     * </ul>
     */
    private static StorageAccess factoryChestAccess(ServerLevel level, BlockPos pos, ServerPlayer player) {
        for (VillageProductionManager.Site site : VillageProductionManager.allSites()) {
            if (site == null || site.anchor == null) continue;
            if (site.subtype != ProductionSubtype.TANK_FACTORY) continue;
            // Reach is half the footprint side but at least 8. Side 30 gives 15, side 10 gives 8.
            // The check is a square column with a ±12 height band.
            int reach = Math.max(8, ProductionSiteGeometry.footprintSide(level, site.anchor, site.structureKey) / 2);
            if (Math.abs(pos.m_123341_() - site.anchor.m_123341_()) > reach) continue;
            if (Math.abs(pos.m_123343_() - site.anchor.m_123343_()) > reach) continue;
            if (Math.abs(pos.m_123342_() - site.anchor.m_123342_()) > 12) continue;

            VillageFaction owner = VillageFactionManager.getFaction(site.factionId);
            // The first covering site with a missing faction returns NOT_STORAGE without looking
            // at other overlapping sites.
            if (owner == null) return StorageAccess.NOT_STORAGE;

            FactoryGuards.Access who = FactoryGuards.accessFor(player, owner);
            if (who == FactoryGuards.Access.WELCOME) return StorageAccess.ALLOW;

            // Not welcome: report the tampering attempt.
            FactoryWatch.tamperedWith(level, player, owner, site);
            boolean lootable = VRConfig.COMMON.FACTORY_LOOTABLE.get();
            return lootable ? StorageAccess.ALLOW : StorageAccess.DENY_AI;
        }
        return StorageAccess.NOT_STORAGE;
    }

    private static boolean isLeaderHere(ServerPlayer player, String factionId) {
        return LeaderInteractionManager.isFactionLeader(player, factionId);
    }

    private static boolean isMember(ServerPlayer player, String factionId) {
        // A null from m_5647_ means not a member. factionId must be non-null, which every caller
        // here ensures.
        return player.m_5647_() != null && factionId.equals(player.m_5647_().m_5758_());
    }

    private static void denyAccess(PlayerInteractEvent.RightClickBlock event, ServerPlayer player) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        player.m_5661_(Component.m_237113_(
                "§cOnly the faction leader can open the village storage."), true);
    }

    /** Deny message for AI-village stores. */
    private static void denyAiAccess(PlayerInteractEvent.RightClickBlock event, ServerPlayer player) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        player.m_5661_(Component.m_237113_(
                "§cThis is an AI village's storage — trade with its merchant instead."), true);
    }

    // looking up the claimed-faction at the chest position.
    private static String aiVillageChestOwner(ServerLevel level, BlockPos pos) {
        // Must be housed inside the claimed works footprint.
        if (!VillageFireProtection.isInWorksFootprint(level, pos)) {
            return null;
        }
        String owner = VillageClaimIntegration.getFactionIdAt(level, pos);
        if (owner == null) return null;
        // Player villages are not handled as AI-village storage.
        if (PlayerBuildConsent.isPlayerFaction(owner)) return null;
        return owner;
    }

    /**
     * Best-effort lookup of the owning faction for a centerKey. Probes
     * the chunk centre via {@link VillageClaimIntegration#getFactionIdAt}.
     * Returns {@code null} when no village is found at that location.
     */
    private static String ownerOfCenterKey(ServerLevel level, long centerKey) {
        // The key holds chunk x in the high 32 bits and chunk z in the low 32. Example: cx 2, cz
        // -1 probes block (40, 64, -8).
        int cx = (int) (centerKey >> 32);
        int cz = (int) centerKey;
        BlockPos probe = new BlockPos((cx << 4) + 8, 64, (cz << 4) + 8);
        return VillageClaimIntegration.getFactionIdAt(level, probe);
    }

    private static boolean isVillageChest(BlockPos center, BlockPos pos) {
        long centerKey = VillageFaction.centerKey(center);
        // Designated chests are matched by the pos.m_121878_() long value. Deposit chests are
        // matched by BlockPos equality.
        if (PlayerStorageChest.chestsOf(centerKey).contains(pos.m_121878_())) return true;
        for (BlockPos deposit : VillageProductionManager.depositChestsOf(center)) {
            if (deposit != null && deposit.equals(pos)) return true;
        }
        return false;
    }
}
