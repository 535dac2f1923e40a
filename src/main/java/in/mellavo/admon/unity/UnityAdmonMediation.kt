/*
 * Connects a Unity game to the Admon mediation layer in both directions. Game-side calls for
 * consent, app lifecycle, puzzle state and showing or hiding ads are passed straight to
 * AdmonMediation.instance, or to its mediation and audioMediation members. Going the other way,
 * the shared instance registers itself with AdmonMediation as all three listener kinds. Each
 * callback it then receives is queued on one background thread and forwarded to the Unity
 * listeners stored by setCallbacks. Those listeners are nullable, so a queued event that runs
 * before setCallbacks has stored them reaches nobody; calling setCallbacks before initialize keeps
 * early events such as onInitialized.
 */
package `in`.mellavo.admon.unity

import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityAudioMediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityFeatureListeners
import `in`.mellavo.admon.unity.callbacks.UnityMediationListeners
import `in`.mellavo.admon.util.Logger
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory

class UnityAdmonMediation : MediationListeners, FeatureListeners, AudioMediationListeners {
    /**
     * These three fields are read inside each queued task when it runs, not when the event is
     * raised. A listener set after an event was raised, but before its task ran, still receives
     * that event.
     */
    private var unityAudioMediationListeners: UnityAudioMediationListeners? = null
    private var unityFeatureListeners: UnityFeatureListeners? = null
    private var unityMediationListeners: UnityMediationListeners? = null

    // Callbacks are forwarded to the Unity listeners on a single background daemon thread
    private val threadPoolExecutor = ScheduledThreadPoolExecutor(1, SdkThreadFactory())

    companion object{
        // A lazy block without a mode is synchronized, so every caller gets this one object.
        // initialize registers this same object as the callback target.
        val instance: UnityAdmonMediation by lazy { UnityAdmonMediation() }
    }

    fun initialize(admonConfig: AdmonConfig) {
        // Callbacks are registered before initialize runs, so events raised during initialization
        // already reach this object.
        AdmonMediation.instance.setCallbacks(instance, instance, instance)
        AdmonMediation.instance.initialize(admonConfig)
    }

    /**
     * All three Unity listeners are replaced together. A later call overwrites every earlier one,
     * and none of them can be cleared back to null through this method.
     */
    fun setCallbacks(mediationListener: UnityMediationListeners, featureListener: UnityFeatureListeners, audioMediationListener: UnityAudioMediationListeners) {
        unityMediationListeners = mediationListener
        unityFeatureListeners = featureListener
        unityAudioMediationListeners = audioMediationListener
    }

    fun grantConsent() {
        // Consent changes go to the mediation member rather than to AdmonMediation itself, unlike
        // the lifecycle and puzzle calls below.
        AdmonMediation.instance.mediation.grantConsent()
    }

    fun revokeConsent() {
        AdmonMediation.instance.mediation.revokeConsent()
    }

    fun onAppPause() {
        AdmonMediation.instance.onAppPause()
    }

    /**
     * The flag is passed through unchanged; its meaning is decided by AdmonMediation.onAppResume.
     */
    fun onAppResume(onActualResume: Boolean) {
        AdmonMediation.instance.onAppResume(onActualResume)
    }

    fun onAction(data: String) {
        AdmonMediation.instance.onAction(data)
    }

    fun setPuzzleNum(puzzleNum: Int) {
        AdmonMediation.instance.setPuzzleNum(puzzleNum)
    }

    fun setPuzzleClearThresholdStatus(value: Boolean) {
        AdmonMediation.instance.setPuzzleClearThresholdStatus(value)
    }

    fun setScreenAfterAppPause(screen: String) {
        AdmonMediation.instance.setScreenAfterAppPause(screen)
    }

    fun setIsAudioAdCanceledByUser() {
        // Takes no arguments, so the cancellation applies to whatever audio ad state
        // audioMediation currently holds.
        AdmonMediation.instance.audioMediation.setIsAudioAdCanceledByUser()
    }

    fun showBanner(): Boolean {
        // The Boolean comes back unchanged from the mediation layer, and the same holds for the
        // other show methods. Unity receives the result synchronously on the calling thread, while
        // the display events that follow arrive later on the executor thread.
        return AdmonMediation.instance.mediation.showBanner()
    }

    fun hideBanner(): Boolean {
        return AdmonMediation.instance.mediation.hideBanner()
    }

    fun showInterstitial(): Boolean {
        return AdmonMediation.instance.mediation.showInterstitial()
    }

    fun showRewardedVideo(): Boolean {
        return AdmonMediation.instance.mediation.showRewardedVideo()
    }

    fun showMediationDebugger() {
        AdmonMediation.instance.mediation.showMediationDebugger()
    }

    override fun onInitialized(data: String) {
        // The pool has one core thread, so tasks run one at a time. Events such as
        // displayed and hidden therefore reach Unity in the order they were
        // raised.
        threadPoolExecutor.execute{
            // If no mediation listener is set when this task runs, the safe call skips it and the
            // event is lost.
            unityMediationListeners?.onInitialized(data)
        }
    }

    override fun onInitializationFailed() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onInitializationFailed()
        }
    }

    /**
     * mediationSource is accepted from AdmonMediation but left out of the forwarded call, so Unity
     * receives six of the seven values.
     */
    override fun onAdRevenuePaid(adName: String, adUnitId: String, networkName: String, networkPlacement: String, revenue: String, formatLabel: String, mediationSource: Int) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onAdRevenuePaid(adName, adUnitId, networkName, networkPlacement, revenue, formatLabel)
        }
    }

    override fun onAdAvailabilityChanged(interstitialAvailability: Boolean, rewardedVideoAvailability: Boolean) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onAdAvailabilityChanged(interstitialAvailability, rewardedVideoAvailability)
        }
    }

    override fun onBannerAdDisplayFailed(error: String) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onBannerAdDisplayFailed(error)
        }
    }

    /**
     * Banner-loaded events are consumed here and never queued, so Unity hears no banner event
     * before display failure, click, expand or collapse.
     */
    override fun onBannerAdLoaded() {}

    override fun onBannerAdClicked() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onBannerAdClicked()
        }
    }

    override fun onBannerAdExpanded() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onBannerAdExpanded()
        }
    }

    override fun onBannerAdCollapsed() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onBannerAdCollapsed()
        }
    }

    override fun onInterstitialAdDisplayed() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onInterstitialAdDisplayed()
        }
    }

    override fun onInterstitialAdDisplayFailed(error: String) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onInterstitialAdDisplayFailed(error)
        }
    }

    override fun onInterstitialAdClicked() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onInterstitialAdClicked()
        }
    }

    override fun onInterstitialAdHidden() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onInterstitialAdHidden()
        }
    }

    override fun onRewardedVideoAdDisplayed() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onRewardedVideoAdDisplayed()
        }
    }

    override fun onRewardedVideoAdDisplayFailed(error: String) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onRewardedVideoAdDisplayFailed(error)
        }
    }

    override fun onRewardedVideoAdClicked() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onRewardedVideoAdClicked()
        }
    }

    /**
     * grantApproved is forwarded as received, so Unity decides on a reward from the same value the
     * mediation layer reported when the ad closed.
     */
    override fun onRewardedVideoAdHidden(grantApproved: Boolean) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onRewardedVideoAdHidden(grantApproved)
        }
    }

    override fun onAppOpenAdDisplayed() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onAppOpenAdDisplayed()
        }
    }

    override fun onAppOpenAdDisplayFailed(error: String) {
        threadPoolExecutor.execute{
            unityMediationListeners?.onAppOpenAdDisplayFailed(error)
        }
    }

    override fun onAppOpenAdClicked() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onAppOpenAdClicked()
        }
    }

    override fun onAppOpenAdHidden() {
        threadPoolExecutor.execute{
            unityMediationListeners?.onAppOpenAdHidden()
        }
    }

    /**
     * Cross-promotion requests go through the mediation listener, not the feature listener, even
     * though no ad SDK event is involved.
     */
    override fun showXPromoAd() {
        threadPoolExecutor.execute{
            unityMediationListeners?.showXPromoAd()
        }
    }

    /**
     * Feature callbacks share the one executor thread with ad events, so their order relative to,
     * for example, onRewardedVideoAdHidden is kept.
     */
    override fun rvAfterRewardData(data: String) {
        threadPoolExecutor.execute{
            unityFeatureListeners?.rvAfterRewardData(data)
        }
    }

    override fun rvCoolDownPayersData(data: String) {
        threadPoolExecutor.execute{
            unityFeatureListeners?.rvCoolDownPayersData(data)
        }
    }

    /**
     * Audio ad events go to the separate audio listener. Like every other forwarding method, they
     * are ordered with all other callbacks on the single thread.
     */
    override fun onAudioAdDisplayed() {
        threadPoolExecutor.execute{
            unityAudioMediationListeners?.onAudioAdDisplayed()
        }
    }

    override fun onAudioAdClosed() {
        threadPoolExecutor.execute{
            unityAudioMediationListeners?.onAudioAdClosed()
        }
    }

    override fun onAudioAdLoaded() {
        threadPoolExecutor.execute{
            unityAudioMediationListeners?.onAudioAdLoaded()
        }
    }

    override fun updateAudioAdsGameSideRuntime(str: String) {
        threadPoolExecutor.execute{
            unityAudioMediationListeners?.updateAudioAdsGameSideRuntime(str)
        }
    }

    /**
     * Both integers are passed through without range checks; what a logoPosition value means is up
     * to the Unity side.
     */
    override fun showAudioAdToasterOnStart(audioCountdownTime: Int, logoPosition: Int) {
        threadPoolExecutor.execute{
            unityAudioMediationListeners?.showAudioAdToasterOnStart(audioCountdownTime, logoPosition)
        }
    }

    override fun showAudioAdToasterOnEnd(logoPosition: Int) {
        threadPoolExecutor.execute{
            unityAudioMediationListeners?.showAudioAdToasterOnEnd(logoPosition)
        }
    }
    /**
     * Supplies the thread for the executor. With one core thread, a new thread is only needed at
     * start-up or if the worker thread dies.
     */
    private class SdkThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread {
            // Every pool thread gets the same name.
            val thread = Thread(runnable, "AppLovinSdk:Max-Unity-Plugin:shared")
            // As a daemon, the forwarding thread does not keep the process alive on its own once
            // other threads finish.
            thread.isDaemon = true
            thread.priority = Thread.NORM_PRIORITY
            // Logs any throwable that ends the thread, using only the throwable's string form; the
            // thread argument is ignored.
            thread.setUncaughtExceptionHandler { t: Thread?, e: Throwable ->
                Logger.e(
                    "Util:",
                    "UnityAdmonMediation: Caught unhandled exception $e"
                )
            }
            return thread
        }
    }

}
