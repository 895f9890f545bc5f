// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (SRG names kept): the client singleton holding player, level, open screen, font and entity models.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** The game client. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The client's player (player); null when not in a world. */
    public LocalPlayer f_91074_;
    /** The client's level (level); null when not in a world. */
    public ClientLevel f_91073_;
    /** The open screen (screen); null when none. */
    public Screen f_91080_;
    /** The font (font). */
    public final Font f_91062_ = new Font();
    private final EntityModelSet entityModels = new EntityModelSet();

    /** getInstance: the one client. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getEntityModels. */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    /** setScreen: opens the given screen (null: none), running its init with the window's size. */
    public void m_91152_(Screen screen) {
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, 320, 240);
        }
    }
}
