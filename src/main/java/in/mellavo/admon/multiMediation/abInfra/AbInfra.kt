/*
 * Keeps one process-wide table from ad unit names to AdUnitPlacementData. The table is filled
 * either from a download keyed by the application's build number or, when that yields nothing,
 * from built-in entries chosen by the configured game id. Callers get the shared AbInfra through
 * getInstance, run loadAdUnitData from a coroutine, and then read entries by name with
 * getPlacementsInfoForAdUnit or getDefaultAdUnitIdForAdUnit. The table lives in a private object
 * rather than in the instance, so every AbInfra reads and writes the same map, including one built
 * with the public constructor. Lookups made before loading finishes see whatever the map holds at
 * that moment, and it starts empty.
 */
package `in`.mellavo.admon.multiMediation.abInfra

import `in`.mellavo.admon.AdmonMediation

/**
 * Instances carry no state of their own; every method reads or writes the map held in
 * SingleTonAbInfra.
 */
class AbInfra {

    /**
     * Holds the shared instance and the name-to-placement map; as a Kotlin object it exists once
     * per process and is initialised on first access.
     */
    private object SingleTonAbInfra {
        /**
         * Null until getInstance first runs; only getInstance writes it, so after that it keeps
         * pointing at the same AbInfra.
         */
        var abInfra: AbInfra? = null
        /**
         * Keyed by ad unit name. It starts empty, is replaced as a whole by a non-empty download,
         * and otherwise has entries added or overwritten by loadDefaultAdUnits. Because it is a
         * var, code must read it through SingleTonAbInfra each time; a reference kept earlier can
         * point to a map that a later download has replaced.
         */
        var adUnitPlacements = mutableMapOf<String, AdUnitPlacementData>()
    }


    companion object {
        /**
         * One downloader serves every load; it is created with the companion object, before any
         * AbInfra instance exists.
         */
        private val abInfraJsonDownloader = AbJsonDownloader()

        /**
         * Creates the AbInfra on the first call and returns that same object on every later call.
         */
        fun getInstance(): AbInfra {
            if (SingleTonAbInfra.abInfra == null) {
                SingleTonAbInfra.abInfra = AbInfra()
            }
            // Non-null here because the branch above assigns the field whenever it was null.
            return SingleTonAbInfra.abInfra!!
        }
    }
    /**
     * Being a suspend function, this can only run from a coroutine or another suspend function.
     * Call it before the lookups below; until it completes, they return null or an empty string
     * for every name, unless an earlier load already filled the map.
     */
    suspend fun loadAdUnitData()
    {
        // The build number goes to the downloader as text, so the value held by applicationData is
        // turned into its toString form first.
        val buildNumber = AdmonMediation.getInstance().applicationData.buildNumber.toString()
        // A null result and an empty map are handled the same way below: both fall back to the
        // built-in entries.
        val adUnits = abInfraJsonDownloader.getAdUnits(buildNumber)
        if (adUnits != null) {
            // isEmpty only checks that at least one name came back. A non-empty download that
            // lacks a name callers need is still used as is, and no built-in entry fills that gap.
            if (!adUnits.isEmpty())
                // Swaps in the downloaded map wholesale, dropping every entry loaded before,
                // built-in ones included.
                SingleTonAbInfra.adUnitPlacements = adUnits
            else {
                // Empty download: the built-in entries are written into the current map. It is not
                // cleared first, so entries from an earlier successful load stay in place unless a
                // built-in entry with the same name overwrites them.
                loadDefaultAdUnits()
            }
        } else {
            // No result at all takes the same fallback, with the same merge into whatever the map
            // already holds.
            loadDefaultAdUnits()
        }
    }

    /**
     * Returns the whole placement record for a name, or null when the name has no entry. For
     * example, AMBN2 returns null when gameId() is 8 and the built-in set was loaded, since that
     * branch never writes AMBN2.
     */
    fun getPlacementsInfoForAdUnit(adUnitName: String) : AdUnitPlacementData? {
        return SingleTonAbInfra.adUnitPlacements[adUnitName]
    }

    fun getDefaultAdUnitIdForAdUnit(adUnitName: String) : String {
        // Example: with the game 8 built-in set loaded, AMIT0 gives "YOUR_ADMOB_AD_UNIT_ID_3". For
        // a name with no entry, the safe call yields null and orEmpty turns it into "", so this
        // never returns null. Callers cannot tell a missing entry from one whose default id is
        // empty.
        return SingleTonAbInfra.adUnitPlacements[adUnitName]?.defaultAdUnit.orEmpty()
    }


    // Built-in ad unit ids per game, used when no ad unit config could be downloaded.
    private fun loadDefaultAdUnits() {
        // gameId() is evaluated again in each else-if, and the chain takes the first match among
        // 8, 9, 11, 14, 15, 26 and 24, in that order. Any other id matches no branch and leaves
        // the map untouched, so after a failed first download it stays empty.
        if (AdmonMediation.getInstance().admonConfig.gameId() == 8) {
            // Every entry here is built from a default ad unit id plus a mutable map from Double
            // keys to ad unit ids. In this entry three keys share one id, which a map allows,
            // since only keys must be unique. A key repeated inside one mutableMapOf call would
            // keep only its last pair.
            SingleTonAbInfra.adUnitPlacements["AMBN0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_1", mutableMapOf(
                0.02 to "YOUR_ADMOB_AD_UNIT_ID_2",
                0.04 to "YOUR_ADMOB_AD_UNIT_ID_2",
                0.06 to "YOUR_ADMOB_AD_UNIT_ID_2",
            ))
            // Assigning with [] overwrites any existing entry under the same name, so built-in
            // values replace leftovers of that name from an earlier load.
            SingleTonAbInfra.adUnitPlacements["AMBN1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_2", mutableMapOf(
                0.02 to "YOUR_ADMOB_AD_UNIT_ID_1",
            ))
            // Game 8 writes eight names in total: AMBN0, AMBN1, AMIT0, AMIT1, AMIT2, MXIT0, MXRV0
            // and AMRV0. For this game, any other name returns null unless an earlier load left it
            // in the map.
            SingleTonAbInfra.adUnitPlacements["AMIT0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_3", mutableMapOf(
                0.03 to "YOUR_ADMOB_AD_UNIT_ID_4",
                0.05 to "YOUR_ADMOB_AD_UNIT_ID_5",
            ))
            // AMIT1 and AMRV0 get the same default id and the same key-to-id pairs, but each
            // mutableMapOf call builds its own map. Changing one entry's map later therefore
            // leaves the other unchanged.
            SingleTonAbInfra.adUnitPlacements["AMIT1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_6", mutableMapOf(
                0.07 to "YOUR_ADMOB_AD_UNIT_ID_7",
                0.08 to "YOUR_ADMOB_AD_UNIT_ID_8",
            ))
            // AMIT2 and MXIT0 hold the same three key-to-id pairs but different default ids; their
            // maps are separate objects as well.
            SingleTonAbInfra.adUnitPlacements["AMIT2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_3", mutableMapOf(
                0.02 to "YOUR_ADMOB_AD_UNIT_ID_3",
                0.04 to "YOUR_ADMOB_AD_UNIT_ID_3",
                0.06 to "YOUR_ADMOB_AD_UNIT_ID_3"
            ))
            SingleTonAbInfra.adUnitPlacements["MXIT0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_1", mutableMapOf(
                0.02 to "YOUR_ADMOB_AD_UNIT_ID_3",
                0.04 to "YOUR_ADMOB_AD_UNIT_ID_3",
                0.06 to "YOUR_ADMOB_AD_UNIT_ID_3"
            ))
            // An empty mutableMapOf() gives MXRV0 no keyed ids, only its default one. The key and
            // value types are inferred from AdUnitPlacementData's constructor.
            SingleTonAbInfra.adUnitPlacements["MXRV0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_2", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_6", mutableMapOf(
                0.07 to "YOUR_ADMOB_AD_UNIT_ID_7",
                0.08 to "YOUR_ADMOB_AD_UNIT_ID_8",
            ))
        }
        else if (AdmonMediation.getInstance().admonConfig.gameId() == 9) {
            // In game 9 every entry has only a default id and an empty keyed map. Twenty names are
            // written: twelve starting with AM and eight with MX.
            SingleTonAbInfra.adUnitPlacements["AMBN0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_9", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_10", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_11", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_12", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_13", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_14", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_15", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_16", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_17", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_18", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_19", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_20", mutableMapOf())

            // Game 9 writes three MXBN names, so MXBN3 is not set by this branch.
            SingleTonAbInfra.adUnitPlacements["MXBN0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_3", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_4", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_5", mutableMapOf())

            // MXIT also stops at suffix 2 here, so MXIT3 is not set for this game.
            SingleTonAbInfra.adUnitPlacements["MXIT0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_6", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_7", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_8", mutableMapOf())

            // Only MXRV0 and MXRV1 exist for game 9. A request for MXRV2 returns null from
            // getPlacementsInfoForAdUnit and an empty string from getDefaultAdUnitIdForAdUnit.
            SingleTonAbInfra.adUnitPlacements["MXRV0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_9", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_10", mutableMapOf())

        }
        else if (AdmonMediation.getInstance().admonConfig.gameId() == 11) {
            // Game 11 writes 24 names: the AM and MX groups each cover BN, IT and RV with suffixes
            // 0 to 3, all with empty keyed maps.
            SingleTonAbInfra.adUnitPlacements["AMBN0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_21", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_22", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_23", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_24", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_25", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_26", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_27", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_28", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_29", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_30", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_31", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_32", mutableMapOf())

            // Unlike games 9, 14 and 24, this branch includes MXBN3, MXIT3, MXRV2 and MXRV3.
            SingleTonAbInfra.adUnitPlacements["MXBN0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_11", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_12", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_13", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_14", mutableMapOf())

            SingleTonAbInfra.adUnitPlacements["MXIT0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_15", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_16", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_17", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_18", mutableMapOf())


            SingleTonAbInfra.adUnitPlacements["MXRV0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_19", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_20", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_21", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_22", mutableMapOf())


        } else if (AdmonMediation.getInstance().admonConfig.gameId() == 14) {
            // Game 14 writes seventeen names. Its AMBN entries and all of its MX entries have
            // empty keyed maps, while AMIT0 to AMIT2 and AMRV0 to AMRV1 each get the four keys
            // 0.1, 0.3, 0.5 and 0.7.
            SingleTonAbInfra.adUnitPlacements["AMBN0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_33", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_34", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_35", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_36", mutableMapOf())
            // The keys are Double literals, so a lookup by key matches only the exact same Double
            // value. A computed value such as 0.3 - 0.2 evaluates to 0.09999999999999998 and would
            // not find the 0.1 key.
            SingleTonAbInfra.adUnitPlacements["AMIT0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_37", mutableMapOf(
                0.1 to "YOUR_ADMOB_AD_UNIT_ID_38",
                0.3 to "YOUR_ADMOB_AD_UNIT_ID_39",
                0.5 to "YOUR_ADMOB_AD_UNIT_ID_40",
                0.7 to "YOUR_ADMOB_AD_UNIT_ID_41",
            ))
            SingleTonAbInfra.adUnitPlacements["AMIT1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_42", mutableMapOf(
                0.1 to "YOUR_ADMOB_AD_UNIT_ID_43",
                0.3 to "YOUR_ADMOB_AD_UNIT_ID_44",
                0.5 to "YOUR_ADMOB_AD_UNIT_ID_45",
                0.7 to "YOUR_ADMOB_AD_UNIT_ID_46",
            ))
            SingleTonAbInfra.adUnitPlacements["AMIT2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_47", mutableMapOf(
                0.1 to "YOUR_ADMOB_AD_UNIT_ID_48",
                0.3 to "YOUR_ADMOB_AD_UNIT_ID_49",
                0.5 to "YOUR_ADMOB_AD_UNIT_ID_50",
                0.7 to "YOUR_ADMOB_AD_UNIT_ID_51",
            ))

            // Game 14 has only AMRV0 and AMRV1; AMRV2 and AMRV3, which games 9, 11, 15, 26 and 24
            // all write, are absent here.
            SingleTonAbInfra.adUnitPlacements["AMRV0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_52", mutableMapOf(
                0.1 to "YOUR_ADMOB_AD_UNIT_ID_53",
                0.3 to "YOUR_ADMOB_AD_UNIT_ID_54",
                0.5 to "YOUR_ADMOB_AD_UNIT_ID_55",
                0.7 to "YOUR_ADMOB_AD_UNIT_ID_56",
            ))
            // AMRV1 reuses the ids under keys 0.1 and 0.5 from AMRV0, but has its own ids under
            // 0.3 and 0.7 and its own default id.
            SingleTonAbInfra.adUnitPlacements["AMRV1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_57", mutableMapOf(
                0.1 to "YOUR_ADMOB_AD_UNIT_ID_53",
                0.3 to "YOUR_ADMOB_AD_UNIT_ID_58",
                0.5 to "YOUR_ADMOB_AD_UNIT_ID_55",
                0.7 to "YOUR_ADMOB_AD_UNIT_ID_59",
            ))

            // The MX names for game 14 stop at suffix 2 for BN and IT and at suffix 1 for RV.
            SingleTonAbInfra.adUnitPlacements["MXBN0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_23", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_24", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_25", mutableMapOf())


            SingleTonAbInfra.adUnitPlacements["MXIT0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_26", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_27", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_28", mutableMapOf())

            SingleTonAbInfra.adUnitPlacements["MXRV0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_29", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_30", mutableMapOf())

        } else if (AdmonMediation.getInstance().admonConfig.gameId() == 15) {
            // Game 15 writes the same 24 names as game 11, with different ids and every keyed map
            // empty.
            SingleTonAbInfra.adUnitPlacements["AMBN0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_60", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_61", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_62", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_63", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_64", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_65", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_66", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_67", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_68", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_69", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_70", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_71", mutableMapOf())

            SingleTonAbInfra.adUnitPlacements["MXBN0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_31", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_32", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_33", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_34", mutableMapOf())


            SingleTonAbInfra.adUnitPlacements["MXIT0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_35", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_36", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_37", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_38", mutableMapOf())

            SingleTonAbInfra.adUnitPlacements["MXRV0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_39", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_40", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_41", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_42", mutableMapOf())
        }

        else if (AdmonMediation.getInstance().admonConfig.gameId() == 26) {
            // Game 26 is tested before game 24. Each test is an equality check against a distinct
            // number, so this order does not change which branch runs. This branch also writes all
            // 24 names with empty keyed maps.
            SingleTonAbInfra.adUnitPlacements["AMBN0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_72", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_73", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_74", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_75", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_76", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_77", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_78", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_79", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_80", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_81", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_82", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_83", mutableMapOf())

            SingleTonAbInfra.adUnitPlacements["MXBN0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_43", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_44", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_45", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_46", mutableMapOf())


            SingleTonAbInfra.adUnitPlacements["MXIT0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_47", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_48", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_49", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_50", mutableMapOf())

            SingleTonAbInfra.adUnitPlacements["MXRV0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_51", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_52", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_53", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV3"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_54", mutableMapOf())

        }
        else if (AdmonMediation.getInstance().admonConfig.gameId() == 24) {
            // Game 24 writes nineteen names: all twelve AM names, then MXBN0 to MXBN2, MXIT0 to
            // MXIT1 and MXRV0 to MXRV1.
            SingleTonAbInfra.adUnitPlacements["AMBN0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_84", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_85", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_86", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMBN3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_87", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_88", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_89", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_90", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMIT3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_91", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV0"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_92", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV1"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_93", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV2"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_94", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["AMRV3"] = AdUnitPlacementData("YOUR_ADMOB_AD_UNIT_ID_95", mutableMapOf())

            SingleTonAbInfra.adUnitPlacements["MXBN0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_55", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_56", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXBN2"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_57", mutableMapOf())


            // For this game MXIT stops at suffix 1, so MXIT2 and MXIT3 return null unless an
            // earlier load left them.
            SingleTonAbInfra.adUnitPlacements["MXIT0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_58", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXIT1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_59", mutableMapOf())


            // Nothing is returned to loadAdUnitData. The entries written in any branch reach
            // callers only through the shared map that the lookup methods read.
            SingleTonAbInfra.adUnitPlacements["MXRV0"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_60", mutableMapOf())
            SingleTonAbInfra.adUnitPlacements["MXRV1"] = AdUnitPlacementData("YOUR_MAX_AD_UNIT_ID_61", mutableMapOf())
        }
    }
}
