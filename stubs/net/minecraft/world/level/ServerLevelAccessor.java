// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ServerLevelAccessor (SRG names kept): a level accessor on the server side.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A server-side level accessor. */
public interface ServerLevelAccessor extends LevelAccessor {
    /** getLevel */
    ServerLevel m_6018_();
}
