// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.LevelEntityGetter (SRG names kept): a level's entities.
package net.minecraft.world.level.entity;

import java.util.UUID;

/** Looks up a level's entities. */
public interface LevelEntityGetter<T> {
    /** get by id */
    T m_6597_(int id);

    /** get by UUID */
    T m_142694_(UUID id);

    /** getAll */
    Iterable<T> m_142273_();
}
