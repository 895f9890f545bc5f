package com.example.villagerecruits.special;

import java.util.List;

/**
 * A kind of special faction, read from a datapack file
 * {@code data/<namespace>/special_factions/<id>.json}.
 *
 * @param id          the file's id, which {@code VillageFaction.specialType} refers to
 * @param name        display name
 * @param playerStance how its soldiers treat neutral players
 * @param costScale   multiplier on what its recruits and gear cost
 * @param factions    faction ids that are of this type without {@code specialType} set
 */
public record SpecialFactionType(String id, String name, PlayerStance playerStance, double costScale,
                                 List<String> factions) {
}
