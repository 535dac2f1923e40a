/*
 * Wraps one AdMob interstitial ad unit: it loads an ad, shows it and releases it, reporting each
 * ad event to an AdmobInterstitialController under adUnitName. loadInterstitialAd posts the
 * request to the UI thread of the activity held in AdmonMediationSettings. A lazily built load
 * callback then stores the ad and attaches display and revenue callbacks. Those callbacks forward
 * show, click, impression, close and paid events. destroyInterstitialAd is the shared reset path.
 * Load failure, show failure, dismissal and exceptions all go through it, and it clears the ad,
 * every cached callback and both flags.
 */
package `in`.mellavo.admon.adSources.admob.interstitial

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * One instance serves one ad unit name, and it holds at most one loaded ad at a time.
 */
class AdmobInterstitialModel(
    internal val interstitialController: AdmobInterstitialController,
    internal val adUnitName: String
) {
    /**
     * This field is written from UI-thread blocks and SDK callbacks, and read by
     * showInterstitialAd on the caller's thread, so writes must be visible across threads.
     */
    @Volatile
    private var interstitialAd: InterstitialAd? = null
    private var loadCallbacks: InterstitialAdLoadCallback? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var revenueCallbacks: OnPaidEventListener? = null
    /**
     * Only onAdLoaded sets this to true, and only destroyInterstitialAd sets it back to false.
     */
    private var isLoaded = false
    private var isCurrentlyBeingShown = false

    fun isInterstitialLoaded(): Boolean = isLoaded

    /**
     * Returns true as soon as the request is posted, not when the ad has loaded; the outcome
     * arrives later through the load callback. Returns false when there is no activity, the ad
     * unit is null, or posting throws.
     */
    fun loadInterstitialAd(adUnit: AdUnit?): Boolean {
        return try {
            val activity = AdmonMediationSettings.getInstance().activity ?: return false
            
            if (adUnit == null) {
                Logger.d("MultiMediation:", "admob: interstitial: adUnitId is empty, returning. : $adUnitName")
                return false
            }
            val adUnitId = adUnit.adUnitId

            activity.runOnUiThread {
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(
                    adUnit.cpmFloor,
                    adUnitName
                ).build()
                
                // Clean up any existing ad before loading new one
                destroyInterstitialAd()
                
                // This block already runs on the UI thread, so the runOnUiThread inside
                // destroyInterstitialAd runs at once and the old ad is released first. Because
                // destroy also nulls loadCallbacks, getLoadCallbacks builds a fresh callback for
                // this request.
                InterstitialAd.load(activity, adUnitId, adRequest, getLoadCallbacks())
            }
            true
        } catch (e: Exception) {
            destroyInterstitialAd()
            Logger.d("MultiMediation:", "admob: interstitial: error - ${e.message}")
            false
        }
    }

    fun showInterstitialAd(): Boolean {
        Logger.d("MultiMediation:", "admob: interstitial: gotShowCall to interstitial: $adUnitName")
        
        // Both a stored ad and the loaded flag are required, so a call made after a dismissal or
        // failure has reset the state does nothing.
        if (interstitialAd == null || !isLoaded) return false
        
        return try {
            val activity = AdmonMediationSettings.getInstance().activity ?: return false
            
            activity.runOnUiThread {
                try {
                    System.gc()
                    Logger.d("MultiMediation:", "admob: interstitial: showing interstitial ad")
                    interstitialAd?.show(activity)
                    // This is also set in onAdShowedFullScreenContent; here it is marked as soon
                    // as show is called.
                    isCurrentlyBeingShown = true
                } catch (showError: Exception) {
                    Logger.d("MultiMediation:", "admob: interstitial: gotShowCall to interstitial: exception: $showError")
                    destroyInterstitialAd()
                }
            }
            // True only means the show was posted to the UI thread; a failure inside the posted
            // block is handled there and cannot change this result.
            true
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "admob: interstitial: gotShowCall to interstitial: exception $e")
            destroyInterstitialAd()
            false
        }
    }

    fun destroyInterstitialAd() {
        Logger.d("MultiMediation:", "admob: interstitial: destroyInterstitialAd")
        
        try {
            // With no activity, the !! throws and the catch branch below does the same clearing on
            // the calling thread.
            val activity = AdmonMediationSettings.getInstance().activity!!
            activity.runOnUiThread {
            interstitialAd?.let { ad ->
                ad.fullScreenContentCallback = null
                ad.onPaidEventListener = null
            }
            interstitialAd = null
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "admob: interstitial: Error during destroy, forcing cleanup", e)
            // Force cleanup even if error occurred
            try {
                interstitialAd?.let { ad ->
                    ad.fullScreenContentCallback = null
                    ad.onPaidEventListener = null
                }
                interstitialAd = null
            } catch (cleanupError: Exception) {
                Logger.d("MultiMediation:", "admob: interstitial: Critical cleanup error: ${cleanupError.message}")
            }
        }
        
        // Clear all references
        loadCallbacks = null
        displayCallbacks = null
        revenueCallbacks = null
        // The flags and callback references are cleared synchronously, even when nulling the ad
        // itself is still waiting on the UI thread.
        isLoaded = false
        isCurrentlyBeingShown = false
        
        // Force garbage collection
        System.gc()
    }

    /**
     * Builds the callback once per load cycle and reuses it until destroyInterstitialAd nulls it.
     */
    private fun getLoadCallbacks(): InterstitialAdLoadCallback {
        if (loadCallbacks == null) {
            loadCallbacks = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Logger.d("MultiMediation:", "admob: interstitial: onAdLoaded")
                    // The ad is stored and marked loaded, and its display and revenue callbacks
                    // are attached, before the controller is told. By then isInterstitialLoaded
                    // already returns true and any show goes through these callbacks.
                    interstitialAd = ad
                    isLoaded = true
                    isCurrentlyBeingShown = false
                    interstitialAd?.fullScreenContentCallback = getDisplayCallbacks()
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                    interstitialAd?.setOnPaidEventListener(getRevenueCallbacks())
                    interstitialController.onAdLoaded(adUnitName, adInfo)
                    System.gc()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Logger.d("MultiMediation:", "admob: interstitial: onAdFailedToLoad: $adUnitName error: ${error.message}")
                    // Resets state before the controller hears of the failure, so
                    // isInterstitialLoaded is already false when onAdFailedToLoad runs.
                    destroyInterstitialAd()
                    interstitialController.onAdFailedToLoad(adUnitName, error.message)
                }
            }
        }
        return loadCallbacks!!
    }

    private fun getDisplayCallbacks(): FullScreenContentCallback {
        if (displayCallbacks == null) {
            displayCallbacks = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Work for the close is handed to ExecutorUtil.launchDefault; inside it the
                    // state is reset before the controller is told of the close.
                    ExecutorUtil.launchDefault {
                        Logger.d("MultiMediation:", "admob: interstitial: onAdDismissedFullScreenContent")
                        
                        destroyInterstitialAd()
                        
                        interstitialController.onAdClosed(adUnitName)
                    }
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    Logger.d("MultiMediation:", "admob: interstitial: onAdFailedToShowFullScreenContent: ${error.message}")
                    
                    destroyInterstitialAd()
                    
                    interstitialController.onAdDisplayFailed(adUnitName, error.message)
                }

                // Ad info is read from the stored ad's response at the moment of display.
                override fun onAdShowedFullScreenContent() {
                    Logger.d("MultiMediation:", "admob: interstitial: onAdShowedFullScreenContent")
                    isCurrentlyBeingShown = true
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                    interstitialController.onAdOpened(adUnitName, adInfo)
                }

                override fun onAdClicked() {
                    Logger.d("MultiMediation:", "admob: interstitial: onAdClicked")
                    interstitialController.onAdClicked(adUnitName)
                }

                override fun onAdImpression() {
                    Logger.d("MultiMediation:", "admob: interstitial: onAdImpression")
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                    interstitialController.onAdImpression(adUnitName, adInfo)
                }

            }
        }
        return displayCallbacks!!
    }

    private fun getRevenueCallbacks(): OnPaidEventListener {
        if (revenueCallbacks == null) {
            revenueCallbacks = OnPaidEventListener { adValue ->
                Logger.d("MultiMediation:", "adRevenueReceived for interstitial")
                val latestAdInfo = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                Logger.d("MultiMediation:", "adRevenueReceived value:" + adValue.valueMicros + " " + adValue.currencyCode + " " + adValue.getPrecisionType())
                // The SDK reports value in micros, so dividing by one million gives currency
                // units; for example 2500 micros becomes 0.0025.
                interstitialController.onRevenuePaid(adUnitName, adValue.valueMicros.toDouble() / 1000000, latestAdInfo)
            }
        }
        return revenueCallbacks!!
    }
}
