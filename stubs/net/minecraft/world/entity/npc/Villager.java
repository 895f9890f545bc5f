// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.Villager (SRG names kept): keeps its villager data (type, profession, level) and trading experience.
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {

    private VillagerData villagerData = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);
    /**
     * Never raised here; the game adds experience per trade.
     */
    private int villagerXp;

    /** Builds a plains villager without a profession. */
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** getVillagerData. */
    public VillagerData m_7141_() { return villagerData; }

    /** setVillagerData. */
    public void m_34375_(VillagerData data) { this.villagerData = data; }

    /** getVillagerXp. */
    public int m_7809_() { return villagerXp; }

    /** refreshBrain: rebuilds the behaviours; memories stay, and this stand-in has no behaviours. */
    public void m_35483_(ServerLevel level) {
    }
}
