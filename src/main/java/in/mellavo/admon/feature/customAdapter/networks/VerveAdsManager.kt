/*
 * Bridges the HyBid SDK into the mediation layer as one adapter for banner, interstitial and
 * rewarded ads, built per waterfall request id. Each load method checks its listener, HyBid
 * initialization, the placement id and the current activity, then refreshes privacy strings,
 * stamps the request time and builds a fresh HyBid ad object wired to an inner listener class.
 * Those inner listeners turn HyBid callbacks into calls on the shared PS listener singletons,
 * passing placement id, request id and request time. Destroy methods release the HyBid object and
 * null that format's listener, after which loads of that format return false for this instance.
 * Loads also return false until HyBid reports itself initialized, which the companion's initialize
 * starts.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.view.View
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
import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd
import net.pubnative.lite.sdk.models.AdSize
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd
import net.pubnative.lite.sdk.views.HyBidAdView

/**
 * VerveAdsManager - custom adapter for Verve ads loaded through the HyBid SDK.
 */
class VerveAdsManager(private val currentWFRid: Int) : NetworkInterface {

    /**
     * Used only inside log messages.
     */
    private val networkTag = "verve"
    /**
     * Passed with every load success and load failure callback, so the receiver gets the waterfall
     * id this manager was created for.
     */
    private val requestId: Int = currentWFRid

    /**
     * Starts as the shared singleton and is only ever replaced by null in destroyBanner, so once
     * destroyed this manager never loads banners again; volatile makes that null visible to HyBid
     * callbacks running on other threads.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()
    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()
    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()

    /**
     * Overwritten at the start of each load; load callbacks report this request time, not the
     * success time.
     */
    private var loadRequestTime: Long = 0
    private var loadSuccessTime: Long = 0
    /**
     * Only ever increases here; nothing in this class resets it.
     */
    private var notShowCount = 0

    /**
     * Set as soon as a banner load starts, while loadedBannerAdView is set only once onAdLoaded
     * runs.
     */
    private var bannerAdView: HyBidAdView? = null
    private var interstitialAd: HyBidInterstitialAd? = null
    private var rewardedAd: HyBidRewardedAd? = null

    // Tracks whether onReward() fired so onRewardedClosed can grant the reward
    private var hasGrantedReward = false

    // ─── Not-Shown Count ─────────────────────────────────────────────────────

    override fun getNotShowCount(): Int = notShowCount
    override fun incrementNotShownCount() { notShowCount++ }

    // ─── Load Times ──────────────────────────────────────────────────────────

    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadRequestTime(): Long = loadRequestTime

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadSuccessTime(): Long = loadSuccessTime

    // ─── Banner View ─────────────────────────────────────────────────────────

    private var loadedBannerAdView: View? = null

    /**
     * Returns null until the first banner reports loaded, so a pending or failed load exposes no
     * view.
     */
    override fun getBannerView(): Any? = loadedBannerAdView

    override fun getExtraInfo(): Map<String, String> = emptyMap()

    // ─── Destroy ─────────────────────────────────────────────────────────────

    override fun destroyBanner() {
        // Clears both view references and the listener; the listener is never restored, so later
        // loadAdViewAd calls return false.
        bannerAdView?.destroy()
        bannerAdView = null
        loadedBannerAdView = null
        bannerAdListener = null
    }

    /**
     * The listener is dropped for good, so later loadInterstitialAd calls return false.
     */
    override fun destroyInterstitial() {
        interstitialAd?.destroy()
        interstitialAd = null
        interstitialAdListener = null
    }

    override fun destroyRewarded() {
        rewardedAd?.destroy()
        rewardedAd = null
        rewardedAdListener = null
    }

    // ─── Banner Ad ───────────────────────────────────────────────────────────

    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        // Any failed guard returns false without calling any listener.
        if (bannerAdListener == null) return false
        if (!HyBid.isInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.getInstance().activity ?: return false
        Logger.d(TAG, "mediation log: max: customAdapter: external: banner: $networkTag: loading banner ad for placement: ${placementInfo.placementId}")

        // Refreshed on every load so a consent change made after initialization reaches the next
        // request.
        updateUserPrivacySettings(getContext(activity))
        setLoadRequestTime()

        // Tablets get the 728x90 leaderboard, everything else the 320x50 banner.
        val adSize = if (AndroidDeviceUtil.isTablet()) AdSize.SIZE_728x90 else AdSize.SIZE_320x50
        bannerAdView = HyBidAdView(activity, adSize)
        // True means only that the request was issued; the outcome arrives later through
        // HyBidBannerAdListener.
        bannerAdView!!.load(placementInfo.placementId, HyBidBannerAdListener(placementInfo.placementId))
        return true
    }

    /**
     * Inner class so each callback reads the outer listener field as it is at callback time, not
     * as it was at load time.
     */
    private inner class HyBidBannerAdListener(private val placementId: String) : HyBidAdView.Listener {
        override fun onAdLoaded() {
            try {
                // Checked again because destroyBanner may run between load and this callback; then
                // the result is dropped silently.
                if (bannerAdListener == null) return
                Logger.d(TAG, "mediation log: max: customAdapter: external: banner: $networkTag: banner onAdLoaded via HyBid")
                setLoadSuccessTime()
                bannerAdListener?.onAdViewAdLoaded(placementId, requestId, getLoadRequestTime())
                // Published after the listener call, so getBannerView called from inside
                // onAdViewAdLoaded still returns the previous value.
                loadedBannerAdView = bannerAdView
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdLoadFailed(error: Throwable) {
            try {
                if (bannerAdListener == null) return
                Logger.d(TAG, "mediation log: max: customAdapter: external: banner: $networkTag: banner onAdLoadFailed: ${error.message}")
                // The failure text is normalized by toMaxError into "CODE (message)" form for
                // banners only.
                bannerAdListener?.onAdViewAdLoadFailed(placementId, requestId, getLoadRequestTime(), toMaxError(error))
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Impression and click skip the try block; the ?. call simply does nothing after
         * destroyBanner.
         */
        override fun onAdImpression() { bannerAdListener?.onAdViewAdDisplayed() }
        override fun onAdClick() { bannerAdListener?.onAdViewAdClicked() }
    }

    // ─── Interstitial Ad ─────────────────────────────────────────────────────

    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false
        if (!HyBid.isInitialized()) return false
        val activity = AdmonMediationSettings.getInstance().activity ?: return false
        if (placementInfo.placementId.isEmpty()) return false

        Logger.d(TAG, "mediation log: max: customAdapter: external: interstitial: $networkTag: loading interstitial ad for placement: ${placementInfo.placementId}")

        updateUserPrivacySettings(getContext(activity))
        setLoadRequestTime()

        // The previous interstitial is destroyed before replacement, so at most one HyBid
        // interstitial is held.
        interstitialAd?.destroy()
        interstitialAd = HyBidInterstitialAd(activity, placementInfo.placementId, HyBidInterstitialAdListener(placementInfo.placementId))
        interstitialAd!!.load()
        return true
    }

    /**
     * The placementId argument is not read; the ad from the last load is shown. Nothing is
     * reported when the listener is null.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) return
        if (!HyBid.isInitialized()) {
            // -5603 is reported both here and when no ready ad exists; -5001 only when there is no
            // activity.
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }
        val activity = AdmonMediationSettings.getInstance().activity
        if (activity == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }
        // Also false when no interstitial was ever loaded, which leads to the -5603 failure.
        if (interstitialAd?.isReady() == true) {
            interstitialAd?.show()
        } else {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
        }
    }

    private inner class HyBidInterstitialAdListener(private val placementId: String) : HyBidInterstitialAd.Listener {
        override fun onInterstitialLoaded() {
            try {
                if (interstitialAdListener == null) return
                Logger.d(TAG, "mediation log: max: customAdapter: external: interstitial: $networkTag: interstitial onInterstitialLoaded via HyBid")
                setLoadSuccessTime()
                interstitialAdListener?.onInterstitialAdLoaded(placementId, requestId, getLoadRequestTime())
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onInterstitialLoadFailed(error: Throwable) {
            try {
                if (interstitialAdListener == null) return
                Logger.d(TAG, "mediation log: max: customAdapter: external: interstitial: $networkTag: interstitial onInterstitialLoadFailed: ${error.message}")
                // Unlike banners, the raw message is passed on, or "Unknown error" when HyBid
                // gives none.
                interstitialAdListener?.onInterstitialAdLoadFailed(placementId, requestId, getLoadRequestTime(), error.message ?: "Unknown error")
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Displayed is reported with a null argument.
         */
        override fun onInterstitialImpression() { interstitialAdListener?.onInterstitialAdDisplayed(null) }
        override fun onInterstitialClick() { interstitialAdListener?.onInterstitialAdClicked() }
        override fun onInterstitialDismissed() { interstitialAdListener?.onInterstitialAdHidden() }
    }

    // ─── Rewarded Ad ─────────────────────────────────────────────────────────

    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false
        if (!HyBid.isInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false
        val activity = AdmonMediationSettings.getInstance().activity ?: return false
        Logger.d(TAG, "mediation log: max: customAdapter: external: rewarded: $networkTag: loading rewarded ad for placement: ${placementInfo.placementId}")

        updateUserPrivacySettings(getContext(activity))
        setLoadRequestTime()

        // Same replace-and-destroy step as for interstitials, so only one rewarded ad is held.
        rewardedAd?.destroy()
        rewardedAd = HyBidRewardedAd(activity, placementInfo.placementId, HyBidRewardedAdListener(placementInfo.placementId))
        rewardedAd!!.load()
        return true
    }

    /**
     * Mirrors showInterstitialAd, with the same codes and the same unused placementId.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) return
        if (!HyBid.isInitialized()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }
        val activity = AdmonMediationSettings.getInstance().activity
        if (activity == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }
        if (rewardedAd?.isReady() == true) {
            rewardedAd?.show()
        } else {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
        }
    }

    private inner class HyBidRewardedAdListener(private val placementId: String) : HyBidRewardedAd.Listener {
        override fun onRewardedLoaded() {
            try {
                if (rewardedAdListener == null) return
                Logger.d(TAG, "mediation log: max: customAdapter: external: rewarded: $networkTag: rewarded onRewardedLoaded via HyBid")
                setLoadSuccessTime()
                rewardedAdListener?.onRewardedAdLoaded(placementId, requestId, getLoadRequestTime())
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onRewardedLoadFailed(error: Throwable) {
            try {
                if (rewardedAdListener == null) return
                Logger.d(TAG, "mediation log: max: customAdapter: external: rewarded: $networkTag: rewarded onRewardedLoadFailed: ${error.message}")
                rewardedAdListener?.onRewardedAdLoadFailed(placementId, requestId, getLoadRequestTime(), error.message ?: "Unknown error")
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onRewardedOpened() { rewardedAdListener?.onRewardedAdDisplayed(null) }
        override fun onRewardedClick() { rewardedAdListener?.onRewardedAdClicked() }
        /**
         * Only records the reward; it is delivered when the ad closes.
         */
        override fun onReward() { hasGrantedReward = true }
        override fun onRewardedClosed() {
            // onUserRewarded always comes before onRewardedAdHidden, and the flag is reset so the
            // next rewarded ad starts ungranted. Example: close without onReward gives only
            // onRewardedAdHidden.
            if (hasGrantedReward) rewardedAdListener?.onUserRewarded()
            hasGrantedReward = false
            rewardedAdListener?.onRewardedAdHidden()
        }
    }

    companion object {
        private const val TAG = "customAdapter: "
        private const val ADAPTER_VERSION = "1.0.0.0"

        /**
         * Returns silently with no activity, when HyBid is already initialized, or with no app id
         * config; an empty app id is also tracked as a no_app_id event. Init success or failure is
         * only logged and tracked here.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.getInstance().activity ?: return
                if (HyBid.isInitialized()) return

                val appIdConfig = CustomAdapterController.getInstance().customAdapterAppIdConfig ?: return
                val verveAppId = appIdConfig.verveAppId
                if (verveAppId.isNullOrEmpty()) {
                    TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter",
                        "verve", "no_app_id", "", "", "")
                    return
                }

                val context = getContext(activity)
                updateUserPrivacySettings(context)
                // as? yields null if the application context is not an Application.
                HyBid.initialize(verveAppId, context.applicationContext as? Application) { success ->
                    if (success) {
                        Logger.d(TAG, "mediation log: max: customAdapter: external: verve: HyBid init success")
                        ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "verve", "success", "", "")
                    } else {
                        Logger.d(TAG, "mediation log: max: customAdapter: external: verve: HyBid init fail")
                        ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "verve", "fail", "", "")
                    }
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * Returns the application context, used for privacy updates and init; ad objects are built
         * with the activity itself.
         */
        private fun getContext(activity: Activity): Context = activity.applicationContext

        /**
         * With consent withheld, the GDPR string becomes "0" and an empty US privacy string is
         * filled. With consent given, only an empty or "0" GDPR string is replaced by "1"; any
         * other existing string is kept, and the US privacy string is never cleared. Example:
         * consent true with existing "0" gives "1".
         */
        private fun updateUserPrivacySettings(context: Context) {
            val userDataManager = HyBid.getUserDataManager()
            val userConsentStatus = CustomAdapterController.getInstance().getUserConsentStatus()

            if (userDataManager != null) {
                val existingGdpr = userDataManager.iabgdprConsentString
                when {
                    !userConsentStatus -> {
                        userDataManager.iabgdprConsentString = "0"
                    }
                    TextUtils.isEmpty(existingGdpr) || existingGdpr == "0" -> {
                        userDataManager.iabgdprConsentString = "1"
                    }
                }
            }

            if (userDataManager != null && TextUtils.isEmpty(userDataManager.iabusPrivacyString) && !userConsentStatus) {
                userDataManager.iabusPrivacyString = "1NYN"
            }
        }
    }

    /**
     * Lowercases the message and takes the first matching branch, so order decides ties. Example:
     * "Network timeout" matches the network branch before timeout and returns "NO_CONNECTION
     * (Network timeout)"; a null message returns "INTERNAL_ERROR ()".
     */
    private fun toMaxError(throwable: Throwable): String {
        val msg = throwable.message ?: ""
        val code = when {
            msg.lowercase().contains("no fill") || msg.lowercase().contains("no ad") -> "NO_FILL"
            msg.lowercase().contains("network") || msg.lowercase().contains("connection") -> "NO_CONNECTION"
            msg.lowercase().contains("timeout") -> "TIMEOUT"
            msg.lowercase().contains("not initialized") -> "NOT_INITIALIZED"
            msg.lowercase().contains("invalid") -> "BAD_REQUEST"
            else -> "INTERNAL_ERROR"
        }
        return "$code ($msg)"
    }
}
