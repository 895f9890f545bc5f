package com.example.villagerecruits.battles;

/**
 * The kind of a battle, each with a lowercase key.
 */
public enum BattleKind {

    /**
     * Persistence stores name(), so constants must not be renamed.
     */
    SKIRMISH("skirmish"),
    BATTLEFIELD("battlefield");

    private final String key;

    BattleKind(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
