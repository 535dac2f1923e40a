/*
 * Wraps one MAX rewarded ad for a single ad unit name, and is reused by the controller under that
 * name. Loading first tears down any previous ad. Then, on the UI thread, it gets the SDK
 * instance, attaches this model's event and revenue listeners, applies an optional floor, and
 * starts either an APS bid request or a direct load. Showing and destroying also hop to the UI
 * thread. Load and show outcomes arrive later through the listeners, not through the returned
 * booleans.
 */
package `in`.mellavo.admon.adSources.max.rewarded

import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSRewardedVideos
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MaxRewardedModel(
    private val rewardedController: MaxRewardedController,
    private val maxAds: MaxAds,
    private val adUnitName: String
) {
    /**
     * Null until the posted load block runs, and null again after destroy; it is written on the UI
     * thread except in the fallback cleanup.
     */
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Both listeners are built once per model and reattached to each new ad on reload, since
     * destroy detaches them from the old one.
     */
    private var rewardedCallback: MaxRewardedAdListener =
        MaxFunctionality.getRewardedAdListener(rewardedController)
    private var revenueListener: MaxAdRevenueListener =
        MaxFunctionality.getRevenueListener(maxAds)

    /**
     * False both before the posted load block has run and while the SDK is still fetching.
     */
    val isRewardedAdLoaded: Boolean
        get() = rewardedAd != null && rewardedAd!!.isReady

    /**
     * Returns true as soon as the work is posted, not when the ad has loaded; returns false only
     * if posting throws, such as when no activity is set.
     */
    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        try {
            // Clean up any previously loaded rewarded ad
            destroyRewardedAd()
            AdmonMediationSettings.instance.activity!!.runOnUiThread {
                try {
                    rewardedAd = MaxRewardedAd.getInstance(
                        /*ad unit id*/adUnit.adUnitId, AdmonMediationSettings.instance.activity
                    )
                    if (rewardedAd != null) {
                        rewardedAd!!.setListener(rewardedCallback)
                    }

                    // Pass the floor value when it differs from the default
                    val floorValue = adUnit.cpmFloor
                    // The floor is compared as a literal string: "0.0" is skipped, while "1.5" or
                    // even "0" is passed through as an extra parameter.
                    if (floorValue != "0.0") {
                        Logger.d("MultiMediation:", "max: loadRewardedAd: assigningFloorValue: $floorValue")
                        if (rewardedAd != null) {
                            rewardedAd!!.setExtraParameter(
                                "jC7Fp",
                                floorValue
                            )
                        }
                    }

                    if (rewardedAd != null) {
                        rewardedAd!!.setRevenueListener(revenueListener)
                    }

                    // With APS enabled the direct loadAd call here is skipped, and the load is
                    // left to getAmazonRewardedVideoBids.
                    if (MaxMediationAPS.getInstance().isAmazonRVAdsEnabled && rewardedAd != null) {
                        Logger.d("MultiMediation:", "max: rewarded: APS enabled, loading APS bids: $adUnitName")
                        MaxMediationAPSRewardedVideos.getInstance()
                            .getAmazonRewardedVideoBids(rewardedAd!!)
                    } else if (rewardedAd != null) {
                        rewardedAd!!.loadAd()
                    }
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            }
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun showRewardedAd(): Boolean {
        Logger.d("MultiMediation:", "max: rewarded: gotShowCall to rewarded: $adUnitName")
        // Ensure that the ad is ready
        if (rewardedAd != null && rewardedAd != null && rewardedAd!!.isReady) {
            // Ad is ready, show ad
            try {
                // Without an activity nothing is posted and the show reports false.
                val activity = AdmonMediationSettings.instance.activity ?: return false
                activity.runOnUiThread {
                    try {
                        Logger.d("MultiMediation:", "max: rewarded: showing rewarded ad")
                        if (rewardedAd != null) {
                            rewardedAd!!.showAd(adUnitName, activity)
                        }
                    } catch (e: Exception) {
                        Logger.e("MultiMediation:", "Exception occurred", e)
                    }
                }
                // True means the show was posted; display success or failure arrives through the
                // listener.
                return true
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        } else {
            // Ad was not ready to be shown
            return false
        }
        return false
    }

    fun destroyRewardedAd() {
        Logger.d("MultiMediation:", "max: rewarded: destroyRewardedAd")
        try {
            // Listeners are detached before destroy so the old instance sends no further events to
            // the controller or revenue listener.
            AdmonMediationSettings.instance.activity!!.runOnUiThread {
                if (rewardedAd != null) {
                    rewardedAd!!.setListener(null)
                    rewardedAd!!.setRevenueListener(null)
                    rewardedAd!!.destroy()
                }
                rewardedAd = null
            }
        } catch (e: Exception) {
            // Reached when the activity is null or posting fails; the same teardown then runs
            // directly on the calling thread.
            Logger.d("MultiMediation:", "max: rewarded: Error during destroy, forcing cleanup: ${e.message}")
            // Force cleanup even if there was an error
            try {
                // However this fails, the reference ends up null, so isRewardedAdLoaded reports
                // false afterwards.
                if (rewardedAd != null) {
                    rewardedAd!!.setListener(null)
                    rewardedAd!!.setRevenueListener(null)
                    rewardedAd!!.destroy()
                }
                rewardedAd = null
            } catch (innerException: Exception) {
                Logger.d("MultiMediation:", "max: rewarded: Critical cleanup error: ${innerException.message}")
                // If all else fails, just nullify the reference
                rewardedAd = null
            }
        }
    }
}
