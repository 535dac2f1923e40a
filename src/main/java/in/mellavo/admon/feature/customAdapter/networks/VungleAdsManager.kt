/*
 * Connects the Vungle ads SDK to the mediation layer's NetworkInterface for banner, interstitial
 * and rewarded ads, with one manager per waterfall request id. The companion initialize starts the
 * SDK once, using the app id from the custom-adapter config. Each load method checks its external
 * listener, SDK readiness, the activity and the placement id. It then pushes the consent flags,
 * builds a fresh SDK ad object with an inner listener, stamps the request time and starts loading.
 * The inner listeners turn SDK callbacks into calls on the shared external listener singletons,
 * stamping the load success time and keeping the creative id in extraInfo. The destroy methods
 * null those listener fields, and from then on every forwarding call is skipped.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity

import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings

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
 * Vungle network in CustomAdapter feature
 *
 */
class VungleAdsManager(private val currentWFRid: Int) : NetworkInterface {
    /**
     * Counts how often the mediation layer reports this ad as not shown. It is only ever
     * incremented here and never reset.
     */
    private var notShowCount = 0
    /**
     * Set just before each SDK load call and reported back in both the loaded and failed
     * callbacks. It stays 0 until the first load.
     */
    private var loadRequestTime: Long = 0
    /**
     * Stamped in each format's onAdLoaded before the external listener is notified, so the caller
     * can already read it inside that callback.
     */
    private var loadSuccessTime: Long = 0
    /**
     * Copied from the constructor and passed in every loaded and failed callback, so the receiver
     * can match the result to its waterfall request.
     */
    private val requestId = currentWFRid

    /**
     * Volatile because loadAdViewAd writes it on the caller's thread, while destroyBanner clears
     * it in a block posted to the UI thread.
     */
    @Volatile
    private var bannerAd: VungleBannerView? = null
    /**
     * Set only when a banner finishes loading, so getBannerView stays null before success and
     * again after destroyBanner.
     */
    private var loadedBannerAdView: VungleBannerView? = null
    /**
     * Kept so that showInterstitialAd can check canPlayAd and play, and so that
     * destroyInterstitial can detach its SDK listener. Each load replaces it.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept for showRewardedAd and destroyRewarded in the same way. Only the most recent load can
     * be shown.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * One bundle shared by all three formats. It holds "creative_id" from the last loaded ad and
     * is replaced only when a load reports a non-empty creative id; otherwise the earlier bundle
     * stays.
     */
    private var extraInfo: Bundle? = null

    /**
     * Each listener field starts as its singleton. Nulling it in a destroy method is the switch
     * that makes loads return false and callbacks stop forwarding.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()

    /**
     * Same role for interstitials, nulled by destroyInterstitial.
     */
    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()

    /**
     * Same role for rewarded ads, nulled by destroyRewarded.
     */
    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()

    companion object {
        private const val ADAPTER_VERSION = "1.0.0.0"

        // Starts the SDK asynchronously, and the result arrives in VungleInitializationListener.
        // It does nothing when there is no activity, when the SDK is already initialized, or when
        // the config is missing. Any exception is logged instead of thrown.
        fun initialize() {
            try {
                val publisherInitSettings = AdmonMediationSettings.getInstance()
                val activity = publisherInitSettings.getActivity()
                if (activity == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external vungle: init failed - no activity"
                    )
                    return
                }
                // Skipping when the SDK is already initialized means repeated calls start init
                // only once it has completed.
                if (!VungleAds.isInitialized()) {
                    val appConfig =
                        CustomAdapterController.getInstance().customAdapterAppIdConfig
                    // A null app-id config returns quietly, with no tracking event, unlike the
                    // empty app id case below.
                    if (appConfig != null) {
                        val appId = appConfig.vungleAppId
                        if (appId == null || appId.isEmpty()) {
                            // Records that the app id is missing and returns without init. Every
                            // later load then returns false, because VungleAds.isInitialized stays
                            // false.
                            TrackingManager.getInstance().track(
                                "ad_tracking_dev",
                                "ps_custom_adapter",
                                "vungle",
                                "no_app_id",
                                "",
                                "",
                                ""
                            )
                            return
                        }
                        // Consent flags are set before init so the SDK has them from the start.
                        updateUserPrivacySettings()
                        // Passes the application context, not the activity, together with the
                        // listener that logs and tracks the outcome.
                        VungleAds.init(getContext(activity), appId, VungleInitializationListener())
                    }
                }
            } catch (exception: Exception) {
                // Errors go to the admon config's exception log, so callers always see a normal
                // return.
                AdmonMediation.getInstance().getAdmonConfig().logException(exception)
            }
        }

        // Every SDK object built here is given the application context. The activity itself is
        // passed only to play.
        private fun getContext(activity: Activity): Context {
            return activity.applicationContext
        }

        /**
         * Notify Vungle SDK about consent status
         */
        private fun updateUserPrivacySettings() {
            // Runs before init and before every load, so consent changes apply to the next ad
            // request.
            VunglePrivacySettings.setGDPRStatus(
                CustomAdapterController.getInstance().getUserConsentStatus(),
                ""
            )
            // The do-not-sell flag is inverted: a user with do-not-sell true gets
            // setCCPAStatus(false).
            VunglePrivacySettings.setCCPAStatus(!CustomAdapterController.getInstance().getDoNotSellStatus())
            VunglePrivacySettings.setCOPPAStatus(CustomAdapterController.getInstance().getIsAgeRestrictedUserStatus())
        }
    }

    override fun getNotShowCount(): Int {
        return notShowCount
    }

    override fun incrementNotShownCount() {
        notShowCount++
    }


    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadRequestTime(): Long {
        return loadRequestTime
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadSuccessTime(): Long {
        return loadSuccessTime
    }

    /**
     * Returns the loaded VungleBannerView as Any, or null if no banner has finished loading or it
     * was destroyed.
     */
    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    /**
     * Turns the shared bundle into a map, casting each value to String. For example, a bundle
     * holding creative_id "abc" gives {"creative_id" to "abc"}. With no bundle the result is an
     * empty map.
     */
    override fun getExtraInfo(): Map<String, String> {
        val extras = extraInfo
        return if (extras != null) {
            extras.keySet().associateWith { extras.get(it) as String }
        } else {
            emptyMap()
        }
    }

    /**
     * Tears the banner down on the UI thread. With no activity, nothing at all is cleared.
     */
    override fun destroyBanner() {
        try {
            val publisherInitSettings = AdmonMediationSettings.getInstance()
            val activity = publisherInitSettings.getActivity()
            if (activity != null) {
                // A local copy, so the posted block finishes the banner that exists now even if
                // bannerAd changes before the block runs.
                val localBanner = bannerAd
                if (localBanner != null) {
                    activity.runOnUiThread {
                        // The SDK listener is detached before finishAd, so teardown callbacks do
                        // not reach this manager.
                        localBanner.adListener = null
                        localBanner.finishAd()
                        bannerAd = null
                        loadedBannerAdView = null
                    }
                }
                // Nulled right away, before the posted block runs, so callbacks that arrive in
                // between are dropped.
                bannerAdListener = null
            }
        } catch (exception: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(exception)
        }

    }

    /**
     * Runs on the calling thread. It detaches the SDK listener, then drops the ad. With the
     * listener nulled, later shows return silently and loads return false.
     */
    override fun destroyInterstitial() {
        if (interstitialAd != null) {
            interstitialAd!!.adListener = null
            interstitialAd = null
        }
        interstitialAdListener = null
    }

    /**
     * Same steps as destroyInterstitial, for the rewarded ad.
     */
    override fun destroyRewarded() {
        if (rewardedAd != null) {
            rewardedAd!!.adListener = null
            rewardedAd = null
        }
        rewardedAdListener = null
    }

    /**
     * Returns true once loading has started, not once it has finished; the outcome arrives through
     * BannerAdListener. It returns false after destroy, before SDK init, for an empty placement
     * id, or with no activity.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) {
            return false
        }

        if (!VungleAds.isInitialized()) {
            return false
        }

        val placementId = placementInfo.placementId
        if (placementId.isEmpty()) {
            return false
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external banner: vungle: loading banner ad for placement: $placementId"
        )
        // The activity is needed here only for its application context.
        val activity = AdmonMediationSettings.getInstance().getActivity() ?: return false

        // Notify consent status
        updateUserPrivacySettings()

        // Get vungle ad size -> (BANNER_LEADERBOARD for tablet or BANNER for phone)
        val bannerSize = if (AndroidDeviceUtil.isTablet()) {
            VungleAdSize.BANNER_LEADERBOARD
        } else {
            VungleAdSize.BANNER
        }

        // A new view is built for every load request.
        bannerAd = VungleBannerView(
            getContext(activity), placementId, bannerSize
        )
        // The listener is attached before load, so no early callback is missed.
        bannerAd?.adListener = BannerAdListener()
        setLoadRequestTime()
        bannerAd?.load(null)
        return true
    }


    /**
     * An inner class, so it reads the manager's current fields when each callback fires. Every
     * callback first checks bannerAdListener, so a destroyed manager only logs.
     */
    private inner class BannerAdListener : com.vungle.ads.BannerAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            try {
                if (bannerAdListener == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external banner: vungle: banner onAdLoaded: bannerAdListener is null"
                    )
                    return
                }
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdLoaded: " + baseAd.placementId
                )
                setLoadSuccessTime()
                // If bannerAd was cleared while loading, no view is published and no loaded
                // callback is sent.
                val view = bannerAd
                if (view != null) {
                    // Centers the creative inside the banner view.
                    view.setGravity(Gravity.CENTER)
                    // Publishing the view only here ties getBannerView to a successful load.
                    loadedBannerAdView = view
                    //notify extra info -> creative_id
                    if (!TextUtils.isEmpty(baseAd.creativeId)) {
                        // A bundle sized for one entry, the creative id, which the interstitial
                        // and rewarded impression callbacks later pass on.
                        val bundle = Bundle(1)
                        bundle.putString("creative_id", baseAd.creativeId)
                        extraInfo = bundle
                    }
                    // Passes the request time; the success time is read through
                    // getLoadSuccessTime.
                    bannerAdListener?.onAdViewAdLoaded(
                        baseAd.placementId,
                        requestId,
                        getLoadRequestTime()
                    )
                }
            } catch (exception: Exception) {
                // Any error while forwarding is logged, never thrown back into the SDK.
                AdmonMediation.getInstance().getAdmonConfig().logException(exception)
            }
        }


        /**
         * Forwards a mapped error string. For example, code 3001 with message "x" becomes
         * "NOT_INITIALIZED (3001: x)".
         */
        override fun onAdFailedToLoad(baseAd: BaseAd, vungleError: VungleError) {
            try {
                if (bannerAdListener == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToLoad: bannerAdListener is null"
                    )
                    return
                }
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToLoad: " + baseAd.placementId + " " + vungleError.errorMessage
                )
                bannerAdListener?.onAdViewAdLoadFailed(
                    baseAd.placementId,
                    requestId,
                    getLoadRequestTime(),
                    toMaxError(vungleError)
                )
            } catch (exception: Exception) {
                // Logs a new Exception that wraps the original's text, not the original exception
                // itself.
                AdmonMediation.getInstance().getAdmonConfig().logException(
                    Exception(
                        "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToLoad: error: $exception"
                    )
                )
            }
        }

        /**
         * Logs only; display is reported on impression instead.
         */
        override fun onAdStart(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdStart: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdStart: " + baseAd.placementId
            )
        }

        /**
         * Reported as displayed with no extras map, unlike the interstitial and rewarded
         * impressions.
         */
        override fun onAdImpression(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdImpression: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdImpression: " + baseAd.placementId
            )

            bannerAdListener?.onAdViewAdDisplayed()
        }


        /**
         * The raw SDK code is forwarded, not the string from toMaxError.
         */
        override fun onAdFailedToPlay(baseAd: BaseAd, vungleError: VungleError) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToPlay: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToPlay: " + baseAd.placementId
            )
            val code = vungleError.code
            bannerAdListener?.onAdViewAdDisplayFailed(code)
        }

        /**
         * Forwards the click with no arguments.
         */
        override fun onAdClicked(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdClicked: bannerAdListener is null"
                )
                return
            }

            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdClicked: " + baseAd.placementId
            )

            bannerAdListener?.onAdViewAdClicked()
        }

        /**
         * Logs only; nothing is forwarded.
         */
        override fun onAdLeftApplication(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdLeftApplication: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdLeftApplication: " + baseAd.placementId
            )
        }

        /**
         * Logs only; banners send no hidden event.
         */
        override fun onAdEnd(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdEnd: bannerAdListener is null"
                )
                return
            }

            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdEnd"
            )
        }

    }

    /**
     * Same contract as loadAdViewAd, except the activity is checked before the placement id. It
     * returns true once loading has started.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) {
            return false
        }

        if (!VungleAds.isInitialized()) {
            return false
        }

        val publisherInitSettings = AdmonMediationSettings.getInstance()
        val activity = publisherInitSettings.getActivity()
        if (activity == null) {
            return false
        }

        val placementId = placementInfo.placementId
        if (placementId.isEmpty()) {
            return false
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external interstitial: vungle: loading interstitial ad for placement: $placementId"
        )


        // Notify consent status
        updateUserPrivacySettings()
        // Built with a default AdConfig. It replaces any earlier interstitial reference, so only
        // the newest can be shown.
        interstitialAd = InterstitialAd(
            getContext(activity), placementId, AdConfig()
        )
        // The listener is attached before load, so no early callback is missed.
        interstitialAd?.adListener = InterstitialAdListener()
        setLoadRequestTime()
        interstitialAd?.load(null)
        return true
    }


    /**
     * Forwards SDK callbacks to interstitialAdListener. onAdStart and onAdLeftApplication log even
     * after destroy, since they skip the null check.
     */
    private inner class InterstitialAdListener : com.vungle.ads.InterstitialAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            try {
                // Returns without logging, unlike the other callbacks.
                if (interstitialAdListener == null) {
                    return
                }

                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdLoaded: " + baseAd.placementId
                )
                // Stamped before forwarding, so the receiver can already read the success time.
                setLoadSuccessTime()

                //notify extra info -> creative_id
                if (!TextUtils.isEmpty(baseAd.creativeId)) {
                    val bundle = Bundle(1)
                    bundle.putString("creative_id", baseAd.creativeId)
                    extraInfo = bundle
                }
                // Passes the request time and request id, the same values as in the failure
                // callback.
                interstitialAdListener?.onInterstitialAdLoaded(
                    baseAd.placementId,
                    requestId,
                    getLoadRequestTime()
                )
            } catch (exception: Exception) {
                // Logged, not rethrown into the SDK.
                AdmonMediation.getInstance().getAdmonConfig().logException(exception)
            }
        }


        override fun onAdFailedToLoad(baseAd: BaseAd, vungleError: VungleError) {
            try {
                if (interstitialAdListener == null) {
                    return
                }

                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdFailedToLoad: " + baseAd.placementId + " " + vungleError.errorMessage
                )
                // The error goes through toMaxError, for example code 9001 gives "TIMEOUT (9001:
                // …)".
                interstitialAdListener?.onInterstitialAdLoadFailed(
                    baseAd.placementId,
                    requestId, getLoadRequestTime(), toMaxError(vungleError)
                )
            } catch (exception: Exception) {
                // Wraps the caught exception's text in a new Exception before logging.
                AdmonMediation.getInstance().getAdmonConfig().logException(
                    Exception(
                        "mediation log: max: customAdapter: external interstitial: vungle: onAdFailedToLoad: error: $exception"
                    )
                )
            }
        }

        /**
         * Logs only; display is reported on impression.
         */
        override fun onAdStart(baseAd: BaseAd) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdStart: " + baseAd.placementId
            )
        }

        /**
         * Passes the creative id map to the display callback, or null when no bundle was captured.
         */
        override fun onAdImpression(baseAd: BaseAd) {
            if (interstitialAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdImpression: interstitialAdListener is null"
                )
                return
            }

            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdImpression: " + baseAd.placementId
            )
            val bundle = extraInfo
            val map: Map<String, String>? = if (bundle == null) {
                null
            } else {
                // A null value becomes "". For example, a bundle with creative_id "abc" yields
                // {"creative_id" to "abc"}.
                bundle.keySet().associateWith { bundle.getString(it) ?: "" }
            }
            interstitialAdListener?.onInterstitialAdDisplayed(map)
        }


        override fun onAdFailedToPlay(baseAd: BaseAd, vungleError: VungleError) {
            if (interstitialAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdFailedToPlay: interstitialAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdFailedToPlay: " + baseAd.placementId
            )
            // The raw SDK code is forwarded, not the mapped string.
            interstitialAdListener?.onInterstitialAdDisplayFailed(vungleError.code)
        }

        override fun onAdClicked(baseAd: BaseAd) {
            if (interstitialAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdClicked: interstitialAdListener is null"
                )
                return
            }

            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdClicked: " + baseAd.placementId
            )

            // Forwards the click with no arguments.
            interstitialAdListener?.onInterstitialAdClicked()
        }

        /**
         * Logs only; nothing is forwarded.
         */
        override fun onAdLeftApplication(baseAd: BaseAd) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdLeftApplication: " + baseAd.placementId
            )
        }

        /**
         * The end of the ad is reported to the mediation layer as hidden.
         */
        override fun onAdEnd(baseAd: BaseAd) {
            if (interstitialAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdEnd: interstitialAdListener is null"
                )
                return
            }

            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdEnd: " + baseAd.placementId
            )

            interstitialAdListener?.onInterstitialAdHidden()
        }
    }

    /**
     * Plays whatever interstitial was last loaded; placementId appears only in logs. After destroy
     * it returns silently. Otherwise each failure is reported as a display failure: -5603 when the
     * SDK is not initialized or the ad cannot play, -5001 when there is no activity.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) {
            return
        }

        if (!VungleAds.isInitialized()) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        val publisherInitSettings = AdmonMediationSettings.getInstance()
        val activity = publisherInitSettings.getActivity()
        if (activity == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }


        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external interstitial: vungle: showing interstitial ad for placement: $placementId"
        )

        // canPlayAd is false until the SDK reports the ad playable, so a show before loading
        // finishes goes to the failure branch.
        if (interstitialAd != null && interstitialAd!!.canPlayAd()) {
            // Playing uses the activity itself, not the application context used for loading.
            interstitialAd?.play(activity)
        } else {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial ad not ready to show for placement: $placementId"
            )
            // The same code as the uninitialized-SDK case.
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
        }
    }

    /**
     * Same checks and return contract as the other loads. The placement id is checked before the
     * activity.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) {
            return false
        }

        if (!VungleAds.isInitialized()) {
            return false
        }

        val placementId = placementInfo.placementId
        if (placementId.isEmpty()) {
            return false
        }

        val publisherInitSettings = AdmonMediationSettings.getInstance()
        // The activity is used only for its application context.
        val activity = publisherInitSettings.getActivity() ?: return false
        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external rewarded: vungle: loading rewarded ad for placement: $placementId"
        )

        // Notify consent status
        updateUserPrivacySettings()

        // Ad settings
        rewardedAd = RewardedAd(
            getContext(activity), placementId, AdConfig()
        )
        // Attached before load. Each load creates a new RewardedAdListener, so hasGrantedReward
        // starts false for every ad.
        rewardedAd?.adListener = RewardedAdListener()
        // The request time reported in both load callbacks.
        setLoadRequestTime()
        rewardedAd?.load(null)
        return true
    }

    /**
     * Forwards SDK callbacks to rewardedAdListener. It holds the reward to report until the ad
     * ends.
     */
    private inner class RewardedAdListener : com.vungle.ads.RewardedAdListener {
        // Set by the reward callback, checked when the ad ends
        private var hasGrantedReward = false

        override fun onAdLoaded(baseAd: BaseAd) {
            try {
                if (rewardedAdListener == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdLoaded: Listener is null"
                    )
                    return
                }
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdLoaded: " + baseAd.placementId
                )
                // Stamped before forwarding, so the receiver can read it in its callback.
                setLoadSuccessTime()
                //notify extra info -> creative_id
                if (!TextUtils.isEmpty(baseAd.creativeId)) {
                    // Replaces the shared bundle, which the impression callback later turns into a
                    // map.
                    val bundle = Bundle(1)
                    bundle.putString("creative_id", baseAd.creativeId)
                    extraInfo = bundle
                }
                // Passes the request time and request id back to the receiver.
                rewardedAdListener?.onRewardedAdLoaded(
                    baseAd.placementId, requestId, getLoadRequestTime()
                )
            } catch (exception: Exception) {
                // Logged, not rethrown.
                AdmonMediation.getInstance().getAdmonConfig().logException(exception)
            }

        }

        override fun onAdFailedToLoad(baseAd: BaseAd, vungleError: VungleError) {
            try {
                if (rewardedAdListener == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdFailedToLoad: Listener is null"
                    )
                    return
                }
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdFailedToLoad: " + baseAd.placementId + " " + vungleError.errorMessage
                )
                // The error goes through toMaxError, for example code 1005 gives
                // "INVALID_CONFIGURATION (1005: …)".
                rewardedAdListener?.onRewardedAdLoadFailed(
                    baseAd.placementId,
                    requestId,
                    getLoadRequestTime(),
                    toMaxError(vungleError)
                )
            } catch (exception: Exception) {
                // Logs a new Exception carrying the original's text.
                AdmonMediation.getInstance().getAdmonConfig().logException(
                    Exception(
                        "mediation log: max: customAdapter: external rewarded: vungle: onAdFailedToLoad: error: $exception"
                    )
                )
            }
        }

        /**
         * Logs only; display is reported on impression.
         */
        override fun onAdStart(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdStart: rewardedAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdStart: " + baseAd.placementId
            )
        }

        /**
         * Passes the creative id map to the display callback, or null when no bundle was captured.
         */
        override fun onAdImpression(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdImpression: rewardedListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdImpression: " + baseAd.placementId
            )
            val bundle = extraInfo
            val map: Map<String, String>? = if (bundle == null) {
                null
            } else {
                // A missing value becomes "", for example {"creative_id" to ""}.
                bundle.keySet().associateWith { bundle.getString(it) ?: "" }
            }
            rewardedAdListener?.onRewardedAdDisplayed(map)
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, vungleError: VungleError) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdFailedToPlay: rewardedListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdFailedToPlay: " + baseAd.placementId
            )
            // The raw SDK code is forwarded, not the mapped string.
            rewardedAdListener?.onRewardedAdDisplayFailed(vungleError.code)
        }

        override fun onAdClicked(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdClicked: rewardedListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdClicked: " + baseAd.placementId
            )
            // Forwards the click with no arguments.
            rewardedAdListener?.onRewardedAdClicked()
        }

        /**
         * Logs only, and it skips the null check.
         */
        override fun onAdLeftApplication(baseAd: BaseAd) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdLeftApplication: " + baseAd.placementId
            )
        }

        /**
         * At the end the order is fixed: video completed, then the reward if one was granted, then
         * hidden.
         */
        override fun onAdEnd(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdEnd: rewardedAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdEnd: " + baseAd.placementId
            )

            rewardedAdListener?.onRewardedAdVideoCompleted()
            // Only an onAdRewarded that arrived before onAdEnd counts; a reward callback that
            // comes after onAdEnd is never forwarded.
            if (hasGrantedReward) {
                rewardedAdListener?.onUserRewarded()
            }
            rewardedAdListener?.onRewardedAdHidden()

        }

        /**
         * Only records the reward; it is forwarded in onAdEnd. After destroy the flag is not set.
         */
        override fun onAdRewarded(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdRewarded: rewardedAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdRewarded: " + baseAd.placementId
            )
            hasGrantedReward = true
        }
    }

    /**
     * Plays the last loaded rewarded ad; placementId is used only in logs. After destroy it
     * returns silently. Otherwise it reports -5603 when the SDK is not initialized or the ad
     * cannot play, and -5001 when there is no activity.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) {
            return
        }

        if (!VungleAds.isInitialized()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val publisherInitSettings = AdmonMediationSettings.getInstance()

        val activity = publisherInitSettings.getActivity()
        if (activity == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external rewarded: vungle: showing rewarded ad for placement: $placementId"
        )

        // canPlayAd screens out shows made before loading has finished.
        if (rewardedAd != null && rewardedAd!!.canPlayAd()) {
            // Plays on the current activity.
            rewardedAd?.play(activity)
        } else {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded ad not ready to show for placement: $placementId"
            )
            // The same code as the uninitialized-SDK case.
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
        }
    }

    /**
     * Convert to max error code
     *
     * @param vungleError vungle error
     * @return max error
     */
    private fun toMaxError(vungleError: VungleError): String {
        // Maps SDK code ranges to category names; codes outside every range stay "UNSPECIFIED".
        // For example, 4003 becomes "INTERNAL_ERROR", while 10001 stays "UNSPECIFIED".
        val errorCode = vungleError.code
        var maxErrorCode = "UNSPECIFIED"
        // Ranges are inclusive, so 1001 and 1013 both fall in the first branch.
        if (errorCode in 1001..1013) {
            maxErrorCode = "INVALID_CONFIGURATION"
        } else if (errorCode in 2001..2002) {
            maxErrorCode = "AD_EXPIRED"
        } else if (errorCode == 3001) {
            maxErrorCode = "NOT_INITIALIZED"
        } else if (errorCode in 4001..4010) {
            maxErrorCode = "INTERNAL_ERROR"
        } else if (errorCode in 5001..5004) {
            maxErrorCode = "NO_CONNECTION"
        } else if (errorCode in 6001..6003) {
            maxErrorCode = "SERVER_ERROR"
        } else if (errorCode in 7001..7002) {
            maxErrorCode = "INVALID_LOAD_STATE"
        } else if (errorCode == 8001) {
            maxErrorCode = "WEBVIEW_ERROR"
        } else if (errorCode == 9001) {
            maxErrorCode = "TIMEOUT"
        }

        // A null message becomes empty, for example "AD_EXPIRED (2001: )" for code 2001.
        val errorMessage = vungleError.errorMessage
        return maxErrorCode +
                " (" + errorCode + ": " +
                (errorMessage ?: "") + ")"
    }
}
