/*
 * Holds the constants used by the shared-data exchange between games. It gives the JSON keys for
 * the result that XPromoUtil builds and the default pairing of package names to numeric game ids.
 * XPromoUtil queries those pairs when its caller supplies no usable lists.
 */
package com.fenrera.wordpal.pspn;

/**
 * PSPN (cross-promotion) configuration.
 */
public class XPromoConstants {
    public static final String GLOBAL_SHARED_PREF = "wotr_pref";
    public static final String GAME_ID_AS_STRING = "game_id";
    /**
     * ALL_GAMES_DATA, CROSS_GAME_PROGRESS, GAME_ID_AS_STRING and LAST_UPDATE are the keys of the
     * JSON object that XPromoUtil sends after a fetch.
     */
    public static final String ALL_GAMES_DATA = "allGamesData";
    public static final String CROSS_GAME_PROGRESS = "crossGameProgress";
    public static final String LAST_UPDATE = "last_update";
    public static final int CONTACTS_REQUEST_ID = 3224;
    public static final String PREF_CONTACTS_PERM = "contacts_permission";

    public static final int CountryCodes = 2130837504;
    // Package ids of the games queried for shared data; index-aligned with PSGAMEIDS
    public static final String[] PSGamesPackageIds = new String[]{
            "in.mellavo.wordtrip",
            "in.mellavo.tripcross",
            "in.crossy.daily_crossword",
            "in.WordSearch.WordBliss",
            "in.cardgame.solitaire",
            "com.fenrera.wordpal",
            "in.crossword.wordplanet",
            "in.daily_puzzle.crossword",
            "in.mellavo.wordbingo",
            "in.tripeaks.solitaire",
            "in.mellavo.wordsearch"
    };
    /**
     * Entry i is the id for package i. For example, the sixth package, which equals this app's own
     * package, pairs with 10, the same id DBHelper writes. Both arrays must keep the same length
     * and order.
     */
    public static final int[] PSGAMEIDS = new int[] {
            9,
            11,
            8,
            14,
            16,
            10,
            15,
            17,
            20,
            18,
            22
    };
}
