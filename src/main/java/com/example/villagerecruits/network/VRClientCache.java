package com.example.villagerecruits.network;

import java.util.List;
import java.util.Map;

/**
 * Client side: what the S2C messages last brought, read by the screens and the map overlay.
 * Every field is written on the client thread by a message handler and cleared on logout.
 */
public final class VRClientCache {

    private VRClientCache() {}

    // ---- Armory (S2CArmoryData) ----

    /** One row per rank. */
    public static List<S2CArmoryData.Row> armoryRows = List.of();
    /** The faction's gear sets, keyed by encoded gear key. */
    public static List<S2CArmoryData.Gear> armoryGear = List.of();
    /** "KIND|tier" -> slot name -> default item id. */
    public static Map<String, Map<String, String>> armoryDefaults = Map.of();
    /** Item id -> whether the village can supply it, and at what cost. */
    public static Map<String, S2CArmoryData.Quote> armoryQuotes = Map.of();
    /** Item ids only the village makes. */
    public static List<String> armoryVillageSupplied = List.of();
    /** Best equipment tier the faction can outfit. */
    public static int armoryBestTier = 0;
    /** Whether the viewer may edit the armory (the faction leader). */
    public static boolean armoryCanEdit = false;
    /** Whether any armory data has arrived yet. */
    public static boolean hasArmory = false;

    // ---- Research (S2CTechData) ----

    /** One row per offered technology. */
    public static List<S2CTechData.Row> techRows = List.of();
    /** Whether research is enabled on the server. */
    public static boolean techTreeEnabled = false;
    /** The running research projects. */
    public static List<S2CTechData.Job> techJobs = List.of();
    /** Research slots the faction has. */
    public static int techSlots = 1;
    /** A line on how to get another slot; empty when none. */
    public static String techSlotHint = "";
    /** Stock key -> units the faction can spend. */
    public static Map<String, Integer> techStock = Map.of();
    /** Whether the free starter pick can still be taken. */
    public static boolean techStarterAvailable = false;
    /** Whether any research data has arrived yet. */
    public static boolean hasTech = false;

    // ---- Map and overview (S2CMarkerData, S2COverviewData) ----

    /** Village markers. */
    public static List<Marker> markers = List.of();
    /** Fights in progress. */
    public static List<Marker.BattleMarker> battles = List.of();
    /** Travelling supply convoys. */
    public static List<Marker.ConvoyMarker> convoys = List.of();
    /** The faction overview last sent; null until one arrives. */
    public static S2COverviewData overview = null;

    /** Forgets everything, so one server's data never shows on the next. */
    public static void clear() {
        armoryRows = List.of();
        armoryGear = List.of();
        armoryDefaults = Map.of();
        armoryQuotes = Map.of();
        armoryVillageSupplied = List.of();
        armoryBestTier = 0;
        armoryCanEdit = false;
        hasArmory = false;

        techRows = List.of();
        techTreeEnabled = false;
        techJobs = List.of();
        techSlots = 1;
        techSlotHint = "";
        techStock = Map.of();
        techStarterAvailable = false;
        hasTech = false;

        markers = List.of();
        battles = List.of();
        convoys = List.of();
        overview = null;
    }
}
