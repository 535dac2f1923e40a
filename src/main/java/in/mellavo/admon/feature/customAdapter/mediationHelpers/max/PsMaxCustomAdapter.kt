/*
 * Acts as an AppLovin MAX custom network adapter for ad-view, interstitial and rewarded formats,
 * delegating every load and show to an ECAEventManager. Each adapter instance creates its own
 * manager at construction, separate from the companion-held manager on the AdMob side, and
 * initialize passes it the Activity supplied by MAX. For each request, the MAX listener is wrapped
 * by the matching EcaBannerAdListener, EcaInterstitialAdListener or EcaRewardedAdListener factory.
 * The wrapper goes to the manager together with the third-party placement id and the ad unit id.
 * Exceptions thrown synchronously become MaxAdapterError.INTERNAL_ERROR on the listener's
 * load-failed or display-failed callback, depending on whether the call was a load or a show.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.max

import android.app.Activity

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

import `in`.mellavo.admon.feature.customAdapter.ECAEventManager
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.adTypeListeners.EcaRewardedAdListener
import `in`.mellavo.admon.util.Logger

class PsMaxCustomAdapter(applovinSdk: AppLovinSdk) : MediationAdapterBase(applovinSdk), MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {
    
    /**
     * Created eagerly for each adapter instance, so it is non-null from construction and load or
     * show calls reach it even when initialize reported failure.
     */
    private val ecaEventManager = ECAEventManager()
    
    /**
     * Both version strings are fixed companion constants.
     */
    override fun getSdkVersion(): String {
        return SDK_VERSION
    }

    override fun getAdapterVersion(): String {
        return ADAPTER_VERSION
    }
    
    /**
     * The completion status follows the Boolean from ECAEventManager.initialize: true gives
     * INITIALIZED_SUCCESS with no message, and false gives INITIALIZED_FAILURE with a fixed
     * message. Each path, including the exception path, calls onCompletion exactly once.
     */
    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        try {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: initializing")
            
            if (ecaEventManager.initialize(activity)) {
                Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: initialization successful")
                onCompletionListener.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                    null
                )
            } else {
                Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: initialization failed")
                onCompletionListener.onCompletion(
                    MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                    "ECAEventManager initialization failed"
                )
            }
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: initialization error: ${e.message}")
            // The exception message is passed through unchanged and may be null.
            onCompletionListener.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                e.message
            )
        }
    }
    
    /**
     * Only logs; nothing held by this adapter, including the event manager, is released here.
     */
    override fun onDestroy() {
        Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: onDestroy called")
    }
    
    /**
     * Every ad-view format takes the same path to loadAdView; the outcome is reported later
     * through the wrapped listener, not by this method.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdViewAdapterListener
    ) {
        try {
            // thirdPartyAdPlacementId is the placement configured for this network in MAX, while
            // adUnitId is MAX's own ad unit; the manager receives placement first and ad unit
            // second.
            val placement = parameters.thirdPartyAdPlacementId
            val parameter = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadAdViewAd for placement: $placement, adUnit: $parameter")
            
            val myBannerAdListener = EcaBannerAdListener.getBannerAdListener(listener)
            ecaEventManager.loadAdView(myBannerAdListener, placement, parameter)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadAdViewAd error: ${e.message}")
            // Only exceptions thrown synchronously by wrapping or by loadAdView reach this
            // callback.
            listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }
    
    /**
     * Builds a new listener wrapper for every call, so the load and the later show each report
     * through their own wrapper around the listener MAX passes in.
     */
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        try {
            val placement = parameters.thirdPartyAdPlacementId
            val parameter = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadInterstitialAd for placement: $placement, adUnit: $parameter")
            
            val myInterstitialAdListener = EcaInterstitialAdListener.getInterstitialAdListener(listener)
            ecaEventManager.loadInterstitialAd(myInterstitialAdListener, placement, parameter)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadInterstitialAd error: ${e.message}")
            listener.onInterstitialAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }
    
    /**
     * Calls showInterstitialAd on the manager with the same placement and ad unit pair used for
     * loading; any pairing of a show with its earlier load happens inside ECAEventManager.
     */
    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxInterstitialAdapterListener
    ) {
        try {
            val placement = parameters.thirdPartyAdPlacementId
            val parameter = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: showInterstitialAd for placement: $placement, adUnit: $parameter")
            
            val myInterstitialAdListener = EcaInterstitialAdListener.getInterstitialAdListener(listener)
            ecaEventManager.showInterstitialAd(myInterstitialAdListener, placement, parameter)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: showInterstitialAd error: ${e.message}")
            // A failure during show is reported as a display failure rather than a load failure,
            // matching the phase MAX is in.
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }
    
    /**
     * Mirrors loadInterstitialAd for rewarded ads, with EcaRewardedAdListener wrapping the MAX
     * rewarded listener.
     */
    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener
    ) {
        try {
            val placement = parameters.thirdPartyAdPlacementId
            val parameter = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadRewardedAd for placement: $placement, adUnit: $parameter")
            
            val myRewardedAdListener = EcaRewardedAdListener.getRewardedAdListener(listener)
            ecaEventManager.loadRewardedAd(myRewardedAdListener, placement, parameter)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: loadRewardedAd error: ${e.message}")
            // Load-phase exceptions map to onRewardedAdLoadFailed, always with INTERNAL_ERROR
            // regardless of the exception type.
            listener.onRewardedAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }
    
    /**
     * Show-phase counterpart of loadRewardedAd; it builds a new wrapper around the listener MAX
     * supplies for the display.
     */
    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity,
        listener: MaxRewardedAdapterListener
    ) {
        try {
            val placement = parameters.thirdPartyAdPlacementId
            val parameter = parameters.adUnitId
            
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: showRewardedAd for placement: $placement, adUnit: $parameter")
            
            val myRewardedAdListener = EcaRewardedAdListener.getRewardedAdListener(listener)
            ecaEventManager.showRewardedAd(myRewardedAdListener, placement, parameter)
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: PsMaxCustomAdapter: showRewardedAd error: ${e.message}")
            // Display-phase exceptions map to onRewardedAdDisplayFailed with INTERNAL_ERROR.
            listener.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }
    }

    /**
     * Version strings returned to MAX by getAdapterVersion and getSdkVersion; they are fixed here
     * and not read from ECAEventManager.
     */
    companion object {
        private const val ADAPTER_VERSION = "1.0.0.0"
        private const val SDK_VERSION = "1.0.0.0"
    }
}
