package `in`.mellavo.admon.adSources.admob.interstitial.preload

import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

/**
 * Each member here only logs and reports nothing available: false from the boolean calls, 0 from
 * numAdsAvailable, and no action in destroy.
 */
open class AdmobPreloadInterstitialModel(
    private val preloadInterstitialController: AdmobPreloadInterstitialController,
    private val adUnitName: String
) {

    fun isInterstitialLoaded(): Boolean {
        // Stub implementation - feature disabled
        Logger.d("MultiMediation:", "admob: preload-interstitial: feature disabled - isInterstitialLoaded returning false")
        return false
    }

    /**
     * Returns false whatever adUnit and preloadAdCount are passed, so no load is ever started.
     */
    fun loadInterstitialAd(adUnit: AdUnit, preloadAdCount: Int): Boolean {
        // Stub implementation - feature disabled
        Logger.d("MultiMediation:", "admob: preload-interstitial: feature disabled - loadInterstitialAd returning false")
        return false
    }

    fun showInterstitialAd(): Boolean {
        // Stub implementation - feature disabled
        Logger.d("MultiMediation:", "admob: preload-interstitial: feature disabled - showInterstitialAd returning false")
        return false
    }

    fun destroyPreloadInterstitialAd() {
        // Stub implementation - feature disabled
        Logger.d("MultiMediation:", "admob: preload-interstitial: feature disabled - destroyPreloadInterstitialAd no-op")
    }

    val numAdsAvailable: Int get() {
        // Stub implementation - feature disabled
        Logger.d("MultiMediation:", "admob: preload-interstitial: feature disabled - getNumAdsAvailable returning 0")
        return 0
    }
}
