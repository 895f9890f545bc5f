package com.example.villagerecruits.economy.merchant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Emerald prices of the recruit types a village sells, and the default recruit tax a
 * player village adds on top of them ({@link MerchantData#recruitTaxFor}).
 *
 * <p>Per type: the hire base (one recruit hired by the leader), the patrol base (a patrol
 * of that type; the leader pays half) and the default tax. A type without a price is not
 * on the market.
 */
public final class RecruitBuyPricing {

    private RecruitBuyPricing() {}

    /** One row of the price table. */
    private record Price(String label, int leaderHire, int patrol, int defaultTax) {}

    private static final Map<String, Price> PRICES = new LinkedHashMap<>();
    static {
        PRICES.put("recruit",           new Price("Recruit",        4,  8, 1));
        PRICES.put("recruit_shieldman", new Price("Shieldman",      6, 12, 1));
        PRICES.put("bowman",            new Price("Bowman",         6, 12, 1));
        PRICES.put("crossbowman",       new Price("Crossbowman",    8, 16, 2));
        PRICES.put("nomad",             new Price("Nomad",         10, 20, 2));
        PRICES.put("horseman",          new Price("Horseman",      12, 24, 2));
        PRICES.put("captain",           new Price("Captain",       16, 32, 3));
        PRICES.put("siege_engineer",    new Price("Siege Engineer", 16, 32, 3));
    }

    /** Recruit type id → display name, in market order. */
    public static final Map<String, String> LABELS;
    static {
        Map<String, String> labels = new LinkedHashMap<>();
        for (Map.Entry<String, Price> e : PRICES.entrySet()) labels.put(e.getKey(), e.getValue().label());
        LABELS = Collections.unmodifiableMap(labels);
    }

    /** Emeralds the leader pays to hire one recruit of this type; -1 when not on the market. */
    public static int leaderHireBaseFor(String type) {
        Price p = type == null ? null : PRICES.get(type);
        return p == null ? -1 : p.leaderHire();
    }

    /** Base emerald price of a patrol of this type; -1 when not on the market. */
    public static int patrolBaseFor(String type) {
        Price p = type == null ? null : PRICES.get(type);
        return p == null ? -1 : p.patrol();
    }

    /** The recruit tax a village charges on this type until its leader sets one; 0 if unpriced. */
    public static int defaultTaxFor(String type) {
        Price p = type == null ? null : PRICES.get(type);
        return p == null ? 0 : p.defaultTax();
    }
}
