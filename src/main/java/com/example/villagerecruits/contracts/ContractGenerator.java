package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.ConvoyContracts;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Turns a {@link VillageSituation} into a handful of concrete {@link Contract}s.
 *
 * <p>Contracts only ever come out of facts that are true right now: a faction with no shortage
 * posts no supply run, a faction with no war targets posts no bounty.
 */
public final class ContractGenerator {

    /**
     * Static operations only; never instantiated.
     */
    private ContractGenerator() {}

    /**
     * Build up to {@code slots} contracts for a village, chosen from what is actually going wrong,
     * ranked by urgency.
     */
    public static List<Contract> generate(ServerLevel level, VillageSituation s,
                                          Set<ContractType> existing, int slots) {
        List<Contract> out = new ArrayList<>();
        if (slots <= 0) return out;

        RandomSource rnd = level.m_213780_();
        // The caller's set is copied, so it is never modified. Types already on the board are
        // never posted twice.
        EnumSet<ContractType> used = EnumSet.noneOf(ContractType.class);
        used.addAll(existing);

        // Ordered by need: threats first, logistics last.
        for (ContractType type : priority(level, s)) {
            if (out.size() >= slots) break;
            if (used.contains(type)) continue;

            Contract c = build(level, s, type, rnd);
            // A type that cannot be built takes no slot, and later types are still tried.
            if (c == null) continue;

            out.add(c);
            used.add(type);
        }
        return out;
    }

    /**
     * One new hunt contract on a specific player.
     *
     * <p>Separate from {@link #generate}, which only posts bounties against war targets.
     */
    public static Contract buildBounty(ServerLevel level, VillageFaction faction,
                                       long centerKey, UUID wanted) {
        if (level == null || faction == null || wanted == null) return null;
        int emeralds = VRConfig.COMMON.BOUNTY_REWARD_EMERALDS.get();
        int rep = VRConfig.COMMON.BOUNTY_REWARD_REP.get();
        long lifetime = VRConfig.COMMON.BOUNTY_LIFETIME_TICKS.get();
        // The goal is fixed at 1, and there is no war target or resource.
        Contract c = new Contract(UUID.randomUUID(), ContractType.HUNT,
                faction.id, centerKey, null, null, 1, emeralds, rep,
                level.m_46467_() + lifetime);
        c.targetPlayer = wanted;
        // display name; falls back to a generic one when the player is offline
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(wanted);
        // The name is captured once, at creation, and is not updated later.
        c.targetPlayerName = p != null ? p.m_36316_().getName() : "an outlaw";
        return c;
    }

    private static List<ContractType> priority(ServerLevel level, VillageSituation s) {
        List<ContractType> out = new ArrayList<>();

        if (s.underAttack()) out.add(ContractType.BREAK_SIEGE);
        if (!s.warTargets().isEmpty()) out.add(ContractType.BOUNTY);
        // Mob work is only posted once the pressure reaches the configured thresholds.
        if (s.mobPressure() >= VRConfig.COMMON.CONTRACT_MOB_PRESSURE_FOR_CULL.get()) {
            out.add(ContractType.CULL_MOBS);
        }
        if (s.mobPressure() >= VRConfig.COMMON.CONTRACT_MOB_PRESSURE_FOR_WATCH.get()) {
            out.add(ContractType.NIGHT_WATCH);
        }
        if (!s.shortages().isEmpty()) out.add(ContractType.SUPPLY_RUN);
        if (!s.factoryNeeds(level).isEmpty()) out.add(ContractType.FACTORY_SUPPLY);
        if (ConvoyContracts.hasEscortableConvoyFrom(s.factionId(), s.centerKey())) {
            out.add(ContractType.ESCORT);
        }

        return out;
    }

    private static Contract build(ServerLevel level, VillageSituation s, ContractType type,
                                  RandomSource rnd) {
        int goal;
        String target = null;
        String resKey = null;

        switch (type) {
            // Same pattern as the supply run below: 5..12 kills.
            case CULL_MOBS -> goal = 5 + rnd.m_188503_(8);

            case NIGHT_WATCH -> goal = 1;

            case SUPPLY_RUN -> {
                List<String> shortages = s.shortages();
                if (shortages.isEmpty()) return null;
                resKey = shortages.get(rnd.m_188503_(shortages.size()));
                goal = 16 + rnd.m_188503_(5) * 8;  // 16..48 units
            }

            case FACTORY_SUPPLY -> {
                List<String> needs = s.factoryNeeds(level);
                if (needs.isEmpty()) return null;
                resKey = needs.get(rnd.m_188503_(needs.size()));
                goal = 8 + rnd.m_188503_(4) * 4;   // 8..20 units
            }

            case BOUNTY -> {
                List<String> targets = s.warTargets();
                if (targets.isEmpty()) return null;
                target = targets.get(rnd.m_188503_(targets.size()));
                // Between 3 and 6.
                goal = 3 + rnd.m_188503_(4);
            }

            // Between 4 and 12.
            case BREAK_SIEGE -> goal = 4 + rnd.m_188503_(5);

            case ESCORT -> goal = 1;

            default -> { return null; }
        }

        double emeraldScale = VRConfig.COMMON.CONTRACT_EMERALD_SCALE.get();
        double repScale = VRConfig.COMMON.CONTRACT_REP_SCALE.get();
        // Scaled by quantity with a floor of 1. With 0.5 per unit, goal 16 and scale 1.0 the pay
        // is 8; with a scale of 0.01 it would round to 0, so the floor gives 1.
        int emeralds = (int) Math.max(1, Math.round(type.emeraldsPerUnit() * goal * emeraldScale));
        // Standing is flat per job; only the emeralds scale with the quantity.
        int rep = (int) Math.max(1, Math.round(type.baseRep() * repScale));

        // This is the offer's expiry on the board, separate from the deadline set when a player
        // accepts it.
        long lifetime = VRConfig.COMMON.CONTRACT_OFFER_LIFETIME_TICKS.get();
        return new Contract(UUID.randomUUID(), type, s.factionId(), s.centerKey(),
                target, resKey, goal, emeralds, rep, level.m_46467_() + lifetime);
    }
}
