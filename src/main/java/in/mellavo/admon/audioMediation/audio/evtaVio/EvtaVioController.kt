/*
 * Connects one audio ad network to the AudioController's platform bridge. Outgoing calls
 * (initialise, show, availability, pause/resume, force close) forward to audioPlatform methods,
 * and the onX callbacks receive results back, update local state and report tracking events.
 * initialiseEvtaVioSDK must succeed first; until then the outgoing calls do nothing or return
 * false or 0.0. Availability is cached per cycle: the first isAdAvailable in a cycle asks the
 * platform for a refresh, later calls reuse the stored answer, and a cycle ends when playback
 * completes, is skipped or stops. Consent must be set before initialising, since it reaches the
 * platform only then.
 */
package `in`.mellavo.admon.audioMediation.audio.evtaVio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class EvtaVioController(private val _audioController: AudioController) {
    private var isInitialised = false
    /**
     * Time of the last show the platform accepted; onAdPlaybackStarted reports the gap, e.g. show
     * at 1000 and start at 1450 sends "450".
     */
    private var showAttemptAt = 0L
    /**
     * Playbacks since the last forced destroy, reset to zero once it reaches the controller's
     * destroyCount.
     */
    private var numAdShownBackToBack = 0

    private var isAdAvailable = false
    private var availableCPM = 0.0
    /**
     * Set once a refresh was requested this cycle, so repeated polling does not re-request until a
     * playback ends.
     */
    private var adAvailabilityChecked = false

    /**
     * Read only by initialiseEvtaVioSDK, so changes after initialisation are stored but never sent
     * to the platform.
     */
    private var consentGranted = false

    private var uiVariant = 0

    fun initialiseEvtaVioSDK() {
        Logger.d("Audio:","EvtaVio: initialiseEvtaVioSDK")

        // With no valid key the flag stays false, keeping every guarded call a no-op; a second
        // call after success is ignored.
        if (isInitialised || !MediationUtil.isValidString(GameSpecificUtil.evtaVioApiKey()))
            return

        _audioController.audioPlatform.evtaVioInitialize(
            GameSpecificUtil.evtaVioApiKey(),
            consentGranted
        )

        // Set only after the platform call returns, so an exception there leaves the controller
        // uninitialised.
        isInitialised = true

        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "init_callback", "success")
    }

    fun updateUiVariant(variant: Int) {
        if (!isInitialised)
            return
        uiVariant = variant
    }

    fun showAd() {
        Logger.d("Audio:","EvtaVio: showAd")
        if (!isInitialised)
            return

        // showAttemptAt moves only when the platform accepts the show; a rejected show leaves the
        // older timestamp for the view-delay report.
        if(_audioController.audioPlatform.evtaVioShow(uiVariant))
            showAttemptAt = MediationUtil.currentTimestamp
    }

    fun isAdAvailable(): Boolean {
        if (!isInitialised)
            return false

        // The returned value is whatever onAdAvailabilityRequestCompleted last stored, which may
        // predate this refresh.
        if (!adAvailabilityChecked) {
            adAvailabilityChecked = true
            _audioController.audioPlatform.evtaVioUpdateAvailability()
        }

        Logger.d("Audio:","EvtaVio: isAdAvailable: $isAdAvailable")
        return isAdAvailable
    }

    fun getAvailableCPM(): Double {
        if (!isInitialised)
            return 0.0

        Logger.d("Audio:","EvtaVio: getAvailableCPM: $availableCPM")
        return availableCPM
    }

    fun forceCloseAd() {
        if (!isInitialised)
            return

        // Platform failures are logged and swallowed so the caller carries on.
        try {
            Logger.d("Audio:","EvtaVio: forceCloseAd: $isInitialised")
            _audioController.audioPlatform.evtaVioForceCloseAd()
        } catch (e: Exception) {
            Logger.e("Audio:","EvtaVio: forceCloseAd:", e)
        }
    }

    /**
     * Not guarded by isInitialised, so consent can be recorded before initialisation.
     */
    fun updateConsentStatus(consentGranted: Boolean) {
        this.consentGranted = consentGranted
    }

    fun handleActivityState(isResume: Boolean) {
        Logger.d("Audio:","EvtaVio: handleActivityState: $isResume $isInitialised")
        if (!isInitialised)
            return
        if (isResume)
            _audioController.audioPlatform.evtaVioResumeAd()
        else
            _audioController.audioPlatform.evtaVioPauseAd()
    }

    fun onAdRequestStarted() {
        Logger.d("Audio:","EvtaVio: onAdRequestStarted")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "request", "")
    }

    fun onAdRequestCompleted(estimatedCpm: Float?) {
        Logger.d("Audio:","EvtaVio: onAdRequestCompleted $estimatedCpm")

        val deviceVolumePercentage = DeviceUtil.getDeviceVolumePercentage()
        // A null CPM is reported as an empty string.
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "load", "", estimatedCpm?.toString() ?: "")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "load_status", "success", "$deviceVolumePercentage")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "view_request", "")

        // The !! throws if no listeners object has been registered.
        AdmonMediation.instance.audioMediationListeners!!.onAudioAdLoaded()

        _audioController.handleViewFail(10, "evtavio", "normal", true)
    }

    fun onAdRequestFailed(error: String) {
        Logger.d("Audio:","EvtaVio: onAdRequestFailed: $error")
        // Clears the playing placement before the controller decides whether to retry.
        _audioController.setPlacementNamePlaying("")

        val deviceVolumePercentage = DeviceUtil.getDeviceVolumePercentage()
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "load_fail", "fail", "$deviceVolumePercentage")

        _audioController.checkAndRetryOnViewFail()
    }

    fun onAdAvailabilityRequestCompleted(adsAvailable: Boolean?, estimatedCpm: Float?) {
        Logger.d("Audio:","EvtaVio: onAdAvailabilityRequestCompleted: $adsAvailable $estimatedCpm")
        // Null values from the platform count as no ad and zero CPM.
        isAdAvailable = adsAvailable ?: false
        availableCPM = estimatedCpm?.toDouble() ?: 0.0
    }

    fun onAdPlaybackStarted(
        duration: Float?,
        estimatedCpm: Float?,
        estimatedRevenue: Float?
    ) {
        Logger.d("Audio:","EvtaVio: onAdPlaybackStarted: $estimatedCpm $duration ${numAdShownBackToBack + 1} ${_audioController.destroyCount}")

        _audioController.setPlacementNamePlaying("evtavio")

        // If the app is already paused when playback begins, the ad is paused at once.
        if (AdmonMediation.instance.applicationData.getAppPause())
            handleActivityState(false)

        // With destroyCount 3, the third playback makes shownCount 3, resets the counter and
        // forces a destroy; a destroyCount of 1 or less destroys after every playback.
        val shownCount = ++numAdShownBackToBack
        // Cleared so getAvailableCPM stops reporting the value of the ad now playing.
        availableCPM = 0.0

        // Destroy ads once the back-to-back show limit is reached
        if (shownCount >= _audioController.destroyCount) {
            numAdShownBackToBack = 0
            _audioController.forceDestroyAds("evtavio")
        }

        _audioController.afterAudioAdView()

        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "evtavio", "view", "",
            "${MediationUtil.currentTimestamp - showAttemptAt}"
        )

        // Impression revenue is reported only when the platform supplied an estimate.
        if (estimatedRevenue != null) {
            _audioController.onAudioImpressionReceived("evtavio", "", "", "", estimatedRevenue.toDouble())
        }

        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "evtavio", "logo_position",
            "$uiVariant"
        )

        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "start")
    }

    fun onAdPlaybackCompleted() {
        Logger.d("Audio:","EvtaVio: onAdPlaybackCompleted")
        _audioController.afterAudioAdClose()

        // Reopens the availability cycle so the next isAdAvailable asks the platform again.
        adAvailabilityChecked = false
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "close", "success")
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "end")
    }

    fun onAdPlaybackPaused(pauseReason: String) {
        Logger.d("Audio:","EvtaVio: onAdPlaybackPaused: $pauseReason")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "pause", pauseReason)
    }

    fun onAdPlaybackResumed() {
        Logger.d("Audio:","EvtaVio: onAdPlaybackResumed")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "resume", "")
    }

    fun onAdPlaybackSkipped() {
        Logger.d("Audio:","EvtaVio: onAdPlaybackSkipped")
        // Marks the placement as "skipped" instead of clearing it as the failure paths do.
        _audioController.setPlacementNamePlaying("skipped")
        _audioController.afterAudioAdClose()

        adAvailabilityChecked = false
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "skipped", "")
    }

    fun onAdPlaybackStopped() {
        Logger.d("Audio:","EvtaVio: onAdPlaybackStopped")
        _audioController.afterAudioAdClose()

        adAvailabilityChecked = false
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "stopped", "")
    }

    fun onError(error: String) {
        Logger.d("Audio:","EvtaVio: error: $error")
        _audioController.setPlacementNamePlaying("")

        AdmonMediation.instance.audioMediation.trackAdWithNetwork("evtavio", "error", error)
        // Unlike onAdRequestCompleted, the controller gets 0 and false here.
        _audioController.handleViewFail(0, "evtavio", "normal", false)
    }
}
