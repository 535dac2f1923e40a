/*
 * Bridges an interstitial request from the Google Mobile Ads mediation framework to the ECA event
 * manager held by PsAdmobCustomAdapter. loadAd stores the label and ad unit id from the server
 * parameters in fields. It fails the load callback with code 1, 2 or 3 for an empty ad unit id, an
 * unavailable manager or a thrown exception. Otherwise it hands a listener built from this
 * instance and the callback to loadInterstitialAd. showAd reuses the stored pair, so it relies on
 * loadAd having run first, and its failures are only logged.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaInterstitialAdListener
import `in`.mellavo.admon.util.Logger

class AdmobInterstitialAd(
    private val adConfiguration: MediationInterstitialAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {
    
    /**
     * Filled by loadAd and read by showAd; both stay empty if showAd runs before loadAd.
     */
    private var label: String = ""
    private var adUnitId: String = ""
    
    /**
     * Load interstitial ad using ECA manager
     */
    fun loadAd() {
        try {
            Logger.d("customAdapter: ", "AdMob Interstitial: loadAd started")
            
            // Assigned to fields rather than locals so showAd can send the same pair to the
            // manager.
            label = adConfiguration.serverParameters.getString("label") ?: ""
            adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""
            
            Logger.d("customAdapter: ", "AdMob Interstitial: Server params - Label: $label, AdUnit: $adUnitId")
            
            if (adUnitId.isEmpty()) {
                Logger.d("customAdapter: ", "AdMob Interstitial: Invalid ad unit ID")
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
                Logger.d("customAdapter: ", "AdMob Interstitial: ECA manager not initialized, initializing now")
                // Fallback initialization with the request's context; the manager is fetched again
                // and may still be null.
                PsAdmobCustomAdapter.initializeEventManager(adConfiguration.context)
                ecaEventManager = PsAdmobCustomAdapter.getEcaEventManager()
            }
            
            if (ecaEventManager == null) {
                Logger.d("customAdapter: ", "AdMob Interstitial: Failed to initialize ECA manager")
                val error = AdError(
                    2,
                    "ECA Event Manager not available",
                    "ADMON"
                )
                callback.onFailure(error)
                return
            }
            
            // Use shared EcaInterstitialAdListener
            val adListener = EcaInterstitialAdListener.getInterstitialAdListener(this, callback)
            
            // Call ECA Event Manager to load interstitial
            Logger.d("customAdapter: ", "AdMob Interstitial: Calling ECA loadInterstitialAd")
            ecaEventManager.loadInterstitialAd(adListener, label, adUnitId)
            
        } catch (e: Exception) {
            // Any exception, including one from loadInterstitialAd, is logged and reported as
            // error code 3 so the load callback is always answered.
            Logger.d("customAdapter: ", "AdMob Interstitial: Exception in loadAd: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
            val error = AdError(
                3,
                "Exception loading ad: ${e.message}",
                "ADMON"
            )
            callback.onFailure(error)
        }
    }
    
    override fun showAd(context: Context) {
        try {
            Logger.d("customAdapter: ", "AdMob Interstitial: showAd called")
            
            val ecaEventManager = PsAdmobCustomAdapter.getEcaEventManager()
            
            // Unlike loadAd, no fallback initialization is tried here, and a missing manager ends
            // the call without notifying any callback.
            if (ecaEventManager == null) {
                Logger.d("customAdapter: ", "AdMob Interstitial: ECA manager not available for show")
                return
            }
            
            // Call ECA Event Manager to show interstitial
            Logger.d("customAdapter: ", "AdMob Interstitial: Calling ECA showInterstitialAd")
            // Passes the EcaInterstitialAdListener object itself rather than the listener built in
            // loadAd.
            ecaEventManager.showInterstitialAd(EcaInterstitialAdListener, label, adUnitId)
            
        } catch (e: Exception) {
            // Exceptions while showing are logged only; no mediation callback is invoked.
            Logger.d("customAdapter: ", "AdMob Interstitial: Exception in showAd: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }
}
