package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/**
 * The village jobs through the console host, in this class's area (x and z 0..400): a village
 * founded from a tower spawner, the world tick running over it, and joining it by chat.
 */
class VillageJobsTest {

    /**
     * The id carries the centre's x and z, 100 and 100.
     */
    private static final String ID = "village_100_100";
    private static final BlockPos CENTER = new BlockPos(100, 63, 100);
    private static final String PHRASE = "I would like to join your army";

    private static ServerLevel level() {
        return Host.get().server.m_129783_();
    }

    /** Founds the village at 100 64 100 as a player would, once per test run; returns the typed output. */
    private static synchronized String found() {
        // Every test calls this, and synchronized with this check founds the village only once,
        // whichever test runs first.
        if (VillageFactionManager.getFaction(ID) != null) return "";
        // The player stands 10 blocks off the centre while the spawner is placed and the 1300
        // ticks run.
        return Host.type("/tp 100 64 90", "/setblock 100 64 100 village_recruits:tower_spawner", "tick 1300");
    }

    @Test
    void towerSpawnerFoundsAVillageWithNameCentreAndClaim() throws Exception {
        found();
        assertTrue(Host.type("/vrdebug").contains("Debug dump written"));
        Path dump;
        try (Stream<Path> dirs = Files.list(Host.gameDir().resolve("vr-debug"))) {
            // The greatest name is taken as the newest dump. This holds only while dump names sort
            // in write order.
            dump = dirs.max(Comparator.comparing(Path::toString)).orElseThrow();
        }
        String factions = Files.readString(dump.resolve("01-factions.txt"));
        assertTrue(factions.contains(ID + "  [AI]") && factions.contains("center: " + CENTER), factions);

        VillageFaction f = VillageFactionManager.getFaction(ID);
        assertFalse(f.recruits.isEmpty());
        assertEquals(ID, VillageClaimIntegration.getFactionIdAt(level(), CENTER));
        // The claim reaches 20 blocks out on both axes but not 40, as the next line checks.
        assertEquals(ID, VillageClaimIntegration.getFactionIdAt(level(), CENTER.m_7918_(20, 0, 20)));
        assertNull(VillageClaimIntegration.getFactionIdAt(level(), CENTER.m_7918_(40, 0, 40)));
        String name = FactionEvents.recruitsFactionManager.getFactionByStringID(ID).getTeamDisplayName();
        // The scoreboard team shows the same display name as the recruits faction.
        assertEquals(name, level().m_6188_().m_83489_(ID).m_83364_().getString());
        assertTrue(VillageFactionManager.isAiVillageFaction(ID));
        // The tower's chunks were held loaded only while it was placed.
        assertTrue(level().m_7726_().tickets().stream().noneMatch(t -> t.type() == TicketType.f_9442_));
    }

    @Test
    void worldTickRunsOverTheVillageAndItsPopulationEconomyAndResearchMove() {
        found();
        VillageFaction f = VillageFactionManager.getFaction(ID);
        int pointsBefore = f.economyPoints;
        // A fresh village's stock comes from its storage (the tower chest, registered as starting
        // storage) and from goods left lying in it; its production needs workers the host lacks.
        Container chest = (Container) level().m_7702_(BlockPos.m_122022_(
                PlayerStorageChest.chestsOf(VillageFaction.centerKey(CENTER)).iterator().next()));
        int stone = VillageMaterialStock.get(f, ResourceFamily.STONE);
        int wood = VillageMaterialStock.get(f, ResourceFamily.WOOD);
        chest.m_6836_(chest.m_6643_() - 1, new ItemStack(Items.f_42594_, 10));
        // This point lies 10 blocks from the centre on x and z, inside the claim checked above.
        ItemEntity dropped = new ItemEntity(level(), 110.5, 64, 110.5, new ItemStack(Items.f_42647_, 6));
        level().m_7967_(dropped);
        String out = Host.type("/tp 100 64 90", "tick 6000");
        // Failures from typed commands only appear in the output, so it is scanned for them.
        assertFalse(out.contains("Error") || out.contains("Exception"), out);
        // Exactly the 10 items put into the chest, with nothing produced, since the host has no
        // workers.
        assertEquals(stone + 10, VillageMaterialStock.get(f, ResourceFamily.STONE));
        assertEquals(wood + 6, VillageMaterialStock.get(f, ResourceFamily.WOOD)); // taken in before it despawned
        assertFalse(dropped.m_6084_());
        assertTrue(f.pendingMaterials.isEmpty(), "credited goods not placed in storage: " + f.pendingMaterials);
        // Leather put in and taken out again by hand is credited, then debited.
        int leather = f.oreCounts.getOrDefault("leather", 0);
        // A different slot from the stone, so removing the leather leaves the stone in place.
        chest.m_6836_(chest.m_6643_() - 2, new ItemStack(Items.f_42454_, 5));
        Host.type("tick 400");
        assertEquals(leather + 5, f.oreCounts.get("leather"));
        chest.m_6836_(chest.m_6643_() - 2, ItemStack.f_41583_);
        Host.type("tick 400");
        // getOrDefault is used because the entry may be gone once its count is back to its old
        // value.
        assertEquals(leather, f.oreCounts.getOrDefault("leather", 0));

        // The tower holds one bed: the cap is one head, and the villagers over it were sold for points.
        assertEquals(1, PopulationCap.effectiveCap(f, CENTER));
        int villagers = level().m_6443_(Villager.class, new AABB(CENTER).m_82400_(112), v -> v.m_6084_()).size();
        assertTrue(villagers <= 1, "villagers left: " + villagers);
        // Points must not fall over the run, even after villagers were sold.
        assertTrue(f.economyPoints > 0 && f.economyPoints >= pointsBefore, "points " + f.economyPoints);
        assertFalse(f.techLevels.isEmpty(), "nothing researched");
        assertFalse(Host.type("/vrtech show").contains("(nothing researched)"));

        // With no builder for builderRespawnTicks the village hires one, who builds its city's lots
        // as far as its stock pays their bills.
        for (ResourceFamily fam : ResourceFamily.values()) VillageMaterialStock.add(level(), f, fam, 500);
        String diag = Host.type("tick 1500", "/vrbuilddiag");
        // Any count but " 0/12" means at least one of the 12 lots was built.
        assertTrue(diag.contains("alive") && !diag.contains(" 0/12 lots built"), diag);
    }

    @Test
    void freshRecruitsJoinTheClaimTheyStandInAndFoundNothingFarFromATower() {
        found();
        // One recruit stands 10 blocks into the claim. The other stands at 350, far beyond the
        // 20-block reach.
        Host.type("/summon recruits:recruit 110 64 110", "/summon recruits:recruit 350 64 350");
        AbstractRecruitEntity near = recruitAt(110, 110);
        AbstractRecruitEntity far = recruitAt(350, 350);
        assertEquals(ID, near.m_5647_().m_5758_());
        assertTrue(VillageFactionManager.getFaction(ID).recruits.contains(near.m_20148_()));
        // No tower stands near the far recruit, so it joins nothing and no claim appears under it.
        assertNull(far.m_5647_());
        assertNull(VillageClaimIntegration.getFactionIdAt(level(), far.m_20183_()));
    }

    private static AbstractRecruitEntity recruitAt(int x, int z) {
        AbstractRecruitEntity r = level().m_6443_(AbstractRecruitEntity.class,
                new AABB(new BlockPos(x, 64, z)).m_82400_(1), e -> true).get(0);
        assertNotNull(r);
        return r;
    }

    @Test
    void sayingThePhraseNearTheCentreEnlistsAndElsewhereDoesNot() {
        found();
        ServerPlayer player = Host.get().player;
        // At 300 300 no village is found. At 130 100, 30 blocks east, the village is found but too
        // far away to join.
        assertTrue(Host.type("/tp 300 64 300", PHRASE).contains("No village faction found nearby."));
        assertNull(player.m_5647_());
        assertTrue(Host.type("/tp 130 64 100", PHRASE).contains("You must be closer to the village center"));
        assertNull(player.m_5647_());
        // The cleanup runs even if an assertion fails, so the shared player never stays in the
        // faction.
        try {
            assertTrue(Host.type("/tp 105 64 104", PHRASE).contains("You have joined the village faction!"));
            assertEquals(ID, player.m_5647_().m_5758_());
            assertTrue(Host.type(PHRASE).contains("You are already part of a faction."));
        } finally {
            // Other test classes share this player: leave the faction again.
            level().m_6188_().m_83495_(player.m_6302_());
            FactionEvents.recruitsFactionManager.getFactionByStringID(ID).removeMember(player.m_6302_());
        }
    }
}
