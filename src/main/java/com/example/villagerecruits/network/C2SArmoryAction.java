package com.example.villagerecruits.network;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.WeaponChoice;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Leader-only Armory edit. One packet carries every Armory change, handled by
 * one validated handler.
 *
 * <p>{@link #handle} re-checks leadership: the GUI hides the editor from
 * commoners but a crafted packet must still be refused. The server applies the
 * change and pushes back the fresh Armory state so the open screen shows the
 * result.</p>
 *
 * <h3>The fields</h3>
 * <ul>
 *   <li>{@link Field#WEAPON} / {@link Field#ARMOR_TIER} / {@link Field#SHIELD} /
 *       {@link Field#ENCHANTS} — the rank policy.</li>
 *   <li>{@link Field#GEAR_ADD} / {@link Field#GEAR_REMOVE} / {@link Field#GEAR_CLEAR} —
 *       edit one loadout list ({@code slot}, {@code value}).</li>
 *   <li>{@link Field#ARMOR_SET} / {@link Field#ARMOR_REMOVE_KIT} — edit one armour
 *       set ({@code slot}, and {@code index} which set, added at the end when it
 *       points one past the list).</li>
 *   <li>{@link Field#COPY_TO_TIERS} — copy the gear set being edited to every
 *       other tier.</li>
 *   <li>{@link Field#RESET_ALL} — wipe every override back to Auto.</li>
 * </ul>
 */
public class C2SArmoryAction {

    /**
     * Codes travel by enum position, so reordering or inserting constants changes what an
     * already-built client's packet means.
     */
    public enum Field {
        WEAPON, ARMOR_TIER, SHIELD, ENCHANTS,
        RESET_ALL,
        GEAR_ADD, GEAR_REMOVE, GEAR_CLEAR,
        ARMOR_SET, ARMOR_REMOVE_KIT, COPY_TO_TIERS
    }

    /** Most armour sets one gear set may hold. */
    public static final int MAX_KITS = 8;

    /** Most alternatives one loadout slot may hold. */
    public static final int MAX_ALTERNATIVES = 8;

    /**
     * One packet shape serves every field, so slot, index and value are empty or zero when the
     * field does not use them.
     */
    private final Field field;
    /** A rank name, or an encoded {@link GearKey}. */
    private final String target;
    private final String slot;
    private final int index;
    private final String value;

    public C2SArmoryAction(Field field, String target, String value) {
        this(field, target, "", 0, value);
    }

    public C2SArmoryAction(Field field, String target, String slot, int index, String value) {
        this.field = field;
        // Null strings become empty here, so the handlers can trim and compare without null
        // checks.
        this.target = target == null ? "" : target;
        this.slot = slot == null ? "" : slot;
        this.index = index;
        this.value = value == null ? "" : value;
    }

    /**
     * The write order must match the read order in decode exactly: field, target, slot, index,
     * value.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(field);
        buf.m_130070_(target);
        buf.m_130070_(slot);
        // Only the sender clamps the index. A packet can still carry a negative index, so the
        // handlers bound it again.
        buf.m_130130_(Math.max(0, index));
        buf.m_130070_(value);
    }

    public static C2SArmoryAction decode(FriendlyByteBuf buf) {
        Field field = buf.m_130066_(Field.class);
        return new C2SArmoryAction(field, buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(C2SArmoryAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The work runs on the server thread; the checks and edits below must stay inside this
        // lambda.
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;

            // RE-CHECK: a crafted packet must not bypass the GUI's own guard.
            if (!VRQueries.isTeamLeader(sp)) {
                reply(sp, "Only the faction leader can change the Armory.");
                return;
            }
            // Armory state is read and stored through this level no matter which dimension the
            // player is in.
            ServerLevel level = sp.m_20194_().m_129783_();
            String factionId = VRQueries.viewerId(sp);
            VillageFaction faction = factionId == null ? null : VillageFactionManager.getFaction(factionId);
            if (faction == null) {
                reply(sp, "Your faction has no village data yet.");
                return;
            }

            // Every branch falls through to the echo below, even when the edit was refused, so the
            // screen always redraws.
            switch (msg.field) {
                case WEAPON, ARMOR_TIER, SHIELD, ENCHANTS -> applyPolicy(level, sp, faction, msg);
                case RESET_ALL -> {
                    ArmoryAccess.reset(level, faction);
                    reply(sp, "Armory reset — every rank back to Auto.");
                }
                default -> applyGear(level, sp, faction, msg);
            }

            // Echo the new state so the still-open screen redraws with the truth.
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), VRQueries.buildArmory(level, sp));
        });
        ctx.setPacketHandled(true);
    }

    /**
     * An unknown rank name drops the packet with no chat line.
     */
    private static void applyPolicy(ServerLevel level, ServerPlayer sp, VillageFaction faction, C2SArmoryAction msg) {
        var rank = com.example.villagerecruits.armory.TroopClass.byName(msg.target);
        if (rank == null) return;
        var loadout = ArmoryAccess.loadoutFor(faction, rank).copy();
        switch (msg.field) {
            case WEAPON -> loadout.weapon = WeaponChoice.byName(msg.value);
            // An unreadable or out-of-range tier is stored as -1, not rejected.
            case ARMOR_TIER -> loadout.armorTierCap = parseTier(msg.value);
            case SHIELD -> loadout.shield = Loadout.ShieldRule.byName(msg.value);
            case ENCHANTS -> loadout.enchants = Loadout.EnchantPref.byName(msg.value);
            default -> { return; }
        }
        ArmoryAccess.setLoadout(level, faction, rank, loadout);
        // The value is echoed as sent, e.g. "armor_tier = 2".
        reply(sp, rank.display + ": " + msg.field.name().toLowerCase(java.util.Locale.ROOT) + " = " + msg.value);
    }

    /**
     * The gear set is written back only after a case finishes normally. Every early return leaves
     * the stored set untouched.
     */
    private static void applyGear(ServerLevel level, ServerPlayer sp, VillageFaction faction, C2SArmoryAction msg) {
        var key = GearKey.decode(msg.target);
        if (key == null) return;
        var gear = ArmoryAccess.editableGear(faction, key);

        switch (msg.field) {
            case GEAR_ADD -> {
                ArmorySlot slot = ArmorySlot.byName(msg.slot);
                // A null list means this slot has no list for this gear kind, and the edit is
                // ignored.
                List<String> list = gear.listFor(slot, key.kind());
                if (list == null) return;
                // The size limit is checked before the item. A full slot is refused even for an id
                // it already holds.
                if (list.size() >= MAX_ALTERNATIVES) {
                    reply(sp, "That slot already holds " + MAX_ALTERNATIVES + " alternatives.");
                    return;
                }
                // This also refuses a null slot, so slot is non-null for the reply below.
                if (!acceptable(sp, faction, msg.value, slot)) return;
                String id = msg.value.trim();
                // Duplicates are skipped silently, but the reply still reports the add.
                if (!list.contains(id)) list.add(id);
                reply(sp, describe(key) + ": " + slot.label + " += " + id
                        + (list.size() > 1 ? "  (" + list.size() + " alternatives)" : ""));
            }
            case GEAR_REMOVE -> {
                List<String> list = gear.listFor(ArmorySlot.byName(msg.slot), key.kind());
                if (list == null) return;
                // The value is trimmed to match how ids were stored on add. An id not in the list
                // changes nothing.
                list.remove(msg.value.trim());
            }
            case GEAR_CLEAR -> {
                List<String> list = gear.listFor(ArmorySlot.byName(msg.slot), key.kind());
                if (list == null) return;
                list.clear();
            }
            case ARMOR_SET -> {
                ArmorySlot slot = ArmorySlot.byName(msg.slot);
                if (!ArmorKit.isArmorSlot(slot)) return;
                // The index is clamped into 0..size, so any index past the end means "append".
                // With 3 sets, index 7 becomes 3 and creates a fourth set.
                int setIndex = Math.min(Math.max(0, msg.index), gear.armor.size());
                // Only an append can reach the cap. With 8 sets, an index of 8 or more is refused,
                // while 0..7 still edits an existing set.
                if (setIndex >= MAX_KITS) {
                    reply(sp, "That is already " + MAX_KITS + " armour sets — enough variety for any village.");
                    return;
                }
                // A blank value skips the intake gate and stores an empty id in that slot.
                if (!msg.value.isBlank() && !acceptable(sp, faction, msg.value, slot)) return;
                gear.kit(setIndex).set(slot, msg.value.trim());
                gear.pruneKits();
            }
            case ARMOR_REMOVE_KIT -> {
                // This index is not clamped: anything outside the current list is ignored rather
                // than pointing at another set.
                if (msg.index < 0 || msg.index >= gear.armor.size()) return;
                gear.armor.remove(msg.index);
            }
            case COPY_TO_TIERS -> {
                // Tiers run 1..3. The tier being edited is skipped here and written by the store
                // after the switch.
                for (int tier = 1; tier <= 3; tier++) {
                    if (tier == key.tier()) continue;
                    ArmoryAccess.storeGear(level, faction, new GearKey(key.rank(), key.kind(), tier), gear);
                }
                reply(sp, describe(key) + ": copied to the other tiers.");
            }
            default -> { return; }
        }
        ArmoryAccess.storeGear(level, faction, key, gear);
    }

    /** The intake gate for an item stored in a kit.
     *
     *  <p>The item must exist; a TACZ gun item must name a gun variant TACZ
     *  knows, not the bare gun item; the faction must have the technology it
     *  needs; and it must be something that can be supplied. Each refusal tells
     *  the player why; an accepted item that is not free reports its cost.</p> */
    private static boolean acceptable(ServerPlayer sp, VillageFaction faction, String rawId, ArmorySlot slot) {
        // Every refusal returns false before any item is stored. The checks run in order:
        // existence, gun variant, research, then supply.
        if (slot == null) return false;
        String itemId = rawId == null ? "" : rawId.trim();
        if (itemId.isEmpty()) return false;
        var item = ArmoryIds.item(itemId);
        if (item == null) {
            reply(sp, "Unknown item: " + itemId);
            return false;
        }
        String variant = ArmoryIds.variant(itemId);
        // An id carrying a variant is accepted only on a bare TACZ gun item whose variant TACZ
        // knows.
        if (variant != null) {
            var gun = net.minecraft.resources.ResourceLocation.m_135820_(variant);
            if (!com.example.villagerecruits.firearms.FirearmArsenal.isBareTaczGunItem(item)
                    || gun == null
                    || !com.example.villagerecruits.firearms.FirearmArsenal.taczKnowsGun(gun)) {
                reply(sp, "Unknown weapon: " + itemId);
                return false;
            }
        } else if (com.example.villagerecruits.firearms.FirearmArsenal.isBareTaczGunItem(item)) {
            reply(sp, "That is a TACZ gun item, not a specific gun - pick the actual weapon from your inventory so the village knows which one to build.");
            return false;
        }
        // RESEARCH GATE. An item whose technology the faction lacks cannot be
        // stored, so the leader is told at the moment of the mistake.
        var blocked = com.example.villagerecruits.armory.TechRequirements.blockingTech(faction, itemId);
        if (blocked != null) {
            sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("[Armory] ")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD)
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("Locked: ").m_130940_(net.minecraft.ChatFormatting.RED))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(itemId + " requires the ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(blocked.display).m_130940_(net.minecraft.ChatFormatting.AQUA))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(" technology.").m_130940_(net.minecraft.ChatFormatting.GRAY)));
            return false;
        }

        var price = com.example.villagerecruits.armory.cost.ArmoryPricing.priceOf(sp.m_284548_(), itemId);
        if (price.isRefused()) {
            sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("[Armory] ")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD)
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("Cannot be supplied: ").m_130940_(net.minecraft.ChatFormatting.RED))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(price.refusal() + ".").m_130940_(net.minecraft.ChatFormatting.GRAY)));
            return false;
        }
        // A priced item is still accepted; the cost is only reported.
        if (!price.isFree()) {
            sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("[Armory] ")
                    .m_130940_(net.minecraft.ChatFormatting.GOLD)
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("Each one costs ").m_130940_(net.minecraft.ChatFormatting.GRAY))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(price.describe()).m_130940_(net.minecraft.ChatFormatting.YELLOW)));
        }
        return true;
    }

    private static String describe(GearKey key) {
        return key.rank().display + " / " + key.kind().display + " / T" + key.tier();
    }

    /**
     * "0".."3" are kept, with surrounding spaces allowed. "4", "-2" or "x" all give -1.
     */
    private static int parseTier(String raw) {
        try {
            int t = Integer.parseInt(raw.trim());
            return (t < 0 || t > 3) ? -1 : t;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void reply(ServerPlayer sp, String text) {
        sp.m_213846_(net.minecraft.network.chat.Component
                .m_237113_("[Armory] ").m_130940_(net.minecraft.ChatFormatting.GOLD)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(text)
                        .m_130940_(net.minecraft.ChatFormatting.GRAY)));
    }
}
