/*
 * Routes AdMob interstitial load and show requests, keyed by ad unit name, to either a preload
 * controller or a plain interstitial model, depending on admobAds.isPreloadAdUnit. Each object is
 * created on its first load request and cached in one of two maps, so a later show only works
 * after a load has created the object for that name. The cached objects report their events back
 * through this controller, which forwards them to admobAds. A closed ad also starts the first load
 * for any preload controller that has not yet sent one.
 */
package `in`.mellavo.admon.adSources.admob.interstitial

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.admob.interstitial.preload.AdmobPreloadInterstitialController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

class AdmobInterstitialController(private val admobAds: AdmobAds) {
    /**
     * Entries are added on the first non-preload load for a name and then reused; nothing here
     * ever removes them.
     */
    private val interstitialAds : MutableMap<String, AdmobInterstitialModel> = mutableMapOf()
    private val preloadInterstitialAds : MutableMap<String, AdmobPreloadInterstitialController> = mutableMapOf()
    fun loadInterstitialAd(adUnit: AdUnit, requestReason: String) : Boolean {
        Logger.d("MultiMediation:", "admob: interstitial: sending load call: ${adUnit.name}")
        try {
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                // Reuses the cached controller or creates one, writing it back either way. The
                // load runs later on ExecutorUtil.launchDefault, so returning true only means the
                // request was scheduled, and exceptions thrown inside that block are not caught
                // here.
                val preloadInterstitialController = (preloadInterstitialAds[adUnit.name] ?: AdmobPreloadInterstitialController(this, adUnit.name)).also { preloadInterstitialAds[adUnit.name] = it }
                preloadInterstitialController?.let { model->
                    ExecutorUtil.launchDefault {
                        model.loadInterstitialAd(requestReason)
                    }
                }
                return true
            }
            else {
                val interstitialModel =
                    (interstitialAds[adUnit.name] ?: AdmobInterstitialModel(this, adUnit.name)).also {
                        interstitialAds[adUnit.name] = it
                    }
                // Unlike the preload path, this load runs on the calling thread, so an exception
                // it throws is caught below and the method returns false.
                interstitialModel.loadInterstitialAd(adUnit)
            }
            return true
        }
        catch (e : Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * Returns true only when the chosen object's own show call returns true. It returns false when
     * no object exists, when the object is not loaded, or when an exception is thrown.
     */
    fun showAd(adUnit: AdUnit) : Boolean {
        Logger.d("MultiMediation:", "admob: interstitialController: showAd: ${adUnit.name}")
        try {
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                // For a preload unit with no cached controller at all, the method returns false at
                // once and never checks the regular map.
                preloadInterstitialAds[adUnit.name]?.let { model->
                    if (model.isInterstitialLoaded()) {
                        Logger.d("MultiMediation:", "admob: interstitialController: sending show call to interstitialModel")
                        return model.showAd().also { Logger.d("MultiMediation:", "admob: interstitialController: showAd: $it, ${adUnit.name}") }
                    }
                } ?: return false
            }
            // A preload unit whose preload controller isn't ready falls back to the regular model
            interstitialAds[adUnit.name]?.let { model->
                if (model.isInterstitialLoaded()) {
                    Logger.d("MultiMediation:", "admob: interstitialController: sending show call to interstitialModel")
                    return model.showInterstitialAd().also { Logger.d("MultiMediation:", "admob: interstitialController: showAd: $it, ${adUnit.name}") }
                }
            }
        }
        catch (e : Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * These callbacks pass their arguments to admobAds unchanged and add only logging.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobInterController: interstitial: onAdLoaded")
        admobAds.onAdLoaded(adUnitName, adData)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    /**
     * The event is forwarded first. The loop then checks every cached preload controller, not just
     * the one that closed, and its lambda parameter shadows this method's adUnitName.
     */
    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
        // Start the initial load for preload controllers that haven't sent it yet
        preloadInterstitialAds.keys.forEach { adUnitName->
            val preloadedController = preloadInterstitialAds[adUnitName]
            preloadedController?.let {
                if (!it.initialLoadRequestSent) {
                    ExecutorUtil.launchDefault {
                        it.loadInterstitialAd("initial_request")
                    }
                }
            }
        }
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        admobAds.onAdDisplayFailed(adUnitName, errorString)
    }

    /**
     * Revenue is forwarded exactly as received, with no conversion or rounding.
     */
    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }
}
