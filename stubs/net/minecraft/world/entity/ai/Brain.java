// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.Brain (SRG names kept): keeps memories by type and the active activity.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

public class Brain<E extends LivingEntity> {

    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    @Nullable private Activity activeActivity;

    /** hasMemoryValue. */
    public boolean m_21874_(MemoryModuleType<?> type) { return memories.containsKey(type); }

    /** eraseMemory. */
    public <U> void m_21936_(MemoryModuleType<U> type) { memories.remove(type); }

    /** getMemory. */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) { return Optional.ofNullable((U) memories.get(type)); }

    /** getActiveNonCoreActivity: the active activity unless it is CORE. */
    public Optional<Activity> m_21968_() {
        return activeActivity == null || activeActivity == Activity.f_37978_ ? Optional.empty() : Optional.of(activeActivity);
    }
}
