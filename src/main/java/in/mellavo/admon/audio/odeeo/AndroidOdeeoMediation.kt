/*
 * Bridges the Odeeo audio SDK to the mediation layer: it starts the SDK, drives a single logo ad
 * through odeeoLogoObj, and forwards every SDK ad callback to odeeoController. initialize first
 * registers the initialization listener and builds the ad listener, then starts the SDK on the UI
 * thread. The SDK is started only after grantConsent or revokeConsent has been called and the key
 * passes MediationUtil.isValidString. When initialization finishes, the UID token and sync id are
 * applied, and only then is the logo ad created. The show, availability and close calls all do
 * nothing until the logo object reports isInitialized.
 */
package `in`.mellavo.admon.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit
import io.odeeo.sdk.OdeeoSDK
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import io.odeeo.sdk.common.SdkInitializationListener

object AndroidOdeeoMediation {
    /**
     * Only grantConsent and revokeConsent set this, and both set it to true. While it is false,
     * initialize registers its listeners but never starts the SDK.
     */
    private var consentChecked = false

    /**
     * Assigned by initAdListener. It is handed to the logo ad when initialization finishes and
     * again when destroy rebuilds the ad.
     */
    internal var odeeoListener: AdListener? = null
    /**
     * Only initialize writes this. destroy reuses it when rebuilding, so a variant passed later to
     * updateLogoAds is not used for a rebuilt ad.
     */
    private var uiVariant = 0

    val odeeoLogoObj = OdeeoLogo()

    fun initialize(key: String, uiVariant: Int) {
        this.uiVariant = uiVariant

        // This listener is registered before OdeeoSDK.initialize is invoked further down.
        OdeeoSDK.setOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationFinished() {
                // The token and the sync id below are applied only when they pass isValidString,
                // and both are applied before the logo ad is created.
                AdmonMediation.instance.featureController.getUIDIntegration().getUidToken("od").apply {
                    if (MediationUtil.isValidString(this)) {
                        Logger.d("Audio:", "UIDIntegration: Odeeo: UID token set for Odeeo")
                        OdeeoSDK.addCustomAttribute("uidapi.com", this)
                    }
                }

                AdmonMediation.instance.admonConfig.syncId().apply {
                    if (MediationUtil.isValidString(this)) {
                        Logger.d("Audio:", "Odeeo: sync id set for Odeeo")
                        OdeeoSDK.setPublisherUserID(this)
                    }
                }

                val gameId = AdmonMediation.instance.admonConfig.gameId()

                // odeeoListener is already set at this point, because initAdListener runs before
                // the UI-thread block that starts the SDK.
                odeeoLogoObj.initLogoAds(odeeoListener, gameId, uiVariant)
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onInitializationFinished()
            }

            override fun onInitializationFailed(errorCode: Int, errorMessage: String) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController
                    .onInitializationFailed(errorCode, errorMessage)
            }
        })
        initAdListener()

        // The activity is force-unwrapped, so this throws if no activity is set. Missing consent
        // or an invalid key skips initialization without any log. An exception thrown by the SDK
        // is logged and not rethrown.
        AdmonMediationSettings.instance.activity!!.runOnUiThread {
            if (consentChecked && MediationUtil.isValidString(key)) {
                try {
                    OdeeoSDK.initialize(AdmonMediationSettings.instance.activity!!, key)
                } catch (e: Exception) {
                    Logger.e("Audio:", "\u030cException in initializing Odeeo SDK", e)
                }
            }
        }
    }

    fun updateLogoAds(uiVariant: Int) {
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        odeeoLogoObj.updateLogoAds(gameId, uiVariant)
    }

    fun grantConsent() {
        // Records that consent was answered. The only difference from revokeConsent is the
        // do-not-sell flag.
        consentChecked = true
        OdeeoSDK.setDoNotSell(false)
    }

    fun revokeConsent() {
        consentChecked = true
        OdeeoSDK.setDoNotSell(true)
    }

    fun isAdAvailable(): Boolean {
        if (odeeoLogoObj.isInitialized) {
            return odeeoLogoObj.isAdAvailable
        }
        return false
    }

    fun show() {
        if (odeeoLogoObj.isInitialized) {
            odeeoLogoObj.showAd()
        }
    }

    fun forceCloseAd() {
        if (odeeoLogoObj.isInitialized) {
            odeeoLogoObj.forceCloseAd()
        }
    }

    fun resumeAd() {
        OdeeoSDK.onResume()
    }

    fun pauseAd() {
        OdeeoSDK.onPause()
    }

    /**
     * Returns false without doing anything when the logo ad was never initialized. Otherwise it
     * returns the result of destroyAd, and it rebuilds the ad only when that call succeeded and
     * shouldInitialize is true.
     */
    fun destroy(shouldInitialize: Boolean): Boolean {
        if (odeeoLogoObj.isInitialized) {
            val isDestroyed = odeeoLogoObj.destroyAd()

            if (isDestroyed && shouldInitialize) {
                odeeoLogoObj.initLogoAds(
                    odeeoListener,
                    AdmonMediation.instance.admonConfig.gameId(),
                    uiVariant
                )
            }
            return isDestroyed
        }
        return false
    }

    /**
     * Every callback forwards to odeeoController and keeps only what it needs. Availability passes
     * just the eCPM, impressions are flattened to four fields, placement type and pause reason
     * become strings, and the reward amount and close reasons are dropped.
     */
    private fun initAdListener() {
        odeeoListener = object : AdListener {
            override fun onAvailabilityChanged(isAvailable: Boolean, adResultData: AdData) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController
                    .onAvailabilityChanged(isAvailable, adResultData.getECPM())
            }

            override fun onShow() {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onShow()
            }

            override fun onShowFailed(
                placementId: String,
                errorShowReason: AdUnit.ErrorShowReason,
                errorMessage: String?
            ) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onShowFailed()
            }

            override fun onClick() {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onClick()
            }

            override fun onClose(closeReason: AdUnit.CloseReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onClose()
            }

            override fun onImpression(impressionData: ImpressionData) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onImpression(
                    impressionData.placementID,
                    impressionData.placementType.toString(),
                    impressionData.sessionID,
                    impressionData.payableAmount
                )
            }

            override fun onReward(rewardItem: Float) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onReward()
            }

            override fun onRewardedPopupAppear() {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onRewardedPopupAppear()
            }

            override fun onRewardedPopupClosed(closeReason: AdUnit.CloseReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onRewardedPopupClosed()
            }

            override fun onMute(isMuted: Boolean) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onMute(isMuted)
            }

            override fun onPause(pauseReason: AdUnit.StateChangeReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController
                    .onPause(pauseReason.toString())
            }

            override fun onResume(resumeReason: AdUnit.StateChangeReason) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onResume()
            }
        }
    }
}
