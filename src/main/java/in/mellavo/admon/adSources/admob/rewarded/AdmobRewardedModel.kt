/*
 * Wraps one RewardedAd for a single ad unit name: it loads it, shows it, and forwards load,
 * display, reward and revenue events to the controller. Load and show post their work to the UI
 * thread of the activity held by AdmonMediationSettings, so a true return only means the work was
 * posted, and the real outcome arrives through the callbacks. isLoaded becomes true in onAdLoaded
 * and is cleared by destroyRewardedAd, which runs before each new load and after a dismissal, a
 * failed show or a failed load. The three callback objects are built on first use and reused until
 * destroyRewardedAd clears them.
 */
package `in`.mellavo.admon.adSources.admob.rewarded

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class AdmobRewardedModel(
    private val rewardedController: AdmobRewardedController,
    private val adUnitName: String
) {
    /**
     * Read by showRewardedAd on the caller's thread and written inside UI-thread blocks and ad
     * callbacks, so writes must be visible across threads.
     */
    @Volatile
    private var rewardedAd: RewardedAd? = null
    /**
     * True only between onAdLoaded and the next destroyRewardedAd; both showRewardedAd and the
     * controller check it before showing.
     */
    private var isLoaded = false
    private var isCurrentlyBeingShown = false

    private var loadCallbacks: RewardedAdLoadCallback? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var revenueCallbacks: OnPaidEventListener? = null

    fun isRewardedAdLoaded(): Boolean {
        return isLoaded
    }

    fun loadRewardedAd(adUnit: AdUnit?): Boolean {
        try {
            // Without an activity nothing can be loaded, so this returns false and leaves the
            // current ad as it is.
            val activity = AdmonMediationSettings.getInstance().activity ?: return false

            if (adUnit == null) {
                Logger.d("MultiMediation:", "admob: rewarded: adUnitId is empty, returning. : $adUnitName")
                return false
            }
            
            activity.runOnUiThread {
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()
                // Runs before getLoadCallbacks is evaluated, and it clears loadCallbacks, so each
                // load gets a new callback object and the old ad is detached first.
                destroyRewardedAd()
                RewardedAd.load(activity, adUnit.adUnitId, adRequest, getLoadCallbacks())
            }
            return true
        } catch (e: Exception) {
            destroyRewardedAd()
            Logger.d("MultiMediation:", "admob: rewarded: error - ${e.message}")
            return false
        }
    }

    fun showRewardedAd(): Boolean {
        Logger.d("MultiMediation:", "admob: rewarded: gotShowCall to rewarded: $adUnitName")
        // Both checks are needed because destroyRewardedAd resets isLoaded at once, while the ad
        // reference may be cleared later on the UI thread.
        if (rewardedAd == null || !isLoaded) {
            return false
        }
        
        try {
            val activity = AdmonMediationSettings.getInstance().activity ?: return false

            activity.runOnUiThread {
                try {
                    System.gc()
                    Logger.d("MultiMediation:", "admob: rewarded: showing rewarded ad")
                    rewardedAd?.show(activity) { rewardItem ->
                        Logger.d("MultiMediation:", "admob: rewarded: user earned reward: ${rewardItem.amount} ${rewardItem.type}")
                        rewardedController.onUserEarnedReward(adUnitName, rewardItem.amount, rewardItem.type)
                    }
                    // Set as soon as show is called; onAdShowedFullScreenContent sets it again
                    // when the SDK confirms the ad is showing.
                    isCurrentlyBeingShown = true
                } catch (e: Exception) {
                    Logger.d("MultiMediation:", "admob: rewarded: gotShowCall to rewarded: exception: $e")
                    destroyRewardedAd()
                }
            }
            // Errors thrown inside the posted block are handled there by destroying the ad; they
            // do not change this return value.
            return true
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "admob: rewarded: gotShowCall to rewarded: exception $e")
            destroyRewardedAd()
            return false
        }
    }

    fun destroyRewardedAd() {
        Logger.d("MultiMediation:", "admob: rewarded: destroyRewardedAd")
        
        try {
            val activity = AdmonMediationSettings.getInstance().activity
            // With no activity, checkNotNull throws IllegalStateException, so the catch below
            // clears the ad on the current thread instead.
            checkNotNull(activity).runOnUiThread {
                rewardedAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                rewardedAd = null
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "admob: rewarded: Error during destroy, forcing cleanup", e)
            // Force cleanup even if other operations fail
            try {
                rewardedAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                rewardedAd = null
            } catch (ex: Exception) {
                Logger.e("MultiMediation:", "admob: rewarded: Critical cleanup error: ${ex.message}")
            }
        }
        
        // Clear callbacks
        loadCallbacks = null
        displayCallbacks = null
        revenueCallbacks = null
        
        // These flags reset on the calling thread right away, even when the ad reference is
        // cleared later by the posted block.
        isLoaded = false
        isCurrentlyBeingShown = false
        System.gc()
    }

    private fun getRevenueCallbacks(): OnPaidEventListener {
        if (revenueCallbacks == null) {
            revenueCallbacks = OnPaidEventListener { value ->
                Logger.d("MultiMediation:", "adRevenueReceived for rewarded")
                // Reads rewardedAd when the event fires, so the ad info comes from whichever ad is
                // current at that moment.
                val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                Logger.d("MultiMediation:", "adRevenueReceived value:${value.valueMicros} ${value.currencyCode} ${value.precisionType}")
                // Converts micros to whole currency units, e.g. 25000 micros becomes 0.025.
                rewardedController.onRevenuePaid(adUnitName, value.valueMicros.toDouble() / 1000000, adData)
            }
        }
        return revenueCallbacks!!
    }

    private fun getLoadCallbacks(): RewardedAdLoadCallback {
        if (loadCallbacks == null) {
            loadCallbacks = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Logger.d("MultiMediation:", "admob: rewarded: onAdLoaded")
                    rewardedAd = ad
                    isLoaded = true
                    isCurrentlyBeingShown = false
                    // The display and revenue callbacks are attached before the controller is told
                    // the ad loaded, so any later show already reports its events.
                    rewardedAd?.fullScreenContentCallback = getDisplayCallbacks()
                    val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                    rewardedAd?.onPaidEventListener = getRevenueCallbacks()
                    rewardedController.onAdLoaded(adUnitName, adData)
                    System.gc()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Logger.d("MultiMediation:", "admob: rewarded: onAdFailedToLoad: $adUnitName error: ${error.message}")
                    // destroyRewardedAd also clears loadCallbacks, including this object, so the
                    // next load builds a new one.
                    destroyRewardedAd() // Clean up any partial state
                    rewardedController.onAdFailedToLoad(adUnitName, error.message)
                }
            }
        }
        return loadCallbacks!!
    }

    private fun getDisplayCallbacks(): FullScreenContentCallback {
        if (displayCallbacks == null) {
            displayCallbacks = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Logger.d("MultiMediation:", "admob: rewarded: onAdDismissedFullScreenContent")
                    // Destroying before notifying means the model already reports not loaded when
                    // the controller learns the ad closed.
                    destroyRewardedAd()
                    rewardedController.onAdClosed(adUnitName)
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    Logger.d("MultiMediation:", "admob: rewarded: onAdFailedToShowFullScreenContent: ${error.message}")
                    destroyRewardedAd()
                    rewardedController.onAdDisplayFailed(adUnitName, error.message)
                }

                override fun onAdShowedFullScreenContent() {
                    Logger.d("MultiMediation:", "admob: rewarded: onAdShowedFullScreenContent")
                    isCurrentlyBeingShown = true
                    // Uses the current ad's response info to build the AdData passed with the open
                    // event.
                    val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                    rewardedController.onAdOpened(adUnitName, adData)
                }

                override fun onAdClicked() {
                    Logger.d("MultiMediation:", "admob: rewarded: onAdClicked")
                    rewardedController.onAdClicked(adUnitName)
                }

                override fun onAdImpression() {
                    Logger.d("MultiMediation:", "admob: rewarded: onAdImpression")
                    // Impression data comes from the same response info as the load and open
                    // events.
                    val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                    rewardedController.onAdImpression(adUnitName, adData)
                }
            }
        }
        return displayCallbacks!!
    }
}
