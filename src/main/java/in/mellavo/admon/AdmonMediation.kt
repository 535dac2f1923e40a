/*
 * Drives startup and the app lifecycle of an ad mediation SDK through one lazily created instance
 * that owns the mediation, audio mediation, feature controller and application data objects.
 * initialize stores the config and then runs setup on a background task: it logs launch events,
 * records a multi-mediation flag, starts both mediation objects and then notifies the listeners.
 * Pause, resume and JSON action calls are passed on to these objects, but only once isInitialized
 * is true, so earlier calls are dropped. Listeners are read when setup finishes or fails, so they
 * must be set by then.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audioMediation.AudioMediation
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.FeatureController
import `in`.mellavo.admon.health.IntegrationValidator
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AdmonMediation private constructor() {

    companion object {
        /**
         * Kotlin's default lazy mode synchronizes creation, so every caller gets the same single
         * instance.
         */
        val instance: AdmonMediation by lazy { AdmonMediation() }
        internal fun getInstance() = instance
    }

    /**
     * Assigned only in initialize; reading it earlier, including through getAdmonConfig, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var admonConfig: AdmonConfig
    /**
     * Set only at the end of a successful background setup; the lifecycle and action methods
     * return early while it is false.
     */
    var isInitialized = false
    var isHealthTrackingEnabled: Boolean = false

    /**
     * Null means nobody is notified, because every call site uses a safe call.
     */
    var mediationListeners: MediationListeners? = null
    var featureListeners: FeatureListeners? = null
    var audioMediationListeners: AudioMediationListeners? = null

    val utilPlatform: UtilPlatform = `in`.mellavo.admon.getUtilPlatform()
    var mediation: Mediation = Mediation()
    var audioMediation: AudioMediation = AudioMediation()
    var featureController: FeatureController = FeatureController()
    var applicationData: ApplicationData = ApplicationData()

    internal fun getAdmonConfig() = admonConfig
    internal fun getUtilPlatform() = utilPlatform
    internal fun getMediation() = mediation
    internal fun getFeatureController() = featureController
    internal fun getApplicationData() = applicationData

    /**
     * Stops a second initialize from starting while setup is still running; it is cleared on both
     * success and error, so a failed start can be tried again.
     */
    private var isInitializationInProcess: Boolean = false

    fun setCallbacks(
        mediationListeners: MediationListeners?,
        featureListeners: FeatureListeners?,
        audioMediationListeners: AudioMediationListeners?
    ) {
        this.mediationListeners = mediationListeners
        this.featureListeners = featureListeners
        this.audioMediationListeners = audioMediationListeners
    }

    fun initialize(config: AdmonConfig) {
        if (isInitialized) {
            Logger.d("AdmonMediation:", "already Initialized, returning.")
            return
        }
        if (isInitializationInProcess) {
            Logger.d("AdmonMediation:", "initialization in progress, returning.")
            return
        }
        Logger.d("AdmonMediation:", "initialize: hasConsent - ${config.hasConsent()}")
        // Stored synchronously, before the background block starts, because that block reads
        // admonConfig.
        admonConfig = config
        isInitializationInProcess = true
        // Application data is initialized before the hard_launch and game_return events read its
        // session and last-ad values. The time spent for game_return is the current timestamp
        // minus the last ad view time, or -1 when that time is 0; for example, 5000 and 3000 give
        // 2000. The multi-mediation result is saved as "1" or "0" before both mediation objects
        // start. Any exception goes to onError, which clears the in-progress flag, leaves
        // isInitialized false and reports the failure.
        ExecutorUtil.launchDefault(
            block = {
                IntegrationValidator.checkConfigIntegrationStatus()
                IntegrationValidator.checkListenerIntegrationStatus()
                updateHealthTrackingStatus()
                applicationData.initialize()
                TrackingManager.getInstance().initialize() // initialize tracking manager
                mediation.trackAd(
                    adName = "",
                    adAction = "hard_launch",
                    sess = applicationData.getFirstSessionOfTheDay().toString(),
                    timeSpent = "",
                    showReason = "",
                    sessionNum = applicationData.getSessionNumOfTheDay().toString()
                )
                val timeSpent = if (applicationData.getLastAdViewTime() == 0L) "-1"
                else (MediationUtil.getCurrentTimestamp()
                        - applicationData.getLastAdViewTime()).toString()
                mediation.trackAd(
                    adName = applicationData.getLastAdViewName(),
                    adAction = "game_return",
                    sess = "",
                    timeSpent = timeSpent,
                    showReason = "hard_launch",
                    sessionNum = ""
                )
                featureController.initialize()
                updateIntegrationConfig()

                val multiMediationEligible = MultiMediationEligibility.getInstance().loadRuntimesAndCheckEligible()
                DataBaseHelper.saveToSettings("multi_mediation_flag",
                    if (multiMediationEligible) "1" else "0")
                mediation.initialize(admonConfig.hasConsent())
                audioMediation.initialize(admonConfig.hasConsent())
                Logger.d("AdmonMediation:", "initialize: SDK Initialized")
                isInitialized = true
                isInitializationInProcess = false
                mediationListeners?.onInitialized(getSessionData())
                featureController.postSessionUpdateFeatureInit()
            },
            onError = { exception ->
                isInitializationInProcess = false
                Logger.e("AdmonMediation:", "initialize: SDK Initialization failed", exception)
                mediationListeners?.onInitializationFailed()
            }
        )
    }

    /**
     * Starts from an empty JSON object and passes it to audio mediation, then passes that result
     * to the feature controller; the final object is returned as a string for onInitialized.
     */
    private fun getSessionData(): String {
        val initialResult = buildJsonObject { }
        val resultWithAudioMed = audioMediation.getSessionData(initialResult)
        val finalResult = featureController.getSessionData(resultWithAudioMed)
        return finalResult.toString()
    }

    private fun updateHealthTrackingStatus() {
        // Enable health tracking when the experiment variant is on.
        if (admonConfig.getExperimentVariant("admon_health_tracking") == 1) {
            // Only ever set to true, so any variant other than 1 leaves it at its default of
            // false.
            isHealthTrackingEnabled = true
        }
    }

    private fun updateIntegrationConfig() {
        // Client id 2 is set only when amazonBuild() is true; otherwise ApplicationData keeps its
        // current id.
        if (admonConfig.amazonBuild()) {
            applicationData.setClientId(2)
        }
    }

    /**
     * Each object is paused synchronously on the calling thread; only the tracking sync goes to
     * the background executor, and its failures are only logged.
     */
    fun onAppPause() {
        Logger.d("AdmonMediation:", "onAppPause")
        if (!isInitialized) {
            return
        }
        applicationData.onAppPause()
	    featureController.onAppPause()
        mediation.onAppPause()
	    audioMediation.onAppPause()

        // Force sync tracking on app pause
        ExecutorUtil.launchDefault(
            {
                TrackingManager.getInstance().forceSyncToServer()
            },
            onError = { exception ->
                Logger.e("AdmonMediation:", "Failed to force sync tracking on app pause", exception)
            }
        )
    }

    /**
     * When onActualResume is false, only the two mediation objects resume and the feature
     * controller and application data are skipped. In both cases a soft_launch game_return event
     * is tracked on the calling thread, using the same time-spent rule as initialize.
     */
    fun onAppResume(onActualResume: Boolean) {
        Logger.d("AdmonMediation:", "onAppResume")
        if (!isInitialized) {
            return
        }
        if (onActualResume) {
	        featureController.onAppResume()
	        applicationData.onAppResume()
        }
	    audioMediation.onAppResume()
	    mediation.onAppResume()
        val timeSpent =
            if (applicationData.getLastAdViewTime() == 0L) "-1" else
                (MediationUtil.getCurrentTimestamp() - applicationData.getLastAdViewTime()).toString()
        mediation.trackAd(
            applicationData.getLastAdViewName(),
            "game_return", "", timeSpent, "soft_launch",
            "")
    }

    /**
     * Routes the call by its "action" field, off the calling thread. A missing or null action
     * becomes "default" and logs a parse message, while an unknown name logs an invalid-action
     * message. Malformed JSON, a non-object top level or a non-primitive action throws inside the
     * try and is logged together with the raw string.
     */
    fun onAction(actionData: String) {
        if (!isInitialized) {
            return
        }
        ExecutorUtil.launchDefault({
            try {
                val data = Json.parseToJsonElement(actionData).jsonObject
                val actionName =
                    data["action"]?.jsonPrimitive?.contentOrNull ?: "default"
                when (actionName) {
                    "adOpportunity" -> featureController.onAdOpportunity(data)
                    "onPopupDismissed" -> featureController.onPopupDismissed(data)
                    "onPuzzleClear" -> {
                        // A puzzle clear reaches all four objects, with application data updated
                        // first.
                        applicationData.onPuzzleClear(data)
                        featureController.onPuzzleClear(data)
                        mediation.onPuzzleClear()
                        audioMediation.onPuzzleClear()
                    }
                    "onWordClear" -> audioMediation.onWordClear(data)
                    "onPurchase" -> featureController.onPurchase(data)
                    "onScreenChange" -> {
                        applicationData.onScreenChange(data)
                        audioMediation.onScreenChange(data)
                    }
                    "onRuntimeUpdated" -> featureController.onRuntimeUpdated()
                    "rewardedVideoCoinGranted" -> applicationData.onRewardedVideoCoinGranted(data)
                    "rewardedVideoCapHit" -> applicationData.onRewardedVideoCapHit()
                    "rewardedVideoCapReset" -> applicationData.onRewardedVideoCapReset()
                    "default" -> Logger.e("AdmonMediation:", "Could not parse action")
                    else -> Logger.e("AdmonMediation:", "Invalid action passed in onAction")
                }
            } catch (exception: Exception) {
                Logger.e(
                    "AdmonMediation:",
                    "onAction: Could not parse JSON for action - $actionData",
                    exception
                )
            }
        })
    }

    /**
     * This setter and the two below skip the isInitialized check and write directly on the calling
     * thread.
     */
    fun setPuzzleNum(puzzleNum: Int) {
        applicationData.setPuzzle(puzzleNum)
    }

    fun setPuzzleClearThresholdStatus(value: Boolean) {
        applicationData.setPuzzleClearThresholdStatus(value)
    }

    fun setScreenAfterAppPause(screen: String) {
        mediation.getMediationData().setScreenAfterAppPause(screen)
    }
}
