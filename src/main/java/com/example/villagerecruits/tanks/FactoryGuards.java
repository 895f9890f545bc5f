package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The factory's own garrison.
 *
 * Guards are picked from the owning faction's soldiers already near the
 * factory, never spawned. Each guard gets a post inside the building, a home
 * restriction around it and a held position. The class also decides how the
 * watch treats a player at the factory.
 */
public final class FactoryGuards {

    private FactoryGuards() {}

    /** Tag: this recruit holds a factory post. */
    public static final String TAG_GUARD = "VR_FactoryGuard";
    /** Which factory this guard stands at: VillageFaction.centerKey(anchor). */
    private static final String TAG_SITE = "VR_FactoryGuardSite";

    /** How close to the factory a soldier must be to be picked, and the reach of guard lookups. */
    private static final int PICK_RADIUS = 40;

    /** Home restriction radius around a guard's post. */
    private static final int POST_RADIUS = 12;

    public static boolean isGuard(Entity e) {
        // An absent tag reads as false.
        return e != null && e.getPersistentData().m_128471_(TAG_GUARD);
    }

    // ======================================================================
    // Manning
    // ======================================================================

    /** Run by the manager each evaluation. Keeps the watch staffed, posted and armed. */
    public static void tick(ServerLevel level, VillageProductionManager.Site site, VillageFaction faction) {
        if (level == null || site == null || faction == null) return;
        if (site.subtype != ProductionSubtype.TANK_FACTORY) return;
        if (!VRConfig.COMMON.FACTORY_GUARDS_ENABLED.get()) return;

        // Marker blocks left in the world become declared posts.
        adoptMarkers(level, site);

        int wanted = wantedGuards(site);
        // With none wanted this returns before the discharge, so guards already posted keep their
        // tags and posts.
        if (wanted <= 0) return;

        // The leader of the nearby village group is never taken as a guard.
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(level,
                faction.id, site.center, 24.0);
        UUID leader = group == null ? null : group.leader;

        // --- Always take stock, so a shortfall can be explained ---
        AABB box = new AABB(site.anchor).m_82400_(120.0);
        List<AbstractRecruitEntity> posted = new ArrayList<>();
        List<AbstractRecruitEntity> free = new ArrayList<>();
        int seen = 0, rejWorker = 0, rejCrew = 0, rejLeader = 0, rejBusy = 0, rejFar = 0;
        for (AbstractRecruitEntity r : level.m_45976_(AbstractRecruitEntity.class, box)) {
            if (r.m_213877_() || !r.m_6084_() || r.m_21224_()) continue;
            if (!sameFaction(r, faction)) continue;
            seen++;
            // Workers and nobles are not soldiers.
            if (VillageNPCGroupManager.isNonSoldierRecruit(r)) { rejWorker++; continue; }
            // Factory crew keep their own duty.
            if (TankFactoryCrew.roleOf(r) >= 0) { rejCrew++; continue; }
            // The elected leader stays with his group.
            if (leader != null && leader.equals(r.m_20148_())) { rejLeader++; continue; }
            // Own guards are kept before the busy and distance checks. A posted guard stays posted
            // even when tagged for an attack or beyond PICK_RADIUS, up to the 120-block scan.
            if (isGuard(r)) {
                // Only guards of this factory count; another factory's guards are left at theirs.
                if (r.getPersistentData().m_128454_(TAG_SITE) == VillageFaction.centerKey(site.anchor)) posted.add(r);
                continue;
            }
            // Soldiers committed to an attack or a battle are left alone.
            if (r.getPersistentData().m_128471_("VR_Attacker")
                    || r.getPersistentData().m_128471_("VR_Battle")) { rejBusy++; continue; }
            // Only soldiers already within PICK_RADIUS of the building are taken.
            if (r.m_20183_().m_123331_(site.anchor) <= PICK_RADIUS * PICK_RADIUS) free.add(r);
            else rejFar++;
        }

        // Discharge surplus first.
        while (posted.size() > wanted) {
            // This removes from the end of the list in level query order, before the UUID sort.
            // Which guard is released therefore follows entity lookup order, not slot order.
            AbstractRecruitEntity g = posted.remove(posted.size() - 1);
            release(g);
        }
        // Stable slot order: the same soldier keeps the same post between evaluations.
        posted.sort(java.util.Comparator.comparing(Entity::m_20148_));

        // Fill any gap. Best weapon first, elite before rank-and-file.
        if (posted.size() < wanted) {
            free.sort((a, b) -> Integer.compare(rank(b), rank(a)));
            while (posted.size() < wanted && !free.isEmpty()) {
                AbstractRecruitEntity pick = choose(free, posted);
                free.remove(pick);
                pick.getPersistentData().m_128379_(TAG_GUARD, true);
                pick.getPersistentData().m_128356_(TAG_SITE, VillageFaction.centerKey(site.anchor));
                pick.m_6593_(Component.m_237113_("Factory Guard"));
                // The name tag stays hidden.
                pick.m_20340_(false);
                posted.add(pick);
            }
        }
        for (AbstractRecruitEntity g : posted) station(level, site, g, posted);

        if (posted.size() < wanted) {
            reportShortage(level, site, posted.size(), wanted, seen, rejWorker, rejCrew, rejLeader, rejBusy, rejFar);
        }
    }

    // ---- Diagnosis ---------------------------------------------------------
    // A shortfall is logged with the reason counts, at most once per
    // SHORT_EVERY ticks per site.
    private static final java.util.Map<Long, Long> SHORT_AT = new java.util.HashMap<>();
    private static final long SHORT_EVERY = 20L * 60L;

    private static void reportShortage(ServerLevel level, VillageProductionManager.Site site,
                                       int have, int wanted, int seen, int rejWorker, int rejCrew,
                                       int rejLeader, int rejBusy, int rejFar) {
        long key = VillageFaction.centerKey(site.anchor);
        long now = level.m_46467_();
        Long at = SHORT_AT.get(key);
        // The stamp only suppresses a report while the world time has not gone back past it. If
        // the time is set backwards, the stamp counts as stale and the next shortfall is logged at
        // once. SHORT_EVERY is 1200 ticks, one minute at 20 ticks per second.
        if (at != null && now - at < SHORT_EVERY && now >= at) return;
        SHORT_AT.put(key, now);

        LogUtils.getLogger().info(
                "[VillageRecruits][Factory] {} has {}/{} guards: {} soldier(s) of this faction "
                        + "within {} blocks - rejected {} worker/noble, {} factory crew, "
                        + "{} elected leader, {} committed to an attack, {} further than {} blocks "
                        + "from the building",
                site.anchor, have, wanted, seen, 120,
                rejWorker, rejCrew, rejLeader, rejBusy, rejFar, PICK_RADIUS);
    }

    /**
     * The soldier worth posting. Prefers to mix ranged and melee guards,
     * unless the best candidate is an elite crossbowman with a firearm. Elite
     * is an ordering preference, not a gate.
     */
    private static AbstractRecruitEntity choose(List<AbstractRecruitEntity> free,
                                                List<AbstractRecruitEntity> posted) {
        AbstractRecruitEntity best = free.get(0);
        // Rank 6 or 7 means a crossbowman carrying a firearm, elite or not. Such a pick skips the
        // ranged/melee mix.
        if (posted.isEmpty() || rank(best) >= 6) return best;
        boolean haveRanged = posted.stream()
                .anyMatch(g -> g instanceof com.talhanation.recruits.entities.IRangedRecruit);
        for (AbstractRecruitEntity c : free) {
            boolean ranged = c instanceof com.talhanation.recruits.entities.IRangedRecruit;
            // Free is sorted best first, so the first candidate of the other arm is the best of
            // that arm.
            if (ranged != haveRanged) return c; // the other arm, whatever its grade
        }
        return best;
    }

    private static int rank(AbstractRecruitEntity r) {
        // The weapon grade is doubled and elite adds one, so elite only breaks ties within a
        // weapon grade. An elite gunner is 5, a plain crossbowman with a gun is 6, and an elite
        // one is 7.
        int base = weaponRank(r) * 2;
        return EliteRecruitManager.isElite(r) ? base + 1 : base;
    }

    /** 3 crossbowman with gun, 2 gun, 1 other ranged, 0 melee. */
    private static int weaponRank(AbstractRecruitEntity r) {
        boolean gun = FirearmArsenal.carriesFirearm(r);
        if (r instanceof com.talhanation.recruits.entities.CrossBowmanEntity && gun) return 3;
        if (gun) return 2;
        return r instanceof com.talhanation.recruits.entities.IRangedRecruit ? 1 : 0;
    }

    /**
     * Puts a guard on his post: brings him back if he is outside the building
     * or far from it, restricts him around the post and holds him at a
     * standing spot beside it.
     */
    private static void station(ServerLevel level, VillageProductionManager.Site site,
                                AbstractRecruitEntity guard, List<AbstractRecruitEntity> posted) {
        // indexOf gives -1 for a guard not in the list; such a guard falls back to slot 0.
        int slot = Math.max(0, posted.indexOf(guard));
        BlockPos post = postOf(level, site, slot);
        // Guards sharing a post spread out around it.
        BlockPos stand = VRSpawn.partySpot(level, post, slot / 2, 2.0);
        if (stand == null) stand = post;
        // A standing spot outside the footprint is replaced by the post itself, so the hold always
        // lies inside.
        if (!insideFactory(level, site, stand)) stand = post;
        // A guard outside the building, or far from his post, is brought back.
        boolean outside = !insideFactory(level, site, guard.m_20183_());
        // This is a squared distance: more than 40 blocks from the post triggers the teleport even
        // inside the footprint.
        if (outside || guard.m_20183_().m_123331_(post) > 40.0 * 40.0) {
            // The 0.5 offsets put him at the centre of the block.
            VRTeleport.hardTeleport(level, guard,
                    (double) stand.m_123341_() + 0.5, (double) stand.m_123342_(), (double) stand.m_123343_() + 0.5);
        }
        // The restriction is only reset when missing or centred elsewhere, not on every
        // evaluation.
        if (!guard.m_21536_() || !guard.m_21534_().equals(post)) {
            guard.m_21446_(post, POST_RADIUS);
        }

        // Village movement goals would pull the guard off his post.
        VillageNPCGroupManager.removeVillageMovementGoals(guard);

        // Re-issue the hold only when the held place actually moved.
        Vec3 want = stand.m_252807_();
        // This is a squared distance: the hold is re-issued only when the wanted spot is more than
        // 2 blocks from the current one.
        if (!guard.getShouldHoldPos() || guard.getHoldPos() == null
                || guard.getHoldPos().m_82557_(want) > 2.0 * 2.0) {
            guard.setHoldPos(want);
            guard.setShouldHoldPos(true);
        }
    }

    /** The post for a slot; the anchor when there is none or it lies outside the building. */
    private static BlockPos postOf(ServerLevel level, VillageProductionManager.Site site, int slot) {
        List<BlockPos> posts = postsOf(level, site);
        if (posts.isEmpty()) return site.anchor;
        // Slots wrap over the posts. With 2 posts and 3 guards, slot 2 shares post 0.
        BlockPos p = posts.get(slot % posts.size());
        // This is checked again here because the footprint is read on each call and may differ
        // from when the posts were resolved.
        return insideFactory(level, site, p) ? p : site.anchor;
    }

    /**
     * Whether a position lies within the factory: half the footprint (at
     * least 3) on each horizontal axis from the anchor, and 12 blocks vertically.
     */
    private static boolean insideFactory(ServerLevel level, VillageProductionManager.Site site, BlockPos pos) {
        if (pos == null || site == null || site.anchor == null) return false;
        int[] wd = ProductionSiteGeometry.footprintWD(level, site.anchor, site.structureKey, site.rotationDeg);
        // Half the width, with a floor of 3. A width of 5 gives 5/2 = 2, raised to 3, so x spans
        // anchor-3..anchor+3. A width of 20 gives anchor-10..anchor+10.
        int hx = Math.max(3, wd[0] / 2);
        int hz = Math.max(3, wd[1] / 2);
        return Math.abs(pos.m_123341_() - site.anchor.m_123341_()) <= hx
                && Math.abs(pos.m_123343_() - site.anchor.m_123343_()) <= hz
                && Math.abs(pos.m_123342_() - site.anchor.m_123342_()) <= 12;
    }

    // Resolved posts per site, packed, with the tick they were resolved at.
    private static final Map<Long, long[]> POSTS = new HashMap<>();
    private static final Map<Long, Long> POSTS_AT = new HashMap<>();
    /** How often a site's posts are re-derived. */
    private static final long POST_RESCAN_TICKS = 600L;

    /** Clears all cached posts and shortage stamps. */
    public static void reset() { POSTS.clear(); POSTS_AT.clear(); SHORT_AT.clear(); }

    /** Drops one site's cached posts. */
    public static void forgetPosts(VillageProductionManager.Site site) {
        if (site == null || site.anchor == null) return;
        long key = VillageFaction.centerKey(site.anchor);
        POSTS.remove(key);
        POSTS_AT.remove(key);
    }

    /** Number of posts the site currently resolves. */
    public static int postCount(ServerLevel level, VillageProductionManager.Site site) {
        // This can resolve and cache the posts as a side effect.
        return postsOf(level, site).size();
    }

    private static List<BlockPos> postsOf(ServerLevel level, VillageProductionManager.Site site) {
        long key = VillageFaction.centerKey(site.anchor);
        long now = level.m_46467_();
        Long at = POSTS_AT.get(key);
        long[] cached = POSTS.get(key);
        // Same rule as the shortage stamp. The cache holds for 600 ticks (30 s), and a world time
        // earlier than the stamp forces a fresh resolve.
        if (cached != null && at != null && now - at < POST_RESCAN_TICKS && now >= at) {
            List<BlockPos> out = new ArrayList<>(cached.length);
            for (long p : cached) out.add(BlockPos.m_122022_(p));
            return out;
        }
        List<BlockPos> posts = resolvePosts(level, site);
        long[] packed = new long[posts.size()];
        for (int i = 0; i < posts.size(); i++) packed[i] = posts.get(i).m_121878_();
        POSTS.put(key, packed);
        POSTS_AT.put(key, now);
        return posts;
    }

    private static List<BlockPos> resolvePosts(ServerLevel level, VillageProductionManager.Site site) {
        // Declared posts first, otherwise markers still in the world.
        List<BlockPos> chosen = new ArrayList<>(site.guardPosts);
        if (chosen.isEmpty()) chosen = markersIn(level, site);

        // Top up to the wanted count from the derived posts (entrance, stores).
        int wanted = Math.max(1, wantedGuards(site));
        List<BlockPos> spare = new ArrayList<>(derivedPosts(level, site));
        while (chosen.size() < wanted && !spare.isEmpty()) {
            // The spare farthest from ALL chosen posts: derived guards
            // strengthen coverage instead of stacking on the door.
            BlockPos best = null;
            double bestGap = -1;
            for (BlockPos cand : spare) {
                double gap = Double.MAX_VALUE;
                for (BlockPos have : chosen) gap = Math.min(gap, have.m_123331_(cand));
                // With nothing chosen yet every gap would be MAX_VALUE. Forcing 0 makes the first
                // spare win, since 0 > -1: the entrance when it exists.
                if (chosen.isEmpty()) gap = 0;
                if (gap > bestGap) { bestGap = gap; best = cand; }
            }
            if (best == null) break;
            spare.remove(best);
            // The spare is removed even when it duplicates a chosen post, so the loop always
            // shrinks spare and ends.
            if (!chosen.contains(best)) chosen.add(best);
        }
        if (chosen.isEmpty()) chosen.add(site.anchor);

        // Every post is pulled inside the building.
        chosen.replaceAll(p -> pullInside(level, site, p));

        return chosen;
    }

    /**
     * Walks a post one block at a time toward the anchor until it lands
     * inside the footprint; the anchor if it never does.
     */
    private static BlockPos pullInside(ServerLevel level, VillageProductionManager.Site site, BlockPos post) {
        if (post == null || site.anchor == null) return site.anchor;
        BlockPos at = post;
        // This takes at most 17 steps. Each step moves one block on x and z together toward the
        // anchor; once an axis lines up only the other moves. y in at never changes, since height
        // comes from the ground lookup.
        for (int i = 0; i <= 16; i++) {
            // Ground in the post's column, near the anchor's height.
            BlockPos onFoot = VRSpawn.groundSpotNearHeight(level, at.m_123341_(), site.anchor.m_123342_(), at.m_123343_());
            BlockPos cell = onFoot != null ? onFoot : at;
            if (insideFactory(level, site, cell)) return cell;
            int dx = Integer.signum(site.anchor.m_123341_() - at.m_123341_());
            int dz = Integer.signum(site.anchor.m_123343_() - at.m_123343_());
            // The column is the anchor's and still not inside, so walking further cannot help.
            if (dx == 0 && dz == 0) break;
            at = at.m_7918_(dx, 0, dz);
        }
        return site.anchor;
    }

    /**
     * Folds markers left in the world into the site's declared posts, then
     * removes the blocks.
     */
    private static void adoptMarkers(ServerLevel level, VillageProductionManager.Site site) {
        // Markers are adopted only while the site has no declared posts. After that, new marker
        // blocks are ignored here.
        if (!site.guardPosts.isEmpty()) return;
        List<BlockPos> marked = markersIn(level, site);
        if (marked.isEmpty()) return;
        // Only when every marker's chunk is loaded.
        for (BlockPos p : marked) if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) return;
        site.guardPosts.addAll(marked);
        for (BlockPos p : marked) {
            // The stored post is the block above the marker, so the block below it is the marker
            // itself. Flag 3 updates neighbours and sends the change to clients.
            level.m_7731_(p.m_7495_(), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
        // Save the adopted posts, since the blocks are gone.
        com.example.villagerecruits.structures.production.VillageProductionManager.markDirtyExternal(level);
        // The cached posts are dropped so the adopted posts take effect now rather than after up
        // to 600 ticks.
        forgetPosts(site);
        LogUtils.getLogger().info(
                "[VillageRecruits][Factory] {} adopted {} guard post marker(s) left in the world; "
                        + "the posts are now remembered by the factory and the blocks removed",
                site.anchor, marked.size());
    }

    private static int wantedGuards(VillageProductionManager.Site site) {
        int configured = VRConfig.COMMON.FACTORY_GUARD_COUNT.get();
        if (configured <= 0) return 0;
        // At least one guard per declared post, never more than eight.
        return Math.min(8, Math.max(configured, site.guardPosts.size()));
    }

    /** Posts derived from the building itself: its entrance and its stores area. */
    private static List<BlockPos> derivedPosts(ServerLevel level, VillageProductionManager.Site site) {
        List<BlockPos> out = new ArrayList<>(2);
        BlockPos door = ProductionSiteGeometry.entrancePos(level, site.anchor, site.structureKey, site.rotationDeg);
        BlockPos stores = TankMagazine.storesAreaOf(level, site);
        if (door != null) out.add(door);
        if (stores != null) out.add(stores);
        return out;
    }

    /**
     * Marker blocks around the site, each giving a post on the block above.
     * The marker block is read from config.
     */
    private static List<BlockPos> markersIn(ServerLevel level, VillageProductionManager.Site site) {
        List<BlockPos> out = new ArrayList<>();
        String id = VRConfig.COMMON.FACTORY_GUARD_POST_MARKER.get();
        // A blank id turns marker lookup off.
        if (id == null || id.isBlank()) return out;
        net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.m_135820_(id.trim());
        net.minecraft.world.level.block.Block marker = rl == null ? null
                : net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(rl);
        if (marker == null || marker == net.minecraft.world.level.block.Blocks.f_50016_) return out;
        // Reach scales with the footprint.
        int reach = Math.max(8, ProductionSiteGeometry.footprintSide(level, site.anchor, site.structureKey) / 2);
        BlockPos min = site.anchor.m_7918_(-reach, -4, -reach);
        BlockPos max = site.anchor.m_7918_(reach, 12, reach);
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            // Unloaded chunks are skipped rather than loaded.
            if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
            if (level.m_8055_(p).m_60734_() != marker) continue;
            // The iterator reuses one mutable position, so each kept position is copied.
            out.add(p.m_7494_().m_7949_());
        }
        // The order is x, then z, then y, so the same markers always yield the same post order and
        // slots.
        out.sort(java.util.Comparator
                .comparingInt(BlockPos::m_123341_)
                .thenComparingInt(BlockPos::m_123343_)
                .thenComparingInt(BlockPos::m_123342_));
        return out;
    }

    /** Releases a guard whose factory no longer exists. */
    public static void releaseOrphans(ServerLevel level, AbstractRecruitEntity r) {
        if (level == null || !isGuard(r)) return;
        long site = r.getPersistentData().m_128454_(TAG_SITE);
        for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
            if (s == null || s.subtype != ProductionSubtype.TANK_FACTORY || s.anchor == null) continue;
            // Any tank factory with the same centre key counts as his. He is released only when
            // none matches.
            if (VillageFaction.centerKey(s.anchor) == site) return; // his factory still stands
        }
        release(r);
    }

    /** Discharge: the guard leaves his post. */
    public static void release(AbstractRecruitEntity guard) {
        if (guard == null) return;
        guard.getPersistentData().m_128473_(TAG_GUARD);
        guard.getPersistentData().m_128473_(TAG_SITE);
        // Back to the plain class name.
        guard.m_6593_(Component.m_237113_(
                com.example.villagerecruits.convoy.ConvoyParty.className(guard.m_6095_())));
        guard.m_20340_(false);
        guard.m_147271_(); // drop the restriction around the post
        guard.setShouldHoldPos(false);
        guard.clearHoldPos();
    }

    // ======================================================================
    // Access
    // ======================================================================

    /** How the factory watch treats a player. */
    public enum Access { WELCOME, TURNED_AWAY, HOSTILE }

    /**
     * A missing player or faction gives TURNED_AWAY, not WELCOME.
     */
    public static Access accessFor(ServerPlayer player, VillageFaction faction) {
        if (player == null || faction == null) return Access.TURNED_AWAY;

        // Creative and spectator players are never trespassers.
        if (player.m_7500_() || player.m_5833_()) return Access.WELCOME;

        // Members are at home here, whatever their standing happens to be.
        String team = player.m_5647_() == null ? null : player.m_5647_().m_5758_();
        if (team != null && team.equals(faction.id)) return Access.WELCOME;

        // A player in another faction is judged by diplomacy, not reputation.
        if (team != null && !team.isEmpty()) {
            if (FactionTargeting.allied(faction.id, team)) return Access.WELCOME;
            return FactionTargeting.atWar(faction.id, team) ? Access.HOSTILE : Access.TURNED_AWAY;
        }

        // Factionless players are judged by their standing with the faction.
        int rep = FactionReputation.get(player.m_20148_(), faction.id);
        // Barred is checked before the thresholds, so a barred player is hostile whatever his
        // standing.
        if (FactionReputation.isBarred(player.m_20148_(), faction.id)) return Access.HOSTILE;
        // The hostile threshold is tested before the entry threshold, so it wins if configured
        // above it. With hostile at -20 and entry at 50, a standing of -30 is HOSTILE, 10 is
        // TURNED_AWAY and 50 is WELCOME.
        if (rep < VRConfig.COMMON.FACTORY_HOSTILE_AT_REP.get()) return Access.HOSTILE;
        if (rep >= VRConfig.COMMON.FACTORY_ENTRY_MIN_REP.get()) return Access.WELCOME;
        return Access.TURNED_AWAY;
    }

    /** Human-readable reason for the access verdict. */
    public static String explainAccess(ServerPlayer player, VillageFaction faction) {
        // The checks mirror accessFor in the same order, so the text matches the verdict.
        if (player == null || faction == null) return "no player / no faction";
        if (player.m_7500_())
            return "WELCOME - CREATIVE MODE. A creative player is never a trespasser and the watch skips him "
                    + "outright: switch to survival to test the door.";
        if (player.m_5833_()) return "WELCOME - spectator";
        String team = player.m_5647_() == null ? null : player.m_5647_().m_5758_();
        if (team != null && team.equals(faction.id))
            return "WELCOME - still a MEMBER of " + faction.id + " (scoreboard team '" + team + "'). "
                    + "Leaving the faction has to remove the player from that team; while he is on it he is at "
                    + "home here whatever his standing.";
        if (team != null && !team.isEmpty()) {
            if (FactionTargeting.allied(faction.id, team))
                return "WELCOME - '" + team + "' is ALLIED with " + faction.id;
            if (FactionTargeting.atWar(faction.id, team))
                return "HOSTILE - '" + team + "' is AT WAR with " + faction.id
                        + ": shot on sight, no warning and no wait";
            return "TURNED_AWAY - '" + team + "' is neutral toward " + faction.id
                    + ": warned, then shot, and his faction declared war on";
        }
        int rep = FactionReputation.get(player.m_20148_(), faction.id);
        if (FactionReputation.isBarred(player.m_20148_(), faction.id))
            return "HOSTILE - factionless and BARRED (standing " + rep + "): shot on sight";
        int hostileAt = VRConfig.COMMON.FACTORY_HOSTILE_AT_REP.get();
        int entryMin = VRConfig.COMMON.FACTORY_ENTRY_MIN_REP.get();
        if (rep < hostileAt)
            return "HOSTILE - factionless, standing " + rep + " < factoryHostileAtRep " + hostileAt;
        if (rep >= entryMin)
            return "WELCOME - factionless but standing " + rep + " >= factoryEntryMinRep " + entryMin
                    + ". Well-regarded outsiders are allowed on the floor; lower it to shut them out.";
        // The grace is shown in whole seconds with integer division: 100 ticks shows 5s, 30 ticks
        // shows 1s.
        return "TURNED_AWAY - factionless, standing " + rep + " is between factoryHostileAtRep " + hostileAt
                + " and factoryEntryMinRep " + entryMin + ": warned, then "
                + VRConfig.COMMON.FACTORY_TRESPASS_GRACE_TICKS.get() / 20 + "s, then shot";
    }

    /**
     * Whether the player may learn what the factory is for: creative players,
     * members, and anyone whose standing reaches the secrets threshold.
     */
    public static boolean knowsThePurpose(ServerPlayer player, VillageFaction faction) {
        if (player == null || faction == null) return false;
        if (player.m_7500_()) return true;
        String team = player.m_5647_() == null ? null : player.m_5647_().m_5758_();
        if (team != null && team.equals(faction.id)) return true;
        // Unlike accessFor, neither spectators nor allied factions pass here. Only creative,
        // members and standing count.
        return FactionReputation.get(player.m_20148_(), faction.id)
                >= VRConfig.COMMON.FACTORY_SECRETS_MIN_REP.get();
    }

    // ======================================================================
    // Diagnosis
    // ======================================================================

    /** Multi-line report of the factory's guards, footprint and posts. */
    public static String describe(ServerLevel level, VillageProductionManager.Site site,
                                  VillageFaction faction) {
        if (!VRConfig.COMMON.FACTORY_GUARDS_ENABLED.get()) return "guards: OFF (factoryGuardsEnabled)";
        if (level == null || site == null || site.anchor == null || faction == null) return "guards: no factory";

        int wanted = wantedGuards(site);
        if (wanted <= 0) return "guards: none wanted (factoryGuardCount = 0)";

        List<AbstractRecruitEntity> posted = guardsAt(level, site.anchor);
        // Same slot order as tick() uses.
        posted.sort(java.util.Comparator.comparing(Entity::m_20148_));

        int declared = site.guardPosts.size();
        // Declared posts take precedence; marker count is only read when none are declared.
        int marked = declared > 0 ? declared : markersIn(level, site).size();

        // Soldiers nearby that could be picked.
        int seen = 0;
        // This is a plain cube of PICK_RADIUS and does not exclude the leader, busy soldiers or
        // current guards. It can exceed the number tick() could pick.
        for (AbstractRecruitEntity r : level.m_45976_(AbstractRecruitEntity.class,
                new AABB(site.anchor).m_82400_(PICK_RADIUS))) {
            if (r.m_6084_() && sameFaction(r, faction) && !VillageNPCGroupManager.isNonSoldierRecruit(r)
                    && TankFactoryCrew.roleOf(r) < 0) {
                seen++;
            }
        }
        StringBuilder sb = new StringBuilder("guards: ").append(posted.size()).append('/').append(wanted);
        if (posted.size() < wanted) {
            sb.append(" - only ").append(seen).append(" eligible soldier(s) within ")
              .append(PICK_RADIUS).append(" blocks");
        }
        for (int i = 0; i < posted.size(); i++) {
            AbstractRecruitEntity g = posted.get(i);
            sb.append("\n    ").append(postLabel(marked, i))
              .append(com.example.villagerecruits.convoy.ConvoyParty.className(g.m_6095_()));
            int rk = weaponRank(g);
            sb.append(rk >= 3 ? " (crossbow + firearm)" : rk == 2 ? " (firearm)"
                    : rk == 1 ? " (ranged)" : " (melee)");
            if (EliteRecruitManager.isElite(g)) sb.append(" ELITE");
            if (g.m_5448_() != null) {
                sb.append(" - engaging ").append(g.m_5448_().m_7755_().getString());
            }
            // Where the guard stands and where his post is, each checked against the footprint.
            BlockPos at = g.m_20183_();
            // i follows the UUID order set above, so the slot matches the post tick() assigns.
            BlockPos myPost = postOf(level, site, i);
            sb.append("\n        at ").append(at.m_123341_()).append(",").append(at.m_123342_())
              .append(",").append(at.m_123343_())
              .append(insideFactory(level, site, at) ? " INSIDE" : " OUTSIDE")
              .append(" | post ").append(myPost.m_123341_()).append(",").append(myPost.m_123343_())
              .append(insideFactory(level, site, myPost) ? " (inside)" : " (OUTSIDE)")
              .append(" | held=").append(g.getShouldHoldPos());
        }
        int[] wd = ProductionSiteGeometry.footprintWD(level, site.anchor, site.structureKey, site.rotationDeg);
        sb.append("\n    footprint: ").append(wd[0]).append('x').append(wd[1])
          .append(" around ").append(site.anchor.m_123341_()).append(",").append(site.anchor.m_123343_())
          .append(" (rot ").append(site.rotationDeg).append(") -> inside is x ")
          .append(site.anchor.m_123341_() - Math.max(3, wd[0] / 2)).append("..")
          .append(site.anchor.m_123341_() + Math.max(3, wd[0] / 2)).append(", z ")
          .append(site.anchor.m_123343_() - Math.max(3, wd[1] / 2)).append("..")
          .append(site.anchor.m_123343_() + Math.max(3, wd[1] / 2));
        List<BlockPos> resolved = postsOf(level, site);
        sb.append("\n    posts: ").append(resolved.size()).append(" in use - ");
        if (declared > 0) {
            sb.append(declared).append(" declared");
            if (resolved.size() > declared) sb.append(" + ").append(resolved.size() - declared).append(" derived");
        } else if (marked > 0) {
            sb.append(marked).append(" marker(s) still in the world");
            if (resolved.size() > marked) sb.append(" + ").append(resolved.size() - marked).append(" derived");
        } else {
            sb.append("derived: entrance + stores. Place a ")
              .append(VRConfig.COMMON.FACTORY_GUARD_POST_MARKER.get())
              .append(" in creative to declare one");
        }
        // The resolved positions, numbered.
        for (int i = 0; i < resolved.size(); i++) {
            BlockPos pp = resolved.get(i);
            sb.append("\n      ").append(postLabel(declared, i))
              .append(pp.m_123341_()).append(", ").append(pp.m_123342_()).append(", ").append(pp.m_123343_());
        }
        sb.append("\n    entry at rep >= ").append(VRConfig.COMMON.FACTORY_ENTRY_MIN_REP.get())
          .append(", shot at rep <= ").append(VRConfig.COMMON.FACTORY_HOSTILE_AT_REP.get())
          .append(", silent below ").append(VRConfig.COMMON.FACTORY_SILENT_BELOW_REP.get());
        return sb.toString();
    }

    private static String postLabel(int declaredCount, int index) {
        // Indexes below the declared count are numbered posts. The rest are labelled door, stores,
        // then extra by position.
        if (index < declaredCount) return "[post " + (index + 1) + "] ";
        int d = index - declaredCount;
        return d == 0 ? "[door]   " : d == 1 ? "[stores] " : "[extra]  ";
    }

    /** The factory's guards, within the selection reach. */
    public static List<AbstractRecruitEntity> guardsAt(ServerLevel level, BlockPos anchor) {
        List<AbstractRecruitEntity> out = new ArrayList<>();
        for (AbstractRecruitEntity r : level.m_45976_(AbstractRecruitEntity.class,
                new AABB(anchor).m_82400_(PICK_RADIUS))) {
            // Any guard in reach is returned, whichever factory his TAG_SITE names.
            if (isGuard(r) && r.m_6084_()) out.add(r);
        }
        return out;
    }

    /** A recruit without a team never matches. */
    private static boolean sameFaction(AbstractRecruitEntity r, VillageFaction faction) {
        // The team name is compared with the faction id.
        return r.m_5647_() != null && faction.id != null
                && faction.id.equals(r.m_5647_().m_5758_());
    }
}
