/*
 * Implements AudioPlatform for Android by mapping each EvtaVio call to AndroidEvtaVioMediation and
 * each Odeeo call to AndroidOdeeoMediation, one call per method with arguments passed unchanged.
 * The two networks differ in shape: EvtaVio receives consent once at initialization, while Odeeo
 * receives a UI variant there and consent through separate grant and revoke calls.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audio.evtaVio.AndroidEvtaVioMediation
import `in`.mellavo.admon.audio.odeeo.AndroidOdeeoMediation

/**
 * Holds no state of its own. Every call forwards to the EvtaVio or Odeeo mediation object, so
 * separate instances of this class share the same underlying ad state.
 */
class AndroidAudioPlatform : AudioPlatform {
    /**
     * Block body, so this returns Unit whatever the mediation call returns, and the consent flag
     * is handed over only at this point.
     */
    override fun evtaVioInitialize(key: String, consent: Boolean) {
        AndroidEvtaVioMediation.initialize(key, consent)
    }

    override fun evtaVioShow(uiVariant: Int) = AndroidEvtaVioMediation.show(uiVariant)

    override fun evtaVioUpdateAvailability() = AndroidEvtaVioMediation.updateAvailability()

    override fun evtaVioForceCloseAd() = AndroidEvtaVioMediation.forceCloseAd()

    override fun evtaVioResumeAd() = AndroidEvtaVioMediation.resumeAd()

    override fun evtaVioPauseAd() = AndroidEvtaVioMediation.pauseAd()

    /**
     * Consent is not part of Odeeo initialization; it goes through odeeoGrantConsent and
     * odeeoRevokeConsent instead.
     */
    override fun odeeoInitialize(key: String, uiVariant: Int) {
        AndroidOdeeoMediation.initialize(key, uiVariant)
    }

    /**
     * The interface's variant update maps onto updateLogoAds, which takes the same uiVariant
     * integer as initialize.
     */
    override fun odeeoUpdateVariant(uiVariant: Int) = AndroidOdeeoMediation.updateLogoAds(uiVariant)

    override fun odeeoGrantConsent() = AndroidOdeeoMediation.grantConsent()

    override fun odeeoRevokeConsent() = AndroidOdeeoMediation.revokeConsent()

    override fun odeeoAdAvailable(): Boolean = AndroidOdeeoMediation.isAdAvailable()

    override fun odeeoShow() = AndroidOdeeoMediation.show()

    override fun odeeoForceCloseAd() = AndroidOdeeoMediation.forceCloseAd()

    override fun odeeoResumeAd() = AndroidOdeeoMediation.resumeAd()

    override fun odeeoPauseAd() = AndroidOdeeoMediation.pauseAd()

    /**
     * Returns the Boolean produced by AndroidOdeeoMediation.destroy, with shouldInitialize
     * forwarded untouched.
     */
    override fun odeeoDestroyAd(shouldInitialize: Boolean): Boolean = AndroidOdeeoMediation.destroy(shouldInitialize)
}
