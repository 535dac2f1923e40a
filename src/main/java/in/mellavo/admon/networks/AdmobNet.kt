/*
 * Adapts the Google Mobile Ads interstitial and rewarded formats to NetworkInterface, turning
 * load, show and teardown requests into SDK calls and reporting results through a
 * NetworkCallbackInterface. A load call records the request id, then on the activity's UI thread
 * drops the previous ad, records the floor and starts an SDK load. The SDK's load callback stores
 * the new ad and attaches display and paid-event listeners built by getDisplayCallbacks and
 * getRevenueCallbacks. Those listeners read the shared fields instanceRequestId, shouldGrantReward
 * and the held ads. A show call returns true only once the SDK reports initialized and a load has
 * stored an ad. Ad type 1 selects the interstitial state, 3 the rewarded state, and banners are
 * refused.
 */
package `in`.mellavo.admon.networks

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.adSources.admob.MediationInitCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * One instance holds at most one interstitial and one rewarded ad at a time; a new load of a type
 * replaces the held ad of that type.
 */
class AdmobNet : NetworkInterface {
    
    companion object {
        /**
         * Reads the same initialization flag that every load and show call checks before doing
         * anything.
         */
        fun isInitialized(): Boolean {
            return AdmobAds.getAdmobFunctionality().isAdmobInitialized
        }
    }
    
    /**
     * Kept only so destroy and the getters can drop them; each is rebuilt on every call of its
     * getter.
     */
    private var interstitialLoadCallbacks: InterstitialAdLoadCallback? = null
    private var rewardedLoadCallbacks: RewardedAdLoadCallback? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var revenueCallbacks: OnPaidEventListener? = null
    
    /**
     * Set within this class only by the SDK load callbacks and cleared by the destroy helpers; a
     * non-null value is what isAdLoaded, isAdActive and the show calls treat as ready.
     */
    var interstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedAd? = null
    /**
     * Reset to false just before each rewarded show and set true from the SDK's reward listener;
     * read on dismissal to decide whether onUserRewarded fires.
     */
    var shouldGrantReward: Boolean = false
    /**
     * Hold the request floor of the latest load per type, not a paid value; onAdLoaded and
     * getRevenue report these. For example, loading with floor 2.5 makes getRevenue(1) return 2.5
     * until destroy(1) sets it back to 0.0.
     */
    var itLoadedRevenue: Double = 0.0
    var rvLoadedRevenue: Double = 0.0
    /**
     * One id shared by both ad types: the latest load call of either type sets it, and every load,
     * display and revenue callback reports whatever value it holds when the callback runs, with -1
     * after destroy clears it.
     */
    var instanceRequestId: Int = -1
    
    override fun initialize(
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        // Returns true both when the SDK is already up, after firing onSdkInitialized
        // synchronously, and when setup has only been started, in which case AdmobInitCallback
        // fires it later; false means setup threw.
        try {
            if (AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                Logger.d("PostBid:", "PbAdmob: initialize: already initialized")
                networkCallbacks.onSdkInitialized("am")
                return true
            }
            val hasConsent = AdmonMediation.instance.admonConfig.hasConsent()
            AdmobFunctionality.setConsentStatus(hasConsent)
            Logger.d("PostBid:", "PbAdmob: initialize: initializing now")
            // Declared locally so onInitialized can capture the networkCallbacks passed to this
            // call.
            class AdmobInitCallback : MediationInitCallback {
                override fun onInitialized() {
                    Logger.d("PostBid:", "PbAdmob: initialize: initialization callback received")
                    networkCallbacks.onSdkInitialized("am")
                }
            }
            AdmobAds.getAdmobFunctionality().initializeGoogleSdk(AdmobInitCallback())
            return true
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
        return false
    }

    override fun loadInterstitialAd(
        networkPlacementId: String,
        requestFloor: Double,
        requestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            Logger.d("PostBid:", "PbAdmob: interstitial: load: starting with placementId: $networkPlacementId, floor: $requestFloor, requestId: $requestId")
            
            // Refuses the load outright when the SDK is not up, leaving the held ad, floor and
            // request id untouched.
            if (!AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                Logger.d("PostBid:", "PbAdmob: interstitial: load: SDK not initialized, returning")
                return false
            }
            
            try {
                // With no activity the load is refused before the request id is changed.
                val activity: Activity = AdmonMediationSettings.instance.activity ?: return false
                instanceRequestId = requestId
                // The request is built and sent on the UI thread; runOnUiThread runs the block at
                // once when already on that thread and otherwise queues it, so returning true can
                // mean the load was only scheduled.
                activity.runOnUiThread {
                    // The floor is scaled by 1000 and passed as text, e.g. floor 2.5 becomes
                    // "2500.0".
                    val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(
                        (1000 * requestFloor).toString(), networkPlacementId
                    ).build()
                    // Drops the previous interstitial and its listeners before the new request, so
                    // isAdLoaded(1) reads false until the new load succeeds.
                    destroyInterstitialAd()
                    // Set after the old ad is dropped; the load callback later reports this floor
                    // as the ad's revenue.
                    itLoadedRevenue = requestFloor
                    Logger.d("PostBid:", "PbAdmob: interstitial: load: sending load request to $networkPlacementId")
                    
                    InterstitialAd.load(
                        activity, networkPlacementId, adRequest,
                        getInterstitialLoadCallbacks(networkPlacementId, networkCallbacks)
                    )
                }
                return true
            } catch (e: Exception) {
                // Only exceptions thrown while scheduling reach here; failures inside the
                // UI-thread block are not caught by this try.
                destroyInterstitialAd()
                Logger.e("PostBid:", "Exception occurred", e)
                return false
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
    }

    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        try {
            Logger.d("PostBid:", "PbAdmob: interstitial: show: starting with placementId: $networkPlacementId")
            
            if (!AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                return false
            }
            // A held ad is required, and within this class only the SDK load callback sets it.
            if (interstitialAd == null) {
                return false
            }
            val activity: Activity = AdmonMediationSettings.instance.activity ?: return false
            // The show is queued on the UI thread, so true only means it was handed off; the
            // outcome arrives through the listener from getDisplayCallbacks.
            activity.runOnUiThread {
                interstitialAd?.show(activity)
            }
            return true
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
        return false
    }

    override fun loadRewardedAd(
        networkPlacementId: String,
        requestFloor: Double,
        requestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            Logger.d("PostBid:", "PbAdmob: rewarded: load: starting with placementId: $networkPlacementId, floor: $requestFloor, requestId: $requestId")
            
            if (!AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                return false
            }
            
            try {
                val activity: Activity = AdmonMediationSettings.instance.activity ?: return false
                instanceRequestId = requestId
                activity.runOnUiThread {
                    val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(
                        (1000 * requestFloor).toString(), networkPlacementId
                    ).build()
                    // Same order as the interstitial path: old rewarded ad dropped, floor
                    // recorded, then the request sent.
                    destroyRewardedAd()
                    rvLoadedRevenue = requestFloor
                    Logger.d("PostBid:", "PbAdmob: rewarded: load: sending load request")
                    
                    RewardedAd.load(
                        activity, networkPlacementId, adRequest,
                        getRewardedLoadCallbacks(networkPlacementId, networkCallbacks)
                    )
                }
                return true
            } catch (e: Exception) {
                destroyRewardedAd()
                Logger.e("PostBid:", "Exception occurred", e)
                return false
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
        return false
    }

    override fun showRewardedAd(networkPlacementId: String): Boolean {
        try {
            Logger.d("PostBid:", "PbAdmob: rewarded: show: starting with placementId: $networkPlacementId")
            
            if (!AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                return false
            }
            if (rewardedAd == null) {
                Logger.d("PostBid:", "PbAdmob: rewarded: show: rewardedAd is null, returning")
                return false
            }
            val activity: Activity = AdmonMediationSettings.instance.activity ?: return false
            // Cleared before showing so a reward earned during an earlier rewarded show cannot
            // carry over to this one's dismissal.
            shouldGrantReward = false
            activity.runOnUiThread {
                // The lambda is the SDK's reward listener; it only sets the flag, and the grant is
                // reported later from onAdDismissedFullScreenContent.
                rewardedAd?.show(activity) {
                    shouldGrantReward = true
                }
            }
            return true
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
        return false
    }

    override fun destroy(adType: Int) {
        try {
            Logger.d("PostBid:", "PbAdmob: destroy: called for adType: $adType")

            // Ad type 1 tears down the interstitial and 3 the rewarded; any other value skips both
            // branches but still reaches the shared cleanup below.
            when (adType) {
                1 -> {
                    Logger.d("PostBid:", "PbAdmob: destroy: destroying interstitial ad")
                    destroyInterstitialAd()
                    interstitialLoadCallbacks = null
                    itLoadedRevenue = 0.0
                }
                3 -> {
                    Logger.d("PostBid:", "PbAdmob: destroy: destroying rewarded ad")
                    destroyRewardedAd()
                    rewardedLoadCallbacks = null
                    rvLoadedRevenue = 0.0
                }
            }

            // Cleared for every ad type, including unknown ones, unless the other ad type still
            // holds an ad, so request id -1 means no request is active.
            if (!(adType == 1 && rewardedAd != null) && !(adType == 3 && interstitialAd != null)) {
                // Example: destroy(1) while a rewarded ad is held skips this block, so that ad's
                // listeners keep reporting the current request id.
                displayCallbacks = null
                instanceRequestId = -1
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }

    override fun loadBannerAd(networkPlacementId: String): Boolean {
        // Banners are not supported for this network
        return false
    }
    
    override fun showBannerAd(networkPlacementId: String): Boolean {
        // Banners are not supported for this network
        return false
    }
    
    override fun sendLossNotif(
        adType: Int,
        winnerNetwork: String,
        revenue: Double
    ) {
        // Only logs; nothing is sent to the SDK for a lost auction.
        Logger.d("PostBid:", "PbAdmob: sendLossNotif: adType: $adType, winnerNetwork: $winnerNetwork, revenue: $revenue (Loss notification not available for Admob)")
    }
    
    /**
     * Gives the same answer as isAdActive, wrapped in a try that returns false on error.
     */
    override fun isAdLoaded(adType: Int): Boolean {
        try {
            return when (adType) {
                1 -> {
                    interstitialAd != null
                }
                3 -> {
                    rewardedAd != null
                }
                else -> {
                    Logger.d("PostBid:", "PbAdmob: isAdLoaded: unknown adType: $adType")
                    false
                }
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
    }
    
    override fun isAdActive(adType: Int): Boolean {
        return when (adType) {
            1 -> interstitialAd != null
            3 -> rewardedAd != null
            else -> {
                Logger.d("PostBid:", "PbAdmob: isAdActive: unknown adType: $adType")
                false
            }
        }
    }
    
    override fun getRevenue(adType: Int): Double {
        return when (adType) {
            1 -> {
                Logger.d("PostBid:", "PbAdmob: getRevenue: interstitial: $itLoadedRevenue")
                itLoadedRevenue
            }
            3 -> {
                Logger.d("PostBid:", "PbAdmob: getRevenue: rewarded: $rvLoadedRevenue")
                rvLoadedRevenue
            }
            else -> {
                Logger.d("PostBid:", "PbAdmob: getRevenue: unknown adType: $adType")
                0.0
            }
        }
    }
    
    /**
     * Returns -1 when no load has run or after destroy has cleared it.
     */
    override fun getRequestId(): Int {
        return instanceRequestId
    }

    /**
     * Listeners are detached before the reference is dropped, so later events from the old ad have
     * no listener to reach. The clearing runs on the UI thread; with no activity nothing is
     * cleared and the ad stays held.
     */
    fun destroyInterstitialAd() {
        Logger.d("PostBid:", "admob: interstitial: destroyInterstitialAd")
        try {
            val activity = AdmonMediationSettings.instance.activity
            if (activity != null) {
                activity.runOnUiThread {
                    interstitialAd?.let { ad ->
                        ad.fullScreenContentCallback = null
                        ad.onPaidEventListener = null
                    }
                    interstitialAd = null
                }
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            // Fallback cleanup on any error
            try {
                // Runs on the calling thread because handing the work to the UI thread failed.
                interstitialAd?.let { ad ->
                    ad.fullScreenContentCallback = null
                    ad.onPaidEventListener = null
                }
                interstitialAd = null
            } catch (ex: Exception) {
                Logger.d("PostBid:", "admob: interstitial: Critical cleanup error: ${ex.message}")
            }
        }
    }

    /**
     * Mirrors destroyInterstitialAd for the rewarded ad.
     */
    fun destroyRewardedAd() {
        Logger.d("PostBid:", "admob: rewarded: destroyRewardedAd")
        try {
            val activity = AdmonMediationSettings.instance.activity
            if (activity != null) {
                activity.runOnUiThread {
                    rewardedAd?.let { ad ->
                        ad.fullScreenContentCallback = null
                        ad.onPaidEventListener = null
                    }
                    rewardedAd = null
                }
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            // Fallback cleanup on any error
            try {
                rewardedAd?.let { ad ->
                    ad.fullScreenContentCallback = null
                    ad.onPaidEventListener = null
                }
                rewardedAd = null
            } catch (ex: Exception) {
                Logger.d("PostBid:", "admob: rewarded: Critical cleanup error: ${ex.message}")
            }
        }
    }

    /**
     * The callback captures this call's placement id and callbacks, while the request id and floor
     * are read from the fields when the SDK calls back.
     */
    private fun getInterstitialLoadCallbacks(networkPlacementId: String, networkCallbacks: NetworkCallbackInterface): InterstitialAdLoadCallback {
        Logger.d("PostBid:", "PbAdmob: interstitial: getInterstitialLoadCallbacks: creating callbacks for placement: $networkPlacementId")
        // Built afresh for every load, so the placement and callbacks of the current load are
        // the ones reported.
        interstitialLoadCallbacks = null
        if (interstitialLoadCallbacks == null) {
            interstitialLoadCallbacks = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Logger.d("PostBid:", "PbAdmob: interstitial: onAdLoaded: ad loaded successfully for placement: $networkPlacementId")
                    // The ad is stored and both listeners attached before onAdLoaded is reported,
                    // so a show triggered from that report finds the ad ready with its listeners
                    // set.
                    interstitialAd = ad
                    Logger.d("PostBid:", "PbAdmob: interstitial: onAdLoaded: ad instance assigned")
                    interstitialAd?.fullScreenContentCallback = getDisplayCallbacks(networkPlacementId, networkCallbacks, 1)
                    interstitialAd?.onPaidEventListener = getRevenueCallbacks(networkPlacementId, networkCallbacks, 1)
                    Logger.d("PostBid:", "PbAdmob: interstitial: onAdLoaded: display callbacks attached")
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                    // Reports the stored floor, not a price from the SDK, as the loaded revenue.
                    networkCallbacks.onAdLoaded(networkPlacementId, itLoadedRevenue, "am",
                        adInfo.creativeId, adInfo.networkName)
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Logger.d("PostBid:", "PbAdmob: interstitial: onAdFailedToLoad: placement: $networkPlacementId, errorCode: ${loadAdError.code}, errorMessage: ${loadAdError.message}")
                    // The held interstitial is cleared before the failure is reported, and the
                    // report carries the request id read from the shared field.
                    destroyInterstitialAd()
                    networkCallbacks.onAdLoadFailed(
                        networkPlacementId, "am", loadAdError.message, instanceRequestId)
                }
            }.also { interstitialLoadCallbacks = it }
        }
        return interstitialLoadCallbacks!!
    }
    
    private fun getRewardedLoadCallbacks(networkPlacementId: String, networkCallbacks: NetworkCallbackInterface): RewardedAdLoadCallback {
        // Built afresh for every load, so the placement and callbacks of the current load are
        // the ones reported.
        rewardedLoadCallbacks = null
        if (rewardedLoadCallbacks == null) {
            rewardedLoadCallbacks = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Logger.d("PostBid:", "PbAdmob: rewarded: onAdLoaded: ad loaded successfully for placement: $networkPlacementId")
                    // Same order as the interstitial callback: store the ad, attach listeners
                    // built with ad type 3, then report rvLoadedRevenue.
                    rewardedAd = ad
                    rewardedAd?.fullScreenContentCallback = getDisplayCallbacks(networkPlacementId, networkCallbacks, 3)
                    rewardedAd?.onPaidEventListener = getRevenueCallbacks(networkPlacementId, networkCallbacks, 3)
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                    Logger.d("PostBid:", "PbAdmob: rewarded: onAdLoaded: adInfo retrieved - creativeId: ${adInfo.creativeId}")
                    networkCallbacks.onAdLoaded(networkPlacementId, rvLoadedRevenue, "am",
                        adInfo.creativeId, adInfo.networkName)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Logger.d("PostBid:", "PbAdmob: rewarded: onAdFailedToLoad: placement: $networkPlacementId, errorCode: ${loadAdError.code}, errorMessage: ${loadAdError.message}")
                    destroyRewardedAd()
                    networkCallbacks.onAdLoadFailed(
                        networkPlacementId, "am", loadAdError.message, instanceRequestId)
                }
            }.also { rewardedLoadCallbacks = it }
        }
        return rewardedLoadCallbacks!!
    }

    fun getRevenueCallbacks(networkPlacementId: String, networkCallbacks: NetworkCallbackInterface,
                            adType: Int): OnPaidEventListener {
        // Built afresh on every call, so each ad reports the placement, callbacks and ad type
        // it was loaded with.
        revenueCallbacks = null
        if (revenueCallbacks == null) {
            // Worked example: valueMicros 1,500,000 is reported as 1.5. Each paid event goes
            // through onAdDisplayed with the request id current when the event arrives.
            revenueCallbacks = OnPaidEventListener { adValue ->
                Logger.d("PostBid:", "adRevenueReceived for adType: $adType")
                Logger.d("PostBid:", "adRevenueReceived value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.getPrecisionType()}")
                // Revenue is reported in micros
                networkCallbacks.onAdDisplayed(networkPlacementId, adValue.valueMicros.toDouble() / 1000000, "am", instanceRequestId)
            }
        }
        return revenueCallbacks!!
    }
    
    fun getDisplayCallbacks(networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface, adType: Int): FullScreenContentCallback {
        // Any ad type other than 1 is labelled and handled as rewarded by these listeners.
        val adTypeStr = if (adType == 1) "interstitial" else "rewarded"
        Logger.d("PostBid:", "PbAdmob: $adTypeStr: getDisplayCallbacks: creating display callbacks for placement: $networkPlacementId")
        // Built afresh on every call; the ad type captured here decides which ad is destroyed
        // and whether rewards are checked.
        displayCallbacks = null
        if (displayCallbacks == null) {
            displayCallbacks = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Dismissal work is handed to ExecutorUtil.launchDefault rather than run
                    // directly inside the SDK callback.
                    ExecutorUtil.launchDefault({
                        val adTypeStr = if (adType == 1) "interstitial" else "rewarded"
                        Logger.d("PostBid:", "PbAdmob: $adTypeStr: onAdDismissedFullScreenContent: ad dismissed for placement: $networkPlacementId")
                        // The reward is reported before the ad is torn down and before onAdHidden,
                        // and only when the reward listener set the flag during this show; an
                        // interstitial never reports a reward.
                        if (adType == 3) {
                            if (shouldGrantReward) {
                                networkCallbacks.onUserRewarded(networkPlacementId, instanceRequestId)
                            }
                        }
                        // Any type other than 1 tears down the rewarded ad.
                        if (adType == 1) {
                            destroyInterstitialAd()
                        } else {
                            destroyRewardedAd()
                        }
                        networkCallbacks.onAdHidden(networkPlacementId, instanceRequestId)
                    })
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    val adTypeStr = if (adType == 1) "interstitial" else "rewarded"
                    Logger.d("PostBid:", "PbAdmob: $adTypeStr: onAdFailedToShowFullScreenContent: placement: $networkPlacementId, errorCode: ${adError.code}, errorMessage: ${adError.message}")
                    // The failed ad is dropped before onAdDisplayFailed, so showing again needs a
                    // fresh load.
                    if (adType == 1) {
                        destroyInterstitialAd()
                    } else {
                        destroyRewardedAd()
                    }
                    networkCallbacks.onAdDisplayFailed(networkPlacementId, instanceRequestId,
                        adError.message)
                }

                // Shown and impression events are only logged; revenue is reported from the
                // paid-event listener instead.
                override fun onAdShowedFullScreenContent() {
                    val adTypeStr = if (adType == 1) "interstitial" else "rewarded"
                    Logger.d("PostBid:", "PbAdmob: $adTypeStr: onAdShowedFullScreenContent: ad shown successfully for placement: $networkPlacementId")
                }

                // Clicks are forwarded with the current shared request id.
                override fun onAdClicked() {
                    val adTypeStr = if (adType == 1) "interstitial" else "rewarded"
                    Logger.d("PostBid:", "PbAdmob: $adTypeStr: onAdClicked: ad clicked for placement: $networkPlacementId")
                    networkCallbacks.onAdClicked(networkPlacementId, instanceRequestId)
                }

                override fun onAdImpression() {
                    val adTypeStr = if (adType == 1) "interstitial" else "rewarded"
                    Logger.d("PostBid:", "PbAdmob: $adTypeStr: onAdImpression: ad impression recorded for placement: $networkPlacementId")
                }
            }.also { displayCallbacks = it }
        }
        return displayCallbacks!!
    }
}
