/*
 * Keeps one persistent record of per-game session, ad, banner, crash-phase and puzzle state,
 * stored as JSON in a file named after the configured game id. initialize must run first: it reads
 * the saved JSON into the single ApplicationDataField instance, then refreshes the build number,
 * calendar day and session count, client id and payer status from the config and platform. The
 * properties and get/set methods all read or write that same field object directly, so nothing is
 * cached here. Event handlers such as onScreenChange, onPuzzleClear and the rewarded video hooks
 * change it in memory, and only onAppPause writes it back to disk.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ApplicationData {

    /**
     * Holds every value this class exposes, including the nested ad, banner, crash and puzzle
     * groups. It is filled by loadData, serialized by saveData, and is the only state in the
     * class.
     */
    private val applicationDataField:ApplicationDataField = ApplicationDataField()

    /**
     * Each property below is a computed pass-through with no backing field, so every read returns
     * the current value in applicationDataField. The var ones write straight through the matching
     * setter.
     */
    internal val appOpenView: Boolean get() = getAppOpenView()
    internal val appPause: Boolean get() = getAppPause()
    internal val appPauseTime: Long get() = getAppPauseTime()
    internal val appSoundStatus: Boolean get() = getAppSoundStatus()
    internal var buildNumber: Int get() = getBuildNumber(); set(value) = setBuildNumber(value)
    internal val calendarDay: Int get() = getCalendarDay()
    internal val clientId: Int get() = getClientId()
    internal var currentPhase: Int get() = getCurrentPhase(); set(value) = setCurrentPhase(value)
    internal val firstSessionOfTheDay: Boolean get() = getFirstSessionOfTheDay()
    internal val interstitialGameViewRequestCount: Int get() = getInterstitialGameViewRequestCount()
    internal val interstitialView: Boolean get() = getInterstitialView()
    internal var lastAdViewName: String get() = getLastAdViewName(); set(value) = setLastAdViewName(value)
    internal val lastAudioCloseTime: Long get() = getLastAudioCloseTime()
    internal val lastAudioViewTime: Long get() = getLastAudioViewTime()
    internal val lastInterstitialCloseTime: Long get() = getLastInterstitialCloseTime()
    internal val lastInterstitialShowTime: Long get() = getLastInterstitialShowTime()
    internal val lastPurchaseDay: Int get() = getLastPurchaseDay()
    internal val lastRewardedVideoCloseTime: Long get() = getLastRewardedVideoCloseTime()
    internal val payerStatus: Boolean get() = getPayerStatus()
    internal var phaseLogicToRun: Int get() = getPhaseLogicToRun(); set(value) = setPhaseLogicToRun(value)
    internal val popup: Boolean get() = getPopup()
    internal val prevSessionCoinGranted: Int get() = getPrevSessionCoinGranted()
    internal val prevSessionRVCapHit: Int get() = getPrevSessionRVCapHit()
    internal val prevSessionRVWatched: Int get() = getPrevSessionRVWatched()
    internal var previousPhase: Int get() = getPreviousPhase(); set(value) = setPreviousPhase(value)
    internal val puzzle: Int get() = getPuzzle()
    internal val puzzleClearTime: Int get() = getPuzzleClearTime()
    internal val puzzleOpenTime: Long get() = getPuzzleOpenTime()
    internal val puzzleType: String get() = getPuzzleType()
    internal val rewardedVideoGameViewRequestCount: Int get() = getRewardedVideoGameViewRequestCount()
    internal val rewardedVideoView: Boolean get() = getRewardedVideoView()
    internal val screen: String get() = getScreen()
    internal val sessionNumOfTheDay: Int get() = getSessionNumOfTheDay()
    internal var totalSoftLaunchInADay: Int get() = getTotalSoftLaunchInADay(); set(value) = setTotalSoftLaunchInADay(value)

    /**
     * Call before reading any value. Without it the field object keeps its defaults, and the
     * calendar day and session count are never advanced.
     */
    fun initialize() {

        Logger.d("Data:","ApplicationData: initialize")

        loadData()

        // Runs after loadData so that updateCalendarDay compares against the saved day, and
        // sessionNumOfTheDay counts on from the stored value rather than from a default.
        updateApplicationData()

    }

    private fun loadData() {

        Logger.d("Data:", "ApplicationData: loadData")

        // The outer try covers a failed file read and the inner one a malformed JSON body. Either
        // way the error is only logged and the fields keep the values they had.
        try {
            val data = FileManager.readFile(getDataFileName())
            Logger.d("Data:", "ApplicationData: loadData: loaded - $data")
            // Data that fails MediationUtil.isValidString skips parsing without a log entry,
            // leaving the fields as they were.
            if (MediationUtil.isValidString(data)) {
                try {
                    // jsonObject throws if the top-level element is not an object, for example a
                    // JSON array, and the inner catch turns that into a log entry.
                    val jsonObject = Json.parseToJsonElement(data).jsonObject
                    applicationDataField.parseJson(jsonObject)
                }
                catch (e: Exception) {
                    Logger.e("Data:", "ApplicationData: Could not parse data of loadData $data", e)
                }
            }
        }
        catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data of loadData", e)
        }
    }

    /**
     * This is the only place this class persists state. It is private and called only from
     * onAppPause.
     */
    private fun saveData() {

        Logger.d("Data:", "ApplicationData: saveRuntime")

        try {
            val jsonObject = applicationDataField.toJson()
            // Nothing is written unless the serialized object passes
            // MediationUtil.isValidJSONObject, in which case this call leaves the file untouched.
            if (MediationUtil.isValidJSONObject(jsonObject)) {
                FileManager.writeFile(getDataFileName(), jsonObject.toString())
            }
        }
        catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data of saveData", e)
        }
    }

    private fun getDataFileName(): String {
        // The game id gives each configured game its own file. loadData and saveData both use this
        // name, which is what lets saved state be read back.
        return "${AdmonMediation.instance.admonConfig.gameId()}-applicationData.json"
    }

    /**
     * Refreshes values taken from the environment. updateClientId and updatePayerStatus leave the
     * loaded value alone when their condition does not hold, and updateCalendarDay compares
     * against the loaded day.
     */
    private fun updateApplicationData() {
        updateBuildNumber()
        updateCalendarDay()
        updateClientId()
        updatePayerStatus()
    }

    private fun updateBuildNumber() {
        try {
            // On failure the error is logged and the loaded or default build number stays.
            applicationDataField.buildNumber = MediationUtil.getBuildNumber()
        }
        catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not get build number of the application", e)
        }
    }

    private fun updateCalendarDay() {
        val startDate = MediationUtil.getLocalMidnightTimestampUsingUtc(AdmonMediation.instance.admonConfig.installTimestamp())
        val currentDate = MediationUtil.getLocalMidnightTimestampUsingUtc(MediationUtil.getCurrentTimestamp())

        // Whole days elapsed since install (timestamps in seconds)
        val calendarDay = ((currentDate - startDate) / 86400).toInt()

        // A changed day starts a new daily count. Example: an install midnight of 1,000,000 and a
        // current midnight of 1,259,200 give 259,200 / 86,400 = 3. If the stored day was 2, this
        // launch becomes session 1 of day 3 with firstSessionOfDay set. A second launch on day 3
        // takes the else branch and raises sessionNumOfTheDay to 2.
        if (applicationDataField.calendarDay != calendarDay) {
            applicationDataField.firstSessionOfDay = true
            applicationDataField.sessionNumOfTheDay = 1
            applicationDataField.calendarDay = calendarDay
        }
        else {
            applicationDataField.sessionNumOfTheDay = applicationDataField.sessionNumOfTheDay + 1
        }

        Logger.d("Data:", "updateCalendarDay: calendarDay - ${applicationDataField.calendarDay} " +
                "sessionNumOfDay - ${applicationDataField.sessionNumOfTheDay} " +
                "firstSessionOfDay - ${applicationDataField.firstSessionOfDay}")
    }

    private fun updateClientId() {

        // Android maps to 0 and iOS to 1. On any other platform clientId keeps whatever was
        // loaded, or its default.
        if (MediationUtil.isAndroid()) {
            applicationDataField.clientId = 0
        }
        else if (MediationUtil.isIOS()) {
            applicationDataField.clientId = 1
        }
    }

    private fun updatePayerStatus() {

        // This is computed before the payer check, so it runs for non-payers too, where the result
        // goes unused.
        val purchaseTime = MediationUtil.getLocalMidnightTimestamp(AdmonMediation.instance.admonConfig.purchaseTimestamp())

        //Payer
        if (AdmonMediation.instance.admonConfig.purchaseTimestamp() > 0L) {
            // Only a positive purchase timestamp marks the user as a payer, and nothing here sets
            // payerStatus back to false. lastPurchaseDay counts whole days from the purchase
            // midnight to today's, so a purchase two midnights ago gives 172,800 / 86,400 = 2.
            applicationDataField.payerStatus = true
            applicationDataField.lastPurchaseDay = ((MediationUtil.getLocalMidnightTimestamp() - purchaseTime) / 86400).toInt()

            // Reports the raw purchase timestamp, its midnight value and the derived day count,
            // once per initialize for a payer.
            AdmonMediation.instance.mediation.trackDebug("payer_flag",
                "marked_payer",
                AdmonMediation.instance.admonConfig.purchaseTimestamp().toString(),
                    purchaseTime.toString(),
                    applicationDataField.lastPurchaseDay.toString(),
                "")
        }
    }

    /**
     * The get/set methods from here on read or write the matching field of applicationDataField or
     * one of its nested groups. They do no validation, and nothing is persisted until saveData
     * runs.
     */
    fun getBuildNumber(): Int {
        return applicationDataField.buildNumber
    }

    fun setBuildNumber(value: Int) {
        applicationDataField.buildNumber = value
    }

    fun getCalendarDay(): Int {
        return applicationDataField.calendarDay
    }

    fun getClientId(): Int {
        return applicationDataField.clientId
    }

    fun setClientId(value: Int) {
        applicationDataField.clientId = value
    }

    fun getFirstSessionOfTheDay(): Boolean {
        return applicationDataField.firstSessionOfDay
    }

    fun getPayerStatus(): Boolean {
        return applicationDataField.payerStatus
    }

    fun getLastPurchaseDay(): Int {
        return applicationDataField.lastPurchaseDay
    }

    fun getScreen(): String {
        return applicationDataField.screen
    }

    fun getPopup(): Boolean {
        return applicationDataField.popup
    }

    fun getSessionNumOfTheDay(): Int {
        return applicationDataField.sessionNumOfTheDay
    }

    fun getTotalSoftLaunchInADay(): Int {
        return applicationDataField.totalSoftLaunchInADay
    }

    fun setTotalSoftLaunchInADay(value: Int) {
        applicationDataField.totalSoftLaunchInADay = value
    }

    /**
     * Adds one to the stored count. Within this class only setTotalSoftLaunchInADay can set it
     * back.
     */
    fun incrementTotalSoftLaunchInADay() {
        applicationDataField.totalSoftLaunchInADay = applicationDataField.totalSoftLaunchInADay + 1
    }

    fun getAppPause(): Boolean {
        return applicationDataField.appPause
    }

    private fun setAppPause(value: Boolean) {
        applicationDataField.appPause = value
    }

    fun getAppPauseTime(): Long {
        return applicationDataField.appPauseTime
    }

    /**
     * Stamps the current time instead of taking a value, as the other time setters below also do.
     */
    private fun setAppPauseTime() {
        applicationDataField.appPauseTime = MediationUtil.getCurrentTimestamp()
    }

    fun getAppPauseStatus(): String {
        return applicationDataField.adAppPauseStatus
    }

    /**
     * Sets the pause flag together with a free-form status string. Unlike onAppPause, it neither
     * records a pause time nor saves.
     */
    fun setAdAppPauseStatus(pauseStatus: Boolean, adAppPauseStatus: String) {
        applicationDataField.appPause = pauseStatus
        applicationDataField.adAppPauseStatus = adAppPauseStatus
    }

    fun getAppSoundStatus(): Boolean {
        return applicationDataField.appSoundStatus
    }

    fun getInterstitialView(): Boolean {
        return applicationDataField.adDataField.interstitialView
    }

    fun setInterstitialView(value: Boolean) {
        applicationDataField.adDataField.interstitialView = value
    }

    fun getRewardedVideoView(): Boolean {
        return applicationDataField.adDataField.rewardedVideoView
    }

    fun setRewardedVideoView(value: Boolean) {
        applicationDataField.adDataField.rewardedVideoView = value
    }

    fun getAppOpenView(): Boolean {
        return applicationDataField.adDataField.appOpenView
    }

    fun setAppOpenView(value: Boolean) {
        applicationDataField.adDataField.appOpenView = value
    }

    fun getInterstitialGameViewRequestCount(): Int {
        return applicationDataField.adDataField.interstitialGameViewRequestCount
    }

    /**
     * The game-view request counters only grow by one here, and nothing in this class resets them.
     */
    fun incInterstitialGameViewRequestCount() {
        applicationDataField.adDataField.interstitialGameViewRequestCount = applicationDataField.adDataField.interstitialGameViewRequestCount + 1
    }

    fun getRewardedVideoGameViewRequestCount(): Int {
        return applicationDataField.adDataField.rewardedVideoGameViewRequestCount
    }

    fun incRewardedVideoGameViewRequestCount() {
        applicationDataField.adDataField.rewardedVideoGameViewRequestCount = applicationDataField.adDataField.rewardedVideoGameViewRequestCount + 1
    }

    fun getLastInterstitialShowTime(): Long {
        return applicationDataField.adDataField.lastInterstitialShowTime
    }

    /**
     * Stamps the current time. The other setters named for a last show, close or view time do the
     * same.
     */
    fun setLastInterstitialShowTime() {
        applicationDataField.adDataField.lastInterstitialShowTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastInterstitialCloseTime(): Long {
        return applicationDataField.adDataField.lastInterstitialCloseTime
    }

    fun setLastInterstitialCloseTime() {
        applicationDataField.adDataField.lastInterstitialCloseTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastRewardedVideoCloseTime(): Long {
        return applicationDataField.adDataField.lastRewardedVideoCloseTime
    }

    fun setLastRewardedVideoCloseTime() {
        applicationDataField.adDataField.lastRewardedVideoCloseTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastAudioViewTime(): Long {
        return applicationDataField.adDataField.lastAudioViewTime
    }

    fun setLastAudioViewTime() {
        applicationDataField.adDataField.lastAudioViewTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastAudioCloseTime(): Long {
        return applicationDataField.adDataField.lastAudioCloseTime
    }

    fun setLastAudioCloseTime() {
        applicationDataField.adDataField.lastAudioCloseTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Set back to 0 only by onRewardedVideoCapReset.
     */
    fun incrementCapRVCount() {
        applicationDataField.adDataField.capRVCount = applicationDataField.adDataField.capRVCount + 1
    }

    /**
     * The prevSession values are only read in this class. The only counters it writes are the
     * current-session ones: sessionRVWatched, sessionRVCapHit and sessionCoinGranted.
     */
    fun getPrevSessionCoinGranted(): Int {
        return applicationDataField.adDataField.prevSessionCoinGranted
    }

    fun getPrevSessionRVCapHit(): Int {
        return applicationDataField.adDataField.prevSessionRVCapHit
    }

    fun getPrevSessionRVWatched(): Int {
        return applicationDataField.adDataField.prevSessionRVWatched
    }

    fun incrementSessionRVWatched() {
        applicationDataField.adDataField.sessionRVWatched = applicationDataField.adDataField.sessionRVWatched + 1
    }

    fun getLastAdViewName(): String {
        return applicationDataField.adDataField.lastAdViewName
    }


    fun getLastAdViewTime(): Long {
        return applicationDataField.adDataField.lastAdViewTime
    }

    fun setLastAdViewName(value: String) {
        applicationDataField.adDataField.lastAdViewName = value
    }

    fun setLastAdViewTime() {
        applicationDataField.adDataField.lastAdViewTime = MediationUtil.getCurrentTimestamp()
    }

    fun getBannerRequestTrackingFlag(): Int {
        return applicationDataField.bannerTrackingField.bannerRequestTrackingFlag
    }

    fun setBannerRequestTrackingFlag(value: Int) {
        applicationDataField.bannerTrackingField.bannerRequestTrackingFlag = value
    }

    fun getBannerRequestTrackingFraction(): Double {
        return applicationDataField.bannerTrackingField.bannerRequestTrackingFraction
    }

    fun setBannerRequestTrackingFraction(value: Double) {
        applicationDataField.bannerTrackingField.bannerRequestTrackingFraction = value
    }

    fun getCurrentPhase(): Int {
        return applicationDataField.crashDataField.currentPhase
    }

    fun setCurrentPhase(value: Int) {
        applicationDataField.crashDataField.currentPhase = value
    }

    fun getPreviousPhase(): Int {
        return applicationDataField.crashDataField.previousPhase
    }

    fun setPreviousPhase(value: Int) {
        applicationDataField.crashDataField.previousPhase = value
    }

    fun getPhaseLogicToRun(): Int {
        return applicationDataField.crashDataField.phaseLogicToRun
    }

    fun setPhaseLogicToRun(value: Int) {
        applicationDataField.crashDataField.phaseLogicToRun = value
    }

    fun getPuzzle(): Int {
        return applicationDataField.puzzleDataField.puzzle
    }

    /**
     * Also stamps puzzleOpenTime, the same pairing that onScreenChange applies for puzzleNum.
     */
    fun setPuzzle(value: Int) {
        applicationDataField.puzzleDataField.puzzle = value
        applicationDataField.puzzleDataField.puzzleOpenTime = MediationUtil.getCurrentTimestamp()
    }

    fun getPuzzleType(): String {
        return applicationDataField.puzzleDataField.puzzleType
    }

    fun getPuzzleOpenTime(): Long {
        return applicationDataField.puzzleDataField.puzzleOpenTime
    }

    fun getPuzzleClearTime(): Int {
        return applicationDataField.puzzleDataField.puzzleClearTime
    }

    fun getPuzzleClearThresholdStatus(): Boolean {
        return applicationDataField.puzzleDataField.puzzleClearThresholdStatus
    }

    fun setPuzzleClearThresholdStatus(value: Boolean) {
        applicationDataField.puzzleDataField.puzzleClearThresholdStatus = value
    }

    /**
     * The flags are set before saveData, so the written file records the pause and its time.
     */
    fun onAppPause() {
        //Update current status and app pause time
        setAppPause(true)
        setAppPauseTime()

        //Save data
        saveData()
    }

    /**
     * Clears the pause and all three ad-view flags in memory only. Nothing is saved until the next
     * pause.
     */
    fun onAppResume() {

        //Update current status
        setAppPause(false)

        //Reset ad views
        setInterstitialView(false)
        setRewardedVideoView(false)
        setAppOpenView(false)
    }

    /**
     * Each key is optional. An absent key leaves its field unchanged, while a present key whose
     * value is null or of the wrong type falls back to an empty string, false or 0.
     */
    fun onScreenChange(data: JsonObject) {

        // If a value is not a JSON primitive, jsonPrimitive throws and the catch ends processing.
        // Keys handled before it are already applied and later ones are skipped.
        try {
            if (data.containsKey("currScreen")) {
                Logger.d("Data:", "onScreenChange: screen - ${data.get("currScreen")?.jsonPrimitive?.contentOrNull}")
                applicationDataField.screen = data.get("currScreen")?.jsonPrimitive?.contentOrNull ?: ""
            }

            if (data.containsKey("isPopup")) {
                Logger.d("Data:", "onScreenChange: popup - ${data.get("isPopup")?.jsonPrimitive?.booleanOrNull}")
                applicationDataField.popup = data.get("isPopup")?.jsonPrimitive?.booleanOrNull
                        ?: false
            }

            if (data.containsKey("soundStatus")) {
                Logger.d("Data:", "onScreenChange: soundStatus - ${data.get("soundStatus")?.jsonPrimitive?.booleanOrNull}")
                applicationDataField.appSoundStatus = data.get("soundStatus")?.jsonPrimitive?.booleanOrNull
                        ?: false
            }

            if (data.containsKey("puzzleNum")) {
                Logger.d("Data:", "onScreenChange: puzzleNum - ${data.get("puzzleNum")?.jsonPrimitive?.intOrNull}")
                applicationDataField.puzzleDataField.puzzle = data.get("puzzleNum")?.jsonPrimitive?.intOrNull
                        ?: 0
                // A new puzzle number restarts puzzleOpenTime at the current timestamp, even when
                // the number falls back to 0.
                applicationDataField.puzzleDataField.puzzleOpenTime = MediationUtil.getCurrentTimestamp()
            }

            if (data.containsKey("puzzleClearThresholdStatus")) {
                Logger.d("Data:", "onScreenChange: puzzleClearThresholdStatus - ${data.get("puzzleClearThresholdStatus")?.jsonPrimitive?.booleanOrNull}")
                applicationDataField.puzzleDataField.puzzleClearThresholdStatus = data.get("puzzleClearThresholdStatus")?.jsonPrimitive?.booleanOrNull
                        ?: false
            }
        }
        catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data on screen change", e)
        }
    }

    /**
     * Follows the same optional-key and fallback rules as onScreenChange.
     */
    fun onPuzzleClear(data: JsonObject) {
        try {
            if (data.containsKey("puzzleType")) {
                Logger.d("Data:", "onPuzzleClear: puzzleType - ${data.get("puzzleType")?.jsonPrimitive?.contentOrNull}")
                applicationDataField.puzzleDataField.puzzleType = data.get("puzzleType")?.jsonPrimitive?.contentOrNull
                        ?: ""
            }

            if (data.containsKey("puzzleTime")) {
                Logger.d("Data:", "onPuzzleClear: puzzleTime - ${data.get("puzzleTime")?.jsonPrimitive?.intOrNull}")
                applicationDataField.puzzleDataField.puzzleClearTime = data.get("puzzleTime")?.jsonPrimitive?.intOrNull
                        ?: 0
            }
        }
        catch (e: Exception) {
            Logger.e("Feature:", "ApplicationData: Could not parse data on puzzle clear", e)
            return
        }
        finally {
            // The finally block runs on every exit, including after the return in the catch. Each
            // call therefore clears the threshold flag whether or not parsing succeeded.
            applicationDataField.puzzleDataField.puzzleClearThresholdStatus = false
        }
    }

    fun onRewardedVideoCapHit() {
        // Counts cap hits in the current session. capRVCount is a separate counter, reset by
        // onRewardedVideoCapReset.
        applicationDataField.adDataField.sessionRVCapHit = applicationDataField.adDataField.sessionRVCapHit + 1
    }

    fun onRewardedVideoCapReset() {
        applicationDataField.adDataField.capRVCount = 0
    }

    fun onRewardedVideoCoinGranted(data: JsonObject) {
        try {
            if (data.containsKey("coinGranted")) {
                // Adds to the running total, so grants of 50 and 30 give 80. A missing or
                // non-integer value adds 0.
                applicationDataField.adDataField.sessionCoinGranted = applicationDataField.adDataField.sessionCoinGranted + (data.get("coinGranted")?.jsonPrimitive?.intOrNull
                        ?: 0)
            }
        }
        catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data on rewarded video coin granted", e)
        }
    }

}
