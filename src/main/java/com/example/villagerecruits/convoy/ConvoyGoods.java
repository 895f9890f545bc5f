package com.example.villagerecruits.convoy;

import java.util.List;

/**
 * The equipment goods (exact item ids of the village's equipment stock) a convoy may carry next
 * to the material families: the war materials a village or an ally at war runs short of.
 */
final class ConvoyGoods {

    private ConvoyGoods() {}

    private static final List<String> EQUIPMENT = List.of(
            "iron_ingot", "gold_ingot", "minecraft:diamond", "minecraft:gunpowder");

    /** Equipment-stock keys a convoy can ship. */
    static List<String> shippableEquipment() {
        return EQUIPMENT;
    }
}
