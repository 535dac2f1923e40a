/*
 * Wraps one MAX interstitial for one ad unit name: it builds the MaxInterstitialAd, attaches
 * listeners and an optional floor, loads or shows the ad, and releases it. Each touch of the SDK
 * object runs inside the settings activity's runOnUiThread, so the public methods return as soon
 * as the work is scheduled. loadInterstitialAd always calls destroyInterstitialAd first. Both post
 * to the same UI thread in call order, so the old ad is released before the new one is built. Ad
 * events go to the listener made for the owning controller, and revenue goes to MaxAds.
 */
package `in`.mellavo.admon.adSources.max.interstitial

import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.ads.MaxInterstitialAd

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSInterstitials
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MaxInterstitialModel(
    private val interstitialController: MaxInterstitialController,
    private val maxAds: MaxAds,
    private val adUnitName: String
) {

    /**
     * Null before the first load and after each release; written on the UI thread except in the
     * fallback cleanup of destroyInterstitialAd.
     */
    private var interstitialAd: MaxInterstitialAd? = null
    /**
     * Built once per model and set on each new ad, so every ad this model creates reports through
     * the same controller.
     */
    private val interstitialAdListener: MaxAdListener = MaxFunctionality.getInterstitialAdListener(interstitialController)
    private val revenueListener: MaxAdRevenueListener = MaxFunctionality.getRevenueListener(maxAds)

    fun isInterstitialLoaded(): Boolean {
        // A null ad counts as not ready.
        return interstitialAd?.isReady ?: false
    }

    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        return try {
            destroyInterstitialAd()
            // A null activity throws here, and the outer catch turns that into a false return.
            val activity = AdmonMediationSettings.getInstance().activity!!
            activity.runOnUiThread {
                try {
                    interstitialAd = MaxInterstitialAd(adUnit.adUnitId, AdmonMediationSettings.getInstance().activity!!)
                    interstitialAd?.setListener(interstitialAdListener)

                    // This is a text comparison, so only the exact string "0.0" skips the floor; a
                    // value such as "0" or "0.00" is still sent.
                    if (adUnit.cpmFloor != "0.0") {
                        Logger.d("MultiMediation:", "max: loadInterstitialAd: assigningFloorValue: ${adUnit.cpmFloor}")
                        interstitialAd?.setExtraParameter("jC7Fp", adUnit.cpmFloor)
                    }
                    interstitialAd?.setRevenueListener(revenueListener)

                    when {
                        // With interstitial APS enabled, loadAd is not called here; the new ad
                        // goes to getAmazonVideoInterstitialBids instead. The null check lets the
                        // !! below pass.
                        MaxMediationAPS.getInstance().isAmazonVIAdsEnabled && interstitialAd != null -> {
                            Logger.d("MultiMediation:", "max: interstitial: APS enabled, loading APS bids: $adUnitName")
                            MaxMediationAPSInterstitials.getInstance().getAmazonVideoInterstitialBids(interstitialAd!!)
                        }
                        else -> {
                            interstitialAd?.loadAd()
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            }
            // True means the work was posted; errors inside the UI block are only logged and do
            // not change this result.
            true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            false
        }
    }

    fun showInterstitialAd(): Boolean {
        Logger.d("MultiMediation:", "max: interstitial: gotShowCall to interstitial: $adUnitName")
        if (interstitialAd != null && interstitialAd?.isReady == true) {
            return try {
                // Unlike load and destroy, a missing activity here returns false instead of
                // throwing.
                val activity = AdmonMediationSettings.getInstance().activity ?: return false
                activity.runOnUiThread {
                    try {
                        Logger.d("MultiMediation:", "max: interstitial: showing interstitial ad")
                        // The ad unit name is passed as the placement argument.
                        interstitialAd?.showAd(adUnitName, activity)
                    } catch (e: Exception) {
                        Logger.e("MultiMediation:", "Exception occurred", e)
                    }
                }
                true
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
                false
            }
        }
        return false
    }

    fun destroyInterstitialAd() {
        Logger.d("MultiMediation:", "max: interstitial: destroyInterstitialAd")
        try {
            val activity = AdmonMediationSettings.getInstance().activity!!
            activity.runOnUiThread {
                interstitialAd?.apply {
                    // The listeners are removed before destroy so the released ad cannot call back
                    // into the controller or MaxAds.
                    setListener(null)
                    setRevenueListener(null)
                    destroy()
                }
                interstitialAd = null
            }
        } catch (e: Exception) {
            // Reached when no activity is available; the same release then runs on the calling
            // thread, and the field is set to null even if that fails.
            Logger.d("MultiMediation:", "max: interstitial: Error during destroy, forcing cleanup: ${e.message}")
            try {
                interstitialAd?.apply {
                    setListener(null)
                    setRevenueListener(null)
                    destroy()
                }
                interstitialAd = null
            } catch (e2: Exception) {
                Logger.d("MultiMediation:", "max: interstitial: Critical cleanup error: ${e2.message}")
                interstitialAd = null
            }
        }
    }

}
