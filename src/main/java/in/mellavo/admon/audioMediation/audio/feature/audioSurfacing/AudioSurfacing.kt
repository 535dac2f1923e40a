/*
 * Decides whether the audio ad surfacing feature is on, using a remotely configured runtime
 * string, and exposes that runtime's settings to the rest of the mediation code. initialize picks
 * the runtime string for the platform and experiment variant and has audioSurfacingRuntime parse
 * it. Only if parsing succeeds does it run the eligibility checks that can set isFeatureEnabled.
 * Both steps report their outcome to FeatureHealth. Once the feature is enabled, getSessionData
 * adds the feature's block to session JSON, while the read-only properties pass runtime values
 * straight through.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioSurfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AudioSurfacing : FeatureInterface {
    /**
     * Set only by updateEligibility when every check passes; nothing here resets it, so a later
     * failing check leaves an earlier true in place.
     */
    private var isFeatureEnabled = false
    private val audioSurfacingRuntime = AudioSurfacingRuntime()

    override suspend fun initialize() {
        Logger.d("Audio: Feature:", "AudioSurfacing: initialize")
        // Eligibility is skipped when no runtime loaded, so the feature stays disabled instead of
        // being judged against the runtime's defaults.
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        Logger.d("Audio: Feature:", "AudioSurfacing: loadRuntime")
        var runtime: String = ""
        var isRuntimeLoaded = false
        try {
            val var1Key = if (MediationUtil.isAndroid()) "admon_audio_var1" else "admon_audio_var1_ios"
            val var1Value = AdmonMediation.getInstance().admonConfig.getRuntime(var1Key)
            val var2Key = if (MediationUtil.isAndroid()) "admon_audio_var2" else "admon_audio_var2_ios"
            val var2Value = AdmonMediation.getInstance().admonConfig.getRuntime(var2Key)
            val variant = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_audioads")

            // Only variants 1 and 2 pick a runtime; any other variant, or an invalid string for
            // the chosen one, leaves isRuntimeLoaded false and runtime empty, and that outcome is
            // still reported below.
            if (variant == 1 && MediationUtil.isValidString(var1Value)) {
                isRuntimeLoaded = audioSurfacingRuntime.loadRuntime(var1Value)
                runtime = var1Value
            } else if (variant == 2 && MediationUtil.isValidString(var2Value)) {
                isRuntimeLoaded = audioSurfacingRuntime.loadRuntime(var2Value)
                runtime = var2Value
            }
            FeatureHealth.checkRuntime("AudioAd", isRuntimeLoaded, runtime, audioSurfacingRuntime.toString())
            return isRuntimeLoaded
        } catch (e: Exception) {
            Logger.e("Audio: Feature:", "AudioSurfacing: Could not get runtime or experiment for Audio Ads Surfacing", e)
            return false
        }
    }

    override suspend fun updateEligibility() {
        Logger.d("Audio: Feature:", "AudioSurfacing: updateEligibility")
        var isEligible = true
        // Each failed check appends its name and its observed value, each ending in '@', so the
        // two strings line up by position; e.g. adSwitch 0 alone gives reasons "ad_switch@" and
        // values "0@".
        val failureReasons = StringBuilder()
        val failureValues = StringBuilder()
        if (audioSurfacingRuntime.adSwitch != 1) {
            isEligible = false
            failureReasons.append("ad_switch@")
            failureValues.append(audioSurfacingRuntime.adSwitch).append("@")
        }
        if (!FeatureUtil.isUserPayerFlagEligible(audioSurfacingRuntime.payerFlag)) {
            isEligible = false
            failureReasons.append("payer_flag@")
            // For this check and the next two, the recorded value is the user's own data from
            // applicationData, not the configured threshold it was compared against.
            failureValues.append(AdmonMediation.getInstance().applicationData.payerStatus).append("@")
        }
        if (!FeatureUtil.isUserPuzzleNumEligible(audioSurfacingRuntime.minPuzzle)) {
            isEligible = false
            failureReasons.append("puzzle_num@")
            failureValues.append(AdmonMediation.getInstance().applicationData.puzzle).append("@")
        }
        if (!FeatureUtil.isUserCalendarDayEligible(audioSurfacingRuntime.minCohort)) {
            isEligible = false
            failureReasons.append("calendar_day@")
            failureValues.append(AdmonMediation.getInstance().applicationData.calendarDay).append("@")
        }
        FeatureHealth.checkEligibility("AudioAd", isEligible, failureReasons.toString(), failureValues.toString())
        if (!isEligible) return
        isFeatureEnabled = true
        Logger.d("Audio: Feature:", "AudioSurfacing: feature enabled")
    }

    /**
     * Returns a new object with every entry of data plus an "audioSurfacing" object; when the
     * feature is disabled or building throws, data comes back unchanged.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if (isFeatureEnabled) {
            try {
                val audioJsonObject = buildJsonObject {
                    put("asui", JsonPrimitive(GameSpecificUtil.audioAdUi()))
                    put("apct", JsonPrimitive(audioSurfacingRuntime.puzzleCompletionThreshold))
                }
                return buildJsonObject {
                    data.forEach { (name, value) ->
                        put(name, value)
                    }
                    // Put after the copied entries, so an "audioSurfacing" key already in data is
                    // replaced.
                    put("audioSurfacing", audioJsonObject)
                }
            } catch (e: Exception) {
                Logger.e("Audio: Feature:", "AudioSurfacing: error in sending session data", e)
            }
        }
        return data
    }

    /**
     * These getters read the runtime live, so they return defaults when nothing loaded, whatever
     * featureEnabled says.
     */
    val payerFlag: List<Int>
        get() = audioSurfacingRuntime.payerFlag

    /**
     * True only when soundSwitch is exactly 1; the switches further down are returned as raw Ints.
     */
    val isSoundSwitchEnabled: Boolean
        get() = audioSurfacingRuntime.soundSwitch == 1

    val lastAdsSwitch: List<Int>
        get() = audioSurfacingRuntime.lastAdsSwitch

    val timeLastAds: List<Int>
        get() = audioSurfacingRuntime.timeLastAds

    val timeFromPuzzleStart: Int
        get() = audioSurfacingRuntime.timeFromPuzzleStart

    val maxAudioAdsLimit: Int
        get() = audioSurfacingRuntime.maxAudioAds

    val audioCountdownTime: Int
        get() = audioSurfacingRuntime.optOutCoolDown

    val audioPuzzleGap: Int
        get() = audioSurfacingRuntime.puzzleGap

    val screenSwitch: List<Int>
        get() = audioSurfacingRuntime.screenSwitch

    val audioAdsUIVariant: Int
        get() = audioSurfacingRuntime.uiSwitch

    val featureEnabled: Boolean
        get() = isFeatureEnabled

    val gridCellOverlapSwitch: Int
        get() = audioSurfacingRuntime.gridCellOverlapCheck

    val fallbackSwitch: Int
        get() = audioSurfacingRuntime.fallbackSwitch

    val detailedTrackingSwitch: Int
        get() = audioSurfacingRuntime.detailedTrackingSwitch
}
