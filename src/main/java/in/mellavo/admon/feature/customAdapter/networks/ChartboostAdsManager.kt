/*
 * Wraps the Chartboost SDK as one ad network behind NetworkInterface, so the mediation layer can
 * load and show banner, interstitial and rewarded ads for the waterfall request id given at
 * construction. Each load method checks the format's listener, the SDK start state, the placement
 * id and the current activity. It then pushes privacy consent, builds the Chartboost ad with an
 * inner callback class, stamps the request time and calls cache(). The inner callback classes turn
 * Chartboost events into calls on the shared PS custom adapter listeners, passing the ad location,
 * requestId and request time, and turning cache errors into strings through toMaxError. The
 * companion's initialize() must have started the SDK, and a destroy call nulls a format's
 * listener, after which that format's load and show methods return early.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Holds at most one ad object per format, and each load replaces the previous ad object of that
 * format.
 */
class ChartboostAdsManager(private val currentWFRid: Int) : NetworkInterface {

    /**
     * Changed only through incrementNotShownCount by callers; nothing in this class resets it.
     */
    private var notShowCount = 0

    /**
     * Delegates unchanged to the interface's default implementation.
     */
    override fun getActualShownCpm(cpm: Int): Double = super.getActualShownCpm(cpm)

    override fun getNotShowCount(): Int {
        return notShowCount
    }

    override fun incrementNotShownCount() {
        notShowCount++
    }

    /**
     * Stamped right before every cache() call and passed to every load callback. One field serves
     * all three formats, so a newer load of any format overwrites the stamp.
     */
    private var loadRequestTime: Long = 0
    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadRequestTime(): Long {
        return loadRequestTime
    }

    /**
     * Set only on a successful onAdLoaded, never on a failed one.
     */
    private var loadSuccessTime: Long = 0
    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadSuccessTime(): Long {
        return loadSuccessTime
    }

    /**
     * Builds the map from the bundle, keeping only keys whose getString value is non-null. After
     * an impression with ad id "abc" this yields {"creative_id" to "abc"}; before any impression
     * extraInfo is null and an empty map comes back.
     */
    override fun getExtraInfo(): Map<String, String> {
        return extraInfo?.keySet()?.mapNotNull { key ->
            extraInfo?.getString(key)?.let { key to it }
        }?.toMap() ?: emptyMap()
    }

    /**
     * Shared by all three formats. It is replaced only by an impression whose ad id is non-empty,
     * so otherwise the previous creative id stays.
     */
    private var extraInfo: Bundle? = null

    private var bannerAd: Banner? = null
    private var interstitialAd: Interstitial? = null
    private var rewardedAd: Rewarded? = null

    /**
     * Set by onRewardEarned and consumed in onAdDismiss, so the reward is reported once and only
     * when the ad closes.
     */
    private var hasGrantedReward = false

    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()

    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? =
        PSCustomAdapterInterstitialAdListener.getInstance()

    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()
    /**
     * Returns the Banner itself, or null before any load or after destroyBanner.
     */
    override fun getBannerView(): Any? {
        return bannerAd
    }
    /**
     * Does nothing when no banner has been created.
     */
    override fun sendBannerShowCall() {
        bannerAd?.show()
    }
    /**
     * Equal to currentWFRid. It is sent with every load callback so the listener can match a
     * result to its waterfall request.
     */
    private val requestId: Int

    init {
        this.requestId = currentWFRid
    }

    /**
     * The cleanup runs inside runOnUiThread. If no activity is set, the !! throws, the exception
     * is logged, and the banner and its listener are left as they were.
     */
    override fun destroyBanner() {
        try {
            AdmonMediationSettings.getInstance().activity!!.runOnUiThread {
                bannerAd?.detach()
                bannerAd?.clearCache()
                bannerAd = null

                bannerAdListener = null
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Unlike the banner, this runs on the calling thread. Once the listener is null,
     * loadInterstitialAd and showInterstitialAd return early.
     */
    override fun destroyInterstitial() {
        try {
            interstitialAd?.clearCache()
            interstitialAd = null

            interstitialAdListener = null
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    override fun destroyRewarded() {
        try {
            rewardedAd?.clearCache()
            rewardedAd = null

            rewardedAdListener = null
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Returning true only means cache() was requested. The real outcome arrives later through
     * BannerAdListener.onAdLoaded. It returns false if the banner was destroyed, the SDK is not
     * started, the placement id is empty or there is no activity.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) {
            return false
        }

        if (!Chartboost.isSdkStarted()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        val activity = AdmonMediationSettings.getInstance().activity ?: return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: Chartboost: loading banner ad for placement: " + placementInfo.placementId)

        // Consent is pushed before every load, so the latest user choice applies to this request.
        updateUserPrivacySettings(activity)

        // Tablets get LEADERBOARD and every other device gets STANDARD.
        val bannerAdSize =
            if (AndroidDeviceUtil.isTablet) {
                Banner.BannerSize.LEADERBOARD
            } else {
                Banner.BannerSize.STANDARD
            }

        // Create ad
        bannerAd = Banner(
            activity, placementInfo.placementId, bannerAdSize, BannerAdListener(), MEDIATION_PROVIDER
        )

        // The stamp must be set before cache(), because the load callbacks read it.
        setLoadRequestTime()

        // Load ad
        bannerAd?.cache()

        return true
    }

    /**
     * Uses the same checks and order as the banner load. The Interstitial constructor takes no
     * activity, but one is still required for the consent update.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) {
            return false
        }

        if (!Chartboost.isSdkStarted()) {
            return false
        }

        val activity: Activity? = AdmonMediationSettings.getInstance().activity
        if (activity == null) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: Chartboost: loading interstitial ad for placement: " + placementInfo.placementId)

        updateUserPrivacySettings(activity)

        // Create ad
        interstitialAd = Interstitial(placementInfo.placementId, InterstitialAdListener(), MEDIATION_PROVIDER)

        setLoadRequestTime()

        // Load ad
        interstitialAd?.cache()

        return true
    }

    /**
     * The placementId argument is not used; this shows whichever interstitial was last loaded.
     * Failures go to the listener with fixed codes, and after destroy nothing is reported at all.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) {
            return
        }

        if (!Chartboost.isSdkStarted()) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        val activity = AdmonMediationSettings.getInstance().activity

        if (activity == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        // Shows only a cached ad. A missing or uncached ad is reported as a display failure rather
        // than shown.
        if (interstitialAd != null && interstitialAd!!.isCached) {
            if (interstitialAd != null) {
                interstitialAd?.show()
            }
        } else {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
        }
    }

    /**
     * Follows the same steps as loadInterstitialAd, with the outcome delivered to
     * RewardedAdListener.onAdLoaded.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) {
            return false
        }

        if (!Chartboost.isSdkStarted()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        val activity = AdmonMediationSettings.getInstance().activity ?: return false
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: Chartboost: loading rewarded ad for placement: " + placementInfo.placementId)
        updateUserPrivacySettings(activity)
        rewardedAd = Rewarded(placementInfo.placementId, RewardedAdListener(), MEDIATION_PROVIDER)
        setLoadRequestTime()
        rewardedAd?.cache()
        return true
    }

    /**
     * Like showInterstitialAd, it ignores placementId and uses the last loaded rewarded ad.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) {
            return
        }

        if (!Chartboost.isSdkStarted()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val activity = AdmonMediationSettings.getInstance().activity

        if (activity == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        if (rewardedAd != null && rewardedAd!!.isCached) {
            if (rewardedAd != null) {
                rewardedAd?.show()
            }
        } else {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
        }
    }

    /**
     * This class implements Chartboost's banner lifecycle callbacks.
     */
    private inner class BannerAdListener : BannerCallback {
        /**
         * Only failures are forwarded here; a successful display is reported from
         * onImpressionRecorded.
         */
        override fun onAdShown(
            showEvent: ShowEvent,
            showError: ShowError?,
        ) {
            if (showError != null) {
                bannerAdListener?.onAdViewAdDisplayFailed(showError.code.errorCode)
            }
        }

        /**
         * Intentionally empty; no listener call maps to this event.
         */
        override fun onAdRequestedToShow(showEvent: ShowEvent) {
        }

        override fun onAdClicked(
            clickEvent: ClickEvent,
            clickError: ClickError?,
        ) {
            // A click that carries an error is dropped without reporting anything.
            if (clickError == null) {
                bannerAdListener?.onAdViewAdClicked()
            }
        }

        /**
         * Stores the creative id, then reports the display. The banner listener gets no extra
         * info, so callers read it through getExtraInfo.
         */
        override fun onImpressionRecorded(impressionEvent: ImpressionEvent) {
            if (!TextUtils.isEmpty(impressionEvent.adID)) {
                extraInfo = Bundle(1).apply { putString("creative_id", impressionEvent.adID) }
            }

            bannerAdListener?.onAdViewAdDisplayed()
        }

        /**
         * A null cacheError means success. Any exception thrown by the listener is caught and
         * logged, so it never reaches the Chartboost SDK.
         */
        override fun onAdLoaded(
            cacheEvent: CacheEvent,
            cacheError: CacheError?,
        ) {
            try {
                if (cacheError != null) {
                    bannerAdListener?.onAdViewAdLoadFailed(cacheEvent.ad.location, requestId, getLoadRequestTime(), toMaxError(cacheError))
                } else {
                    setLoadSuccessTime()
                    bannerAdListener?.onAdViewAdLoaded(cacheEvent.ad.location, requestId, getLoadRequestTime())
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    /**
     * This class implements the Chartboost's interstitial lifecycle callbacks.
     */
    private inner class InterstitialAdListener : InterstitialCallback {
        /**
         * As with the banner, only show errors are forwarded; success is signalled by the
         * impression.
         */
        override fun onAdShown(
            showEvent: ShowEvent,
            showError: ShowError?,
        ) {
            if (showError != null) {
                interstitialAdListener?.onInterstitialAdDisplayFailed(showError.code.errorCode)
            }
        }

        override fun onAdRequestedToShow(showEvent: ShowEvent) {
        }

        override fun onAdClicked(
            clickEvent: ClickEvent,
            clickError: ClickError?,
        ) {
            if (clickError == null) {
                interstitialAdListener?.onInterstitialAdClicked()
            }
        }

        /**
         * Refreshes the shared creative id before the listener is told the ad was displayed.
         */
        override fun onImpressionRecorded(impressionEvent: ImpressionEvent) {
            if (!TextUtils.isEmpty(impressionEvent.adID)) {
                extraInfo = Bundle(1).apply { putString("creative_id", impressionEvent.adID) }
            }

            // This local map shadows the field. It is null when no impression has ever carried an
            // ad id, and a value missing from the bundle becomes "".
            val extraInfo = extraInfo?.keySet()?.associateWith { key -> extraInfo?.getString(key) ?: "" }

            interstitialAdListener?.onInterstitialAdDisplayed(extraInfo)
        }

        /**
         * Same success and failure split as the banner's onAdLoaded, reported through the
         * interstitial listener.
         */
        override fun onAdLoaded(
            cacheEvent: CacheEvent,
            cacheError: CacheError?,
        ) {
            try {
                if (cacheError != null) {
                    interstitialAdListener?.onInterstitialAdLoadFailed(cacheEvent.ad.location, requestId, getLoadRequestTime(), toMaxError(cacheError))
                } else {
                    setLoadSuccessTime()
                    interstitialAdListener?.onInterstitialAdLoaded(cacheEvent.ad.location, requestId, getLoadRequestTime())
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Every dismissal is reported as hidden, whether or not the ad was clicked.
         */
        override fun onAdDismiss(dismissEvent: DismissEvent) {
            interstitialAdListener?.onInterstitialAdHidden()
        }
    }

    /**
     * This class implements Chartboost's rewarded video lifecycle callbacks.
     */
    private inner class RewardedAdListener : RewardedCallback {
        /**
         * Reports only display failures; a successful display goes through onImpressionRecorded.
         */
        override fun onAdShown(
            showEvent: ShowEvent,
            showError: ShowError?,
        ) {
            if (showError != null) {
                rewardedAdListener?.onRewardedAdDisplayFailed(showError.code.errorCode)
            }
        }

        override fun onAdRequestedToShow(showEvent: ShowEvent) {
        }

        override fun onAdClicked(
            clickEvent: ClickEvent,
            clickError: ClickError?,
        ) {
            if (clickError == null) {
                rewardedAdListener?.onRewardedAdClicked()
            }
        }

        /**
         * Same creative-id handling as the interstitial, reported through the rewarded listener.
         */
        override fun onImpressionRecorded(impressionEvent: ImpressionEvent) {
            if (!TextUtils.isEmpty(impressionEvent.adID)) {
                extraInfo = Bundle(1).apply { putString("creative_id", impressionEvent.adID) }
            }

            val extraInfo = extraInfo?.keySet()?.associateWith { key -> extraInfo?.getString(key) ?: "" }

            rewardedAdListener?.onRewardedAdDisplayed(extraInfo)
        }

        /**
         * Only records the reward; onAdDismiss decides when to report it.
         */
        override fun onRewardEarned(rewardEvent: RewardEvent) {
            hasGrantedReward = true
        }

        /**
         * Same success and failure split as the other formats, reported through the rewarded
         * listener.
         */
        override fun onAdLoaded(
            cacheEvent: CacheEvent,
            cacheError: CacheError?,
        ) {
            try {
                if (cacheError != null) {
                    rewardedAdListener?.onRewardedAdLoadFailed(cacheEvent.ad.location, requestId, getLoadRequestTime(), toMaxError(cacheError))
                } else {
                    setLoadSuccessTime()
                    rewardedAdListener?.onRewardedAdLoaded(cacheEvent.ad.location, requestId, getLoadRequestTime())
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * The reward is emitted before hidden, and only if it was earned. Resetting the flag stops
         * a later show that earns nothing from reporting a stale reward.
         */
        override fun onAdDismiss(dismissEvent: DismissEvent) {
            if (hasGrantedReward) {
                hasGrantedReward = false
                rewardedAdListener?.onUserRewarded()
            }

            rewardedAdListener?.onRewardedAdHidden()
        }
    }

    // region Chartboost Initialization Helper Methods
    companion object {
        /**
         * Passed to every Banner, Interstitial and Rewarded constructor in this class.
         */
        private val MEDIATION_PROVIDER = Mediation("mellavoCustomMediation", "1.0.0", "1.0.0")

        /**
         * Returns silently when there is no activity, the SDK is already started, or no config or
         * id is present. For example, "abc:def" gives appId "abc" and signature "def". "abc" or
         * "a:b:c" split into 1 or 3 parts and are dropped without tracking, while "abc:" is
         * tracked as no_app_id.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.getInstance().activity ?: return

                if (Chartboost.isSdkStarted()) {
                    return
                }

                val customAdapterAppIdConfig = CustomAdapterController.getInstance().customAdapterAppIdConfig ?: return

                // Config value has the form "appId:appSignature"
                val chartboostAppId = customAdapterAppIdConfig.chartboostAppId ?: return
                val split = chartboostAppId.split(":")
                if (split.size != 2) return

                val appId = split[0]
                val appSignature = split[1]

                if (appId.isEmpty() || appSignature.isEmpty()) {
                    TrackingManager.getInstance()
                        .track(
                            "ad_tracking_dev",
                            "ps_custom_adapter",
                            "chartboost",
                            "no_app_id",
                            "",
                            "",
                            "",
                        )
                    return
                }

                // Update privacy settings before SDK initialization.
                updateUserPrivacySettings(activity)
                // Start-up is asynchronous, and the callback only logs and tracks the result.
                // Nothing here retries after a failure.
                Chartboost.startWithAppId(activity, appId, appSignature) { error ->
                    if (error == null) {
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Chartboost: init success")
                        ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "chartboost", "success", "", "")
                    } else {
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Chartboost: init fail: $error")
                        ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "chartboost", "fail", "", "")
                    }
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Consent gives BEHAVIORAL GDPR, otherwise NON_BEHAVIORAL. Do-not-sell gives OPT_OUT_SALE
         * for CCPA, otherwise OPT_IN_SALE. Both are sent on every call, so a changed choice
         * replaces the earlier one.
         */
        private fun updateUserPrivacySettings(context: Activity) {
            if (CustomAdapterController.getInstance().getUserConsentStatus()) {
                Chartboost.addDataUseConsent(context, GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL))
            } else {
                Chartboost.addDataUseConsent(context, GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL))
            }

            if (CustomAdapterController.getInstance().getDoNotSellStatus()) {
                Chartboost.addDataUseConsent(context, CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE))
            } else {
                Chartboost.addDataUseConsent(context, CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE))
            }
        }
    }

    /**
     * Maps the Chartboost cache code to a label and appends the numeric code and the error's
     * string form. NO_AD_FOUND with code n becomes "NO_FILL (n: <error>)". Both network codes give
     * NO_CONNECTION, and any unlisted code gives UNSPECIFIED.
     */
    private fun toMaxError(chartboostError: CacheError): String {
        val maxError = when (chartboostError.code) {
            CacheError.Code.NETWORK_FAILURE, CacheError.Code.INTERNET_UNAVAILABLE -> {
                "NO_CONNECTION"
            }

            CacheError.Code.NO_AD_FOUND -> {
                "NO_FILL"
            }

            CacheError.Code.INTERNAL -> {
                "INTERNAL_ERROR"
            }

            CacheError.Code.SERVER_ERROR -> {
                "SERVER_ERROR"
            }

            CacheError.Code.SESSION_NOT_STARTED -> {
                "NOT_INITIALIZED"
            }

            else -> {
                "UNSPECIFIED"
            }
        }

        return maxError + " (" + chartboostError.code.errorCode + ": " + chartboostError + ")"
    }
}
