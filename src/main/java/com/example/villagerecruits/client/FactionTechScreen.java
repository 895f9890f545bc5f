package com.example.villagerecruits.client;

import com.example.villagerecruits.network.C2SRequestTech;
import com.example.villagerecruits.network.C2STechAction;
import com.example.villagerecruits.network.S2CTechData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.technology.TechCategory;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The faction technology GUI: category tabs, a progress bar per research
 * slot, the technology tree of the active category, and a detail panel for
 * the selected technology with its description, cost and status.
 */
@OnlyIn(Dist.CLIENT)
public class FactionTechScreen extends Screen {
    private static final int PANEL_W = 400;
    private static final int PANEL_H = 244;
    // Default node size and column spacing of the tree.
    private static final int NODE_W = 80;
    private static final int NODE_H = 20;
    private static final int COL_GAP = 98;         // column pitch
    private static final int GUTTER = 18;
    private static final int TREE_INSET = 12;
    // Recomputed every frame in layoutAndDrawTree, so a branch with more
    // columns than fit the panel narrows its nodes instead of clipping.
    private int colPitch = COL_GAP;
    private int nodeW = NODE_W;
    private static final int ROW_GAP = 26;
    private static final int BANNER_H = 12;
    private static final int MAX_SLOT_BARS = 2;
    private static final int TAB_W = 64;
    private static final int TAB_H = 16;
    private static final int DESC_LINES = 3;        // detail-panel description lines
    private static final int SQUEEZED_GUTTER = 8;
    private static final int BADGE_GAP = 2;

    // ARGB colours.
    private static final int C_PANEL = 0xE8121212;
    private static final int C_BORDER = 0xFF4A4A4A;
    private static final int C_INNER = 0x40000000;
    private static final int C_TITLE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFF8A8A8A;
    private static final int C_LINE = 0xFF3A3A3A;
    private static final int C_TAB_ON = 0xFF2B4C6F;
    private static final int C_TAB_OFF = 0xFF1E1E1E;
    private static final int C_LOCKED = 0xFF5A5A5A;
    private static final int C_READY = 0xFFDDDDDD;
    private static final int C_POOR = 0xFFD8A030;
    private static final int C_ACTIVE = 0xFF44D0E0;
    private static final int C_DONE = 0xFF4CC24C;
    private static final int C_OFF = 0xFF2E6B2E;
    private static final int C_BANNED = 0xFFC04040;

    private final Screen parent;
    private TechCategory tab = TechCategory.MILITARY;
    private Technology selected = null;

    /** Node top-left on screen, for drawing + hit testing. */
    private final Map<Technology, int[]> nodeBoxes = new HashMap<>();

    private ExtendedButton actionButton;
    private ExtendedButton toggleButton;

    public FactionTechScreen(Screen parent) {
        super(Component.m_237113_("Research"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Until the server's data arrives, render shows "Loading..." and the tree is not drawn.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestTech());
        buildActionRow();
    }

    // ------------------------------------------------------------------
    // Layout helpers
    // ------------------------------------------------------------------

    private int panelLeft() { return (f_96543_ - PANEL_W) / 2; }
    private int panelTop() { return (f_96544_ - PANEL_H) / 2; }

    /** Extra header room used only while the one-time starter pick is still
     *  available, for the second header line. */
    private int headerOffset() { return (VRClientCache.hasTech && VRClientCache.techStarterAvailable) ? 12 : 0; }

    private void buildActionRow() {
        m_169413_();
        int left = panelLeft();
        int bottom = panelTop() + PANEL_H;
        // Bottom row: action, toggle and back buttons.
        int y = bottom - 24;
        actionButton = new ExtendedButton(left + 10, y, 110, 20, Component.m_237113_("Research"),
                b -> onAction());
        m_142416_(actionButton);
        // A manual ON/OFF switch for researched technologies.
        toggleButton = new ExtendedButton(left + 126, y, 110, 20, Component.m_237113_("Enable / Disable"),
                b -> onToggle());
        m_142416_(toggleButton);
        m_142416_(new ExtendedButton(left + PANEL_W - 74, y, 64, 20, Component.m_237113_("Back"), b -> {
            if (f_96541_ != null) f_96541_.m_91152_(parent);
        }));
        refreshButtonState();
    }

    /** Leader = the local player is the team leader of the client's own
     *  faction (ClientManager#ownFaction). Used only to relabel the buttons.
     *  Any failure counts as "not leader". */
    private static boolean isLeader() {
        try {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            RecruitsFaction own = ClientManager.ownFaction;
            if (player == null || own == null) return false;
            UUID lid = own.getTeamLeaderUUID();
            return lid != null && lid.equals(player.m_20148_());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Button action, mode aware:
     *  - Member: sends a research request for the selected technology.
     *  - Leader: cancels the running project, takes the free starter pick,
     *    or starts research, depending on the selection.
     *  Both modes then ask the server for fresh data. */
    private void onAction() {
        // isLeader is evaluated again at click time. If it fails, the member path runs and only a
        // request is sent.
        if (!isLeader()) {
            if (selected != null) {
                VRNetwork.CHANNEL.sendToServer(
                        new C2STechAction(C2STechAction.Action.REQUEST, selected.key));
            }
            VRNetwork.CHANNEL.sendToServer(new C2SRequestTech());
            return;
        }
        // With nothing selected, jobFor returns null and isStarterPick returns false, so no action
        // is sent and only the re-sync goes out. A running project is always cancelled rather than
        // started again or taken as the starter pick.
        if (jobFor(selected) != null) {
            VRNetwork.CHANNEL.sendToServer(new C2STechAction(C2STechAction.Action.CANCEL, selected.key));
        } else if (isStarterPick(selected)) {
            VRNetwork.CHANNEL.sendToServer(new C2STechAction(C2STechAction.Action.STARTER, selected.key));
        } else if (selected != null) {
            VRNetwork.CHANNEL.sendToServer(new C2STechAction(C2STechAction.Action.START, selected.key));
        }
        // Re-sync so slots, jobs and stock reflect the server's answer.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestTech());
    }

    private void onToggle() {
        if (selected == null) return;
        VRNetwork.CHANNEL.sendToServer(new C2STechAction(C2STechAction.Action.TOGGLE, selected.key));
        VRNetwork.CHANNEL.sendToServer(new C2SRequestTech());
    }

    private void refreshButtonState() {
        if (actionButton == null || toggleButton == null) return;
        if (!isLeader()) {
            // Members can only request research.
            actionButton.m_93666_(Component.m_237113_("Request"));
            actionButton.f_93623_ = selected != null;
            toggleButton.f_93623_ = false;
            return;
        }
        if (jobFor(selected) != null) {
            actionButton.m_93666_(Component.m_237113_("Cancel research"));
            actionButton.f_93623_ = true;
        } else if (isStarterPick(selected)) {
            actionButton.m_93666_(Component.m_237113_("Take for free"));
            actionButton.f_93623_ = true;
        } else {
            actionButton.m_93666_(Component.m_237113_("Research"));
            S2CTechData.Row row = rowOf(selected);
            // Enabled only when every condition known on the client holds: a free slot, not
            // banned, prerequisites met, affordable, and below max level.
            actionButton.f_93623_ = selected != null && row != null
                    && hasFreeSlot() && !row.bannedByAdmin() && row.prereqsMet()
                    && row.affordable() && row.level() < selected.maxLevel;
        }
        // The switch works on anything at least once researched.
        S2CTechData.Row row = rowOf(selected);
        // Banned techs cannot be switched. The label shows the action that a click would perform.
        toggleButton.f_93623_ = row != null && row.level() > 0 && !row.bannedByAdmin();
        if (row != null && row.disabledByOwner()) {
            toggleButton.m_93666_(Component.m_237113_("Switch ON"));
        } else {
            toggleButton.m_93666_(Component.m_237113_("Switch OFF"));
        }
    }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int tabX = panelLeft() + 10;
        int tabY = panelTop() + 22 + headerOffset();
        for (TechCategory category : TechCategory.values()) {
            // The hit test must step through x and y exactly as drawTabs does (start at left + 10,
            // step TAB_W + 2, same header offset), or clicks land on the wrong tab.
            if (inside(mouseX, mouseY, tabX, tabY, TAB_W, TAB_H)) {
                if (tab != category) {
                    tab = category;
                    // The old selection belongs to another category and has no node on the new
                    // tab, so it is cleared along with the button state.
                    selected = null;
                    refreshButtonState();
                }
                return true;
            }
            tabX += TAB_W + 2;
        }
        // nodeBoxes holds positions from the last drawn frame. The tabs are tested first, so they
        // take the click wherever the two areas overlap.
        for (Map.Entry<Technology, int[]> e : nodeBoxes.entrySet()) {
            int[] box = e.getValue();
            // All nodes share one width, so the current nodeW hit-tests every box.
            if (inside(mouseX, mouseY, box[0], box[1], nodeW, NODE_H)) {
                selected = e.getKey();
                refreshButtonState();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        m_280273_(g);
        int left = panelLeft();
        int top = panelTop();

        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, C_PANEL);
        drawBorder(g, left, top, PANEL_W, PANEL_H, C_BORDER);
        g.m_280137_(f_96547_, "Research", left + PANEL_W / 2, top + 8, C_TITLE);
        if (headerOffset() > 0) {
            g.m_280137_(f_96547_, "Starter technology: pick ONE tier-1 technology, free",
                    left + PANEL_W / 2, top + 19, 0xFFFFD24A);
        }

        if (!VRClientCache.hasTech) {
            g.m_280137_(f_96547_, "Loading...", left + PANEL_W / 2, top + 60, C_MUTED);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            return;
        }
        if (!VRClientCache.techTreeEnabled) {
            g.m_280137_(f_96547_, "Research is disabled on this server.", left + PANEL_W / 2, top + 60, C_BANNED);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            return;
        }

        drawTabs(g, left, top + 22 + headerOffset());
        drawJobBars(g, left, top + 22 + headerOffset());
        int treeTop = top + 22 + headerOffset() + TAB_H + 6;
        layoutAndDrawTree(g, left + TREE_INSET, treeTop);
        drawDetail(g, left + 10, top + PANEL_H - 92);

        super.m_88315_(g, mouseX, mouseY, partialTicks);
        drawTooltip(g, mouseX, mouseY);
    }

    // ------------------------------------------------------------------
    // Category tabs
    // ------------------------------------------------------------------

    private void drawTabs(GuiGraphics g, int left, int y) {
        int x = left + 10;
        for (TechCategory category : TechCategory.values()) {
            boolean on = category == tab;
            g.m_280509_(x, y, x + TAB_W, y + TAB_H, on ? C_TAB_ON : C_TAB_OFF);
            drawBorder(g, x, y, TAB_W, TAB_H, C_BORDER);
            int textColor = on ? C_TITLE : C_MUTED;
            g.m_280137_(f_96547_, category.display, x + TAB_W / 2, y + 4, textColor);
            x += TAB_W + 2;
        }
    }

    /**
     * A progress bar per research slot (at most MAX_SLOT_BARS) to the right
     * of the tabs: how far along each project is and what it is. Idle slots
     * show "Idle".
     */
    private void drawJobBars(GuiGraphics g, int left, int y) {
        int barLeft = left + 10 + (TAB_W + 2) * TechCategory.values().length + 6;
        int barRight = left + PANEL_W - 10;
        int total = barRight - barLeft;
        if (total < 40) return;                            // panel too narrow: the tabs win
        // Shows between 1 and MAX_SLOT_BARS bars. Taking the larger of slots and jobs keeps jobs
        // visible even when the slot count reported is lower than the jobs running.
        int slots = Math.max(1, Math.min(MAX_SLOT_BARS,
                Math.max(VRClientCache.techSlots, VRClientCache.techJobs.size())));
        int gap = 3;
        // For example, total = 100 with 2 slots gives (100 - 3)/2 = 48 px per bar.
        int barW = (total - gap * (slots - 1)) / slots;
        // Below 24 px a bar cannot hold a readable label, so the space goes to one full-width bar.
        if (barW < 24) { slots = 1; barW = total; }        // too narrow for the full split
        int x = barLeft;
        for (int slot = 0; slot < slots; slot++) {
            // A single bar shows the first job in the list whatever its slot number. This keeps a
            // lone job visible when the split was dropped. With two bars, only jobs whose slot is
            // 0 or 1 appear.
            S2CTechData.Job job = (slots == 1) ? firstJob() : jobInSlot(slot);
            drawJobBar(g, x, y, barW, job);
            x += barW + gap;
        }
    }

    private void drawJobBar(GuiGraphics g, int x, int y, int w, S2CTechData.Job job) {
        g.m_280509_(x, y, x + w, y + 16, C_INNER);
        if (job == null) {
            drawBorder(g, x, y, w, 16, C_BORDER);
            g.m_280137_(f_96547_, trim("Idle", w - 6), x + w / 2, y + 4, C_MUTED);
            return;
        }
        Technology tech = Technology.byKey(job.key());
        String name = (tech != null) ? tech.display : job.key();
        // The floor of 1 avoids dividing by zero. The clamp stops the fill passing the right edge
        // when progress exceeds required, so 150/100 draws as 100%.
        int required = Math.max(1, job.required());
        float fraction = Math.min(1f, (float) job.progress() / required);
        g.m_280509_(x, y, x + (int) (w * fraction), y + 16, 0xFF1F5F6B);
        drawBorder(g, x, y, w, 16, C_BORDER);
        String percent = ((int) (fraction * 100)) + "%";
        String label = name + "  " + percent;
        if (f_96547_.m_92895_(label) > w - 6) label = percent;     // name drops first, % survives
        g.m_280137_(f_96547_, trim(label, w - 6), x + w / 2, y + 4, C_ACTIVE);
    }

    // ------------------------------------------------------------------
    // Tree layout + drawing
    // ------------------------------------------------------------------

    /** Techs of the given category that the server actually sent rows for. */
    private List<Technology> offeredInCategory(TechCategory category) {
        Set<String> sent = new HashSet<>();
        // Only techs the server sent a row for are drawn. The key set avoids a list scan per tech.
        for (S2CTechData.Row r : VRClientCache.techRows) sent.add(r.key());
        List<Technology> out = new ArrayList<>();
        for (Technology t : Technology.inCategory(category)) {
            if (sent.contains(t.key)) out.add(t);
        }
        return out;
    }

    private void layoutAndDrawTree(GuiGraphics g, int treeLeft, int treeTop) {
        // Cleared every frame so clicks and tooltips only see nodes of the tab drawn last.
        nodeBoxes.clear();
        List<Technology> branch = offeredInCategory(tab);

        // Column = length of the longest prerequisite chain inside the SAME
        // category. Cross-category prerequisites don't push columns.
        Map<Technology, Integer> depths = new HashMap<>();
        for (Technology tech : branch) depthOf(tech, depths);

        int maxColumn = 0;
        for (Technology tech : branch) {
            maxColumn = Math.max(maxColumn, depths.getOrDefault(tech, 0));
        }
        int available = PANEL_W - TREE_INSET * 2;
        int columns = maxColumn + 1;
        colPitch = COL_GAP;
        nodeW = NODE_W;
        // When the deepest chain doesn't fit at the default pitch, the nodes
        // narrow instead of running off the right edge.
        if (columns * COL_GAP - GUTTER > available) {
            colPitch = Math.max(28, available / columns);
            // The 8 px left between narrowed nodes is smaller than GUTTER. That routes every
            // neighbouring-column connector through the single-jog branch.
            nodeW = Math.max(24, colPitch - 8);
        }

        Map<Integer, Integer> rowInColumn = new HashMap<>();
        for (Technology tech : branch) {
            int column = depths.getOrDefault(tech, 0);
            // merge returns the updated count, so the first tech in a column gets row 0, the next
            // row 1, and so on. The vertical order within a column is therefore the order of
            // Technology.inCategory.
            int row = rowInColumn.merge(column, 1, Integer::sum) - 1;
            int x = treeLeft + column * colPitch;
            int y = treeTop + row * ROW_GAP;
            nodeBoxes.put(tech, new int[]{x, y});
        }

        // Connector lines first, nodes on top.
        for (Technology tech : branch) {
            int[] to = nodeBoxes.get(tech);
            for (Technology prereq : tech.prerequisites()) {
                int[] from = nodeBoxes.get(prereq);
                // Only prerequisites from another category have no box, because depthOf places
                // same-category ones.
                if (from == null) continue;            // prerequisite not shown on this tab
                drawConnector(g, from, to);
            }
        }
        for (Technology tech : branch) {
            int[] box = nodeBoxes.get(tech);
            drawNode(g, tech, box[0], box[1]);
        }
    }

    /** Orthogonal elbow from the right edge of one node to the left edge of
     *  another. Neighbouring columns get a single vertical jog in the gap;
     *  farther columns route through a horizontal channel just above the
     *  target row. */
    private void drawConnector(GuiGraphics g, int[] from, int[] to) {
        int x1 = from[0] + nodeW;
        int y1 = from[1] + NODE_H / 2;
        int x2 = to[0];
        int y2 = to[1] + NODE_H / 2;
        int exitX = x1 + GUTTER / 2;
        // At the default size neighbouring columns are exactly COL_GAP - NODE_W = 18 = GUTTER
        // apart, so they take this branch. Two columns apart is 116 px, which takes the channel
        // route.
        if (x2 - x1 <= GUTTER) {
            // Neighbouring columns: jog in the gap between them.
            hLine(g, x1, exitX, y1);
            vLine(g, exitX, y1, y2);
            hLine(g, exitX, x2, y2);
        } else {
            // Route through the band between rows, just above the target.
            int channelY = to[1] - (ROW_GAP - NODE_H) / 2 - 1;
            int entryX = x2 - GUTTER / 2;
            hLine(g, x1, exitX, y1);
            vLine(g, exitX, y1, channelY);
            hLine(g, exitX, entryX, channelY);
            vLine(g, entryX, channelY, y2);
            hLine(g, entryX, x2, y2);
        }
    }

    private static void hLine(GuiGraphics g, int xa, int xb, int y) {
        // Filling up to max + 1 includes both endpoints, so horizontal and vertical segments meet
        // at their corners without a gap.
        g.m_280509_(Math.min(xa, xb), y, Math.max(xa, xb) + 1, y + 1, C_LINE);
    }

    private static void vLine(GuiGraphics g, int x, int ya, int yb) {
        g.m_280509_(x, Math.min(ya, yb), x + 1, Math.max(ya, yb) + 1, C_LINE);
    }

    /** Longest prerequisite chain WITHIN one category: cross-category
     *  prerequisites must not push this category's columns around. */
    private static int depthOf(Technology tech, Map<Technology, Integer> memo) {
        Integer cached = memo.get(tech);
        if (cached != null) return cached;
        // Storing a placeholder 0 before recursing means a prerequisite loop reads 0 instead of
        // recursing forever. Techs inside a loop then get columns that depend on visit order, not
        // on chain length.
        memo.put(tech, 0);                      // guards against accidental cycles
        int depth = 0;
        for (Technology prereq : tech.prerequisites()) {
            // Only prerequisites in the same category add depth. Prerequisites from other
            // categories are never drawn on this tab, so connectors skip them.
            if (prereq.category != tech.category) continue;
            depth = Math.max(depth, depthOf(prereq, memo) + 1);
        }
        memo.put(tech, depth);
        return depth;
    }

    private void drawNode(GuiGraphics g, Technology tech, int x, int y) {
        S2CTechData.Row row = rowOf(tech);
        int color = nodeColor(tech, row);
        boolean isSelected = tech == selected;
        g.m_280509_(x, y, x + nodeW, y + NODE_H, isSelected ? 0x60FFFFFF : C_INNER);
        drawBorder(g, x, y, nodeW, NODE_H, color);
        // Names that don't fit break at a word boundary onto a second line;
        // the level marker sits right-aligned on the second line.
        String lvl = (row == null || tech.isSingleLevel()) ? null : (row.level() + "/" + tech.maxLevel);
        int lvlW = (lvl == null) ? 0 : f_96547_.m_92895_(lvl);
        String name = tech.display;
        if (f_96547_.m_92895_(name) <= nodeW - 6) {
            g.m_280056_(f_96547_, name, x + 4, y + 3, color, false);
        } else {
            int split = splitPoint(name, nodeW - 6);
            // split is -1 or 0 when no usable word break exists, so the name is cut with an
            // ellipsis on one vertically centred line.
            if (split <= 0) {
                g.m_280056_(f_96547_, trim(name, nodeW - 6), x + 4, y + 6, color, false);
            } else {
                g.m_280056_(f_96547_, trim(name.substring(0, split), nodeW - 6), x + 4, y + 2, color, false);
                int room = nodeW - 6 - (lvlW > 0 ? lvlW + 2 : 0);
                // split + 1 skips the space itself. The second line leaves room for the level
                // marker plus 2 px.
                g.m_280056_(f_96547_, trim(name.substring(split + 1), room), x + 4, y + 11, color, false);
            }
        }
        if (lvl != null) {
            g.m_280056_(f_96547_, lvl, x + nodeW - lvlW - 4, y + 11, C_MUTED, false);
        }
    }

    /** Index of the last space that keeps the first line within maxWidth. */
    private int splitPoint(String name, int maxWidth) {
        int best = -1;
        // Text width only grows as the prefix gets longer, so the first space that overflows ends
        // the search. The result is -1 when there is no space or the first word alone is too wide,
        // and 0 for a leading space.
        for (int i = name.indexOf(' '); i >= 0; i = name.indexOf(' ', i + 1)) {
            if (f_96547_.m_92895_(name.substring(0, i)) <= maxWidth) best = i;
            else break;
        }
        return best;
    }

    /** Node status colour: locked / banned / researching / done / ready / can't afford. */
    private int nodeColor(Technology tech, S2CTechData.Row row) {
        // The order of checks sets priority: banned beats researching, which beats done or off.
        // Any tech with level 1 or more never shows as locked or unaffordable, even when it is not
        // at max level.
        if (row == null) return C_LOCKED;
        if (row.bannedByAdmin()) return C_BANNED;
        if (jobFor(tech) != null) return C_ACTIVE;
        if (row.level() >= tech.maxLevel) return row.disabledByOwner() ? C_OFF : C_DONE;
        if (row.level() > 0) return row.disabledByOwner() ? C_OFF : C_DONE;  // partially done repeatable
        if (!row.prereqsMet()) return C_LOCKED;
        return row.affordable() ? C_READY : C_POOR;
    }

    // ------------------------------------------------------------------
    // Detail panel
    // ------------------------------------------------------------------

    private void drawDetail(GuiGraphics g, int x, int y) {
        // A title line, up to three description lines, then cost + status.
        int w = PANEL_W - 20;
        g.m_280509_(x, y, x + w, y + 68, C_INNER);
        drawBorder(g, x, y, w, 68, C_BORDER);

        if (selected == null) {
            g.m_280056_(f_96547_, "Select a technology.", x + 6, y + 6, C_MUTED, false);
            // Research slot hint sent by the server.
            if (!VRClientCache.techSlotHint.isEmpty()) {
                g.m_280056_(f_96547_, trim(VRClientCache.techSlotHint, w - 12),
                        x + 6, y + 18, C_MUTED, false);
            }
            return;
        }
        S2CTechData.Row row = rowOf(selected);
        int color = nodeColor(selected, row);
        String title = selected.display;
        if (row != null && !selected.isSingleLevel()) {
            title += "  (level " + row.level() + " / " + selected.maxLevel + ")";
        }
        if (row != null && row.disabledByOwner()) title += "  [OFF]";
        if (row != null && row.bannedByAdmin()) title += "  [BANNED]";
        g.m_280056_(f_96547_, title, x + 6, y + 5, color, false);

        // Wrapped description; a trailing "..." marks that it was cut off.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(selected.description), w - 12);
        int shown = Math.min(DESC_LINES, lines.size());
        int ly = y + 16;
        for (int i = 0; i < shown; i++) {
            g.m_280649_(f_96547_, lines.get(i), x + 6, ly, C_MUTED, false);
            // The marker goes only on the last shown line, and only when the description had more
            // lines than DESC_LINES.
            if (i == shown - 1 && lines.size() > shown) {
                g.m_280056_(f_96547_, "...", x + 6 + f_96547_.m_92724_(lines.get(i)) + 2, ly, C_POOR, false);
            }
            ly += 9;
        }

        // The cost block appears only for unbanned techs below max level. A banned tech at max
        // level still shows "Fully researched".
        if (row != null && row.level() < selected.maxLevel && !row.bannedByAdmin()) {
            int cy = y + 45;
            int cx = x + 6;
            g.m_280056_(f_96547_, "Cost:", cx, cy, C_MUTED, false);
            cx += f_96547_.m_92895_("Cost: ") + 2;
            cx = drawCost(g, cx, cy, "WOOD", row.costWood());
            cx = drawCost(g, cx, cy, "STONE", row.costStone());
            cx = drawCost(g, cx, cy, "SAND", row.costSand());
            cx = drawCost(g, cx, cy, "WOOL", row.costWool());
            drawCost(g, cx, cy, "iron_ingot", row.costIngots());

            String prereq = missingPrereqText();
            S2CTechData.Job job = jobFor(selected);
            if (prereq != null) {
                g.m_280056_(f_96547_, prereq, x + 6, y + 57, C_LOCKED, false);
            } else if (job != null) {
                // Progress plus the finish time estimated by the server.
                int required = Math.max(1, job.required());
                // Same zero guard and clamp as the slot bars, so the panel and the bar agree on
                // the percentage.
                int percent = (int) (100f * Math.min(1f, (float) job.progress() / required));
                // A negative ETA is shown as stalled here, so formatEta's "?" branch is never
                // reached from this call.
                String eta = job.etaTicks() >= 0 ? "  (~" + formatEta(job.etaTicks()) + " left)" : "  (stalled)";
                g.m_280056_(f_96547_, "Researching now: " + percent + "%" + eta, x + 6, y + 57, C_ACTIVE, false);
            } else if (!hasFreeSlot()) {
                g.m_280056_(f_96547_, "Every research slot is busy ("
                                + VRClientCache.techJobs.size() + "/" + Math.max(1, VRClientCache.techSlots)
                                + "). Cancel a project to start this one.",
                        x + 6, y + 57, C_POOR, false);
            } else if (!VRClientCache.techSlotHint.isEmpty()) {
                g.m_280056_(f_96547_, trim(VRClientCache.techSlotHint, w - 12), x + 6, y + 57, C_MUTED, false);
            } else {
                g.m_280056_(f_96547_, "Research time scales with your villagers and workers.", x + 6, y + 57, C_MUTED, false);
            }
        } else if (row != null && row.level() >= selected.maxLevel) {
            g.m_280056_(f_96547_, "Fully researched.", x + 6, y + 45, C_DONE, false);
        }
    }

    /** Ticks in one Minecraft day. */
    private static final int MC_DAY_TICKS = 24000;

    /** Human-friendly research ETA from ticks: seconds, minutes, or in-game days. */
    private static String formatEta(int ticks) {
        if (ticks < 0) return "?";
        // Anything from 0 to 39 ticks shows "1s" because of the floor of 1. For example, 600 ticks
        // gives "30s" and 1199 gives "59s".
        if (ticks < 1200) return Math.max(1, ticks / 20) + "s";        // < 1 minute
        // For example, 1200 ticks gives "1m" and 23999 gives "19m".
        if (ticks < MC_DAY_TICKS) return Math.max(1, ticks / 1200) + "m"; // < 1 in-game day
        double days = ticks / (double) MC_DAY_TICKS;                   // 1.0 = one in-game day
        // Locale.ROOT keeps a dot as the decimal separator. The "1.0" check below depends on that.
        // From 10 days up the value is rounded to a whole number, so 240000 ticks gives "10
        // in-game days".
        String n = (days < 10) ? String.format(Locale.ROOT, "%.1f", days)
                : String.valueOf(Math.round(days));
        // Ticks from 24000 to 25199 all format as "1.0" and read "1 in-game day". 36000 gives "1.5
        // in-game days".
        return n.equals("1.0") ? "1 in-game day" : n + " in-game days";
    }

    /**
     * Draws a research material as "label amount", green when the faction's
     * stock covers it, red otherwise. Returns the next x.
     */
    private int drawCost(GuiGraphics g, int x, int y, String key, int amount) {
        // Materials with a zero or negative cost are skipped and leave x unchanged.
        if (amount <= 0) return x;
        int have = VRClientCache.techStock.getOrDefault(key, 0);
        int color = (have >= amount) ? 0xFF5FD75F : 0xFFD75F5F;
        String label = shortLabel(key) + " " + amount;
        g.m_280056_(f_96547_, label, x, y, color, false);
        return x + f_96547_.m_92895_(label) + 8;
    }

    /** Short on-screen label for a raw-material key. */
    private static String shortLabel(String key) {
        return switch (key) {
            case "WOOD" -> "Wood";
            case "STONE" -> "Stone";
            case "SAND" -> "Sand";
            case "WOOL" -> "Wool";
            case "iron_ingot" -> "Iron";
            default -> key;
        };
    }

    /** Lists the selected technology's prerequisites not yet researched, or null. */
    private String missingPrereqText() {
        if (selected == null) return null;
        List<String> missing = new ArrayList<>();
        for (Technology prereq : selected.prerequisites()) {
            S2CTechData.Row row = rowOf(prereq);
            // A prerequisite counts as met at level 1 or more, even if its owner switched it off.
            // A prerequisite with no row counts as missing. Unlike the tree layout, prerequisites
            // from other categories are listed here too.
            if (row != null && row.level() > 0) continue;
            missing.add(prereq.display);
        }
        return missing.isEmpty() ? null : "Requires: " + String.join(", ", missing);
    }

    // ------------------------------------------------------------------
    // Tooltip
    // ------------------------------------------------------------------

    private void drawTooltip(GuiGraphics g, int mouseX, int mouseY) {
        for (Map.Entry<Technology, int[]> e : nodeBoxes.entrySet()) {
            int[] box = e.getValue();
            if (!inside(mouseX, mouseY, box[0], box[1], nodeW, NODE_H)) continue;
            Technology tech = e.getKey();
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_(tech.display));
            tip.add(Component.m_237113_(tech.description));
            g.m_280666_(f_96547_, tip, mouseX, mouseY);
            return;
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Is the faction busy with at least one project? */
    private static boolean isResearchingSomething() { return !VRClientCache.techJobs.isEmpty(); }

    /** The technology's active job, if any (matched by key). */
    private static S2CTechData.Job jobFor(Technology tech) {
        if (tech == null) return null;
        for (S2CTechData.Job job : VRClientCache.techJobs) {
            if (tech.key.equals(job.key())) return job;
        }
        return null;
    }

    /** The job assigned to the given research slot, if that slot is busy. */
    private static S2CTechData.Job jobInSlot(int slot) {
        for (S2CTechData.Job job : VRClientCache.techJobs) {
            if (job.slot() == slot) return job;
        }
        return null;
    }

    private static S2CTechData.Job firstJob() {
        return VRClientCache.techJobs.isEmpty() ? null : VRClientCache.techJobs.get(0);
    }

    /** Can the faction start another research project right now? */
    private static boolean hasFreeSlot() {
        // A slot count of zero or below is treated as one slot. The "busy" text in the detail
        // panel uses the same floor so both agree.
        return VRClientCache.techJobs.size() < Math.max(1, VRClientCache.techSlots);
    }

    /** Does a tech qualify for the one-time free starter pick? The server
     *  sends the verdict per row (S2CTechData.Row#starterEligible). */
    private static boolean isStarterPick(Technology tech) {
        // Both conditions are required: the faction still has its one-time pick, and the server
        // marked this row eligible.
        if (tech == null || !VRClientCache.techStarterAvailable) return false;
        S2CTechData.Row row = rowOf(tech);
        return row != null && row.starterEligible();
    }

    private static S2CTechData.Row rowOf(Technology tech) {
        if (tech == null) return null;
        for (S2CTechData.Row row : VRClientCache.techRows) {
            if (row.key().equals(tech.key)) return row;
        }
        return null;
    }

    private String trim(String text, int maxWidth) {
        if (f_96547_.m_92895_(text) <= maxWidth) return text;
        String cut = text;
        // At least one character always stays before the ellipsis, so a very small maxWidth can
        // still return text wider than maxWidth.
        while (cut.length() > 1 && f_96547_.m_92895_(cut + "…") > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "…";
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    private int sinceSync = 0;

    /** Refreshes the buttons every tick and, while a project is running,
     *  polls the server for progress once every 20 ticks. */
    @Override
    public void m_86600_() {
        refreshButtonState();
        if (!isResearchingSomething()) return;
        // At 20 ticks per second this polls about once a second, and only while at least one
        // project is running.
        if (++sinceSync >= 20) {
            sinceSync = 0;
            VRNetwork.CHANNEL.sendToServer(new C2SRequestTech());
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
