package com.example.villagerecruits.client.merchant;

import com.example.villagerecruits.network.S2CMerchantData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client-side holder for the latest merchant snapshot, and opener of the screen. */
@OnlyIn(Dist.CLIENT)
public final class MerchantClient {
    private MerchantClient() {}

    /** Latest snapshot from the server. */
    public static volatile S2CMerchantData view;

    public static void accept(S2CMerchantData msg) {
        // On invalid data the previous view is kept, and only a chat warning is shown, and only if
        // a player exists.
        if (!msg.valid) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                player.m_5661_(Component.m_237113_(
                        "§cVillage Recruits: the merchant data sent by the server doesn't match this "
                                + "client's mod version — install the same version of the addon."), false);
            }
            // don't open the trade screen on layout-incompatible data
            return;
        }
        // Stored whether or not the screen opens, so a snapshot without open still replaces the
        // previous one.
        view = msg;
        Minecraft mc = Minecraft.m_91087_();
        if (msg.open) mc.m_91152_(new MerchantScreen());
    }
}
