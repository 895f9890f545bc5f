/*
 * Lists the contract kinds with their fixed data: a string key used for lookup, a tier, a display
 * title, a base emerald rate per unit and a base reputation reward. byKey turns a stored key back
 * into its constant.
 */
package com.example.villagerecruits.contracts;

/**
 * The contract kinds, each with its key, tier, title, base emerald rate and base
 * reputation reward.
 */
public enum ContractType {

    //            key              tier  title             base em/unit  base rep
    CULL_MOBS(    "cull_mobs",     1,  "Night Raiders",  1.6,          5),
    NIGHT_WATCH(  "night_watch",   1,  "The Long Watch", 20.0,         8),
    SUPPLY_RUN(   "supply_run",    1,  "Supply Run",     0.45,         6),
    FACTORY_SUPPLY("factory_supply",2, "Factory Supply", 0.9,          10),
    BOUNTY(       "bounty",        2,  "Bounty",         5.0,          12),
    BREAK_SIEGE(  "break_siege",   3,  "Break the Siege",8.0,          20),
    ESCORT(       "escort",        1,  "Convoy Escort",  26.0,         10),
    /**
     * HUNT has a zero per-unit emerald rate.
     */
    HUNT(         "hunt",          2,  "Wanted: Dead",   0.0,          25);

    /**
     * Keys must stay unique, because byKey returns the first constant whose key matches.
     */
    private final String key;
    private final int tier;
    private final String title;
    private final double emeraldsPerUnit;
    private final int baseRep;

    ContractType(String key, int tier, String title, double emeraldsPerUnit, int baseRep) {
        this.key = key;
        this.tier = tier;
        this.title = title;
        this.emeraldsPerUnit = emeraldsPerUnit;
        this.baseRep = baseRep;
    }

    public String key() { return key; }
    public int tier() { return tier; }
    public String title() { return title; }
    public double emeraldsPerUnit() { return emeraldsPerUnit; }
    public int baseRep() { return baseRep; }

    /**
     * Uses a linear search and returns null for a null or unknown key, so callers must handle a
     * missing type.
     */
    public static ContractType byKey(String key) {
        if (key == null) return null;
        for (ContractType t : values()) {
            if (t.key.equals(key)) return t;
        }
        return null;
    }
}
