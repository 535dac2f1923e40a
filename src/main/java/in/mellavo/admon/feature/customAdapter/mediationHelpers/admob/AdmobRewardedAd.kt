/*
 * Bridges a rewarded-ad request from the Google Mobile Ads mediation framework to the ECA event
 * manager held by PsAdmobCustomAdapter. loadAd reads the label and ad unit id from the server
 * parameters. It fails the load callback with code 1, 2 or 3 for an empty ad unit id, an
 * unavailable manager or a thrown exception. Otherwise it passes a listener built from this
 * instance and the callback to loadRewardedAd. showAd keeps no state from loadAd: it reads both
 * values again from the same parameters and passes the EcaRewardedAdListener object to
 * showRewardedAd.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaRewardedAdListener
import `in`.mellavo.admon.util.Logger

class AdmobRewardedAd(
    private val adConfiguration: MediationRewardedAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {
    
    /**
     * Load rewarded ad using ECA manager
     */
    fun loadAd() {
        try {
            Logger.d("customAdapter: ", "AdMob Rewarded: loadAd started")
            
            // Missing keys become empty strings; only the ad unit id is checked for emptiness.
            val label = adConfiguration.serverParameters.getString("label") ?: ""
            val adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""
            
            Logger.d("customAdapter: ", "AdMob Rewarded: Server params - Label: $label, AdUnit: $adUnitId")
            
            if (adUnitId.isEmpty()) {
                Logger.d("customAdapter: ", "AdMob Rewarded: Invalid ad unit ID")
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
                Logger.d("customAdapter: ", "AdMob Rewarded: ECA manager not initialized, initializing now")
                // Fallback initialization uses the request's context; the manager is read again
                // and the next check covers a still-null result.
                PsAdmobCustomAdapter.initializeEventManager(adConfiguration.context)
                ecaEventManager = PsAdmobCustomAdapter.getEcaEventManager()
            }
            
            if (ecaEventManager == null) {
                Logger.d("customAdapter: ", "AdMob Rewarded: Failed to initialize ECA manager")
                val error = AdError(
                    2,
                    "ECA Event Manager not available",
                    "ADMON"
                )
                callback.onFailure(error)
                return
            }
            
            // Use shared EcaRewardedAdListener
            val adListener = EcaRewardedAdListener.getRewardedAdListener(this, callback)
            
            // Call ECA Event Manager to load rewarded ad
            Logger.d("customAdapter: ", "AdMob Rewarded: Calling ECA loadRewardedAd")
            ecaEventManager.loadRewardedAd(adListener, label, adUnitId)
            
        } catch (e: Exception) {
            // Exceptions, including any from loadRewardedAd, are logged and mapped to error code 3
            // so the load callback still gets a result.
            Logger.d("customAdapter: ", "AdMob Rewarded: Exception in loadAd: ${e.message}")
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
            Logger.d("customAdapter: ", "AdMob Rewarded: showAd called")
            
            val ecaEventManager = PsAdmobCustomAdapter.getEcaEventManager()
            
            // No fallback initialization on show; a missing manager returns silently without
            // calling any callback.
            if (ecaEventManager == null) {
                Logger.d("customAdapter: ", "AdMob Rewarded: ECA manager not available for show")
                return
            }
            
            // Call ECA Event Manager to show rewarded ad
            val label = adConfiguration.serverParameters.getString("label") ?: ""
            val adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""
            
            Logger.d("customAdapter: ", "AdMob Rewarded: Calling ECA showRewardedAd")
            // The EcaRewardedAdListener object itself is passed, not the listener created in
            // loadAd.
            ecaEventManager.showRewardedAd(EcaRewardedAdListener, label, adUnitId)
            
        } catch (e: Exception) {
            // Show failures are logged only and never reach a mediation callback.
            Logger.d("customAdapter: ", "AdMob Rewarded: Exception in showAd: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }
}
