// Stand-in for Recruits' com.talhanation.recruits.init.ModEntityTypes: the recruit entity types, registered as recruits:<name>.
package com.talhanation.recruits.init;

import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CaptainEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.ScoutEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Recruits' entity types. Kinds without their own class here (shieldman, horseman, messenger,
 * siege engineer; the nomad, a mounted archer) are built as the nearest kind that is, under their own id.
 */
public final class ModEntityTypes {
    private ModEntityTypes() {}

    /** recruits:recruit. */
    public static final Supplier<EntityType<RecruitEntity>> RECRUIT = register("recruit", RecruitEntity::new);
    /** recruits:recruit_shieldman. */
    public static final Supplier<EntityType<RecruitEntity>> RECRUIT_SHIELDMAN =
            register("recruit_shieldman", RecruitEntity::new);
    /** recruits:bowman. */
    public static final Supplier<EntityType<BowmanEntity>> BOWMAN = register("bowman", BowmanEntity::new);
    /** recruits:crossbowman. */
    public static final Supplier<EntityType<CrossBowmanEntity>> CROSSBOWMAN =
            register("crossbowman", CrossBowmanEntity::new);
    /** recruits:nomad. */
    public static final Supplier<EntityType<BowmanEntity>> NOMAD = register("nomad", BowmanEntity::new);
    /** recruits:horseman. */
    public static final Supplier<EntityType<RecruitEntity>> HORSEMAN = register("horseman", RecruitEntity::new);
    /** recruits:scout. */
    public static final Supplier<EntityType<ScoutEntity>> SCOUT = register("scout", ScoutEntity::new);
    /** recruits:messenger. */
    public static final Supplier<EntityType<RecruitEntity>> MESSENGER = register("messenger", RecruitEntity::new);
    /** recruits:patrol_leader. */
    public static final Supplier<EntityType<CommanderEntity>> PATROL_LEADER =
            register("patrol_leader", CommanderEntity::new);
    /** recruits:captain. */
    public static final Supplier<EntityType<CaptainEntity>> CAPTAIN = register("captain", CaptainEntity::new);
    /** recruits:villager_noble. */
    public static final Supplier<EntityType<VillagerNobleEntity>> VILLAGER_NOBLE =
            register("villager_noble", VillagerNobleEntity::new);
    /** recruits:siege_engineer. */
    public static final Supplier<EntityType<RecruitEntity>> SIEGE_ENGINEER =
            register("siege_engineer", RecruitEntity::new);

    /** Builds a humanoid-sized creature type and registers it under recruits:name. */
    private static <T extends Entity> Supplier<EntityType<T>> register(String name,
                                                                      EntityType.EntityFactory<T> factory) {
        EntityType<T> type = EntityType.Builder.m_20704_(factory, MobCategory.CREATURE)
                .m_20699_(0.6F, 1.95F).m_20712_(name);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("recruits", name), type);
        return () -> type;
    }
}
