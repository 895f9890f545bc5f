package com.example.villagerecruits.firearms.musket;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.MusketCompatFlag;
import com.example.villagerecruits.events.VillageSoldierSupport;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>The upkeep sweep</b> — periodically walks the guns a faction's village soldiers and players carry
 * and applies the layers their faction's <em>current</em> tech grants: {@link MusketRifling} then
 * {@link MusketMastery}. It is <strong>idempotent</strong> (both {@code apply} methods no-op once the
 * stamp is present) so the walk is cheap on the steady path. With mastery, a resting recruit's held
 * mastered gun is also slowly mended.
 *
 * <p>The sweep is gated on {@link MusketCompatFlag#MUSKET_MOD_PRESENT} — with the musket guns absent
 * there is nothing to tune. Recruit inventories are read defensively, so a failure there degrades to
 * hand-only coverage, never a crash.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class MusketUpkeep {

    /** Sweep each recruit only every N ticks (staggered by entity id) — cheap on the steady path. */
    private static final int INTERVAL = 100;

    private MusketUpkeep() {}

    // ---- The re-apply sweep — keep recruits tech-correct as faction tech advances ----

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!MusketCompatFlag.MUSKET_MOD_PRESENT) return;
        LivingEntity e = event.getEntity();
        // Runs only on the server side; stamping NBT on the client would not persist.
        if (e.m_9236_().m_5776_()) return;
        if (!(e instanceof AbstractRecruitEntity recruit)) return;
        // The id's low six bits add an offset of 0..63, so recruits spread across ticks instead of
        // all sweeping on the same one. Example: tick count 37 with offset 63 gives 100 % 100 = 0,
        // so it sweeps.
        if ((recruit.f_19797_ + (recruit.m_19879_() & 63)) % INTERVAL != 0) return;
        // Only a village soldier is retrofitted.
        if (!VillageSoldierSupport.isVillageSoldier(recruit)) return;
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return;

        // A recruit with no recorded faction id is skipped.
        String factionId = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (factionId == null || factionId.isEmpty()) return;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return;

        boolean rifling = MusketRifling.factionHasRifling(faction);
        boolean mastery = MusketMastery.factionHasMastery(faction);
        // Both gates are read fresh on each sweep, so newly researched tech reaches guns already
        // carried.
        if (!rifling && !mastery) return; // neither tech researched — nothing to apply

        // Hands (main + off): the weapon and any second grip.
        retrofit(recruit.m_21205_(), rifling, mastery);
        retrofit(recruit.m_21206_(), rifling, mastery);
        // The carried inventory too. Defensive: a failure here silently keeps the hands-only pass above.
        try {
            Container inv = recruit.getInventory();
            if (inv != null) {
                for (int k = 0; k < inv.m_6643_(); k++) {
                    retrofit(inv.m_8020_(k), rifling, mastery);
                }
            }
        } catch (Throwable ignored) {}

        // Mastery: slowly mend a resting recruit's mastered gun.
        if (mastery) tryMend(level, recruit);
    }

    /** Stamp the current-tech layers onto one gun stack — a no-op unless it's a gun. */
    private static void retrofit(ItemStack stack, boolean rifling, boolean mastery) {
        if (stack == null || stack.m_41619_()) return;
        if (!MusketGuns.isGun(stack.m_41720_())) return;
        if (rifling) MusketRifling.apply(stack);
        if (mastery) MusketMastery.apply(stack);
    }

    // ---- Mastery mending — restore a resting mastered recruit's gun in place ----

    /**
     * Slowly restore a <em>resting</em> recruit's held mastered gun. "Resting" = no live attack target
     * and no combat within {@code MASTERY_REPAIR_COMBAT_GRACE_TICKS}. Pure item state
     * ({@link MusketMastery#repair}); no-op if already whole, not mastered, or
     * {@code MASTERY_REPAIR_PER_PASS} is 0 or less.
     */
    private static void tryMend(ServerLevel level, AbstractRecruitEntity recruit) {
        int amount = VRConfig.COMMON.MASTERY_REPAIR_PER_PASS.get();
        if (amount <= 0) return;
        ItemStack gun = recruit.m_21205_();
        // Only the main-hand gun is mended; the off hand and inventory are not.
        if (!MusketGuns.isGun(gun.m_41720_())) return;
        if (!MusketMastery.isMastered(gun)) return;
        if (gun.m_41773_() <= 0) return; // already whole
        // A live target blocks mending even when the combat grace window has passed.
        if (recruit.m_5448_() != null && recruit.m_5448_().m_6084_()) return;
        int grace = VRConfig.COMMON.MASTERY_REPAIR_COMBAT_GRACE_TICKS.get();
        if (RecruitCombatActivity.recentCombat(recruit, level.m_46467_(), grace)) return;
        MusketMastery.repair(gun, amount);
    }

    // ---- Player coverage — re-tune a faction player's carried guns as their tech advances ----

    /**
     * The periodic re-apply sweep over a faction <em>player's</em> inventory. Staggered by entity id and
     * skipped for players without a faction or whose faction has neither tech; idempotent on the
     * steady path.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!MusketCompatFlag.MUSKET_MOD_PRESENT) return;
        // Player ticks fire in two phases; filtering to END keeps it to one check per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Only server-side players are swept; client players are ignored.
        if (!(event.player instanceof ServerPlayer player)) return;
        if ((player.f_19797_ + (player.m_19879_() & 63)) % INTERVAL != 0) return;

        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) return;
        boolean rifling = MusketRifling.factionHasRifling(faction);
        boolean mastery = MusketMastery.factionHasMastery(faction);
        if (!rifling && !mastery) return;

        Inventory inv = player.m_150109_();
        // Players get the whole inventory swept, with no separate hand pass as for recruits.
        for (int i = 0; i < inv.m_6643_(); i++) {
            retrofit(inv.m_8020_(i), rifling, mastery);
        }
    }
}
