/*
 * Keeps a player's ad, purchase, puzzle and crash history, split between a key-value settings
 * store and SQL query objects on the app database. The constructor loads JSON snapshots of user
 * data, crash days, puzzle clears and three per-day request maps, and clears those maps once a new
 * local day begins. Callers then change the in-memory copies through the update methods, and those
 * changes are written back only when saveData runs. Impression, lifetime, ad-unit and game
 * aggregates go straight to the database on Dispatchers.IO. Nearly every database call catches its
 * own exception, logs it, and returns a fallback value such as -1, zero or an empty collection.
 */
package `in`.mellavo.admon.feature.historicalClient

import com.russhwolf.settings.Settings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The database is shared by every query method here. The settings store holds all JSON snapshots
 * under fixed string keys, which the constructor reads and saveData writes.
 */
internal class HistoricClientModel(internal val database: MainAppDatabase, private val settings:Settings) {

    /**
     * Most recent puzzle clear at index 0. The prepend path keeps at most 99 entries.
     */
    private var puzzleClearDetails: MutableList<PuzzleClearData>
    /**
     * One entry per day, newest at index 0 when added by createNewDauData. Index order matters
     * because getTotalCrashesForDauDays sums from the head.
     */
    private var crashesData: MutableList<CrashesData>
    /**
     * Serializes upsertAdUnitData, so two concurrent calls for ad units cannot interleave their
     * database steps.
     */
    private val adUnitDataLock: Mutex = Mutex()
    /**
     * Serializes upsertDayLevelData in the same way for per-day impression aggregates.
     */
    private val dayLevelDataLock: Mutex = Mutex()
    /**
     * Guards both the settings writes in saveData and the changes to puzzleClearDetails, so a list
     * is never serialized halfway through a prepend or trim.
     */
    private val saveDataLock: Mutex = Mutex()
    /**
     * Held only in memory between saves. Purchase and wallet updates change it in place, and
     * saveData persists it.
     */
    private var userData:UserData
    /**
     * Three per-day request counters, keyed by ad unit name, ad type and game placement. They are
     * emptied when the stored day marker differs from today's local midnight.
     */
    private  var adUnitDayData:AdUnitDayData
    private  var adTypeDayData:AdTypeDayRequest
    private  var gameRequestDayData:GameRequestDayData

    init {
        // A missing key leaves the empty list set on the next line. A present key replaces it with
        // the decoded list.
        val puzzleClearDetailListJson = settings.getStringOrNull("PUZZLE_CLEARS_DATA_STORE")
        puzzleClearDetails = mutableListOf()

        puzzleClearDetailListJson?.let {
            puzzleClearDetails = Json.decodeFromString<MutableList<PuzzleClearData>>(puzzleClearDetailListJson)
        }
        val crashDataJson = settings.getStringOrNull("CRASHES_DATA_STORE")
        crashesData = mutableListOf()
        crashDataJson?.let {
            crashesData = Json.decodeFromString<MutableList<CrashesData>>(crashDataJson)
        }

        // With no stored user JSON, a default UserData is built with an empty day-level IAP map.
        val userDataJson = settings.getStringOrNull("USER_DATA_STORE")
        userData = if(userDataJson != null){
            Json.decodeFromString(userDataJson)
        }else{
            UserData(-1L,false, false, 0.0, mutableMapOf(), false, -1, 0, -1L,-1L)
        }

        val adUnitDataJson = settings.getStringOrNull("AD_UNIT_DAY_DATA")
        adUnitDayData = if(adUnitDataJson != null){
            Json.decodeFromString(adUnitDataJson)
        }else{
            AdUnitDayData(mutableMapOf())
        }

        val adTypeDataJson = settings.getStringOrNull("AD_TYPE_DAY_DATA")
        adTypeDayData = if(adTypeDataJson != null){
            Json.decodeFromString(adTypeDataJson)
        }else{
            AdTypeDayRequest(mutableMapOf())
        }

        val requestDataJson = settings.getStringOrNull("GAME_REQUEST_DAY_DATA")
        gameRequestDayData = if(requestDataJson != null){
            Json.decodeFromString(requestDataJson)
        }else{
            GameRequestDayData(mutableMapOf())
        }

        // The marker is stored as a decimal string and parsed with toLong. Any value other than
        // today's local midnight timestamp counts as a new day.
        val lastSavedMidnightTimeJson = settings.getStringOrNull("LAST_DAU_MIDNIGHT_TIME_STORE")
        lastSavedMidnightTimeJson?.let {
            if(lastSavedMidnightTimeJson.toLong() != MediationUtil.localMidnightTimestamp){
                adUnitDayData = AdUnitDayData(mutableMapOf())
                adTypeDayData = AdTypeDayRequest(mutableMapOf())
                gameRequestDayData = GameRequestDayData(mutableMapOf())
                settings.remove("AD_UNIT_DAY_DATA")
                settings.remove("AD_TYPE_DAY_DATA")
                settings.remove("GAME_REQUEST_DAY_DATA")
            }
        }
        // This runs on every construction, so only the first launch of a new day triggers the
        // reset above. The stored per-day maps are removed at reset, so a later launch also starts empty.
        settings.putString("LAST_DAU_MIDNIGHT_TIME_STORE", MediationUtil.localMidnightTimestamp.toString())

    }

    /**
     * Truncates the database and empties both history lists, then saveData writes the empty lists.
     * userData and the per-day maps are kept as they are and saved unchanged.
     */
    suspend fun resetHistoricData(){
        DataBaseHelper.truncateDatabase()
        puzzleClearDetails.clear()
        crashesData.clear()
        saveData()
    }

    /**
     * Adds today's crash entry with count 0 only if the list is empty or its head is a different
     * day, so repeated calls on one day add a single entry. Inserting at 0 and then trimming the
     * tail when the size reaches 100 keeps at most 99 days.
     */
    fun createNewDauData(){
        if(crashesData.size==0 || crashesData[0].midNightTimeStamp != MediationUtil.midnightTimestamp){
            var crashesData1 = CrashesData(MediationUtil.midnightTimestamp, 0)
            crashesData.add(0, crashesData1)
            if(crashesData.size >= 100)
                crashesData.removeLastOrNull()
        }
    }

    /**
     * Writes all six snapshots in one locked block. If encoding or a put throws, the exception is
     * logged and the keys not yet written keep their earlier values.
     */
    suspend fun saveData(){
        try {
            saveDataLock.withLock {
                settings.putString("PUZZLE_CLEARS_DATA_STORE",Json.encodeToString<MutableList<PuzzleClearData>>(puzzleClearDetails))
                settings.putString("USER_DATA_STORE",Json.encodeToString<UserData>(userData))
                settings.putString("CRASHES_DATA_STORE",Json.encodeToString<MutableList<CrashesData>>(crashesData))
                settings.putString("AD_UNIT_DAY_DATA",Json.encodeToString<AdUnitDayData>(adUnitDayData))
                settings.putString("AD_TYPE_DAY_DATA",Json.encodeToString<AdTypeDayRequest>(adTypeDayData))
                settings.putString("GAME_REQUEST_DAY_DATA",Json.encodeToString<GameRequestDayData>(gameRequestDayData))
            }
        } catch (e: Exception) {
            Logger.e("Feature:","HistoricalClient: saveData getting null in crashes: $crashesData",e)
        }
    }

    /**
     * Deletes aggregated impression, game and ad-unit rows older than the midnight 28 days back.
     * Impression-level rows are not pruned here; updateImpressionLevelData bounds them by count
     * instead.
     */
    suspend fun clearPreviousData(): Unit = withContext(Dispatchers.IO) {
        // get the midnight timestamp for d-28 day
        val timeStampBefore = MediationUtil.getDMinusNthDayMidnightTimestamp(28)

        database.aggregatedImpressionDataQueries.deletePreviousData(timeStampBefore)

        database.aggregatedGameDataQueries.deletePreviousData(timeStampBefore)

        database.aggregatedAdUnitDataQueries.deletePreviousData(timeStampBefore)
    }

    /**
     * Changes only the in-memory userData; the next saveData persists it. Amounts add up per local
     * day. For example, purchases of 2.0 and 3.0 on the same day store 5.0 under that day's
     * midnight key and raise the lifetime sum by 5.0.
     */
    fun updateUserPurchase(purchaseAmt: Double, isSubscription:Boolean, isNoAdsBuyer:Boolean){
        userData.lastPurchaseTimeStamp = MediationUtil.currentTimestamp
        userData.isUserPayer = true
        userData.lifetimeIapRevenueSum += purchaseAmt
        userData.isNoAdsPackageBuyer = isNoAdsBuyer
        var midNightTimeStamp = MediationUtil.localMidnightTimestamp
        userData.dayLevelIapSum[midNightTimeStamp] = (userData.dayLevelIapSum[midNightTimeStamp] ?: 0.0) + purchaseAmt
        if(isSubscription){
            userData.isUserSubscriber = true
        }
    }

    /**
     * The three flags are overwritten, but the last purchase time and lifetime sum only move
     * upward. Passing a total of 10.0 while 12.5 is stored keeps 12.5.
     */
    fun setUserData(isPayer: Boolean, totalIapAmt: Double, lastPurchaseTime: Long, isSubscription: Boolean, isNoAdsBuyer:Boolean){
        userData.isUserPayer = isPayer
        userData.isUserSubscriber = isSubscription
        userData.isNoAdsPackageBuyer = isNoAdsBuyer
        if(lastPurchaseTime > userData.lastPurchaseTimeStamp) {
            userData.lastPurchaseTimeStamp = lastPurchaseTime
        }
        if(totalIapAmt > userData.lifetimeIapRevenueSum) {
            userData.lifetimeIapRevenueSum = totalIapAmt
        }
    }

    /**
     * Runs three steps in order. Each step catches and logs its own exception, so a failure in the
     * impression-level write still lets the day-level and lifetime aggregates update.
     */
    suspend fun updateForAdImpression(impressionData: ImpressionData){
        updateImpressionLevelData(impressionData)
        upsertDayLevelData(impressionData)
        upsertLifetimeData(impressionData)
    }

    /**
     * Stores one row per impression, keyed by ad type, placement and mediation source. The
     * timestamp is used for duplicate detection.
     */
    suspend fun updateImpressionLevelData(impressionData: ImpressionData){
        try {
            withContext(Dispatchers.IO) {

                // get the recordCount for (ad_type, placement_tag, network_source)
                val maxAllowedImpsOfType = getImpressionLimitForAdType(impressionData.adType.toInt())

                val recordCount = database.impressionLevelDataQueries.getRecordCount(
                    impressionData.adType, impressionData.gamePlacement,
                    impressionData.mediationSource
                ).executeAsOneOrNull()
                // The check is strictly greater than. For ad type 2 the trim call runs at 501
                // stored rows, not at 500. For other types it runs at 101.
                if (recordCount != null && recordCount > maxAllowedImpsOfType) {
                    // clear previous Impressions of same (ad-Type, placement_tag and source) if limit is exceeded
                    database.impressionLevelDataQueries.checkImpressionLimit(
                        impressionData.adType, impressionData.gamePlacement,
                        impressionData.mediationSource
                    )
                }

                val existingImpressionRecord = database.impressionLevelDataQueries.getImpression(
                    impressionData.adType, impressionData.gamePlacement,
                    impressionData.mediationSource, impressionData.timeStamp
                ).executeAsOneOrNull()

                // An impression with the same type, placement, source and timestamp is not
                // inserted again. It is only reported through trackDebug with its string form.
                if (existingImpressionRecord == null) {
                    // insert the row
                    database.impressionLevelDataQueries.insert(
                        impressionData.adType,
                        impressionData.gamePlacement,
                        impressionData.mediationSource,
                        impressionData.revenue,
                        impressionData.timeStamp,
                        impressionData.multiplier
                    )
                } else {
                    AdmonMediation.getInstance().mediation.trackDebug("historic_debug", "impression_already_present", impressionData.toString(), "", "", "")
                }
            }

        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: updateImpressionLevelData: Data: $impressionData",e)
        }
    }

    /**
     * Holds dayLevelDataLock across the whole IO block, so calls for concurrent impressions run
     * their day-level upserts one at a time.
     */
    private suspend fun upsertDayLevelData(impressionData: ImpressionData){
        dayLevelDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    upsertDayLevelDataInner(impressionData)
                }
            }catch (e:Exception){
                Logger.e("Feature:","HistoricalClient: upsertDayLevelData: Data: $impressionData",e)
            }
        }
    }

    /**
     * Runs without any lock, unlike the day-level and ad-unit upserts. Errors are logged with the
     * impression data.
     */
    suspend fun updateAggregatedValuesForImpression(impressionData: ImpressionData, revenue: Double, impressionCount: Long, clicks: Long){
        try {
            withContext(Dispatchers.IO) {
                updateAggregatedValuesForImpressionInner(impressionData, revenue, impressionCount, clicks)
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: updateAggregatedValuesForImpression: Data: $impressionData",e)
        }
    }

    /**
     * Treats a missing row and a row whose revenueSum is null the same way and inserts in both
     * cases. Otherwise it passes this impression's revenue, a count of 1 and its clicks to
     * updateLifetime.
     */
    private suspend fun upsertLifetimeData(impressionData: ImpressionData){
        try {
            withContext(Dispatchers.IO) {

                val lifetimeData = database.aggregatedImpressionDataQueries.getLifetime(
                    impressionData.adType, impressionData.gamePlacement,
                    impressionData.mediationSource
                ).executeAsOneOrNull()
                if (lifetimeData?.revenueSum == null) {
                    // insert
                    database.aggregatedImpressionDataQueries.insertLifetime(
                        impressionData.revenue,
                        1,
                        impressionData.clicks,
                        impressionData.adType,
                        impressionData.gamePlacement,
                        impressionData.mediationSource
                    )
                } else {
                    // update
                    database.aggregatedImpressionDataQueries.updateLifetime(
                        impressionData.revenue,
                        1,
                        impressionData.clicks,
                        impressionData.adType,
                        impressionData.gamePlacement,
                        impressionData.mediationSource
                    )
                }
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: upsertLifetimeData: Data: $impressionData",e)
        }
    }

    /**
     * Marks the newest puzzle clear, at index 0 because upsertPuzzleClearData prepends. With an
     * empty list nothing changes.
     */
    suspend fun updateInterstitialSeenOnPuzzleClear(){
        saveDataLock.withLock {
            if(puzzleClearDetails.size >= 1){
                puzzleClearDetails[0].isInterstitialShown = true
            }
        }
    }

    /**
     * Exceptions are caught inside the lock, so the lock is always released and a failure is only
     * logged with the four argument values.
     */
    suspend fun upsertAdUnitData(adUnitName:String, requestCount:Long, loadCount:Long, loadFailCount:Long){
        adUnitDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    upsertAdUnitDataInner(adUnitName, requestCount, loadCount, loadFailCount)
                }
            }catch (e:Exception){
                Logger.e("Feature:","HistoricalClient: upsertAdUnitData: $adUnitName:$requestCount:$loadCount:$loadFailCount",e)
            }
        }
    }

    /**
     * The in-memory prepend and trim happen under saveDataLock. The database write afterwards runs
     * outside the lock, using today's local midnight as its day key.
     */
    suspend fun upsertPuzzleClearData(clearData: PuzzleClearData){
        saveDataLock.withLock {
            puzzleClearDetails.add(0,clearData)

            if (puzzleClearDetails.size >= 100) {
                puzzleClearDetails.removeLastOrNull()
            }
        }

        //Calculate the midnight timestamp
        val midNightTimeStamp = MediationUtil.localMidnightTimestamp
        try {
            withContext(Dispatchers.IO) {
                upsertPuzzleClearDataInner(midNightTimeStamp, clearData)
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: upsertPuzzleClearData: $clearData",e)
        }
    }

    /**
     * Keeps one game row per day under the key "main". A new day inserts the balance directly. An
     * existing row receives the difference: stored 40 and new 55 passes 15 to incrementData.
     * userData is updated only if the database steps did not throw.
     */
    suspend fun upsertUserWalletBalance(walletBalance:Long,midNightTimeStamp:Long) {
        try {
            withContext(Dispatchers.IO) {

                val data = database.aggregatedGameDataQueries.getData(
                    midNightTimeStamp,
                    "main"
                ).executeAsOneOrNull()
                if (data == null) {
                    database.aggregatedGameDataQueries.insert(
                        midNightTimeStamp, "main",
                        0, 0, walletBalance
                    )
                } else {
                    database.aggregatedGameDataQueries.incrementData(
                        0,
                        0,
                        walletBalance - data.walletBalance,
                        midNightTimeStamp,
                        "main"
                    )
                }

                userData.walletBalance = walletBalance
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: upsertUserWalletBalance: $walletBalance",e)
        }
    }

    /**
     * Returns the MAX column from the query for the current local midnight. It falls back to 0
     * when no row comes back, the column is null, or the query throws.
     */
    suspend fun getLastDauMidNightTimeStamp():Long{
        try{
            return withContext(Dispatchers.IO) {
                val res = database.aggregatedGameDataQueries.getLastDauDayTimeStamp(MediationUtil.localMidnightTimestamp).executeAsOneOrNull()
                res?.MAX ?: 0L
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: getLastDauMidNightTimeStamp",e)
        }
        return 0
    }

    /**
     * With an empty list the call does nothing, so createNewDauData must run first for counts to
     * be recorded.
     */
    fun updateCrashesData(crashTime:Int, crashCount: Int){
        if(crashesData.size == 0){
            return
        }

        for (i in 0 until crashesData.size) {
            // The Int day value is widened to Long and compared exactly, and a match overwrites
            // the count rather than adding to it.
            if (crashesData[i].midNightTimeStamp == crashTime.toLong()) {
                // Found the entry with matching timestamp, update its count
                crashesData[i].crashesCount = crashCount
                return
            }
        }

        // no entry for this day: report the crash count history
        val customString = "$crashCount@$crashTime"
        // Joins every stored count from newest to oldest. Counts [3, 0, 1] give "3@0@1", which is
        // sent next to "count@time" for the unmatched day.
        val crashesDataString = crashesData.joinToString(separator = "@") { it.crashesCount.toString() }
        // phase wise segmentation
        val descString = AdmonMediation.getInstance().applicationData.currentPhase.toString() + "@@" + (if(AdmonMediation.getInstance().applicationData.phaseLogicToRun == 2) AdmonMediation.getInstance().applicationData.previousPhase.toString() else "" )
        // The description holds the current phase, then "@@", then the previous phase only when
        // phaseLogicToRun equals 2; otherwise nothing follows the separator.
        AdmonMediation.getInstance().mediation.track("ad_crashes_bounce", "firebase_validation", "selective_de_init",customString, crashesDataString, "", descString)
    }

    /**
     * Sums counts over up to numDauDays entries from the head. "revert_logic" and "phase_logic"
     * skip index 0. With five entries, numDauDays 3 and "phase_logic", indices 1 to 3 are summed;
     * with three entries, only indices 1 and 2.
     */
    fun getTotalCrashesForDauDays(numDauDays: Int, logicToRun:String="default_logic"):Int{
        var totalCrashes = 0
        var index = 0

        if(logicToRun == "revert_logic" || logicToRun == "phase_logic") {
            index = 1
        }

        for(i in index until minOf(numDauDays + index,crashesData.size)){
            totalCrashes += crashesData[i].crashesCount
        }

        return totalCrashes
    }

    /**
     * Clears memory only. The empty list reaches storage at the next saveData.
     */
    fun resetCrashesDataForUser(){
        crashesData.clear()
    }

    fun getTotalCrashesEntries():Int{
        return crashesData.size
    }

    /**
     * Wraps migrateImpsDataInner on the IO dispatcher. Any exception is logged and not rethrown.
     */
    suspend fun migrateImpsData(impsData:List<Double>, adType: Long) {
        try {
            withContext(Dispatchers.IO) {
                migrateImpsDataInner(impsData, adType)
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: migrateImpsData",e)
        }
    }

    suspend fun migrateAggregatedImpressionData(adMigrationData: Map<Long,Pair<Double,Int>>, adType: Long){
        try{
            withContext(Dispatchers.IO) {
                migrateAggregatedImpressionDataInner(adMigrationData, adType)
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: migrateAggregatedImpressionData",e)
        }
    }

    /**
     * Reads the three parallel lists by index and stops at the shortest one. Entries are appended
     * behind any existing clears, and an interstitial relation of exactly 1 becomes true.
     */
    fun migratePuzzleData(migrationData: HistoricClientMigration){
        try{
            var index = 0
            for(type in migrationData.last100PuzzleType){
                if(index>=migrationData.last100PuzzleType.size ||
                    index >= migrationData.last100PuzzleClearTime.size || index >=migrationData.last100PuzzleClearInterstitialRelation.size){
                    break
                }
                val tempData = PuzzleClearData(migrationData.last100PuzzleType[index], migrationData.last100PuzzleClearTime[index].toLong(), migrationData.last100PuzzleClearInterstitialRelation[index]==1)
                puzzleClearDetails.add(tempData)
                // When the list reaches 100, the tail entry just added is dropped and migration
                // stops, leaving 99 entries.
                if (puzzleClearDetails.size >= 100) {
                    puzzleClearDetails.removeLastOrNull()
                    break
                }
                index++
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: migratePuzzleData",e)
        }
    }

    suspend fun migrateAggregatedPuzzleData(migrationData: HistoricClientMigration){
        try{
            withContext(Dispatchers.IO) {
                migrateAggregatedPuzzleDataInner(migrationData)
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: migrateAggregatedPuzzleData",e)
        }
    }

    fun migrateCrashesData(historicCrashesData: List<Pair<Int,Int>>){
        try{
            for(crashesDay in historicCrashesData){
                // The day value is stored in seconds, as createNewDauData stores it. Entries are
                // appended behind existing days and stop at the 99-entry cap.
                val tempCrashesData = CrashesData(MediationUtil.convertToMilliSeconds(crashesDay.first.toLong()) / 1000,crashesDay.second)
                crashesData.add(tempCrashesData)
                if(crashesData.size >= 100){
                    crashesData.removeLastOrNull()
                    break
                }
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: migrateCrashesData",e)
        }
    }

    /**
     * Returns revenues in the order the query returns its rows. Failure gives an empty list, the
     * same as having no impressions.
     */
    suspend fun getRevenueLatestNImps(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long):MutableList<Double>{
        try{
            return withContext(Dispatchers.IO) {
                val impsRevenue = mutableListOf<Double>()
                val latestNImps = database.impressionLevelDataQueries.getNImpressionsOfType(adType,gamePlacement,mediationSource,count).executeAsList()
                latestNImps.forEach { impsData ->
                    impsRevenue.add(impsData.revenue)
                }
                impsRevenue
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: getRevenueLatestNImps",e)
        }
        return mutableListOf<Double>()
    }

    /**
     * Returns -1 both when no count row comes back and when the query throws, so callers cannot
     * tell a failure from a missing row.
     */
    suspend fun getImpressionCount(adType: Long, gamePlacement: Long, mediationSource: Long):Int{
        try{
            return withContext(Dispatchers.IO){
                val recordCount =
                    database.impressionLevelDataQueries.getRecordCount(
                        adType,
                        gamePlacement,
                        mediationSource
                    ).executeAsOneOrNull()
                recordCount?.toInt() ?: -1
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: getImpressionCount",e)
        }

        return -1
    }

    /**
     * Has three outcomes: a filled map when a lifetime row exists (null columns become "0"), null
     * when there is no row, and the all-"0" map built above when the query throws.
     */
    suspend fun getLifetimeData(adType: Long, gamePlacement: Long, mediationSource: Long): MutableMap<String, String>? {
        val lifetimeDataMap = mutableMapOf<String,String>()
        lifetimeDataMap["revenue_sum"] = "0"
        lifetimeDataMap["clicks"] = "0"
        lifetimeDataMap["imps"] = "0"
        try{
            return withContext(Dispatchers.IO){
                val lifetimeData = database.aggregatedImpressionDataQueries.getLifetime(
                    adType, gamePlacement,
                    mediationSource
                ).executeAsOneOrNull()
                if(lifetimeData != null){
                    lifetimeDataMap["revenue_sum"] = lifetimeData.revenueSum?.toString() ?: "0"
                    lifetimeDataMap["clicks"] = lifetimeData.clicks?.toString() ?: "0"
                    lifetimeDataMap["imps"] = lifetimeData.countOfImpressions?.toString() ?: "0"
                    lifetimeDataMap
                }
                else{
                    null
                }
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: getLifetimeData",e)
        }

        return lifetimeDataMap
    }

    /**
     * The pair holds the number of rows returned (at most count) and their revenue total. It is
     * (0, 0.0) on failure.
     */
    suspend fun getLastNImpsRevenueSum(adType: Long, gamePlacement: Long, mediationSource: Long, count:Int): Pair<Int,Double>{
        try{
            return withContext(Dispatchers.IO){
                var impsCount = 0
                var revenueSum = 0.0
                val impsResult = database.impressionLevelDataQueries.getNImpressionsOfType(
                    adType,
                    gamePlacement,
                    mediationSource,count.toLong()
                ).executeAsList()
                impsResult.forEach { data ->
                    impsCount++
                    revenueSum += data.revenue
                }
                Pair(impsCount,revenueSum)
            }
        }catch (e:Exception){
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return Pair(0,0.0)
    }

    /**
     * Counts rows for the type, placement and source after the given timestamp. It returns -1 with
     * no result or on error.
     */
    suspend fun getImpsSinceTimeStamp(adType: Long, gamePlacement: Long, mediationSource: Long, timeStamp:Long): Int{
        try{
            return withContext(Dispatchers.IO){
                val recordCount =
                    database.impressionLevelDataQueries.getImpsCountSinceTimeStamp(
                        adType,
                        gamePlacement,
                        mediationSource,
                        timeStamp
                    ).executeAsOneOrNull()
                recordCount?.toInt() ?: -1
            }
        }catch (e:Exception){
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return -1
    }

    /**
     * Returns -1.0 when the average is null, for example when no matching impressions exist, and
     * also on error.
     */
    suspend fun getAverageRevenueNImps(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long):Double{
        try{
            return withContext(Dispatchers.IO) {
                val averageRev = database.impressionLevelDataQueries.getNImpressionRevenueAverage(adType,gamePlacement,mediationSource,count).executeAsOneOrNull()
                averageRev?.average_revenue ?: -1.0
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: getAverageRevenueNImps",e)
        }
        return -1.0
    }

    /**
     * Unlike the other getters, failures go to admonConfig.logException instead of Logger. It
     * returns -1.0 both on error and when the query gives no value.
     */
    suspend fun getAvgRevenue(
        adType: Long,
        gamePlacement: Long,
        mediationSource: Long,
        minImps: Long,
        maxImps: Long,
        useMultiplier: Long
    ):Double{
        return try{
            return withContext(Dispatchers.IO) {
                val averageRevenue = database.impressionLevelDataQueries.getParameterizedAverageRevenue(
                    adType,
                    gamePlacement,
                    mediationSource,
                    maxImps,
                    minImps,
                    useMultiplier
                ).executeAsOneOrNull()
                averageRevenue ?: -1.0
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
            -1.0
        }
    }

    /**
     * Adds up each daily aggregate row between the two timestamps. Impression and click totals are
     * kept as Int. On failure it returns an empty map with no keys, not zero strings.
     */
    suspend fun getAggregatedDataLastNDays(adType: Long, gamePlacement: Long, mediationSource: Long,
                                       startTimeStamp:Long, endTimeStamp:Long):Map<String,String>{
        var totalClicks = 0
        var totalImps = 0
        var totalRevenue = 0.0

        try{
            return withContext(Dispatchers.IO) {
                val recordCountMapWeek =
                    database.aggregatedImpressionDataQueries.getLatestNDaysData(
                        adType,
                        gamePlacement,
                        mediationSource,
                        startTimeStamp,
                        endTimeStamp
                    ).executeAsList()
                recordCountMapWeek.forEach {
                    totalRevenue += it.revenueSum
                    totalImps += it.countOfImpressions.toInt()
                    totalClicks += it.clicks.toInt()
                }

                mutableMapOf(
                    "revenue_sum" to totalRevenue.toString(),
                    "clicks" to totalClicks.toString(),
                    "imps" to totalImps.toString(),
                )
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: getAdRevenueSumLastNDays",e)
        }
        return mutableMapOf()
    }

    fun getTotalIapRev():Double{
        return userData.lifetimeIapRevenueSum
    }

    fun getUserPayerStatus():Boolean{
        return userData.isUserPayer
    }

    /**
     * These lookups return null for a unit or type with no requests recorded today, or since the
     * last day reset.
     */
    fun getAdUnitDayData(adUnitName:String):AdInfo?{
        return adUnitDayData.dayDataMap[adUnitName]
    }

    fun getAdTypeDayData(adType:Int):AdInfo?{
        return adTypeDayData.dayDataMap[adType]
    }

    /**
     * Each call counts one request under both the ad unit and the ad type. The first request
     * creates AdInfo(1), so two calls for a new unit leave its requestCount at 2. Changes are kept
     * in memory until saveData.
     */
    fun incRequestCount(adUnitName:String, adType:Int){
        if (adUnitDayData.dayDataMap.containsKey(adUnitName)){
             adUnitDayData.dayDataMap[adUnitName]!!.requestCount++
        }else{
            adUnitDayData.dayDataMap[adUnitName] = AdInfo(1)
        }

        if(adTypeDayData.dayDataMap.containsKey(adType)){
             adTypeDayData.dayDataMap[adType]!!.requestCount++
        }else{
            adTypeDayData.dayDataMap[adType] = AdInfo(1)
        }
    }

    /**
     * Counts requests per placement for the current day. The first request creates AdInfo(1).
     */
    fun incGameRequestCountForPlacement(gamePlacement:Int){
        if (gameRequestDayData.dayDataMap.containsKey(gamePlacement)){
             gameRequestDayData.dayDataMap[gamePlacement]!!.requestCount++
        }else{
            gameRequestDayData.dayDataMap[gamePlacement] = AdInfo(1)
        }
    }

    fun getGameRequestCountForPlacement(gamePlacement:Int):AdInfo?{
        return gameRequestDayData.dayDataMap[gamePlacement]
    }

    fun getUserSubscriptionStatus():Boolean{
        return userData.isUserSubscriber
    }

    fun getUserNoAdsStatus():Boolean{
        return userData.isNoAdsPackageBuyer
    }

    /**
     * Both bounds are inclusive. With day keys 100, 200 and 300 and a range from 100 to 200, the
     * first two day sums are added. A local copy of userData is taken once before the loop.
     */
    fun getIapSumLastNDays(startTimeStamp:Long, endTimeStamp:Long):Double{
        var iapSum = 0.0
        try {
            val userData = userData
            var keyList = userData.dayLevelIapSum.keys
            for (timeStamp in keyList) {
                if (startTimeStamp <= timeStamp && timeStamp <= endTimeStamp) {
                    val dayLevelVal: Double = userData.dayLevelIapSum[timeStamp]!!
                    iapSum = iapSum + dayLevelVal
                }
            }
            return iapSum
        } catch (e: Exception) {
            Logger.e("Feature:","HistoricalClient: getIapSumLastNDays",e)
        }
        return 0.0
    }
    /**
     * Counts daily game rows in the range. This call runs on the caller's thread and is not
     * wrapped in a try block.
     */
    fun getDauDaysLastNDays(startTimeStamp:Long, endTimeStamp:Long):Int{
        return database.aggregatedGameDataQueries.getLatestNDaysData(startTimeStamp,endTimeStamp).executeAsList().size
    }

    /**
     * The pair is (puzzle count, total clear time), in that order. It is (0, 0) on failure.
     */
    suspend fun getPuzzleClearDetailsLastNDays(startTimeStamp:Long, endTimeStamp:Long):Pair<Long,Long>{
        try {
            return withContext(Dispatchers.IO) {
                var puzzleClearTime: Long = 0
                var puzzleCount: Long = 0
                val aggregatedGameDataList = database.aggregatedGameDataQueries.getLatestNDaysData(startTimeStamp, endTimeStamp).executeAsList()
                for (aggregatedGameData in aggregatedGameDataList) {
                    puzzleClearTime += aggregatedGameData.puzzleClearTime
                    puzzleCount += aggregatedGameData.puzzleCount
                }
                Pair(puzzleCount, puzzleClearTime)
            }
        } catch (e: Exception) {
            Logger.e("Feature:","HistoricalClient: getPuzzleClearDetailsLastNDays",e)
            return Pair(0L,0L)
        }
    }

    /**
     * Logs the result of each table's get query called with 100, then the in-memory user data and
     * puzzle clears, on the IO dispatcher.
     */
    suspend fun showAllImpressionData(){
        try{
            withContext(Dispatchers.IO) {

                val impressionLevelDataList =
                    database.impressionLevelDataQueries.get(100).executeAsList()
                Logger.d(
                    "Feature:",
                    "HistoricalClient: impression Historical data: $impressionLevelDataList"
                )

                val aggregatedImpressionDataList =
                    database.aggregatedImpressionDataQueries.get(100).executeAsList()
                Logger.d(
                    "Feature:",
                    "HistoricalClient: aggregate Historical data: $aggregatedImpressionDataList"
                )

                val aggregatedGameDataList =
                    database.aggregatedGameDataQueries.get(100).executeAsList()
                Logger.d(
                    "Feature:",
                    "HistoricalClient: aggregate puzzle data: $aggregatedGameDataList"
                )

                val aggregatedAdUnitDataList =
                    database.aggregatedAdUnitDataQueries.get(100).executeAsList()
                Logger.d("Feature:","HistoricalClient: aggregate adUnit data: $aggregatedAdUnitDataList")

                Logger.d("Feature:","HistoricalClient: user data: ${userData.toString()}")

                Logger.d("Feature:","HistoricalClient: aggregate puzzleClearData: ${puzzleClearDetails.toString()}")
            }
        }catch (e:Exception){
            Logger.e("Feature:","HistoricalClient: showAllImpressionData",e)
        }
    }

    /**
     * Per-type ceiling used by updateImpressionLevelData: 500 for ad type 2 and 100 for any other
     * type.
     */
    private fun getImpressionLimitForAdType(adType: Int):Int =
        when (adType){
            2 -> 500
            else -> 100
        }
}
