package com.example.villagerecruits;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class CommandsJobTest {
    @Test
    void scratch() {
        Host.get();
        VillageFaction f = VillageFactionManager.getOrCreate("scratchR");
        f.center = new BlockPos(2200, 64, 2200);
        Host.type("/tp 2200 64 2200", "/vrtech show", "/vrtech grant all", "/vrtech show", "/vrtech reset",
            "/vrtech start agriculture", "/vrtech show", "/vrcommanders", "/vrbuilddiag", "/vrautosell",
            "/vrcontracts check", "/vrcontracts rep 50", "/vrcontracts standing", "/vrbattles force", "/vrbattles",
            "/vrdebug", "/vrbuildconsent on 2200 64 2200");
    }
}
