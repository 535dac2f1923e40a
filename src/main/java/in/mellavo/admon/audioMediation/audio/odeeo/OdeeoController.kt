/*
 * Wraps an AudioController's Odeeo platform calls, gating them on eligibility, consent and
 * initialization flags, and reports each lifecycle event through audioMediation tracking. Consent
 * must be recorded with updateConsentStatus before updateOdeeoAdsEligibility, because only the
 * eligibility update passes consent to the platform and starts initialization. Once
 * onInitializationFinished sets isInitialized, the show, pause, resume, close, destroy,
 * availability and variant calls reach the platform. onAvailabilityChanged stores the network eCPM
 * that getExpectedCpm returns when the mediation logic switch is 1.
 */
package `in`.mellavo.admon.audioMediation.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class OdeeoController(private val _audioController: AudioController) {
    private var isEligible = false
    /**
     * Set true only by onInitializationFinished and cleared by a failed initialization or lost
     * eligibility; consent and initialization calls are the only platform calls made without it.
     */
    private var isInitialized = false
    /**
     * Stays true once updateConsentStatus has run; until then, eligibility updates neither pass
     * consent on nor initialize.
     */
    private var consentChecked = false
    private var consentGranted = false
    private var uiVariant = 0
    /**
     * Set by showAd so onShow can report how long the ad took to appear.
     */
    private var showAttemptAt: Long = 0
    /**
     * Last eCPM from onAvailabilityChanged, zero until the first availability callback.
     */
    var cpm: Double = 0.0

    /**
     * If eligible and consent is recorded, the stored choice goes to the platform, which also
     * starts initialization when not yet initialized. Example: updateConsentStatus(true) then
     * updateOdeeoAdsEligibility(true, 2) grants consent and initializes with variant 2, while the
     * reverse order does neither until eligibility is updated again.
     */
    fun updateOdeeoAdsEligibility(isEligible: Boolean, uiVariant: Int) {
        this.isEligible = isEligible
        this.uiVariant = uiVariant
        if (isEligible) {
            if (consentChecked && consentGranted) {
                grantConsent()
            } else if (consentChecked) {
                revokeConsent()
            }
        } else {
            // Losing eligibility sends nothing to the platform; it only makes later calls skip it
            // and lets a later eligible update initialize again.
            isInitialized = false
        }
    }

    private fun initializePlayOnSDK() {
        Logger.d("Audio:", "Odeeo: Odeeo initialize call: $isEligible $isInitialized")
        // Needs consent to have been checked, not granted, so a refused consent still initializes.
        if (isEligible && !isInitialized && MediationUtil.isValidString(GameSpecificUtil.odeeoAppKey()) && consentChecked) {
            _audioController.audioPlatform.odeeoInitialize(
                GameSpecificUtil.odeeoAppKey(), uiVariant
            )
        }
    }

    /**
     * Tracks both the init success and a request event; onClose sends the same request event after
     * each ad.
     */
    fun onInitializationFinished() {
        Logger.d("Audio:", "Odeeo: Odeeo initialized successfully")
        isInitialized = true
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "init_callback", "success")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "request", "")
    }

    fun onInitializationFailed(errorCode: Int, errorMessage: String) {
        Logger.d("Audio:", "Odeeo: Odeeo initialized failed $errorCode $errorMessage")
        // Leaves the flag false, so a later eligible update with recorded consent tries again.
        isInitialized = false
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "init_callback", "fail")
    }

    /**
     * Only stores the choice; it reaches the platform on the next updateOdeeoAdsEligibility call
     * with eligibility true.
     */
    fun updateConsentStatus(consentGranted: Boolean) {
        this.consentChecked = true
        this.consentGranted = consentGranted
    }

    private fun grantConsent() {
        // Consent is passed to the platform before initialization is attempted.
        _audioController.audioPlatform.odeeoGrantConsent()
        if (isEligible && !isInitialized) {
            initializePlayOnSDK()
        }
    }

    private fun revokeConsent() {
        // Revocation is sent first, yet initialization still follows.
        _audioController.audioPlatform.odeeoRevokeConsent()
        if (isEligible && !isInitialized) {
            initializePlayOnSDK()
        }
    }

    // isResume indicates if activity is resuming
    fun handleActivityState(isResume: Boolean) {
        Logger.d("Audio:", "Odeeo: handleActivityState: $isResume $isInitialized")
        // Before initialization there is no ad to pause or resume.
        if (!isInitialized) {
            return
        }
        if (isResume) {
            _audioController.audioPlatform.odeeoResumeAd()
        } else {
            _audioController.audioPlatform.odeeoPauseAd()
        }
    }

    // Logic switch 1 uses the network-reported eCPM, otherwise the scaled historical average
    suspend fun getExpectedCpm(): Double {
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val impsCount = _audioController
            .audioFeatureController
            .audioMediatedLayer
            .impsCountForOdeeo
        val averageRevenue = historicalClient.getAverageRevenueOfLastNImpressions(
            6, impsCount
        )
        // Scales the historical average to a per-thousand figure. Example: an average of 0.002
        // gives 2.0, and with a multiplier of 1.5 the result is 3.0 when the switch is not 1.
        val cpm = averageRevenue * 1000
        return if (_audioController
                .audioFeatureController
                .audioMediatedLayer
                .mediationLogicSwitch == 1
        ) {
            this.cpm
        } else {
            cpm * _audioController
                .audioFeatureController
                .audioMediatedLayer
                .odeeoCPMMultiplier
        }
    }

    fun forceCloseAd() {
        if (isInitialized) {
            Logger.d("Audio:", "Odeeo: forceCloseAd")
            _audioController.audioPlatform.odeeoForceCloseAd()
        }
    }

    fun isAdAvailable(): Boolean {
        // Reports false without asking the platform until initialization has succeeded.
        if (isInitialized) {
            val odeeoAdAvailable = _audioController.audioPlatform.odeeoAdAvailable()
            Logger.d("Audio:", "Odeeo: isAdAvailable: $odeeoAdAvailable")
            return odeeoAdAvailable
        }
        return false
    }

    fun updateUiVariant(variant: Int) {
        // Before initialization the call is ignored and the stored variant stays as set by
        // updateOdeeoAdsEligibility.
        if (isInitialized && this.uiVariant != variant) {
            this.uiVariant = variant
            _audioController.audioPlatform.odeeoUpdateVariant(this.uiVariant)
        }
    }

    fun showAd() {
        if (!isInitialized) {
            return
        }
        Logger.d("Audio:", "Odeeo: showAd")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "view_request", "")
        // Stored before the show call so onShow can measure the delay.
        showAttemptAt = MediationUtil.currentTimestamp
        _audioController.audioPlatform.odeeoShow()
        // Passes 10 right after asking to show, while onShowFailed passes 0; AudioController
        // decides what the value means.
        _audioController.handleViewFail(10, "odeeo", "normal", true)
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "logo_position", "" + uiVariant)
    }

    fun destroyAd(shouldReInit: Boolean) {
        if (isInitialized) {
            // The destroy event is tracked only when the platform reports success; isInitialized
            // is left unchanged either way.
            val result = _audioController.audioPlatform.odeeoDestroyAd(shouldReInit)
            Logger.d("Audio:", "Odeeo: destroyAd; $result")
            if (result) {
                AdmonMediation.instance.audioMediation!!
                    .trackAdWithNetwork("odeeo", "ad_destroy", "")
            }
        }
    }

    fun onAvailabilityChanged(isAvailable: Boolean, eCpm: Double) {
        // Runs through ExecutorUtil.launchDefault because getExpectedCpm suspends; the eCPM is
        // stored first so a switch value of 1 reports this same eCPM in the load event.
        ExecutorUtil.launchDefault({
            Logger.d("Audio:", "Odeeo: onAvailabilityChanged $isAvailable $eCpm")
            this@OdeeoController.cpm = eCpm
            val volume = DeviceUtil.deviceVolumePercentage
            AdmonMediation.instance.audioMediation!!
                .trackAdWithNetwork("odeeo", "load", "", "" + getExpectedCpm())
            // Available loads send load_status/success and others load_fail/fail, both with the
            // device volume percentage.
            AdmonMediation.instance.audioMediation!!
                .trackAdWithNetwork(
                    "odeeo",
                    if (isAvailable) "load_status" else "load_fail",
                    if (isAvailable) "success" else "fail",
                    "" + volume
                )
            val audioMediationListeners = AdmonMediation.instance.audioMediationListeners
            // Listeners hear of a load even when isAvailable is false.
            audioMediationListeners?.onAudioAdLoaded()
        })
    }

    fun onShow() {
        Logger.d("Audio:", "Odeeo: onShow")
        // Marks the placement as playing and reports the time since showAd.
        _audioController.afterAudioAdView()
        _audioController.setPlacementNamePlaying("odeeo")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork(
                "odeeo",
                "view",
                "",
                "" + (MediationUtil.currentTimestamp - showAttemptAt)
            )
        AdmonMediation.instance.featureController
            .soundTracking
            .sendTracking("audio", "start")
    }

    fun onShowFailed() {
        Logger.d("Audio:", "Odeeo: onShowFailed")
        _audioController.handleViewFail(0, "odeeo", "normal", true)
    }

    fun onClose() {
        Logger.d("Audio:", "Odeeo: onClose")
        // Clears the playing placement and tracks a new request event, as after initialization.
        _audioController.afterAudioAdClose()
        _audioController.setPlacementNamePlaying("")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "close", "success")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "request", "")
        AdmonMediation.instance.featureController
            .soundTracking
            .sendTracking("audio", "end")
    }

    fun onClick() {
        Logger.d("Audio:", "Odeeo: onClick")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "click", "")
    }

    /**
     * Reward and popup callbacks only log; nothing is tracked for them.
     */
    fun onReward() {
        Logger.d("Audio:", "Odeeo: onReward")
    }

    fun onImpression(
        placementId: String,
        adType: String,
        sessionId: String,
        revenue: Double
    ) {
        Logger.d("Audio:", "Odeeo: onImpression $adType $placementId $revenue $sessionId")
        // Revenue is handed to AudioController under the network name odeeo; this class keeps no
        // record of it.
        _audioController.onAudioImpressionReceived(
            "odeeo",
            placementId,
            adType,
            sessionId,
            revenue
        )
    }

    fun onMute(isEnabled: Boolean) {
        Logger.d("Audio:", "Odeeo: onMute")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "mute", "" + isEnabled)
    }

    fun onPause(pauseReason: String) {
        Logger.d("Audio:", "Odeeo: onPause")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "pause", pauseReason)
    }

    fun onResume() {
        Logger.d("Audio:", "Odeeo: onResume")
        AdmonMediation.instance.audioMediation!!
            .trackAdWithNetwork("odeeo", "resume", "")
    }

    fun onRewardedPopupAppear() {
        Logger.d("Audio:", "Odeeo: onRewardedPopupAppear")
    }

    fun onRewardedPopupClosed() {
        Logger.d("Audio:", "Odeeo: onRewardedPopupClosed")
    }
}
