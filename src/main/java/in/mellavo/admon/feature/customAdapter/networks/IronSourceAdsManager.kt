/*
 * Connects the IronSource demand-only SDK to the mediation layer's custom-adapter interface. Each
 * instance serves one waterfall request id. It loads banner, interstitial or rewarded ads by
 * placement id and turns IronSource callbacks into calls on three shared PSCustomAdapter
 * listeners, passing its request id and load request time. The companion holds process-wide state:
 * the init flag, those shared listeners, and per-placement maps read by two dispatchers, because
 * the SDK keeps one interstitial and one rewarded listener at a time. Loads return false until
 * initialize has set the flag, and a show only works for a placement id that an earlier load made
 * ready.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.view.View

import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps timing and banner state for one instance. requestId is sent with every loaded and failed
 * callback, so the receiver can match the result to the waterfall request that started it.
 */
class IronSourceAdsManager(private val currentWFRid: Int) : NetworkInterface {

    /**
     * Copied from the constructor value and never changed, so all loads made by this instance
     * report the same id.
     */
    private val requestId: Int = currentWFRid
    /**
     * Set just before each SDK load call and read when a load callback fires, so a second load on
     * the same instance before the first result arrives makes both results report the later time.
     */
    private var loadRequestTime: Long = 0
    /**
     * Set only in the load-success callbacks. It stays 0 if no load has succeeded.
     */
    private var loadSuccessTime: Long = 0
    /**
     * Only grows, through incrementNotShownCount. Nothing in this class resets it.
     */
    private var notShowCount: Int = 0
    /**
     * Set to bannerLayout only in onBannerAdLoaded, so getBannerView returns null while the first
     * banner is still loading and after destroyBanner.
     */
    private var loadedBannerAdView: View? = null
    /**
     * Replaced on each banner load. destroyBanner reads its placementName and leaves the field
     * set.
     */
    private var bannerLayout: ISDemandOnlyBannerLayout? = null

    /**
     * Every instance writes the companion's shared listener fields, so they are set once any
     * instance exists. The load methods return false while they are still null.
     */
    init {
        bannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
        interstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
        rewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
    }

    override fun getNotShowCount(): Int = notShowCount

    override fun getLoadRequestTime(): Long = loadRequestTime

    override fun getLoadSuccessTime(): Long = loadSuccessTime

    override fun incrementNotShownCount() {
        notShowCount++
    }

    /**
     * The load methods call this right before handing the request to the SDK.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Once a banner has loaded, the value is the ISDemandOnlyBannerLayout itself, returned as Any?
     * to fit the interface.
     */
    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    /**
     * This adapter reports no extra details, so the map is always empty.
     */
    override fun getExtraInfo(): Map<String, String> {
        return emptyMap()
    }

    /**
     * Any exception from the SDK destroy call is logged and swallowed. loadedBannerAdView is
     * cleared only when that call does not throw.
     */
    override fun destroyBanner() {
        try {
            if (bannerLayout != null) {
                IronSource.destroyISDemandOnlyBanner(bannerLayout!!.placementName)
            }
            loadedBannerAdView = null
        } catch (exception: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(exception)
        }
    }

    /**
     * Returns true once the load request is sent, not when an ad arrives; the result comes later
     * through the banner listener. Returns false and sends nothing when the shared listener is
     * null, the init flag is clear, the placement id is empty or no activity is set.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) return false

        if (!isIronSourceInitialized.get()) return false

        if (placementInfo.placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.getInstance().activity ?: return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: IronSource: loading banner ad for placement: ${placementInfo.placementId}")

        // Consent and do-not-sell values are pushed again on each load, so the SDK gets the state
        // current at request time.
        updateUserPrivacySettings()
        // The size is chosen per load: LARGE when AndroidDeviceUtil reports a tablet, otherwise
        // BANNER.
        bannerLayout = IronSource.createBannerForDemandOnly(
                activity,
                if (AndroidDeviceUtil.isTablet()) ISBannerSize.LARGE else ISBannerSize.BANNER
        )
        // The listener is attached before the load call, so it is in place for the load result.
        bannerLayout?.setBannerDemandOnlyListener(getBannerListener())
        // Stamped after the layout is built and right before the load, so this time is what both
        // banner load callbacks report.
        setLoadRequestTime()
        // The placement id goes to the SDK as the demand-only instance id, and callbacks return it
        // as instanceId.
        IronSource.loadISDemandOnlyBanner(activity, bannerLayout, placementInfo.placementId)

        return true
    }

    /**
     * Builds a listener for this instance on each load, so callbacks report this load's request
     * id and times and expose this instance's banner view.
     */
    private fun getBannerListener(): ISDemandOnlyBannerListener {
        // Each call builds a new listener that reads this instance's fields when it fires. It also
        // overwrites the companion field left by the previous banner load of any instance.
        ironSourceBannerListener = object : ISDemandOnlyBannerListener {
            override fun onBannerAdLoaded(instanceId: String) {
                try {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: IronSource: onBannerLoaded: $instanceId")

                    // The success time is stamped before the shared listener is told, matching the
                    // order used for interstitial and rewarded loads.
                    setLoadSuccessTime()
                    bannerAdListener?.onAdViewAdLoaded(instanceId, requestId, loadRequestTime)
                    // The view is exposed only after onAdViewAdLoaded returns, so during that call
                    // getBannerView still returns the earlier value.
                    loadedBannerAdView = bannerLayout
                } catch (exception: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(exception)
                }
            }

            override fun onBannerAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
                try {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: IronSource: onBannerFailedToLoad: $instanceId $ironSourceError")
                    // The SDK error becomes a label string through toMaxError. loadSuccessTime is
                    // left unchanged on failure.
                    bannerAdListener?.onAdViewAdLoadFailed(instanceId, requestId, loadRequestTime, toMaxError(ironSourceError))
                } catch (exception: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(exception)
                }
            }

            // Shown and clicked events are forwarded without instance id, request id or times.
            override fun onBannerAdShown(instanceId: String) {
                bannerAdListener?.onAdViewAdDisplayed()
            }

            override fun onBannerAdClicked(instanceId: String) {
                bannerAdListener?.onAdViewAdClicked()
            }

            // Leaving the app has no counterpart in the shared listener, so nothing is forwarded.
            override fun onBannerAdLeftApplication(instanceId: String) {
            }
        }

        return ironSourceBannerListener!!
    }

    /**
     * Uses the same gates and return meaning as the banner load, but checks the activity before
     * the placement id. The result arrives through interstitialDispatcher.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false 

        if (!isIronSourceInitialized.get()) return false 

        val activity = AdmonMediationSettings.getInstance().activity ?: return false

        if (placementInfo.placementId.isEmpty()) return false 

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: IronSource: loading interstitial ad for placement: ${placementInfo.placementId}")

        updateUserPrivacySettings()
        // IronSource holds one interstitial listener, so a shared one forwards each callback to
        // the listener registered for its instance id by the loading instance.
        interstitialListenersByInstance[placementInfo.placementId] = getInterstitialListener()
        // The dispatcher is the same object on every call, so setting it again keeps it as the
        // SDK's interstitial listener.
        IronSource.setISDemandOnlyInterstitialListener(interstitialDispatcher)
        setLoadRequestTime()
        // The result is routed by instance id. If instance A loads "p1" and then instance B loads
        // "p1", B's entry replaces A's, and later "p1" callbacks reach B.
        IronSource.loadISDemandOnlyInterstitial(activity, placementInfo.placementId)

        return true 
    }

    private fun getInterstitialListener(): ISDemandOnlyInterstitialListener {
        // A new listener is built per load. requestId and loadRequestTime are read when a callback
        // fires, not when the listener is built.
        ironSourceInterstitialListener = object : ISDemandOnlyInterstitialListener {
            override fun onInterstitialAdReady(instanceId: String) {
                try {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: IronSource: onInterstitialAdReady: $instanceId")
                    setLoadSuccessTime()
                    interstitialAdListener?.onInterstitialAdLoaded(instanceId, requestId, loadRequestTime)
                } catch (exception: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(exception)
                }
            }

            override fun onInterstitialAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
                try {
                    // An interstitial failed to load and an ironSourceError object is returned.
                    interstitialAdListener?.onInterstitialAdLoadFailed(instanceId, requestId, loadRequestTime, toMaxError(ironSourceError))
                } catch (exception: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(exception)
                }
            }

            override fun onInterstitialAdOpened(instanceId: String) {
                // Display is reported with a null argument, so no ad details are passed on for
                // IronSource.
                interstitialAdListener?.onInterstitialAdDisplayed(null)
            }

            override fun onInterstitialAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
                // Show failures forward only the raw SDK error code, not the toMaxError label.
                interstitialAdListener?.onInterstitialAdDisplayFailed(ironSourceError.getErrorCode());
            }

            override fun onInterstitialAdClicked(instanceId: String) {
                interstitialAdListener?.onInterstitialAdClicked()
            }

            override fun onInterstitialAdClosed(instanceId: String) {
                // The SDK's close event is reported to the shared listener as hidden.
                interstitialAdListener?.onInterstitialAdHidden()
            }
        }

        return ironSourceInterstitialListener!!
    }

    /**
     * The placement id must be one that an earlier load used. Each failure path here reports -5603
     * to the display-failed callback, and a started show reports later through the dispatcher as
     * opened or show-failed.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) return

        // Ensure IronSource is initialized
        if (!isIronSourceInitialized.get()) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        // Check if ad is ready
        if (IronSource.isISDemandOnlyInterstitialReady(placementId)) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: IronSource: showing interstitial ad for placement: $placementId")
            // Opened, clicked and closed events for this id reach whichever listener the map holds
            // for it now.
            IronSource.showISDemandOnlyInterstitial(placementId)
        } else {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
        }
    }

    override fun destroyInterstitial() {

    }

    /**
     * Works like loadInterstitialAd for rewarded video, but checks the placement id before the
     * activity. It returns true once the request is sent.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false

        if (!isIronSourceInitialized.get()) return false

        if (placementInfo.placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.getInstance().activity ?: return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: IronSource: loading rewarded ad for placement: ${placementInfo.placementId}")

        updateUserPrivacySettings()
        // Rewarded callbacks are forwarded by instance id, like the interstitial ones.
        rewardedListenersByInstance[placementInfo.placementId] = getRewardedListener()
        // Setting the same dispatcher object again keeps it as the SDK's rewarded listener.
        IronSource.setISDemandOnlyRewardedVideoListener(rewardedDispatcher)
        setLoadRequestTime()
        // The outcome is routed through rewardedDispatcher by instance id, so the latest instance
        // to load this placement gets it.
        IronSource.loadISDemandOnlyRewardedVideo(activity, placementInfo.placementId)

        return true
    }

    private fun getRewardedListener(): ISDemandOnlyRewardedVideoListener {
        // A new listener is built per load. It reads this instance's request id and load time when
        // each callback fires.
        ironSourceRewardedListener = object : ISDemandOnlyRewardedVideoListener {
            override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
                try {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: IronSource: onRewardedVideoAdLoadSuccess: $instanceId")
                    setLoadSuccessTime()
                    rewardedAdListener?.onRewardedAdLoaded(instanceId, requestId, loadRequestTime)
                } catch (exception: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(exception)
                }
            }

            override fun onRewardedVideoAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
                try {
                    // A rewarded video failed to load and an ironSourceError object is returned.
                    rewardedAdListener?.onRewardedAdLoadFailed(instanceId, requestId, loadRequestTime, toMaxError(ironSourceError))
                } catch (exception: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(exception)
                }
            }

            override fun onRewardedVideoAdOpened(instanceId: String) {
                // Display is reported with a null argument, as for interstitials.
                rewardedAdListener?.onRewardedAdDisplayed(null)
            }

            override fun onRewardedVideoAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
                // Show failures forward only the raw SDK error code.
                rewardedAdListener?.onRewardedAdDisplayFailed(ironSourceError.getErrorCode());
            }

            override fun onRewardedVideoAdClicked(instanceId: String) {
                rewardedAdListener?.onRewardedAdClicked()
            }

            override fun onRewardedVideoAdRewarded(instanceId: String) {
                // The reward is forwarded as onUserRewarded with no amount, name or instance id.
                rewardedAdListener?.onUserRewarded()
            }

            override fun onRewardedVideoAdClosed(instanceId: String) {
                rewardedAdListener?.onRewardedAdHidden()
            }
        }

        return ironSourceRewardedListener!!
    }

    /**
     * Works like showInterstitialAd but uses the SDK's availability check for the placement id.
     * Each failure path here reports -5603.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) return

        // Ensure IronSource is initialized
        if (!isIronSourceInitialized.get()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        // Check if ad is ready
        if (IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: IronSource: showing rewarded ad for placement: $placementId")
            IronSource.showISDemandOnlyRewardedVideo(placementId)
        } else {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
        }
    }

    override fun destroyRewarded() {

    }

    /**
     * State shared by all instances and by initialize, which the caller uses without an instance.
     */
    companion object {
        /**
         * Volatile, so a write made by any instance's init block is seen by reads on other
         * threads.
         */
        @Volatile
        private var bannerAdListener: PSCustomAdapterBannerAdListener? = null

        @Volatile
        private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = null

        @Volatile
        private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = null

        /**
         * Each of these holds the listener the matching getter built for the latest load.
         */
        private var ironSourceBannerListener: ISDemandOnlyBannerListener? = null
        private var ironSourceInterstitialListener: ISDemandOnlyInterstitialListener? = null
        private var ironSourceRewardedListener: ISDemandOnlyRewardedVideoListener? = null
        /**
         * One flag for the whole process. Every load and show checks it, initialize sets it before
         * init reports back, and onInitFailed clears it.
         */
        private val isIronSourceInitialized = AtomicBoolean(false)

        /**
         * Keyed by the placement id used for the load. An entry is replaced by the next load of
         * the same id and is not removed anywhere in this class.
         */
        private val interstitialListenersByInstance = ConcurrentHashMap<String, ISDemandOnlyInterstitialListener>()
        private val rewardedListenersByInstance = ConcurrentHashMap<String, ISDemandOnlyRewardedVideoListener>()

        /**
         * Forwards each SDK callback to the listener stored under its instanceId. The safe call
         * drops a callback whose id has no entry.
         */
        private val interstitialDispatcher = object : ISDemandOnlyInterstitialListener {
            override fun onInterstitialAdReady(instanceId: String) {
                interstitialListenersByInstance[instanceId]?.onInterstitialAdReady(instanceId)
            }

            override fun onInterstitialAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
                interstitialListenersByInstance[instanceId]?.onInterstitialAdLoadFailed(instanceId, ironSourceError)
            }

            override fun onInterstitialAdOpened(instanceId: String) {
                interstitialListenersByInstance[instanceId]?.onInterstitialAdOpened(instanceId)
            }

            override fun onInterstitialAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
                interstitialListenersByInstance[instanceId]?.onInterstitialAdShowFailed(instanceId, ironSourceError)
            }

            override fun onInterstitialAdClicked(instanceId: String) {
                interstitialListenersByInstance[instanceId]?.onInterstitialAdClicked(instanceId)
            }

            override fun onInterstitialAdClosed(instanceId: String) {
                interstitialListenersByInstance[instanceId]?.onInterstitialAdClosed(instanceId)
            }
        }

        /**
         * Routes rewarded callbacks the same way, using rewardedListenersByInstance.
         */
        private val rewardedDispatcher = object : ISDemandOnlyRewardedVideoListener {
            override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
                rewardedListenersByInstance[instanceId]?.onRewardedVideoAdLoadSuccess(instanceId)
            }

            override fun onRewardedVideoAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
                rewardedListenersByInstance[instanceId]?.onRewardedVideoAdLoadFailed(instanceId, ironSourceError)
            }

            override fun onRewardedVideoAdOpened(instanceId: String) {
                rewardedListenersByInstance[instanceId]?.onRewardedVideoAdOpened(instanceId)
            }

            override fun onRewardedVideoAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
                rewardedListenersByInstance[instanceId]?.onRewardedVideoAdShowFailed(instanceId, ironSourceError)
            }

            override fun onRewardedVideoAdClicked(instanceId: String) {
                rewardedListenersByInstance[instanceId]?.onRewardedVideoAdClicked(instanceId)
            }

            override fun onRewardedVideoAdRewarded(instanceId: String) {
                rewardedListenersByInstance[instanceId]?.onRewardedVideoAdRewarded(instanceId)
            }

            override fun onRewardedVideoAdClosed(instanceId: String) {
                rewardedListenersByInstance[instanceId]?.onRewardedVideoAdClosed(instanceId)
            }
        }

        /**
         * Returns without effect when no activity is set, the flag is already true or the app id
         * config is missing. A null or empty app id also sends a no_app_id tracking event. Any
         * exception is logged, not rethrown.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.getInstance().activity ?: return

                if (isIronSourceInitialized.get()) return

                val appIdConfig = CustomAdapterController.getInstance().customAdapterAppIdConfig ?: return

                val appId = appIdConfig.ironSourceAppId
                if (appId == null || appId.isEmpty()) {
                    TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter", "ironsource", "no_app_id", "", "", "")
                    return
                }

                // Privacy values are pushed before the SDK starts, so consent is in place from
                // init onward.
                updateUserPrivacySettings()
                // The flag is set before init reports back and is cleared if onInitFailed fires,
                // so a later call can retry, and loads may be sent while init is still in
                // progress.
                isIronSourceInitialized.set(true)

                // All three legacy formats are requested, one for each load path in this class.
                val adFormats = listOf(IronSourceAds.AdFormat.BANNER, IronSourceAds.AdFormat.INTERSTITIAL, IronSourceAds.AdFormat.REWARDED)

                val initRequest = InitRequest
                        .Builder(appId)
                        .withLegacyAdFormats(adFormats)
                        .build()

                // The success callback only logs and tracks, since the flag is already true. A
                // failure clears the flag so a later initialize can try again.
                IronSourceAds.init(activity, initRequest, object : InitListener {
                    override fun onInitSuccess() {
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: IronSource: init success")
                        ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "ironsource", "success", "", "")
                    }

                    override fun onInitFailed(error: IronSourceError) {
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: IronSource: init fail")
                        isIronSourceInitialized.set(false)
                        ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "ironsource", "fail", "", "")
                    }
                })
            } catch (exception: Exception) {
                AdmonMediation.getInstance().getAdmonConfig().logException(exception)
            }
        }

        /**
         * Sends consent and the do-not-sell state, the latter as the metadata string "true" or
         * "false". A failure is only logged with Logger, and the caller carries on. It runs from
         * initialize and from every load.
         */
        private fun updateUserPrivacySettings() {
            try {
                IronSource.setConsent(CustomAdapterController.getInstance().getUserConsentStatus())

                IronSource.setMetaData("do_not_sell", (if (CustomAdapterController.getInstance().getDoNotSellStatus()) "true" else "false"))
            } catch (exception: Exception) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: IronSource: failed to update privacy settings: $exception")
            }
        }
    }

    /**
     * Turns an SDK error into a label followed by its code and message. For example, code 1055
     * with message "m" gives "TIMEOUT (1055: m)", and a code not listed, such as 42, gives
     * "INTERNAL_ERROR (42: ...)".
     */
    private fun toMaxError(ironSourceError: IronSourceError): String {
        var adapterError = "INTERNAL_ERROR"
        // Codes not matched by any branch keep the INTERNAL_ERROR default.
        when (ironSourceError.getErrorCode()) {
            508,
            600 -> adapterError = "NOT_INITIALIZED"
            520 -> adapterError = "NO_CONNECTION"
            509,
            606,
            1058,
            1158 -> adapterError = "NO_FILL"
            1025,
            1052,
            1055 -> adapterError = "TIMEOUT"
            1057 -> adapterError = "AD_EXPIRED"
        }
        // The raw code and message are kept after the label, so the original SDK error can still
        // be read in the forwarded string.
        return adapterError + " (" + ironSourceError.getErrorCode() + ": " + ironSourceError.getErrorMessage() + ")"
    }
}
