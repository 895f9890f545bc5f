package com.example.villagerecruits.armory;

import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * The village equipment-delivery queue, in priority order.
 *
 * <p>Loaded recruits come first, sorted by rank priority and then by current-kit
 * score (least equipped first); recruits that could not be found follow at the end.
 */
public final class EquipmentPriority {

    private EquipmentPriority() {}

    /**
     * The queue for one village, resolving recruits in a single level. No faction
     * yields an empty queue.
     */
    public static List<UUID> orderedQueue(ServerLevel level, VillageFaction faction) {
        if (faction == null) return List.of();
        return order(faction, uuid -> {
            AbstractRecruitEntity r = liveRecruit(level, uuid);
            return r == null ? null : new Found(level, r);
        });
    }

    /**
     * The queue for a village, resolving each recruit across every level of the server.
     */
    public static List<UUID> orderedQueue(MinecraftServer server, VillageFaction faction) {
        if (faction == null || server == null) return List.of();
        return order(faction, uuid -> find(server, uuid));
    }

    /**
     * Recruits the resolver cannot find keep their faction-list order at the tail.
     */
    private static List<UUID> order(VillageFaction faction, Function<UUID, Found> resolver) {
        List<Ranked> loaded = new ArrayList<>();
        List<UUID> unloaded = new ArrayList<>();
        for (UUID uuid : faction.recruits) {
            if (uuid == null) continue;
            Found found = resolver.apply(uuid);
            if (found == null) {
                // Not loaded: kept in the queue, after all loaded recruits.
                unloaded.add(uuid);
                continue;
            }
            loaded.add(new Ranked(uuid, TroopClass.of(found.level(), found.recruit()).priority,
                    kitScore(found.recruit())));
        }
        // Lower rank priority comes first, then lower kit score. List.sort is stable, so full ties
        // keep faction-list order.
        loaded.sort(Comparator
                .comparingInt((Ranked r) -> r.rankPriority)
                .thenComparingInt(Ranked::kit));
        List<UUID> out = new ArrayList<>(loaded.size() + unloaded.size());
        for (Ranked r : loaded) out.add(r.uuid);
        out.addAll(unloaded);
        return out;
    }

    private record Ranked(UUID uuid, int rankPriority, int kit) {}

    /** Where a recruit stands, and in which level. */
    public record Found(ServerLevel level, AbstractRecruitEntity recruit) {}

    /** Null when the recruit is not live in any level of this server. */
    public static Found find(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            AbstractRecruitEntity r = liveRecruit(level, uuid);
            if (r != null) return new Found(level, r);
        }
        return null;
    }

    /** Higher = better dressed, means "needs the least". */
    public static int kitScore(AbstractRecruitEntity recruit) {
        if (recruit == null) return Integer.MAX_VALUE;
        int score = 0;
        if (!recruit.m_21205_().m_41619_()) score += 10;
        if (!recruit.m_21206_().m_41619_()) score += 1;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                ItemStack worn = recruit.m_6844_(slot);
                if (!worn.m_41619_()) score += 2;
            }
        }
        return score;
    }

    /** A live entity only: loaded, in this level, and still a recruit. */
    public static AbstractRecruitEntity liveRecruit(ServerLevel level, UUID uuid) {
        if (level == null || uuid == null) return null;
        if (!(level.m_8791_(uuid) instanceof AbstractRecruitEntity r)) return null;
        if (!r.m_6084_() || r.m_213877_()) return null;
        return r;
    }
}
