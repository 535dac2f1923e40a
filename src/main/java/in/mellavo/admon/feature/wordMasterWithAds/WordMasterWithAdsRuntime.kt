/*
 * Parses a colon-separated runtime string into per-flow minimum day values and tile number lists.
 * It chooses a payer or non-payer slice, then a bucket picked by getUserBucket from puzzle clears
 * per active day over the last seven days. The owner must set totalPuzzleClears before calling
 * loadRuntimes, since the average is computed from it there. Fields start at -1 or empty, and a
 * failure partway can leave earlier fields set while loadRuntimes returns false.
 */
package `in`.mellavo.admon.feature.wordMasterWithAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class WordMasterWithAdsRuntime {
    // runtime variables
    var gateLogicMinDiff = -1
        private set
    var doubleLogicMinDiff = -1
        private set
    var autoTriggerLogicMinDiff = -1
        private set
    private var gateTileNumbersList: List<Int> = listOf()
    private var doubleTileNumbersList: List<Int> = listOf()
    private var autoTriggerTileNumbersList: List<Int> = listOf()
    /**
     * Each read sorts into a new list, so callers always see ascending tile numbers whatever order
     * the runtime string used.
     */
    val gateTileNumbers get(): List<Int> = gateTileNumbersList.sorted()
    val doubleTileNumbers get(): List<Int> = doubleTileNumbersList.sorted()
    val autoTriggerTileNumbers get(): List<Int> = autoTriggerTileNumbersList.sorted()
    var totalPuzzleClears = 0L
        set

    // runtime calculated variables
    var clearsPerDauDays = 0.0
        private set
    var clearBucket = -1
        private set


    fun loadRuntimes(runtime: String): Boolean {
        // reading runtimes
        if (!MediationUtil.isValidString(runtime)) {
            return false
        }
        try {
            val runtimesCompList = runtime.split(":") // comp stands for component
            // Seven components are read: three minimum-day fields, bucket thresholds, then gate,
            // double-reward and auto-trigger tiles.
            if (runtimesCompList.size < 7) {
                Logger.d("Feature:", "wordMaster: runtime length less "+ runtimesCompList.size) // runtimes not loaded
                return false
            }
            // payer: 0 ;  non-payer: 1
            val index = if (AdmonMediation.instance.applicationData.payerStatus) 0 else 1
            // these are the correct last 7 days not last 7 day including today
            val dMinusNthDay = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
            val dMinusNthDay7th = MediationUtil.getDMinusNthDayMidnightTimestamp(7)
            val calendarDay = AdmonMediation.instance.applicationData.calendarDay
            val historicalClient = AdmonMediation.instance.featureController.historicalClient
            val dauDaysInLast7Days = historicalClient.getDauDaysLastNDays(dMinusNthDay7th, dMinusNthDay)
            // Averages over active days only, guarding against zero: 12 clears over 4 active days
            // gives 3.0.
            clearsPerDauDays = if (dauDaysInLast7Days == 0) 0.0 else totalPuzzleClears.toDouble() / dauDaysInLast7Days.toDouble()
            Logger.d("Feature:", "wordMaster: calendarDay: $calendarDay")
            Logger.d("Feature:", "wordMaster: totalPuzzleClears: $totalPuzzleClears")
            Logger.d("Feature:", "wordMaster: dauDaysInLast7Days: $dauDaysInLast7Days")
            Logger.d("Feature:", "wordMaster: clearsPerDauDays: $clearsPerDauDays")

            // Each "_" pair holds the payer value first, so "2_4" gives 2 for a payer and 4 for a
            // non-payer; a missing slice or non-number throws and lands in the catch.
            gateLogicMinDiff = runtimesCompList[0].split("_")[index].toInt()
            doubleLogicMinDiff = runtimesCompList[1].split("_")[index].toInt()
            autoTriggerLogicMinDiff = runtimesCompList[2].split("_")[index].toInt()
            clearBucket = getUserBucket(runtimesCompList[3].split("^")[index], clearsPerDauDays )
            if (clearBucket < 0) {
                Logger.d("Feature:", "wordMaster: clear bucket not calculated correctly $clearBucket")
                return false
            }
            // Tile components nest three separators: "^" splits payer groups, "@" splits buckets
            // and "_" splits tiles, so with bucket 1 the group "1_2@5_3_8" yields [5, 3, 8], read
            // back as [3, 5, 8].
            gateTileNumbersList = runtimesCompList[4].split("^")[index].split("@")[clearBucket].split("_").map { it.toInt() }
            doubleTileNumbersList = runtimesCompList[5].split("^")[index].split("@")[clearBucket].split("_").map { it.toInt() }
            autoTriggerTileNumbersList = runtimesCompList[6].split("^")[index].split("@")[clearBucket].split("_").map { it.toInt() }

            Logger.d("Feature:", "wordMaster: clearBucket: $clearBucket")
            Logger.d("Feature:", "wordMaster: gateLogicMinDiff $gateLogicMinDiff")
            Logger.d("Feature:", "wordMaster: doubleLogicMinDiff $doubleLogicMinDiff")
            Logger.d("Feature:", "wordMaster: autoTriggerLogicMinDiff $autoTriggerLogicMinDiff")
            // tile number getters return sorted lists
            Logger.d("Feature:", "wordMaster: gateTileNumbers $gateTileNumbers")
            Logger.d("Feature:", "wordMaster: doubleTileNumbers $doubleTileNumbers")
            Logger.d("Feature:", "wordMaster: autoTriggerTileNumbers $autoTriggerTileNumbers")
            return true
        } catch (e: Exception) {
            Logger.e("Feature:","wordMaster: exception in parsing runtimes $e")
            return false
        }
    }

    /**
     * Returns the highest index whose threshold the value meets, scanning from the last entry
     * down: thresholds "0_2.5_5" with 3.0 skip 5, match 2.5 and give 1, while a negative value
     * matches none and gives -1.
     */
    private fun getUserBucket(runtimeData: String, puzzleClearsPerDau: Double): Int {
        // all we have is puzzle clears per dau
        // now parse runtimeData
        if (!MediationUtil.isValidString(runtimeData)) {
            return -1
        }
        // exception case
        if (runtimeData == "-1") {
            return -1
        }
        try {
            val puzzleClearsPerDauForBuckets = runtimeData.split("_").map { it.toDouble() }
            for (index in puzzleClearsPerDauForBuckets.size-1 downTo 0) {
                if (puzzleClearsPerDau >= puzzleClearsPerDauForBuckets[index]) {
                    return index
                }
            }
            // if nothing found, the user is not eligible
            return -1
        } catch (e: Exception) {
            Logger.e("Feature:","wordMaster: exception while calculating bucket $runtimeData $e")
            return -1
        }
    }

    /**
     * Colon-joined summary for the health check; it leaves out the bucket and the clears average.
     */
    override fun toString(): String {
        return "${gateLogicMinDiff}:${doubleLogicMinDiff}:${autoTriggerLogicMinDiff}:${gateTileNumbers}:${doubleTileNumbers}:${autoTriggerTileNumbers}"
    }
}
