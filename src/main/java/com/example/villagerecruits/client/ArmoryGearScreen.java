/*
 * Builds a client screen where one rank's gear is authored per troop kind and tier on a paper
 * doll, with the player inventory as a source of items. On init it asks the server for armory
 * data, then reads everything from VRClientCache every frame, so the doll, tier note and set pager
 * follow whatever that cache holds. Every edit is sent as a C2SArmoryAction keyed by the encoded
 * rank/kind/tier key, and nothing is changed locally. Clicks go through m_6375_: an inventory slot
 * fills heldId, and a doll slot places, clears or opens the item picker. Widgets are rebuilt when
 * kind, tier or the cached edit flag changes, because labels and active state are fixed at build
 * time.
 */
package com.example.villagerecruits.client;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.network.C2SArmoryAction;
import com.example.villagerecruits.network.C2SRequestArmory;
import com.example.villagerecruits.network.S2CArmoryData;
import com.example.villagerecruits.network.VRClientCache;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Authoring pane for one {rank, kind, tier}: a paper doll to dress, with the
 * player inventory under it to take items from.
 *
 * <p>Left-click an inventory slot to take an item, left-click a doll slot to
 * put the picked item in it, left-click a doll slot with nothing held to
 * browse items for it, right-click a doll slot to clear it. The picked item
 * is drawn at the cursor.
 *
 * <p>A doll slot that holds nothing <b>previews the automatic default</b>,
 * drawn under a tint, so "leave it blank" shows what it actually means.
 */
@OnlyIn(Dist.CLIENT)
public class ArmoryGearScreen extends Screen {
    /**
     * Fixed panel size. The panel is centred by panelLeft and panelTop, and every other position
     * is an offset from its top-left corner.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 292;

    private static final int MARGIN = 10;
    /** Paper-doll slot, px. */
    private static final int SLOT = 20;
    /** Item inset inside a slot. */
    private static final int SLOT_PAD = 2;
    /** Inventory slot pitch, px. */
    private static final int INV_SLOT = 18;

    /** Ticks a layer shows in a multi-layered slot. */
    private static final int CYCLE_TICKS = 40;

    /**
     * ARGB colours. GHOST_TINT has only partial alpha, so the default item drawn under it stays
     * visible.
     */
    private static final int C_PANEL = 0xE8121212;
    private static final int C_BORDER = 0xFF4A4A4A;
    private static final int C_SLOT = 0xFF2A2A2A;
    private static final int C_SLOT_HI = 0xFF6F6F3A;
    private static final int C_TITLE = 0xFFFFFFFF;
    private static final int C_MUTED = 0xFF8A8A8A;
    private static final int C_HEAD = 0xFFD8B34A;
    private static final int C_SET = 0xFF5FD75F;
    private static final int C_WARN = 0xFFD75F5F;
    private static final int GHOST_TINT = 0x60FFFFFF;

    /**
     * Screen restored by Back. It is also handed to the fresh copy this screen builds when
     * returning from the item picker.
     */
    private final Screen parent;
    private final TroopClass rank;
    /**
     * Together with rank, kind and tier form the GearKey used by every read and every sent action.
     * The tier is only ever set from the tier tabs, so it stays in 1..3.
     */
    private TroopKind kind = TroopKind.MELEE;
    private int tier = 1;

    /** Which armour set the paper doll is wearing. */
    private int kitPage = 0;

    /** Item held on the cursor, empty when nothing is held. */
    private String heldId = "";

    /**
     * Memo of id to stack, filled by stackOf so the same id is not rebuilt each frame. Failed
     * lookups are cached as the empty stack too.
     */
    private final Map<String, ItemStack> stackCache = new HashMap<>();

    /**
     * ticks drives the weapon-layer rotation in displayed. builtCanEdit is the edit flag the
     * current widgets were built with.
     */
    private int ticks;
    private boolean builtCanEdit;

    /** The body the doll is dressed on — built once per kind, re-dressed every frame. */
    private AbstractRecruitEntity preview;
    /**
     * Kind the preview body was created for. A different kind forces a new body of the matching
     * entity type.
     */
    private TroopKind previewKind;

    /**
     * Opens on MELEE, tier 1, page 0. openBrowser's return path overwrites these to restore a
     * previous state.
     */
    public ArmoryGearScreen(Screen parent, TroopClass rank) {
        super(Component.m_237113_("Armory — " + rank.display));
        this.parent = parent;
        this.rank = rank;
    }

    /**
     * Centre the panel. For example, a screen 640 wide gives (640 - 420) / 2 = 110 for the left
     * edge.
     */
    private int panelLeft() { return (this.f_96543_ - PANEL_W) / 2; }
    private int panelTop()  { return (this.f_96544_ - PANEL_H) / 2; }

    private int armorX() { return panelLeft() + MARGIN + 6; }
    /**
     * The armour column starts 76 px below the top. Four slots at a 22 px pitch span 88 px, which
     * is why handsY adds 88 plus a 10 px gap.
     */
    private int armorY() { return panelTop() + 76; }

    /** Main-hand / sidearm / off-hand row. */
    private int handsY() { return armorY() + 88 + 10; }

    /** Player inventory: 3 rows, hotbar, separated. */
    private int invTop() { return panelTop() + PANEL_H - 26 - (4 * INV_SLOT) - 8; }

    /**
     * With the panel top at 0, invTop is 292 - 26 - 72 - 8 = 186. The grid is 9 × 18 = 162 px wide
     * from this left edge, and its hotbar ends at 262, above the footer at 268.
     */
    private int invLeft() { return panelLeft() + 129; }

    @Override
    protected void m_7856_() {
        // The request goes out on every init, including when this screen comes back from the
        // picker. Until the cache reports hasArmory, render shows only the title and Loading.
        VRNetwork.CHANNEL.sendToServer(new C2SRequestArmory());
        buildWidgets();
    }

    private void buildWidgets() {
        // Drop the old widgets first. This runs again on every tab click and edit-flag change, and
        // without the clear the buttons would stack up.
        this.m_169413_();
        int left = panelLeft();
        int top = panelTop();

        // Kind tabs.
        int x = left + MARGIN;
        // One tab per kind, 88 px apart. The current tab gets a "> " prefix, and a kind this rank
        // never uses gets " x". Picking a kind resets to page 0, because set pages belong to one
        // key.
        for (TroopKind k : TroopKind.values()) {
            final TroopKind target = k;
            String label = (k == kind ? "> " + k.display : k.display) + (kindApplies(k) ? "" : " x");
            this.m_142416_(new ExtendedButton(x, top + 22, 84, 18, Component.m_237113_(label),
                    b -> { kind = target; kitPage = 0; buildWidgets(); }));
            x += 88;
        }

        // Tier tabs.
        x = left + MARGIN;
        // Tiers above the ceiling stay selectable but are marked. With a ceiling of 2, for
        // example, the third tab reads "Tier 3 x".
        int ceiling = ceilingTier();
        for (int t = 1; t <= 3; t++) {
            final int target = t;
            String label = (t == tier ? "> Tier " + t : "Tier " + t) + (t > ceiling ? " x" : "");
            this.m_142416_(new ExtendedButton(x, top + 44, 62, 18, Component.m_237113_(label),
                    b -> { tier = target; kitPage = 0; buildWidgets(); }));
            x += 66;
        }

        // Armour set pager.
        int pagerX = left + PANEL_W - MARGIN - 118;
        // The arrows wrap through wrapPage. With 2 stored sets there are 3 pages, so "<" from page
        // 0 goes to page 2, the blank New set page.
        this.m_142416_(new ExtendedButton(pagerX, top + 76, 18, 18, Component.m_237113_("<"),
                b -> kitPage = wrapPage(kitPage - 1)));
        this.m_142416_(new ExtendedButton(pagerX + 74, top + 76, 18, 18, Component.m_237113_(">"),
                b -> kitPage = wrapPage(kitPage + 1)));
        // The remove button only acts on a stored set. On the trailing New set page kitPage equals
        // kitCount, so nothing is sent. Stepping back one page keeps the view on an existing set
        // once the list is one shorter.
        editOnly(new ExtendedButton(pagerX + 96, top + 76, 22, 18, Component.m_237113_("x"), b -> {
            if (kitPage < kitCount()) {
                send(C2SArmoryAction.Field.ARMOR_REMOVE_KIT, "", kitPage, "");
                kitPage = Math.max(0, kitPage - 1);
            }
        }));

        // Bottom bar.
        int footerY = top + PANEL_H - 24;
        // Copy this tier's gear to the other tiers.
        editOnly(new ExtendedButton(left + MARGIN, footerY, 118, 20, Component.m_237113_("Copy to other tiers"),
                b -> send(C2SArmoryAction.Field.COPY_TO_TIERS, "", 0, "")));
        // Back stays active without edit rights so a read-only viewer can always leave.
        this.m_142416_(new ExtendedButton(left + PANEL_W - MARGIN - 64, footerY, 64, 20,
                Component.m_237113_("Back"), b -> {
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }));
    }

    /**
     * Active state is taken from the cached flag only here, at build time. That is why m_86600_
     * rebuilds the widgets when the flag changes.
     */
    private void editOnly(ExtendedButton button) {
        button.f_93623_ = VRClientCache.armoryCanEdit;
        this.m_142416_(button);
    }

    // ---------- paging ----------

    /** Stored sets, plus one empty page to author the next. */
    private int pageCount() {
        // A blank authoring page is appended while fewer than 8 sets are stored. So 3 stored sets
        // give 4 pages, and 8 stored give 8 pages with no New set page.
        int stored = kitCount();
        return stored + (stored < 8 ? 1 : 0);
    }

    private int wrapPage(int page) {
        // floorMod keeps the result in range for negative input: page -1 of 4 becomes 3. The max
        // keeps the modulus at least 1.
        int count = Math.max(1, pageCount());
        return Math.floorMod(page, count);
    }

    // ---------- world ----------

    private GearKey key() {
        return new GearKey(rank, kind, tier);
    }

    private S2CArmoryData.Gear gear() {
        // Linear search of the cached list by encoded key. It returns null when the cache has
        // nothing for this key, and callers treat that as zero sets and empty lists.
        String encoded = key().encode();
        for (S2CArmoryData.Gear g : VRClientCache.armoryGear) {
            if (encoded.equals(g.key())) return g;
        }
        return null;
    }

    private int kitCount() {
        S2CArmoryData.Gear g = gear();
        return g == null ? 0 : g.armor().size();
    }

    /**
     * For an armour slot it gathers that piece from every stored set, skipping blanks, so the size
     * counts the sets that fill the slot. A hand slot gets the cached list for it. A slot this
     * kind does not use, or null, gives an empty list.
     */
    private List<String> listFor(ArmorySlot slot) {
        S2CArmoryData.Gear g = gear();
        if (g == null || slot == null) return List.of();
        if (ArmorKit.isArmorSlot(slot)) {
            List<String> out = new ArrayList<>();
            for (S2CArmoryData.Kit k : g.armor()) {
                String id = pieceOf(k, slot);
                if (!id.isEmpty()) out.add(id);
            }
            return out;
        }
        if (slot == ArmorySlot.OFFHAND) return g.offhand();
        if (slot == kind.mainSlot()) return g.main();
        if (slot == kind.sidearmSlot()) return g.sidearm();
        return List.of();
    }

    /**
     * A slot that is not an armour piece maps to "", which callers read as unset.
     */
    private static String pieceOf(S2CArmoryData.Kit kit, ArmorySlot slot) {
        return switch (slot) {
            case HEAD -> kit.head();
            case CHEST -> kit.chest();
            case LEGS -> kit.legs();
            case FEET -> kit.feet();
            default -> "";
        };
    }

    /** The automatic default for this {kind, tier}, as authorable ids. */
    private String defaultFor(ArmorySlot slot) {
        // Defaults are keyed by "KIND|tier", for example MELEE with tier 2 gives "MELEE|2", and
        // then by slot enum name. Anything missing reads as "".
        Map<String, String> map = VRClientCache.armoryDefaults.get(kind.name() + "|" + tier);
        return map == null || slot == null ? "" : map.getOrDefault(slot.name(), "");
    }

    /**
     * What the slot reads. {@code authoredOut[0]} is set when the leader
     * wrote it; when it is blank this is the <b>default</b>.
     */
    private String displayed(ArmorySlot slot, boolean[] authoredOut) {
        // The list is only consulted for hand slots; armour slots read the set on kitPage. A blank
        // result falls back to the default, which can itself be blank.
        List<String> list = listFor(slot);
        String id = "";
        if (ArmorKit.isArmorSlot(slot)) {
            // An armour slot is part of the kit the body wears, so it follows
            // the page the body wears — not the cycle.
            S2CArmoryData.Gear g = gear();
            // On the New set page kitPage equals the size, so every armour slot reads blank and
            // shows its default.
            if (g != null && kitPage < g.armor().size()) {
                id = pieceOf(g.armor().get(kitPage), slot);
            }
        } else if (!list.isEmpty()) {
            // A hand slot with several ids rotates one every CYCLE_TICKS ticks. With 3 ids at tick
            // 130, 130 / 40 = 3 and 3 % 3 = 0, so the first id is shown.
            id = list.get((ticks / CYCLE_TICKS) % list.size());
        }
        if (!id.isEmpty()) {
            if (authoredOut != null) authoredOut[0] = true;
            return id;
        }
        if (authoredOut != null) authoredOut[0] = false;
        return defaultFor(slot);
    }

    private AbstractRecruitEntity previewEntity() {
        // The body is reused while the kind is unchanged. There is no body when the client has no
        // level loaded. A failed creation leaves preview null, and drawDoll then skips the body.
        if (preview != null && previewKind == kind) return preview;
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) return null;
        try {
            preview = switch (kind) {
                case RANGED -> ModEntityTypes.BOWMAN.get().m_20615_(this.f_96541_.f_91073_);
                case CROSSBOW -> ModEntityTypes.CROSSBOWMAN.get().m_20615_(this.f_96541_.f_91073_);
                default -> ModEntityTypes.RECRUIT.get().m_20615_(this.f_96541_.f_91073_);
            };
        } catch (Throwable t) {
            preview = null;
        }
        previewKind = kind;
        return preview;
    }

    /**
     * Runs every frame from displayed, so the body shows defaults and follows the main-hand cycle.
     * The sidearm slot is never put on the body.
     */
    private void dressPreview(AbstractRecruitEntity body) {
        if (body == null) return;
        body.m_8061_(EquipmentSlot.HEAD, stackOf(displayed(ArmorySlot.HEAD, null)));
        body.m_8061_(EquipmentSlot.CHEST, stackOf(displayed(ArmorySlot.CHEST, null)));
        body.m_8061_(EquipmentSlot.LEGS, stackOf(displayed(ArmorySlot.LEGS, null)));
        body.m_8061_(EquipmentSlot.FEET, stackOf(displayed(ArmorySlot.FEET, null)));
        body.m_8061_(EquipmentSlot.MAINHAND, stackOf(displayed(kind.mainSlot(), null)));
        body.m_8061_(EquipmentSlot.OFFHAND, stackOf(displayed(ArmorySlot.OFFHAND, null)));
    }

    /**
     * ArmoryIds.build is tried first. If it gives an empty stack, a plain stack of the bare item
     * is used, or the empty stack for an unknown id. Cached stacks are shared with the preview
     * body and the renderer.
     */
    private ItemStack stackOf(String id) {
        if (id == null || id.isEmpty()) return ItemStack.f_41583_;
        ItemStack cached = stackCache.get(id);
        if (cached != null) return cached;
        ItemStack built = ArmoryIds.build(id);
        if (built.m_41619_()) {
            Item item = ArmoryIds.item(id);
            built = item == null ? ItemStack.f_41583_ : new ItemStack(item);
        }
        stackCache.put(id, built);
        return built;
    }

    // ---------- lifecycle ----------

    @Override
    public void m_86600_() {
        // The tick counter feeds the layer cycle.
        ticks++;
        // The server can change the edit flag after init. Rebuilding here brings the edit-only
        // buttons' active state in line with it.
        if (builtCanEdit != VRClientCache.armoryCanEdit) {
            builtCanEdit = VRClientCache.armoryCanEdit;
            buildWidgets();
        }
    }

    /**
     * Drawing order is background, panel, title, content, widgets, then the held item and tooltip
     * last so they sit on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(g);
        int left = panelLeft();
        int top = panelTop();
        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, C_PANEL);
        drawBorder(g, left, top, PANEL_W, PANEL_H, C_BORDER);

        g.m_280137_(this.f_96547_, "Armory — " + rank.display + " · " + kind.display + " · Tier " + tier,
                left + PANEL_W / 2, top + 8, C_TITLE);

        // Before data arrives, widgets are still drawn through super, so Back works during
        // loading.
        if (!VRClientCache.hasArmory) {
            g.m_280137_(this.f_96547_, "Loading...", left + PANEL_W / 2, top + 120, C_MUTED);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            return;
        }
        // Clamp the page each frame in case sets were removed. For example, going from 4 sets to 2
        // turns kitPage 3 into 2, the New set page.
        kitPage = Math.min(kitPage, Math.max(0, pageCount() - 1));
        int reachable = reachableTier();
        int ceiling = ceilingTier();
        // Red when the kind is never used or the tier is above the ceiling. Gold when the tier is
        // valid but not yet reached. Muted when the tier is in force.
        g.m_280056_(this.f_96547_, tierNote(reachable, ceiling), left + MARGIN, top + 65,
                !kindApplies(kind) || tier > ceiling ? C_WARN : (tier > reachable ? C_HEAD : C_MUTED), false);

        drawDoll(g, mouseX, mouseY);
        drawInventory(g, mouseX, mouseY);

        // The label sits between the pager arrows and is green only on a stored set.
        g.m_280056_(this.f_96547_, kitLabel(), left + PANEL_W - MARGIN - 118 + 20, top + 81,
                kitPage < kitCount() ? C_SET : C_MUTED, false);

        // What the cursor is carrying.
        g.m_280056_(this.f_96547_,
                heldId.isEmpty()
                        ? "Click a slot to browse, or take an item from your inventory below."
                        : "Holding " + shortId(heldId) + " — click a slot to place it.",
                left + MARGIN, invTop() - 12,
                heldId.isEmpty() ? C_MUTED : C_HEAD, false);

        if (!VRClientCache.armoryCanEdit) {
            g.m_280056_(this.f_96547_, "Read-only — only the faction leader can edit.",
                    left + MARGIN, top + PANEL_H - 38, C_WARN, false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTicks);

        if (!heldId.isEmpty()) {
            ItemStack held = stackOf(heldId);
            // Offset by 8 to centre the 16 px item on the cursor.
            if (!held.m_41619_()) g.m_280480_(held, mouseX - 8, mouseY - 8);
        }
        drawSlotTooltip(g, mouseX, mouseY);
    }

    /**
     * The checks run in order and the first match wins. With a cap of 0, ceilingTier is 1, so tier
     * 1 gets the no-automatic-armour note and tiers 2 and 3 get the capped note.
     */
    private String tierNote(int reachable, int ceiling) {
        if (!kindApplies(kind)) {
            return "NEVER USED — every Commander is a " + TroopKind.RANGED.display + " body. Use that tab.";
        }
        if (noAutoArmor() && tier <= ceiling) {
            return "No automatic armour — " + rank.display + " wear only what you set here.";
        }
        if (tier > ceiling) {
            return "NEVER USED — " + rank.display + " capped at T" + ceiling + ". Raise the Tier ceiling in the Armory.";
        }
        if (tier > reachable) {
            return "Not reached yet — " + rank.display + " at T" + reachable + " of a T" + ceiling
                    + " ceiling. The village must grow.";
        }
        return "In force now — ceiling T" + ceiling + ", faction best T" + VRClientCache.armoryBestTier + ".";
    }

    private String kitLabel() {
        int count = kitCount();
        if (kitPage >= count) return "New set";
        return "Set " + (kitPage + 1) + "/" + count;
    }

    /**
     * Only Commander is restricted, and only to RANGED. Every kind applies to every other rank.
     */
    private boolean kindApplies(TroopKind k) {
        return rank != TroopClass.COMMANDER || k == TroopKind.RANGED;
    }

    /**
     * Matches the cached row by rank name, ignoring case. It returns null when no row is cached.
     */
    private com.example.villagerecruits.network.S2CArmoryData.Row row() {
        for (com.example.villagerecruits.network.S2CArmoryData.Row r : VRClientCache.armoryRows) {
            if (rank.name().equalsIgnoreCase(r.rank())) return r;
        }
        return null;
    }

    private int reachableTier() {
        com.example.villagerecruits.network.S2CArmoryData.Row row = row();
        // With no cached row, nothing counts as reached, so every tier shows as not reached yet.
        return row == null ? 0 : row.effectiveTier();
    }

    /**
     * With no row or a negative cap, the ceiling is 3. A cap of 0 is raised to 1, and any other
     * cap stands, so a cap of 2 gives 2.
     */
    private int ceilingTier() {
        com.example.villagerecruits.network.S2CArmoryData.Row row = row();
        if (row == null) return 3;
        int cap = row.armorTierCap();
        return cap < 0 ? 3 : Math.max(1, cap);
    }

    /**
     * Only a cap of exactly 0 means no automatic armour. A missing row does not.
     */
    private boolean noAutoArmor() {
        com.example.villagerecruits.network.S2CArmoryData.Row row = row();
        return row != null && row.armorTierCap() == 0;
    }

    // ---------- paper doll ----------

    private void drawDoll(GuiGraphics g, int mouseX, int mouseY) {
        // Armour column.
        for (int i = 0; i < ArmorKit.SLOTS.length; i++) {
            // Armour slots are laid out in ArmorKit.SLOTS order at a 22 px pitch. slotAt uses the
            // same geometry for hit-testing.
            drawSlot(g, ArmorKit.SLOTS[i], armorX(), armorY() + i * 22, mouseX, mouseY);
        }

        // Hands row.
        int hx = armorX();
        // The hands row holds the main slot, then an optional sidearm slot, then offhand, 26 px
        // apart. The offhand moves left when a kind has no sidearm.
        drawSlot(g, kind.mainSlot(), hx, handsY(), mouseX, mouseY);
        hx += 26;
        if (kind.sidearmSlot() != null) {
            drawSlot(g, kind.sidearmSlot(), hx, handsY(), mouseX, mouseY);
            hx += 26;
        }
        drawSlot(g, ArmorySlot.OFFHAND, hx, handsY(), mouseX, mouseY);

        AbstractRecruitEntity body = previewEntity();
        if (body != null) {
            dressPreview(body);
            // Dressed body, facing the cursor.
            int px = panelLeft() + PANEL_W / 2 + 10;
            int py = handsY() - 6;
            // The body is drawn at size 42, anchored at px, py. The two offsets from the anchor to
            // the mouse, the vertical one measured 60 px higher, are what turn it toward the
            // cursor.
            InventoryScreen.m_274545_(g, px, py, 42,
                    (float) px - mouseX, (float) (py - 60) - mouseY, body);
        }
    }

    /**
     * One doll slot. An authored piece draws at full strength; an empty slot
     * draws the <i>automatic default</i> under a tint.
     */
    private void drawSlot(GuiGraphics g, ArmorySlot slot, int x, int y, int mouseX, int mouseY) {
        boolean hover = inBox(mouseX, mouseY, x, y, SLOT, SLOT);
        g.m_280509_(x, y, x + SLOT, y + SLOT, hover ? C_SLOT_HI : C_SLOT);
        drawBorder(g, x, y, SLOT, SLOT, C_BORDER);

        boolean[] authored = new boolean[1];
        String id = displayed(slot, authored);
        ItemStack stack = stackOf(id);
        // A blank id or an id that builds no stack leaves just the empty slot box.
        if (stack.m_41619_()) return;
        g.m_280480_(stack, x + SLOT_PAD, y + SLOT_PAD);
        if (!authored[0]) {
            // The default is tinted: present, but not set by the leader.
            g.m_280509_(x + SLOT_PAD, y + SLOT_PAD, x + SLOT_PAD + 16, y + SLOT_PAD + 16, GHOST_TINT);
            return;
        }
        // Only say more than one is waiting when the slot actually cycles.
        int count = listFor(slot).size();
        // For armour the count would be the number of sets, which the doll does not cycle through,
        // so a badge is only drawn for hand slots.
        if (!ArmorKit.isArmorSlot(slot) && count > 1) {
            g.m_280056_(this.f_96547_, String.valueOf(count), x + SLOT - 7, y + SLOT - 9, C_SET, false);
        }
    }

    // ---------- inventory ----------

    private void drawInventory(GuiGraphics g, int mouseX, int mouseY) {
        // Draws the 36 main inventory slots. Indices 0..8 are the hotbar.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        Inventory inv = this.f_96541_.f_91074_.m_150109_();
        g.m_280056_(this.f_96547_, "Your inventory", invLeft(), invTop() - 24, C_HEAD, false);

        for (int i = 0; i < 36; i++) {
            int[] xy = invSlotPos(i);
            boolean hover = inBox(mouseX, mouseY, xy[0], xy[1], INV_SLOT, INV_SLOT);
            g.m_280509_(xy[0], xy[1], xy[0] + INV_SLOT, xy[1] + INV_SLOT, hover ? C_SLOT_HI : C_SLOT);
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_()) {
                g.m_280480_(stack, xy[0] + 1, xy[1] + 1);
            }
        }
    }

    /** Inventory layout: 9-wide grid, hotbar separated below — vanilla's shape. */
    private int[] invSlotPos(int i) {
        int col;
        int row;
        // Index 20, for example, goes to column (20 - 9) % 9 = 2 and row 11 / 9 = 1. Index 4 goes
        // to hotbar row 3, which is pushed down 4 px.
        if (i < 9) {
            col = i;
            row = 3; // hotbar, just below a gap
        } else {
            col = (i - 9) % 9;
            row = (i - 9) / 9; // 0..2
        }
        return new int[]{invLeft() + col * INV_SLOT, invTop() + row * INV_SLOT + (row == 3 ? 4 : 0)};
    }

    // ---------- tooltip ----------

    private void drawSlotTooltip(GuiGraphics g, int mouseX, int mouseY) {
        ArmorySlot slot = slotAt(mouseX, mouseY);
        if (slot == null) return;
        boolean[] authored = new boolean[1];
        String id = displayed(slot, authored);

        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(slot.label));
        // The id is only blank when nothing is authored and there is no default either.
        if (id.isEmpty()) {
            lines.add(Component.m_237113_("Automatic"));
        } else {
            ItemStack stack = stackOf(id);
            // If no stack can be built, the raw id is shown instead of an item name.
            lines.add(stack.m_41619_() ? Component.m_237113_(id) : stack.m_41786_());
            lines.add(Component.m_237113_(authored[0] ? "Set by you" : "Automatic (preview)"));
        }
        lines.add(Component.m_237113_(slot.hint));
        g.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    // ---------- input ----------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Inventory pick-up.
        int invIndex = invSlotAt(mx, my);
        // Inventory hits are checked first and accept any mouse button. Clicking an empty slot
        // drops whatever was held.
        if (invIndex >= 0) {
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                ItemStack stack = this.f_96541_.f_91074_.m_150109_().m_8020_(invIndex);
                heldId = stack.m_41619_() ? "" : com.example.villagerecruits.client.ArmoryItemPicker.idOf(stack);
            }
            return true;
        }

        // Doll slots.
        ArmorySlot slot = slotAt(mx, my);
        if (slot != null) {
            // Button 1 is right-click.
            if (button == 1) {
                clearSlot(slot);
            } else if (!heldId.isEmpty()) {
                // The held item is dropped after sending, whatever the server does with the
                // action.
                placeInSlot(slot, heldId);
                heldId = "";
            } else {
                openBrowser(slot);
            }
            return true;
        }

        // A click on bare panel space drops the held item. Clicks outside the panel go to the
        // default handling.
        if (!heldId.isEmpty() && inBox(mx, my, panelLeft(), panelTop(), PANEL_W, PANEL_H)) {
            heldId = "";
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** Put {@code id} in a slot: this page for an armour piece, adding for weaponry. */
    private void placeInSlot(ArmorySlot slot, String id) {
        // An armour piece replaces that slot on the current page; on the New set page the index
        // equals the set count. A weapon is appended to the slot's list.
        if (ArmorKit.isArmorSlot(slot)) {
            send(C2SArmoryAction.Field.ARMOR_SET, slot.name(), kitPage, id);
        } else {
            send(C2SArmoryAction.Field.GEAR_ADD, slot.name(), 0, id);
        }
    }

    private void clearSlot(ArmorySlot slot) {
        // Clearing armour blanks the piece on the current page only.
        if (ArmorKit.isArmorSlot(slot)) {
            send(C2SArmoryAction.Field.ARMOR_SET, slot.name(), kitPage, "");
            return;
        }
        // Remove the piece on screen — the cycle shows one layer at a time,
        // so a right-click takes the shown one.
        boolean[] authored = new boolean[1];
        String shown = displayed(slot, authored);
        // Nothing is sent when the slot is only showing a default.
        if (authored[0] && !shown.isEmpty()) {
            send(C2SArmoryAction.Field.GEAR_REMOVE, slot.name(), 0, shown);
        }
    }

    private void openBrowser(ArmorySlot slot) {
        // Browsing needs the cached edit flag. Without it a click on an empty-handed doll slot
        // does nothing.
        if (this.f_96541_ == null || !VRClientCache.armoryCanEdit) return;
        ArmorySlot target = slot;
        this.f_96541_.m_91152_(new ArmoryItemPicker(
                rank.display + " / " + kind.display + " / T" + tier + " — " + target.label,
                id -> placeInSlot(target, id),
                () -> { // returning from the browser reopens this screen in the same state
                    // A new screen is built rather than the old one reused. Kind, tier and page
                    // carry over, the held item resets, and init sends a fresh data request.
                    ArmoryGearScreen back = new ArmoryGearScreen(parent, rank);
                    back.kind = kind;
                    back.tier = tier;
                    back.kitPage = kitPage;
                    return back;
                }));
    }

    private void send(C2SArmoryAction.Field field, String slot, int index, String value) {
        // Every action carries the current key, so switching tabs changes which gear it edits.
        VRNetwork.CHANNEL.sendToServer(new C2SArmoryAction(field, key().encode(), slot, index, value));
    }

    /** Doll slot under the cursor, or null. */
    private ArmorySlot slotAt(int mx, int my) {
        // Must mirror drawDoll's layout. If one changes without the other, clicks land on the
        // wrong slot.
        for (int i = 0; i < ArmorKit.SLOTS.length; i++) {
            if (inBox(mx, my, armorX(), armorY() + i * 22, SLOT, SLOT)) return ArmorKit.SLOTS[i];
        }
        int hx = armorX();
        if (inBox(mx, my, hx, handsY(), SLOT, SLOT)) return kind.mainSlot();
        hx += 26;
        if (kind.sidearmSlot() != null) {
            if (inBox(mx, my, hx, handsY(), SLOT, SLOT)) return kind.sidearmSlot();
            hx += 26;
        }
        if (inBox(mx, my, hx, handsY(), SLOT, SLOT)) return ArmorySlot.OFFHAND;
        return null;
    }

    /** Inventory index under the cursor, or -1. */
    private int invSlotAt(int mx, int my) {
        // Same positions as drawInventory. It returns the first index whose box holds the point.
        for (int i = 0; i < 36; i++) {
            int[] xy = invSlotPos(i);
            if (inBox(mx, my, xy[0], xy[1], INV_SLOT, INV_SLOT)) return i;
        }
        return -1;
    }

    private static boolean inBox(int mx, int my, int x, int y, int w, int h) {
        // The box is half-open: a 20 px slot at x covers x through x + 19.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String shortId(String id) {
        // Drops the namespace before the first colon, so minecraft:iron_sword shows as iron_sword.
        // An id without a colon is returned as it is.
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Four 1 px strips inside the w × h box: top, bottom, left and right.
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
