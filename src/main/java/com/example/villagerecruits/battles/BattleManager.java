package com.example.villagerecruits.battles;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.data.BattleSaveData;
import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.events.AttackGoalEvents;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.EliteQuota;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.world.OfflineActionThrottle;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/** Lifecycle and resolution of open field battles. */
public final class BattleManager {
    private BattleManager() {}

    public static final int INTERVAL_TICKS = 40;

    /** The radius around each village centre in which its troops are looked up. */
    private static final double GARRISON_RADIUS = 120.0;
    /** Minimum distance of a battle site from either village centre. */
    private static final double HOME_CLEARANCE = 128.0;
    private static final boolean DEBUG_ELITES = false;

    // ---------------------------------------------------------------------------------------
    //  Starting a fight (sieges ask here first)
    // ---------------------------------------------------------------------------------------

    public enum FightAttempt { OPENED, DECLINED, IMPOSSIBLE }

    /**
     * Rolls for a battle between the two villages: a battlefield first, then a
     * skirmish. IMPOSSIBLE means no fight can be opened (battles disabled, no
     * site, too few troops); DECLINED means a side is already engaged, the pair
     * is cooling down or the roll refused. OPENED is also returned when the
     * battle was only staged because a village is not loaded.
     */
    public static FightAttempt maybeFight(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                          VillageFaction defender, BlockPos defenderCenter) {
        return attemptFight(level, attacker, attackerCenter, defender, defenderCenter, null);
    }

    /**
     * Answer to an explicit order: try a full battlefield first and fall back
     * to a skirmish, without the random roll of maybeFight().
     */
    public static FightAttempt orderFight(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                          VillageFaction defender, BlockPos defenderCenter) {
        FightAttempt big = attemptFight(level, attacker, attackerCenter, defender, defenderCenter,
                BattleKind.BATTLEFIELD);
        // Only IMPOSSIBLE falls back. With a forced kind, DECLINED can only come from engagement
        // or cooldown, and those would refuse a skirmish just the same.
        if (big != FightAttempt.IMPOSSIBLE) return big;
        return attemptFight(level, attacker, attackerCenter, defender, defenderCenter, BattleKind.SKIRMISH);
    }

    private static FightAttempt attemptFight(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                             VillageFaction defender, BlockPos defenderCenter, BattleKind forced) {
        if (!VRConfig.COMMON.BATTLES_ENABLED.get()) return FightAttempt.IMPOSSIBLE;
        if (level == null || attacker == null || defender == null) return FightAttempt.IMPOSSIBLE;
        long now = level.m_46467_();
        // Engagement and cooldown are checked before the roll, so a busy or cooling pair never
        // consumes a roll.
        if (BattleData.isEngaged(attacker.id) || BattleData.isEngaged(defender.id)) return FightAttempt.DECLINED;
        if (BattleData.onCooldown(attacker.id, defender.id, now)) return FightAttempt.DECLINED;

        BattleKind kind;
        if (forced != null) {
            kind = forced;
        } else {
            // The two chances are cumulative thresholds on one roll. With 0.2 and 0.3, a roll
            // below 0.2 gives a battlefield, 0.2 to 0.5 gives a skirmish, and anything else is
            // declined. If the sum is 1 or more, the roll never declines.
            double roll = level.f_46441_.m_188500_();
            if (roll < VRConfig.COMMON.BATTLEFIELD_CHANCE.get()) kind = BattleKind.BATTLEFIELD;
            else if (roll < VRConfig.COMMON.BATTLEFIELD_CHANCE.get() + VRConfig.COMMON.SKIRMISH_CHANCE.get()) kind = BattleKind.SKIRMISH;
            else return FightAttempt.DECLINED;
        }
        // The site is chosen from the centres alone, so it can be picked even
        // while the villages are not loaded.
        BlockPos site = chooseSite(level, kind, attackerCenter, defenderCenter);
        if (site == null) return FightAttempt.IMPOSSIBLE;

        // A battle opens at once only when both centres are loaded. start() may still fail on
        // troops or land, and that failure is reported as IMPOSSIBLE so the caller can fall back
        // to a siege.
        if (awake(level, attackerCenter) && awake(level, defenderCenter)) {
            return start(level, kind, attacker, attackerCenter, defender, defenderCenter, site) != null
                    ? FightAttempt.OPENED : FightAttempt.IMPOSSIBLE;
        }
        // Offline: stage the fight and open it once both villages are loaded.
        // If staging is disabled, let the caller fall back to a siege.
        if (!VRConfig.COMMON.OFFLINE_BATTLE_LOADING_ENABLED.get()) return FightAttempt.IMPOSSIBLE;
        // Staging reports OPENED even though no Battle exists yet. gateSiege therefore blocks the
        // siege, and liveBattleBetween finds nothing to report.
        stage(level, kind, attacker.id, attackerCenter, defender.id, defenderCenter, site, now);
        return FightAttempt.OPENED;
    }

    /**
     * Gate for a siege action. Returns true when the siege may proceed.
     *  - With the rule off, the siege proceeds unless a battle was opened.
     *  - With it on, an already authorised siege is let through;
     *  - otherwise a battle is attempted and the siege is blocked;
     *  - if no battle can be opened at all, the siege proceeds and is recorded
     *    as authorised.
     */
    public static boolean gateSiege(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                    VillageFaction defender, BlockPos defenderCenter) {
        // Missing inputs let the siege proceed rather than hold it.
        if (level == null || attacker == null || defender == null || defenderCenter == null) return true;
        if (!VRConfig.COMMON.BATTLE_REQUIRE_BEFORE_SIEGE.get()) {
            // With the rule off, DECLINED and IMPOSSIBLE both let the siege go ahead. Only a
            // battle actually opened or staged stops it.
            return maybeFight(level, attacker, attackerCenter, defender, defenderCenter) != FightAttempt.OPENED;
        }
        long now = level.m_46467_();
        if (BattleData.siegeAuthorized(attacker.id, defenderCenter, now)) return true;
        FightAttempt open = maybeFight(level, attacker, attackerCenter, defender, defenderCenter);
        // Authorising here means later calls within the window skip the battle attempt entirely.
        // With battles disabled, every siege takes this path.
        if (open == FightAttempt.IMPOSSIBLE) {
            BattleData.authorizeSiege(attacker.id, defenderCenter,
                    now + VRConfig.COMMON.BATTLE_SIEGE_AUTH_TICKS.get());
            return true;
        }
        // OPENED and DECLINED both block the siege under this rule. A refused roll is simply tried
        // again on the next call.
        return false;
    }

    /**
     * Result of the order-side gate: whether the siege may start right away,
     * and otherwise a message explaining what happens instead.
     */
    public record OrderVerdict(boolean besiegeNow, String message) {}

    /** Ordered troops are remembered so the assault after a won battle uses that many. */
    public static OrderVerdict gateSiegeForOrder(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                                 VillageFaction defender, BlockPos defenderCenter, int requestedTroops) {
        if (level == null || attacker == null || defender == null || defenderCenter == null) {
            return new OrderVerdict(true, null);
        }
        if (!VRConfig.COMMON.BATTLE_REQUIRE_BEFORE_SIEGE.get()) return new OrderVerdict(true, null);
        long now = level.m_46467_();
        if (BattleData.siegeAuthorized(attacker.id, defenderCenter, now)) return new OrderVerdict(true, null);

        FightAttempt open = orderFight(level, attacker, attackerCenter, defender, defenderCenter);
        if (open == FightAttempt.IMPOSSIBLE) {
            // No battle can be raised — authorise the siege instead of holding the order.
            BattleData.authorizeSiege(attacker.id, defenderCenter,
                    now + VRConfig.COMMON.BATTLE_SIEGE_AUTH_TICKS.get());
            return new OrderVerdict(true, null);
        }
        if (open == FightAttempt.OPENED) {
            // A count of zero or less is not remembered. A won battlefield then sends the
            // defender-size-based force instead.
            if (requestedTroops > 0) {
                BattleData.rememberOrderedTroops(attacker.id, defenderCenter, requestedTroops);
            }
            Battle b = liveBattleBetween(attacker.id, defender.id);
            // A staged battle is not yet in ACTIVE, so b is null and the message carries no
            // location.
            String where = b != null ? " at " + b.site.m_123341_() + ", " + b.site.m_123343_() : "";
            return new OrderVerdict(false,
                    "Our army marches to meet them in the field" + where + ". "
                            + "Win there and the siege begins.");
        }
        // DECLINED — report why.
        return new OrderVerdict(false, gateRefusalReason(level, attacker, defenderCenter));
    }

    /**
     * The live (not yet resolved) battle between two factions, whatever the
     * attacker/defender alignment.
     */
    private static Battle liveBattleBetween(String factionA, String factionB) {
        // Matches the pair in either direction and skips resolved battles still in the list.
        for (Battle b : BattleData.ACTIVE) {
            if (b.isOver()) continue;
            if ((b.attackerFactionId.equals(factionA) && b.defenderFactionId.equals(factionB))
                    || (b.attackerFactionId.equals(factionB) && b.defenderFactionId.equals(factionA))) {
                return b;
            }
        }
        return null;
    }

    /**
     * Whether a village group can actually give battle — the same arithmetic
     * used to pick troops. Returns a one-line verdict plus the breakdown.
     */
    public static String describeBattleReadiness(ServerLevel level, String factionId, BlockPos center) {
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, GARRISON_RADIUS);
        if (g == null) return "no village group here";
        int keep = VRConfig.COMMON.BATTLE_KEEP_GARRISON.get();
        int min = VRConfig.COMMON.BATTLE_MIN_TROOPS.get();
        int loaded = 0;
        for (UUID id : g.members) {
            // These filters must match pickTroops for the verdict to agree with what start() would
            // take. For example, 8 loaded soldiers with keep 3 leave 5 spare; with min 6, that is
            // 1 more needed.
            if (id.equals(g.leader)) continue;
            Entity e = level.m_8791_(id);
            if (FactoryGuards.isGuard(e)) continue;
            if (!(e instanceof AbstractRecruitEntity r) || r.m_21224_() || r instanceof AbstractWorkerEntity) continue;
            loaded++;
        }
        int spare = Math.max(0, loaded - keep);
        String verdict = spare >= min ? "CAN give battle" : "CANNOT give battle (needs " + (min - spare) + " more)";
        return g.members.size() + " members, " + loaded + " loaded soldiers, keep " + keep + " -> "
                + spare + " spare, needs " + min + " => " + verdict;
    }

    /** Why a besiege of defenderCenter's village is being refused, or null if it may go ahead. */
    public static String gateRefusalReason(ServerLevel level, VillageFaction attacker, BlockPos defenderCenter) {
        if (level == null || attacker == null) return null;
        if (!VRConfig.COMMON.BATTLE_REQUIRE_BEFORE_SIEGE.get()) return null;
        if (BattleData.siegeAuthorized(attacker.id, defenderCenter, level.m_46467_())) return null;
        if (BattleData.isEngaged(attacker.id)) {
            return "Your army is already committed to a battle in the field.";
        }
        for (Battle b : BattleData.ACTIVE) {
            if (b.isOver()) continue;
            if (b.attackerFactionId.equals(attacker.id) || b.defenderFactionId.equals(attacker.id)) {
                return "A battle is being fought at " + b.site.m_123341_() + ", " + b.site.m_123343_()
                        + " — win it and the siege may begin.";
            }
        }
        return "Your army must meet theirs in the open field before it can besiege this village.";
    }

    // ---------------------------------------------------------------------------------------
    //  Opening a battle
    // ---------------------------------------------------------------------------------------

    /** Open a battle now. Returns null if it cannot begin (too few troops, no safe site). */
    public static Battle start(ServerLevel level, BattleKind kind, VillageFaction attacker, BlockPos attackerCenter,
                               VillageFaction defender, BlockPos defenderCenter) {
        BlockPos site = chooseSite(level, kind, attackerCenter, defenderCenter);
        if (site == null) return null;
        return start(level, kind, attacker, attackerCenter, defender, defenderCenter, site);
    }

    /** The same, with a site chosen upstream as fallback. */
    private static Battle start(ServerLevel level, BattleKind kind, VillageFaction attacker, BlockPos attackerCenter,
                                VillageFaction defender, BlockPos defenderCenter, BlockPos site) {
        // Prefer a freshly chosen site; otherwise keep the given one only if it is land.
        BlockPos reselected = chooseSite(level, kind, attackerCenter, defenderCenter);
        if (reselected != null) {
            site = reselected;
            VillageChunkLoader.hold(level, site, 160L, "battle: field");
        } else if (!siteIsLand(level, site)) {
            return null;
        }

        // Spawn the recruits each village is still owed before picking troops.
        VillagePopulationLedger.materializePendingRecruits(level, attacker, attackerCenter);
        VillagePopulationLedger.materializePendingRecruits(level, defender, defenderCenter);

        int wanted = kind == BattleKind.BATTLEFIELD
                ? VRConfig.COMMON.BATTLEFIELD_TROOPS.get() : VRConfig.COMMON.SKIRMISH_TROOPS.get();
        List<UUID> att = pickTroops(level, attacker.id, attackerCenter, wanted, kind);
        List<UUID> def = pickTroops(level, defender.id, defenderCenter, wanted, kind);

        // Each side may also bring its village's commanders, never the group leader.
        int wantCmd = VRConfig.COMMON.BATTLE_COMMANDERS_JOINING.get();
        // Commanders are added after pickTroops has applied its cap, so a side can field up to
        // wanted + wantCmd. The minimum check below counts them too.
        att.addAll(pickCommanders(level, attackerCenter,
                VillageNPCGroupManager
                        .findVillageGroupNear(level, attacker.id, attackerCenter, GARRISON_RADIUS), wantCmd));
        def.addAll(pickCommanders(level, defenderCenter,
                VillageNPCGroupManager
                        .findVillageGroupNear(level, defender.id, defenderCenter, GARRISON_RADIUS), wantCmd));

        int min = VRConfig.COMMON.BATTLE_MIN_TROOPS.get();
        // Both sides must reach the minimum. Otherwise nothing has been deployed or tagged yet,
        // and the call returns null.
        if (att.size() < min || def.size() < min) return null;

        long now = level.m_46467_();
        long duration = kind == BattleKind.BATTLEFIELD
                ? VRConfig.COMMON.BATTLEFIELD_DURATION_TICKS.get() : VRConfig.COMMON.SKIRMISH_DURATION_TICKS.get();
        Battle b = new Battle(kind, attacker.id, defender.id, site, attackerCenter, defenderCenter, now, now + duration);
        b.attackers.addAll(att);
        b.defenders.addAll(def);
        // The start counts are fixed here. resolve() measures losses against them.
        b.attackerStart = att.size();
        b.defenderStart = def.size();
        b.attackersAlive = b.attackerStart;
        b.defendersAlive = b.defenderStart;

        // Deploy both sides as attackers on the field.
        double deploy = VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get();
        AttackGroupManager.deployAsAttackers(level, attacker.id, att, site, deploy);
        AttackGroupManager.deployAsAttackers(level, defender.id, def, site, deploy);
        // Tag everyone as fighting in a battle.
        for (UUID id : b.everyone()) {
            if (level.m_8791_(id) instanceof AbstractRecruitEntity r) {
                // Only loaded recruits receive the tag. cullOrphans searches for this tag to clean
                // up fighters whose battle is gone.
                r.getPersistentData().m_128379_("VR_Battle", true);
            }
        }

        BattleData.ACTIVE.add(b);
        BattleData.markDirty();
        hold(level, b);
        announce(level, b, "A " + b.kind.key() + " has broken out between " + name(level, attacker.id) + " and "
                + name(level, defender.id) + ".");
        inviteToJoin(level, b);
        return b;
    }

    // ---------------------------------------------------------------------------------------
    //  Offline staging
    // ---------------------------------------------------------------------------------------

    private static boolean awake(ServerLevel level, BlockPos center) {
        return center != null && level.m_143340_(center);
    }

    private static void stage(ServerLevel level, BattleKind kind, String attackerId, BlockPos attackerCenter,
                              String defenderId, BlockPos defenderCenter, BlockPos site, long now) {
        // readyAt = now + warmup and giveUpAt = readyAt + patience. With now 1000, warmup 200 and
        // patience 1200, readiness is checked from 1200 and the battle is given up at 2400.
        long warmup = VRConfig.COMMON.OFFLINE_BATTLE_WARMUP_TICKS.get();
        long patience = VRConfig.COMMON.OFFLINE_BATTLE_READY_TIMEOUT_TICKS.get();
        PendingBattle p = new PendingBattle(kind, attackerId, attackerCenter, defenderId, defenderCenter,
                site, now + warmup, now + warmup + patience);
        BattleData.PENDING.add(p);
        BattleData.markDirty();
        // Keep both villages and the field loaded while the battle is staged.
        holdSides(level, p);
        // A throttle failure is ignored, so the battle stays staged regardless.
        try {
            OfflineActionThrottle.noteStarted(level,
                    OfflineActionThrottle.Kind.WORLD,
                    attackerCenter, defenderCenter);
        } catch (Throwable ignored) {}
    }

    private static void holdSides(ServerLevel level, PendingBattle p) {
        try {
            long since = 160L;
            VillageChunkLoader.hold(level, p.attackerCenter, since,
                    "battle: staging attacker (" + p.attackerFactionId + ")");
            VillageChunkLoader.hold(level, p.defenderCenter, since,
                    "battle: staging defender (" + p.defenderFactionId + ")");
            VillageChunkLoader.hold(level, p.site, since, "battle: field");
        } catch (Throwable ignored) {}
    }

    /**
     * Watch staged battles until each can be fought or must be given up.
     */
    private static void drainPending(ServerLevel level, long now) {
        if (BattleData.PENDING.isEmpty()) return;
        Iterator<PendingBattle> it = BattleData.PENDING.iterator();
        while (it.hasNext()) {
            PendingBattle p = it.next();
            // Holds are renewed on every pass, including during warmup, so the centres and the
            // field stay requested until the entry leaves.
            holdSides(level, p);

            if (now < p.readyAt) continue; // still warming up

            boolean attAwake = awake(level, p.attackerCenter);
            boolean defAwake = awake(level, p.defenderCenter);
            boolean ready = attAwake && defAwake;
            // Once giveUpAt is reached, the entry falls through even if the villages are not
            // ready, and is then abandoned below.
            if (!ready && now < p.giveUpAt) continue; // waiting for the villages to load

            // The entry is removed before start() is tried, so a staged battle gets one attempt
            // only. Iterator removal keeps the loop valid.
            it.remove();

            Battle b = null;
            if (ready) {
                VillageFaction att = VillageFactionManager.getFaction(p.attackerFactionId);
                VillageFaction def = VillageFactionManager.getFaction(p.defenderFactionId);
                if (att != null && def != null) {
                    b = start(level, p.kind, att, p.attackerCenter, def, p.defenderCenter, p.site);
                }
            }

            // A null here covers several cases: the villages did not load before giveUpAt, a
            // faction no longer exists, or start() refused to open.
            if (b != null) continue;

            // Not fightable after all — cool the pair down and authorise the siege.
            BattleData.setCooldown(p.attackerFactionId, p.defenderFactionId,
                    now + VRConfig.COMMON.BATTLE_COOLDOWN_TICKS.get());
            BattleData.authorizeSiege(p.attackerFactionId, p.defenderCenter,
                    now + VRConfig.COMMON.BATTLE_SIEGE_AUTH_TICKS.get());
            // An ordered attack launches its assault directly with the remembered troop count.
            int ordered = BattleData.takeOrderedTroops(p.attackerFactionId, p.defenderCenter);
            if (ordered > 0) {
                VillageFaction att = VillageFactionManager.getFaction(p.attackerFactionId);
                VillageFaction def = VillageFactionManager.getFaction(p.defenderFactionId);
                // If a faction has vanished, no assault is launched, but the siege authorisation
                // set above still stands.
                if (att != null && def != null) {
                    AssaultManager.launch(level, att, p.attackerCenter, def, p.defenderCenter, true, ordered);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Site choice
    // ---------------------------------------------------------------------------------------

    /** A point on the line between the villages, far enough from home and not in anyone's land. */
    private static BlockPos chooseSite(ServerLevel level, BattleKind kind, BlockPos attackerCenter, BlockPos defenderCenter) {
        double from = kind == BattleKind.BATTLEFIELD
                ? VRConfig.COMMON.BATTLEFIELD_DISTANCE.get() : VRConfig.COMMON.SKIRMISH_DISTANCE.get();
        double dx = attackerCenter.m_123341_() - defenderCenter.m_123341_();
        double dz = attackerCenter.m_123343_() - defenderCenter.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Coincident centres, or centres under one block apart, give no direction to walk and
        // would divide by zero.
        if (len < 1) return null;
        double ux = dx / len, uz = dz / len;

        // Walk outward until the point clears HOME_CLEARANCE on BOTH sides and is unclaimed.
        for (int step = 0; step < 8; step++) {
            // The site is measured from the defender's centre toward the attacker. The cap at len
            // - HOME_CLEARANCE keeps it at least that far from the attacker along the line. For
            // example, with len 400 and a distance of 150, the steps are 150, 174, 198 and so on,
            // capped at 272.
            double d = Math.min(from + step * 24.0, len - HOME_CLEARANCE);
            double jitter = 0;
            // This branch runs whenever d falls under HOME_CLEARANCE. That happens when the
            // centres are less than 256 apart, and also when the configured distance itself is
            // below 128.
            if (d < HOME_CLEARANCE) {
                // The villages are too close for a point on the line: step out sideways instead.
                d = len * 0.5;
                // For len 200: d = 100 and jitter = sqrt(128² - 100²) + 16 ≈ 95.9. That point is
                // about 138 from both centres. Each later step adds 24 sideways and alternates the
                // side.
                jitter = Math.sqrt(Math.max(0, HOME_CLEARANCE * HOME_CLEARANCE - d * d)) + 16 + step * 24;
                if ((step & 1) == 1) jitter = -jitter;
            }
            // rotate the unit vector 90° for the sideways offset
            int x = defenderCenter.m_123341_() + (int) Math.round(ux * d - uz * jitter);
            int z = defenderCenter.m_123343_() + (int) Math.round(uz * d + ux * jitter);
            // The height is taken from the defender's centre. The claim and land tests use this
            // position, and the land test reads only x and z.
            BlockPos candidate = new BlockPos(x, defenderCenter.m_123342_(), z);
            // Squared distances are compared, so the limit is squared too.
            if (candidate.m_123331_(attackerCenter) < HOME_CLEARANCE * HOME_CLEARANCE) continue;
            if (candidate.m_123331_(defenderCenter) < HOME_CLEARANCE * HOME_CLEARANCE) continue;
            if (VillageClaimIntegration.getFactionIdAt(level, candidate) != null) continue; // nobody's ground
            if (!siteIsLand(level, candidate)) continue; // a field needs a floor
            return candidate;
        }
        return null;
    }

    /**
     * A site is land when enough of the deployment area is dry; an area whose
     * land fraction cannot be measured is accepted.
     */
    private static boolean siteIsLand(ServerLevel level, BlockPos site) {
        // The land test covers at least an 8-block radius, even for a smaller deploy distance.
        int radius = Math.max(8, VRConfig.COMMON.BATTLE_DEPLOY_DISTANCE.get());
        double land = VRSpawn.landFraction(level, site.m_123341_(), site.m_123343_(), radius);
        // A negative fraction means the land could not be measured, and the site is then accepted.
        if (land < 0.0) return true;
        return land >= VRConfig.COMMON.BATTLE_SITE_MIN_LAND.get();
    }

    // ---------------------------------------------------------------------------------------
    //  Choosing fighters
    // ---------------------------------------------------------------------------------------

    /** Up to {@code wanted} living recruits of the faction, never its leader, guards or workers. */
    private static List<UUID> pickTroops(ServerLevel level, String factionId, BlockPos center, int wanted, BattleKind kind) {
        List<UUID> out = new ArrayList<>();
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, GARRISON_RADIUS);
        if (g == null) return out;
        int keep = VRConfig.COMMON.BATTLE_KEEP_GARRISON.get();

        List<UUID> available = new ArrayList<>();
        for (UUID id : g.members) {
            if (id.equals(g.leader)) continue;
            Entity e = level.m_8791_(id);
            if (FactoryGuards.isGuard(e)) continue;
            if (!(e instanceof AbstractRecruitEntity r) || r.m_21224_()) continue;
            if (r instanceof AbstractWorkerEntity) continue;
            available.add(id);
        }
        // The village keeps `keep` soldiers at home; only the surplus can take the field.
        int spare = Math.max(0, available.size() - keep);
        int take = Math.min(wanted, spare);
        if (take <= 0) return out;

        // Elite limits follow the battle kind.
        int eliteMax = kind == BattleKind.SKIRMISH
                ? VRConfig.COMMON.SKIRMISH_ELITE_MAX.get()
                : VRConfig.COMMON.BATTLE_ELITE_MAX.get();
        // The minimum is passed through clampMin together with the maximum before selection.
        int eliteMin = EliteQuota.clampMin(
                kind == BattleKind.SKIRMISH
                        ? VRConfig.COMMON.SKIRMISH_ELITE_MIN.get()
                        : VRConfig.COMMON.BATTLE_ELITE_MIN.get(), eliteMax);

        out.addAll(EliteQuota.select(level,
                available, take, eliteMin, eliteMax));
        return out;
    }

    /**
     * Up to {@code wanted} living commanders recorded for this village centre,
     * excluding the group's leader. Returns what was found so far on error.
     */
    public static List<UUID> pickCommanders(ServerLevel level, BlockPos center,
                                            VillageNPCGroupManager.NPCGroup group, int wanted) {
        List<UUID> out = new ArrayList<>();
        if (wanted <= 0 || center == null) return out;
        try {
            long centerKey = VillageFaction.centerKey(center);
            for (CommanderSaveData.Rec r
                    : CommanderSaveData.records(centerKey)) {
                // The check runs before adding, so at most wanted commanders are returned.
                if (out.size() >= wanted) break;
                if (r.uuid == null) continue;
                // The leader is excluded only when the group is known. With a null group, any
                // living recorded commander may go.
                if (group != null && r.uuid.equals(group.leader)) continue; // leader stays home
                Entity e = level.m_8791_(r.uuid);
                if (!(e instanceof AbstractRecruitEntity o) || o.m_21224_()) continue;
                out.add(r.uuid);
            }
        } catch (Throwable ignored) {
            // Best effort — no commanders this battle is fine.
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    //  Tick
    // ---------------------------------------------------------------------------------------

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.BATTLES_ENABLED.get()) return;
        BattleData.ensureLoaded(level);
        long now = level.m_46467_();
        // Staged battles first, so one that opens now is advanced in the same pass.
        drainPending(level, now);
        Iterator<Battle> it = BattleData.ACTIVE.iterator();
        while (it.hasNext()) {
            Battle b = it.next();
            // advance() may resolve the battle. The second isOver check removes it in the same
            // pass.
            if (!b.isOver()) advance(level, b, now);
            if (b.isOver()) { it.remove(); BattleData.markDirty(); }
        }
        // Changes are written to the save data only when something was marked dirty.
        if (BattleData.consumeDirty()) BattleSaveData.markDirty(level);
    }

    private static void advance(ServerLevel level, Battle b, long now) {
        hold(level, b);

        int att = countAlive(level, b, b.attackers);
        int def = countAlive(level, b, b.defenders);
        b.attackersAlive = att;
        b.defendersAlive = def;

        // Both sides gone is tested before either single win, so mutual destruction is EXPIRED,
        // not a victory.
        if (att <= 0 && def <= 0) {
            resolve(level, b, Battle.State.EXPIRED);
            return;
        }
        if (def <= 0) {
            resolve(level, b, Battle.State.ATTACKER_WON);
            return;
        }
        if (att <= 0) {
            resolve(level, b, Battle.State.DEFENDER_WON);
            return;
        }
        // Glow is applied only while both sides still stand. Reaching the deadline hands the field
        // to the defender, so the attacker must wipe the defenders out in time.
        lightUpTheRouted(level, b);
        if (now >= b.deadline) {
            resolve(level, b, Battle.State.DEFENDER_WON);
        }
    }

    /**
     * Make a side that has fallen below the configured threshold glow, together
     * with its vehicles near the field, so the remaining fighters can be found.
     */
    private static void lightUpTheRouted(ServerLevel level, Battle b) {
        int threshold = VRConfig.COMMON.BATTLE_GLOW_BELOW.get();
        // A threshold or duration of zero or less turns glowing off.
        if (threshold <= 0) return;
        int ticks = VRConfig.COMMON.BATTLE_GLOW_TICKS.get();
        if (ticks <= 0) return;
        if (b.attackersRouted(threshold)) {
            glow(level, b.attackers, ticks);
            glowArmour(level, b.attackerFactionId, b.site, ticks);
        }
        if (b.defendersRouted(threshold)) {
            glow(level, b.defenders, ticks);
            glowArmour(level, b.defenderFactionId, b.site, ticks);
        }
    }

    /** Highlights the faction's vehicles near the field. */
    private static void glowArmour(ServerLevel level, String factionId, BlockPos site, int ticks) {
        TankManager.highlightVehicles(level, factionId, site,
                VRConfig.COMMON.TANK_DEPLOY_DISTANCE.get() * 2.0, ticks);
    }

    private static void glow(ServerLevel level, List<UUID> ids, int ticks) {
        for (UUID id : ids) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r) || r.m_21224_()) continue;
            r.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false, true));
        }
    }

    private static int countAlive(ServerLevel level, Battle b, List<UUID> ids) {
        int n = 0;
        for (UUID id : ids) {
            // Fallen fighters are never counted again, even if an entity with that UUID is loaded.
            if (b.fallen.contains(id)) continue;
            Entity e = level.m_8791_(id);
            // An unloaded side never drops to zero here. A battle whose fighters unload can
            // therefore only end by the deadline, which counts as a defender win.
            if (e == null) {
                // An entity that is not loaded cannot be proven dead; count it as alive.
                n++;
                continue;
            }
            // A loaded entity that is not a living recruit counts as gone.
            if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) n++;
        }
        return n;
    }

    private static void resolve(ServerLevel level, Battle b, Battle.State state) {
        b.state = state;
        long now = level.m_46467_();
        // Every outcome, including EXPIRED, starts the pair's cooldown.
        release(level, b);
        BattleData.setCooldown(b.attackerFactionId, b.defenderFactionId,
                now + VRConfig.COMMON.BATTLE_COOLDOWN_TICKS.get());

        // Losses are start counts minus survivors. Unloaded fighters count as survivors, so losses
        // can be understated.
        int attLost = b.attackerStart - countAlive(level, b, b.attackers);
        int defLost = b.defenderStart - countAlive(level, b, b.defenders);
        // Troops remembered from an order; taken here so they are used only once.
        int ordered = BattleData.takeOrderedTroops(b.attackerFactionId, b.defenderCenter);
        switch (state) {
            case ATTACKER_WON -> {
                announce(level, b, name(level, b.attackerFactionId) + " has won the " + b.kind.key()
                        + " against " + name(level, b.defenderFactionId)
                        + " (" + attLost + " lost against " + defLost + ").");
                // Any win authorises the siege. Only a battlefield win, or an ordered skirmish
                // win, also launches the assault.
                BattleData.authorizeSiege(b.attackerFactionId, b.defenderCenter,
                        now + VRConfig.COMMON.BATTLE_SIEGE_AUTH_TICKS.get());
                if (b.kind == BattleKind.BATTLEFIELD) onBattlefieldWon(level, b, ordered);
                // A won skirmish only launches an assault when one was ordered.
                else if (ordered > 0) onOrderedFieldWon(level, b, ordered);
            }
            case DEFENDER_WON -> {
                announce(level, b, name(level, b.defenderFactionId) + " has held the field against "
                        + name(level, b.attackerFactionId)
                        + " (" + defLost + " lost against " + attLost + ").");
                // Only a lost battlefield blocks the attacker's siege for a while.
                if (b.kind == BattleKind.BATTLEFIELD) {
                    // A lost skirmish leaves the attacker free to try again after the cooldown.
                    BattleData.blockSiege(b.attackerFactionId, b.defenderCenter,
                            now + VRConfig.COMMON.BATTLE_SIEGE_BLOCK_TICKS.get());
                }
            }
            default -> announce(level, b, "The " + b.kind.key() + " between " + name(level, b.attackerFactionId)
                    + " and " + name(level, b.defenderFactionId) + " has ended with nobody left standing.");
        }

        // Report the outcome to both factions' war reaction.
        boolean ok = state == Battle.State.ATTACKER_WON;
        boolean dok = state == Battle.State.DEFENDER_WON;
        WarReaction.note(level, b.attackerFactionId, ok, b.site, b.kind.key());
        WarReaction.note(level, b.defenderFactionId, dok, b.defenderCenter, b.kind.key());
    }

    /** The field was won: launch the assault on the defender's village. */
    private static void onBattlefieldWon(ServerLevel level, Battle b, int ordered) {
        VillageFaction att = VillageFactionManager.getFaction(b.attackerFactionId);
        VillageFaction def = VillageFactionManager.getFaction(b.defenderFactionId);
        if (att == null || def == null) return;
        // An ordered battle sends exactly the ordered troops; otherwise the
        // defender's group size plus the configured bonus.
        int commanded;
        // Without an order, the force is the defender group's member count plus the bonus. For
        // example, 14 members with a bonus of 6 sends 20. An empty or missing group counts as 1.
        if (ordered > 0) {
            commanded = ordered;
        } else {
            VillageNPCGroupManager.NPCGroup defGroup = VillageNPCGroupManager.findVillageGroupNear(level, b.defenderFactionId, b.defenderCenter, GARRISON_RADIUS);
            int defenderTroops = Math.max(1, defGroup != null ? defGroup.members.size() : 1);
            commanded = defenderTroops + VRConfig.COMMON.BATTLEFIELD_SIEGE_BONUS.get();
        }
        AssaultManager.launch(level, att, b.attackerCenter, def, b.defenderCenter, true, commanded);
    }

    /** A won skirmish that was ordered: launch the assault with the ordered troops. */
    private static void onOrderedFieldWon(ServerLevel level, Battle b, int ordered) {
        VillageFaction att = VillageFactionManager.getFaction(b.attackerFactionId);
        VillageFaction def = VillageFactionManager.getFaction(b.defenderFactionId);
        if (att == null || def == null) return;
        AssaultManager.launch(level, att, b.attackerCenter, def, b.defenderCenter, true, ordered);
    }

    /** Clears the battle tags and attack goals from every loaded participant. */
    private static void release(ServerLevel level, Battle b) {
        // Only loaded participants are cleared. Unloaded ones keep their tags until cullOrphans
        // meets them near a player.
        for (UUID id : b.everyone()) {
            if (!(level.m_8791_(id) instanceof AbstractRecruitEntity r)) continue;
            CompoundTag tag = r.getPersistentData();
            tag.m_128473_("VR_Battle");
            tag.m_128473_("VR_Attacker");
            tag.m_128473_("VR_AttackCX");
            tag.m_128473_("VR_AttackCY");
            tag.m_128473_("VR_AttackCZ");
            AttackGoalEvents.removeAttackerGoals(r);
        }
    }

    /** Keep the battle field loaded. */
    private static void hold(ServerLevel level, Battle b) {
        try {
            VillageChunkLoader.hold(level, b.site, 160L, "battle");
        } catch (Throwable ignored) {
            // Best effort only.
        }
    }

    /**
     * Tells online players on either side's team about the battle and offers
     * a clickable button to join it.
     */
    private static void inviteToJoin(ServerLevel level, Battle b) {
        if (!VRConfig.COMMON.BATTLE_JOIN_INVITE.get()) return;
        try {
            MutableComponent msg = Component.m_237113_("[War] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Your village is fighting a " + b.kind.key() + " at ")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("[" + b.site.m_123341_() + ", " + b.site.m_123343_() + "]")
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(". ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(joinButton());
            for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
                // Only players in this level are told. Their team name must equal one of the two
                // faction ids.
                if (sp.m_9236_() != level) continue;
                Team t = sp.m_5647_();
                if (t == null) continue;
                String team = t.m_5758_();
                if (!team.equals(b.attackerFactionId) && !team.equals(b.defenderFactionId)) continue;
                sp.m_213846_(msg);
            }
        } catch (Throwable ignored) {}
    }

    private static MutableComponent joinButton() {
        return Component.m_237113_("[JOIN]").m_130948_(Style.f_131099_
                .m_131140_(ChatFormatting.GREEN).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/vrbattles join"))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("Join the battle — you will be teleported to your side"))));
    }

    private static void announce(ServerLevel level, Battle b, String text) {
        try {
            double radius = VRConfig.COMMON.BATTLE_ANNOUNCE_RADIUS.get();
            double r2 = radius * radius;
            Component c = Component.m_237113_("[War] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
            for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
                if (sp.m_9236_() != level) continue;
                // Players within BATTLE_ANNOUNCE_RADIUS of the site hear it, compared as squared
                // distance.
                if (sp.m_20183_().m_123331_(b.site) <= r2) sp.m_213846_(c);
            }
        } catch (Throwable ignored) {}
    }

    private static String name(ServerLevel level, String factionId) {
        return Contract.factionDisplay(level, factionId);
    }

    // ---------------------------------------------------------------------------------------
    //  Orphans
    // ---------------------------------------------------------------------------------------

    /**
     * Clears the battle tags and attack goals from recruits near players that
     * are tagged for a battle no longer tracked in the battle data.
     */
    public static void cullOrphans(ServerLevel level) {
        if (!VRConfig.COMMON.BATTLES_ENABLED.get()) return;
        BattleData.ensureLoaded(level);
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) continue;
            // Only recruits within 160 blocks of a player in this level are examined.
            AABB box = player.m_20191_().m_82400_(160.0);
            for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                    e -> e.getPersistentData().m_128471_("VR_Battle"))) {
                // A recruit still listed in a tracked battle keeps its tags.
                if (BattleData.battleOf(r.m_20148_()) != null) continue; // belongs to a battle
                CompoundTag tag = r.getPersistentData();
                tag.m_128473_("VR_Battle");
                tag.m_128473_("VR_Attacker");
                tag.m_128473_("VR_AttackCX");
                tag.m_128473_("VR_AttackCY");
                tag.m_128473_("VR_AttackCZ");
                AttackGoalEvents.removeAttackerGoals(r);
            }
        }
    }
}
