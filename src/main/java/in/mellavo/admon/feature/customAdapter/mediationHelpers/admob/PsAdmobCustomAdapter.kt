/*
 * Acts as the Google Mobile Ads mediation adapter that passes banner, interstitial and rewarded
 * requests to AdmobBannerAd, AdmobInterstitialAd and AdmobRewardedAd. Each of those objects is
 * built from the request configuration and its load callback. initialize creates one
 * ECAEventManager, held in the companion object and shared by every adapter instance in the
 * process; other code reads it through getEcaEventManager. Every load method catches a thrown
 * exception, logs it to the Admon config and reports an AdError with code 0 and domain "ADMON"
 * through the callback's onFailure.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.ECAEventManager
import `in`.mellavo.admon.util.Logger

/**
 * Custom adapter for AdMob.
 */
class PsAdmobCustomAdapter : Adapter() {

    /**
     * Reports success only when the shared manager is non-null after the creation attempt; the
     * mediationConfigurations list is not read. On the first call with a context that is not an
     * Activity, the manager is created but ECAEventManager.initialize is never called on it, and
     * the callback still reports success.
     */
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        try {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: Initializing")
            // Initialize the ECA event manager on initialize call
            initializeEventManager(context)
            
            // Check if the event manager was created
            if (ecaEventManager != null) {
                Logger.d("customAdapter: ", "AdMob Custom Adapter: Initialization succeeded")
                initializationCompleteCallback.onInitializationSucceeded()
            } else {
                Logger.d("customAdapter: ", "AdMob Custom Adapter: Initialization failed - ECA manager null")
                initializationCompleteCallback.onInitializationFailed("Failed to initialize ECA Event Manager")
            }
        } catch (e: Exception) {
            // An exception from creating or initializing the manager is logged to the Admon config
            // and reported as a failure carrying its message; it is not rethrown, so the mediation
            // SDK only sees the callback.
            Logger.d("customAdapter: ", "AdMob Custom Adapter: Initialization failed with exception: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
            initializationCompleteCallback.onInitializationFailed("Admon SDK initialization failed: ${e.message}")
        }
    }

    /**
     * Both version triples come from fixed companion constants, passed in VersionInfo's
     * constructor order of major, minor, micro.
     */
    override fun getVersionInfo(): VersionInfo {
        return VersionInfo(ADAPTER_VERSION_MAJOR, ADAPTER_VERSION_MINOR, ADAPTER_VERSION_MICRO)
    }

    override fun getSDKVersionInfo(): VersionInfo {
        return VersionInfo(SDK_VERSION_MAJOR, SDK_VERSION_MINOR, SDK_VERSION_MICRO)
    }

    /**
     * The label and parameter server values are read only for logging. The whole configuration and
     * callback go to AdmobBannerAd. This method calls onFailure itself only when construction or
     * loadAd throws synchronously.
     */
    override fun loadBannerAd(
        bannerConfig: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        Logger.d("customAdapter: ", "AdMob Custom Adapter: loadBannerAd started")
        Logger.d("customAdapter: ", "AdMob Custom Adapter: Server parameters: ${bannerConfig.serverParameters}")
        
        // Bundle.getString returns null for an absent key, so the elvis operator logs an empty
        // string instead of "null".
        val label = bannerConfig.serverParameters.getString("label") ?: ""
        val parameter = bannerConfig.serverParameters.getString("parameter") ?: ""

        Logger.d("customAdapter: ", "AdMob Custom Adapter: Banner - Label: $label, AdUnit: $parameter")

        try {
            val bannerAd = AdmobBannerAd(bannerConfig, callback)
            bannerAd.loadAd()
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadBannerAd initiated successfully")
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadBannerAd failed with exception: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
            // Code and domain are fixed, and only the message carries the cause; for example, an
            // exception with message "timeout" gives "Failed to load banner ad: timeout".
            val error = AdError(
                0,
                "Failed to load banner ad: ${e.message}",
                "ADMON"
            )
            callback.onFailure(error)
        }
    }

    /**
     * Follows the same path as loadBannerAd but without logging the raw server parameter bundle
     * first. Errors from the interstitial object reach the caller only when they are thrown during
     * construction or loadAd.
     */
    override fun loadInterstitialAd(
        interstitialConfig: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val label = interstitialConfig.serverParameters.getString("label") ?: ""
        val parameter = interstitialConfig.serverParameters.getString("parameter") ?: ""

        Logger.d("customAdapter: ", "AdMob Custom Adapter: loadInterstitialAd - Label: $label, AdUnit: $parameter")

        try {
            val interstitialAd = AdmobInterstitialAd(interstitialConfig, callback)
            interstitialAd.loadAd()
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadInterstitialAd initiated successfully")
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadInterstitialAd failed with exception: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
            val error = AdError(
                0,
                "Failed to load interstitial ad: ${e.message}",
                "ADMON"
            )
            callback.onFailure(error)
        }
    }

    /**
     * Mirrors loadBannerAd for rewarded ads: it logs the server parameters, builds AdmobRewardedAd
     * from the configuration and callback, and turns a synchronous exception into onFailure.
     */
    override fun loadRewardedAd(
        rewardedConfig: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        Logger.d("customAdapter: ", "AdMob Custom Adapter: loadRewardedAd started")
        Logger.d("customAdapter: ", "AdMob Custom Adapter: Server parameters: ${rewardedConfig.serverParameters}")
        
        val label = rewardedConfig.serverParameters.getString("label") ?: ""
        val parameter = rewardedConfig.serverParameters.getString("parameter") ?: ""

        Logger.d("customAdapter: ", "AdMob Custom Adapter: Rewarded - Label: $label, AdUnit: $parameter")

        try {
            val rewardedAd = AdmobRewardedAd(rewardedConfig, callback)
            rewardedAd.loadAd()
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadRewardedAd initiated successfully")
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadRewardedAd failed with exception: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
            val error = AdError(
                0,
                "Failed to load rewarded ad: ${e.message}",
                "ADMON"
            )
            callback.onFailure(error)
        }
    }

    /**
     * Holds the fixed version numbers and the process-wide event manager. Because these live in
     * the companion, all adapter instances share one manager.
     */
    companion object {
        private const val ADAPTER_VERSION_MAJOR = 1
        private const val ADAPTER_VERSION_MICRO = 0
        private const val ADAPTER_VERSION_MINOR = 0
        private const val SDK_VERSION_MAJOR = 1
        private const val SDK_VERSION_MICRO = 0
        private const val SDK_VERSION_MINOR = 0

        @Volatile
        private var ecaEventManager: ECAEventManager? = null

        /**
         * Creates the manager once using double-checked locking. The outer check skips the lock
         * after creation. The inner check stops two threads that both saw null from each creating
         * a manager. Later calls find it non-null and do nothing, including no retry of initialize
         * with a new Activity.
         */
        @JvmStatic
        fun initializeEventManager(context: Context?) {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: Initializing event manager")
            if (ecaEventManager == null) {
                synchronized(this) {
                    if (ecaEventManager == null) {
                        ecaEventManager = ECAEventManager()
                        // Initialize with activity context if available
                        if (context != null) {
                            // Only an Activity is handed to ECAEventManager.initialize; an
                            // application context or null leaves the manager created but never
                            // initialized.
                            val activity = context as? Activity
                            activity?.let { ecaEventManager?.initialize(it) }
                        }
                    }
                }
            }
        }

        /**
         * Returns null until initializeEventManager has run at least once.
         */
        @JvmStatic
        fun getEcaEventManager(): ECAEventManager? {
            return ecaEventManager
        }
    }
}
