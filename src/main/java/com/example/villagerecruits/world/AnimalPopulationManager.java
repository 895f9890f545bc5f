package com.example.villagerecruits.world;

import com.example.villagerecruits.config.VRConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Keeps wild animal counts bounded so they don't lag the server.
 *
 * <ul>
 *   <li>Buckets every non-exempt animal into a (spatial-cell, species) grid and caps any single
 *       herd at {@code maxPerSpeciesPerCell}.</li>
 *   <li>Optionally caps the total population in the level and removes the animals farthest from
 *       players first.</li>
 * </ul>
 *
 * Only wild animals (not named, not leashed, not ridden or riding, not tamed, not pen-tagged) are
 * considered. Babies are removed before adults; at most a fixed number of animals is removed per pass.
 */
public final class AnimalPopulationManager {
    /** Scoreboard tag prefix that exempts an animal as part of a player-marked pen. */
    private static final String PEN_TAG_PREFIX = "vr_pen_";

    private AnimalPopulationManager() {
    }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.WILD_ANIMAL_OPTIMIZE.get()) {
            return;
        }
        long now = level.m_46467_();
        int interval = VRConfig.COMMON.WILD_ANIMAL_INTERVAL_TICKS.get();
        // The interval is used as a divisor, so the tick only proceeds on multiples of it.
        if (now % interval != 0) {
            return;
        }

        // Cells are at least 16 blocks wide. The per-herd cap and the per-pass budget are at least
        // 1.
        int cell = Math.max(16, VRConfig.COMMON.WILD_ANIMAL_CELL.get());
        int cap = Math.max(1, VRConfig.COMMON.WILD_ANIMAL_MAX_PER_SPECIES.get());
        int budget = Math.max(1, VRConfig.COMMON.WILD_ANIMAL_CULL_PER_PASS.get());

        int globalCap = VRConfig.COMMON.WILD_ANIMAL_GLOBAL_CAP.get();
        Map<Long, Map<EntityType<?>, List<Animal>>> grid = new HashMap<>();
        List<Animal> all = new ArrayList<>();
        // Buckets animals by cell and then by entity type. A herd is all animals of one type
        // within one cell.
        for (Entity e : level.m_142646_().m_142273_()) {
            if (!(e instanceof Animal a)) {
                continue;
            }
            if (!a.m_6084_() || a.m_213877_() || isExempt(a)) {
                continue;
            }
            long key = cellKey(a.m_146903_(), a.m_146907_(), cell);
            grid.computeIfAbsent(key, k -> new HashMap<>()).computeIfAbsent(a.m_6095_(), t -> new ArrayList<>()).add(a);
            all.add(a);
        }

        // One budget is shared by both passes. Removals in the herd pass reduce what the
        // global-cap pass may remove.
        int culled = 0;
        outerLocal:
        for (Map<EntityType<?>, List<Animal>> bySpecies : grid.values()) {
            for (List<Animal> herd : bySpecies.values()) {
                if (herd.size() <= cap) {
                    continue;
                }
                // Babies first, so grown animals are spared.
                herd.sort((x, y) -> Boolean.compare(!x.m_6162_(), !y.m_6162_()));
                int excess = herd.size() - cap;
                for (int i = 0; i < herd.size() && excess > 0; i++) {
                    Animal victim = herd.get(i);
                    // Skips animals that are already removed. Those do not use up the excess or
                    // the budget.
                    if (!victim.m_6084_() || victim.m_213877_()) {
                        continue;
                    }
                    victim.m_146870_();
                    excess--;
                    culled++;
                    if (culled >= budget) {
                        break outerLocal;
                    }
                }
            }
        }

        // A global cap of zero or less disables the second pass.
        if (globalCap <= 0 || culled >= budget) {
            return;
        }
        // Drops animals removed by the herd pass before comparing against the global cap.
        all.removeIf(animal -> !animal.m_6084_() || animal.m_213877_());
        if (all.size() <= globalCap) {
            return;
        }

        List<? extends ServerPlayer> players = level.m_6907_();
        double[] distance = new double[all.size()];
        for (int i = 0; i < all.size(); i++) {
            Animal animal = all.get(i);
            // With no living player, every distance stays Double.MAX_VALUE, and the order falls
            // back to the baby-first tiebreak.
            double nearest = Double.MAX_VALUE;
            for (ServerPlayer player : players) {
                if (!player.m_6084_()) {
                    continue;
                }
                // Squared distance is enough, because it is only used for ordering.
                double distanceSq = player.m_20280_(animal);
                if (distanceSq < nearest) {
                    nearest = distanceSq;
                }
            }
            distance[i] = nearest;
        }
        Integer[] order = new Integer[all.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (x, y) -> {
            // Arguments are reversed to give descending order, so the farthest animals are removed
            // first.
            int byDistance = Double.compare(distance[y], distance[x]);
            return byDistance != 0 ? byDistance
                    : Boolean.compare(!all.get(x).m_6162_(), !all.get(y).m_6162_());
        });
        int excess = all.size() - globalCap;
        for (int index = 0; index < order.length && excess > 0 && culled < budget; index++) {
            Animal victim = all.get(order[index]);
            if (!victim.m_6084_() || victim.m_213877_()) {
                continue;
            }
            victim.m_146870_();
            excess--;
            culled++;
        }
    }

    private static long cellKey(int x, int z, int cell) {
        // floorDiv keeps negative coordinates in their own cell. Example: with cell 16, x = -5
        // gives cx = -1, not 0.
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        // Packs cx into the high 32 bits and cz into the low 32. Masking stops a negative cz from
        // sign-extending over cx.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** True if this animal is named, leashed, ridden or riding, tamed, or pen-tagged and must be spared. */
    private static boolean isExempt(Animal a) {
        if (a.m_8077_()) {
            return true; // named
        }
        if (a.m_20160_() || a.m_20159_()) {
            return true; // ridden, or riding something
        }
        if (a.m_21523_()) {
            return true; // leashed
        }
        if (a instanceof TamableAnimal tame && tame.m_21824_()) {
            return true;
        }
        if (a instanceof AbstractHorse horse && horse.m_30614_()) {
            return true; // tamed horse-like animal
        }
        for (String tag : a.m_19880_()) {
            if (tag.startsWith(PEN_TAG_PREFIX)) {
                return true; // a player-marked pen/enclosure
            }
        }
        return false;
    }
}
