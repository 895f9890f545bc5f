package com.example.villagerecruits.technology;

/**
 * Presentation categories for technologies, each with its display name.
 */
public enum TechCategory {
    MILITARY("Military"),
    LOGISTICS("Logistics"),
    AGRICULTURE("Agriculture"),
    FRONTIER("Frontier");

    /**
     * Display text only; lookups elsewhere go by the constant.
     */
    public final String display;

    TechCategory(String display) {
        this.display = display;
    }
}
