/*
 * Draws a centred, non-pausing panel that shows a server snapshot as a title line followed by one
 * row per entry, each coloured by its tone code. The snapshot sits in one field that refresh
 * replaces, so the next draw pass shows the new rows without reopening the screen; null or invalid
 * snapshots are ignored and the old one stays. Panel height follows the row count. Each labelled
 * row trims its label to leave room for a right-aligned value and may draw a thin bar scaled from
 * 0 to 100.
 */
package com.example.villagerecruits.client.factory;

import com.example.villagerecruits.network.S2CFactoryData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A small, non-pausing panel board (a plain {@link Screen}) that draws
 * {@link com.example.villagerecruits.network.S2CFactoryData} row by row.
 * {@link #refresh} swaps the data in place.
 */
public class FactoryScreen extends Screen {

    /**
     * Must be non-null: the constructor reads its title right away, and every draw reads its rows.
     */
    private S2CFactoryData data;

    private static final int W = 260;
    private static final int ROW = 12;
    private static final int PAD = 8;

    // Palette per tone.
    private static final int C_NEUTRAL = 0xFFB0B0B0;
    private static final int C_GOOD = 0xFF62D96B;
    private static final int C_WARN = 0xFFE8C34A;
    private static final int C_BAD = 0xFFE86A5A;
    private static final int C_HEAD = 0xFF7FD4FF;

    public FactoryScreen(S2CFactoryData data) {
        super(Component.m_237113_(data.title));
        this.data = data;
    }

    /** Swap in a fresh snapshot, redrawing in place. */
    public void refresh(S2CFactoryData fresh) {
        if (fresh != null && fresh.valid) this.data = fresh;
    }

    // Doesn't pause the game.
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Three paddings plus one row slot for the title and one per entry; with 5 rows that is
        // 3*8 + 12*6 = 96 pixels.
        int h = 3 * PAD + ROW * (data.rows.size() + 1);
        int x = (f_96543_ - W) / 2;
        // Clamped to PAD so a panel taller than the screen starts 8 pixels from the top instead of
        // at a negative y.
        int y = Math.max(PAD, (f_96544_ - h) / 2);

        // Panel backing + border (backdrop stays transparent).
        g.m_280509_(x - 2, y - 2, x + W + 2, y + h + 2, 0xF0100C08);
        g.m_280509_(x - 1, y - 1, x + W + 1, y, 0xFF4A4034);
        g.m_280509_(x - 1, y + h, x + W + 1, y + h + 1, 0xFF4A4034);

        int cy = y + PAD;
        g.m_280056_(f_96547_, data.title, x + PAD, cy, 0xFFFFE9B0, false);
        cy += ROW + 2;

        for (S2CFactoryData.Row r : data.rows) {
            // Tone codes 1 to 4 pick a colour; 0, negatives and anything above 4 fall back to
            // neutral grey.
            int colour = switch (r.tone) {
                case 1 -> C_GOOD;
                case 2 -> C_WARN;
                case 3 -> C_BAD;
                case 4 -> C_HEAD;
                default -> C_NEUTRAL;
            };
            // Tone 4 is a heading: only its label is drawn, with a faint underline 9 pixels below,
            // and the value is ignored.
            if (r.tone == 4) {
                g.m_280056_(f_96547_, r.label, x + PAD, cy, colour, false);
                g.m_280509_(x + PAD, cy + 9, x + W - PAD, cy + 10, 0x40FFFFFF);
            } else if (r.label == null || r.label.isBlank()) {
                // Plain line without a label.
                g.m_280056_(f_96547_, r.value, x + PAD + 6, cy, colour, false);
            } else {
                int vw = f_96547_.m_92895_(r.value);
                // Clip the label so it never runs into the right-aligned value.
                int labelRoom = (W - 2 * PAD - 6) - vw - 6;
                String label = r.label;
                if (labelRoom < f_96547_.m_92895_(label)) {
                    label = f_96547_.m_92834_(label, Math.max(0, labelRoom - f_96547_.m_92895_("..."))) + "...";
                }
                g.m_280056_(f_96547_, label, x + PAD + 6, cy, C_NEUTRAL, false);
                g.m_280056_(f_96547_, r.value, x + W - PAD - vw, cy, colour, false);
                // A negative bar means no bar. Values above 100 are capped at 100, so the fill
                // never passes the track.
                if (r.bar >= 0) {
                    // Thin progress bar under the label.
                    int bx = x + PAD + 6;
                    // With a 40-pixel value the track is (260 - 16 - 12) - 40 - 8 = 184 pixels;
                    // tracks of 20 pixels or less are not drawn at all.
                    int bw = (W - 2 * PAD - 12) - vw - 8;
                    if (bw > 20) {
                        g.m_280509_(bx, cy + 9, bx + bw, cy + 10, 0x40FFFFFF);
                        g.m_280509_(bx, cy + 9, bx + (bw * Math.min(100, r.bar) / 100), cy + 10, colour);
                    }
                }
            }
            cy += ROW;
        }

        // Called last, so any child widgets draw over the panel.
        super.m_88315_(g, mouseX, mouseY, partial);
    }
}
