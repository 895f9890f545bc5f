package com.example.villagerecruits.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's settings, split over five files under {@code config/village_recruits/}:
 * {@code general.toml}, {@code economy.toml}, {@code military.toml}, {@code politics.toml} and
 * {@code building.toml}. Every value lives once in {@link Common}, on the builder of its file and
 * under the {@code [section] key} that {@link VRConfigMigration} moves it to.
 */
public final class VRConfig {

    /** Spec of {@code general.toml}. */
    public static final ForgeConfigSpec GENERAL_SPEC;
    /** Spec of {@code economy.toml}. */
    public static final ForgeConfigSpec ECONOMY_SPEC;
    /** Spec of {@code military.toml}. */
    public static final ForgeConfigSpec MILITARY_SPEC;
    /** Spec of {@code politics.toml}. */
    public static final ForgeConfigSpec POLITICS_SPEC;
    /** Spec of {@code building.toml}. */
    public static final ForgeConfigSpec BUILDING_SPEC;
    /** Every value of the five files. */
    public static final Common COMMON;

    static {
        ForgeConfigSpec.Builder general = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder economy = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder military = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder politics = new ForgeConfigSpec.Builder();
        ForgeConfigSpec.Builder building = new ForgeConfigSpec.Builder();
        COMMON = new Common(general, economy, military, politics, building);
        GENERAL_SPEC = general.build();
        ECONOMY_SPEC = economy.build();
        MILITARY_SPEC = military.build();
        POLITICS_SPEC = politics.build();
        BUILDING_SPEC = building.build();
    }

    private VRConfig() {}

    /**
     * The values of all five files. Each is defined on the builder of the file it belongs to;
     * ticks are game ticks (20 a second), distances are blocks.
     */
    public static final class Common {

        // ---- general.toml ----

        // [general]
        /** Skip all of the mod's world work while no player is online. */
        public final ForgeConfigSpec.BooleanValue PAUSE_WHEN_NO_PLAYERS_ONLINE;
        /** Keep new villages and teleports inside the world border. */
        public final ForgeConfigSpec.BooleanValue RESPECT_WORLD_BORDER;
        /** Blocks a new village must keep from the world border. */
        public final ForgeConfigSpec.IntValue WORLD_BORDER_VILLAGE_MARGIN;

        // [update]
        /** Check for a newer mod version now and then. */
        public final ForgeConfigSpec.BooleanValue UPDATE_CHECK_ENABLED;
        /** Hours between update checks; 0 never checks on its own. */
        public final ForgeConfigSpec.IntValue UPDATE_CHECK_INTERVAL_HOURS;
        /** Address of the version file to check; empty turns the check off. */
        public final ForgeConfigSpec.ConfigValue<String> UPDATE_CHECK_URL;
        /** Permission level a player needs to be told about an update; 0 tells everybody. */
        public final ForgeConfigSpec.IntValue UPDATE_NOTIFY_PERMISSION_LEVEL;

        // [announce]
        /** Tell players how to become a village's leader. */
        public final ForgeConfigSpec.BooleanValue ANNOUNCE_LEADER_HINT;
        /** Tell village leaders how to hire a builder. */
        public final ForgeConfigSpec.BooleanValue ANNOUNCE_BUILDER_HINT;
        /** Tell village leaders how to command their village. */
        public final ForgeConfigSpec.BooleanValue ANNOUNCE_COMMAND_HINT;
        /** Tell players near a village how to join its faction. */
        public final ForgeConfigSpec.BooleanValue ANNOUNCE_JOIN_HINT;
        /** Warn faction members when an enemy comes close to their village. */
        public final ForgeConfigSpec.BooleanValue ANNOUNCE_ENEMY_SPOTTED;
        /** Ticks before the same join hint is shown again for the same faction. */
        public final ForgeConfigSpec.IntValue JOIN_HINT_COOLDOWN_TICKS;
        /** Show the village's name when a player walks into its area. */
        public final ForgeConfigSpec.BooleanValue VILLAGE_AREA_ANNOUNCE;
        /** Blocks from a faction member within which an enemy raises the alert. */
        public final ForgeConfigSpec.DoubleValue ENEMY_ALERT_RADIUS;
        /** Blocks from a village centre within which enemies are watched. */
        public final ForgeConfigSpec.DoubleValue ENEMY_ALERT_CENTER_RADIUS;
        /** Ticks before the same enemy can raise the alert again. */
        public final ForgeConfigSpec.IntValue ENEMY_ALERT_COOLDOWN_TICKS;
        /** Ticks a spotted enemy glows; 0 = no glow. */
        public final ForgeConfigSpec.IntValue ENEMY_ALERT_GLOW_TICKS;

        // [spawnprotect]
        /** Stop hostile mobs from spawning inside villages. */
        public final ForgeConfigSpec.BooleanValue MOB_SPAWN_BLOCK_ENABLED;
        /** Also stop ambient mobs (bats) from spawning there. */
        public final ForgeConfigSpec.BooleanValue MOB_SPAWN_BLOCK_AMBIENT;
        /** Protected radius around a capital centre, in blocks. */
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_RADIUS;
        /** Largest protected radius a capital can grow to with buildings. */
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_MAX_RADIUS;
        /** Protected radius around any other village centre, in blocks. */
        public final ForgeConfigSpec.IntValue MOB_SPAWN_VILLAGE_RADIUS;
        /** Largest protected radius such a village can grow to with buildings. */
        public final ForgeConfigSpec.IntValue MOB_SPAWN_VILLAGE_MAX_RADIUS;
        /** Blocks of protected radius each built plot adds. */
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_PER_BUILDING;
        /** Protected disc around every built plot, in blocks; 0 = off. */
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_BUILDING_RADIUS;
        /** Ticks between rebuilds of the protected zones; 0 = only on change. */
        public final ForgeConfigSpec.IntValue MOB_SPAWN_BLOCK_REFRESH_INTERVAL;
        /** Remove hostile mobs already standing inside a protected zone. */
        public final ForgeConfigSpec.BooleanValue MOB_SPAWN_PURGE_ENABLED;
        /** Also remove named or otherwise persistent hostile mobs. */
        public final ForgeConfigSpec.BooleanValue MOB_SPAWN_PURGE_INCLUDE_PERSISTENT;

        // [travel]
        /** Allow teleporting to one's own claims from the map. */
        public final ForgeConfigSpec.BooleanValue CLAIM_TELEPORT_ENABLED;
        /** Blocks around the player within which their recruits come along. */
        public final ForgeConfigSpec.IntValue CLAIM_TELEPORT_RECRUIT_RADIUS;
        /** Recruits escorting a player follow them through teleports. */
        public final ForgeConfigSpec.BooleanValue TELEPORT_ESCORT_FOLLOWS;
        /** Move a player who logs in inside a hostile village to safety. */
        public final ForgeConfigSpec.BooleanValue LOGIN_EVACUATION_ENABLED;
        /** Blocks the player is moved away from the village. */
        public final ForgeConfigSpec.IntValue LOGIN_EVACUATION_RETREAT_DISTANCE;
        /** Blocks the landing spot must keep from any village centre. */
        public final ForgeConfigSpec.IntValue LOGIN_EVACUATION_MIN_VILLAGE_DISTANCE;

        // [animals]
        /** Cull crowds of wild animals that pile up in one place. */
        public final ForgeConfigSpec.BooleanValue WILD_ANIMAL_OPTIMIZE;
        /** Ticks between culling passes. */
        public final ForgeConfigSpec.IntValue WILD_ANIMAL_INTERVAL_TICKS;
        /** Side of the square cell animals are counted in, in blocks. */
        public final ForgeConfigSpec.IntValue WILD_ANIMAL_CELL;
        /** Wild animals of one species kept per cell. */
        public final ForgeConfigSpec.IntValue WILD_ANIMAL_MAX_PER_SPECIES;
        /** Most animals removed in one pass. */
        public final ForgeConfigSpec.IntValue WILD_ANIMAL_CULL_PER_PASS;
        /** Most wild animals kept per species in a level; 0 = no cap. */
        public final ForgeConfigSpec.IntValue WILD_ANIMAL_GLOBAL_CAP;
        /** Let village animals breed at any time of day. */
        public final ForgeConfigSpec.BooleanValue BREED_ANYTIME_ENABLED;

        // [villagers]
        /** Free workstation and bed tickets left claimed by villagers that no longer exist. */
        public final ForgeConfigSpec.BooleanValue POI_TICKET_HEAL_ENABLED;
        /** Ticks between passes; 0 = off. */
        public final ForgeConfigSpec.IntValue POI_TICKET_HEAL_INTERVAL_TICKS;
        /** Blocks around a village centre that are checked. */
        public final ForgeConfigSpec.IntValue POI_TICKET_HEAL_RADIUS;
        /** Also free stale bed tickets. */
        public final ForgeConfigSpec.BooleanValue POI_TICKET_HEAL_BEDS;
        /** Let recruits open fence gates in their way. */
        public final ForgeConfigSpec.BooleanValue GATE_OPENING_ENABLED;

        // ---- economy.toml ----

        // [economy]
        /** Income each working villager produces per economy cycle. */
        public final ForgeConfigSpec.IntValue VILLAGER_INCOME;
        /** Treasury cap of a faction. */
        public final ForgeConfigSpec.IntValue MAX_ECONOMY_POINTS;
        /** Expansion points cap of a faction. */
        public final ForgeConfigSpec.IntValue MAX_EXPANSION_POINTS;
        /** Construction points cap of a faction. */
        public final ForgeConfigSpec.IntValue MAX_CONSTRUCTION_POINTS;
        /** Share of produced income that goes to expansion points. */
        public final ForgeConfigSpec.DoubleValue EXPANSION_INCOME_FRACTION;
        /** Share of produced income that goes to construction points. */
        public final ForgeConfigSpec.DoubleValue CONSTRUCTION_INCOME_FRACTION;
        /** Income multiplier for a village whose centre is not loaded. */
        public final ForgeConfigSpec.DoubleValue OFFLINE_INCOME_SCALE;
        /** Production multiplier while a worker of the site's kind is present. */
        public final ForgeConfigSpec.DoubleValue WORKER_PRESENCE_BONUS;
        /** Food the kitchen cooks per economy cycle. */
        public final ForgeConfigSpec.IntValue COOK_FOOD_PER_CYCLE;
        /** Ticks between autonomous village-to-village trades. */
        public final ForgeConfigSpec.IntValue TRADE_EVAL_INTERVAL_TICKS;
        /** Raw iron smelted per economy cycle. */
        public final ForgeConfigSpec.IntValue SMELT_IRON_PER_CYCLE;
        /** Raw copper smelted per economy cycle. */
        public final ForgeConfigSpec.IntValue SMELT_COPPER_PER_CYCLE;
        /** Raw gold smelted per economy cycle. */
        public final ForgeConfigSpec.IntValue SMELT_GOLD_PER_CYCLE;
        /** Other (modded) ores smelted per economy cycle. */
        public final ForgeConfigSpec.IntValue SMELT_MODDED_PER_CYCLE;
        /** Items one coal smelts. */
        public final ForgeConfigSpec.IntValue SMELTS_PER_COAL;
        /** Burn spare wood into charcoal when coal runs low. */
        public final ForgeConfigSpec.BooleanValue CHARCOAL_ENABLED;
        /** Coal stock below which the kiln is fired. */
        public final ForgeConfigSpec.IntValue CHARCOAL_COAL_BELOW;
        /** Wood always kept back from the kiln. */
        public final ForgeConfigSpec.IntValue CHARCOAL_MIN_WOOD;
        /** Wood burnt for one charcoal. */
        public final ForgeConfigSpec.IntValue CHARCOAL_WOOD_PER_COAL;
        /** Most charcoal made per batch. */
        public final ForgeConfigSpec.IntValue CHARCOAL_PER_CYCLE;
        /** Economy cycles a batch stays in the kiln. */
        public final ForgeConfigSpec.IntValue CHARCOAL_KILN_CYCLES;

        // [equipment]
        /** Equipment is made from stocked materials instead of bought with money. */
        public final ForgeConfigSpec.BooleanValue EQUIPMENT_MATERIALS_ENABLED;
        /** The workshop turns stocked metals into alloys and metal products. */
        public final ForgeConfigSpec.BooleanValue ALLOYING_ENABLED;
        /** Let the workshop spend plain ingots on alloys. */
        public final ForgeConfigSpec.BooleanValue ALLOY_FROM_METALS;
        /** Alloy products made per economy cycle. */
        public final ForgeConfigSpec.IntValue ALLOY_PER_CYCLE;
        /** Units of each metal the workshop never spends. */
        public final ForgeConfigSpec.IntValue ALLOY_KEEP_METAL;
        /** Highest recruit equipment tier. */
        public final ForgeConfigSpec.IntValue MAX_TIER;
        /** Armour material of tier 1 (leather, chainmail, iron, gold, diamond, netherite). */
        public final ForgeConfigSpec.ConfigValue<String> TIER1_ARMOR;
        /** Armour material of tier 2. */
        public final ForgeConfigSpec.ConfigValue<String> TIER2_ARMOR;
        /** Armour material of tier 3. */
        public final ForgeConfigSpec.ConfigValue<String> TIER3_ARMOR;
        /** Weapon material of tier 1 (wood, stone, iron, gold, diamond, netherite). */
        public final ForgeConfigSpec.ConfigValue<String> TIER1_WEAPON;
        /** Weapon material of tier 2. */
        public final ForgeConfigSpec.ConfigValue<String> TIER2_WEAPON;
        /** Weapon material of tier 3. */
        public final ForgeConfigSpec.ConfigValue<String> TIER3_WEAPON;
        /** Money cost of a promotion to tier 1. */
        public final ForgeConfigSpec.IntValue PROMOTION_COST_TIER1;
        /** Money cost of a promotion to tier 2. */
        public final ForgeConfigSpec.IntValue PROMOTION_COST_TIER2;
        /** Money cost of a promotion to tier 3. */
        public final ForgeConfigSpec.IntValue PROMOTION_COST_TIER3;
        /** Food units a nomad promotion costs. */
        public final ForgeConfigSpec.IntValue PROMOTION_FOOD_NOMAD;
        /** Food units a horseman promotion costs. */
        public final ForgeConfigSpec.IntValue PROMOTION_FOOD_HORSEMAN;

        // [materials]
        /** Production sites of unloaded villages keep crediting materials. */
        public final ForgeConfigSpec.BooleanValue MATERIALS_ENABLED;
        /** Units of each material a village stores. */
        public final ForgeConfigSpec.IntValue MAX_MATERIAL_STOCK;
        /** Ticks between syncs of the stock with the village's chests. */
        public final ForgeConfigSpec.IntValue PHYSICAL_SYNC_INTERVAL_TICKS;
        /** Stone an unloaded mine yields per cycle. */
        public final ForgeConfigSpec.IntValue OFFLINE_STONE_PER_CYCLE;
        /** Sand an unloaded mine yields per cycle. */
        public final ForgeConfigSpec.IntValue OFFLINE_SAND_PER_CYCLE;
        /** Wood an unloaded lumber camp yields per cycle. */
        public final ForgeConfigSpec.IntValue OFFLINE_WOOD_PER_CYCLE;
        /** Wool an unloaded pasture yields per cycle. */
        public final ForgeConfigSpec.IntValue OFFLINE_WOOL_PER_CYCLE;
        /** Meat an unloaded pasture yields per cycle. */
        public final ForgeConfigSpec.IntValue OFFLINE_MEAT_PER_CYCLE;
        /** Grain an unloaded farm yields per cycle. */
        public final ForgeConfigSpec.IntValue OFFLINE_FOOD_GRAIN_PER_CYCLE;
        /** Leather an unloaded cow pen yields per cycle. */
        public final ForgeConfigSpec.IntValue OFFLINE_LEATHER_PER_CYCLE;
        /** Multiplier on the ore an unloaded mine yields. */
        public final ForgeConfigSpec.DoubleValue OFFLINE_ORE_SCALE;
        /** Blocks around the fishery searched for water. */
        public final ForgeConfigSpec.IntValue FISHERY_WATER_RADIUS;
        /** Water depth a fishing spot needs. */
        public final ForgeConfigSpec.IntValue FISHERY_MIN_DEPTH;
        /** Water columns the fishery needs around it. */
        public final ForgeConfigSpec.IntValue FISHERY_MIN_WATER_CELLS;
        /** Fishermen go out in boats. */
        public final ForgeConfigSpec.BooleanValue FISHERY_BOATS_ENABLED;

        // [merchant]
        /** The merchant may sell surplus stock on its own. */
        public final ForgeConfigSpec.BooleanValue MERCHANT_AUTOSELL_ENABLED;
        /** Ticks between auto-sell passes (at least 100). */
        public final ForgeConfigSpec.IntValue MERCHANT_AUTOSELL_INTERVAL_TICKS;
        /** Most units sold in one pass. */
        public final ForgeConfigSpec.IntValue MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS;
        /** Price scale when selling to the world instead of another village; 0 = never. */
        public final ForgeConfigSpec.DoubleValue AUTO_SELL_WORLD_PRICE_SCALE;
        /** Villages may trade with faraway villages, not only nearby ones. */
        public final ForgeConfigSpec.BooleanValue MERCHANT_GLOBAL_TRADE_ENABLED;
        /** Ticks between global trades of one village. */
        public final ForgeConfigSpec.IntValue MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS;
        /** The faction leader may buy from and sell to the village stock. */
        public final ForgeConfigSpec.BooleanValue MERCHANT_LEADER_STOCK_ACCESS;
        /** Lowest price factor for a resource the village does not need. */
        public final ForgeConfigSpec.DoubleValue MERCHANT_MIN_NEED_FACTOR;
        /** Building material units per emerald at normal need. */
        public final ForgeConfigSpec.IntValue MERCHANT_BUILD_BASE_UNITS_PER_EMERALD;
        /** Equipment material units per emerald at normal need. */
        public final ForgeConfigSpec.IntValue MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD;
        /** Units of each equipment material a village wants in stock. */
        public final ForgeConfigSpec.IntValue MERCHANT_EQUIP_NEED_TARGET;
        /** Default units per emerald of a player faction's merchant. */
        public final ForgeConfigSpec.IntValue MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD;
        /** Ticks between repeated merchant warnings. */
        public final ForgeConfigSpec.IntValue MERCHANT_WARN_COOLDOWN_TICKS;
        /** Player-faction merchants may tax recruit purchases. */
        public final ForgeConfigSpec.BooleanValue RECRUIT_BUY_TAX_ENABLED;
        /** Highest tax in emeralds a faction may set. */
        public final ForgeConfigSpec.IntValue RECRUIT_TAX_MAX;

        // [population]
        /** Trim villages above their population cap. */
        public final ForgeConfigSpec.BooleanValue POPULATION_CAP_ENABLED;
        /** Share of the cap kept as villagers rather than recruits. */
        public final ForgeConfigSpec.DoubleValue POPULATION_VILLAGER_FRACTION;
        /** Income credited for each trimmed inhabitant. */
        public final ForgeConfigSpec.IntValue POPULATION_SELL_VALUE;
        /** Unloaded villages grow their population on paper. */
        public final ForgeConfigSpec.BooleanValue OFFLINE_POPULATION_ENABLED;
        /** Inhabitants an unloaded village gains per cycle. */
        public final ForgeConfigSpec.IntValue OFFLINE_POPULATION_GROWTH_PER_CYCLE;
        /** Food one offline newcomer costs. */
        public final ForgeConfigSpec.IntValue OFFLINE_POPULATION_FOOD_COST;
        /** Paper villagers turned into real ones per pass once the village loads. */
        public final ForgeConfigSpec.IntValue OFFLINE_VILLAGER_SPAWN_PER_PASS;
        /** Villages raise babies over time. */
        public final ForgeConfigSpec.BooleanValue BABY_SPAWN_ENABLED;
        /** Ticks between baby spawning rounds. */
        public final ForgeConfigSpec.IntValue BABY_SPAWN_INTERVAL_TICKS;
        /** Babies spawned per round across all villages. */
        public final ForgeConfigSpec.IntValue BABY_SPAWN_PER_CYCLE;
        /** Villages turn spare villagers into recruits when short of soldiers. */
        public final ForgeConfigSpec.BooleanValue CONSCRIPTION_ENABLED;
        /** Recruits a village wants before conscription stops. */
        public final ForgeConfigSpec.IntValue CONSCRIPTION_MIN_RECRUITS;
        /** Villagers never conscripted. */
        public final ForgeConfigSpec.IntValue CONSCRIPTION_KEEP_VILLAGERS;
        /** Most villagers conscripted per pass. */
        public final ForgeConfigSpec.IntValue CONSCRIPTION_PER_PASS;
        /** Unloaded villages conscript on paper too. */
        public final ForgeConfigSpec.BooleanValue OFFLINE_CONSCRIPTION_ENABLED;
        /** Share of the spare population drafted per pass while unloaded. */
        public final ForgeConfigSpec.DoubleValue OFFLINE_CONSCRIPTION_FRACTION;

        // [firearms]
        /** Iron per cost step of the sidearm ladder. */
        public final ForgeConfigSpec.IntValue FIREARM_COST_IRON;
        /** Guns' worth of iron kept back for firearms. */
        public final ForgeConfigSpec.IntValue FIREARM_IRON_RESERVE_GUNS;
        /** Price firearms from their crafting recipe. */
        public final ForgeConfigSpec.BooleanValue FIREARM_RECIPE_PRICING;
        /** Attachment id patterns treated as sniper scopes. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> FIREARMS_SNIPER_SCOPES;
        /** Damage scale of basic firearms before Precision Firearms; 1 = none. */
        public final ForgeConfigSpec.DoubleValue BASIC_FIREARM_DAMAGE_SCALE;
        /** Shooters may see through leaves and glass. */
        public final ForgeConfigSpec.BooleanValue BULLET_SIGHT_THROUGH_COVER;
        /** Extra durability share of a gun once Mastery is researched. */
        public final ForgeConfigSpec.DoubleValue MASTERY_DURABILITY_BONUS;
        /** Highest raised durability; 0 = no cap. */
        public final ForgeConfigSpec.IntValue MASTERY_DURABILITY_CAP;
        /** Extra bayonet damage with Mastery; 0 = off. */
        public final ForgeConfigSpec.DoubleValue MASTERY_BAYONET_DAMAGE_BONUS;
        /** Durability a recruit's gun regains per upkeep pass. */
        public final ForgeConfigSpec.IntValue MASTERY_REPAIR_PER_PASS;
        /** Ticks after combat before guns are mended. */
        public final ForgeConfigSpec.IntValue MASTERY_REPAIR_COMBAT_GRACE_TICKS;

        // [armory]
        /** Multiplier on every armory price. */
        public final ForgeConfigSpec.DoubleValue ARMORY_COST_SCALE;
        /** Deepest recipe chain followed when pricing an item. */
        public final ForgeConfigSpec.IntValue ARMORY_MAX_RECIPE_DEPTH;
        /** Items pinned in the armory cost their price; off makes every item free. */
        public final ForgeConfigSpec.BooleanValue ARMORY_PIN_COST;
        /** Price of one mob drop unit. */
        public final ForgeConfigSpec.IntValue ARMORY_MOB_DROP_PRICE;
        /** Extra mob drops: id=source[,price]; a boss: prefix on source marks a boss drop. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> ARMORY_MOB_DROPS;
        /** Extra conversions: id=sourceKey:yield or id=sourceKey:yield/cost. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> ARMORY_CONVERSIONS;
        /** Extra item ids that can only be found in the world. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> ARMORY_WORLD_ONLY;
        /** Modded ores count as armory sources. */
        public final ForgeConfigSpec.BooleanValue MODDED_ORE_ARMORY_SOURCING;

        // [tech]
        /** The technology tree is on. */
        public final ForgeConfigSpec.BooleanValue TECH_ENABLED;
        /** New factions start with the starter technologies. */
        public final ForgeConfigSpec.BooleanValue STARTER_TECH_ENABLED;
        /** Technology keys switched off by the server admin. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> TECH_DISABLED_LIST;
        /** Ticks between research passes (at least 20). */
        public final ForgeConfigSpec.IntValue TECH_RESEARCH_INTERVAL_TICKS;
        /** Research points per second every faction gets. */
        public final ForgeConfigSpec.DoubleValue TECH_RESEARCH_BASE_RATE;
        /** Research points per second per villager. */
        public final ForgeConfigSpec.DoubleValue TECH_RESEARCH_PER_VILLAGER;
        /** Research points per second per worker. */
        public final ForgeConfigSpec.DoubleValue TECH_RESEARCH_PER_WORKER;
        /** Multiplier on research points a technology needs. */
        public final ForgeConfigSpec.DoubleValue TECH_RESEARCH_MULTIPLIER;
        /** Multiplier on the materials a technology costs. */
        public final ForgeConfigSpec.DoubleValue TECH_COST_MULTIPLIER;
        /** Cost growth per technology level. */
        public final ForgeConfigSpec.DoubleValue TECH_LEVEL_GROWTH;
        /** Large villages may research two technologies at once. */
        public final ForgeConfigSpec.BooleanValue TECH_PARALLEL_RESEARCH_ENABLED;
        /** Villagers needed for the second research slot. */
        public final ForgeConfigSpec.IntValue TECH_SECOND_SLOT_MIN_POPULATION;
        /** Player factions pick their next research on their own. */
        public final ForgeConfigSpec.BooleanValue TECH_PLAYER_AUTO_RESEARCH;
        /** Ticks the leader has to pick before the steward does. */
        public final ForgeConfigSpec.IntValue TECH_PLAYER_AUTO_RESEARCH_GRACE_TICKS;
        /** AI factions research technologies. */
        public final ForgeConfigSpec.BooleanValue TECH_AI_RESEARCH_ENABLED;
        /** Ticks between research picks of an AI faction. */
        public final ForgeConfigSpec.IntValue TECH_AI_COOLDOWN_TICKS;
        /** Bonus AI factions give firearm technologies. */
        public final ForgeConfigSpec.DoubleValue TECH_AI_FIREARM_PRIORITY;
        /** Priority for armour research once enemy armour is seen; 0 = off. */
        public final ForgeConfigSpec.DoubleValue TECH_ARMOUR_RESEARCH_PRIORITY;
        /** Seeing armoured enemies pushes armour research. */
        public final ForgeConfigSpec.BooleanValue TECH_ARMOUR_ALARM_ENABLED;
        /** Ticks the armour alarm lasts. */
        public final ForgeConfigSpec.IntValue TECH_ARMOUR_ALARM_TICKS;
        /** Allies share the armour alarm. */
        public final ForgeConfigSpec.BooleanValue TECH_ARMOUR_ALARM_ALLIES;
        /** Tell the faction when its armour alarm goes off. */
        public final ForgeConfigSpec.BooleanValue TECH_ARMOUR_ALARM_ANNOUNCE;
        /** Storage capacity bonus per storage technology level. */
        public final ForgeConfigSpec.DoubleValue TECH_CAPACITY_BONUS_PER_LEVEL;
        /** Chance per technology level to break a blocking shield. */
        public final ForgeConfigSpec.DoubleValue TECH_SHIELD_BREAK_CHANCE;
        /** Chance per technology level that a promoted recruit becomes an elite. */
        public final ForgeConfigSpec.DoubleValue TECH_SPECIAL_FORCES_CHANCE;
        /** Chance per technology level per training pass that a recruit becomes an elite. */
        public final ForgeConfigSpec.DoubleValue TECH_ELITE_TRAINING_CHANCE;
        /** Ticks between elite training passes. */
        public final ForgeConfigSpec.IntValue TECH_ELITE_TRAINING_INTERVAL_TICKS;
        /** Heals a battle medic has before resting. */
        public final ForgeConfigSpec.IntValue TECH_BATTLE_MEDIC_CHARGES;
        /** Ticks a spent medic rests. */
        public final ForgeConfigSpec.IntValue TECH_BATTLE_MEDIC_COOLDOWN_TICKS;
        /** Health share below which a friendly gets treated. */
        public final ForgeConfigSpec.DoubleValue TECH_BATTLE_MEDIC_HEAL_BELOW;
        /** Blocks within which a medic looks for wounded. */
        public final ForgeConfigSpec.DoubleValue TECH_BATTLE_MEDIC_RANGE;
        /** No enemy may stand this close to the wounded. */
        public final ForgeConfigSpec.DoubleValue TECH_BATTLE_MEDIC_SAFE_RADIUS;
        /** Medics heal before they fight. */
        public final ForgeConfigSpec.BooleanValue TECH_BATTLE_MEDIC_HEALING_FIRST;
        /** Symbol added to a medic's name tag; empty = none. */
        public final ForgeConfigSpec.ConfigValue<String> TECH_BATTLE_MEDIC_SYMBOL;

        // ---- military.toml ----

        // [tanks]
        /** Tanks are on (needs the tank mod). */
        public final ForgeConfigSpec.BooleanValue TANKS_ENABLED;
        /** Blocks a tank steps up without jumping. */
        public final ForgeConfigSpec.DoubleValue TANK_STEP_HEIGHT;
        /** Tanks may jump. */
        public final ForgeConfigSpec.BooleanValue TANK_CAN_JUMP;
        /** Most tanks one village keeps. */
        public final ForgeConfigSpec.IntValue TANK_MAX_PER_VILLAGE;
        /** Iron ingots one tank costs. */
        public final ForgeConfigSpec.IntValue TANK_COST_IRON;
        /** Gold ingots one tank costs. */
        public final ForgeConfigSpec.IntValue TANK_COST_GOLD;
        /** Ticks to build one tank. */
        public final ForgeConfigSpec.IntValue TANK_ASSEMBLY_TICKS;
        /** Blocks from the battle site tanks deploy. */
        public final ForgeConfigSpec.DoubleValue TANK_DEPLOY_DISTANCE;
        /** Combat strength a tank counts as; 0 = not counted. */
        public final ForgeConfigSpec.DoubleValue TANK_STRENGTH;
        /** Factions weigh enemy tanks when sizing up a fight. */
        public final ForgeConfigSpec.BooleanValue TANK_THREAT_ENABLED;
        /** Threat multiplier against a side with no answer to tanks. */
        public final ForgeConfigSpec.DoubleValue TANK_THREAT_HELPLESS_MULTIPLIER;
        /** Shell ceiling of a magazine; 0 = the factory's crates set it. */
        public final ForgeConfigSpec.IntValue TANK_AMMO_CAP;
        /** Shells made per batch. */
        public final ForgeConfigSpec.IntValue TANK_AMMO_PER_BATCH;
        /** Iron a batch of shells costs. */
        public final ForgeConfigSpec.IntValue TANK_AMMO_IRON_PER_BATCH;
        /** Gunpowder a batch of shells costs. */
        public final ForgeConfigSpec.IntValue TANK_AMMO_POWDER_PER_BATCH;
        /** Shells a tank loads before it sets out. */
        public final ForgeConfigSpec.IntValue TANK_AMMO_PER_LOAD;
        /** Tanks need no fuel. */
        public final ForgeConfigSpec.BooleanValue TANK_FREE_FUEL;
        /** Muskets and bullets do not hurt tanks. */
        public final ForgeConfigSpec.BooleanValue TANK_MUSKET_PROOF;
        /** Explosions do not hurt tanks. */
        public final ForgeConfigSpec.BooleanValue TANK_BLAST_PROOF;
        /** A tank's crew cannot be hurt while inside. */
        public final ForgeConfigSpec.BooleanValue TANK_CREW_PROTECTED;
        /** Tanks do not run over friendly units. */
        public final ForgeConfigSpec.BooleanValue TANK_SPARE_FRIENDLY_RAM;
        /** Share of fall damage a tank ignores. */
        public final ForgeConfigSpec.DoubleValue TANK_FALL_DAMAGE_REDUCTION;
        /** Ramming tanks break blocks. */
        public final ForgeConfigSpec.BooleanValue TANK_RAM_DESTROYS_BLOCKS;
        /** Tank shells do not break blocks. */
        public final ForgeConfigSpec.BooleanValue TANK_SHELL_SPARES_BLOCKS;
        /** Only the tank's faction may open its inventory. */
        public final ForgeConfigSpec.BooleanValue TANK_INVENTORY_FACTION_ONLY;
        /** Shells are made in a tank factory; off = ammo is free. */
        public final ForgeConfigSpec.BooleanValue TANK_FACTORY_REQUIRED;
        /** The factory works at full speed only with its crew. */
        public final ForgeConfigSpec.BooleanValue TANK_FACTORY_CREW_ENABLED;
        /** Factory speed with nobody on the clock. */
        public final ForgeConfigSpec.DoubleValue TANK_FACTORY_UNATTENDED_EFFICIENCY;
        /** Speed share each machinist adds. */
        public final ForgeConfigSpec.DoubleValue TANK_FACTORY_MACHINIST_SHARE;
        /** Speed share each senior machinist adds. */
        public final ForgeConfigSpec.DoubleValue TANK_FACTORY_SENIOR_SHARE;
        /** Ticks of service before a machinist becomes senior. */
        public final ForgeConfigSpec.IntValue TANK_FACTORY_SENIOR_SERVICE_TICKS;
        /** Ticks a fleeing factory hand may be stuck before it is moved. */
        public final ForgeConfigSpec.IntValue FACTORY_EVAC_STUCK_TICKS;
        /** The factory crew flees from attackers. */
        public final ForgeConfigSpec.BooleanValue FACTORY_CREW_FLEE_ENABLED;
        /** Factories keep guards. */
        public final ForgeConfigSpec.BooleanValue FACTORY_GUARDS_ENABLED;
        /** Guards a factory keeps. */
        public final ForgeConfigSpec.IntValue FACTORY_GUARD_COUNT;
        /** Block placed in creative to declare a guard post. */
        public final ForgeConfigSpec.ConfigValue<String> FACTORY_GUARD_POST_MARKER;
        /** Reputation a player needs to enter a factory or take factory work. */
        public final ForgeConfigSpec.IntValue FACTORY_ENTRY_MIN_REP;
        /** Reputation a player needs to read factory notes. */
        public final ForgeConfigSpec.IntValue FACTORY_SECRETS_MIN_REP;
        /** Reputation below which factory guards shoot. */
        public final ForgeConfigSpec.IntValue FACTORY_HOSTILE_AT_REP;
        /** Reputation below which guards shoot without warning. */
        public final ForgeConfigSpec.IntValue FACTORY_SILENT_BELOW_REP;
        /** Ticks a trespasser has to leave before guards shoot. */
        public final ForgeConfigSpec.IntValue FACTORY_TRESPASS_GRACE_TICKS;
        /** Ticks after being shot at in which a trespasser gets no fresh grace. */
        public final ForgeConfigSpec.IntValue FACTORY_TRESPASS_REENTRY_TICKS;
        /** Trespassing in a factory declares war on the trespasser's faction. */
        public final ForgeConfigSpec.BooleanValue FACTORY_TRESPASS_DECLARES_WAR;
        /** Factory chests may be looted by players who are not welcome. */
        public final ForgeConfigSpec.BooleanValue FACTORY_LOOTABLE;
        /** The foreman orders missing factory supplies. */
        public final ForgeConfigSpec.BooleanValue FOREMAN_ORDERS_ENABLED;

        // [attack]
        /** Blocks around a village where attacks and local trade reach. */
        public final ForgeConfigSpec.IntValue ATTACK_RADIUS;
        /** Recruits a village needs before it sends an attack. */
        public final ForgeConfigSpec.IntValue ATTACK_MIN_ATTACKERS;
        /** Recruits kept home when a village attacks or reinforces. */
        public final ForgeConfigSpec.IntValue ATTACK_MIN_GARRISON;
        /** Smallest share of the recruits sent in an attack. */
        public final ForgeConfigSpec.DoubleValue ATTACK_PARTY_MIN_FRACTION;
        /** Largest share of the recruits sent in an attack. */
        public final ForgeConfigSpec.DoubleValue ATTACK_PARTY_MAX_FRACTION;
        /** Equip each attacker before it sets out; those that cannot be equipped stay. */
        public final ForgeConfigSpec.BooleanValue ATTACK_EQUIP_ON_DEPLOY;
        /** Nearby villages of the faction reinforce an attack. */
        public final ForgeConfigSpec.BooleanValue ATTACK_REINFORCE_ENABLED;
        /** Blocks within which villages send reinforcements. */
        public final ForgeConfigSpec.DoubleValue ATTACK_REINFORCE_RADIUS;
        /** Share of a village's spare recruits sent as reinforcements. */
        public final ForgeConfigSpec.DoubleValue ATTACK_REINFORCE_FRACTION;
        /** Players of the faction may join an attack. */
        public final ForgeConfigSpec.BooleanValue ATTACK_PLAYER_JOIN_ENABLED;
        /** Ticks players have to join before the attack sets out. */
        public final ForgeConfigSpec.IntValue ATTACK_JOIN_DELAY_TICKS;
        /** Blocks around a joining player whose recruits come along. */
        public final ForgeConfigSpec.IntValue ATTACK_JOIN_RECRUIT_RADIUS;

        // [defense]
        /** Blocks from a village centre within which its garrison defends. */
        public final ForgeConfigSpec.DoubleValue GARRISON_DEFENSE_RADIUS;
        /** Players of the faction may join a defense. */
        public final ForgeConfigSpec.BooleanValue DEFENSE_PLAYER_JOIN_ENABLED;
        /** Ticks a defense stays open to join. */
        public final ForgeConfigSpec.IntValue DEFENSE_JOIN_WINDOW_TICKS;
        /** Blocks around a joining player whose recruits come along. */
        public final ForgeConfigSpec.IntValue DEFENSE_JOIN_RECRUIT_RADIUS;
        /** Recall a village's recruits home when it is attacked. */
        public final ForgeConfigSpec.BooleanValue RECALL_ON_ATTACK_ENABLED;
        /** Radius of the ring recalled recruits are placed on around the village centre. */
        public final ForgeConfigSpec.DoubleValue RECALL_RADIUS;

        // [battles]
        /** Field battles are on. */
        public final ForgeConfigSpec.BooleanValue BATTLES_ENABLED;
        /** A field battle must be won before a siege. */
        public final ForgeConfigSpec.BooleanValue BATTLE_REQUIRE_BEFORE_SIEGE;
        /** Chance that an attack raises a battlefield. */
        public final ForgeConfigSpec.DoubleValue BATTLEFIELD_CHANCE;
        /** Chance that an attack raises a skirmish. */
        public final ForgeConfigSpec.DoubleValue SKIRMISH_CHANCE;
        /** Troops each side brings to a battlefield. */
        public final ForgeConfigSpec.IntValue BATTLEFIELD_TROOPS;
        /** Troops each side brings to a skirmish. */
        public final ForgeConfigSpec.IntValue SKIRMISH_TROOPS;
        /** Blocks from the defender a battlefield is fought. */
        public final ForgeConfigSpec.DoubleValue BATTLEFIELD_DISTANCE;
        /** Blocks from the defender a skirmish is fought. */
        public final ForgeConfigSpec.DoubleValue SKIRMISH_DISTANCE;
        /** Ticks a battlefield lasts. */
        public final ForgeConfigSpec.IntValue BATTLEFIELD_DURATION_TICKS;
        /** Ticks a skirmish lasts. */
        public final ForgeConfigSpec.IntValue SKIRMISH_DURATION_TICKS;
        /** Extra troops a battlefield winner takes into the siege. */
        public final ForgeConfigSpec.IntValue BATTLEFIELD_SIEGE_BONUS;
        /** Troops both sides need for a battle. */
        public final ForgeConfigSpec.IntValue BATTLE_MIN_TROOPS;
        /** Troops each village keeps home during a battle. */
        public final ForgeConfigSpec.IntValue BATTLE_KEEP_GARRISON;
        /** Commanders each side brings. */
        public final ForgeConfigSpec.IntValue BATTLE_COMMANDERS_JOINING;
        /** Blocks from the site each side deploys. */
        public final ForgeConfigSpec.IntValue BATTLE_DEPLOY_DISTANCE;
        /** Share of dry land a battle site needs. */
        public final ForgeConfigSpec.DoubleValue BATTLE_SITE_MIN_LAND;
        /** Fewest elites on a battlefield. */
        public final ForgeConfigSpec.IntValue BATTLE_ELITE_MIN;
        /** Most elites on a battlefield. */
        public final ForgeConfigSpec.IntValue BATTLE_ELITE_MAX;
        /** Fewest elites in a skirmish. */
        public final ForgeConfigSpec.IntValue SKIRMISH_ELITE_MIN;
        /** Most elites in a skirmish. */
        public final ForgeConfigSpec.IntValue SKIRMISH_ELITE_MAX;
        /** Ticks before the same pair of villages can fight again. */
        public final ForgeConfigSpec.IntValue BATTLE_COOLDOWN_TICKS;
        /** Ticks a won battle keeps the siege open. */
        public final ForgeConfigSpec.IntValue BATTLE_SIEGE_AUTH_TICKS;
        /** Ticks a lost battle keeps the siege closed. */
        public final ForgeConfigSpec.IntValue BATTLE_SIEGE_BLOCK_TICKS;
        /** Blocks within which players hear of a battle. */
        public final ForgeConfigSpec.DoubleValue BATTLE_ANNOUNCE_RADIUS;
        /** Invite nearby faction players to join a battle. */
        public final ForgeConfigSpec.BooleanValue BATTLE_JOIN_INVITE;
        /** Last fighters of a side glow once this few are left; 0 = off. */
        public final ForgeConfigSpec.IntValue BATTLE_GLOW_BELOW;
        /** Ticks such fighters glow. */
        public final ForgeConfigSpec.IntValue BATTLE_GLOW_TICKS;
        /** Load unloaded villages to fight a battle there. */
        public final ForgeConfigSpec.BooleanValue OFFLINE_BATTLE_LOADING_ENABLED;
        /** Ticks an unloaded village is kept loaded for a battle. */
        public final ForgeConfigSpec.IntValue OFFLINE_BATTLE_LOAD_TICKS;
        /** Ticks of warm-up after loading before the fight opens. */
        public final ForgeConfigSpec.IntValue OFFLINE_BATTLE_WARMUP_TICKS;
        /** Ticks to wait for both villages to load. */
        public final ForgeConfigSpec.IntValue OFFLINE_BATTLE_READY_TIMEOUT_TICKS;

        // [siege]
        /** Fewest elites in a siege party. */
        public final ForgeConfigSpec.IntValue SIEGE_ELITE_MIN;
        /** Most elites in a siege party. */
        public final ForgeConfigSpec.IntValue SIEGE_ELITE_MAX;
        /** Move defenders stuck during a siege back into the fight. */
        public final ForgeConfigSpec.BooleanValue SIEGE_STUCK_DEFENDER_RESCUE;
        /** Ticks a defender may be stuck. */
        public final ForgeConfigSpec.IntValue SIEGE_STUCK_DEFENDER_TIMEOUT;
        /** Move attackers stuck during a siege back into the fight. */
        public final ForgeConfigSpec.BooleanValue SIEGE_STUCK_ATTACKER_RESCUE;
        /** Ticks an attacker may be stuck. */
        public final ForgeConfigSpec.IntValue SIEGE_STUCK_ATTACKER_TIMEOUT;
        /** The last defenders of a siege glow. */
        public final ForgeConfigSpec.BooleanValue SIEGE_HIGHLIGHT_LAST_DEFENDERS;
        /** Defenders left when they start to glow. */
        public final ForgeConfigSpec.IntValue SIEGE_HIGHLIGHT_BELOW;
        /** Call far-off defenders back to the fight. */
        public final ForgeConfigSpec.BooleanValue SIEGE_RECALL_STRAGGLERS;
        /** Defenders left when stragglers are called back. */
        public final ForgeConfigSpec.IntValue SIEGE_RECALL_STRAGGLERS_BELOW;
        /** Blocks from the centre beyond which a defender is a straggler. */
        public final ForgeConfigSpec.DoubleValue SIEGE_RECALL_STRAGGLER_DISTANCE;

        // [elites]
        /** Some recruits spawn as elites. */
        public final ForgeConfigSpec.BooleanValue ELITE_ENABLED;
        /** Chance that a recruit spawns as an elite. */
        public final ForgeConfigSpec.DoubleValue ELITE_SPAWN_CHANCE;
        /** Health multiplier of an elite. */
        public final ForgeConfigSpec.DoubleValue ELITE_HEALTH_MULT;
        /** Damage multiplier of an elite. */
        public final ForgeConfigSpec.DoubleValue ELITE_DAMAGE_MULT;
        /** Attack speed multiplier of an elite. */
        public final ForgeConfigSpec.DoubleValue ELITE_ATTACK_SPEED_MULT;
        /** Movement speed multiplier of an elite. */
        public final ForgeConfigSpec.DoubleValue ELITE_SPEED_MULT;
        /** Armour points an elite gains. */
        public final ForgeConfigSpec.DoubleValue ELITE_ARMOR_BONUS;
        /** Armour toughness an elite gains. */
        public final ForgeConfigSpec.DoubleValue ELITE_ARMOR_TOUGHNESS_BONUS;
        /** Knockback resistance an elite gains. */
        public final ForgeConfigSpec.DoubleValue ELITE_KNOCKBACK_RESIST;
        /** Elites get better equipment. */
        public final ForgeConfigSpec.BooleanValue ELITE_GIVE_EQUIPMENT;
        /** Elites get their hidden abilities. */
        public final ForgeConfigSpec.BooleanValue ELITE_ABILITIES_ENABLED;

        // [combat]
        /** Ranged recruits keep their distance from the target. */
        public final ForgeConfigSpec.BooleanValue RANGED_KEEP_DISTANCE_ENABLED;
        /** Blocks ranged recruits keep from the target. */
        public final ForgeConfigSpec.DoubleValue RANGED_KEEP_DISTANCE;
        /** Ticks without line of sight before a shooter gives up the target. */
        public final ForgeConfigSpec.IntValue RANGED_LOS_GIVEUP_TICKS;
        /** Ticks a squad keeps firing at the last seen spot. */
        public final ForgeConfigSpec.IntValue RANGED_SUPPRESSION_TICKS;
        /** The same for automatic-weapon squads. */
        public final ForgeConfigSpec.IntValue RANGED_SUPPRESSION_TICKS_AUTOMATIC;
        /** Weight of melee recruits when sizing up strength. */
        public final ForgeConfigSpec.DoubleValue STRENGTH_MELEE_SCALE;
        /** Strength a firearm counts as. */
        public final ForgeConfigSpec.DoubleValue STRENGTH_FIREARM_BONUS;
        /** Workers take less damage. */
        public final ForgeConfigSpec.BooleanValue WORKER_DAMAGE_REDUCTION_ENABLED;
        /** Damage multiplier for workers. */
        public final ForgeConfigSpec.DoubleValue WORKER_DAMAGE_MULT;
        /** Workers flee to the village centre during a fight. */
        public final ForgeConfigSpec.BooleanValue WORKER_EVACUATE_ENABLED;
        /** Speed of fleeing workers. */
        public final ForgeConfigSpec.DoubleValue WORKER_EVACUATE_SPEED;
        /** A hurt worker calls the garrison. */
        public final ForgeConfigSpec.BooleanValue WORKER_ALERT_ENABLED;
        /** Blocks within which the alert reaches recruits. */
        public final ForgeConfigSpec.DoubleValue WORKER_ALERT_RADIUS;
        /** Blocks below the follower at which a leader counts as stuck in a hole. */
        public final ForgeConfigSpec.IntValue STUCK_BELOW_SURFACE;
        /** Ticks after combat before a recruit is freed from water. */
        public final ForgeConfigSpec.IntValue STUCK_WATER_COMBAT_GRACE_TICKS;

        // [squads]
        /** The rally command is on. */
        public final ForgeConfigSpec.BooleanValue RALLY_ENABLED;
        /** Blocks searched for recruits to rally (at least 16). */
        public final ForgeConfigSpec.IntValue RALLY_SEARCH_RADIUS;
        /** Ticks after being hurt during which a recruit is not rallied. */
        public final ForgeConfigSpec.IntValue RALLY_DAMAGE_WINDOW_TICKS;
        /** Recruits rallied per batch. */
        public final ForgeConfigSpec.IntValue RALLY_RECRUITS_PER_BATCH;
        /** Ticks between rally batches. */
        public final ForgeConfigSpec.IntValue RALLY_BATCH_INTERVAL_TICKS;
        /** Ticks before a player can rally again. */
        public final ForgeConfigSpec.IntValue RALLY_COOLDOWN_TICKS;

        // [climb]
        /** Recruits climb walls with ladders. */
        public final ForgeConfigSpec.BooleanValue CLIMB_ENABLED;
        /** Log climbing decisions. */
        public final ForgeConfigSpec.BooleanValue CLIMB_DEBUG;
        /** Highest wall climbed. */
        public final ForgeConfigSpec.IntValue CLIMB_MAX_HEIGHT;
        /** Blocks above their leader that followers stop climbing. */
        public final ForgeConfigSpec.IntValue CLIMB_MAX_ABOVE_LEADER;
        /** Ticks stuck before a recruit starts climbing. */
        public final ForgeConfigSpec.IntValue CLIMB_STUCK_TICKS;
        /** Walls higher than this are walked around when a path exists. */
        public final ForgeConfigSpec.IntValue CLIMB_TALL_WALL_THRESHOLD;
        /** Walk around tall walls rather than climb them. */
        public final ForgeConfigSpec.BooleanValue CLIMB_PREFER_WALK_TALL;
        /** Walk around fences that cannot be climbed. */
        public final ForgeConfigSpec.BooleanValue CLIMB_WALK_AROUND_FENCES;
        /** Ticks a walk-around lasts before climbing is tried again. */
        public final ForgeConfigSpec.IntValue CLIMB_WALKAROUND_COOLDOWN;
        /** Blocks per tick climbed up. */
        public final ForgeConfigSpec.DoubleValue CLIMB_UP_SPEED;
        /** Blocks per tick climbed down. */
        public final ForgeConfigSpec.DoubleValue CLIMB_DOWN_SPEED;
        /** Recruits climb down deep drops. */
        public final ForgeConfigSpec.BooleanValue CLIMB_DESCEND_ENABLED;
        /** Lowest drop climbed down. */
        public final ForgeConfigSpec.IntValue CLIMB_DESCEND_MIN_DROP;
        /** Recruits dig up through a ceiling. */
        public final ForgeConfigSpec.BooleanValue CLIMB_DIG_THROUGH;
        /** Blocks per tick risen when digging up. */
        public final ForgeConfigSpec.DoubleValue CLIMB_DIG_SPEED;
        /** Show particles while digging. */
        public final ForgeConfigSpec.BooleanValue CLIMB_DIG_PARTICLES;
        /** Leave temporary ladders behind. */
        public final ForgeConfigSpec.BooleanValue CLIMB_LADDER_TRAIL;
        /** Seconds a left ladder stays. */
        public final ForgeConfigSpec.IntValue CLIMB_LADDER_LIFETIME;
        /** Climbing recruits do not suffocate in walls. */
        public final ForgeConfigSpec.BooleanValue CLIMB_NO_SUFFOCATION;
        /** Seconds after climbing without fall damage; 0 = off. */
        public final ForgeConfigSpec.IntValue CLIMB_FALL_IMMUNITY_SECONDS;

        // [convoy]
        /** Villages send supply convoys. */
        public final ForgeConfigSpec.BooleanValue CONVOY_ENABLED;
        /** Most convoys on the road at once. */
        public final ForgeConfigSpec.IntValue CONVOY_MAX_ACTIVE;
        /** Units a convoy carries. */
        public final ForgeConfigSpec.IntValue CONVOY_BASE_UNITS;
        /** Extra units per wealth step of the faction. */
        public final ForgeConfigSpec.IntValue CONVOY_UNITS_PER_WEALTH_STEP;
        /** Most units a convoy carries. */
        public final ForgeConfigSpec.IntValue CONVOY_MAX_UNITS;
        /** Units of each good kept at home. */
        public final ForgeConfigSpec.IntValue CONVOY_KEEP_AT_HOME;
        /** Shortest route for a convoy. */
        public final ForgeConfigSpec.DoubleValue CONVOY_MIN_DISTANCE;
        /** Speed of a convoy on paper. */
        public final ForgeConfigSpec.DoubleValue CONVOY_BLOCKS_PER_SECOND;
        /** Ticks past its expected arrival a convoy may take. */
        public final ForgeConfigSpec.IntValue CONVOY_GRACE_TICKS;
        /** Ticks before a convoy is given up; 0 = never. */
        public final ForgeConfigSpec.IntValue CONVOY_MAX_AGE_TICKS;
        /** Ticks between convoys of one village. */
        public final ForgeConfigSpec.IntValue CONVOY_COOLDOWN_TICKS;
        /** Blocks within which players hear of a convoy. */
        public final ForgeConfigSpec.DoubleValue CONVOY_ANNOUNCE_RADIUS;
        /** Blocks from the cargo a guard is brought back. */
        public final ForgeConfigSpec.DoubleValue CONVOY_GUARD_RESCUE_DISTANCE;
        /** Convoys may supply allied villages. */
        public final ForgeConfigSpec.BooleanValue CONVOY_ALLY_SUPPORT;
        /** Blocks within which an ally can be supplied. */
        public final ForgeConfigSpec.DoubleValue CONVOY_ALLY_RANGE;
        /** Allies are supplied only while at war. */
        public final ForgeConfigSpec.BooleanValue CONVOY_ALLY_ONLY_AT_WAR;
        /** Convoys can be raided. */
        public final ForgeConfigSpec.BooleanValue CONVOY_RAIDS_ENABLED;
        /** Ticks between raid rolls. */
        public final ForgeConfigSpec.IntValue CONVOY_RAID_INTERVAL_TICKS;
        /** Chance an enemy nearby raids a convoy. */
        public final ForgeConfigSpec.DoubleValue CONVOY_RAID_CHANCE;
        /** Chance bandits raid a convoy. */
        public final ForgeConfigSpec.DoubleValue CONVOY_BANDIT_CHANCE;
        /** Blocks within which an enemy village can raid. */
        public final ForgeConfigSpec.DoubleValue CONVOY_RAID_RANGE;
        /** Raiders in a party. */
        public final ForgeConfigSpec.IntValue CONVOY_RAID_PARTY_SIZE;
        /** Blocks from the convoy raiders appear. */
        public final ForgeConfigSpec.DoubleValue CONVOY_RAID_SPAWN_DISTANCE;
        /** Chance a raider carries a firearm. */
        public final ForgeConfigSpec.DoubleValue CONVOY_RAIDER_FIREARM_CHANCE;
        /** Ticks before left-over raiders vanish. */
        public final ForgeConfigSpec.IntValue CONVOY_RAIDER_LIFETIME_TICKS;
        /** Blocks from the destination an escort must be on arrival. */
        public final ForgeConfigSpec.DoubleValue CONVOY_ESCORT_ARRIVAL_RADIUS;
        /** Reputation for escorting a convoy home. */
        public final ForgeConfigSpec.IntValue CONVOY_ESCORT_REP;
        /** Extra emeralds per raider the escort kills. */
        public final ForgeConfigSpec.IntValue CONVOY_ESCORT_KILL_BONUS;

        // ---- politics.toml ----

        // [contracts]
        /** Villages post contracts for players. */
        public final ForgeConfigSpec.BooleanValue CONTRACTS_ENABLED;
        /** Contracts on a village's board. */
        public final ForgeConfigSpec.IntValue CONTRACT_BOARD_SIZE;
        /** Ticks between board refreshes. */
        public final ForgeConfigSpec.IntValue CONTRACT_BOARD_REFRESH_TICKS;
        /** Ticks an offer stays on the board. */
        public final ForgeConfigSpec.IntValue CONTRACT_OFFER_LIFETIME_TICKS;
        /** Ticks a player has to finish a contract. */
        public final ForgeConfigSpec.IntValue CONTRACT_DURATION_TICKS;
        /** Contracts a player may hold at once. */
        public final ForgeConfigSpec.IntValue CONTRACT_MAX_ACTIVE;
        /** Reputation lost when abandoning a contract. */
        public final ForgeConfigSpec.IntValue CONTRACT_ABANDON_REP_PENALTY;
        /** Multiplier on contract emerald rewards. */
        public final ForgeConfigSpec.DoubleValue CONTRACT_EMERALD_SCALE;
        /** Multiplier on contract reputation rewards. */
        public final ForgeConfigSpec.DoubleValue CONTRACT_REP_SCALE;
        /** Ticks between contract hints to one player. */
        public final ForgeConfigSpec.IntValue CONTRACT_HINT_COOLDOWN_TICKS;
        /** Blocks around a village where mobs raise pressure. */
        public final ForgeConfigSpec.IntValue CONTRACT_MOB_RADIUS;
        /** Highest mob pressure. */
        public final ForgeConfigSpec.IntValue CONTRACT_MOB_PRESSURE_CAP;
        /** Pressure lost per quiet check. */
        public final ForgeConfigSpec.IntValue CONTRACT_MOB_PRESSURE_DECAY;
        /** Pressure each villager killed by mobs adds. */
        public final ForgeConfigSpec.IntValue CONTRACT_PRESSURE_PER_CASUALTY;
        /** Pressure at which cull contracts are posted. */
        public final ForgeConfigSpec.IntValue CONTRACT_MOB_PRESSURE_FOR_CULL;
        /** Pressure at which night watch contracts are posted. */
        public final ForgeConfigSpec.IntValue CONTRACT_MOB_PRESSURE_FOR_WATCH;
        /** Ticks a night watch lasts. */
        public final ForgeConfigSpec.IntValue CONTRACT_NIGHT_WATCH_TICKS;
        /** Blocks from the centre a night watch must stay. */
        public final ForgeConfigSpec.DoubleValue CONTRACT_WATCH_RADIUS;
        /** Blocks from the centre where siege help counts. */
        public final ForgeConfigSpec.DoubleValue CONTRACT_SIEGE_RADIUS;
        /** Stock share below which a building material is short. */
        public final ForgeConfigSpec.DoubleValue CONTRACT_SHORTAGE_BUILD_FRACTION;
        /** Weapon stock below which weapons are short. */
        public final ForgeConfigSpec.IntValue CONTRACT_SHORTAGE_WEAPON_UNITS;
        /** Villages post bounties on players they hate. */
        public final ForgeConfigSpec.BooleanValue BOUNTY_ENABLED;
        /** Reputation at or below which a bounty is posted. */
        public final ForgeConfigSpec.IntValue BOUNTY_BELOW;
        /** Emeralds a bounty pays. */
        public final ForgeConfigSpec.IntValue BOUNTY_REWARD_EMERALDS;
        /** Reputation a bounty gives. */
        public final ForgeConfigSpec.IntValue BOUNTY_REWARD_REP;
        /** Ticks a bounty stays open. */
        public final ForgeConfigSpec.IntValue BOUNTY_LIFETIME_TICKS;
        /** Villages send hunting parties after players with a bounty. */
        public final ForgeConfigSpec.BooleanValue BOUNTY_HUNTING_PARTY;
        /** Blocks from a village within which a wanted player is spotted. */
        public final ForgeConfigSpec.IntValue BOUNTY_SPOT_RADIUS;
        /** Hunters in a party. */
        public final ForgeConfigSpec.IntValue BOUNTY_PARTY_SIZE;
        /** Blocks from the player a party appears. */
        public final ForgeConfigSpec.IntValue BOUNTY_PARTY_DISTANCE;
        /** Ticks between hunting parties after the same player. */
        public final ForgeConfigSpec.IntValue BOUNTY_PARTY_COOLDOWN_TICKS;
        /** Villages sell special goods for reputation. */
        public final ForgeConfigSpec.BooleanValue REP_SHOP_ENABLED;
        /** The reputation shop sells firearms. */
        public final ForgeConfigSpec.BooleanValue REP_SHOP_FIREARMS;
        /** Multiplier on reputation shop prices. */
        public final ForgeConfigSpec.DoubleValue REP_SHOP_PRICE_SCALE;
        /** Spawn a noble in a village that has none for too long. */
        public final ForgeConfigSpec.BooleanValue NOBLE_FALLBACK_ENABLED;
        /** Ticks without a noble before one is spawned. */
        public final ForgeConfigSpec.IntValue NOBLE_FALLBACK_DELAY_TICKS;

        // [reputation]
        /** Lowest reputation. */
        public final ForgeConfigSpec.IntValue REPUTATION_MIN;
        /** Highest reputation. */
        public final ForgeConfigSpec.IntValue REPUTATION_MAX;
        /** Villages act on bad reputation. */
        public final ForgeConfigSpec.BooleanValue REPUTATION_HOSTILITY_ENABLED;
        /** Reputation at or below which a village is hostile. */
        public final ForgeConfigSpec.IntValue REPUTATION_HOSTILE_BELOW;
        /** Reputation at or below which a player may not join. */
        public final ForgeConfigSpec.IntValue REPUTATION_JOIN_DENIED_BELOW;
        /** Reputation lost for killing a villager. */
        public final ForgeConfigSpec.IntValue REPUTATION_LOSS_VILLAGER;
        /** Reputation lost for killing a soldier. */
        public final ForgeConfigSpec.IntValue REPUTATION_LOSS_SOLDIER;
        /** Reputation lost for killing an officer. */
        public final ForgeConfigSpec.IntValue REPUTATION_LOSS_ASSASSINATION;
        /** Player factions keep reputation too. */
        public final ForgeConfigSpec.BooleanValue PLAYER_FACTION_REPUTATION;
        /** AI villages trust reputable members with their blocks. */
        public final ForgeConfigSpec.BooleanValue AI_MEMBER_TRUST_ENABLED;
        /** Reputation a member needs to be trusted; 0 = never. */
        public final ForgeConfigSpec.IntValue AI_MEMBER_TRUST_MIN_REPUTATION;

        // [expansion]
        /** Worldgen places village towers. */
        public final ForgeConfigSpec.BooleanValue NATURAL_VILLAGES_ENABLED;
        /** Villages may be founded over water (never ocean). */
        public final ForgeConfigSpec.BooleanValue ALLOW_VILLAGES_OVER_WATER;
        /** Biomes where no village is founded: substrings, namespace:path or namespace:*. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> VILLAGE_BIOME_BLACKLIST;
        /** Sink the village tower one block into the ground. */
        public final ForgeConfigSpec.BooleanValue TOWER_SET_INTO_GROUND;
        /** Nudge a new village off bad ground before it is founded. */
        public final ForgeConfigSpec.BooleanValue FOUNDING_NUDGE_ENABLED;
        /** Only some villagers may become nobles. */
        public final ForgeConfigSpec.BooleanValue NOBLE_SOURCE_RESTRICT;
        /** Nitwits may become nobles. */
        public final ForgeConfigSpec.BooleanValue NOBLE_FROM_NITWITS;
        /** Villagers that never traded may become nobles. */
        public final ForgeConfigSpec.BooleanValue NOBLE_FROM_UNTRADED;

        // [diplomacy]
        /** Ticks between rebellion checks. */
        public final ForgeConfigSpec.IntValue REBELLION_EVAL_INTERVAL;
        /** Factions react to won and lost wars. */
        public final ForgeConfigSpec.BooleanValue WAR_REACTION_ENABLED;
        /** Ticks a war reaction lasts. */
        public final ForgeConfigSpec.IntValue WAR_REACTION_TICKS;
        /** Announce a faction's war reaction. */
        public final ForgeConfigSpec.BooleanValue WAR_REACTION_ANNOUNCE;
        /** Research bonus of a beaten faction. */
        public final ForgeConfigSpec.DoubleValue WAR_REACTION_RESEARCH_BONUS;
        /** Attack cooldown multiplier after a win. */
        public final ForgeConfigSpec.DoubleValue WAR_REACTION_WIN_COOLDOWN_SCALE;
        /** A beaten faction moves recruits to threatened villages. */
        public final ForgeConfigSpec.BooleanValue WAR_REACTION_REINFORCE;
        /** Recruits sent to each threatened village. */
        public final ForgeConfigSpec.IntValue WAR_REACTION_REINFORCE_PER_VILLAGE;
        /** Most recruits moved in total. */
        public final ForgeConfigSpec.IntValue WAR_REACTION_REINFORCE_MAX;
        /** Blocks within which recruits are moved. */
        public final ForgeConfigSpec.DoubleValue WAR_REACTION_REINFORCE_RADIUS;
        /** Hand a player faction left without owner to the village. */
        public final ForgeConfigSpec.BooleanValue PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER;
        /** Banners at a village centre take its faction's colours. */
        public final ForgeConfigSpec.BooleanValue CENTER_BANNERS_FOLLOW_FACTION;
        /** Faction leaders carry a banner. */
        public final ForgeConfigSpec.BooleanValue LEADER_BANNER_ENABLED;

        // [claims]
        /** Only the leader may break blocks in a faction's village. */
        public final ForgeConfigSpec.BooleanValue LEADER_ONLY_BLOCK_BREAKING;
        /** Only the leader may place blocks in a faction's village. */
        public final ForgeConfigSpec.BooleanValue LEADER_ONLY_BLOCK_PLACING;
        /** Endermen do not take blocks from villages. */
        public final ForgeConfigSpec.BooleanValue ENDERMAN_BLOCK_PICKUP_PROTECT;
        /** Village blocks are immune to explosions. */
        public final ForgeConfigSpec.BooleanValue VILLAGE_BLOCKS_EXPLOSION_IMMUNE;
        /** Repair village centres left without a claim. */
        public final ForgeConfigSpec.BooleanValue PHANTOM_CENTER_HEAL;

        // [intel]
        /** Factions only know what their scouts saw. */
        public final ForgeConfigSpec.BooleanValue INTEL_ENABLED;
        /** Ticks before intel grows stale; 0 = never. */
        public final ForgeConfigSpec.IntValue INTEL_EXPIRY_TICKS;
        /** Ticks before a failed mission is tried again. */
        public final ForgeConfigSpec.IntValue INTEL_RETRY_COOLDOWN_TICKS;
        /** Scouting missions a faction runs at once. */
        public final ForgeConfigSpec.IntValue INTEL_MAX_MISSIONS_PER_FACTION;
        /** Player factions send scouts on their own. */
        public final ForgeConfigSpec.BooleanValue INTEL_PLAYER_FACTIONS_SCOUT;
        /** Blocks within which villages are scouted. */
        public final ForgeConfigSpec.DoubleValue INTEL_SCOUT_MAX_RANGE;
        /** Speed multiplier of scouts. */
        public final ForgeConfigSpec.DoubleValue INTEL_SCOUT_SPEED;
        /** Blocks from the target a scout party appears. */
        public final ForgeConfigSpec.DoubleValue INTEL_SPAWN_DISTANCE;
        /** Speed of a scout party on paper. */
        public final ForgeConfigSpec.DoubleValue INTEL_TRAVEL_BLOCKS_PER_SECOND;
        /** Blocks from the target a scout counts as arrived. */
        public final ForgeConfigSpec.DoubleValue INTEL_ARRIVE_RADIUS;
        /** Ticks before a mission is given up. */
        public final ForgeConfigSpec.IntValue INTEL_MISSION_TIMEOUT_TICKS;
        /** Remove the scouts when the mission ends. */
        public final ForgeConfigSpec.BooleanValue INTEL_DESPAWN_PARTY;
        /** Blocks within which a village notices scouts. */
        public final ForgeConfigSpec.DoubleValue INTEL_DETECTION_RADIUS;
        /** Villages notice players working for their enemies. */
        public final ForgeConfigSpec.BooleanValue INTEL_CONTRACTOR_DETECTION;

        // [fog]
        /** Villages on the map stay hidden until discovered. */
        public final ForgeConfigSpec.BooleanValue FOG_ENABLED;
        /** Blocks within which a player discovers a village. */
        public final ForgeConfigSpec.DoubleValue FOG_DISCOVERY_RADIUS;
        /** Ticks a sighting stays fresh. */
        public final ForgeConfigSpec.IntValue FOG_FRESH_TICKS;
        /** Allied villages are always shown. */
        public final ForgeConfigSpec.BooleanValue FOG_ALLIES_VISIBLE;
        /** Villages sell map intel. */
        public final ForgeConfigSpec.BooleanValue FOG_SELL_INTEL_ENABLED;
        /** Emeralds the intel costs. */
        public final ForgeConfigSpec.IntValue FOG_SELL_INTEL_COST;
        /** Contract tier a player needs to buy intel. */
        public final ForgeConfigSpec.IntValue FOG_SELL_INTEL_MIN_TIER;

        // ---- building.toml ----

        // [repair]
        /** A second builder repairs holes in the village. */
        public final ForgeConfigSpec.BooleanValue REPAIR_BUILDER_ENABLED;
        /** Ticks before a dead builder or factory hand is replaced. */
        public final ForgeConfigSpec.IntValue BUILDER_RESPAWN_TICKS;
        /** Clear blocks in front of village doors. */
        public final ForgeConfigSpec.BooleanValue DOOR_CLEAR_ENABLED;
        /** Door columns cleared per pass. */
        public final ForgeConfigSpec.IntValue DOOR_CLEAR_COLUMNS_PER_PASS;
        /** Blocks cleared in front of a door. */
        public final ForgeConfigSpec.IntValue DOOR_CLEAR_DEPTH;

        // [building]
        /** Money per block of a building. */
        public final ForgeConfigSpec.DoubleValue BLOCK_BASE_COST;
        /** Depth of the mine shaft. */
        public final ForgeConfigSpec.IntValue MINE_SHAFT_DEPTH;
        /** Length of each mine branch. */
        public final ForgeConfigSpec.IntValue MINE_BRANCH_LENGTH;
        /** Chests near a village centre join the village stock. */
        public final ForgeConfigSpec.BooleanValue STORAGE_AUTO_CLAIM_CHESTS;
        /** Extra block ids (or patterns) that count as village storage. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> STORAGE_BLOCKS_EXTRA;
        /** Block id patterns never used as village storage. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> STORAGE_DENIED_CONTAINERS;

        private Common(ForgeConfigSpec.Builder general, ForgeConfigSpec.Builder economy,
                       ForgeConfigSpec.Builder military, ForgeConfigSpec.Builder politics,
                       ForgeConfigSpec.Builder building) {
            // ---- general.toml ----

            general.comment("Server-wide switches.").push("general");
            PAUSE_WHEN_NO_PLAYERS_ONLINE = general.comment("Skip all of the mod's world work while no player is online.")
                    .define("pauseWhenNoPlayersOnline", true);
            RESPECT_WORLD_BORDER = general.comment("Keep new villages and teleports inside the world border.")
                    .define("respectWorldBorder", true);
            WORLD_BORDER_VILLAGE_MARGIN = general.comment("Blocks a new village must keep from the world border.")
                    .defineInRange("worldBorderVillageMargin", 32, 0, 10000);
            general.pop();

            general.comment("The update check.").push("update");
            UPDATE_CHECK_ENABLED = general.comment("Check for a newer mod version now and then.")
                    .define("checkEnabled", true);
            UPDATE_CHECK_INTERVAL_HOURS = general.comment("Hours between update checks; 0 never checks on its own.")
                    .defineInRange("checkIntervalHours", 24, 0, 720);
            UPDATE_CHECK_URL = general.comment("Address of the version file to check; empty turns the check off.")
                    .define("checkUrl", "");
            UPDATE_NOTIFY_PERMISSION_LEVEL = general.comment("Permission level a player needs to be told about an update; 0 tells everybody.")
                    .defineInRange("notifyPermissionLevel", 2, 0, 4);
            general.pop();

            general.comment("Chat hints and alerts.").push("announce");
            ANNOUNCE_LEADER_HINT = general.comment("Tell players how to become a village's leader.")
                    .define("leaderHint", true);
            ANNOUNCE_BUILDER_HINT = general.comment("Tell village leaders how to hire a builder.")
                    .define("builderHint", true);
            ANNOUNCE_COMMAND_HINT = general.comment("Tell village leaders how to command their village.")
                    .define("commandHint", true);
            ANNOUNCE_JOIN_HINT = general.comment("Tell players near a village how to join its faction.")
                    .define("joinHint", true);
            ANNOUNCE_ENEMY_SPOTTED = general.comment("Warn faction members when an enemy comes close to their village.")
                    .define("enemySpotted", true);
            JOIN_HINT_COOLDOWN_TICKS = general.comment("Ticks before the same join hint is shown again for the same faction.")
                    .defineInRange("joinHintCooldownTicks", 24000, 0, 10000000);
            VILLAGE_AREA_ANNOUNCE = general.comment("Show the village's name when a player walks into its area.")
                    .define("villageAreaAnnounce", true);
            ENEMY_ALERT_RADIUS = general.comment("Blocks from a faction member within which an enemy raises the alert.")
                    .defineInRange("enemyAlertRadius", 48.0D, 1.0D, 512.0D);
            ENEMY_ALERT_CENTER_RADIUS = general.comment("Blocks from a village centre within which enemies are watched.")
                    .defineInRange("enemyAlertCenterRadius", 96.0D, 1.0D, 1024.0D);
            ENEMY_ALERT_COOLDOWN_TICKS = general.comment("Ticks before the same enemy can raise the alert again.")
                    .defineInRange("enemyAlertCooldownTicks", 1200, 0, 1000000);
            ENEMY_ALERT_GLOW_TICKS = general.comment("Ticks a spotted enemy glows; 0 = no glow.")
                    .defineInRange("enemyAlertGlowTicks", 200, 0, 72000);
            general.pop();

            general.comment("Hostile mob spawning inside villages.").push("spawnprotect");
            MOB_SPAWN_BLOCK_ENABLED = general.comment("Stop hostile mobs from spawning inside villages.")
                    .define("mobSpawnBlockEnabled", true);
            MOB_SPAWN_BLOCK_AMBIENT = general.comment("Also stop ambient mobs (bats) from spawning there.")
                    .define("mobSpawnBlockAmbient", false);
            MOB_SPAWN_BLOCK_RADIUS = general.comment("Protected radius around a capital centre, in blocks.")
                    .defineInRange("mobSpawnBlockRadius", 64, 0, 512);
            MOB_SPAWN_BLOCK_MAX_RADIUS = general.comment("Largest protected radius a capital can grow to with buildings.")
                    .defineInRange("mobSpawnBlockMaxRadius", 128, 0, 1024);
            MOB_SPAWN_VILLAGE_RADIUS = general.comment("Protected radius around any other village centre, in blocks.")
                    .defineInRange("mobSpawnVillageRadius", 48, 0, 512);
            MOB_SPAWN_VILLAGE_MAX_RADIUS = general.comment("Largest protected radius such a village can grow to with buildings.")
                    .defineInRange("mobSpawnVillageMaxRadius", 96, 0, 1024);
            MOB_SPAWN_BLOCK_PER_BUILDING = general.comment("Blocks of protected radius each built plot adds.")
                    .defineInRange("mobSpawnBlockPerBuilding", 2, 0, 64);
            MOB_SPAWN_BLOCK_BUILDING_RADIUS = general.comment("Protected disc around every built plot, in blocks; 0 = off.")
                    .defineInRange("mobSpawnBlockBuildingRadius", 16, 0, 128);
            MOB_SPAWN_BLOCK_REFRESH_INTERVAL = general.comment("Ticks between rebuilds of the protected zones; 0 = only on change.")
                    .defineInRange("mobSpawnBlockRefreshInterval", 1200, 0, 72000);
            MOB_SPAWN_PURGE_ENABLED = general.comment("Remove hostile mobs already standing inside a protected zone.")
                    .define("mobSpawnPurgeEnabled", true);
            MOB_SPAWN_PURGE_INCLUDE_PERSISTENT = general.comment("Also remove named or otherwise persistent hostile mobs.")
                    .define("mobSpawnPurgeIncludePersistent", false);
            general.pop();

            general.comment("Claim teleports and login evacuation.").push("travel");
            CLAIM_TELEPORT_ENABLED = general.comment("Allow teleporting to one's own claims from the map.")
                    .define("claimTeleportEnabled", true);
            CLAIM_TELEPORT_RECRUIT_RADIUS = general.comment("Blocks around the player within which their recruits come along.")
                    .defineInRange("claimTeleportRecruitRadius", 32, 0, 256);
            TELEPORT_ESCORT_FOLLOWS = general.comment("Recruits escorting a player follow them through teleports.")
                    .define("teleportEscortFollows", true);
            LOGIN_EVACUATION_ENABLED = general.comment("Move a player who logs in inside a hostile village to safety.")
                    .define("loginEvacuationEnabled", true);
            LOGIN_EVACUATION_RETREAT_DISTANCE = general.comment("Blocks the player is moved away from the village.")
                    .defineInRange("loginEvacuationRetreatDistance", 64, 8, 1024);
            LOGIN_EVACUATION_MIN_VILLAGE_DISTANCE = general.comment("Blocks the landing spot must keep from any village centre.")
                    .defineInRange("loginEvacuationMinVillageDistance", 48, 0, 1024);
            general.pop();

            general.comment("Wild and village animals.").push("animals");
            WILD_ANIMAL_OPTIMIZE = general.comment("Cull crowds of wild animals that pile up in one place.")
                    .define("wildAnimalOptimize", true);
            WILD_ANIMAL_INTERVAL_TICKS = general.comment("Ticks between culling passes.")
                    .defineInRange("wildAnimalIntervalTicks", 1200, 20, 1000000);
            WILD_ANIMAL_CELL = general.comment("Side of the square cell animals are counted in, in blocks.")
                    .defineInRange("wildAnimalCell", 32, 16, 256);
            WILD_ANIMAL_MAX_PER_SPECIES = general.comment("Wild animals of one species kept per cell.")
                    .defineInRange("wildAnimalMaxPerSpecies", 12, 1, 1000);
            WILD_ANIMAL_CULL_PER_PASS = general.comment("Most animals removed in one pass.")
                    .defineInRange("wildAnimalCullPerPass", 20, 1, 1000);
            WILD_ANIMAL_GLOBAL_CAP = general.comment("Most wild animals kept per species in a level; 0 = no cap.")
                    .defineInRange("wildAnimalGlobalCap", 0, 0, 100000);
            BREED_ANYTIME_ENABLED = general.comment("Let village animals breed at any time of day.")
                    .define("breedAnytimeEnabled", true);
            general.pop();

            general.comment("Village upkeep of villagers and their workstations.").push("villagers");
            POI_TICKET_HEAL_ENABLED = general.comment("Free workstation and bed tickets left claimed by villagers that no longer exist.")
                    .define("poiTicketHealEnabled", true);
            POI_TICKET_HEAL_INTERVAL_TICKS = general.comment("Ticks between passes; 0 = off.")
                    .defineInRange("poiTicketHealIntervalTicks", 1200, 0, 1000000);
            POI_TICKET_HEAL_RADIUS = general.comment("Blocks around a village centre that are checked.")
                    .defineInRange("poiTicketHealRadius", 64, 8, 256);
            POI_TICKET_HEAL_BEDS = general.comment("Also free stale bed tickets.")
                    .define("poiTicketHealBeds", true);
            GATE_OPENING_ENABLED = general.comment("Let recruits open fence gates in their way.")
                    .define("gateOpeningEnabled", true);
            general.pop();

            // ---- economy.toml ----

            economy.comment("Income, treasury caps and the smelting chain.").push("economy");
            VILLAGER_INCOME = economy.comment("Income each working villager produces per economy cycle.")
                    .defineInRange("villagerIncome", 1, 0, 1000);
            MAX_ECONOMY_POINTS = economy.comment("Treasury cap of a faction.")
                    .defineInRange("maxEconomyPoints", 100000, 0, 100000000);
            MAX_EXPANSION_POINTS = economy.comment("Expansion points cap of a faction.")
                    .defineInRange("maxExpansionPoints", 10000, 0, 100000000);
            MAX_CONSTRUCTION_POINTS = economy.comment("Construction points cap of a faction.")
                    .defineInRange("maxConstructionPoints", 10000, 0, 100000000);
            EXPANSION_INCOME_FRACTION = economy.comment("Share of produced income that goes to expansion points.")
                    .defineInRange("expansionIncomeFraction", 0.2D, 0.0D, 1.0D);
            CONSTRUCTION_INCOME_FRACTION = economy.comment("Share of produced income that goes to construction points.")
                    .defineInRange("constructionIncomeFraction", 0.2D, 0.0D, 1.0D);
            OFFLINE_INCOME_SCALE = economy.comment("Income multiplier for a village whose centre is not loaded.")
                    .defineInRange("offlineIncomeScale", 0.5D, 0.0D, 10.0D);
            WORKER_PRESENCE_BONUS = economy.comment("Production multiplier while a worker of the site's kind is present.")
                    .defineInRange("workerPresenceBonus", 1.5D, 1.0D, 10.0D);
            COOK_FOOD_PER_CYCLE = economy.comment("Food the kitchen cooks per economy cycle.")
                    .defineInRange("cookFoodPerCycle", 4, 0, 1000);
            TRADE_EVAL_INTERVAL_TICKS = economy.comment("Ticks between autonomous village-to-village trades.")
                    .defineInRange("tradeEvalIntervalTicks", 6000, 20, 1000000);
            SMELT_IRON_PER_CYCLE = economy.comment("Raw iron smelted per economy cycle.")
                    .defineInRange("smeltIronPerCycle", 4, 0, 1000);
            SMELT_COPPER_PER_CYCLE = economy.comment("Raw copper smelted per economy cycle.")
                    .defineInRange("smeltCopperPerCycle", 4, 0, 1000);
            SMELT_GOLD_PER_CYCLE = economy.comment("Raw gold smelted per economy cycle.")
                    .defineInRange("smeltGoldPerCycle", 2, 0, 1000);
            SMELT_MODDED_PER_CYCLE = economy.comment("Other (modded) ores smelted per economy cycle.")
                    .defineInRange("smeltModdedPerCycle", 2, 0, 1000);
            SMELTS_PER_COAL = economy.comment("Items one coal smelts.")
                    .defineInRange("smeltsPerCoal", 8, 1, 64);
            CHARCOAL_ENABLED = economy.comment("Burn spare wood into charcoal when coal runs low.")
                    .define("charcoalEnabled", true);
            CHARCOAL_COAL_BELOW = economy.comment("Coal stock below which the kiln is fired.")
                    .defineInRange("charcoalCoalBelow", 32, 0, 100000);
            CHARCOAL_MIN_WOOD = economy.comment("Wood always kept back from the kiln.")
                    .defineInRange("charcoalMinWood", 64, 0, 100000);
            CHARCOAL_WOOD_PER_COAL = economy.comment("Wood burnt for one charcoal.")
                    .defineInRange("charcoalWoodPerCoal", 2, 1, 64);
            CHARCOAL_PER_CYCLE = economy.comment("Most charcoal made per batch.")
                    .defineInRange("charcoalPerCycle", 8, 1, 1000);
            CHARCOAL_KILN_CYCLES = economy.comment("Economy cycles a batch stays in the kiln.")
                    .defineInRange("charcoalKilnCycles", 2, 1, 100);
            economy.pop();

            economy.comment("Equipment materials, tiers, alloys and promotions.").push("equipment");
            EQUIPMENT_MATERIALS_ENABLED = economy.comment("Equipment is made from stocked materials instead of bought with money.")
                    .define("equipmentMaterialsEnabled", true);
            ALLOYING_ENABLED = economy.comment("The workshop turns stocked metals into alloys and metal products.")
                    .define("alloyingEnabled", true);
            ALLOY_FROM_METALS = economy.comment("Let the workshop spend plain ingots on alloys.")
                    .define("alloyFromMetals", false);
            ALLOY_PER_CYCLE = economy.comment("Alloy products made per economy cycle.")
                    .defineInRange("alloyPerCycle", 2, 0, 1000);
            ALLOY_KEEP_METAL = economy.comment("Units of each metal the workshop never spends.")
                    .defineInRange("alloyKeepMetal", 32, 0, 100000);
            MAX_TIER = economy.comment("Highest recruit equipment tier.")
                    .defineInRange("maxTier", 3, 1, 3);
            TIER1_ARMOR = economy.comment("Armour material of tier 1 (leather, chainmail, iron, gold, diamond, netherite).")
                    .define("tier1Armor", "leather");
            TIER2_ARMOR = economy.comment("Armour material of tier 2.")
                    .define("tier2Armor", "iron");
            TIER3_ARMOR = economy.comment("Armour material of tier 3.")
                    .define("tier3Armor", "diamond");
            TIER1_WEAPON = economy.comment("Weapon material of tier 1 (wood, stone, iron, gold, diamond, netherite).")
                    .define("tier1Weapon", "stone");
            TIER2_WEAPON = economy.comment("Weapon material of tier 2.")
                    .define("tier2Weapon", "iron");
            TIER3_WEAPON = economy.comment("Weapon material of tier 3.")
                    .define("tier3Weapon", "diamond");
            PROMOTION_COST_TIER1 = economy.comment("Money cost of a promotion to tier 1.")
                    .defineInRange("promotionCostTier1", 10, 0, 100000);
            PROMOTION_COST_TIER2 = economy.comment("Money cost of a promotion to tier 2.")
                    .defineInRange("promotionCostTier2", 25, 0, 100000);
            PROMOTION_COST_TIER3 = economy.comment("Money cost of a promotion to tier 3.")
                    .defineInRange("promotionCostTier3", 50, 0, 100000);
            PROMOTION_FOOD_NOMAD = economy.comment("Food units a nomad promotion costs.")
                    .defineInRange("promotionFoodNomad", 16, 0, 10000);
            PROMOTION_FOOD_HORSEMAN = economy.comment("Food units a horseman promotion costs.")
                    .defineInRange("promotionFoodHorseman", 24, 0, 10000);
            economy.pop();

            economy.comment("Material stock and offline production.").push("materials");
            MATERIALS_ENABLED = economy.comment("Production sites of unloaded villages keep crediting materials.")
                    .define("materialsEnabled", true);
            MAX_MATERIAL_STOCK = economy.comment("Units of each material a village stores.")
                    .defineInRange("maxMaterialStock", 512, 1, 1000000);
            PHYSICAL_SYNC_INTERVAL_TICKS = economy.comment("Ticks between syncs of the stock with the village's chests.")
                    .defineInRange("physicalSyncIntervalTicks", 400, 4, 72000);
            OFFLINE_STONE_PER_CYCLE = economy.comment("Stone an unloaded mine yields per cycle.")
                    .defineInRange("offlineStonePerCycle", 4, 0, 1000);
            OFFLINE_SAND_PER_CYCLE = economy.comment("Sand an unloaded mine yields per cycle.")
                    .defineInRange("offlineSandPerCycle", 2, 0, 1000);
            OFFLINE_WOOD_PER_CYCLE = economy.comment("Wood an unloaded lumber camp yields per cycle.")
                    .defineInRange("offlineWoodPerCycle", 4, 0, 1000);
            OFFLINE_WOOL_PER_CYCLE = economy.comment("Wool an unloaded pasture yields per cycle.")
                    .defineInRange("offlineWoolPerCycle", 2, 0, 1000);
            OFFLINE_MEAT_PER_CYCLE = economy.comment("Meat an unloaded pasture yields per cycle.")
                    .defineInRange("offlineMeatPerCycle", 2, 0, 1000);
            OFFLINE_FOOD_GRAIN_PER_CYCLE = economy.comment("Grain an unloaded farm yields per cycle.")
                    .defineInRange("offlineFoodGrainPerCycle", 4, 0, 1000);
            OFFLINE_LEATHER_PER_CYCLE = economy.comment("Leather an unloaded cow pen yields per cycle.")
                    .defineInRange("offlineLeatherPerCycle", 2, 0, 1000);
            OFFLINE_ORE_SCALE = economy.comment("Multiplier on the ore an unloaded mine yields.")
                    .defineInRange("offlineOreScale", 0.5D, 0.0D, 10.0D);
            FISHERY_WATER_RADIUS = economy.comment("Blocks around the fishery searched for water.")
                    .defineInRange("fisheryWaterRadius", 16, 4, 64);
            FISHERY_MIN_DEPTH = economy.comment("Water depth a fishing spot needs.")
                    .defineInRange("fisheryMinDepth", 2, 1, 16);
            FISHERY_MIN_WATER_CELLS = economy.comment("Water columns the fishery needs around it.")
                    .defineInRange("fisheryMinWaterCells", 24, 1, 4096);
            FISHERY_BOATS_ENABLED = economy.comment("Fishermen go out in boats.")
                    .define("fisheryBoatsEnabled", true);
            economy.pop();

            economy.comment("The village merchant and trade between villages.").push("merchant");
            MERCHANT_AUTOSELL_ENABLED = economy.comment("The merchant may sell surplus stock on its own.")
                    .define("merchantAutoSellEnabled", true);
            MERCHANT_AUTOSELL_INTERVAL_TICKS = economy.comment("Ticks between auto-sell passes (at least 100).")
                    .defineInRange("merchantAutoSellIntervalTicks", 1200, 100, 1000000);
            MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS = economy.comment("Most units sold in one pass.")
                    .defineInRange("merchantAutoSellMaxUnitsPerPass", 16, 1, 10000);
            AUTO_SELL_WORLD_PRICE_SCALE = economy.comment("Price scale when selling to the world instead of another village; 0 = never.")
                    .defineInRange("autoSellWorldPriceScale", 0.5D, 0.0D, 10.0D);
            MERCHANT_GLOBAL_TRADE_ENABLED = economy.comment("Villages may trade with faraway villages, not only nearby ones.")
                    .define("merchantGlobalTradeEnabled", true);
            MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS = economy.comment("Ticks between global trades of one village.")
                    .defineInRange("merchantGlobalTradeCooldownTicks", 6000, 20, 10000000);
            MERCHANT_LEADER_STOCK_ACCESS = economy.comment("The faction leader may buy from and sell to the village stock.")
                    .define("merchantLeaderStockAccess", true);
            MERCHANT_MIN_NEED_FACTOR = economy.comment("Lowest price factor for a resource the village does not need.")
                    .defineInRange("merchantMinNeedFactor", 0.25D, 0.0D, 1.0D);
            MERCHANT_BUILD_BASE_UNITS_PER_EMERALD = economy.comment("Building material units per emerald at normal need.")
                    .defineInRange("merchantBuildBaseUnitsPerEmerald", 16, 1, 1000);
            MERCHANT_EQUIP_BASE_UNITS_PER_EMERALD = economy.comment("Equipment material units per emerald at normal need.")
                    .defineInRange("merchantEquipBaseUnitsPerEmerald", 4, 1, 1000);
            MERCHANT_EQUIP_NEED_TARGET = economy.comment("Units of each equipment material a village wants in stock.")
                    .defineInRange("merchantEquipNeedTarget", 64, 1, 100000);
            MERCHANT_PLAYER_DEFAULT_UNITS_PER_EMERALD = economy.comment("Default units per emerald of a player faction's merchant.")
                    .defineInRange("merchantPlayerDefaultUnitsPerEmerald", 8, 1, 1000);
            MERCHANT_WARN_COOLDOWN_TICKS = economy.comment("Ticks between repeated merchant warnings.")
                    .defineInRange("merchantWarnCooldownTicks", 200, 0, 1000000);
            RECRUIT_BUY_TAX_ENABLED = economy.comment("Player-faction merchants may tax recruit purchases.")
                    .define("recruitBuyTaxEnabled", true);
            RECRUIT_TAX_MAX = economy.comment("Highest tax in emeralds a faction may set.")
                    .defineInRange("recruitTaxMax", 10, 0, 1000);
            economy.pop();

            economy.comment("Population cap, growth and conscription.").push("population");
            POPULATION_CAP_ENABLED = economy.comment("Trim villages above their population cap.")
                    .define("populationCapEnabled", true);
            POPULATION_VILLAGER_FRACTION = economy.comment("Share of the cap kept as villagers rather than recruits.")
                    .defineInRange("populationVillagerFraction", 0.5D, 0.0D, 1.0D);
            POPULATION_SELL_VALUE = economy.comment("Income credited for each trimmed inhabitant.")
                    .defineInRange("populationSellValue", 5, 0, 10000);
            OFFLINE_POPULATION_ENABLED = economy.comment("Unloaded villages grow their population on paper.")
                    .define("offlinePopulationEnabled", true);
            OFFLINE_POPULATION_GROWTH_PER_CYCLE = economy.comment("Inhabitants an unloaded village gains per cycle.")
                    .defineInRange("offlinePopulationGrowthPerCycle", 1, 0, 100);
            OFFLINE_POPULATION_FOOD_COST = economy.comment("Food one offline newcomer costs.")
                    .defineInRange("offlinePopulationFoodCost", 4, 0, 1000);
            OFFLINE_VILLAGER_SPAWN_PER_PASS = economy.comment("Paper villagers turned into real ones per pass once the village loads.")
                    .defineInRange("offlineVillagerSpawnPerPass", 2, 0, 100);
            BABY_SPAWN_ENABLED = economy.comment("Villages raise babies over time.")
                    .define("babySpawnEnabled", true);
            BABY_SPAWN_INTERVAL_TICKS = economy.comment("Ticks between baby spawning rounds.")
                    .defineInRange("babySpawnIntervalTicks", 6000, 20, 1000000);
            BABY_SPAWN_PER_CYCLE = economy.comment("Babies spawned per round across all villages.")
                    .defineInRange("babySpawnPerCycle", 1, 0, 100);
            CONSCRIPTION_ENABLED = economy.comment("Villages turn spare villagers into recruits when short of soldiers.")
                    .define("conscriptionEnabled", true);
            CONSCRIPTION_MIN_RECRUITS = economy.comment("Recruits a village wants before conscription stops.")
                    .defineInRange("conscriptionMinRecruits", 6, 0, 1000);
            CONSCRIPTION_KEEP_VILLAGERS = economy.comment("Villagers never conscripted.")
                    .defineInRange("conscriptionKeepVillagers", 6, 0, 1000);
            CONSCRIPTION_PER_PASS = economy.comment("Most villagers conscripted per pass.")
                    .defineInRange("conscriptionPerPass", 1, 1, 100);
            OFFLINE_CONSCRIPTION_ENABLED = economy.comment("Unloaded villages conscript on paper too.")
                    .define("offlineConscriptionEnabled", true);
            OFFLINE_CONSCRIPTION_FRACTION = economy.comment("Share of the spare population drafted per pass while unloaded.")
                    .defineInRange("offlineConscriptionFraction", 0.25D, 0.0D, 1.0D);
            economy.pop();

            economy.comment("Firearms, musket mastery and upkeep.").push("firearms");
            FIREARM_COST_IRON = economy.comment("Iron per cost step of the sidearm ladder.")
                    .defineInRange("costIron", 2, 0, 1000);
            FIREARM_IRON_RESERVE_GUNS = economy.comment("Guns' worth of iron kept back for firearms.")
                    .defineInRange("ironReserveGuns", 2, 0, 100);
            FIREARM_RECIPE_PRICING = economy.comment("Price firearms from their crafting recipe.")
                    .define("recipePricing", true);
            FIREARMS_SNIPER_SCOPES = economy.comment("Attachment id patterns treated as sniper scopes.")
                    .defineList("sniperScopes", List.of("scope", "sniper"), o -> o instanceof String);
            BASIC_FIREARM_DAMAGE_SCALE = economy.comment("Damage scale of basic firearms before Precision Firearms; 1 = none.")
                    .defineInRange("basicFirearmDamageScale", 0.75D, 0.0D, 1.0D);
            BULLET_SIGHT_THROUGH_COVER = economy.comment("Shooters may see through leaves and glass.")
                    .define("bulletSightThroughCover", false);
            MASTERY_DURABILITY_BONUS = economy.comment("Extra durability share of a gun once Mastery is researched.")
                    .defineInRange("masteryDurabilityBonus", 2.0D, 0.0D, 10.0D);
            MASTERY_DURABILITY_CAP = economy.comment("Highest raised durability; 0 = no cap.")
                    .defineInRange("masteryDurabilityCap", 800, 0, 100000);
            MASTERY_BAYONET_DAMAGE_BONUS = economy.comment("Extra bayonet damage with Mastery; 0 = off.")
                    .defineInRange("masteryBayonetDamageBonus", 2.0D, 0.0D, 100.0D);
            MASTERY_REPAIR_PER_PASS = economy.comment("Durability a recruit's gun regains per upkeep pass.")
                    .defineInRange("masteryRepairPerPass", 4, 0, 1000);
            MASTERY_REPAIR_COMBAT_GRACE_TICKS = economy.comment("Ticks after combat before guns are mended.")
                    .defineInRange("masteryRepairCombatGraceTicks", 200, 0, 72000);
            economy.pop();

            economy.comment("Armory pricing and sourcing.").push("armory");
            ARMORY_COST_SCALE = economy.comment("Multiplier on every armory price.")
                    .defineInRange("costScale", 1.0D, 0.0D, 100.0D);
            ARMORY_MAX_RECIPE_DEPTH = economy.comment("Deepest recipe chain followed when pricing an item.")
                    .defineInRange("maxRecipeDepth", 6, 1, 32);
            ARMORY_PIN_COST = economy.comment("Items pinned in the armory cost their price; off makes every item free.")
                    .define("pinCost", true);
            ARMORY_MOB_DROP_PRICE = economy.comment("Price of one mob drop unit.")
                    .defineInRange("mobDropPrice", 2, 1, 1000);
            ARMORY_MOB_DROPS = economy.comment("Extra mob drops: id=source[,price]; a boss: prefix on source marks a boss drop.")
                    .defineList("mobDrops", List.of(), o -> o instanceof String);
            ARMORY_CONVERSIONS = economy.comment("Extra conversions: id=sourceKey:yield or id=sourceKey:yield/cost.")
                    .defineList("conversions", List.of(), o -> o instanceof String);
            ARMORY_WORLD_ONLY = economy.comment("Extra item ids that can only be found in the world.")
                    .defineList("worldOnly", List.of(), o -> o instanceof String);
            MODDED_ORE_ARMORY_SOURCING = economy.comment("Modded ores count as armory sources.")
                    .define("moddedOreArmorySourcing", true);
            economy.pop();

            economy.comment("The technology tree.").push("tech");
            TECH_ENABLED = economy.comment("The technology tree is on.")
                    .define("enabled", true);
            STARTER_TECH_ENABLED = economy.comment("New factions start with the starter technologies.")
                    .define("starterTechEnabled", true);
            TECH_DISABLED_LIST = economy.comment("Technology keys switched off by the server admin.")
                    .defineList("disabledList", List.of(), o -> o instanceof String);
            TECH_RESEARCH_INTERVAL_TICKS = economy.comment("Ticks between research passes (at least 20).")
                    .defineInRange("researchIntervalTicks", 100, 20, 72000);
            TECH_RESEARCH_BASE_RATE = economy.comment("Research points per second every faction gets.")
                    .defineInRange("researchBaseRate", 1.0D, 0.0D, 1000.0D);
            TECH_RESEARCH_PER_VILLAGER = economy.comment("Research points per second per villager.")
                    .defineInRange("researchPerVillager", 0.05D, 0.0D, 100.0D);
            TECH_RESEARCH_PER_WORKER = economy.comment("Research points per second per worker.")
                    .defineInRange("researchPerWorker", 0.1D, 0.0D, 100.0D);
            TECH_RESEARCH_MULTIPLIER = economy.comment("Multiplier on research points a technology needs.")
                    .defineInRange("researchMultiplier", 1.0D, 0.01D, 100.0D);
            TECH_COST_MULTIPLIER = economy.comment("Multiplier on the materials a technology costs.")
                    .defineInRange("costMultiplier", 1.0D, 0.0D, 100.0D);
            TECH_LEVEL_GROWTH = economy.comment("Cost growth per technology level.")
                    .defineInRange("levelGrowth", 1.5D, 1.0D, 10.0D);
            TECH_PARALLEL_RESEARCH_ENABLED = economy.comment("Large villages may research two technologies at once.")
                    .define("parallelResearchEnabled", true);
            TECH_SECOND_SLOT_MIN_POPULATION = economy.comment("Villagers needed for the second research slot.")
                    .defineInRange("secondSlotMinPopulation", 20, 0, 10000);
            TECH_PLAYER_AUTO_RESEARCH = economy.comment("Player factions pick their next research on their own.")
                    .define("playerAutoResearch", true);
            TECH_PLAYER_AUTO_RESEARCH_GRACE_TICKS = economy.comment("Ticks the leader has to pick before the steward does.")
                    .defineInRange("playerAutoResearchGraceTicks", 6000, 0, 1000000);
            TECH_AI_RESEARCH_ENABLED = economy.comment("AI factions research technologies.")
                    .define("aiResearchEnabled", true);
            TECH_AI_COOLDOWN_TICKS = economy.comment("Ticks between research picks of an AI faction.")
                    .defineInRange("aiCooldownTicks", 1200, 20, 1000000);
            TECH_AI_FIREARM_PRIORITY = economy.comment("Bonus AI factions give firearm technologies.")
                    .defineInRange("aiFirearmPriority", 1.0D, 0.0D, 100.0D);
            TECH_ARMOUR_RESEARCH_PRIORITY = economy.comment("Priority for armour research once enemy armour is seen; 0 = off.")
                    .defineInRange("armourResearchPriority", 1.0D, 0.0D, 100.0D);
            TECH_ARMOUR_ALARM_ENABLED = economy.comment("Seeing armoured enemies pushes armour research.")
                    .define("armourAlarmEnabled", true);
            TECH_ARMOUR_ALARM_TICKS = economy.comment("Ticks the armour alarm lasts.")
                    .defineInRange("armourAlarmTicks", 24000, 0, 10000000);
            TECH_ARMOUR_ALARM_ALLIES = economy.comment("Allies share the armour alarm.")
                    .define("armourAlarmAllies", true);
            TECH_ARMOUR_ALARM_ANNOUNCE = economy.comment("Tell the faction when its armour alarm goes off.")
                    .define("armourAlarmAnnounce", true);
            TECH_CAPACITY_BONUS_PER_LEVEL = economy.comment("Storage capacity bonus per storage technology level.")
                    .defineInRange("capacityBonusPerLevel", 0.25D, 0.0D, 10.0D);
            TECH_SHIELD_BREAK_CHANCE = economy.comment("Chance per technology level to break a blocking shield.")
                    .defineInRange("shieldBreakChance", 0.1D, 0.0D, 1.0D);
            TECH_SPECIAL_FORCES_CHANCE = economy.comment("Chance per technology level that a promoted recruit becomes an elite.")
                    .defineInRange("specialForcesChance", 0.05D, 0.0D, 1.0D);
            TECH_ELITE_TRAINING_CHANCE = economy.comment("Chance per technology level per training pass that a recruit becomes an elite.")
                    .defineInRange("eliteTrainingChance", 0.02D, 0.0D, 1.0D);
            TECH_ELITE_TRAINING_INTERVAL_TICKS = economy.comment("Ticks between elite training passes.")
                    .defineInRange("eliteTrainingIntervalTicks", 24000, 20, 10000000);
            TECH_BATTLE_MEDIC_CHARGES = economy.comment("Heals a battle medic has before resting.")
                    .defineInRange("battleMedicCharges", 5, 1, 100);
            TECH_BATTLE_MEDIC_COOLDOWN_TICKS = economy.comment("Ticks a spent medic rests.")
                    .defineInRange("battleMedicCooldownTicks", 1200, 0, 1000000);
            TECH_BATTLE_MEDIC_HEAL_BELOW = economy.comment("Health share below which a friendly gets treated.")
                    .defineInRange("battleMedicHealBelow", 0.5D, 0.0D, 1.0D);
            TECH_BATTLE_MEDIC_RANGE = economy.comment("Blocks within which a medic looks for wounded.")
                    .defineInRange("battleMedicRange", 16.0D, 1.0D, 64.0D);
            TECH_BATTLE_MEDIC_SAFE_RADIUS = economy.comment("No enemy may stand this close to the wounded.")
                    .defineInRange("battleMedicSafeRadius", 4.0D, 0.0D, 32.0D);
            TECH_BATTLE_MEDIC_HEALING_FIRST = economy.comment("Medics heal before they fight.")
                    .define("battleMedicHealingFirst", true);
            TECH_BATTLE_MEDIC_SYMBOL = economy.comment("Symbol added to a medic's name tag; empty = none.")
                    .define("battleMedicSymbol", "\u271a");
            economy.pop();

            // ---- military.toml ----

            military.comment("Tanks and the tank factory.").push("tanks");
            TANKS_ENABLED = military.comment("Tanks are on (needs the tank mod).")
                    .define("tanksEnabled", true);
            TANK_STEP_HEIGHT = military.comment("Blocks a tank steps up without jumping.")
                    .defineInRange("stepHeight", 2.0D, 0.5D, 4.0D);
            TANK_CAN_JUMP = military.comment("Tanks may jump.")
                    .define("canJump", false);
            TANK_MAX_PER_VILLAGE = military.comment("Most tanks one village keeps.")
                    .defineInRange("maxPerVillage", 2, 0, 100);
            TANK_COST_IRON = military.comment("Iron ingots one tank costs.")
                    .defineInRange("costIron", 64, 0, 100000);
            TANK_COST_GOLD = military.comment("Gold ingots one tank costs.")
                    .defineInRange("costGold", 8, 0, 100000);
            TANK_ASSEMBLY_TICKS = military.comment("Ticks to build one tank.")
                    .defineInRange("assemblyTicks", 12000, 1, 10000000);
            TANK_DEPLOY_DISTANCE = military.comment("Blocks from the battle site tanks deploy.")
                    .defineInRange("deployDistance", 12.0D, 1.0D, 128.0D);
            TANK_STRENGTH = military.comment("Combat strength a tank counts as; 0 = not counted.")
                    .defineInRange("strength", 20.0D, 0.0D, 1000.0D);
            TANK_THREAT_ENABLED = military.comment("Factions weigh enemy tanks when sizing up a fight.")
                    .define("threatEnabled", true);
            TANK_THREAT_HELPLESS_MULTIPLIER = military.comment("Threat multiplier against a side with no answer to tanks.")
                    .defineInRange("threatHelplessMultiplier", 2.0D, 1.0D, 100.0D);
            TANK_AMMO_CAP = military.comment("Shell ceiling of a magazine; 0 = the factory's crates set it.")
                    .defineInRange("ammoCap", 0, 0, 100000);
            TANK_AMMO_PER_BATCH = military.comment("Shells made per batch.")
                    .defineInRange("ammoPerBatch", 4, 0, 1000);
            TANK_AMMO_IRON_PER_BATCH = military.comment("Iron a batch of shells costs.")
                    .defineInRange("ammoIronPerBatch", 2, 0, 1000);
            TANK_AMMO_POWDER_PER_BATCH = military.comment("Gunpowder a batch of shells costs.")
                    .defineInRange("ammoPowderPerBatch", 4, 0, 1000);
            TANK_AMMO_PER_LOAD = military.comment("Shells a tank loads before it sets out.")
                    .defineInRange("ammoPerLoad", 16, 1, 1000);
            TANK_FREE_FUEL = military.comment("Tanks need no fuel.")
                    .define("freeFuel", true);
            TANK_MUSKET_PROOF = military.comment("Muskets and bullets do not hurt tanks.")
                    .define("musketProof", true);
            TANK_BLAST_PROOF = military.comment("Explosions do not hurt tanks.")
                    .define("blastProof", false);
            TANK_CREW_PROTECTED = military.comment("A tank's crew cannot be hurt while inside.")
                    .define("crewProtected", true);
            TANK_SPARE_FRIENDLY_RAM = military.comment("Tanks do not run over friendly units.")
                    .define("spareFriendlyRam", true);
            TANK_FALL_DAMAGE_REDUCTION = military.comment("Share of fall damage a tank ignores.")
                    .defineInRange("fallDamageReduction", 0.75D, 0.0D, 1.0D);
            TANK_RAM_DESTROYS_BLOCKS = military.comment("Ramming tanks break blocks.")
                    .define("ramDestroysBlocks", false);
            TANK_SHELL_SPARES_BLOCKS = military.comment("Tank shells do not break blocks.")
                    .define("shellSparesBlocks", true);
            TANK_INVENTORY_FACTION_ONLY = military.comment("Only the tank's faction may open its inventory.")
                    .define("inventoryFactionOnly", true);
            TANK_FACTORY_REQUIRED = military.comment("Shells are made in a tank factory; off = ammo is free.")
                    .define("factoryRequired", true);
            TANK_FACTORY_CREW_ENABLED = military.comment("The factory works at full speed only with its crew.")
                    .define("factoryCrewEnabled", true);
            TANK_FACTORY_UNATTENDED_EFFICIENCY = military.comment("Factory speed with nobody on the clock.")
                    .defineInRange("factoryUnattendedEfficiency", 0.25D, 0.0D, 1.0D);
            TANK_FACTORY_MACHINIST_SHARE = military.comment("Speed share each machinist adds.")
                    .defineInRange("factoryMachinistShare", 0.25D, 0.0D, 1.0D);
            TANK_FACTORY_SENIOR_SHARE = military.comment("Speed share each senior machinist adds.")
                    .defineInRange("factorySeniorShare", 0.4D, 0.0D, 1.0D);
            TANK_FACTORY_SENIOR_SERVICE_TICKS = military.comment("Ticks of service before a machinist becomes senior.")
                    .defineInRange("factorySeniorServiceTicks", 60000, 0, 10000000);
            FACTORY_EVAC_STUCK_TICKS = military.comment("Ticks a fleeing factory hand may be stuck before it is moved.")
                    .defineInRange("factoryEvacStuckTicks", 200, 20, 100000);
            FACTORY_CREW_FLEE_ENABLED = military.comment("The factory crew flees from attackers.")
                    .define("factoryCrewFleeEnabled", true);
            FACTORY_GUARDS_ENABLED = military.comment("Factories keep guards.")
                    .define("factoryGuardsEnabled", true);
            FACTORY_GUARD_COUNT = military.comment("Guards a factory keeps.")
                    .defineInRange("factoryGuardCount", 4, 0, 32);
            FACTORY_GUARD_POST_MARKER = military.comment("Block placed in creative to declare a guard post.")
                    .define("factoryGuardPostMarker", "minecraft:lodestone");
            FACTORY_ENTRY_MIN_REP = military.comment("Reputation a player needs to enter a factory or take factory work.")
                    .defineInRange("factoryEntryMinRep", 30, -1000, 1000);
            FACTORY_SECRETS_MIN_REP = military.comment("Reputation a player needs to read factory notes.")
                    .defineInRange("factorySecretsMinRep", 60, -1000, 1000);
            FACTORY_HOSTILE_AT_REP = military.comment("Reputation below which factory guards shoot.")
                    .defineInRange("factoryHostileAtRep", -30, -1000, 1000);
            FACTORY_SILENT_BELOW_REP = military.comment("Reputation below which guards shoot without warning.")
                    .defineInRange("factorySilentBelowRep", -60, -1000, 1000);
            FACTORY_TRESPASS_GRACE_TICKS = military.comment("Ticks a trespasser has to leave before guards shoot.")
                    .defineInRange("factoryTrespassGraceTicks", 200, 0, 100000);
            FACTORY_TRESPASS_REENTRY_TICKS = military.comment("Ticks after being shot at in which a trespasser gets no fresh grace.")
                    .defineInRange("factoryTrespassReentryTicks", 1200, 0, 1000000);
            FACTORY_TRESPASS_DECLARES_WAR = military.comment("Trespassing in a factory declares war on the trespasser's faction.")
                    .define("factoryTrespassDeclaresWar", false);
            FACTORY_LOOTABLE = military.comment("Factory chests may be looted by players who are not welcome.")
                    .define("factoryLootable", false);
            FOREMAN_ORDERS_ENABLED = military.comment("The foreman orders missing factory supplies.")
                    .define("foremanOrdersEnabled", true);
            military.pop();

            military.comment("Village attacks.").push("attack");
            ATTACK_RADIUS = military.comment("Blocks around a village where attacks and local trade reach.")
                    .defineInRange("radius", 256, 16, 4096);
            ATTACK_MIN_ATTACKERS = military.comment("Recruits a village needs before it sends an attack.")
                    .defineInRange("minAttackers", 4, 1, 1000);
            ATTACK_MIN_GARRISON = military.comment("Recruits kept home when a village attacks or reinforces.")
                    .defineInRange("minGarrison", 4, 0, 1000);
            ATTACK_PARTY_MIN_FRACTION = military.comment("Smallest share of the recruits sent in an attack.")
                    .defineInRange("partyMinFraction", 0.3D, 0.0D, 1.0D);
            ATTACK_PARTY_MAX_FRACTION = military.comment("Largest share of the recruits sent in an attack.")
                    .defineInRange("partyMaxFraction", 0.7D, 0.0D, 1.0D);
            ATTACK_EQUIP_ON_DEPLOY = military.comment("Equip each attacker before it sets out; those that cannot be equipped stay.")
                    .define("equipOnDeploy", true);
            ATTACK_REINFORCE_ENABLED = military.comment("Nearby villages of the faction reinforce an attack.")
                    .define("reinforceEnabled", true);
            ATTACK_REINFORCE_RADIUS = military.comment("Blocks within which villages send reinforcements.")
                    .defineInRange("reinforceRadius", 192.0D, 0.0D, 4096.0D);
            ATTACK_REINFORCE_FRACTION = military.comment("Share of a village's spare recruits sent as reinforcements.")
                    .defineInRange("reinforceFraction", 0.5D, 0.0D, 1.0D);
            ATTACK_PLAYER_JOIN_ENABLED = military.comment("Players of the faction may join an attack.")
                    .define("playerJoinEnabled", true);
            ATTACK_JOIN_DELAY_TICKS = military.comment("Ticks players have to join before the attack sets out.")
                    .defineInRange("joinDelayTicks", 600, 0, 72000);
            ATTACK_JOIN_RECRUIT_RADIUS = military.comment("Blocks around a joining player whose recruits come along.")
                    .defineInRange("joinRecruitRadius", 32, 0, 256);
            military.pop();

            military.comment("Village defense.").push("defense");
            GARRISON_DEFENSE_RADIUS = military.comment("Blocks from a village centre within which its garrison defends.")
                    .defineInRange("garrisonDefenseRadius", 96.0D, 8.0D, 1024.0D);
            DEFENSE_PLAYER_JOIN_ENABLED = military.comment("Players of the faction may join a defense.")
                    .define("playerJoinEnabled", true);
            DEFENSE_JOIN_WINDOW_TICKS = military.comment("Ticks a defense stays open to join.")
                    .defineInRange("joinWindowTicks", 1200, 0, 72000);
            DEFENSE_JOIN_RECRUIT_RADIUS = military.comment("Blocks around a joining player whose recruits come along.")
                    .defineInRange("joinRecruitRadius", 32, 0, 256);
            RECALL_ON_ATTACK_ENABLED = military.comment("Recall a village's recruits home when it is attacked.")
                    .define("recallOnAttackEnabled", true);
            RECALL_RADIUS = military.comment("Radius of the ring recalled recruits are placed on around the village centre.")
                    .defineInRange("recallRadius", 4.0D, 0.0D, 4096.0D);
            military.pop();

            military.comment("Field battles before sieges.").push("battles");
            BATTLES_ENABLED = military.comment("Field battles are on.")
                    .define("battlesEnabled", true);
            BATTLE_REQUIRE_BEFORE_SIEGE = military.comment("A field battle must be won before a siege.")
                    .define("requireBeforeSiege", true);
            BATTLEFIELD_CHANCE = military.comment("Chance that an attack raises a battlefield.")
                    .defineInRange("battlefieldChance", 0.5D, 0.0D, 1.0D);
            SKIRMISH_CHANCE = military.comment("Chance that an attack raises a skirmish.")
                    .defineInRange("skirmishChance", 0.3D, 0.0D, 1.0D);
            BATTLEFIELD_TROOPS = military.comment("Troops each side brings to a battlefield.")
                    .defineInRange("battlefieldTroops", 12, 1, 200);
            SKIRMISH_TROOPS = military.comment("Troops each side brings to a skirmish.")
                    .defineInRange("skirmishTroops", 6, 1, 200);
            BATTLEFIELD_DISTANCE = military.comment("Blocks from the defender a battlefield is fought.")
                    .defineInRange("battlefieldDistance", 96.0D, 16.0D, 1024.0D);
            SKIRMISH_DISTANCE = military.comment("Blocks from the defender a skirmish is fought.")
                    .defineInRange("skirmishDistance", 64.0D, 16.0D, 1024.0D);
            BATTLEFIELD_DURATION_TICKS = military.comment("Ticks a battlefield lasts.")
                    .defineInRange("battlefieldDurationTicks", 6000, 200, 1000000);
            SKIRMISH_DURATION_TICKS = military.comment("Ticks a skirmish lasts.")
                    .defineInRange("skirmishDurationTicks", 3600, 200, 1000000);
            BATTLEFIELD_SIEGE_BONUS = military.comment("Extra troops a battlefield winner takes into the siege.")
                    .defineInRange("battlefieldSiegeBonus", 4, 0, 200);
            BATTLE_MIN_TROOPS = military.comment("Troops both sides need for a battle.")
                    .defineInRange("minTroops", 3, 1, 200);
            BATTLE_KEEP_GARRISON = military.comment("Troops each village keeps home during a battle.")
                    .defineInRange("keepGarrison", 2, 0, 200);
            BATTLE_COMMANDERS_JOINING = military.comment("Commanders each side brings.")
                    .defineInRange("commandersJoining", 1, 0, 16);
            BATTLE_DEPLOY_DISTANCE = military.comment("Blocks from the site each side deploys.")
                    .defineInRange("deployDistance", 24, 8, 256);
            BATTLE_SITE_MIN_LAND = military.comment("Share of dry land a battle site needs.")
                    .defineInRange("siteMinLand", 0.6D, 0.0D, 1.0D);
            BATTLE_ELITE_MIN = military.comment("Fewest elites on a battlefield.")
                    .defineInRange("eliteMin", 0, 0, 200);
            BATTLE_ELITE_MAX = military.comment("Most elites on a battlefield.")
                    .defineInRange("eliteMax", 4, 0, 200);
            SKIRMISH_ELITE_MIN = military.comment("Fewest elites in a skirmish.")
                    .defineInRange("skirmishEliteMin", 0, 0, 200);
            SKIRMISH_ELITE_MAX = military.comment("Most elites in a skirmish.")
                    .defineInRange("skirmishEliteMax", 2, 0, 200);
            BATTLE_COOLDOWN_TICKS = military.comment("Ticks before the same pair of villages can fight again.")
                    .defineInRange("cooldownTicks", 12000, 0, 10000000);
            BATTLE_SIEGE_AUTH_TICKS = military.comment("Ticks a won battle keeps the siege open.")
                    .defineInRange("siegeAuthTicks", 6000, 0, 10000000);
            BATTLE_SIEGE_BLOCK_TICKS = military.comment("Ticks a lost battle keeps the siege closed.")
                    .defineInRange("siegeBlockTicks", 12000, 0, 10000000);
            BATTLE_ANNOUNCE_RADIUS = military.comment("Blocks within which players hear of a battle.")
                    .defineInRange("announceRadius", 256.0D, 0.0D, 10000.0D);
            BATTLE_JOIN_INVITE = military.comment("Invite nearby faction players to join a battle.")
                    .define("joinInvite", true);
            BATTLE_GLOW_BELOW = military.comment("Last fighters of a side glow once this few are left; 0 = off.")
                    .defineInRange("glowBelow", 3, 0, 200);
            BATTLE_GLOW_TICKS = military.comment("Ticks such fighters glow.")
                    .defineInRange("glowTicks", 200, 0, 72000);
            OFFLINE_BATTLE_LOADING_ENABLED = military.comment("Load unloaded villages to fight a battle there.")
                    .define("offlineBattleLoadingEnabled", true);
            OFFLINE_BATTLE_LOAD_TICKS = military.comment("Ticks an unloaded village is kept loaded for a battle.")
                    .defineInRange("offlineBattleLoadTicks", 6000, 0, 1000000);
            OFFLINE_BATTLE_WARMUP_TICKS = military.comment("Ticks of warm-up after loading before the fight opens.")
                    .defineInRange("offlineBattleWarmupTicks", 200, 0, 72000);
            OFFLINE_BATTLE_READY_TIMEOUT_TICKS = military.comment("Ticks to wait for both villages to load.")
                    .defineInRange("offlineBattleReadyTimeoutTicks", 1200, 0, 1000000);
            military.pop();

            military.comment("Sieges.").push("siege");
            SIEGE_ELITE_MIN = military.comment("Fewest elites in a siege party.")
                    .defineInRange("eliteMin", 0, 0, 200);
            SIEGE_ELITE_MAX = military.comment("Most elites in a siege party.")
                    .defineInRange("eliteMax", 4, 0, 200);
            SIEGE_STUCK_DEFENDER_RESCUE = military.comment("Move defenders stuck during a siege back into the fight.")
                    .define("stuckDefenderRescue", true);
            SIEGE_STUCK_DEFENDER_TIMEOUT = military.comment("Ticks a defender may be stuck.")
                    .defineInRange("stuckDefenderTimeout", 400, 20, 72000);
            SIEGE_STUCK_ATTACKER_RESCUE = military.comment("Move attackers stuck during a siege back into the fight.")
                    .define("stuckAttackerRescue", true);
            SIEGE_STUCK_ATTACKER_TIMEOUT = military.comment("Ticks an attacker may be stuck.")
                    .defineInRange("stuckAttackerTimeout", 600, 20, 72000);
            SIEGE_HIGHLIGHT_LAST_DEFENDERS = military.comment("The last defenders of a siege glow.")
                    .define("highlightLastDefenders", true);
            SIEGE_HIGHLIGHT_BELOW = military.comment("Defenders left when they start to glow.")
                    .defineInRange("highlightBelow", 3, 0, 200);
            SIEGE_RECALL_STRAGGLERS = military.comment("Call far-off defenders back to the fight.")
                    .define("recallStragglers", true);
            SIEGE_RECALL_STRAGGLERS_BELOW = military.comment("Defenders left when stragglers are called back.")
                    .defineInRange("recallStragglersBelow", 5, 0, 200);
            SIEGE_RECALL_STRAGGLER_DISTANCE = military.comment("Blocks from the centre beyond which a defender is a straggler.")
                    .defineInRange("recallStragglerDistance", 48.0D, 8.0D, 1024.0D);
            military.pop();

            military.comment("Elite recruits.").push("elites");
            ELITE_ENABLED = military.comment("Some recruits spawn as elites.")
                    .define("eliteEnabled", true);
            ELITE_SPAWN_CHANCE = military.comment("Chance that a recruit spawns as an elite.")
                    .defineInRange("eliteSpawnChance", 0.05D, 0.0D, 1.0D);
            ELITE_HEALTH_MULT = military.comment("Health multiplier of an elite.")
                    .defineInRange("eliteHealthMult", 1.5D, 1.0D, 10.0D);
            ELITE_DAMAGE_MULT = military.comment("Damage multiplier of an elite.")
                    .defineInRange("eliteDamageMult", 1.3D, 1.0D, 10.0D);
            ELITE_ATTACK_SPEED_MULT = military.comment("Attack speed multiplier of an elite.")
                    .defineInRange("eliteAttackSpeedMult", 1.2D, 1.0D, 10.0D);
            ELITE_SPEED_MULT = military.comment("Movement speed multiplier of an elite.")
                    .defineInRange("eliteSpeedMult", 1.1D, 1.0D, 10.0D);
            ELITE_ARMOR_BONUS = military.comment("Armour points an elite gains.")
                    .defineInRange("eliteArmorBonus", 4.0D, 0.0D, 30.0D);
            ELITE_ARMOR_TOUGHNESS_BONUS = military.comment("Armour toughness an elite gains.")
                    .defineInRange("eliteArmorToughnessBonus", 2.0D, 0.0D, 20.0D);
            ELITE_KNOCKBACK_RESIST = military.comment("Knockback resistance an elite gains.")
                    .defineInRange("eliteKnockbackResist", 0.5D, 0.0D, 1.0D);
            ELITE_GIVE_EQUIPMENT = military.comment("Elites get better equipment.")
                    .define("eliteGiveEquipment", true);
            ELITE_ABILITIES_ENABLED = military.comment("Elites get their hidden abilities.")
                    .define("eliteAbilitiesEnabled", true);
            military.pop();

            military.comment("Combat behaviour of recruits and workers.").push("combat");
            RANGED_KEEP_DISTANCE_ENABLED = military.comment("Ranged recruits keep their distance from the target.")
                    .define("rangedKeepDistanceEnabled", true);
            RANGED_KEEP_DISTANCE = military.comment("Blocks ranged recruits keep from the target.")
                    .defineInRange("rangedKeepDistance", 10.0D, 2.0D, 64.0D);
            RANGED_LOS_GIVEUP_TICKS = military.comment("Ticks without line of sight before a shooter gives up the target.")
                    .defineInRange("rangedLosGiveupTicks", 100, 0, 72000);
            RANGED_SUPPRESSION_TICKS = military.comment("Ticks a squad keeps firing at the last seen spot.")
                    .defineInRange("rangedSuppressionTicks", 60, 0, 72000);
            RANGED_SUPPRESSION_TICKS_AUTOMATIC = military.comment("The same for automatic-weapon squads.")
                    .defineInRange("rangedSuppressionTicksAutomatic", 100, 0, 72000);
            STRENGTH_MELEE_SCALE = military.comment("Weight of melee recruits when sizing up strength.")
                    .defineInRange("strengthMeleeScale", 1.0D, 0.0D, 100.0D);
            STRENGTH_FIREARM_BONUS = military.comment("Strength a firearm counts as.")
                    .defineInRange("strengthFirearmBonus", 1.5D, 0.0D, 100.0D);
            WORKER_DAMAGE_REDUCTION_ENABLED = military.comment("Workers take less damage.")
                    .define("workerDamageReductionEnabled", true);
            WORKER_DAMAGE_MULT = military.comment("Damage multiplier for workers.")
                    .defineInRange("workerDamageMult", 0.5D, 0.0D, 1.0D);
            WORKER_EVACUATE_ENABLED = military.comment("Workers flee to the village centre during a fight.")
                    .define("workerEvacuateEnabled", true);
            WORKER_EVACUATE_SPEED = military.comment("Speed of fleeing workers.")
                    .defineInRange("workerEvacuateSpeed", 1.2D, 0.1D, 4.0D);
            WORKER_ALERT_ENABLED = military.comment("A hurt worker calls the garrison.")
                    .define("workerAlertEnabled", true);
            WORKER_ALERT_RADIUS = military.comment("Blocks within which the alert reaches recruits.")
                    .defineInRange("workerAlertRadius", 32.0D, 1.0D, 256.0D);
            STUCK_BELOW_SURFACE = military.comment("Blocks below the follower at which a leader counts as stuck in a hole.")
                    .defineInRange("stuckBelowSurface", 4, 1, 64);
            STUCK_WATER_COMBAT_GRACE_TICKS = military.comment("Ticks after combat before a recruit is freed from water.")
                    .defineInRange("stuckWaterCombatGraceTicks", 100, 0, 72000);
            military.pop();

            military.comment("Squads and the rally command.").push("squads");
            RALLY_ENABLED = military.comment("The rally command is on.")
                    .define("rallyEnabled", true);
            RALLY_SEARCH_RADIUS = military.comment("Blocks searched for recruits to rally (at least 16).")
                    .defineInRange("rallySearchRadius", 64, 16, 512);
            RALLY_DAMAGE_WINDOW_TICKS = military.comment("Ticks after being hurt during which a recruit is not rallied.")
                    .defineInRange("rallyDamageWindowTicks", 200, 0, 72000);
            RALLY_RECRUITS_PER_BATCH = military.comment("Recruits rallied per batch.")
                    .defineInRange("rallyRecruitsPerBatch", 4, 1, 100);
            RALLY_BATCH_INTERVAL_TICKS = military.comment("Ticks between rally batches.")
                    .defineInRange("rallyBatchIntervalTicks", 10, 1, 1200);
            RALLY_COOLDOWN_TICKS = military.comment("Ticks before a player can rally again.")
                    .defineInRange("rallyCooldownTicks", 600, 0, 72000);
            military.pop();

            military.comment("Wall climbing.").push("climb");
            CLIMB_ENABLED = military.comment("Recruits climb walls with ladders.")
                    .define("enabled", true);
            CLIMB_DEBUG = military.comment("Log climbing decisions.")
                    .define("debug", false);
            CLIMB_MAX_HEIGHT = military.comment("Highest wall climbed.")
                    .defineInRange("maxHeight", 12, 1, 64);
            CLIMB_MAX_ABOVE_LEADER = military.comment("Blocks above their leader that followers stop climbing.")
                    .defineInRange("maxAboveLeader", 6, 0, 64);
            CLIMB_STUCK_TICKS = military.comment("Ticks stuck before a recruit starts climbing.")
                    .defineInRange("stuckTicks", 40, 1, 1200);
            CLIMB_TALL_WALL_THRESHOLD = military.comment("Walls higher than this are walked around when a path exists.")
                    .defineInRange("tallWallThreshold", 4, 1, 64);
            CLIMB_PREFER_WALK_TALL = military.comment("Walk around tall walls rather than climb them.")
                    .define("preferWalkTall", true);
            CLIMB_WALK_AROUND_FENCES = military.comment("Walk around fences that cannot be climbed.")
                    .define("walkAroundFences", true);
            CLIMB_WALKAROUND_COOLDOWN = military.comment("Ticks a walk-around lasts before climbing is tried again.")
                    .defineInRange("walkaroundCooldown", 100, 0, 1200);
            CLIMB_UP_SPEED = military.comment("Blocks per tick climbed up.")
                    .defineInRange("upSpeed", 0.2D, 0.01D, 1.0D);
            CLIMB_DOWN_SPEED = military.comment("Blocks per tick climbed down.")
                    .defineInRange("downSpeed", 0.2D, 0.01D, 1.0D);
            CLIMB_DESCEND_ENABLED = military.comment("Recruits climb down deep drops.")
                    .define("descendEnabled", true);
            CLIMB_DESCEND_MIN_DROP = military.comment("Lowest drop climbed down.")
                    .defineInRange("descendMinDrop", 4, 1, 64);
            CLIMB_DIG_THROUGH = military.comment("Recruits dig up through a ceiling.")
                    .define("digThrough", true);
            CLIMB_DIG_SPEED = military.comment("Blocks per tick risen when digging up.")
                    .defineInRange("digSpeed", 0.1D, 0.01D, 1.0D);
            CLIMB_DIG_PARTICLES = military.comment("Show particles while digging.")
                    .define("digParticles", true);
            CLIMB_LADDER_TRAIL = military.comment("Leave temporary ladders behind.")
                    .define("ladderTrail", true);
            CLIMB_LADDER_LIFETIME = military.comment("Seconds a left ladder stays.")
                    .defineInRange("ladderLifetime", 60, 1, 3600);
            CLIMB_NO_SUFFOCATION = military.comment("Climbing recruits do not suffocate in walls.")
                    .define("noSuffocation", true);
            CLIMB_FALL_IMMUNITY_SECONDS = military.comment("Seconds after climbing without fall damage; 0 = off.")
                    .defineInRange("fallImmunitySeconds", 5, 0, 60);
            military.pop();

            military.comment("Supply convoys.").push("convoy");
            CONVOY_ENABLED = military.comment("Villages send supply convoys.")
                    .define("enabled", true);
            CONVOY_MAX_ACTIVE = military.comment("Most convoys on the road at once.")
                    .defineInRange("maxActive", 4, 0, 100);
            CONVOY_BASE_UNITS = military.comment("Units a convoy carries.")
                    .defineInRange("baseUnits", 16, 1, 10000);
            CONVOY_UNITS_PER_WEALTH_STEP = military.comment("Extra units per wealth step of the faction.")
                    .defineInRange("unitsPerWealthStep", 8, 0, 10000);
            CONVOY_MAX_UNITS = military.comment("Most units a convoy carries.")
                    .defineInRange("maxUnits", 128, 1, 100000);
            CONVOY_KEEP_AT_HOME = military.comment("Units of each good kept at home.")
                    .defineInRange("keepAtHome", 32, 0, 100000);
            CONVOY_MIN_DISTANCE = military.comment("Shortest route for a convoy.")
                    .defineInRange("minDistance", 64.0D, 0.0D, 10000.0D);
            CONVOY_BLOCKS_PER_SECOND = military.comment("Speed of a convoy on paper.")
                    .defineInRange("blocksPerSecond", 2.0D, 0.1D, 100.0D);
            CONVOY_GRACE_TICKS = military.comment("Ticks past its expected arrival a convoy may take.")
                    .defineInRange("graceTicks", 2400, 0, 1000000);
            CONVOY_MAX_AGE_TICKS = military.comment("Ticks before a convoy is given up; 0 = never.")
                    .defineInRange("maxAgeTicks", 48000, 0, 10000000);
            CONVOY_COOLDOWN_TICKS = military.comment("Ticks between convoys of one village.")
                    .defineInRange("cooldownTicks", 6000, 0, 10000000);
            CONVOY_ANNOUNCE_RADIUS = military.comment("Blocks within which players hear of a convoy.")
                    .defineInRange("announceRadius", 128.0D, 0.0D, 10000.0D);
            CONVOY_GUARD_RESCUE_DISTANCE = military.comment("Blocks from the cargo a guard is brought back.")
                    .defineInRange("guardRescueDistance", 32.0D, 4.0D, 512.0D);
            CONVOY_ALLY_SUPPORT = military.comment("Convoys may supply allied villages.")
                    .define("allySupport", true);
            CONVOY_ALLY_RANGE = military.comment("Blocks within which an ally can be supplied.")
                    .defineInRange("allyRange", 512.0D, 0.0D, 10000.0D);
            CONVOY_ALLY_ONLY_AT_WAR = military.comment("Allies are supplied only while at war.")
                    .define("allyOnlyAtWar", true);
            CONVOY_RAIDS_ENABLED = military.comment("Convoys can be raided.")
                    .define("raidsEnabled", true);
            CONVOY_RAID_INTERVAL_TICKS = military.comment("Ticks between raid rolls.")
                    .defineInRange("raidIntervalTicks", 1200, 20, 1000000);
            CONVOY_RAID_CHANCE = military.comment("Chance an enemy nearby raids a convoy.")
                    .defineInRange("raidChance", 0.15D, 0.0D, 1.0D);
            CONVOY_BANDIT_CHANCE = military.comment("Chance bandits raid a convoy.")
                    .defineInRange("banditChance", 0.05D, 0.0D, 1.0D);
            CONVOY_RAID_RANGE = military.comment("Blocks within which an enemy village can raid.")
                    .defineInRange("raidRange", 256.0D, 0.0D, 10000.0D);
            CONVOY_RAID_PARTY_SIZE = military.comment("Raiders in a party.")
                    .defineInRange("raidPartySize", 4, 1, 32);
            CONVOY_RAID_SPAWN_DISTANCE = military.comment("Blocks from the convoy raiders appear.")
                    .defineInRange("raidSpawnDistance", 24.0D, 4.0D, 128.0D);
            CONVOY_RAIDER_FIREARM_CHANCE = military.comment("Chance a raider carries a firearm.")
                    .defineInRange("raiderFirearmChance", 0.25D, 0.0D, 1.0D);
            CONVOY_RAIDER_LIFETIME_TICKS = military.comment("Ticks before left-over raiders vanish.")
                    .defineInRange("raiderLifetimeTicks", 6000, 200, 1000000);
            CONVOY_ESCORT_ARRIVAL_RADIUS = military.comment("Blocks from the destination an escort must be on arrival.")
                    .defineInRange("escortArrivalRadius", 32.0D, 1.0D, 256.0D);
            CONVOY_ESCORT_REP = military.comment("Reputation for escorting a convoy home.")
                    .defineInRange("escortRep", 5, 0, 1000);
            CONVOY_ESCORT_KILL_BONUS = military.comment("Extra emeralds per raider the escort kills.")
                    .defineInRange("escortKillBonus", 1, 0, 1000);
            military.pop();

            // ---- politics.toml ----

            politics.comment("Contracts, bounties and the reputation shop.").push("contracts");
            CONTRACTS_ENABLED = politics.comment("Villages post contracts for players.")
                    .define("contractsEnabled", true);
            CONTRACT_BOARD_SIZE = politics.comment("Contracts on a village's board.")
                    .defineInRange("contractBoardSize", 5, 1, 20);
            CONTRACT_BOARD_REFRESH_TICKS = politics.comment("Ticks between board refreshes.")
                    .defineInRange("contractBoardRefreshTicks", 24000, 200, 10000000);
            CONTRACT_OFFER_LIFETIME_TICKS = politics.comment("Ticks an offer stays on the board.")
                    .defineInRange("contractOfferLifetimeTicks", 48000, 200, 10000000);
            CONTRACT_DURATION_TICKS = politics.comment("Ticks a player has to finish a contract.")
                    .defineInRange("contractDurationTicks", 48000, 200, 10000000);
            CONTRACT_MAX_ACTIVE = politics.comment("Contracts a player may hold at once.")
                    .defineInRange("contractMaxActive", 3, 1, 20);
            CONTRACT_ABANDON_REP_PENALTY = politics.comment("Reputation lost when abandoning a contract.")
                    .defineInRange("contractAbandonRepPenalty", 5, 0, 1000);
            CONTRACT_EMERALD_SCALE = politics.comment("Multiplier on contract emerald rewards.")
                    .defineInRange("contractEmeraldScale", 1.0D, 0.0D, 100.0D);
            CONTRACT_REP_SCALE = politics.comment("Multiplier on contract reputation rewards.")
                    .defineInRange("contractRepScale", 1.0D, 0.0D, 100.0D);
            CONTRACT_HINT_COOLDOWN_TICKS = politics.comment("Ticks between contract hints to one player.")
                    .defineInRange("contractHintCooldownTicks", 12000, 0, 10000000);
            CONTRACT_MOB_RADIUS = politics.comment("Blocks around a village where mobs raise pressure.")
                    .defineInRange("contractMobRadius", 64, 8, 256);
            CONTRACT_MOB_PRESSURE_CAP = politics.comment("Highest mob pressure.")
                    .defineInRange("contractMobPressureCap", 100, 1, 10000);
            CONTRACT_MOB_PRESSURE_DECAY = politics.comment("Pressure lost per quiet check.")
                    .defineInRange("contractMobPressureDecay", 1, 0, 1000);
            CONTRACT_PRESSURE_PER_CASUALTY = politics.comment("Pressure each villager killed by mobs adds.")
                    .defineInRange("contractPressurePerCasualty", 10, 0, 1000);
            CONTRACT_MOB_PRESSURE_FOR_CULL = politics.comment("Pressure at which cull contracts are posted.")
                    .defineInRange("contractMobPressureForCull", 20, 0, 10000);
            CONTRACT_MOB_PRESSURE_FOR_WATCH = politics.comment("Pressure at which night watch contracts are posted.")
                    .defineInRange("contractMobPressureForWatch", 40, 0, 10000);
            CONTRACT_NIGHT_WATCH_TICKS = politics.comment("Ticks a night watch lasts.")
                    .defineInRange("contractNightWatchTicks", 6000, 20, 100000);
            CONTRACT_WATCH_RADIUS = politics.comment("Blocks from the centre a night watch must stay.")
                    .defineInRange("contractWatchRadius", 48.0D, 8.0D, 256.0D);
            CONTRACT_SIEGE_RADIUS = politics.comment("Blocks from the centre where siege help counts.")
                    .defineInRange("contractSiegeRadius", 96.0D, 8.0D, 1024.0D);
            CONTRACT_SHORTAGE_BUILD_FRACTION = politics.comment("Stock share below which a building material is short.")
                    .defineInRange("contractShortageBuildFraction", 0.25D, 0.0D, 1.0D);
            CONTRACT_SHORTAGE_WEAPON_UNITS = politics.comment("Weapon stock below which weapons are short.")
                    .defineInRange("contractShortageWeaponUnits", 16, 0, 100000);
            BOUNTY_ENABLED = politics.comment("Villages post bounties on players they hate.")
                    .define("bountyEnabled", true);
            BOUNTY_BELOW = politics.comment("Reputation at or below which a bounty is posted.")
                    .defineInRange("bountyBelow", -50, -1000, 1000);
            BOUNTY_REWARD_EMERALDS = politics.comment("Emeralds a bounty pays.")
                    .defineInRange("bountyRewardEmeralds", 20, 0, 10000);
            BOUNTY_REWARD_REP = politics.comment("Reputation a bounty gives.")
                    .defineInRange("bountyRewardRep", 20, 0, 1000);
            BOUNTY_LIFETIME_TICKS = politics.comment("Ticks a bounty stays open.")
                    .defineInRange("bountyLifetimeTicks", 72000, 200, 10000000);
            BOUNTY_HUNTING_PARTY = politics.comment("Villages send hunting parties after players with a bounty.")
                    .define("bountyHuntingParty", true);
            BOUNTY_SPOT_RADIUS = politics.comment("Blocks from a village within which a wanted player is spotted.")
                    .defineInRange("bountySpotRadius", 96, 8, 1024);
            BOUNTY_PARTY_SIZE = politics.comment("Hunters in a party.")
                    .defineInRange("bountyPartySize", 4, 1, 32);
            BOUNTY_PARTY_DISTANCE = politics.comment("Blocks from the player a party appears.")
                    .defineInRange("bountyPartyDistance", 24, 4, 128);
            BOUNTY_PARTY_COOLDOWN_TICKS = politics.comment("Ticks between hunting parties after the same player.")
                    .defineInRange("bountyPartyCooldownTicks", 12000, 0, 10000000);
            REP_SHOP_ENABLED = politics.comment("Villages sell special goods for reputation.")
                    .define("repShopEnabled", true);
            REP_SHOP_FIREARMS = politics.comment("The reputation shop sells firearms.")
                    .define("repShopFirearms", true);
            REP_SHOP_PRICE_SCALE = politics.comment("Multiplier on reputation shop prices.")
                    .defineInRange("repShopPriceScale", 1.0D, 0.0D, 100.0D);
            NOBLE_FALLBACK_ENABLED = politics.comment("Spawn a noble in a village that has none for too long.")
                    .define("nobleFallbackEnabled", true);
            NOBLE_FALLBACK_DELAY_TICKS = politics.comment("Ticks without a noble before one is spawned.")
                    .defineInRange("nobleFallbackDelayTicks", 24000, 0, 10000000);
            politics.pop();

            politics.comment("Player reputation with village factions.").push("reputation");
            REPUTATION_MIN = politics.comment("Lowest reputation.")
                    .defineInRange("reputationMin", -100, -100000, 0);
            REPUTATION_MAX = politics.comment("Highest reputation.")
                    .defineInRange("reputationMax", 100, 0, 100000);
            REPUTATION_HOSTILITY_ENABLED = politics.comment("Villages act on bad reputation.")
                    .define("reputationHostilityEnabled", true);
            REPUTATION_HOSTILE_BELOW = politics.comment("Reputation at or below which a village is hostile.")
                    .defineInRange("reputationHostileBelow", -30, -100000, 100000);
            REPUTATION_JOIN_DENIED_BELOW = politics.comment("Reputation at or below which a player may not join.")
                    .defineInRange("reputationJoinDeniedBelow", -10, -100000, 100000);
            REPUTATION_LOSS_VILLAGER = politics.comment("Reputation lost for killing a villager.")
                    .defineInRange("reputationLossVillager", 10, 0, 1000);
            REPUTATION_LOSS_SOLDIER = politics.comment("Reputation lost for killing a soldier.")
                    .defineInRange("reputationLossSoldier", 5, 0, 1000);
            REPUTATION_LOSS_ASSASSINATION = politics.comment("Reputation lost for killing an officer.")
                    .defineInRange("reputationLossAssassination", 25, 0, 1000);
            PLAYER_FACTION_REPUTATION = politics.comment("Player factions keep reputation too.")
                    .define("playerFactionReputation", false);
            AI_MEMBER_TRUST_ENABLED = politics.comment("AI villages trust reputable members with their blocks.")
                    .define("aiMemberTrustEnabled", true);
            AI_MEMBER_TRUST_MIN_REPUTATION = politics.comment("Reputation a member needs to be trusted; 0 = never.")
                    .defineInRange("aiMemberTrustMinReputation", 50, 0, 100000);
            politics.pop();

            politics.comment("Founding and growth of villages.").push("expansion");
            NATURAL_VILLAGES_ENABLED = politics.comment("Worldgen places village towers.")
                    .define("naturalVillagesEnabled", true);
            ALLOW_VILLAGES_OVER_WATER = politics.comment("Villages may be founded over water (never ocean).")
                    .define("allowVillagesOverWater", false);
            VILLAGE_BIOME_BLACKLIST = politics.comment("Biomes where no village is founded: substrings, namespace:path or namespace:*.")
                    .defineList("villageBiomeBlacklist", List.of("ocean", "river", "beach", "minecraft:the_void"), o -> o instanceof String);
            TOWER_SET_INTO_GROUND = politics.comment("Sink the village tower one block into the ground.")
                    .define("towerSetIntoGround", true);
            FOUNDING_NUDGE_ENABLED = politics.comment("Nudge a new village off bad ground before it is founded.")
                    .define("foundingNudgeEnabled", true);
            NOBLE_SOURCE_RESTRICT = politics.comment("Only some villagers may become nobles.")
                    .define("nobleSourceRestrict", true);
            NOBLE_FROM_NITWITS = politics.comment("Nitwits may become nobles.")
                    .define("nobleFromNitwits", true);
            NOBLE_FROM_UNTRADED = politics.comment("Villagers that never traded may become nobles.")
                    .define("nobleFromUntraded", true);
            politics.pop();

            politics.comment("Diplomacy, war reactions and banners.").push("diplomacy");
            REBELLION_EVAL_INTERVAL = politics.comment("Ticks between rebellion checks.")
                    .defineInRange("rebellionEvalInterval", 6000, 20, 1000000);
            WAR_REACTION_ENABLED = politics.comment("Factions react to won and lost wars.")
                    .define("warReactionEnabled", true);
            WAR_REACTION_TICKS = politics.comment("Ticks a war reaction lasts.")
                    .defineInRange("warReactionTicks", 24000, 0, 10000000);
            WAR_REACTION_ANNOUNCE = politics.comment("Announce a faction's war reaction.")
                    .define("warReactionAnnounce", true);
            WAR_REACTION_RESEARCH_BONUS = politics.comment("Research bonus of a beaten faction.")
                    .defineInRange("warReactionResearchBonus", 0.5D, 0.0D, 10.0D);
            WAR_REACTION_WIN_COOLDOWN_SCALE = politics.comment("Attack cooldown multiplier after a win.")
                    .defineInRange("warReactionWinCooldownScale", 0.5D, 0.05D, 1.0D);
            WAR_REACTION_REINFORCE = politics.comment("A beaten faction moves recruits to threatened villages.")
                    .define("warReactionReinforce", true);
            WAR_REACTION_REINFORCE_PER_VILLAGE = politics.comment("Recruits sent to each threatened village.")
                    .defineInRange("warReactionReinforcePerVillage", 2, 0, 100);
            WAR_REACTION_REINFORCE_MAX = politics.comment("Most recruits moved in total.")
                    .defineInRange("warReactionReinforceMax", 8, 0, 1000);
            WAR_REACTION_REINFORCE_RADIUS = politics.comment("Blocks within which recruits are moved.")
                    .defineInRange("warReactionReinforceRadius", 512.0D, 0.0D, 10000.0D);
            PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER = politics.comment("Hand a player faction left without owner to the village.")
                    .define("playerFactionOrphanToFakeOwner", true);
            CENTER_BANNERS_FOLLOW_FACTION = politics.comment("Banners at a village centre take its faction's colours.")
                    .define("centerBannersFollowFaction", true);
            LEADER_BANNER_ENABLED = politics.comment("Faction leaders carry a banner.")
                    .define("leaderBannerEnabled", true);
            politics.pop();

            politics.comment("Protection of claimed villages.").push("claims");
            LEADER_ONLY_BLOCK_BREAKING = politics.comment("Only the leader may break blocks in a faction's village.")
                    .define("leaderOnlyBlockBreaking", true);
            LEADER_ONLY_BLOCK_PLACING = politics.comment("Only the leader may place blocks in a faction's village.")
                    .define("leaderOnlyBlockPlacing", true);
            ENDERMAN_BLOCK_PICKUP_PROTECT = politics.comment("Endermen do not take blocks from villages.")
                    .define("endermanBlockPickupProtect", true);
            VILLAGE_BLOCKS_EXPLOSION_IMMUNE = politics.comment("Village blocks are immune to explosions.")
                    .define("villageBlocksExplosionImmune", true);
            PHANTOM_CENTER_HEAL = politics.comment("Repair village centres left without a claim.")
                    .define("phantomCenterHeal", true);
            politics.pop();

            politics.comment("Scouting and intel.").push("intel");
            INTEL_ENABLED = politics.comment("Factions only know what their scouts saw.")
                    .define("enabled", true);
            INTEL_EXPIRY_TICKS = politics.comment("Ticks before intel grows stale; 0 = never.")
                    .defineInRange("expiryTicks", 72000, 0, 10000000);
            INTEL_RETRY_COOLDOWN_TICKS = politics.comment("Ticks before a failed mission is tried again.")
                    .defineInRange("retryCooldownTicks", 6000, 0, 10000000);
            INTEL_MAX_MISSIONS_PER_FACTION = politics.comment("Scouting missions a faction runs at once.")
                    .defineInRange("maxMissionsPerFaction", 2, 0, 32);
            INTEL_PLAYER_FACTIONS_SCOUT = politics.comment("Player factions send scouts on their own.")
                    .define("playerFactionsScout", false);
            INTEL_SCOUT_MAX_RANGE = politics.comment("Blocks within which villages are scouted.")
                    .defineInRange("scoutMaxRange", 1024.0D, 0.0D, 100000.0D);
            INTEL_SCOUT_SPEED = politics.comment("Speed multiplier of scouts.")
                    .defineInRange("scoutSpeed", 1.0D, 0.1D, 1.0D);
            INTEL_SPAWN_DISTANCE = politics.comment("Blocks from the target a scout party appears.")
                    .defineInRange("spawnDistance", 48.0D, 8.0D, 512.0D);
            INTEL_TRAVEL_BLOCKS_PER_SECOND = politics.comment("Speed of a scout party on paper.")
                    .defineInRange("travelBlocksPerSecond", 4.0D, 0.1D, 100.0D);
            INTEL_ARRIVE_RADIUS = politics.comment("Blocks from the target a scout counts as arrived.")
                    .defineInRange("arriveRadius", 16.0D, 1.0D, 256.0D);
            INTEL_MISSION_TIMEOUT_TICKS = politics.comment("Ticks before a mission is given up.")
                    .defineInRange("missionTimeoutTicks", 12000, 200, 10000000);
            INTEL_DESPAWN_PARTY = politics.comment("Remove the scouts when the mission ends.")
                    .define("despawnParty", true);
            INTEL_DETECTION_RADIUS = politics.comment("Blocks within which a village notices scouts.")
                    .defineInRange("detectionRadius", 32.0D, 1.0D, 256.0D);
            INTEL_CONTRACTOR_DETECTION = politics.comment("Villages notice players working for their enemies.")
                    .define("contractorDetection", true);
            politics.pop();

            politics.comment("The fog over the map.").push("fog");
            FOG_ENABLED = politics.comment("Villages on the map stay hidden until discovered.")
                    .define("enabled", true);
            FOG_DISCOVERY_RADIUS = politics.comment("Blocks within which a player discovers a village.")
                    .defineInRange("discoveryRadius", 128.0D, 1.0D, 1024.0D);
            FOG_FRESH_TICKS = politics.comment("Ticks a sighting stays fresh.")
                    .defineInRange("freshTicks", 24000, 0, 10000000);
            FOG_ALLIES_VISIBLE = politics.comment("Allied villages are always shown.")
                    .define("alliesVisible", true);
            FOG_SELL_INTEL_ENABLED = politics.comment("Villages sell map intel.")
                    .define("sellIntelEnabled", true);
            FOG_SELL_INTEL_COST = politics.comment("Emeralds the intel costs.")
                    .defineInRange("sellIntelCost", 8, 0, 1000);
            FOG_SELL_INTEL_MIN_TIER = politics.comment("Contract tier a player needs to buy intel.")
                    .defineInRange("sellIntelMinTier", 1, 0, 10);
            politics.pop();

            // ---- building.toml ----

            building.comment("Repairs and doorways.").push("repair");
            REPAIR_BUILDER_ENABLED = building.comment("A second builder repairs holes in the village.")
                    .define("repairBuilderEnabled", false);
            BUILDER_RESPAWN_TICKS = building.comment("Ticks before a dead builder or factory hand is replaced.")
                    .defineInRange("builderRespawnTicks", 6000, 0, 10000000);
            DOOR_CLEAR_ENABLED = building.comment("Clear blocks in front of village doors.")
                    .define("doorClearEnabled", true);
            DOOR_CLEAR_COLUMNS_PER_PASS = building.comment("Door columns cleared per pass.")
                    .defineInRange("doorClearColumnsPerPass", 4, 1, 64);
            DOOR_CLEAR_DEPTH = building.comment("Blocks cleared in front of a door.")
                    .defineInRange("doorClearDepth", 2, 1, 8);
            building.pop();

            building.comment("Building costs, mines and storage.").push("building");
            BLOCK_BASE_COST = building.comment("Money per block of a building.")
                    .defineInRange("blockBaseCost", 0.1D, 0.0D, 100.0D);
            MINE_SHAFT_DEPTH = building.comment("Depth of the mine shaft.")
                    .defineInRange("mineShaftDepth", 24, 4, 256);
            MINE_BRANCH_LENGTH = building.comment("Length of each mine branch.")
                    .defineInRange("mineBranchLength", 16, 2, 128);
            STORAGE_AUTO_CLAIM_CHESTS = building.comment("Chests near a village centre join the village stock.")
                    .define("storageAutoClaimChests", true);
            STORAGE_BLOCKS_EXTRA = building.comment("Extra block ids (or patterns) that count as village storage.")
                    .defineList("storageBlocksExtra", List.of(), o -> o instanceof String);
            STORAGE_DENIED_CONTAINERS = building.comment("Block id patterns never used as village storage.")
                    .defineList("storageDeniedContainers", List.of(), o -> o instanceof String);
            building.pop();
        }
    }
}
