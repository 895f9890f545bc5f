// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.memory.MemoryModuleType (SRG names kept): the keys of brain memories the callers name.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

/**
 * Typed keys for brain memories, each holding only a name that toString prefixes with
 * "minecraft:"; unlike the game's class, these keys carry no codec and are not registered.
 */
public class MemoryModuleType<U> {

    /** BREED_TARGET. */
    public static final MemoryModuleType<Object> f_26328_ = new MemoryModuleType<>("breed_target");
    /** ANGRY_AT. */
    public static final MemoryModuleType<Object> f_26329_ = new MemoryModuleType<>("angry_at");
    /** HOME. */
    public static final MemoryModuleType<GlobalPos> f_26359_ = new MemoryModuleType<>("home");
    /** JOB_SITE. */
    public static final MemoryModuleType<GlobalPos> f_26360_ = new MemoryModuleType<>("job_site");
    /** POTENTIAL_JOB_SITE. */
    public static final MemoryModuleType<GlobalPos> f_26361_ = new MemoryModuleType<>("potential_job_site");
    /** MEETING_POINT. */
    public static final MemoryModuleType<GlobalPos> f_26362_ = new MemoryModuleType<>("meeting_point");
    /** WALK_TARGET. */
    public static final MemoryModuleType<Object> f_26370_ = new MemoryModuleType<>("walk_target");
    /** LOOK_TARGET. */
    public static final MemoryModuleType<Object> f_26371_ = new MemoryModuleType<>("look_target");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
