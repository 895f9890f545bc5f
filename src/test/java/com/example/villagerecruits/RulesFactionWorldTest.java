/*
 * Pins the village faction rules against the one server level that Host provides, working in the
 * area around x and z 8000 to 8400 so tests touch real blocks, scoreboard teams and saved data.
 * Tests that change a global store (the faction map, intel, fog, block grants, tower prints,
 * diplomacy or config) undo it in a finally block, so they do not leak into one another. Printed
 * feedback is checked through said, which captures standard output while a Runnable runs.
 */
package com.example.villagerecruits;

import static com.example.villagerecruits.faction.VillageFaction.centerKey;
import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.*;
import com.example.villagerecruits.faction.*;
import com.example.villagerecruits.faction.WarReaction.Posture;
import com.example.villagerecruits.fog.*;
import com.example.villagerecruits.intel.*;
import com.example.villagerecruits.structures.*;
import com.example.villagerecruits.structures.cityplan.*;
import com.example.villagerecruits.technology.TechCategory;
import com.example.villagerecruits.util.*;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.recruits.world.RecruitsFaction;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.PlayerTeam;

import org.junit.jupiter.api.Test;

/** Pins faction, war, intel, fog, tower, city-plan, border and spawn rules (world area x, z 8000..8400). */
class RulesFactionWorldTest {

    /**
     * Block states used to place test blocks and to clear them again in the finally blocks.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_(), DIRT = Blocks.f_50493_.m_49966_();

    /**
     * Tests that touch the world share this one level, so block changes made here persist between
     * tests unless they are undone.
     */
    private static ServerLevel level() {
        return Host.get().server.m_129783_();
    }

    private static BlockPos at(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    @Test
    void centresShareNoColumnKeysAndNamesKeepTheChunkAndPointsAndAnyCentreOrRecruitCount() {
        VillageFaction f = new VillageFaction("rules_cf");
        f.center = at(10, 64, 10);
        // Centres are deduplicated by chunk column and y is ignored: (10,80,10) collides with the
        // main centre (10,64,10), and (40,70,10) collides with the centre (40,64,10) added just
        // before it.
        assertFalse(f.addCenterIfAbsent(at(10, 80, 10)));
        assertTrue(f.addCenterIfAbsent(at(40, 64, 10)));
        assertFalse(f.addCenterIfAbsent(at(40, 70, 10)));
        f.additionalCenters.addAll(Arrays.asList(null, at(10, 1, 10), at(40, 1, 10), at(10, 64, 40)));
        // Three entries go: the null, (10,1,10) which repeats the main centre, and (40,1,10) which
        // repeats the first added centre; only (10,64,40) is new, and the order of the survivors
        // is kept.
        assertEquals(3, f.dedupeCenters());
        assertEquals(List.of(at(40, 64, 10), at(10, 64, 40)), f.additionalCenters);
        // -17 and -1 floor to chunk -2 and chunk -1, so the chunk x sits in the high 32 bits and
        // the chunk z in the low ones; (-32,-16) lies in that same chunk and gets the same key.
        long k = centerKey(at(-17, 0, -1));
        assertEquals(-2, (int) (k >> 32)); // unpacked as the grant store does
        assertEquals(-1, (int) k);
        assertEquals(k, centerKey(at(-32, 99, -16)));
        // x 16 and x 0 fall in neighbouring chunks 1 and 0, so their keys differ.
        assertNotEquals(centerKey(at(16, 0, -1)), centerKey(at(0, 0, -1)));
        // (-20,35) and (-31,47) both lie in chunk (-2,2), and the generator gives them the same
        // name.
        assertEquals(VillageNameGenerator.nameFor(at(-20, 64, 35)), VillageNameGenerator.nameFor(at(-31, 0, 47)));
        f = new VillageFaction("rules_empty");
        f.addPoints(10);
        // Spending more than the balance fails; spending the exact balance succeeds and leaves
        // zero.
        assertFalse(f.spendPoints(11));
        assertTrue(f.spendPoints(10));
        assertEquals(0, f.getPoints());
        // A faction with no centre, no additional centre and no recruit is completely empty; one
        // additional centre or one recruit on its own is enough to make it non-empty.
        assertTrue(f.isCompletelyEmpty(level()));
        f.additionalCenters.add(at(8100, 64, 8100));
        assertFalse(f.isCompletelyEmpty(level()));
        f.additionalCenters.clear();
        f.addRecruit(UUID.randomUUID());
        assertFalse(f.isCompletelyEmpty(level()));
    }

    @Test
    void warPostureLastsItsTicksAndAWinShortensTheWaitBetweenAttacks() {
        // The window length comes from config, so the bounds are relative: from a war outcome at
        // 1000 the posture is DEFENSIVE through tick 1000+ticks inclusive and NORMAL again one
        // tick later.
        long ticks = VRConfig.COMMON.WAR_REACTION_TICKS.get();
        VillageFaction f = new VillageFaction("rules_war");
        // Without a recorded war outcome the posture is NORMAL.
        assertEquals(Posture.NORMAL, WarReaction.postureOf(f, 500));
        f.warOutcomeAt = 1000;
        assertEquals(Posture.NORMAL, WarReaction.postureOf(f, 999));
        assertEquals(Posture.DEFENSIVE, WarReaction.postureOf(f, 1000 + ticks));
        assertEquals(Posture.NORMAL, WarReaction.postureOf(f, 1001 + ticks));
        // After a loss only the MILITARY category gets the research bonus, and the attack cooldown
        // keeps its full scale of 1.0.
        assertEquals(VRConfig.COMMON.WAR_REACTION_RESEARCH_BONUS.get(), WarReaction.researchMilitaryBonus(f, TechCategory.MILITARY, 1000));
        assertEquals(0.0, WarReaction.researchMilitaryBonus(f, TechCategory.LOGISTICS, 1000));
        assertEquals(1.0, WarReaction.attackCooldownScale(f, 1000));
        // Marking the outcome a win turns the posture EMBOLDENED, which removes the research bonus
        // and scales the cooldown below 1.
        f.warOutcomeWin = true;
        assertEquals(Posture.EMBOLDENED, WarReaction.postureOf(f, 1000));
        assertTrue(WarReaction.attackCooldownScale(f, 1000) < 1.0, "a win must shorten the cooldown");
        assertEquals(0.0, WarReaction.researchMilitaryBonus(f, TechCategory.MILITARY, 1000));
    }

    @Test
    void onlyVillagesOrSentinelLedFactionsNotSpecialOnesAreJoinable() {
        // The leader is a random UUID, so this faction counts as led by a player.
        RecruitsFaction anyone = new RecruitsFaction("x", "X", UUID.randomUUID(), "p", null);
        // An id beginning with village_ is joinable whatever the leader is.
        assertTrue(VillageEnlistment.isJoinable("village_1_2", anyone));
        assertFalse(VillageEnlistment.isJoinable("rules_players", anyone));
        // The same non-village id becomes joinable once its leader is
        // VillageFactionManager.FAKE_OWNER.
        assertTrue(VillageEnlistment.isJoinable("rules_players", new RecruitsFaction("x", "X", VillageFactionManager.FAKE_OWNER, "p", null)));
        // A village with a specialType is refused even though its id begins with village_; the
        // check only sees it once it is in FACTIONS, so it is registered here and removed in
        // finally.
        VillageFaction special = new VillageFaction("village_rules_special");
        special.specialType = "bandits";
        VillageFactionManager.FACTIONS.put(special.id, special);
        try {
            assertFalse(VillageEnlistment.isJoinable(special.id, anyone));
        } finally {
            VillageFactionManager.FACTIONS.remove(special.id);
        }
    }

    @Test
    void blockGrantsBelongToOneFactionCentreAndKind() {
        // Grants are keyed by faction id, the chunk of the centre, the player and the kind:
        // c+(5,0,5) lies in the same chunk as c (x 8096..8111), c+16 lies in the next chunk, and a
        // break grant never covers chests.
        ServerLevel level = level();
        UUID p = UUID.randomUUID();
        BlockPos c = at(8100, 64, 8100);
        try {
            PlayerVillagePermissions.setBreakGranted(level, "rules_a", c, p, true);
            assertTrue(PlayerVillagePermissions.isBreakGranted(level, "rules_a", c.m_7918_(5, 0, 5), p));
            assertFalse(PlayerVillagePermissions.isBreakGranted(level, "rules_b", c, p));
            assertFalse(PlayerVillagePermissions.isBreakGranted(level, "rules_a", c.m_7918_(16, 0, 0), p));
            assertFalse(PlayerVillagePermissions.isChestGranted(level, "rules_a", c, p));
            PlayerVillagePermissions.setBreakGranted(level, "rules_a", c, p, false);
            assertFalse(PlayerVillagePermissions.isBreakGranted(level, "rules_a", c, p));
        } finally {
            // Revoking again here keeps the grant out of the level's saved store even when an
            // assertion fails.
            PlayerVillagePermissions.setBreakGranted(level, "rules_a", c, p, false);
        }
    }

    @Test
    void peaceStaysLockedBothWaysUntilTheLockRunsOut() {
        // An attack at tick 5000 locks peace for 3600 ticks in both directions: with the defender
        // named first the pair is still locked at 8599, and the lock is gone at 8600; a pair that
        // never fought is never locked.
        AssaultManager.recordAttack("rules_att", "rules_def", 5000);
        assertTrue(AssaultManager.isPeaceLocked("rules_def", "rules_att", 5000 + 3599));
        assertFalse(AssaultManager.isPeaceLocked("rules_att", "rules_def", 5000 + 3600));
        assertFalse(AssaultManager.isPeaceLocked("rules_att", "rules_other", 5000));
    }

    @Test
    void aDefenseOfferIsForTheDefendersAndOnlyForItsWindow() throws Exception {
        // The player stands near 8050,8050 and joins a scoreboard team named like the defending
        // faction, which makes him count as a defender.
        ServerLevel level = level();
        ServerPlayer p = Host.get().player;
        Host.type("/tp 8050 64 8050");
        var board = level.m_6188_();
        PlayerTeam team = board.m_83492_("rules_home");
        board.m_6546_(p.m_6302_(), team);
        // nextId is read by reflection before announcing, and join is then called with that value
        // as the offer's id.
        Field next = DefenseManager.class.getDeclaredField("nextId");
        next.setAccessible(true);
        try {
            int id = next.getInt(null);
            BlockPos home = at(8300, 64, 8050);
            // The announcement is printed, and said captures it so the text can be checked.
            assertTrue(said(() -> DefenseManager.announce(level, new VillageFaction("rules_raider"), at(8050, 64, 8300),
                    new VillageFaction("rules_home"), home, false, 4)).contains("is under attack!"));
            // Joining moves the defender to within 32 blocks of the home centre, because the
            // squared distance must stay below 1024.
            assertTrue(said(() -> DefenseManager.join(p, id)).contains("To arms!"));
            assertTrue(p.m_20183_().m_123331_(home) < 32 * 32);
            // Pressed in the nether, the button carries him to the village's own dimension.
            p.m_8999_(level.m_7654_().m_129880_(Level.f_46429_), 8050, 64, 8050, 0, 0);
            said(() -> DefenseManager.join(p, id));
            assertTrue(p.m_9236_() == level && p.m_20183_().m_123331_(home) < 32 * 32);
            // Once he leaves the team, join refuses him as not part of the defending faction.
            board.m_83495_(p.m_6302_());
            assertTrue(said(() -> DefenseManager.join(p, id)).contains("not part of the defending faction"));
            // Advancing time by the configured join window plus 20 ticks expires the offer.
            Host.type("tick " + (VRConfig.COMMON.DEFENSE_JOIN_WINDOW_TICKS.get() + 20));
            assertTrue(said(() -> DefenseManager.join(p, id)).contains("no longer available"));
        } finally {
            // The player is put back in this level and the team removed, even when an assertion
            // fails.
            p.m_8999_(level, 8050, 64, 8050, 0, 0);
            board.m_83495_(p.m_6302_());
            board.m_83475_(team);
        }
    }

    @Test
    void attacksWaitForKnownIntelAndBeliefReplacesTruthOnlyOnceKnown() {
        BlockPos target = at(8200, 64, 8200);
        VillageFaction obs = new VillageFaction("rules_obs");
        FactionAssessment live = new FactionAssessment("rules_tgt");
        live.strengthByCenter.put(target, 7.0);
        try {
            // An unscouted target cannot be attacked, and the check leaves a SUSPECTED record
            // behind, which the next line reads.
            assertFalse(IntelAccess.mayAttack(level(), obs, "rules_tgt", target));
            IntelRecord r = IntelData.get(obs.id, centerKey(target));
            assertEquals(IntelState.SUSPECTED, r.state);
            // While a centre is only suspected, the believed strength is the live value 7.0.
            assertEquals(7.0, IntelAccess.believedStrength(obs.id, target, live, 16));
            r.state = IntelState.KNOWN;
            assertEquals(7.0, IntelAccess.believedStrength(obs.id, target, live, 16)); // no estimate yet
            r.strengthEstimate = 3.0;
            assertEquals(3.0, IntelAccess.believedStrength(obs.id, target, live, 16));
            // A KNOWN record allows the attack and leaves the state unchanged.
            assertTrue(IntelAccess.mayAttack(level(), obs, "rules_tgt", target));
            assertEquals(IntelState.KNOWN, r.state);
        } finally {
            // Dropping the observer's whole entry removes the record this test created.
            IntelData.KNOWLEDGE.remove(obs.id);
        }
    }

    @Test
    void fogShowsOwnAndAlliedVillagesAndForgetsACentreForEveryone() {
        ServerLevel level = level();
        var diplomacy = FactionEvents.recruitsDiplomacyManager;
        // A faction always sees its own villages; another faction is always visible only while the
        // relation is ALLY, and the relation is set back to NEUTRAL afterwards.
        assertTrue(FogAccess.alwaysVisible("rules_me", "rules_me"));
        assertFalse(FogAccess.alwaysVisible("rules_me", "rules_ally"));
        diplomacy.setRelation("rules_ally", "rules_me", DiplomacyStatus.ALLY, level);
        try {
            assertTrue(FogAccess.alwaysVisible("rules_me", "rules_ally"));
        } finally {
            diplomacy.setRelation("rules_ally", "rules_me", DiplomacyStatus.NEUTRAL, level);
        }
        BlockPos c = at(8300, 64, 8300);
        long k = centerKey(c);
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        try {
            // Two players see the same centre, and one forgetCenter call removes it from both
            // players' entries and from the grandfathered set.
            FogData.see(level, a, k, c, "rules_v", 3, false);
            FogData.see(level, b, k, c, "rules_v", 3, false);
            FogData.GRANDFATHERED.add(k);
            FogData.forgetCenter(level, k);
            assertFalse(FogData.SEEN.containsKey(a) || FogData.SEEN.containsKey(b) || FogData.isGrandfathered(k));
        } finally {
            // Clean-up in case forgetCenter did not remove the entries.
            FogData.SEEN.remove(a);
            FogData.SEEN.remove(b);
            FogData.GRANDFATHERED.remove(k);
        }
    }

    @Test
    void towerPrintHoldsBuiltColumnsAcrossChunksAndItsFoundationHealsHoles() {
        ServerLevel level = level();
        BlockPos center = at(8192, 64, 8100);
        BlockPos a = at(8190, 65, 8098), b = at(8193, 64, 8100), hole = b.m_7495_();
        BlockState grass = level.m_8055_(hole);
        // Dirt at a and b gives two columns something built for the footprint to record.
        level.m_7731_(a, DIRT, 3);
        level.m_7731_(b, DIRT, 3);
        try {
            // Column (8189,8099) holds no built block, so it is absent from the print even though
            // it lies inside the box.
            TowerFootprint.record(level, center, at(8189, 64, 8098), new Vec3i(6, 4, 4)); // x 8189..8194: two chunks
            assertTrue(TowerFootprint.isTowerColumnAt(8190, 8098));
            assertTrue(TowerFootprint.isTowerColumnAt(8193, 8100));
            assertFalse(TowerFootprint.isTowerColumnAt(8189, 8099));
            // Along one recorded column, y 60 still counts as part of the tower and y 59 does not.
            assertTrue(TowerFootprint.isTowerColumn(at(8190, 60, 8098)));
            assertFalse(TowerFootprint.isTowerColumn(at(8190, 59, 8098)));
            // With the same extra arguments, moving the area's x from 8197 to 8198 takes it off
            // the print.
            assertTrue(TowerFootprint.overlapsTower(center, 8197, 8100, 1, 2));
            assertFalse(TowerFootprint.overlapsTower(center, 8198, 8100, 1, 2));
            // Digging out the two blocks under b opens a hole in the foundation; heal fills both
            // with DIRT and reports true, and a second call finds nothing to do and reports false.
            level.m_7731_(hole, AIR, 3);
            level.m_7731_(hole.m_7495_(), AIR, 3);
            assertTrue(TowerFoundation.heal(level, center));
            assertEquals(DIRT, level.m_8055_(hole));
            assertEquals(DIRT, level.m_8055_(hole.m_7495_()));
            assertFalse(TowerFoundation.heal(level, center));
        } finally {
            // The print is dropped and the blocks restored, the original state going back under b.
            TowerFootprint.remove(center);
            level.m_7731_(a, AIR, 3);
            level.m_7731_(b, AIR, 3);
            level.m_7731_(hole, grass, 3);
            level.m_7731_(hole.m_7495_(), DIRT, 3);
        }
    }

    @Test
    void cityLotsKeepOffTheRoadsAndEachOther() {
        BlockPos c = at(8200, 64, 8200);
        // Asking for three lots yields exactly three.
        assertEquals(3, CityPlanGenerator.generate("rules_city", c, 3).plots.size());
        CityPlan plan = CityPlanGenerator.generate("rules_city", c, 100);
        Set<Long> taken = new HashSet<>();
        // Road segments run along one axis, so |dx + dz| is their length; each road cell is marked
        // at y 0 in a packed set.
        for (RoadSegment r : plan.roads) {
            int dx = r.b.m_123341_() - r.a.m_123341_(), dz = r.b.m_123343_() - r.a.m_123343_();
            for (int i = 0; i <= Math.abs(dx + dz); i++) {
                taken.add(BlockPos.m_121882_(r.a.m_123341_() + Integer.signum(dx) * i, 0, r.a.m_123343_() + Integer.signum(dz) * i));
            }
        }
        // Each lot covers anchor ±width/2 by anchor ±depth/2 (width 5 gives dx -2..2); add returns
        // false on a cell already used by a road or an earlier lot, which fails the test.
        for (Plot p : plan.plots) {
            for (int dx = -p.width / 2; dx <= p.width / 2; dx++) {
                for (int dz = -p.depth / 2; dz <= p.depth / 2; dz++) {
                    assertTrue(taken.add(BlockPos.m_121882_(p.anchor.m_123341_() + dx, 0, p.anchor.m_123343_() + dz)), "lot " + p.anchor);
                }
            }
        }
    }

    @Test
    void borderAreaCountsItsHalfAndSpawnSpotsNeedDryOpenGroundOutsideTowers() {
        ServerLevel level = level();
        int edge = 29999983; // last column whose centre lies inside the default border
        // The last argument sets how far the area reaches: at 0 the edge column fits, at 1 it
        // passes the border, and -3 still counts as inside.
        assertTrue(VRWorldBorder.areaInside(level, edge, 0, 0));
        assertFalse(VRWorldBorder.areaInside(level, edge, 0, 1));
        assertTrue(VRWorldBorder.areaInside(level, edge, 0, -3));
        BlockPos feet = at(8300, 64, 8250);
        // The feet block is standable while the one above it is not, and burial starts at six
        // blocks down rather than five.
        assertTrue(VRSpawn.isStandable(level, feet));
        assertFalse(VRSpawn.isStandable(level, feet.m_7494_()));
        assertFalse(VRSpawn.isBuried(level, feet.m_6625_(5)));
        assertTrue(VRSpawn.isBuried(level, feet.m_6625_(6)));
        // A block placed in the feet space makes the spot unstandable until it is cleared again.
        level.m_7731_(feet, Blocks.f_49990_.m_49966_(), 3);
        try {
            assertFalse(VRSpawn.isStandable(level, feet));
        } finally {
            level.m_7731_(feet, AIR, 3);
        }
        long key = centerKey(at(8380, 64, 8380));
        // A print stored under a distant centre still covers column 8300,8250; invalidateIndex
        // after both the put and the remove makes lookups see the change.
        TowerFootprint.BY_CENTER.put(key, new TowerFootprint.Print(8300, 8250, 70, 1, 1, 1, new long[] {1L}));
        TowerFootprint.invalidateIndex();
        try {
            assertFalse(VRSpawn.isStandable(level, feet));
            // The overload taking false skips the tower check and accepts the spot.
            assertTrue(VRSpawn.isStandable(level, feet, false));
        } finally {
            TowerFootprint.BY_CENTER.remove(key);
            TowerFootprint.invalidateIndex();
        }
    }

    @Test
    void deniedContainerPatternsMatchWholeIdsOrPrefixesIgnoringCase() {
        // Makes sure the host, and with it the config, is ready before the value is read.
        Host.get();
        var deny = VRConfig.COMMON.STORAGE_DENIED_CONTAINERS;
        List<? extends String> old = deny.get();
        // Patterns are trimmed and compared ignoring case; a trailing * matches any id beginning
        // with the rest, and a plain entry needs the whole id, so an id that only contains the
        // pattern later on does not match.
        deny.set(List.of(" Rules_Mod:Crate* ", "rules_mod:safe"));
        try {
            assertTrue(StorageBlocks.isDeniedContainerId("rules_mod:crate_oak"));
            assertTrue(StorageBlocks.isDeniedContainerId("RULES_MOD:SAFE"));
            assertFalse(StorageBlocks.isDeniedContainerId("other:rules_mod:crate"));
        } finally {
            deny.set(old);
            // Resetting after the old list is restored makes the next check rebuild its patterns
            // from it.
            StorageBlocks.reset();
        }
    }

    /**
     * Swaps in an autoflushing buffer, restores the old stream even when r throws, and returns
     * only the text printed while r ran.
     */
    private static String said(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }
}
