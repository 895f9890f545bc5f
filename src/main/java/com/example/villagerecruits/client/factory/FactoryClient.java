package com.example.villagerecruits.client.factory;

import com.example.villagerecruits.network.S2CFactoryData;

import net.minecraft.client.Minecraft;

/** Client-side handler for the factory pop-up board. */
public final class FactoryClient {
    private FactoryClient() {}

    public static void accept(S2CFactoryData msg) {
        // Null or invalid snapshots are dropped here, so neither an open board nor a new one ever
        // receives them.
        if (msg == null || !msg.valid) return;
        Minecraft mc = Minecraft.m_91087_();
        // Refresh an already-open board in place.
        if (mc.f_91080_ instanceof FactoryScreen shown) {
            shown.refresh(msg);
            return;
        }
        // Otherwise open only when the server asked for it.
        if (msg.open) {
            mc.m_91152_(new FactoryScreen(msg));
        }
    }
}
