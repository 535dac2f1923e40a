/*
 * Keeps one MaxInterstitialModel per ad unit name, sends load and show requests to it, and passes
 * the model's ad events up to MaxAds. A load reuses or creates the model for that name, reports
 * the load to ExternalCustomAdapterController, and then starts the model's load. showAd reaches
 * the model only if one exists and it reports ready. Load failure, close and display failure first
 * release the model's ad and then notify MaxAds; the model stays in the map for the next load.
 */
package `in`.mellavo.admon.adSources.max.interstitial

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MaxInterstitialController(private val maxAds: MaxAds) {

    /**
     * Keyed by AdUnit.name, not adUnitId, so units with the same name share one model; no code
     * here removes entries.
     */
    private val interstitialAds = mutableMapOf<String, MaxInterstitialModel>()

    /**
     * Returns the model's result, which is true once the load is handed to the UI thread, not once
     * an ad has loaded; an exception here gives false.
     */
    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        return try {
            Logger.d("MultiMediation:", "max: interstitialController: sending load call: ${adUnit.name}")

            val interstitialAd = interstitialAds.getOrPut(adUnit.name) {
                MaxInterstitialModel(this, maxAds, adUnit.name)
            }
            interstitialAds[adUnit.name] = interstitialAd

            ExternalCustomAdapterController.getInstance().processLoadAdEvent(adUnit.adUnitId, 1)

            interstitialAd.loadInterstitialAd(adUnit)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            false
        }
    }

    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("MultiMediation:", "max: interstitialController: showAd: ${adUnit.name}")
            // With no earlier loadInterstitialAd for this name there is no model, so the show is
            // refused.
            val interstitialAd = interstitialAds[adUnit.name] ?: return false

            // A model whose ad is still loading, or was released after a close or failure, is not
            // ready, so the call falls through to false.
            if (interstitialAd.isInterstitialLoaded()) {
                Logger.d("MultiMediation:", "max: interstitialController: sending show call to interstitialModel")
                val status = interstitialAd.showInterstitialAd()
                Logger.d("MultiMediation:", "max: interstitialController: showAd: $status, ${adUnit.name}")
                return status
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        Logger.d("MultiMediation:", "admobInterController: interstitial: onAdLoaded")
        maxAds.onAdLoaded(adUnitName, adData, revenue)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        // Only the model's MAX ad is released; the map entry stays, so the next loadInterstitialAd
        // for this name reuses the same model.
        destroyInterstitialAd(adUnitName)
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdClosed(adUnitName: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdClosed(adUnitName)
    }

    fun onAdClicked(adUnitName: String) {
        maxAds.onAdClicked(adUnitName)
    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdImpression(adUnitName, adData, revenue)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdDisplayFailed(adUnitName, errorString)
    }

    /**
     * Exceptions are logged and swallowed so the MaxAds callback after this call still runs.
     */
    private fun destroyInterstitialAd(adUnitName: String) {
        try {
            interstitialAds[adUnitName]?.destroyInterstitialAd()
            Logger.d("MultiMediation:", "max: interstitialController: destroyed interstitial ad: $adUnitName")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: max", e)
        }
    }
}
