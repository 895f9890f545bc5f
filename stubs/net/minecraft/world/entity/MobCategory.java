// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobCategory (SRG names kept): the spawn categories and whether each is friendly.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER(false),
    CREATURE(true),
    AMBIENT(true),
    AXOLOTLS(true),
    UNDERGROUND_WATER_CREATURE(true),
    WATER_CREATURE(true),
    WATER_AMBIENT(true),
    MISC(true);

    private final boolean isFriendly;

    MobCategory(boolean isFriendly) {
        this.isFriendly = isFriendly;
    }

    /** isFriendly. */
    public boolean m_21609_() { return isFriendly; }
}
