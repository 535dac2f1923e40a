/*
 * Declares the audio-ad operations that shared code calls on the platform. They fall into two
 * prefixed groups, and each group has initialize, pause, resume and force-close calls.
 */
package `in`.mellavo.admon

interface AudioPlatform {
    fun odeeoForceCloseAd()
    fun odeeoShow()
    fun evtaVioShow(uiVariant: Int): Boolean
    fun odeeoInitialize(key: String, uiVariant: Int)
    fun odeeoUpdateVariant(uiVariant: Int)
    fun odeeoPauseAd()
    fun odeeoResumeAd()
    fun odeeoAdAvailable(): Boolean
    fun evtaVioInitialize(key: String, consent: Boolean)
    fun evtaVioPauseAd()
    fun evtaVioResumeAd()
    fun evtaVioUpdateAvailability()
    fun evtaVioForceCloseAd()
    fun odeeoDestroyAd(shouldInitialize: Boolean): Boolean
    fun odeeoGrantConsent()
    fun odeeoRevokeConsent()
}
