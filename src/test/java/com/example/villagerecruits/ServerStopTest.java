package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.battles.BattleData;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The server's stop clears the mod's in-memory state. It empties what every other test built,
 * so it runs last (junit-platform.properties orders the classes).
 */
@Order(Integer.MAX_VALUE)
class ServerStopTest {

    @Test
    void stoppedServerForgetsTheWorldsBattles() {
        BlockPos center = new BlockPos(9000, 63, 9000);
        // The centre at 9000 lies far outside the 0..400 area VillageJobsTest uses, and the
        // MAX_VALUE expiry keeps the siege from lapsing before the stop.
        BattleData.authorizeSiege("stop_a", center, Long.MAX_VALUE);
        // This is checked before the stop, so the false after it shows the event cleared the
        // siege.
        assertTrue(BattleData.siegeAuthorized("stop_a", center, 0L));
        // What the host's stop posts once the levels are saved.
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(Host.get().server));
        assertFalse(BattleData.siegeAuthorized("stop_a", center, 0L));
    }
}
