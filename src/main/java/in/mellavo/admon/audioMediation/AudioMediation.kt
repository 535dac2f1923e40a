/*
 * Forwards app lifecycle and game events to AudioController and sends audio tracking events
 * through TrackingManager. initialize returns early when config disables audio ads or the user has
 * no-ads status, leaving isInitialized false. Each event handler then checks both isInitialized
 * and the controller's audioAdsEligibility before forwarding, and does nothing otherwise. The
 * tracking methods and getSessionData make no such check.
 */
package `in`.mellavo.admon.audioMediation

import `in`.mellavo.admon.AdmonMediation.Companion.instance
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.data.AudioMediationData
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class AudioMediation {
    var audioMediationData: AudioMediationData? = null
    var isInitialized: Boolean = false
    val audioController: AudioController = AudioController()

    /**
     * The data object is created before the controller initializes, and the flag is set only after
     * that suspend call returns. Until then, every handler stays a no-op, and a throwing
     * controller initialize leaves the flag false.
     */
    suspend fun initialize(hasConsent: Boolean) {
        if (!instance.admonConfig.featureAudioAdsEnabled() ||
            instance.featureController.historicalClient.userNoAdsStatus
        ) {
            return
        }
        audioMediationData = AudioMediationData()
        audioController.initialize(hasConsent)
        isInitialized = true
    }

    fun setIsAudioAdCanceledByUser() {
        if (isInitialized && audioController.audioAdsEligibility) {
            audioController.setIsAudioAdCanceledByUser()
        }
    }

    fun onAppPause() {
        if (isInitialized && audioController.audioAdsEligibility) {
            // The !! relies on isInitialized, because initialize always creates audioMediationData
            // before setting the flag. Data is saved before the controller hears about the pause.
            audioMediationData!!.saveData()
            audioController.handleActivityState(false)
        }
    }

    fun onAppResume() {
        if (isInitialized && audioController.audioAdsEligibility) {
            audioController.handleActivityState(true)
        }
    }

    /**
     * The event name joins network, screen and puzzle with dots, e.g. "n", "home", "7" gives
     * "n.home.7". The value s is sent as text, e.g. 0.5 becomes "0.5".
     */
    fun trackILRDWithNetwork(networkName: String, placementId: String, o: String, g: String, s: Double) {
        val customEventName = networkName + "." + instance.applicationData.screen + "." + instance.applicationData.puzzle
        TrackingManager.getInstance().track(
            "audio_ilrd", placementId, "audio", o, customEventName, g, "" + s
        )
    }

    fun trackAdWithNetwork(network: String, c: String, f: String) {
        // The sub-type joins screen and puzzle with "@", e.g. "home@7". This overload sends an
        // empty last field, while the next one passes s.
        val trackingSubType = instance.applicationData.screen + "@" + instance.applicationData.puzzle
        TrackingManager.getInstance().track("ad_tracking_audio", "audio", c, trackingSubType, f, network, "")
    }

    fun trackAdWithNetwork(network: String, c: String, f: String, s: String) {
        val trackingSubType = instance.applicationData.screen + "@" + instance.applicationData.puzzle
        TrackingManager.getInstance().track("ad_tracking_audio", "audio", c, trackingSubType, f, network, s)
    }

    /**
     * Passes the fields through with "audio" fixed as the second argument; the next overload lets
     * the caller supply it.
     */
    fun trackAd(c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.getInstance().track("ad_tracking_audio", "audio", c, o, f, g, s)
    }

    fun trackAd(p: String, c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.getInstance().track("ad_tracking_audio", p, c, o, f, g, s)
    }

    fun onScreenChange(data: JsonObject) {
        if (isInitialized && audioController.audioAdsEligibility) {
            try {
                // The defaults differ. A missing gridCellOverlapClearedUiVariant gives 0, but a
                // present non-integer primitive gives -1. The OnWords key gives -1 in both cases.
                // An object or array value makes jsonPrimitive throw, and the catch below logs it
                // and skips the controller call.
                val gridCellOverlapCleared = if (data.containsKey("gridCellOverlapClearedUiVariant")) {
                    data["gridCellOverlapClearedUiVariant"]?.jsonPrimitive?.intOrNull ?: -1
                } else {
                    0
                }
                val gridCellOverlapClearedUiVariantOnWords = if (data.containsKey("gridCellOverlapClearedUiVariantOnWords")) {
                    data["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.intOrNull ?: -1
                } else {
                    -1
                }
                audioController.onScreenChange(gridCellOverlapCleared, gridCellOverlapClearedUiVariantOnWords)
            } catch (e: Exception) {
                Logger.e("Audio:", "Could not parse data on screen change", e)
            }
        }
    }

    fun onWordClear(data: JsonObject) {
        if (isInitialized && audioController.audioAdsEligibility) {
            try {
                // Same parsing as in onScreenChange: a missing or non-integer value becomes -1.
                val gridCellOverlapClearedUiVariantOnWords = if (data.containsKey("gridCellOverlapClearedUiVariantOnWords")) {
                    data["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.intOrNull ?: -1
                } else {
                    -1
                }
                audioController.onWordClear(gridCellOverlapClearedUiVariantOnWords)
            } catch (e: Exception) {
                Logger.e("Audio:", "Could not parse data on word clear", e)
            }
        }
    }

    fun onPuzzleClear() {
        if (isInitialized && audioController.audioAdsEligibility) {
            val currentScreen = instance.applicationData.screen
            val triggerScreens = instance.admonConfig.audioTriggerScreens
            // Each trigger entry is tested with contains against the current screen. The first
            // match resets the audio ad params once, and break stops the loop so later matches
            // cannot reset again.
            for (screen in triggerScreens) {
                if (screen.contains(currentScreen)) {
                    audioController.resetAudioAdsParams()
                    break
                }
            }
        }
    }

    /**
     * Delegates directly, without the isInitialized or eligibility checks used by the event
     * handlers.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        return audioController.getSessionData(data)
    }
}
