/*
 * Connects the Unity Ads SDK to this mediation layer for banner, interstitial and rewarded ads,
 * and forwards SDK events to the shared PSCustomAdapter listener singletons. The companion's
 * initialize starts the SDK once per process, after pushing the user's privacy metadata. Every
 * load method first checks that the SDK reports itself initialized, so loads issued before
 * initialization finishes return false. Each load returns true once a request is sent, and the
 * outcome arrives later through SDK callbacks that pass along requestId and the stored load
 * request time. The destroy methods null out a listener, and later callbacks, loads and shows for
 * that format are then skipped.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.content.Context
import android.view.View

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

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
 * UnityAdsManager implementing NetworkInterface
 */
class UnityAdsManager(private val currentWFRid: Int) : NetworkInterface {

    /**
     * Shared by every instance, so SDK start-up and privacy metadata do not depend on a particular
     * adapter object.
     */
    companion object {
        private const val ADAPTER_VERSION = "1.0.0.0"

        /**
         * Every guard returns silently, in this order: no activity, SDK already initialized, no
         * app id config, empty app id. Any exception is logged through admonConfig and never
         * reaches the caller. Initialization is asynchronous, and its outcome is only logged.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.getInstance().activity
                if (activity == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external unity: init failed - no activity")
                    return
                }

                if (UnityAds.isInitialized()) {
                    return
                }

                val appIdConfig = CustomAdapterController.getInstance().customAdapterAppIdConfig
                if (appIdConfig == null) {
                    return
                }

                val appId = appIdConfig.unityAppId
                // isNullOrEmpty treats a null id and an empty id the same way, and both cases are
                // recorded as a "no_app_id" tracking event.
                if (appId.isNullOrEmpty()) {
                    TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter", "unity", "no_app_id", "", "", "")
                    return
                }

                // The application context is used rather than the activity, so metadata and SDK
                // start-up are not tied to a single activity instance.
                val context = getContext(activity)
                // Consent metadata is committed before UnityAds.initialize so that the SDK has the
                // privacy state from its first request onward.
                updateUserPrivacySettings(context)

                // Set mediation metadata
                val metaData = MediationMetaData(context).apply {
                    setName("acmeCustomMediation")
                    setVersion("1.0.0")
                    set("adapter_version", ADAPTER_VERSION)
                }
                // The mediation name, version and adapter_version only take effect once committed,
                // and they are committed before initialize is called.
                metaData.commit()

                // Initialize Unity Ads
                UnityAds.initialize(
                    context,
                    appId,
                    false, // Test mode
                    object : IUnityAdsInitializationListener {
                        // Neither callback changes any state, so the load methods learn about
                        // readiness only through UnityAds.isInitialized().
                        override fun onInitializationComplete() {
                            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external unity: init complete")
                        }

                        override fun onInitializationFailed(
                            error: UnityAds.UnityAdsInitializationError,
                            message: String
                        ) {
                            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external unity: init failed - $message")
                        }
                    }
                )

            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        private fun getContext(activity: Activity): Context {
            return activity.applicationContext
        }

        /**
         * Runs at initialization and again before every load, so a consent change made in
         * CustomAdapterController reaches the SDK on the next load. A null context returns without
         * writing anything, and each key is committed right after it is set.
         */
        private fun updateUserPrivacySettings(context: Context?) {
            context ?: return

            val metaData = MetaData(context)

            // GDPR consent
            metaData["gdpr.consent"] = CustomAdapterController.getInstance().getUserConsentStatus()
            metaData.commit()

            // CCPA consent
            metaData["privacy.consent"] = !CustomAdapterController.getInstance().getDoNotSellStatus()
            metaData.commit()

            // Privacy mode
            metaData["privacy.mode"] = "mixed"
            metaData.commit()

            // Age restriction (COPPA)
            metaData["user.nonbehavioral"] = CustomAdapterController.getInstance().getIsAgeRestrictedUserStatus()
            metaData.commit()
        }
    }

    /**
     * Fixed for the life of this instance and passed with every load success or failure, so the
     * receiving listener can match the result to the request that created this adapter.
     */
    private val requestId = currentWFRid

    // Ad listeners with volatile for thread safety
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()

    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()

    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()

    // Counters
    private var notShowCount = 0

    // Ad timestamp
    private var loadRequestTime: Long = 0
    private var loadSuccessTime: Long = 0

    // Banner view reference
    private var loadedBannerAdView: View? = null
    private var bannerView: BannerView? = null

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
     * Returns null until a banner load succeeds, and again after destroyBanner or a new banner
     * load.
     */
    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    override fun getExtraInfo(): Map<String, String> {
        return mapOf()
    }

    /**
     * The listener is detached before destroy so the old banner can send no more events.
     * bannerAdListener is cleared even when no banner exists, and from then on loadAdViewAd
     * returns false.
     */
    override fun destroyBanner() {
        bannerView?.let {
            it.setListener(null)
            it.destroy()
            bannerView = null
            loadedBannerAdView = null
        }
        bannerAdListener = null
    }

    override fun destroyInterstitial() {
        // After this, loadInterstitialAd returns false, and showInterstitialAd does nothing and
        // reports no failure.
        interstitialAdListener = null
    }

    override fun destroyRewarded() {
        rewardedAdListener = null
    }

    /**
     * Returns false without contacting the SDK if the listener was destroyed, the SDK is not
     * initialized, the placement id is empty, or there is no activity. A true result means only
     * that the request was sent.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) return false

        if (!UnityAds.isInitialized()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.getInstance().activity
        if (activity == null) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: unity: loading banner ad for placement: ${placementInfo.placementId}")

        updateUserPrivacySettings(getContext(activity))

        // Tablets get a 728x90 leaderboard, and everything else gets a standard 320x50 banner.
        val adSize = if (AndroidDeviceUtil.isTablet()) {
            UnityBannerSize(728, 90)
        } else {
            UnityBannerSize(320, 50)
        }

        // A new BannerView is created for every load, and the bannerView field points at the
        // latest one. Any earlier banner is detached and destroyed first.
        bannerView?.let {
            it.setListener(null)
            it.destroy()
            loadedBannerAdView = null
        }
        // The listener is attached before load() runs, so a quick load result cannot arrive before
        // a handler exists.
        bannerView = BannerView(activity, placementInfo.placementId, adSize).apply {
            listener = BannerAdListener()
        }

        setLoadRequestTime()
        bannerView?.load()
        return true
    }

    /**
     * Follows the same guard order as the banner load, except that the activity is checked before
     * the placement id. No ad handle is kept, because showInterstitialAd identifies the ad only by
     * its placement id.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false

        if (!UnityAds.isInitialized()) {
            return false
        }

        val activity = AdmonMediationSettings.getInstance().activity
        if (activity == null) return false

        if (placementInfo.placementId.isEmpty()) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: unity: loading interstitial ad for placement: ${placementInfo.placementId}")

        updateUserPrivacySettings(getContext(activity))
        setLoadRequestTime()

        UnityAds.load(placementInfo.placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                try {
                    // The listener is read when the callback fires, so results that arrive after
                    // destroyInterstitial are dropped.
                    interstitialAdListener?.let { listener ->
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: unity: interstitial onUnityAdsAdLoaded: $placementId")
                        // The success time is stored before the listener is notified, so the
                        // listener can already read it through getLoadSuccessTime.
                        setLoadSuccessTime()
                        listener.onInterstitialAdLoaded(placementId, requestId, getLoadRequestTime())
                    }
                } catch (e: Exception) {
                    AdmonMediation.getInstance().admonConfig.logException(e)
                }
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String,
                error: UnityAds.UnityAdsLoadError,
                message: String
            ) {
                try {
                    interstitialAdListener?.let { listener ->
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: unity: interstitial onUnityAdsFailedToLoad: $placementId $message")
                        listener.onInterstitialAdLoadFailed(placementId, requestId, getLoadRequestTime(), message)
                    }
                } catch (e: Exception) {
                    AdmonMediation.getInstance().admonConfig.logException(e)
                }
            }
        })
        return true
    }

    /**
     * When the listener has been destroyed, nothing happens at all. Otherwise, a missing SDK
     * initialization or a missing activity is reported synchronously with its own fixed code, and
     * no show is attempted.
     */
    override fun showInterstitialAd(placementId: String) {
        interstitialAdListener?.let { listener ->
            if (!UnityAds.isInitialized()) {
                // Executing the delegate with an error.
                listener.onInterstitialAdDisplayFailed(-5603)
                return
            }

            val activity = AdmonMediationSettings.getInstance().activity
            if (activity == null) {
                listener.onInterstitialAdDisplayFailed(-5001)
                return
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: unity: showing interstitial ad for placement: $placementId")

            // Step 1. Set the delegate to handle events from the ad.
            // Step 2. Call show() on the ad object.
            UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(
                    placementId: String,
                    error: UnityAds.UnityAdsShowError,
                    message: String
                ) {
                    // error.ordinal is the enum constant's position, so the code passed on depends
                    // on the declaration order of UnityAdsShowError.
                    interstitialAdListener?.onInterstitialAdDisplayFailed(error.ordinal)
                }

                override fun onUnityAdsShowStart(placementId: String) {
                    interstitialAdListener?.onInterstitialAdDisplayed(null)
                }

                override fun onUnityAdsShowClick(placementId: String) {
                    interstitialAdListener?.onInterstitialAdClicked()
                }

                override fun onUnityAdsShowComplete(
                    placementId: String,
                    state: UnityAds.UnityAdsShowCompletionState
                ) {
                    // Hidden is reported for every completion state, whether the ad was finished
                    // or skipped.
                    interstitialAdListener?.onInterstitialAdHidden()
                }
            })
        }
    }

    /**
     * Mirrors loadInterstitialAd but uses the rewarded listener, and checks the placement id
     * before the activity.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false

        if (!UnityAds.isInitialized()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.getInstance().activity
        if (activity == null) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: unity: loading rewarded ad for placement: ${placementInfo.placementId}")

        updateUserPrivacySettings(getContext(activity))
        setLoadRequestTime()

        UnityAds.load(placementInfo.placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                try {
                    rewardedAdListener?.let { listener ->
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: unity: rewarded onUnityAdsAdLoaded: $placementId")
                        setLoadSuccessTime()
                        listener.onRewardedAdLoaded(placementId, requestId, getLoadRequestTime())
                    }
                } catch (e: Exception) {
                    AdmonMediation.getInstance().admonConfig.logException(e)
                }
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String,
                error: UnityAds.UnityAdsLoadError,
                message: String
            ) {
                try {
                    rewardedAdListener?.let { listener ->
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: unity: rewarded onUnityAdsFailedToLoad: $placementId $message")
                        listener.onRewardedAdLoadFailed(placementId, requestId, getLoadRequestTime(), message)
                    }
                } catch (e: Exception) {
                    AdmonMediation.getInstance().admonConfig.logException(e)
                }
            }
        })
        return true
    }

    /**
     * Uses the same failure codes and flow as showInterstitialAd. The only difference is that the
     * reward depends on the completion state.
     */
    override fun showRewardedAd(placementId: String) {
        rewardedAdListener?.let { listener ->
            if (!UnityAds.isInitialized()) {
                // Executing the delegate with an error.
                listener.onRewardedAdDisplayFailed(-5603)
                return
            }

            val activity = AdmonMediationSettings.getInstance().activity
            if (activity == null) {
                listener.onRewardedAdDisplayFailed(-5001)
                return
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: unity: showing rewarded ad for placement: $placementId")

            // Step 1. Set the delegate to handle events from the ad.
            // Step 2. Call show() on the ad object.
            UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
                override fun onUnityAdsShowStart(placementId: String) {
                    rewardedAdListener?.onRewardedAdDisplayed(null)
                }

                override fun onUnityAdsShowFailure(
                    placementId: String,
                    error: UnityAds.UnityAdsShowError,
                    message: String
                ) {
                    rewardedAdListener?.onRewardedAdDisplayFailed(error.ordinal)
                }

                override fun onUnityAdsShowClick(placementId: String) {
                    rewardedAdListener?.onRewardedAdClicked()
                }

                override fun onUnityAdsShowComplete(
                    placementId: String,
                    state: UnityAds.UnityAdsShowCompletionState
                ) {
                    // Only COMPLETED grants the reward, and a SKIPPED completion only reports
                    // hidden. When a reward is granted, onUserRewarded always fires before
                    // onRewardedAdHidden.
                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        // If the user watched the full ad.
                        rewardedAdListener?.onUserRewarded()
                    }
                    rewardedAdListener?.onRewardedAdHidden()
                }
            })
        }
    }

    /**
     * Banner Ad Listener
     */
    private inner class BannerAdListener : BannerView.IListener {

        override fun onBannerLoaded(bannerAdView: BannerView) {
            try {
                bannerAdListener?.let { listener ->
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: unity: banner onBannerLoaded: ${bannerAdView.placementId}")
                    setLoadSuccessTime()
                    listener.onAdViewAdLoaded(bannerAdView.placementId, requestId, getLoadRequestTime())
                    // The loaded view is stored only while a banner listener exists. After
                    // destroyBanner, a late load result leaves loadedBannerAdView null.
                    loadedBannerAdView = bannerAdView
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) {
            try {
                bannerAdListener?.let { listener ->
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: unity: banner onBannerFailedToLoad: ${bannerAdView.placementId} ${errorInfo.errorMessage}")
                    // A null SDK error message is replaced with "Unknown error", so the listener
                    // always receives a non-null message.
                    listener.onAdViewAdLoadFailed(
                        bannerAdView.placementId,
                        requestId,
                        getLoadRequestTime(),
                        errorInfo.errorMessage ?: "Unknown error"
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onBannerClick(bannerAdView: BannerView) {
            // Unlike the load callbacks, click and shown events are forwarded without a try/catch.
            bannerAdListener?.onAdViewAdClicked()
        }

        override fun onBannerShown(bannerAdView: BannerView) {
            bannerAdListener?.onAdViewAdDisplayed()
        }

        override fun onBannerLeftApplication(bannerAdView: BannerView) {
            // Leaving the application is only logged and is not forwarded to the banner listener.
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: unity: banner onBannerLeftApplication: ${bannerAdView.placementId}")
        }
    }
}
