// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource (SRG names kept): the damage kind, the causing entity and the direct entity.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {

    /** The vanilla damage-type tags by path, with the damage kinds the game's data puts in them. */
    private static final Map<String, Set<String>> TAGS = Map.of(
            "is_explosion", Set.of("explosion", "player_explosion", "bad_respawn_point", "fireworks"),
            "is_projectile", Set.of("arrow", "trident", "mob_projectile", "fireball", "unattributed_fireball",
                    "wither_skull", "thrown"),
            "is_fall", Set.of("fall", "stalagmite"),
            "is_fire", Set.of("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball"),
            "bypasses_armor", Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
                    "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic",
                    "out_of_world", "generic_kill", "sonic_boom", "outside_border"),
            "no_anger", Set.of("mob_attack_no_aggro"),
            "is_drowning", Set.of("drown"));

    private final ResourceKey<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;

    /** Builds a source of a damage kind, caused by {@code causing} through {@code direct}. */
    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        this.type = type;
        this.directEntity = direct;
        this.causingEntity = causing;
    }

    /** getEntity: who is responsible. */
    @Nullable
    public Entity m_7639_() { return causingEntity; }

    /** getDirectEntity: what hit (the arrow, or the attacker itself). */
    @Nullable
    public Entity m_7640_() { return directEntity; }

    /** is(ResourceKey): of that damage kind. */
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.equals(key); }

    /** is(TagKey): the damage kind is in the vanilla tag. */
    public boolean m_269533_(TagKey<DamageType> tag) {
        Set<String> kinds = TAGS.get(tag.f_203868_().m_135815_());
        return kinds != null && kinds.contains(type.m_135782_().m_135815_());
    }

}
