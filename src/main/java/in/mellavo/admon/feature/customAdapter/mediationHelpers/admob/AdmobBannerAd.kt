/*
 * Adapts a banner request from the Google Mobile Ads mediation framework to the ECA event manager
 * held by PsAdmobCustomAdapter. loadAd reads the label and ad unit id from the server parameters.
 * It fails the load callback with code 1 for an empty ad unit id, 2 for an unavailable manager or
 * 3 for a thrown exception. Otherwise it passes a listener to loadAdView. When that listener
 * delivers a view, the view is stored for getView and success is reported once, so getView throws
 * if it is called before any view arrives.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.view.View

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaBannerAdListener
import `in`.mellavo.admon.util.Logger

class AdmobBannerAd(
    private val adConfiguration: MediationBannerAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : MediationBannerAd {
    
    /**
     * Set from the value returned by callback.onSuccess on the first delivered view, and also
     * registered with EcaBannerAdListener.
     */
    private var bannerAdCallback: MediationBannerAdCallback? = null
    /**
     * Null until the listener delivers a view; getView throws while it is null.
     */
    private var bannerView: View? = null
    /**
     * Makes sure success is reported at most once per instance, even if the listener delivers
     * several views.
     */
    private var isAdLoaded = false
    
    /**
     * Load banner ad using ECA manager
     */
    fun loadAd() {
        try {
            Logger.d("customAdapter: ", "AdMob Banner: loadAd started")
            
            // A missing key becomes an empty string; an empty label is passed on as is, but an
            // empty ad unit id stops the load below.
            val label = adConfiguration.serverParameters.getString("label") ?: ""
            val adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""
            
            Logger.d("customAdapter: ", "AdMob Banner: Server params - Label: $label, AdUnit: $adUnitId")
            
            if (adUnitId.isEmpty()) {
                Logger.d("customAdapter: ", "AdMob Banner: Invalid ad unit ID")
                val error = AdError(
                    1,
                    "Invalid ad unit ID",
                    "ADMON"
                )
                callback.onFailure(error)
                return
            }
            
            // Get ECA Event Manager from PsAdmobCustomAdapter
            var ecaEventManager = PsAdmobCustomAdapter.getEcaEventManager()
            
            // If not initialized, try to initialize it as backup
            if (ecaEventManager == null) {
                Logger.d("customAdapter: ", "AdMob Banner: ECA manager not initialized, initializing now")
                // Fallback initialization uses the request's context; the manager is read again
                // afterwards and may still be null, which the next check handles.
                PsAdmobCustomAdapter.initializeEventManager(adConfiguration.context)
                ecaEventManager = PsAdmobCustomAdapter.getEcaEventManager()
            }
            
            if (ecaEventManager == null) {
                Logger.d("customAdapter: ", "AdMob Banner: Failed to initialize ECA manager")
                val error = AdError(
                    2,
                    "ECA Event Manager not available",
                    "ADMON"
                )
                callback.onFailure(error)
                return
            }
            
            // Use shared EcaBannerAdListener
            val adListener = this@AdmobBannerAd.let { bannerAd ->
                EcaBannerAdListener.getBannerAdListener(callback) { success ->
                    Logger.d("customAdapter: ", "AdMob Banner: Ad loaded successfully, view received")
                    
                    // Store view reference
                    bannerAd.setView(success)
                    
                    // Each delivered view replaces the stored one, but onSuccess runs only for the
                    // first view, so later views change what getView returns without a second
                    // success.
                    if (!bannerAd.isAdLoaded) {
                        bannerAd.isAdLoaded = true
                        bannerAd.bannerAdCallback = callback.onSuccess(bannerAd)
                        EcaBannerAdListener.setAdmobBannerAdCallback(bannerAd.bannerAdCallback)
                    }
                }
            }
            
            // Call ECA Event Manager to load banner
            Logger.d("customAdapter: ", "AdMob Banner: Calling ECA loadAdView")
            ecaEventManager.loadAdView(adListener, label, adUnitId)
            
        } catch (e: Exception) {
            // Any exception during setup, including one thrown by loadAdView itself, is logged and
            // turned into error code 3 so the load callback still gets an answer.
            Logger.d("customAdapter: ", "AdMob Banner: Exception in loadAd: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
            val error = AdError(
                3,
                "Exception loading ad: ${e.message}",
                "ADMON"
            )
            callback.onFailure(error)
        }
    }
    
    override fun getView(): View {
        Logger.d("customAdapter: ", "AdMob Banner: getView called, view available: ${bannerView != null}")
        // Throws instead of returning null when no view has been delivered yet.
        return bannerView ?: throw IllegalStateException("Banner view not available")
    }
    
    private fun setView(view: View) {
        this.bannerView = view
        Logger.d("customAdapter: ", "AdMob Banner: View set successfully")
    }
}
