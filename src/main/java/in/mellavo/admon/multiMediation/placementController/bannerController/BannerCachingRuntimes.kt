/*
 * Parses the banner-caching runtime string into the fields that BannerCaching reads. The input
 * holds "#"-separated sets, each a ":"-separated record of at least 15 positions. The first set
 * whose variant list contains the requested variant is applied and alone decides the result. Empty
 * positions keep the current value, so defaults or values from earlier loads survive. Network
 * overrides are only ever added to networksToConsider, never removed, and price-ceiling settings
 * go into the BannerPriceCeiling that pcbRuntimes exposes.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.util.Logger

class BannerCachingRuntimes {
    var adUnitsToInit: MutableList<String> = mutableListOf()
    /**
     * Seconds-style default of 30 that stays in place when position 3 of the matching set is
     * empty.
     */
    var timeToInitialize = 30
    var refreshInterval: MutableList<String> = mutableListOf()
    var reloadInterval: MutableList<String> = mutableListOf()
    /**
     * Maps a network name to its (refresh, reload) pair, filled from position 7 as
     * name@refresh@reload entries separated by "^".
     */
    var networksToConsider:MutableMap<String,Pair<Int, Int>> = mutableMapOf()
    var showEarliestLoadedFlag = false
    /**
     * A default of 0 lets any calendar day qualify unless a runtime set overrides it.
     */
    var payerMinDiff = 0
    var nonPayerMinDiff = 0
    var bannerPriceCeiling: BannerPriceCeiling = BannerPriceCeiling()

    val pcbRuntimes: BannerPriceCeiling
        get() = bannerPriceCeiling

    fun loadRuntimes(runtimeString: String, bannerVariant: Int): Boolean {
        val TAG = "MultiMediation:"
        try {
            // An example set is "1_2:0_3:a_b:30:1:45_60:10_20:netX@15@5:2:...". It holds the
            // variants, the payer_nonPayer thresholds, the units, the init time, the flag, the
            // refresh list, the reload list and the networks, followed by positions 8 to 14 for
            // price ceiling.
            val runtimeList: List<String> = runtimeString.split("#")
            for(runtimeSet in runtimeList) {
                if(runtimeSet.isEmpty()) continue
                val runtime = runtimeSet.split(":")
                // A set with fewer than 15 fields is silently skipped rather than failing the
                // load, and any fields beyond index 14 are ignored.
                if(runtime.size < 15) continue

                // Variants are matched as exact "_" tokens, so "1_3" matches variant 3 but not
                // variant 13.
                if (!runtime[0].split("_").contains(bannerVariant.toString())) {
                    continue
                }

                if (runtime[1].isNotEmpty()) {
                    // payerMinDiff
                    val minDiffs : List<String> = runtime[1].split("_")
                    // A single threshold fails the whole load, while non-numeric thresholds throw
                    // and reach the outer catch, which also returns false.
                    if(minDiffs.size < 2) {
                        Logger.d("Mediation:", "bannerCaching: loadRuntimes: payer min diff incorrect, turning off feature")
                        return false
                    }
                    // Index 0 is the payer threshold and index 1 the non-payer threshold, and a
                    // value of -1 makes BannerCaching reject that group.
                    payerMinDiff = minDiffs[0].toInt()
                    nonPayerMinDiff = minDiffs[1].toInt()
                }
                if (runtime[2].isNotEmpty()) {
                    // Ad Units to Inititalise
                    adUnitsToInit = runtime[2].split("_").toMutableList()
                }
                if (runtime[3].isNotEmpty()) {
                    // time to intialize
                    timeToInitialize = runtime[3].toInt()
                }
                // Only the exact value "1" enables the flag, so any other non-empty value turns it
                // off.
                if (runtime[4].isNotEmpty()) {
                    // show earliest loaded flag
                    showEarliestLoadedFlag = runtime[4] == "1"
                }
                if (runtime[5].isNotEmpty()) {
                    // refresh interval
                    refreshInterval = runtime[5].split("_").toMutableList()
                }
                if (runtime[6].isNotEmpty()) {
                    // reload Interval list
                    reloadInterval = runtime[6].split("_").toMutableList()
                }
                try {
                    // Empty or "-1" means no overrides. The inner try means a malformed entry
                    // drops only itself and any later entries, keeping those already added and
                    // letting parsing continue. Entries that do not split into exactly three parts
                    // are skipped.
                    if (runtime[7].isNotEmpty() && runtime[7] != "-1") {
                        val networks: List<List<String>> =
                            runtime[7].split("^").toMutableList().map { it.split("@") }
                        for (network in networks) {
                            if (network.size != 3) continue
                            networksToConsider.put(
                                network[0],
                                Pair(network[1].toInt(), network[2].toInt())
                            )
                        }
                    }
                }
                catch (e: Exception)
                {
                    Logger.e("MultiMediation:", "Exception in bannerCaching", e)
                }
                // From here on, a bad number throws to the outer catch and returns false, but the
                // fields already assigned in this pass stay changed.
                if (runtime[8].isNotEmpty()) {
                    // pcb min diff
                    bannerPriceCeiling.minDiff = runtime[8].toInt()
                }
                if (runtime[9].isNotEmpty()) {
                    // pcb BannerImpsForBucket
                    bannerPriceCeiling.bannerImpsForBucket = runtime[9].split("@").toMutableList()
                }
                // Every "_" item must be an integer, for example "0_1_2", or the whole load fails.
                if (runtime[10].isNotEmpty()) {
                    // pcb adLoadBucket
                    bannerPriceCeiling.adLoadBucket = runtime[10].split("_").map { it.toInt() }.toMutableList()
                }
                if (runtime[11].isNotEmpty()) {
                    // pcb ceilMultipliers
                    bannerPriceCeiling.ceilMultipliers = runtime[11].split("@").toMutableList()
                }
                if (runtime[12].isNotEmpty()) {
                    // pcb floorMultipliers
                    bannerPriceCeiling.floorMultipliers = runtime[12].split("@").toMutableList()
                }
                if (runtime[13].isNotEmpty()) {
                    // pcb minCpmCeil
                    bannerPriceCeiling.minCpmCeil = runtime[13].toDouble()
                }
                if (runtime[14].isNotEmpty()) {
                    // pcb maxCpmFloor
                    bannerPriceCeiling.maxCpmFloor = runtime[14].toDouble()
                }

                Logger.d(TAG, "bannerCaching: loadRuntimes: payerMinDiff: $payerMinDiff")
                Logger.d(TAG, "bannerCaching: loadRuntimes: nonPayerMinDiff: $nonPayerMinDiff")
                Logger.d(TAG, "bannerCaching: loadRuntimes: adUnitsToInit: $adUnitsToInit")
                Logger.d(TAG, "bannerCaching: loadRuntimes: timeToInitialize: $timeToInitialize")
                Logger.d(TAG, "bannerCaching: loadRuntimes: showEarliestLoadedFlag: $showEarliestLoadedFlag")
                Logger.d(TAG, "bannerCaching: loadRuntimes: refreshInterval: $refreshInterval")
                Logger.d(TAG, "bannerCaching: loadRuntimes: reloadInterval: $reloadInterval")
                Logger.d(TAG, "bannerCaching: loadRuntimes: networks: $networksToConsider")
                Logger.d(TAG, "bannerCaching: loadRuntimes: pcbRuntimes.minDiff: ${bannerPriceCeiling.minDiff}")
                Logger.d(TAG, "bannerCaching: loadRuntimes: pcbRuntimes.bannerImpsForBucket: ${bannerPriceCeiling.bannerImpsForBucket}")
                Logger.d(TAG, "bannerCaching: loadRuntimes: pcbRuntimes.adLoadBucket: ${bannerPriceCeiling.adLoadBucket}")
                Logger.d(TAG, "bannerCaching: loadRuntimes: pcbRuntimes.ceilMultipliers: ${bannerPriceCeiling.ceilMultipliers}")
                Logger.d(TAG, "bannerCaching: loadRuntimes: pcbRuntimes.floorMultipliers: ${bannerPriceCeiling.floorMultipliers}")
                Logger.d(TAG, "bannerCaching: loadRuntimes: pcbRuntimes.minCpmCeil: ${bannerPriceCeiling.minCpmCeil}")
                Logger.d(TAG, "bannerCaching: loadRuntimes: pcbRuntimes.maxCpmFloor: ${bannerPriceCeiling.maxCpmFloor}")

                // The three lists must have equal length because BannerCaching indexes them in
                // parallel, so 2 units with 2 refresh values and 3 reload values returns false,
                // leaving the parsed values in place.
                if(reloadInterval.size == refreshInterval.size && reloadInterval.size == adUnitsToInit.size) {
                    return true
                }
                Logger.d(TAG, "bannerCaching: loadRuntimes: runtimes length do not match, turning off feature")
                return false
            }
            // This is reached only when no set has the requested variant or every matching set was
            // skipped for having too few fields.
            Logger.d("Mediation:", "bannerCaching: loadRuntimes: user Not in any eligible set of variant, turning off feature.")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "bannerCaching: loadRuntimes: error parsing runtimes, turning feature off", e)
        }
        return false
    }

}
