// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (SRG names kept): the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The client's player. */
public class LocalPlayer extends Player {
    /** Creates the player of the given profile in the client's level. */
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    /** isSpectator: the stand-in client plays in survival. */
    @Override
    public boolean m_5833_() {
        return false;
    }

    /** isCreative: the stand-in client plays in survival. */
    @Override
    public boolean m_7500_() {
        return false;
    }
}
