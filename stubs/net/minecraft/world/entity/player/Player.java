// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (SRG names kept): keeps the game profile, inventory (equipment reads and writes it), open menu and shield cooldown.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    /** inventoryMenu: the menu of the player's own inventory. */
    public final InventoryMenu f_36095_;
    /** containerMenu: the menu the player has open (its own inventory when none). */
    public AbstractContainerMenu f_36096_;
    /** Game time until which the shield stays disabled. */
    private long shieldDisabledUntil;

    /** Builds a player standing at a block position. */
    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
        m_20084_(profile.getId());
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    /** getGameProfile. */
    public GameProfile m_36316_() { return gameProfile; }

    /** getInventory. */
    public Inventory m_150109_() { return inventory; }

    /** getName: the profile's name. */
    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    /** getScoreboardName: players are on the scoreboard by name. */
    @Override
    public String m_6302_() { return gameProfile.getName(); }

    /** isSpectator. */
    public abstract boolean m_5833_();

    /** isCreative. */
    public abstract boolean m_7500_();

    /** displayClientMessage: shown as chat or above the hotbar; plain players keep no screen. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** getItemBySlot: hands and armour live in the inventory. */
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - 2);
        };
    }

    /** setItemSlot: writes to the inventory. */
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.ordinal() - 2, stack);
        }
    }

    /** drop: throws the stack in front of the player as an item entity in the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity drop = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        m_9236_().m_7967_(drop);
        return drop;
    }

    /** disableShield: stops blocking; the shield stays down for 5 seconds (100 ticks). */
    public void m_36384_(boolean sprinting) {
        m_5810_();
        shieldDisabledUntil = m_9236_().m_46467_() + 100;
    }
}
