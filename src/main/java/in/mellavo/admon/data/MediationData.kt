/*
 * Keeps the game's mediation state (app-open, multiple-banner, rewarded-video cool-down and
 * after-reward values, user variants and ad unit lists) in one MediationDataField and saves it as
 * JSON in a file named after the configured gameId. Nothing is read from disk until initialize()
 * runs, so before that the properties return the field's defaults. Every property and helper reads
 * or writes the field's nested sections directly, and changes stay in memory until saveData()
 * writes them. Read, parse and write failures are logged and swallowed, leaving the current values
 * in place.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.config.model.AdUnitConfig
import `in`.mellavo.admon.mediation.config.model.UserConfig
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class MediationData {
    /**
     * A val, so loading and every setter change this one instance.
     */
    private val mediationDataField = MediationDataField()

    /**
     * Must run after AdmonMediation's config is available, because the file name comes from its
     * gameId; calling it again re-reads the file into the same field.
     */
    fun initialize() {
        Logger.d("Data:", "MediationData: initialize")
        loadData()
    }

    /**
     * A payload that fails isValidString is skipped without a log entry. One that is not a JSON
     * object, or that parseJson rejects, is logged with its text by the inner catch. Failures
     * reading the file or building its name reach the outer catch.
     */
    private fun loadData() {
        Logger.d("Data:", "MediationData: loadData")

        try {
            val payload: String = FileManager.readFile(this.dataFileName)
            
            Logger.d("Data:", "MediationData: loadData: loaded - $payload")

            if (MediationUtil.isValidString(payload)) {
                try {
                    mediationDataField.parseJson(Json.Default.parseToJsonElement(payload).jsonObject)
                } catch (e: Exception) {
                    Logger.e("Data:", "MediationData: Could not parse data of loadData $payload", e)
                }
            }
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not parse data of loadData", e)
        }
    }

    /**
     * Writes the whole field only if isValidJSONObject accepts its JSON, overwriting the previous
     * file; failures are logged and not rethrown, so callers cannot tell whether the save
     * happened.
     */
    fun saveData() {
        Logger.d("Data:", "MediationData: saveData")
        try {
            val jsonObject = mediationDataField.toJson()
            if (MediationUtil.isValidJSONObject(jsonObject)) {
                FileManager.writeFile(this.dataFileName, jsonObject.toString())
            }
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not parse data of saveData", e)
        }
    }

    /**
     * Evaluated on every load and save, so a changed gameId points later saves at a different
     * file.
     */
    private val dataFileName: String
        get() = "${AdmonMediation.getInstance().getAdmonConfig().gameId()}-MediationData.json"

    // --- appOpen
    var appOpenPuzzleGap: Int
        get() = mediationDataField.surfacingAppOpenData.appOpenPuzzleGap
        set(appOpenPuzzleGap) {
            // Any value is accepted, including negatives, which decAppOpenPuzzleGap then leaves
            // unchanged.
            this.mediationDataField.surfacingAppOpenData.appOpenPuzzleGap = appOpenPuzzleGap
        }

    /**
     * Floors at zero: a gap of 1 becomes 0, and further calls leave it at 0, so this method never
     * drives it negative.
     */
    fun decAppOpenPuzzleGap() {
        if (mediationDataField.surfacingAppOpenData.appOpenPuzzleGap > 0) {
            mediationDataField.surfacingAppOpenData.appOpenPuzzleGap--
        }
    }

    // --- multiple banner
    var multipleBannerTrackingFlag: Int
        get() = mediationDataField.multipleBannerData.multipleBannerTrackingFlag
        set(multipleBannerTrackingFlag) {
            // The flag and fraction pairs here and for rv cool-down and app open are stored
            // independently; nothing in this class keeps them consistent.
            mediationDataField.multipleBannerData.multipleBannerTrackingFlag = multipleBannerTrackingFlag
        }

    var multipleBannerTrackingFraction: Double
        get() = mediationDataField.multipleBannerData.multipleBannerTrackingFraction
        set(multipleBannerTrackingFraction) {
            mediationDataField.multipleBannerData.multipleBannerTrackingFraction = multipleBannerTrackingFraction
        }

    // --- rvCoolDown payers

    var dsModelFirstPayerPrediction: Double
        get() = mediationDataField.rvCoolDownPayersData.dsModelFirstPayerPrediction
        set(dsModelFirstPayerPrediction) {
            // The dsModel predictions are plain Doubles with no range check in this class.
            mediationDataField.rvCoolDownPayersData.dsModelFirstPayerPrediction = dsModelFirstPayerPrediction
        }

    var dsModelCurrentPayerPrediction: Double
        get() = mediationDataField.rvCoolDownPayersData.dsModelCurrentPayerPrediction
        set(dsModelCurrentPayerPrediction) {
            mediationDataField.rvCoolDownPayersData.dsModelCurrentPayerPrediction = dsModelCurrentPayerPrediction
        }

    var rvCoolDownPayersTrackingFlag: Int
        get() = mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFlag
        set(rvCoolDownPayersTrackingFlag) {
            mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFlag = rvCoolDownPayersTrackingFlag
        }

    var rvCoolDownPayersTrackingFraction: Double
        get() = mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFraction
        set(rvCoolDownPayersTrackingFraction) {
            mediationDataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFraction = rvCoolDownPayersTrackingFraction
        }

    // --- rv after reward

    var popupShownPuzzleGap: Int
        get() = mediationDataField.rvAfterRewardData.popupShownPuzzleGap
        set(popupShownPuzzleGap) {
            mediationDataField.rvAfterRewardData.popupShownPuzzleGap = popupShownPuzzleGap
        }

    /**
     * Counts the stored popup gap down by one per call, for example 3 becomes 2; the new value is
     * saved only by a later saveData().
     */
    fun decPopupShownPuzzleGap() {
        mediationDataField.rvAfterRewardData.popupShownPuzzleGap--
    }

    var numW2eDoneFromPopupForDay: Int
        get() = mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay
        set(numW2eDoneFromPopupForDay) {
            mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay = numW2eDoneFromPopupForDay
        }

    /**
     * Adds one per call; within this class the count goes back down only through the
     * numW2eDoneFromPopupForDay setter.
     */
    fun incNumW2eDoneFromPopupForDay() {
        mediationDataField.rvAfterRewardData.numW2eDoneFromPopupForDay++
    }

    // --- AppOpen on app pause
    var screenAfterAppPause : String
        get() = mediationDataField.surfacingAppOpenData.screenAfterAppPause
        set(screen) {
            mediationDataField.surfacingAppOpenData.screenAfterAppPause = screen
        }
    /**
     * Same effect as assigning screenAfterAppPause, offered as a function for callers inside the
     * module.
     */
    internal fun setScreenAfterAppPause(screen: String) { screenAfterAppPause = screen }

    var appOpenTrackingFlag: Int
        get() = mediationDataField.surfacingAppOpenData.appOpenTrackingFlag
        set(appOpenTrackingFlag) {
            mediationDataField.surfacingAppOpenData.appOpenTrackingFlag = appOpenTrackingFlag
        }

    var appOpenTrackingFraction: Double
        get() = mediationDataField.surfacingAppOpenData.appOpenTrackingFraction
        set(appOpenTrackingFraction) {
            mediationDataField.surfacingAppOpenData.appOpenTrackingFraction = appOpenTrackingFraction
        }

    // --- runtime download time
    val runtimeDownloadTime: Long get() {
        // Read-only here; the only writer in this class is setRuntimeDownloadTime.
        return mediationDataField.runtimeDownloadTime
    }

    fun setRuntimeDownloadTime() {
        // Each call overwrites the earlier time with the current MediationUtil.currentTimestamp.
        mediationDataField.runtimeDownloadTime = MediationUtil.currentTimestamp
    }

    // --- user config
    val userConfig: UserConfig get() {
        // The variant and user-type properties below read and write fields of this same
        // userConfig.
        return mediationDataField.userConfig
    }

    /**
     * Each variant and user-type property forwards straight to userConfig without validation, so
     * any Int or String is stored as given.
     */
    var bannerVariant: Int get() = mediationDataField.userConfig.bannerVariant; set(bannerVariant) {
        mediationDataField.userConfig.bannerVariant = bannerVariant
    }

    var interstitialVariant: Int get() = mediationDataField.userConfig.interstitialVariant; set(interstitialVariant) {
        mediationDataField.userConfig.interstitialVariant = interstitialVariant
    }

    var videoVariant: Int get() = mediationDataField.userConfig.videoVariant; set(videoVariant) {
        mediationDataField.userConfig.videoVariant = videoVariant
    }

    var appOpenVariant: Int get() = mediationDataField.userConfig.appOpenVariant; set(appOpenVariant) {
        mediationDataField.userConfig.appOpenVariant = appOpenVariant
    }

    var bannerUserType: String get() = mediationDataField.userConfig.bannerUserType; set(bannerUserType) {
        mediationDataField.userConfig.bannerUserType = bannerUserType
    }

    var interstitialUserType: String get() = mediationDataField.userConfig.interstitialUserType; set(interstitialUserType) {
        mediationDataField.userConfig.interstitialUserType = interstitialUserType
    }

    var videoUserType: String get() = mediationDataField.userConfig.videoUserType; set(videoUserType) {
        mediationDataField.userConfig.videoUserType = videoUserType
    }

    var appOpenUserType: String get() = mediationDataField.userConfig.appOpenUserType; set(appOpenUserType) {
        mediationDataField.userConfig.appOpenUserType = appOpenUserType
    }

    // --- ad unit config
    val adUnitConfig: AdUnitConfig get() {
        return mediationDataField.adUnitConfig
    }

    var bannerAdUnit: List<String> get() = mediationDataField.adUnitConfig.bannerAdUnit; set(bannerAdUnit) {
        // Stores a new mutable copy made by toMutableList, so later changes to the caller's list
        // do not reach the stored config; the other four ad unit setters do the same.
        mediationDataField.adUnitConfig.bannerAdUnit = bannerAdUnit.toMutableList()
    }

    var interstitialAdUnit: List<String> get() = mediationDataField.adUnitConfig.interstitialAdUnit; set(interstitialAdUnit) {
        mediationDataField.adUnitConfig.interstitialAdUnit = interstitialAdUnit.toMutableList()
    }

    var rvBackfillAdUnit: List<String> get() = mediationDataField.adUnitConfig.rvBackfillAdUnit; set(rvBackfillAdUnit) {
        mediationDataField.adUnitConfig.rvBackfillAdUnit = rvBackfillAdUnit.toMutableList()
    }

    var videoAdUnit: List<String> get() = mediationDataField.adUnitConfig.videoAdUnit; set(videoAdUnit) {
        mediationDataField.adUnitConfig.videoAdUnit = videoAdUnit.toMutableList()
    }

    var appOpenAdUnit: List<String> get() = mediationDataField.adUnitConfig.appOpenAdUnit; set(appOpenAdUnit) {
        mediationDataField.adUnitConfig.appOpenAdUnit = appOpenAdUnit.toMutableList()
    }
}
