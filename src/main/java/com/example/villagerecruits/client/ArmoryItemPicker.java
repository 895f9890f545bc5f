/*
 * Modal picker screen that lets the player choose an item registry id, either by clicking a stack
 * in their 36 main and hotbar slots or one of up to nine village-made ids read from the client
 * cache. Render and click handling use the same geometry helpers, so the drawn slot rectangles and
 * the hit tests line up. Both consult the cached quote map through allowed() to bar items whose
 * quote forbids them. A valid click hands the id to onPick and then switches to the screen
 * produced by back, as Cancel does without picking. The panel height depends on whether the
 * village row is present, and render rebuilds the layout when that changes.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.network.S2CArmoryData;
import com.example.villagerecruits.network.VRClientCache;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Item picker: click a stack in your inventory, or a village-made item, to pick its registry id.
 * Items whose quote is not allowed are shown barred and cannot be picked.
 */
@OnlyIn(Dist.CLIENT)
public class ArmoryItemPicker extends Screen {

    /**
     * Slot pitch in pixels; drawn cells and hit boxes use SLOT - 2 = 16, leaving a 2-pixel gap
     * between neighbours.
     */
    private static final int SLOT = 18;
    private static final int COLS = 9;          // 9 columns x 4 rows = 36 slots
    private static final int PANEL_W = 220;
    private static final int PANEL_H = 188;     // base; grows when the village row shows
    private static final int VILLAGE_BAND = 46; // extra height for the village-made section

    /**
     * Colours are ARGB; the panel's alpha of 0xE8 leaves it slightly see-through over the
     * background.
     */
    private static final int C_PANEL = 0xE8121212;
    private static final int C_BORDER = 0xFF4A4A4A;
    private static final int C_TEXT = 0xFFFFFFFF;
    private static final int C_HINT = 0xFF8A8A8A;
    private static final int C_VILLAGE = 0xFF7FC8A9;

    private final String prompt;
    private final Consumer<String> onPick;   // item registry id
    /**
     * Called only when leaving, after a successful pick or Cancel, to get the screen to switch to.
     */
    private final Supplier<Screen> back;

    /**
     * Records whether init ran with the village row present; render compares it with the current
     * cache to detect a panel height change.
     */
    private boolean laidOutWithVillageRow;

    public ArmoryItemPicker(String prompt, Consumer<String> onPick, Supplier<Screen> back) {
        super(Component.m_237113_("Pick an item"));
        this.prompt = prompt;
        this.onPick = onPick;
        this.back = back;
    }

    /** Registry id of a stack. */
    public static String idOf(ItemStack stack) {
        return ArmoryIds.idOf(stack);
    }

    /** Village-made items (no player recipe), at most one row of them. */
    private List<String> supplied() {
        // The list is read from the shared cache on every call, so each use sees the latest server
        // data.
        List<String> all = VRClientCache.armoryVillageSupplied;
        if (all == null || all.isEmpty()) return List.of();
        // Only the first nine ids are used, one row of COLS slots; e.g. 12 cached ids give a
        // subList view of ids 0 to 8.
        return all.size() <= 9 ? all : all.subList(0, 9);
    }

    /**
     * Example: with any village ids cached the panel is 188 + 46 = 234 pixels tall, otherwise 188.
     */
    private int panelHeight() { return PANEL_H + (supplied().isEmpty() ? 0 : VILLAGE_BAND); }
    private int panelLeft() { return (f_96543_ - PANEL_W) / 2; }
    private int panelTop() { return (f_96544_ - panelHeight()) / 2; }
    /**
     * Centres the 9 x 18 = 162-pixel grid; the margin inside the 220-pixel panel is (220 - 162) /
     * 2 = 29.
     */
    private int gridLeft() { return panelLeft() + (PANEL_W - COLS * SLOT) / 2; }
    /**
     * The grid starts 40 below the panel top, under the prompt at +8 and the hint at +22. The
     * village row sits 4 * 18 + 20 = 92 below the grid. The detail text sits 80 below it, plus 46
     * when village ids exist.
     */
    private int gridTop() { return panelTop() + 40; }
    /** Village-made row (sits below the 36 hotbar/main slots). */
    private int villageTop() { return gridTop() + 4 * SLOT + 20; }
    /** Detail line y, below the village band when present. */
    private int detailTop() { return gridTop() + 4 * SLOT + 8 + (supplied().isEmpty() ? 0 : VILLAGE_BAND); }

    @Override
    protected void m_7856_() {
        laidOutWithVillageRow = !supplied().isEmpty();
        // Cancel sits 24 pixels above the panel's bottom edge, so its position depends on
        // panelHeight; it leaves without calling onPick and does nothing if the client instance is
        // null.
        this.m_142416_(new ExtendedButton(panelLeft() + PANEL_W / 2 - 40,
                panelTop() + panelHeight() - 24, 80, 20, Component.m_237113_("Cancel"),
                b -> { if (f_96541_ != null) f_96541_.m_91152_(back.get()); }));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(g);
        // The village row changes the panel height, so relayout when it appears or disappears.
        if (laidOutWithVillageRow != !supplied().isEmpty()) this.m_232761_();
        int left = panelLeft();
        int top = panelTop();
        int h = panelHeight();
        g.m_280509_(left, top, left + PANEL_W, top + h, C_PANEL);
        drawBorder(g, left, top, PANEL_W, h, C_BORDER);
        g.m_280137_(f_96547_, prompt, left + PANEL_W / 2, top + 8, C_TEXT);
        g.m_280137_(f_96547_, "Click an item in your inventory", left + PANEL_W / 2, top + 22, C_HINT);

        // Without a player there is no inventory, so only the header and widgets are drawn and the
        // village row is skipped.
        if (f_96541_ == null || f_96541_.f_91074_ == null) { super.m_88315_(g, mouseX, mouseY, partialTicks); return; }
        Inventory inv = f_96541_.f_91074_.m_150109_();
        // The empty stack stands for nothing hovered, so hovering an empty slot never produces
        // detail text.
        ItemStack hovered = ItemStack.f_41583_;

        // Display index d runs row-major over 9 columns: rows 0-2 show main slots and row 3 shows
        // the hotbar, pushed 4 pixels lower. Example: d = 28 is column 1, row 3, at y offset 3 *
        // 18 + 4 = 58, and maps to inventory slot 1.
        for (int d = 0; d < 36; d++) {
            int sx = gridLeft() + (d % COLS) * SLOT;
            int sy = gridTop() + (d / COLS) * SLOT + (d >= 27 ? 4 : 0);
            ItemStack stack = inv.m_8020_(displayToSlot(d));
            boolean over = mouseX >= sx && mouseX < sx + SLOT - 2 && mouseY >= sy && mouseY < sy + SLOT - 2;
            if (over && !stack.m_41619_()) hovered = stack;
            boolean barred = !stack.m_41619_() && !allowed(idOf(stack));
            // Empty cells get a faint wash; barred items are tinted red and others white, each
            // brighter while hovered.
            int col = stack.m_41619_()
                    ? 0x22FFFFFF
                    : (barred ? (over ? 0x99FF5555 : 0x55FF3333) : (over ? 0x99FFFFFF : 0x44FFFFFF));
            g.m_280509_(sx, sy, sx + SLOT - 2, sy + SLOT - 2, col);
            if (!stack.m_41619_()) g.m_280480_(stack, sx, sy);
        }

        // Village-made row: supplied items with no player recipe.
        List<String> supplied = supplied();
        // A hovered village id takes precedence over a hovered inventory stack when choosing the
        // detail text.
        String hoveredSupplied = null;
        if (!supplied.isEmpty()) {
            g.m_280137_(f_96547_, "Village-made (no player recipe)", left + PANEL_W / 2, villageTop() - 14, C_VILLAGE);
            for (int i = 0; i < supplied.size(); i++) {
                int vx = villageLeft(supplied.size()) + i * SLOT;
                int vy = villageTop();
                boolean over = mouseX >= vx && mouseX < vx + SLOT - 2 && mouseY >= vy && mouseY < vy + SLOT - 2;
                // Ids that build to an empty stack are not drawn and cannot become hovered, but
                // keep their position so the other cells do not shift.
                ItemStack vstack = ArmoryIds.build(supplied.get(i));
                if (vstack.m_41619_()) continue;
                if (over) hoveredSupplied = supplied.get(i);
                boolean barred = !allowed(supplied.get(i));
                int col = barred ? (over ? 0x99FF5555 : 0x55FF3333) : (over ? 0x9982E0BE : 0x4482E0BE);
                g.m_280509_(vx, vy, vx + SLOT - 2, vy + SLOT - 2, col);
                g.m_280480_(vstack, vx, vy);
            }
        }

        String detailId = hoveredSupplied != null ? hoveredSupplied
                : (hovered.m_41619_() ? null : idOf(hovered));
        String detailName = hoveredSupplied != null
                ? ArmoryIds.build(hoveredSupplied).m_41786_().getString()
                : (hovered.m_41619_() ? null : hovered.m_41786_().getString());
        if (detailId != null) {
            g.m_280137_(f_96547_, detailName, left + PANEL_W / 2, detailTop(), C_TEXT);
            g.m_280137_(f_96547_, detailId, left + PANEL_W / 2, detailTop() + 12, C_HINT);
            // With no cached quote only the name and id are shown, consistent with allowed()
            // treating a missing quote as allowed.
            S2CArmoryData.Quote q = VRClientCache.armoryQuotes.get(detailId);
            if (q != null) {
                g.m_280137_(f_96547_, q.allowed() ? "Cost: " + q.text() : "Cannot be supplied - " + q.text(),
                        left + PANEL_W / 2, detailTop() + 24, q.allowed() ? 0xFFE0A030 : 0xFFFF5555);
            }
        } else {
            g.m_280137_(f_96547_, "Don't have it? Go get it, then come back.", left + PANEL_W / 2, detailTop() + 12, C_HINT);
        }
        // Called last so the Cancel button draws above the panel fill.
        super.m_88315_(g, mouseX, mouseY, partialTicks);
    }

    /** Left x of an n-wide centred village row. */
    private int villageLeft(int n) { return panelLeft() + (PANEL_W - n * SLOT) / 2; }

    /** Blocked items can be clicked but do nothing; items without a quote are allowed. */
    private static boolean allowed(String id) {
        S2CArmoryData.Quote q = VRClientCache.armoryQuotes.get(id);
        return q == null || q.allowed();
    }

    /** Map a visual hotbar/main index (0-35, hotbar bottom) to the real inventory slot index. */
    private static int displayToSlot(int d) { return d < 27 ? d + 9 : d - 27; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Village-made items first.
        List<String> supplied = supplied();
        // The village row is tested first and needs no player, so it works even before the local
        // player exists.
        for (int i = 0; i < supplied.size(); i++) {
            int vx = villageLeft(supplied.size()) + i * SLOT;
            int vy = villageTop();
            if (mouseX >= vx && mouseX < vx + SLOT - 2 && mouseY >= vy && mouseY < vy + SLOT - 2) {
                String id = supplied.get(i);
                if (!allowed(id)) return true;   // blocked items do nothing
                onPick.accept(id);
                if (f_96541_ != null) f_96541_.m_91152_(back.get());
                return true;
            }
        }
        if (f_96541_ == null || f_96541_.f_91074_ == null) return super.m_6375_(mouseX, mouseY, button);
        Inventory inv = f_96541_.f_91074_.m_150109_();
        for (int d = 0; d < 36; d++) {
            int sx = gridLeft() + (d % COLS) * SLOT;
            int sy = gridTop() + (d / COLS) * SLOT + (d >= 27 ? 4 : 0);
            if (mouseX >= sx && mouseX < sx + SLOT - 2 && mouseY >= sy && mouseY < sy + SLOT - 2) {
                ItemStack stack = inv.m_8020_(displayToSlot(d));
                // A click on an empty slot is ignored here and falls through to the default
                // handler.
                if (!stack.m_41619_()) {
                    if (!allowed(idOf(stack))) return true;   // blocked items do nothing
                    onPick.accept(idOf(stack));
                    // No null check is needed because the early return above already required the
                    // client and its player.
                    f_96541_.m_91152_(back.get());
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Returns false, so opening this picker does not pause a single-player game.
     */
    @Override
    public boolean m_7043_() { return false; }

    /**
     * Draws a one-pixel outline as four filled strips (top, bottom, left, right) lying inside the
     * w x h box.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

}
