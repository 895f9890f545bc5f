// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArmorItem (SRG names kept): a piece of armour with its slot, defense and toughness from the game's numbers.
package net.minecraft.world.item;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorItem extends Item {

    private final EquipmentSlot slot;
    private final int defense;
    private final float toughness;

    /** Builds an armour piece. */
    public ArmorItem(EquipmentSlot slot, int defense, float toughness, int durability, Properties properties) {
        super(properties.m_41503_(durability));
        this.slot = slot;
        this.defense = defense;
        this.toughness = toughness;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != this.slot) return ImmutableMultimap.of();
        UUID id = UUID.nameUUIDFromBytes(("armor:" + slot.m_20751_()).getBytes());
        // Unlike the game's fixed per-slot UUIDs, this stub derives the UUID from the slot name,
        // and it never adds netherite's knockback resistance.
        return ImmutableMultimap.of(
                Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", defense, AttributeModifier.Operation.ADDITION),
                Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", toughness, AttributeModifier.Operation.ADDITION));
    }
}
