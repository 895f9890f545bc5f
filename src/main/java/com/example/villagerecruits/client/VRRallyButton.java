package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SRallyRecruits;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.world.RecruitsGroup;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The "Rally" button added to the movement tab of Recruits' command screen: it asks the server
 * (with {@link C2SRallyRecruits}) to rally the recruits of the groups selected at press time.
 */
@OnlyIn(Dist.CLIENT)
public final class VRRallyButton {

    private static final int BUTTON_W = 80;
    private static final int BUTTON_H = 20;
    /** Below the movement tab's own rows of buttons. */
    private static final int ROW_OFFSET = 66;

    private VRRallyButton() {}

    /**
     * Adds the button to the screen, centred under the tab's buttons at (x, y). The group list is
     * read when the button is pressed, so later selection changes are honoured.
     */
    public static void install(CommandScreen screen, int x, int y, List<RecruitsGroup> selectedGroups) {
        if (screen == null) return;
        ExtendedButton button = new ExtendedButton(x - BUTTON_W / 2, y + ROW_OFFSET, BUTTON_W, BUTTON_H,
                Component.m_237113_("Rally"), b -> {
                    Set<UUID> ids = new LinkedHashSet<>();
                    if (selectedGroups != null) {
                        for (RecruitsGroup g : selectedGroups) {
                            if (g != null && g.getUUID() != null) ids.add(g.getUUID());
                        }
                    }
                    if (!ids.isEmpty()) VRNetwork.CHANNEL.sendToServer(new C2SRallyRecruits(ids));
                });
        addWidget(screen, button);
    }

    /** Screen#addRenderableWidget is protected; the category adds its buttons from outside, so by reflection. */
    private static void addWidget(Screen screen, ExtendedButton button) {
        try {
            Method add = Screen.class.getDeclaredMethod("m_142416_", GuiEventListener.class);
            add.setAccessible(true);
            add.invoke(screen, button);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // An unexpected screen layout: leave the tab without the button rather than fail it.
        }
    }
}
