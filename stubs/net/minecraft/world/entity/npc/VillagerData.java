// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerData (SRG names kept): an immutable type, profession and level.
package net.minecraft.world.entity.npc;

public class VillagerData {

    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    /** Builds villager data; the level is kept at least 1. */
    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    /** getProfession. */
    public VillagerProfession m_35571_() { return profession; }

    /** getLevel. */
    public int m_35576_() { return level; }

    /** setType: a copy with another type. */
    public VillagerData m_35567_(VillagerType type) { return new VillagerData(type, profession, level); }

    /** setProfession: a copy with another profession. */
    public VillagerData m_35565_(VillagerProfession profession) { return new VillagerData(type, profession, level); }

}
