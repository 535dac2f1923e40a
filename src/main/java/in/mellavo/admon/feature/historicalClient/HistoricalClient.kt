/*
 * Keeps a per-user history of ad requests, impressions, clicks, purchases, crashes and puzzle
 * clears, and answers queries over it by delegating storage and queries to HistoricClientModel.
 * initialize builds the model from the database and settings, then runs a one-time data migration,
 * clears previous data and creates today's DAU row before it sets isInitialized. After that it
 * applies any pending full-screen impression saved in settings and records the user's purchase
 * state for the session. The public listeners and getters check isInitialized first and return
 * early or a default value. Most ad listeners do their writes on IO coroutines so the caller does
 * not wait. sendHistoricClientTracking walks back through 7-day windows and reports the aggregates
 * through trackAd.
 */
package `in`.mellavo.admon.feature.historicalClient

import com.russhwolf.settings.Settings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class HistoricalClient {

    // model
    internal var historicClientModel: HistoricClientModel? = null
    /**
     * Becomes true only after the model exists, cleanup has run and today's DAU row is created. If
     * initialize throws before that point, it stays false and every gated method does nothing.
     * That also keeps the historicClientModel!! dereferences from running on a null model.
     */
    var isInitialized = false
    internal var fullScreenImpressionData: ImpressionData? = null

    // settings
    internal var settings: Settings? = null

    /**
     * Per-session impression counts keyed by placement, read only by getImpsCountForPlacement in
     * this class. A placement with no entry counts as 0.
     */
    internal var placementImpsCurrSession: MutableMap<Int, Int> = mutableMapOf()

    // ============================== Initialization ==============================

    suspend fun initialize(database: MainAppDatabase, userSettings: Settings) {
        // Any failure during initialization is logged and swallowed, so the caller is not told.
        // isInitialized may then still be false, which leaves the whole client inert.
        try {
            Logger.d("Feature:", "HistoricalClient: Starting initialization")

            // settings must be assigned before checkAndMigrateFlutterData and
            // checkAndUpdatePendingImpression run, because both dereference it with !!.
            settings = userSettings
            historicClientModel = HistoricClientModel(database, userSettings)

            // Run the flutter data migration unless it was already done, then mark it as done.
            checkAndMigrateFlutterData()

            // Clean up previous data
            historicClientModel!!.clearPreviousData()

            // Create a new row/data for DAU rollover today
            historicClientModel!!.createNewDauData()

            // Set here, after the DAU row is created but before the two calls below, because both
            // checkAndUpdatePendingImpression and updateUserDataAtSessionStart return immediately
            // while the flag is false.
            isInitialized = true

            // Update any pending full screen impression data
            checkAndUpdatePendingImpression()

            // Update user data
            updateUserDataAtSessionStart(
                AdmonMediation.instance.applicationData.payerStatus,
                AdmonMediation.instance.admonConfig.isSubscriber(),
                AdmonMediation.instance.admonConfig.totalIAPAmount(),
                AdmonMediation.instance.admonConfig.purchaseTimestamp(),
                AdmonMediation.instance.admonConfig.walletBalance(),
                AdmonMediation.instance.applicationData.firstSessionOfTheDay,
                AdmonMediation.instance.admonConfig.isUserNoAdsBuyer()
            )

            Logger.d("Feature:", "HistoricalClient: initialization complete")

            // showAllImpressionData has no isInitialized check of its own, so it relies on being
            // called only after the flag is set above.
            showAllImpressionData()

        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: Exception in historic client initialize", e)
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike the session-start update, which is
     * launched on an IO coroutine.
     */
    fun updateUserPurchase(purchaseAmt: Double, isSubscription: Boolean, isNoAdsBuyer: Boolean) {
        if(!isInitialized) return
        try {
            historicClientModel!!.updateUserPurchase(purchaseAmt, isSubscription, isNoAdsBuyer)
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateUserPurchase", e)
        }
    }

    /**
     * The launched task takes the same values in a different order (timestamp first, wallet
     * balance last). Keep both argument lists in step when either signature changes.
     */
    private fun updateUserDataAtSessionStart(
        isPayer: Boolean,
        isSubscription: Boolean,
        totalIapAmt: Double,
        lastPurchaseTimestamp: Long,
        walletBalance: Int,
        isFirstSession: Boolean,
        isNoAdsBuyer: Boolean
    ) {
        if(!isInitialized) return
        try {
            // A fresh CoroutineScope is made per call and is not tied to any lifecycle. The
            // surrounding try only covers launching the coroutine; an exception thrown inside the
            // task is not caught here.
            CoroutineScope(Dispatchers.IO).launch {
                updateUserDataAtSessionStartTask(lastPurchaseTimestamp, isPayer, totalIapAmt, isSubscription, isNoAdsBuyer, isFirstSession, walletBalance)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateUserDataAtSessionStart", e)
        }
    }

    /**
     * Writes synchronously through the model. Exceptions are logged, not rethrown.
     */
    fun updateCrashesData(crashTime: Int, crashCount: Int) {
        if(!isInitialized) return
        try {
            historicClientModel!!.updateCrashesData(crashTime, crashCount)
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateCrashesData", e)
        }
    }

    fun resetCrashesDataForUser() {
        if(!isInitialized) return
        try {
            historicClientModel!!.resetCrashesDataForUser()
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: resetCrashesDataForUser", e)
        }
    }

    // ============================== Listeners ==============================
    fun onAdRequest(adUnitName: String) {
        if(!isInitialized) return

        // The three ad listeners share one upsert and differ only in which counter gets the 1:
        // (1,0,0) for a request, (0,1,0) for a load and (0,0,1) for a failed load. There is no try
        // here, so failures inside the coroutine surface through the coroutine's handler rather
        // than this method.
        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 1, 0, 0)
        }
    }

    fun onAdLoaded(adUnitName: String) {
        if(!isInitialized) return

        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 0, 1, 0)
        }
    }

    fun onAdLoadFailed(adUnitName: String) {
        if(!isInitialized) return

        CoroutineScope(Dispatchers.IO).launch {
            historicClientModel!!.upsertAdUnitData(adUnitName, 0, 0, 1)
        }
    }

    fun onImpressionReceived(adUnitName: String, adType: Int, gamePlacement: Int, mediationSource: Int, revenue: Double, multiplierValue: Double) {
        if(!isInitialized) return
        try {
            // As with the session-start update, the try guards only the launch, not
            // onImpressionReceivedTask itself.
            CoroutineScope(Dispatchers.IO).launch {
                onImpressionReceivedTask(adType, gamePlacement, mediationSource, revenue, adUnitName, multiplierValue)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: onImpressionReceived", e)
        }
    }

    fun onAdClick(adType: Int, gamePlacement: Int, mediationSource: Int, adUnitName: String) {
        if(!isInitialized) return
        try {
            CoroutineScope(Dispatchers.IO).launch {
                onAdClickTask(adType, gamePlacement, mediationSource, adUnitName)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: onAdClick", e)
        }
    }

    fun onAdHidden() {
        if(!isInitialized) return

        // Re-checks settings for a full-screen impression stored while the ad was open, and
        // records it once the ad has closed.
        ExecutorUtil.launchIO {
            checkAndUpdatePendingImpression()
            Logger.d("Feature:", "HistoricalClient: Pending impression check completed")
        }
    }

    fun onPuzzleClear(data: JsonObject) {
        if(!isInitialized) return

        try {
            val puzzleType = data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: ""
            // A missing puzzleTime key gives -1, while a key whose value is not an integer or is
            // JSON null gives 0. For example, {"puzzleTime": 42} yields 42 with puzzleType "", and
            // {"puzzleType":"x"} yields -1.
            val timeTaken = when {
                data.containsKey("puzzleTime") -> {
                    val timeEpoch = data["puzzleTime"]?.jsonPrimitive?.intOrNull ?: 0
                    timeEpoch
                }
                else -> -1
            }

            CoroutineScope(Dispatchers.IO).launch {
                onPuzzleClearTask(timeTaken, puzzleType)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: onPuzzleClear", e)
        }
    }

    // ============================== Save Data ==============================
    fun onAppPause() {
        if(!isInitialized) return
        try {
            // Saves model data on the default dispatcher when the app pauses. The try covers only
            // scheduling the work.
            ExecutorUtil.launchDefault({
                historicClientModel!!.saveData()
            })
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: onAppPause", e)
        }
    }

    // ============================== getCustomSignal methods ==============================
    fun getTotalCrashDaysForDauDays(numDauDays: Int, logicToRun: String): Int {
        if(!isInitialized) return 0

        // Counts the stored crash rows to decide whether enough history exists for the requested
        // window.
        val totalDauRows = historicClientModel!!.getTotalCrashesEntries()

        // With "revert_logic", too little history short-circuits to 1 without querying. For
        // example, 3 rows with numDauDays 7 gives 1. Any other logic string, or enough rows, goes
        // to the model with logicToRun passed through.
        if(totalDauRows <= numDauDays && logicToRun =="revert_logic"){
            return 1
        }

        return historicClientModel!!.getTotalCrashesForDauDays(numDauDays, logicToRun)
    }

    fun getTotalCrashesForDauDays(numDauDays: Int): Int {
        if(!isInitialized) return 0

        return historicClientModel!!.getTotalCrashesForDauDays(numDauDays)
    }

    fun getTotalCrashesEntries(): Int {
        if(!isInitialized) return 0

        return historicClientModel!!.getTotalCrashesEntries()
    }

    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int {
        if(!isInitialized) return 0
        return historicClientModel!!.getDauDaysLastNDays(startTimeStamp, endTimeStamp)
    }

    suspend fun getRevenueLatestNImps(adType: Int, count: Int): List<Double> {
        if(!isInitialized) return mutableListOf()
        // A two-argument call resolves to this overload rather than the one with defaults, since
        // Kotlin prefers the candidate that needs no default values. Unlike that overload,
        // exceptions here propagate to the caller.
        return historicClientModel!!.getRevenueLatestNImps(adType.toLong(), -1, -1, count.toLong())
    }

    suspend fun getRevenueLatestNImps(adType: Int, maxImpsCount: Int, gamePlacement:Int = -1, mediationSource: Int = -1): List<Double> {
        if (!isInitialized) return listOf()
        try {
            return historicClientModel!!.getRevenueLatestNImps(adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), maxImpsCount.toLong())
        }catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            // On failure the exception goes to the config's logger and an empty list is returned,
            // the same as before initialization.
            return listOf()
        }
    }

    suspend fun getRecordCountForAdType(adType: Int): Int {
        // -1 marks "not initialized", so callers can tell it apart from a real count of 0.
        if(!isInitialized) return -1
        return historicClientModel!!.getImpressionCount(adType.toLong(), -1, -1)
    }

    suspend fun getAverageRevenueOfLastNImpressions(adType: Int, count: Int): Double {
        if(!isInitialized) return -1.0
        return historicClientModel!!.getAverageRevenueNImps(adType.toLong(), -1, -1, count.toLong())
    }

    /**
     * Returns -1.0 before initialization but 0.0 when the query throws, so the two cases stay
     * distinguishable to callers.
     */
    suspend fun getAvgRevenue(adType: Int, gamePlacement: Int, mediationSource: Int, minImps: Int, maxImps: Int, useMultiplier: Int): Double {
        if(!isInitialized) return -1.0
        try {
            return historicClientModel!!.getAvgRevenue(
                adType.toLong(),
                gamePlacement.toLong(),
                mediationSource.toLong(),
                minImps.toLong(),
                maxImps.toLong(),
                useMultiplier.toLong())
        }catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return 0.0
        }
    }

    fun getUserPayerStatus(): Boolean {
        if(!isInitialized) return false
        return historicClientModel!!.getUserPayerStatus()
    }
    fun getUserSubscriptionStatus(): Boolean {
        if(!isInitialized) return false
        return historicClientModel!!.getUserSubscriptionStatus()
    }
    fun getUserNoAdsStatus(): Boolean {
        if(!isInitialized) return false
        return historicClientModel!!.getUserNoAdsStatus()
    }

    /**
     * Property form of getUserNoAdsStatus, so it shares the same false default before
     * initialization.
     */
    internal val userNoAdsStatus: Boolean get() = getUserNoAdsStatus()

    fun getIapRevLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if(!isInitialized) return 0.0
        return historicClientModel!!.getIapSumLastNDays(startTimeStamp, endTimeStamp)
    }

    suspend fun getTotalRevLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if(!isInitialized) return 0.0
        // Ad revenue is summed over every ad type, placement and source within the timestamps. IAP
        // revenue for the same range is then added.
        val adRev = getAdRevenueLastNDays(startTimeStamp, endTimeStamp)
        val iapRev = getIapRevLastNDays(startTimeStamp, endTimeStamp)
        return adRev + iapRev
    }

    suspend fun getTotalRevForUser(): Double {
        if (!isInitialized) return 0.0

        val iapRev = historicClientModel!!.getTotalIapRev()
        // Lifetime aggregate across all types, placements and sources. A missing result or a
        // missing revenue_sum key counts as 0.0 ad revenue.
        val lifetimeData = historicClientModel!!.getLifetimeData(-1, -1, -1)
        val adRev = lifetimeData?.get("revenue_sum")?.toDouble() ?: 0.0

        return iapRev + adRev
    }

    fun getTotalIapRevForUser(): Double {
        if(!isInitialized) return 0.0
        return historicClientModel!!.getTotalIapRev()
    }

    fun getImpsCountForPlacement(placement: Int): Int {
        if(!isInitialized) return 0
        // Comes from the in-memory session map, not from the database, so it resets with each new
        // instance.
        return placementImpsCurrSession[placement] ?: 0
    }

    suspend fun getLifetimeImpsCountForPlacement(placement: Int): Int {
        if(!isInitialized) return 0
        val lifetimeData = historicClientModel!!.getLifetimeData(-1, placement.toLong(), -1)
        return lifetimeData?.get("imps")?.toInt() ?: 0
    }

    suspend fun getLifetimeImpsClickForAdType(adType: Int): Pair<Int, Int>? {
        if(!isInitialized) return null
        // Returns null before initialization, when there is no lifetime row, or when either the
        // imps or the clicks value is missing.
        val lifetimeData = historicClientModel!!.getLifetimeData(adType.toLong(), -1, -1) ?: return null
        val impsCount = lifetimeData["imps"]?.toInt() ?: return null
        val clicksCount = lifetimeData["clicks"]?.toInt() ?: return null
        return Pair(impsCount, clicksCount)
    }

    suspend fun getClickCountLastNDays(adType: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        if(!isInitialized) return 0
        // Reads only the clicks entry of the aggregate for the given type and timestamp range. A
        // missing key gives 0.
        return historicClientModel!!.getAggregatedDataLastNDays(adType.toLong(), -1, -1, startTimeStamp, endTimeStamp)["clicks"]?.toInt() ?: 0
    }

    suspend fun getImpsCountLastNDays(adType: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        if(!isInitialized) return 0
        return historicClientModel!!.getAggregatedDataLastNDays(adType.toLong(), -1, -1, startTimeStamp, endTimeStamp)["imps"]?.toInt() ?: 0
    }

    /**
     * The pair is (impression count, revenue sum) over at most maxImpsCount recent impressions.
     * Failures are logged under the "MultiMediation:" tag and give (0, 0.0).
     */
    suspend fun getImpsRevenueSumForAdType(adType: Int, maxImpsCount: Int, gamePlacement:Int = -1, mediationSource: Int = -1):Pair<Int, Double> {
        if (!isInitialized) return Pair(0, 0.0)
        return try {
            historicClientModel!!.getLastNImpsRevenueSum(
                adType.toLong(),
                gamePlacement.toLong(),
                mediationSource.toLong(),
                maxImpsCount
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            Pair(0, 0.0)
        }
    }

    // Returns the number of impressions since the given timestamp (in seconds, as rows are stored)
    suspend fun getImpsSinceTimeStampForAdType(adType: Int, timeStamp: Long): Int {
        // -1 before initialization, distinct from a genuine count of zero.
        if (!isInitialized) return -1
        return historicClientModel!!.getImpsSinceTimeStamp(
            adType.toLong(),
            -1,
            -1,
            timeStamp
        )
    }

    // ============================== getCustomPlayerSignal methods ==============================
    suspend fun getPlacementImpsCountLastNDays(gamePlacement: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        if (!isInitialized) return 0
        // Uses mediation source -1 and keeps only the impression count, discarding the revenue
        // half of the pair.
        return getPlacementImpsLastNDays(gamePlacement, -1, startTimeStamp, endTimeStamp).first
    }

    // =====================================================================================================================
    // ============================== Historic Data ==============================
    // =====================================================================================================================

    private suspend fun showAllImpressionData(){
        historicClientModel!!.showAllImpressionData()
    }

    /**
     * Private helper for getTotalRevLastNDays. Errors yield 0.0 so a failed query does not break
     * the total.
     */
    private suspend fun getAdRevenueLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        if(!isInitialized) return 0.0

        try {
            val adData = historicClientModel!!.getAggregatedDataLastNDays(-1,-1,-1, startTimeStamp, endTimeStamp)

            return adData["revenue_sum"]?.toDouble() ?: 0.0
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAdRevenueLastNDays", e)
            return 0.0
        }
    }


    /**
     * Also feeds sendHistoricClientTracking. Missing keys or any exception give 0 impressions and
     * 0.0 revenue, which the tracker then reports as "0" averages.
     */
    private suspend fun getPlacementImpsLastNDays(gamePlacement: Int, mediationSource: Int, startTimeStamp: Long, endTimeStamp: Long): Pair<Int, Double> {
        if(!isInitialized) return Pair(0, 0.0)

        try {
            val adData = historicClientModel!!.getAggregatedDataLastNDays(-1, gamePlacement.toLong(), mediationSource.toLong(), startTimeStamp, endTimeStamp)

            val impsCount = adData["imps"]?.toInt() ?: 0
            val adRev = adData["revenue_sum"]?.toDouble() ?: 0.0

            return Pair(
                first = impsCount,
                second = adRev
            )
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getPlacementImpsLastNDays", e)
            return Pair(0, 0.0)
        }
    }

    suspend fun getPuzzleClearDetailsLastNDays(startTimeStamp: Long, endTimeStamp: Long): Pair<Long, Long> {
        if(!isInitialized) return Pair(0, 0)
        return historicClientModel!!.getPuzzleClearDetailsLastNDays(startTimeStamp, endTimeStamp)
    }

    fun getAdUnitDayData(adUnitName: String): AdInfo? {
        if(!isInitialized) return null
        return historicClientModel!!.getAdUnitDayData(adUnitName)
    }

    fun getAdTypeDayData(adType: Int): AdInfo? {
        if(!isInitialized) return null
        return historicClientModel!!.getAdTypeDayData(adType)
    }

    fun incRequestCount(adUnitName: String, adType: Int) {
        if(!isInitialized) return
        historicClientModel!!.incRequestCount(adUnitName, adType)
    }

    fun incGameRequestCountForPlacement(gamePlacement: Int) {
        if(!isInitialized) return
        historicClientModel!!.incGameRequestCountForPlacement(gamePlacement)
    }

    fun getGameRequestCountForPlacement(gamePlacement: Int): Int {
        if(!isInitialized) return -1
        // -1 when not initialized or when the model has no record for the placement.
        return historicClientModel!!.getGameRequestCountForPlacement(gamePlacement)?.requestCount ?: -1
    }

    // =====================================================================================================================

    private suspend fun checkAndUpdatePendingImpression() {
        if(!isInitialized) return

        try {
            // A pending full-screen impression is kept in settings as a JSON string until it can
            // be written to the model.
            val fullScreenImpressionDataString = settings!!.getStringOrNull("FULL_SCREEN_IMPRESSION_DATA_STORE")

            fullScreenImpressionDataString?.run {
                // The key is removed before decoding, so a malformed string is not retried on
                // every call. If decoding or the update fails, that impression is dropped and only
                // the exception is logged.
                settings!!.remove("FULL_SCREEN_IMPRESSION_DATA_STORE")
                val impressionData = Json.decodeFromString<ImpressionData>(fullScreenImpressionDataString)

                historicClientModel!!.updateForAdImpression(impressionData)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: checkAndUpdatePendingImpression", e)
        }
    }

    private suspend fun checkAndMigrateFlutterData() {
        // One time migration of historic data from flutter.
        try {
            // The migration counts as done only when the stored value is exactly "1". Any other
            // value, or no value, runs it again.
            val migrationWasPreviouslyDone = settings!!.getStringOrNull("FLUTTER_MIGRATION_STATUS_v2") == "1"

            if (migrationWasPreviouslyDone) {
                return
            }

            // From here on, historic data is wiped and the flag is written before reading starts.
            // A failure partway through is therefore logged and never retried on a later start,
            // leaving whatever was migrated so far.
            Logger.d("Feature:", "HistoricalClient: Starting Migration.")

            // Remove all existing historic data, and then migrate
            historicClientModel!!.resetHistoricData()

            // set migration to success before commencing the migration process
            settings!!.putString("FLUTTER_MIGRATION_STATUS_v2", "1")

            // init the migration class and read from flutter json
            val historicClientMigration = HistoricClientMigration()
            // The readFlutterJson call fills the migration object's lists and maps that the calls
            // below pass to the model, so it must run first.
            historicClientMigration.readFlutterJson()

            // migrate aggregated impression data
            historicClientModel!!.migrateAggregatedImpressionData(historicClientMigration.timeToCPMnImpsBN, 2L)
            // Each source list is paired with its own ad type code. Keep each argument paired with
            // its code when editing.
            historicClientModel!!.migrateAggregatedImpressionData(historicClientMigration.timeToCPMnImpsIT, 1L)
            historicClientModel!!.migrateAggregatedImpressionData(historicClientMigration.timeToCPMnImpsRV, 3L)
            historicClientModel!!.migrateAggregatedImpressionData(historicClientMigration.timeToCPMnImpsAO, 4L)

            // migrate recent impression data
            historicClientModel!!.migrateImpsData(historicClientMigration.bannerCPMs, 2L)
            historicClientModel!!.migrateImpsData(historicClientMigration.interstitialCPMs, 1L)
            historicClientModel!!.migrateImpsData(historicClientMigration.rewardedVideoCPMs, 3L)
            historicClientModel!!.migrateImpsData(historicClientMigration.appOpenCPMs, 4L)
            historicClientModel!!.migrateImpsData(historicClientMigration.audioCPMs, 6L)

            // migrate puzzle data
            historicClientModel!!.migrateAggregatedPuzzleData(historicClientMigration)
            // Aggregated puzzle data is migrated before the per-entry puzzle data. Both read from
            // the same migration object.
            historicClientModel!!.migratePuzzleData(historicClientMigration)

            // migrate crashes data
            historicClientModel!!.migrateCrashesData(historicClientMigration.crashesPerDauData)

            // save
            historicClientModel!!.saveData()

            Logger.d("Feature:", "HistoricalClient: Historic Data migration complete")

        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: checkAndMigrateFlutterData", e)
        }
    }

    // ======================================================== Historic Client Tracking ========================================================

    suspend fun sendHistoricClientTracking() {
        // Only mediation source 1 is reported. Adding codes to this array repeats the whole window
        // walk for each one.
        val mediationSources = intArrayOf(1)

        for (mediationSource in mediationSources) {
                    // Set the starting and ending date timestamps
                    var endDateTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
                    // The first window runs from 7 days back to 1 day back, and the loop stops
                    // once the window start passes 28 days back. Assuming the helpers step in
                    // whole days as used here, counter 1 covers D-7..D-1, 2 covers D-14..D-8, 3
                    // covers D-21..D-15 and 4 covers D-28..D-22. After that the start moves to
                    // D-35 and the loop ends, so four windows are reported.
                    var startDateTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(7)
                    val maxDateTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(28)

            // Set the counter starting value
            var counter = 1

            while (startDateTimestamp >= maxDateTimestamp) {
                val dauDays = getDauDaysLastNDays(startDateTimestamp, endDateTimestamp)

                val puzzleDetails = getPuzzleClearDetailsLastNDays(startDateTimestamp, endDateTimestamp)
                // Average puzzle time is the second value of the pair divided by the first, to six
                // decimals, and "0" when no puzzles were cleared.
                val avgPuzzleTime = if(puzzleDetails.first.toInt() == 0) "0" else MediationUtil.formatStringDouble((puzzleDetails.second.toDouble() / puzzleDetails.first.toDouble()), "%.6f")

                val realmDataM1 = getPlacementImpsLastNDays(2, mediationSource, startDateTimestamp, endDateTimestamp)
                val interstitialDataM1 = getPlacementImpsLastNDays(1, mediationSource, startDateTimestamp, endDateTimestamp)
                val rewardedVideoDataM1 = getPlacementImpsLastNDays(3, mediationSource, startDateTimestamp, endDateTimestamp)
                val appOpenDataM1 = getPlacementImpsLastNDays(4, mediationSource, startDateTimestamp, endDateTimestamp)
                // Queries placements 1 to 5 for the window. Their counts and averages are joined
                // below in the order 2, 1, 3, 4, 5.
                val offerWallDataM1 = getPlacementImpsLastNDays(5, mediationSource, startDateTimestamp, endDateTimestamp)

                // Each value is revenue_sum / imps for that placement, to six
                // decimals, and "0" when there are no impressions. For example, 10 imps with
                // revenue 0.5 gives "0.050000".
                val avgRealmRevenueM1 = if(realmDataM1.first == 0) "0" else MediationUtil.formatStringDouble((realmDataM1.second.toDouble() / realmDataM1.first.toDouble()), "%.6f")
                val avgInterstitialRevenueM1 = if(interstitialDataM1.first == 0) "0" else MediationUtil.formatStringDouble((interstitialDataM1.second.toDouble() / interstitialDataM1.first.toDouble()), "%.6f")
                val avgRewardedVideoRevenueM1 = if(rewardedVideoDataM1.first == 0) "0" else MediationUtil.formatStringDouble((rewardedVideoDataM1.second.toDouble() / rewardedVideoDataM1.first.toDouble()), "%.6f")
                val avgAppOpenRevenueM1 = if(appOpenDataM1.first == 0) "0" else MediationUtil.formatStringDouble((appOpenDataM1.second.toDouble() / appOpenDataM1.first.toDouble()), "%.6f")
                val avgOfferWallRevenueM1 = if(offerWallDataM1.first == 0) "0" else MediationUtil.formatStringDouble((offerWallDataM1.second.toDouble() / offerWallDataM1.first.toDouble()), "%.6f")

                // Window index and DAU day count joined by "@". For example, the second window
                // with 5 active days gives "2@5".
                val windowAndDauDays = "${counter}@$dauDays"

                // The two payloads are "@"-joined lists in the same placement order: first the
                // impression counts, then the average revenues computed above.
                AdmonMediation.instance.mediation.trackAd(
                    "historic_placement_tracking",
                    windowAndDauDays,
                    "${puzzleDetails.first}",
                    avgPuzzleTime,
                    "${realmDataM1.first}@${interstitialDataM1.first}@${rewardedVideoDataM1.first}@${appOpenDataM1.first}@${offerWallDataM1.first}",
                    "$avgRealmRevenueM1@$avgInterstitialRevenueM1@$avgRewardedVideoRevenueM1@$avgAppOpenRevenueM1@$avgOfferWallRevenueM1"
                )

                // These use ad type, not placement, and cover four types with no mediation-source
                // filter.
                val impsCountM1B = getImpsCountLastNDays(2, startDateTimestamp, endDateTimestamp)
                val impsCountM1I = getImpsCountLastNDays(1, startDateTimestamp, endDateTimestamp)
                val impsCountM1RV = getImpsCountLastNDays(3, startDateTimestamp, endDateTimestamp)
                val impsCountM1AO = getImpsCountLastNDays(4, startDateTimestamp, endDateTimestamp)

                // The average is over the most recent impsCount impressions of that type. Those
                // come from the latest stored records, not from rows bounded by the window's
                // timestamps.
                val impsRevenueM1B = if(impsCountM1B == 0) "0" else MediationUtil.formatStringDouble(getAverageRevenueOfLastNImpressions(2, impsCountM1B), "%.6f")
                val impsRevenueM1I = if(impsCountM1I == 0) "0" else MediationUtil.formatStringDouble(getAverageRevenueOfLastNImpressions(1, impsCountM1I), "%.6f")
                val impsRevenueM1RV = if(impsCountM1RV == 0) "0" else MediationUtil.formatStringDouble(getAverageRevenueOfLastNImpressions(3, impsCountM1RV), "%.6f")
                val impsRevenueM1AO = if(impsCountM1AO == 0) "0" else MediationUtil.formatStringDouble(getAverageRevenueOfLastNImpressions(4, impsCountM1AO), "%.6f")

                // Sent once per window, after the placement event, and with the same window,
                // puzzle count and average puzzle time fields.
                AdmonMediation.instance.mediation.trackAd(
                    "historic_data_tracking",
                    windowAndDauDays,
                    "${puzzleDetails.first}",
                    avgPuzzleTime,
                    "${impsCountM1B}@${impsCountM1I}@${impsCountM1RV}@${impsCountM1AO}",
                    "$impsRevenueM1B@$impsRevenueM1I@$impsRevenueM1RV@$impsRevenueM1AO"
                )

                // Increment the counter for the next pair
                counter++

                // Move to the previous 7 day window
                endDateTimestamp = MediationUtil.getSubtractedNthDayTimestamp(startDateTimestamp, 1)
                // The new end is one day before the old start, and the new start is seven days
                // before it. Windows therefore do not overlap: 7-day blocks stepping back from
                // yesterday.
                startDateTimestamp = MediationUtil.getSubtractedNthDayTimestamp(startDateTimestamp, 7)
            }
        }
    }

    

}
