package com.example.villagerecruits.events;

import com.example.villagerecruits.claim.VillageClaimConquestHandler;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.PlayerVillagePermissions;
import com.example.villagerecruits.structures.VillageFireProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageGriefProtection {

    private VillageGriefProtection() {}

    /** Breaking a block inside a protected village zone needs build rights. */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!VRConfig.COMMON.LEADER_ONLY_BLOCK_BREAKING.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only the f_46428_ level is protected; block breaks in any other level are never checked
        // here.
        if (level.m_46472_() != Level.f_46428_) return;

        BlockPos pos = event.getPos();
        // Village protection zones come in two kinds:
        //   · a registered village claim — the whole claim counts as the village's; and
        //   · a village work-footprint.
        // A few free blocks are never guarded. Only players are checked; the leader and members
        // with granted rights may still break.
        VillageFireProtection.FootOwner prot = protectionOwnerAt(level, pos);
        if (prot == null) return; // not a protected site — breaking is free
        String owner = prot.factionId();
        Long centerKey = prot.centerKey();
        // The three blocks in isFreeLootBlock can be broken by anyone inside a zone. The check
        // runs after the zone lookup because it only matters inside a zone.
        if (isFreeLootBlock(event.getState().m_60734_())) return;

        Player p = event.getPlayer();
        // A break by a Player that is not a ServerPlayer passes unchecked.
        if (!(p instanceof ServerPlayer player)) return;

        // A creative-mode OP admin is never subject to village protection. Survival ops stay subject to it.
        if (isCreativeAdmin(player)) return;

        // Containers are first checked against the chest-access rule: a player who may not open the
        // storage may not break it either. Otherwise the normal build-rights check below applies.
        if (level.m_7702_(pos) instanceof Container) {
            switch (VillageChestAccessEvents.evaluate(level, pos, player)) {
                case DENY_AI -> {
                    event.setCanceled(true);
                    player.m_5661_(Component.m_237113_(
                            "§cThis is an AI village's storage — trade with its merchant instead."), true);
                    return;
                }
                case DENY_PLAYER -> {
                    event.setCanceled(true);
                    player.m_5661_(Component.m_237113_(
                            "§cThis is the village storage — you are not allowed to open it, so you cannot break it either."), true);
                    return;
                }
                default -> { /* fall through to the normal build-rights check below */ }
            }
        }

        if (hasBuildRight(level, owner, centerKey, player)) return;

        event.setCanceled(true);
        player.m_5661_(Component.m_237113_(
                "§cThis is a village build — only the faction leader can break it."), true);
    }

    /** Placing a block in a protected village zone — leader-only if configured. */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!VRConfig.COMMON.LEADER_ONLY_BLOCK_PLACING.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        // Only ServerPlayer placements are gated; blocks placed by other entities are never
        // blocked.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BlockPos pos = event.getPos();
        // Same protection zones as for breaking: a registered village claim or a work-footprint.
        VillageFireProtection.FootOwner prot = protectionOwnerAt(level, pos);
        if (prot == null) return;
        String owner = prot.factionId();
        Long centerKey = prot.centerKey();

        // Creative-mode OP admins are exempt (see onBlockBreak). Survival ops are not.
        if (isCreativeAdmin(player)) return;

        // Building is gated by build rights only (leader, or a faction member granted rights in this village).
        if (hasBuildRight(level, owner, centerKey, player)) return;

        event.setCanceled(true);
        // The client already predicted the placement; resend the open menu's contents so the item
        // doesn't stay out of sync.
        player.f_36096_.m_150429_();
        player.m_5661_(Component.m_237113_(
                "§cThis is a village — only the faction leader can build here."), true);
    }

    /**
     * Emptying or filling a bucket by clicking a block in a protected village zone. Pouring checks the
     * clicked block and the block in front of the clicked face; taking fluid checks only the clicked
     * block. When denied, the inventory and the affected block(s) are resent so the client drops its
     * predicted bucket use.
     */
    @SubscribeEvent
    public static void onBucketUse(FillBucketEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof BlockHitResult hit)) return;

        // Bucket holding fluid → pour; empty bucket → take fluid.
        boolean pouring = holdsFluid(event.getEmptyBucket());
        // Pouring is gated by the placing toggle and taking fluid by the breaking toggle, so each
        // can be turned off independently.
        if (pouring
                ? !VRConfig.COMMON.LEADER_ONLY_BLOCK_PLACING.get()
                : !VRConfig.COMMON.LEADER_ONLY_BLOCK_BREAKING.get()) return;

        BlockPos clicked = hit.m_82425_();
        // Only a pour has a front block; when taking fluid, front stays null and only the clicked
        // block is looked up.
        BlockPos front = pouring ? clicked.m_121945_(hit.m_82434_()) : null;
        VillageFireProtection.FootOwner prot = protectionOwnerAt(level, clicked);
        BlockPos denied = clicked;
        // The clicked block's zone takes precedence. The front block is consulted only when the
        // clicked block is unprotected, and then it becomes the block reported and resent.
        if (prot == null && front != null) {
            prot = protectionOwnerAt(level, front);
            denied = front;
        }
        if (prot == null) return;
        if (isCreativeAdmin(player)) return;
        if (hasBuildRight(level, prot.factionId(), prot.centerKey(), player)) return;

        event.setCanceled(true);
        player.f_36096_.m_150429_();
        // Resending the denied block reverts the client's predicted fluid change there.
        player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, denied));
        // When the clicked block was the one denied during a pour, the front block is also resent.
        // When front was the denied block, it has already been sent once.
        if (front != null && front != denied) {
            player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(level, front));
        }
        player.m_5661_(Component.m_237113_(pouring
                ? "§cThis is a village — only the faction leader can pour fluids here."
                : "§cThis is a village — only the faction leader can take fluids from here."), true);
    }

    private static boolean holdsFluid(ItemStack stack) {
        // A null stack, a non-bucket item, or a bucket whose fluid is f_76191_ counts as not
        // holding fluid, so the event is treated as taking fluid.
        return stack != null && stack.m_41720_() instanceof BucketItem bucket
                && bucket.getFluid() != Fluids.f_76191_;
    }

    /**
     * The faction leader may build and break anywhere in the faction's villages. A faction member needs
     * break rights granted in that village ({@link PlayerVillagePermissions}).
     */
    private static boolean hasBuildRight(ServerLevel level, String owner, Long centerKey, ServerPlayer player) {
        // A leader passes even when centerKey is null.
        if (LeaderInteractionManager.isFactionLeader(player, owner)) return true;
        // A null centerKey can come from a footprint owner; in that case only the leader has build
        // rights.
        return isMember(player, owner) && centerKey != null
                && PlayerVillagePermissions.isBreakGranted(level, owner, centerKey, player.m_20148_());
    }

    /**
     * The village protection zone at this block, or {@code null}: a registered village claim first,
     * otherwise the owner of a village work-footprint.
     */
    private static VillageFireProtection.FootOwner protectionOwnerAt(ServerLevel level, BlockPos pos) {
        // The claim is checked before the footprint, so a block in both reports the claim's
        // faction and center.
        String factionId = VillageClaimIntegration.getFactionIdAt(level, pos);
        if (factionId != null) {
            Long centerKey = VillageClaimIntegration.getClaimCenterKeyAt(level, pos);
            // Only a claim whose center key is a genuine village-claim center counts; any other claim
            // falls through to the footprint check below.
            if (centerKey != null
                    && VillageClaimConquestHandler.isVillageClaim(level, factionId,
                            centerFromKey(centerKey))) {
                return new VillageFireProtection.FootOwner(factionId, centerKey);
            }
        }
        if (!VillageFireProtection.isInWorksFootprint(level, pos)) return null;
        return VillageFireProtection.footprintOwnerAt(level, pos);
    }

    /** Splits a packed center key (chunk x in the high half, chunk z in the low half) back into the
     *  middle of that chunk, at y=64. */
    private static BlockPos centerFromKey(long centerKey) {
        // The arithmetic shift keeps the sign of x, and the int cast of the low half recovers a
        // signed z. Example: x=2, z=-3 packed gives BlockPos(40, 64, -40).
        int cx = (int) (centerKey >> 32);
        int cz = (int) centerKey;
        // y is always 64, whatever height the claim sits at.
        return new BlockPos(cx * 16 + 8, 64, cz * 16 + 8);
    }

    /** A creative-mode OP — the only kind of admin granted the village build/break pass. */
    private static boolean isCreativeAdmin(ServerPlayer player) {
        // Both checks must hold; an op outside creative, or a creative player without op level 2,
        // gets no pass.
        return player.m_20310_(2) && player.m_7500_();
    }

    private static boolean isMember(ServerPlayer player, String factionId) {
        // Membership means the player's team m_5758_() equals factionId; a player with no team is
        // never a member.
        return player.m_5647_() != null && factionId.equals(player.m_5647_().m_5758_());
    }

    private static boolean isFreeLootBlock(Block block) {
        return block == Blocks.f_50075_
                || block == Blocks.f_50074_
                || block == Blocks.f_50268_;
    }

    // ── Village-land invulnerability ────────────────────────────────────────────
    // "Village land" = a registered village claim OR a work-footprint.

    /** Endermen may not pick up or place blocks while standing in village land. */
    @SubscribeEvent
    public static void onEndermanGrief(EntityMobGriefingEvent event) {
        if (!VRConfig.COMMON.ENDERMAN_BLOCK_PICKUP_PROTECT.get()) return;
        if (!(event.getEntity() instanceof EnderMan enderman)) return;
        if (!(enderman.m_9236_() instanceof ServerLevel level)) return;   // no-op client-side
        if (level.m_46472_() != Level.f_46428_) return;

        // Only the enderman's own position is tested, not the block it would take or place.
        if (protectionOwnerAt(level, enderman.m_20183_()) != null) {
            // Outside village land the result is left unchanged, so other handlers and the game
            // rule still decide.
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Explosions leave village land standing: every block in a work-footprint or a registered village
     * claim is dropped from the affected set.
     */
    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!VRConfig.COMMON.VILLAGE_BLOCKS_EXPLOSION_IMMUNE.get()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        event.getAffectedBlocks().removeIf(pos -> {
            // Any footprint block is immune, whoever owns it; the claim lookups below run only for
            // blocks outside a footprint.
            if (VillageFireProtection.isInWorksFootprint(level, pos)) return true;
            Long ck = VillageClaimIntegration.getClaimCenterKeyAt(level, pos);
            // Only a registered village's claim is immune (see protectionOwnerAt).
            if (ck == null) return false;
            String f = VillageClaimIntegration.getFactionIdAt(level, pos);
            // A claim center with no faction at the position is not immune.
            return f != null && VillageClaimConquestHandler.isVillageClaim(level, f, centerFromKey(ck));
        });
    }
}
