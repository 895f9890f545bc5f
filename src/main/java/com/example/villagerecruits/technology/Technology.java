/*
 * Defines every faction technology as an enum constant carrying its lookup key, display name,
 * branch, tier, level cap, description, base material costs and base research points, all passed
 * positionally to the constructor. Two static blocks then build a direct-prerequisite map and a
 * key-to-constant map; these run after all constants exist, because enum constants are initialised
 * first and static members follow in textual order. TechState clamps stored levels to maxLevel and
 * walks prerequisites() to decide whether a tech may start. VillageAutoResearch iterates ALL and
 * scores each candidate using category and tier.
 */
package com.example.villagerecruits.technology;

import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The faction research tree: technologies across four branches (Military,
 * Logistics, Agriculture, Frontier) and four tiers, a mix of single-level
 * unlocks and multi-level techs that climb one level per completed project.
 */
public enum Technology {
    // ------------------------------------------------------------------
    // MILITARY
    // ------------------------------------------------------------------
    MILITIA("militia", "Militia", TechCategory.MILITARY, 1, 3,
            "Under attack, a share of the villagers temporarily take up arms. Survivors go back to their old job; the fallen do not come back.",
            240, 120, 0, 0, 0,
            600),
    /**
     * Like every constant, the numbers map in constructor order to wood, stone, sand, wool and
     * ingots, then base research points; here that is 180 wood, 60 stone, 4 ingots and 500 points.
     */
    BOW_CHARGE("bow_charge", "Bow Charge", TechCategory.MILITARY, 1, 2,
            "Bowmen draw longer against distant targets: slower shots, far more accurate, and they break shields (no penetration).",
            180, 60, 0, 0, 4,
            500),
    SHIELD_BREAKING("shield_breaking", "Shield Break", TechCategory.MILITARY, 1, 2,
            "Normal melee attacks gain a chance to break shields, like axes do.",
            120, 180, 0, 0, 8,
            550),
    CROSSBOW_CHARGE("crossbow_charge", "Crossbow Charge", TechCategory.MILITARY, 2, 2,
            "The same charged shot for crossbows: slower, far more accurate, breaks shields.",
            220, 90, 0, 0, 10,
            800),
    FORMATIONS("formations", "Formations", TechCategory.MILITARY, 2, 2,
            "Unlocks additional formations for village commanders to lead patrols and coordinated attacks in.",
            260, 200, 0, 0, 6,
            850),
    GARRISONS("garrisons", "Garrisons", TechCategory.MILITARY, 2, 2,
            "Unlocks garrison posts: recruits hold fixed defensive positions in the village instead of only patrolling.",
            300, 400, 0, 0, 12,
            900),
    DOWNED_REVIVE("downed_revive", "Field Medic", TechCategory.MILITARY, 3, 1,
            "A falling recruit goes DOWN instead of dying. With no enemy nearby it revives at half a heart after a while; with enemies around it defects to their faction.",
            400, 250, 0, 120, 16,
            1600),
    WALLS("walls", "Walls", TechCategory.MILITARY, 3, 2,
            "Unlocks walls: the village build-out starts enclosing itself with real defences.",
            350, 900, 0, 0, 10,
            1400),
    SIEGE_WEAPONS("siege_weapons", "Siege Weapons", TechCategory.MILITARY, 3, 1,
            "Unlocks siege weapons for attacks on enemy villages.",
            600, 500, 0, 0, 30,
            1800),
    TURRETS("turrets", "Turrets", TechCategory.MILITARY, 4, 1,
            "Engineers place turrets near buildings (requires craftable turrets to be available).",
            500, 700, 0, 0, 40,
            2200),
    NAVY_SEALS("navy_seals", "Special Forces", TechCategory.MILITARY, 4, 3,
            "Every recruit level-up — yours included — carries a small chance to promote straight to ELITE instead.",
            450, 350, 0, 0, 35,
            2400),
    ELITE_TRAINING("elite_training", "Elite Training", TechCategory.MILITARY, 4, 3,
            "Soldiers can rise to ELITE through service alone: every one of them carries a small standing chance, rolled slowly, whether or not he is ever promoted.",
            500, 400, 0, 0, 40,
            2600),
    BATTLE_MEDICS("battle_medics", "Battle Medics", TechCategory.MILITARY, 4, 1,
            "Elites carry field medicine: out of contact with the enemy they throw Instant Health potions to heal wounded allies and players nearby.",
            420, 300, 0, 0, 30,
            2800),
    MERCENARIES("mercenaries", "Mercenary", TechCategory.MILITARY, 4, 3,
            "Buy ELITE recruits outright from leaders for extra emeralds. They leave after a kill quota, a death, or an hour — each level raises the quota and the timer.",
            400, 300, 0, 0, 25,
            2600),

    // ------------------------------------------------------------------
    // LOGISTICS
    // ------------------------------------------------------------------
    CAPACITY("capacity", "Warehousing", TechCategory.LOGISTICS, 1, 3,
            "Raises the material stockpile cap every village of the faction contributes.",
            200, 300, 100, 0, 0,
            500),
    LOCKPICKER("lockpicker", "Lockpicking", TechCategory.LOGISTICS, 3, 1,
            "Lets you slowly open chests and wooden doors belonging to factions you are at war with. Requires wealth taken by conquest.",
            450, 400, 0, 0, 30,
            2000),

    // ------------------------------------------------------------------
    // AGRICULTURE
    // ------------------------------------------------------------------
    CARROT_FARMING("carrot_farming", "Carrot Farming", TechCategory.AGRICULTURE, 1, 1,
            "Unlocks carrot farming for village farms.",
            150, 50, 0, 0, 0,
            400),
    MUSHROOM_FARMING("mushroom_farming", "Mushroom Farming", TechCategory.AGRICULTURE, 2, 1,
            "Unlocks mushroom farming and mushroom stew.",
            200, 100, 0, 0, 0,
            700),
    FLOWER_FARMING("flower_farming", "Flower Farming", TechCategory.AGRICULTURE, 2, 1,
            "Unlocks flower farming for suspicious stew — some village-made batches carry longer-lasting effects than normal.",
            200, 80, 0, 60, 0,
            700),
    GOLDEN_FOODS("golden_foods", "Golden Harvest", TechCategory.AGRICULTURE, 3, 1,
            "Unlocks golden apples and golden carrots.",
            300, 200, 0, 0, 24,
            1500),

    // ------------------------------------------------------------------
    // FRONTIER
    // ------------------------------------------------------------------
    HORSES("horses", "Horsemanship", TechCategory.FRONTIER, 1, 2,
            "Unlocks horses and stables, and with them horseman and nomad recruits.",
            350, 150, 0, 100, 10,
            900),
    NEUTRAL_MOBS("neutral_mobs", "Wild Accord", TechCategory.FRONTIER, 1, 1,
            "Every overworld hostile except zombie-types ignores you and your recruits unless provoked first.",
            250, 250, 0, 0, 0,
            1000),
    BASIC_FIREARMS("basic_firearms", "Basic Firearms", TechCategory.FRONTIER, 1, 1,
            "Crude hand-cannons and rough powder. Crossbowmen may carry a plain musket, but it hits softer than a properly made one until Musketry is researched.",
            300, 250, 0, 0, 20,
            900),
    GUNS("guns", "Gunpowder", TechCategory.FRONTIER, 2, 2,
            "Unlocks gunpowder weapons for the faction's recruits.",
            400, 350, 0, 0, 40,
            2000),
    MUSKETS("muskets", "Musketry", TechCategory.FRONTIER, 3, 2,
            "Unlocks the musket, the bayonet musket and the blunderbuss, and the drilled line infantry that carry them. The second level adds the scoped musket.",
            450, 400, 0, 0, 60,
            2600),
    FIREARM_MACHINING("firearm_machining", "Firearm Machining", TechCategory.FRONTIER, 3, 1,
            "Machine-tooled rifling and cartridge presses. Unlocks the faction's smiths to build and issue Warium firearms.",
            500, 450, 0, 0, 80,
            3000),
    PRECISION_FIREARMS("precision_firearms", "Precision Arms", TechCategory.FRONTIER, 4, 2,
            "Machined tolerances, optics and modern ammunition. Unlocks the faction's smiths to build and issue TACZ firearms. The second level adds the heavy and long-range models.",
            600, 550, 0, 0, 120,
            3600),
    /**
     * Its research base is far above the others, so in VillageAutoResearch's score it tends to hit
     * the research-penalty cap of 25, which is reached once the level's research points reach
     * 5000.
     */
    BATTLE_TANKS("battle_tanks", "Battle Tanks", TechCategory.FRONTIER, 4, 1,
            "Armour plate, tracks and a gun carriage. The village can build tanks and crew them, sending one to a siege or a field battle with a crewmember aboard.",
            800, 700, 0, 0, 160,
            45000),
    ARMOR_PIERCING("armor_piercing", "Armor Piercing", TechCategory.FRONTIER, 4, 1,
            "Hardened shot. This faction's muskets can penetrate vehicle armour - and only vehicle armour: against anything unarmoured they hit exactly as they did before.",
            450, 400, 0, 0, 90,
            2600),
    RIFLING("rifling", "Rifling", TechCategory.FRONTIER, 4, 1,
            "Spiral grooves cut into the barrel. This faction's muskets become rifles: as accurate as a scoped musket, and their shot drops half as far.",
            500, 450, 0, 0, 100,
            9000),
    MASTERY("mastery", "Gunsmith Mastery", TechCategory.FRONTIER, 4, 1,
            "Gunsmiths who have built a thousand of them. Firearms last far longer, bayonets bite harder, and soldiers mend their own weapons between fights.",
            550, 500, 0, 0, 120,
            9000);

    /**
     * Must be unique and all lowercase: byKey lowercases its input before the map lookup, and a
     * duplicate key would overwrite the earlier constant in BY_KEY.
     */
    public final String key;
    public final String display;
    public final TechCategory category;
    /**
     * Values run from 1 to 4; the AI score subtracts tier times 12, so a tier-4 tech starts 36
     * points behind a tier-1 tech in the same branch.
     */
    public final int tier;
    /**
     * Upper bound for a faction's stored level: TechState.level and setLevel clamp to it, and
     * isMaxed compares against it, so MILITIA with 3 stops at level 3.
     */
    public final int maxLevel;
    public final String description;

    /** Base material cost; scaled per level by {@link TechCosts}. */
    public final int baseWood;
    public final int baseStone;
    public final int baseSand;
    public final int baseWool;
    /**
     * Not reachable through baseUnits, whose switch covers only the four ResourceFamily constants,
     * so callers read this field directly.
     */
    public final int baseIngots;

    /** Base research points; scaled per level by {@link TechCosts}. */
    public final int baseResearch;

    /**
     * Stores the arguments unchanged; no value is validated here, so a wrong tier, a zero maxLevel
     * or a negative cost would pass straight through to TechState and the AI score.
     */
    Technology(String key, String display, TechCategory category, int tier, int maxLevel, String description,
               int baseWood, int baseStone, int baseSand, int baseWool, int baseIngots,
               int baseResearch) {
        this.key = key;
        this.display = display;
        this.category = category;
        this.tier = tier;
        this.maxLevel = maxLevel;
        this.description = description;
        this.baseWood = baseWood;
        this.baseStone = baseStone;
        this.baseSand = baseSand;
        this.baseWool = baseWool;
        this.baseIngots = baseIngots;
        this.baseResearch = baseResearch;
    }

    // --- prerequisites --------------------------------------------------

    private static final Map<Technology, List<Technology>> PREREQS = new HashMap<>();

    /**
     * Replaces any earlier entry for the same tech, so each tech's prerequisites must be given in
     * one call; List.of returns an unmodifiable list.
     */
    private static void require(Technology tech, Technology... needed) {
        PREREQS.put(tech, List.of(needed));
    }

    static {
        // Only direct prerequisites are recorded; chains arise indirectly, for example TURRETS
        // needs WALLS, which needs GARRISONS, which needs MILITIA. TechState.prerequisitesMet
        // checks that each listed tech has level of at least 1, so one level of the prerequisite
        // is enough even when it has several levels.
        require(CROSSBOW_CHARGE, BOW_CHARGE);
        require(FORMATIONS, MILITIA);
        require(GARRISONS, MILITIA);
        require(DOWNED_REVIVE, MILITIA);
        require(WALLS, GARRISONS);
        require(SIEGE_WEAPONS, FORMATIONS);
        require(TURRETS, WALLS);
        require(NAVY_SEALS, FORMATIONS);
        require(ELITE_TRAINING, NAVY_SEALS);
        require(BATTLE_MEDICS, ELITE_TRAINING);
        require(MERCENARIES, GARRISONS);
        require(LOCKPICKER, CAPACITY);
        require(MUSHROOM_FARMING, CARROT_FARMING);
        require(FLOWER_FARMING, CARROT_FARMING);
        require(GOLDEN_FOODS, CARROT_FARMING);
        require(MUSKETS, GUNS);
        require(FIREARM_MACHINING, GUNS);
        require(PRECISION_FIREARMS, GUNS);
        require(BATTLE_TANKS, GUNS);
        require(ARMOR_PIERCING, MUSKETS);
        require(RIFLING, MUSKETS);
        require(MASTERY, MUSKETS);
    }

    /**
     * Techs without an entry, such as MILITIA or GUNS, get an empty unmodifiable list, which makes
     * prerequisitesMet return true for them.
     */
    public List<Technology> prerequisites() {
        return PREREQS.getOrDefault(this, Collections.emptyList());
    }

    // --- lookup ----------------------------------------------------------

    private static final Map<String, Technology> BY_KEY = new HashMap<>();

    static {
        // Runs after PREREQS is filled and after every constant exists, so values() is complete
        // here.
        for (Technology t : values()) BY_KEY.put(t.key, t);
    }

    /**
     * Tolerates surrounding whitespace and any letter case: " Militia " becomes "militia" and
     * resolves to MILITIA. A null or unknown key yields null rather than an exception, so callers
     * must check the result.
     */
    public static Technology byKey(String rawKey) {
        if (rawKey == null) return null;
        return BY_KEY.get(rawKey.trim().toLowerCase(Locale.ROOT));
    }

    /** All techs in a category, declaration order. */
    public static List<Technology> inCategory(TechCategory category) {
        // values() returns a fresh array on each call, and Stream.toList gives an unmodifiable
        // list in declaration order, so for LOGISTICS the result is CAPACITY then LOCKPICKER.
        return Arrays.stream(values()).filter(t -> t.category == category).toList();
    }

    /** Base material cost for one family. */
    public int baseUnits(ResourceFamily family) {
        // An exhaustive switch expression over the enum with no default; a null family throws
        // NullPointerException from the switch itself.
        return switch (family) {
            case WOOD -> baseWood;
            case STONE -> baseStone;
            case SAND -> baseSand;
            case WOOL -> baseWool;
        };
    }

    /**
     * True for techs with a cap of 1, such as DOWNED_REVIVE or CARROT_FARMING, which finish in a
     * single project; multi-level techs climb one level per completed project.
     */
    public boolean isSingleLevel() {
        return maxLevel <= 1;
    }

    /**
     * EnumSet iterates in declaration order, and VillageAutoResearch only replaces its best pick
     * on a strictly higher score, so between equally scored candidates the one declared earlier
     * wins.
     */
    public static final EnumSet<Technology> ALL = EnumSet.allOf(Technology.class);
}
