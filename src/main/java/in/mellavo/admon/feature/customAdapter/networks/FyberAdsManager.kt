/*
 * Connects the Inneractive ad SDK to the mediation layer's NetworkInterface for banner,
 * interstitial and rewarded ads, with one instance per waterfall request id. Each load method
 * checks its listener, the SDK's init state, the placement id and the current activity. It then
 * refreshes privacy settings, creates an ad spot with a unit controller, attaches a request
 * listener and sends the request. SDK callbacks are forwarded to shared adapter listeners together
 * with the request id and the load request time. Show methods use the spot stored by the matching
 * load, so load must come first on the same instance, and the companion's initialize must have
 * succeeded before any load can start.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * currentWFRid is copied into requestId, and every load callback passes that value back so the
 * mediation layer can match results to its waterfall request.
 */
class FyberAdsManager(private val currentWFRid: Int) : NetworkInterface {
    /**
     * Each spot is null until its load method creates it and becomes null again after the matching
     * destroy method; show methods report a display failure while it is null or not ready.
     */
    private var interstitialAd: InneractiveAdSpot? = null
    private var rewardedAd: InneractiveAdSpot? = null
    private var bannerAd: InneractiveAdSpot? = null
    /**
     * Same value as currentWFRid, kept for the listener calls.
     */
    private val requestId: Int = currentWFRid

    /**
     * Container made in loadAdViewAd before the request is sent; the SDK renders into it only
     * after a successful load, and getBannerView hands it to the host.
     */
    private var loadedBannerAdView: ViewGroup? = null

    /**
     * Changed only by incrementNotShownCount; nothing in this class resets it.
     */
    private var notShowCount = 0

    /**
     * Each listener starts as the shared singleton instance. A destroy method sets it to null,
     * after which the matching load returns false and late SDK callbacks are dropped by the safe
     * calls. Volatile makes that write visible to the threads that deliver callbacks.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()

    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()

    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()

    /**
     * Both stay 0 until the setters run; the load listeners report loadRequestTime, not
     * loadSuccessTime.
     */
    private var loadRequestTime = 0L
    private var loadSuccessTime = 0L
    /**
     * Set by the rewarded listener during playback and consumed in onAdDismissed, so a reward is
     * reported at most once per grant.
     */
    private var hasGrantedReward = false
    /**
     * Holds the creative id of the latest impression that had one. It is shared by all three
     * formats and is replaced, never cleared, so an impression without an id leaves the earlier
     * value in place.
     */
    private var extraInfo: Bundle? = null

    override fun getNotShowCount(): Int {
        return notShowCount
    }

    override fun incrementNotShownCount() {
        notShowCount++
    }

    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadRequestTime(): Long {
        return loadRequestTime
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadSuccessTime(): Long {
        return loadSuccessTime
    }

    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    /**
     * Turns the bundle into a map and drops keys whose value is not a String, since getString
     * gives null for them. Example: {"creative_id": "abc"} becomes {creative_id=abc}. With no
     * bundle stored yet, the result is an empty map, not null.
     */
    override fun getExtraInfo(): Map<String, String> {
        return extraInfo?.let { bundle ->
            bundle.keySet().mapNotNull { key ->
                bundle.getString(key)?.let { value ->
                    key to value
                }
            }.toMap()
        } ?: emptyMap()
    }

    /**
     * Destroys the SDK spot before dropping the references. Clearing the listener makes later
     * loadAdViewAd calls on this instance return false. Any exception is logged and not rethrown.
     */
    override fun destroyBanner() {
        try {
            bannerAd?.destroy()
            bannerAd = null
            loadedBannerAdView = null
            bannerAdListener = null
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
        }
    }

    /**
     * Same pattern as destroyBanner; after this, loadInterstitialAd returns false and
     * showInterstitialAd returns without a callback.
     */
    override fun destroyInterstitial() {
        try {
            interstitialAd?.destroy()
            interstitialAd = null
            interstitialAdListener = null
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
        }
    }

    /**
     * Same pattern as destroyBanner; after this, loadRewardedAd returns false and showRewardedAd
     * does nothing.
     */
    override fun destroyRewarded() {
        try {
            rewardedAd?.destroy()
            rewardedAd = null
            rewardedAdListener = null
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
        }
    }

    /**
     * Returns true only when a request was sent; the result arrives later through the request
     * listener. Every early false happens before any state changes, so a failed check leaves
     * earlier spots and times untouched.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false
        // The activity serves as the context for the RelativeLayout created below.
        val activity = AdmonMediationSettings.getInstance().getActivity() ?: return false
        Logger.d(
            CUSTOM_ADAPTER_TAG,
            "mediation log: max: customAdapter: external banner: Fyber: loading banner ad for placement: ${placementInfo.placementId}"
        )
        // Runs before each request so that consent changes made since the last load apply to this
        // one.
        updateUserPrivacySettings()
        val bannerAdViewController = InneractiveAdViewUnitController()
        // The events listener handles display events such as impression and click, which are
        // separate from the load result handled by the request listener.
        bannerAdViewController.eventsListener = getBannerViewListener()
        // The container exists before the request, so the success callback can bind the controller
        // to it.
        loadedBannerAdView = RelativeLayout(activity)
        bannerAd = InneractiveAdSpotManager.get().createSpot()
        bannerAd?.addUnitController(bannerAdViewController)
        bannerAd?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
                try {
                    // Once destroyBanner has cleared the listener, a late success is ignored and
                    // nothing is bound.
                    if (bannerAdListener != null) {
                        Logger.d(
                            CUSTOM_ADAPTER_TAG,
                            "mediation log: max: customAdapter: external: banner: Fyber: banner onAdLoaded"
                        )
                        // Recorded before the readiness check, so it is also set when the load is
                        // then reported as failed.
                        setLoadSuccessTime()
                        // Binds only when the spot still exists, reports ready and the container
                        // is present; in any other case the host gets a load failure with the
                        // reason "Invalid load state" instead of a view it cannot use.
                        if (bannerAd != null && bannerAd!!.isReady && loadedBannerAdView != null) {
                            bannerAdViewController.bindView(loadedBannerAdView)
                            bannerAdListener?.onAdViewAdLoaded(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime())
                        } else {
                            bannerAdListener?.onAdViewAdLoadFailed(
                                inneractiveAdSpot.requestedSpotId,
                                requestId,
                                getLoadRequestTime(),
                                "Invalid load state"
                            )
                        }
                    }
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onInneractiveFailedAdRequest(
                inneractiveAdSpot: InneractiveAdSpot,
                inneractiveErrorCode: InneractiveErrorCode,
            ) {
                try {
                    // The SDK error code is turned into a readable reason string by toMaxError.
                    bannerAdListener?.onAdViewAdLoadFailed(
                        inneractiveAdSpot.requestedSpotId,
                        requestId,
                        getLoadRequestTime(),
                        toMaxError(inneractiveErrorCode)
                    )
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }
        })
        // Set just before requestAd, so every callback for this request reports the time of this
        // request.
        setLoadRequestTime()
        val adRequest = InneractiveAdRequest(placementInfo.placementId)
        bannerAd?.requestAd(adRequest)
        // true means only that the request was dispatched, not that an ad was filled.
        return true
    }

    /**
     * Display events for the banner. Impression and click are forwarded; expand, collapse, resize
     * and browser events are ignored.
     */
    private fun getBannerViewListener(): InneractiveAdViewEventsListenerWithImpressionData {
        return object : InneractiveAdViewEventsListenerWithImpressionData {
            /**
             * A non-empty creative id replaces extraInfo. The display callback carries no data, so
             * the host reads the id through getExtraInfo.
             */
            override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot, adImpressionData: ImpressionData) {
                try {
                    val creativeId = adImpressionData.creativeId
                    if (!TextUtils.isEmpty(creativeId)) {
                        extraInfo = Bundle(1).apply {
                            putString("creative_id", creativeId)
                        }
                    }
                    bannerAdListener?.onAdViewAdDisplayed()
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }

            /**
             * The impression without data is ignored, so display is reported only from the variant
             * above.
             */
            override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot) {}

            override fun onAdClicked(inneractiveAdSpot: InneractiveAdSpot) {
                bannerAdListener?.onAdViewAdClicked()
            }

            override fun onAdWillOpenExternalApp(inneractiveAdSpot: InneractiveAdSpot) {}
            override fun onAdWillCloseInternalBrowser(inneractiveAdSpot: InneractiveAdSpot) {}
            override fun onAdExpanded(inneractiveAdSpot: InneractiveAdSpot) {}
            override fun onAdCollapsed(inneractiveAdSpot: InneractiveAdSpot) {}
            override fun onAdResized(inneractiveAdSpot: InneractiveAdSpot) {}
            override fun onAdEnteredErrorState(
                inneractiveAdSpot: InneractiveAdSpot,
                adDisplayError: InneractiveUnitController.AdDisplayError,
            ) {
                // Any display error, whatever adDisplayError holds, is reported with the same
                // fixed code.
                bannerAdListener?.onAdViewAdDisplayFailed(-5603)
            }
        }
    }

    /**
     * Same checks as the banner load, but no view is needed, so the activity is only checked to be
     * present.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) return false
        AdmonMediationSettings.getInstance().getActivity() ?: return false
        if (placementInfo.placementId.isEmpty()) return false
        Logger.d(
            CUSTOM_ADAPTER_TAG,
            "mediation log: max: customAdapter: external: interstitial: Fyber: loading interstitial ad for placement: ${placementInfo.placementId}"
        )
        updateUserPrivacySettings()
        interstitialAd = InneractiveAdSpotManager.get().createSpot()
        val interstitialController = InneractiveFullscreenUnitController()
        // A video content controller is added before the unit controller is attached to the spot.
        interstitialController.addContentController(InneractiveFullscreenVideoContentController())
        interstitialAd?.addUnitController(interstitialController)
        interstitialAd?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
                try {
                    // A success after destroyInterstitial has cleared the listener is dropped.
                    if (interstitialAdListener != null) {
                        Logger.d(
                            CUSTOM_ADAPTER_TAG,
                            "mediation log: max: customAdapter: external: interstitial: Fyber: interstitial onAdLoaded"
                        )
                        setLoadSuccessTime()
                        // No readiness check is done here; readiness is checked in
                        // showInterstitialAd.
                        interstitialAdListener?.onInterstitialAdLoaded(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime())
                    }
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onInneractiveFailedAdRequest(
                inneractiveAdSpot: InneractiveAdSpot,
                inneractiveErrorCode: InneractiveErrorCode,
            ) {
                try {
                    // The SDK error is passed through toMaxError, as for banners.
                    interstitialAdListener?.onInterstitialAdLoadFailed(
                        inneractiveAdSpot.requestedSpotId,
                        requestId,
                        getLoadRequestTime(),
                        toMaxError(inneractiveErrorCode)
                    )
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }
        })
        // Time set just before the request so callbacks report this request's time.
        setLoadRequestTime()
        val adRequest = InneractiveAdRequest(placementInfo.placementId)
        interstitialAd?.requestAd(adRequest)
        return true
    }

    /**
     * Each failed check reports a display failure: -5603 when the SDK is not initialized or the ad
     * is not ready, -5001 when there is no activity. With no listener it returns silently.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) return
        if (!InneractiveAdManager.wasInitialized()) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }
        val activity = AdmonMediationSettings.getInstance().getActivity()
        if (activity == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        // Covers a missing load, a failed load and a spot cleared by destroyInterstitial.
        if (interstitialAd == null || !interstitialAd!!.isReady) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        // If the selected controller is not a fullscreen controller, the cast gives null and
        // nothing is shown, with no callback.
        val interstitialController = interstitialAd?.selectedUnitController as? InneractiveFullscreenUnitController
        // Attached right before show, so every event from this showing goes to a fresh listener.
        interstitialController?.eventsListener = getInterstitialAdEventListener()
        interstitialController?.show(activity)
    }

    /**
     * Forwards impression, click, error and dismissal to the interstitial listener; browser and
     * external-app events are ignored.
     */
    private fun getInterstitialAdEventListener(): InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot, adImpressionData: ImpressionData) {
                try {
                    val creativeId = adImpressionData.creativeId
                    if (!TextUtils.isEmpty(creativeId)) {
                        extraInfo = Bundle(1).apply {
                            putString("creative_id", creativeId)
                        }
                    }
                    // Unlike getExtraInfo, a key without a String value maps to "" instead of
                    // being dropped. If no creative id has ever been stored, the map is null.
                    val extraInfoMap = extraInfo?.let { bundle ->
                        bundle.keySet().associateWith { key -> bundle.getString(key) ?: "" }
                    }
                    interstitialAdListener?.onInterstitialAdDisplayed(extraInfoMap)
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot) {}

            override fun onAdClicked(inneractiveAdSpot: InneractiveAdSpot) {
                interstitialAdListener?.onInterstitialAdClicked()
            }

            override fun onAdEnteredErrorState(
                inneractiveAdSpot: InneractiveAdSpot,
                adDisplayError: InneractiveUnitController.AdDisplayError,
            ) {
                // A display error after show is reported with the same fixed code as an ad that
                // was not ready.
                interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            }

            override fun onAdDismissed(inneractiveAdSpot: InneractiveAdSpot) {
                // Dismissal is reported as the ad being hidden.
                interstitialAdListener?.onInterstitialAdHidden()
            }

            override fun onAdWillOpenExternalApp(inneractiveAdSpot: InneractiveAdSpot) {}

            override fun onAdWillCloseInternalBrowser(inneractiveAdSpot: InneractiveAdSpot) {}
        }
    }

    /**
     * Mirrors loadInterstitialAd with a separate spot, controller and listener, so the two formats
     * can load at the same time on one instance.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false
        AdmonMediationSettings.getInstance().getActivity() ?: return false
        Logger.d(
            CUSTOM_ADAPTER_TAG,
            "mediation log: max: customAdapter: external rewarded: Fyber: loading rewarded ad for placement: ${placementInfo.placementId}"
        )
        updateUserPrivacySettings()
        rewardedAd = InneractiveAdSpotManager.get().createSpot()
        val rewardedController = InneractiveFullscreenUnitController()
        rewardedController.addContentController(InneractiveFullscreenVideoContentController())
        rewardedAd?.addUnitController(rewardedController)
        // Only load success or failure is handled here; reward and display events are wired in
        // showRewardedAd.
        rewardedAd?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
                try {
                    // A success after destroyRewarded is dropped.
                    if (rewardedAdListener != null) {
                        Logger.d(
                            CUSTOM_ADAPTER_TAG,
                            "mediation log: max: customAdapter: external: rewarded: Fyber: onAdLoaded"
                        )
                        setLoadSuccessTime()
                        rewardedAdListener?.onRewardedAdLoaded(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime())
                    }
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onInneractiveFailedAdRequest(
                inneractiveAdSpot: InneractiveAdSpot,
                inneractiveErrorCode: InneractiveErrorCode,
            ) {
                try {
                    // Load failures carry the reason string from toMaxError.
                    rewardedAdListener?.onRewardedAdLoadFailed(
                        inneractiveAdSpot.requestedSpotId,
                        requestId,
                        getLoadRequestTime(),
                        toMaxError(inneractiveErrorCode)
                    )
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }
        })
        // Time set just before the request so callbacks report this request's time.
        setLoadRequestTime()
        val adRequest = InneractiveAdRequest(placementInfo.placementId)
        rewardedAd?.requestAd(adRequest)
        return true
    }

    /**
     * Fails with the same codes as showInterstitialAd: -5603 when the SDK is not initialized or
     * the ad is not ready, -5001 when there is no activity.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) return
        if (!InneractiveAdManager.wasInitialized()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }
        val activity = AdmonMediationSettings.getInstance().getActivity()
        if (activity == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        if (rewardedAd == null || !rewardedAd!!.isReady) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }
        // A non-fullscreen controller gives null here, so neither listener is set and nothing is
        // shown.
        val rewardedController = rewardedAd?.selectedUnitController as? InneractiveFullscreenUnitController
        // The event listener and the reward listener are both set before show, so a reward granted
        // during playback is recorded before dismissal.
        rewardedController?.eventsListener = getRewardedAdEventListener()
        // The reward is reported to the listener only once the ad is dismissed
        rewardedController?.setRewardedListener { _ ->
            hasGrantedReward = true
        }
        // Nothing is shown if the cast above gave null.
        rewardedController?.show(activity)
    }

    /**
     * Forwards display events to the rewarded listener and turns the recorded reward into
     * onUserRewarded when the ad is dismissed.
     */
    private fun getRewardedAdEventListener(): InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot, adImpressionData: ImpressionData) {
                try {
                    val creativeId = adImpressionData.creativeId
                    if (!TextUtils.isEmpty(creativeId)) {
                        extraInfo = Bundle(1).apply {
                            putString("creative_id", creativeId)
                        }
                    }
                    // Builds the same map as the interstitial impression: "" for non-String
                    // values, null if nothing has been stored.
                    val extraInfoMap = extraInfo?.let { bundle ->
                        bundle.keySet().associateWith { key -> bundle.getString(key) ?: "" }
                    }
                    rewardedAdListener?.onRewardedAdDisplayed(extraInfoMap)
                } catch (e: Exception) {
                    AdmonMediation.getInstance().getAdmonConfig().logException(e)
                }
            }

            override fun onAdImpression(inneractiveAdSpot: InneractiveAdSpot) {}

            override fun onAdClicked(inneractiveAdSpot: InneractiveAdSpot) {
                rewardedAdListener?.onRewardedAdClicked()
            }

            override fun onAdWillOpenExternalApp(inneractiveAdSpot: InneractiveAdSpot) {}

            override fun onAdWillCloseInternalBrowser(inneractiveAdSpot: InneractiveAdSpot) {}

            override fun onAdEnteredErrorState(
                inneractiveAdSpot: InneractiveAdSpot,
                adDisplayError: InneractiveUnitController.AdDisplayError,
            ) {
                // Any display error is reported with the fixed code, regardless of adDisplayError.
                rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            }

            override fun onAdDismissed(inneractiveAdSpot: InneractiveAdSpot) {
                // If the reward fired before dismissal, the flag is cleared, onUserRewarded is
                // sent and then onRewardedAdHidden. If it never fired, only onRewardedAdHidden is
                // sent. Clearing the flag keeps a later showing from re-sending the same reward.
                if (hasGrantedReward) {
                    hasGrantedReward = false
                    rewardedAdListener?.onUserRewarded()
                }
                rewardedAdListener?.onRewardedAdHidden()
            }
        }
    }

    /**
     * Maps the SDK error onto a shorter category and keeps the raw enum name. Example:
     * CONNECTION_TIMEOUT gives "TIMEOUT (CONNECTION_TIMEOUT)", and a code not listed gives
     * "INTERNAL_ERROR (<name>)".
     */
    private fun toMaxError(inneractiveErrorCode: InneractiveErrorCode): String {
        val errorCode = when (inneractiveErrorCode) {
            InneractiveErrorCode.NO_FILL -> "NO_FILL"
            InneractiveErrorCode.SERVER_INTERNAL_ERROR -> "SERVER_ERROR"
            InneractiveErrorCode.SERVER_INVALID_RESPONSE -> "BAD_REQUEST"
            // All three timeout kinds fall into one category; the enum name in the result still
            // tells them apart.
            InneractiveErrorCode.CONNECTION_TIMEOUT,
            InneractiveErrorCode.LOAD_TIMEOUT,
            InneractiveErrorCode.IN_FLIGHT_TIMEOUT,
            -> "TIMEOUT"

            InneractiveErrorCode.CONNECTION_ERROR -> "NO_CONNECTION"
            // Both not-initialized codes report the same category.
            InneractiveErrorCode.SDK_NOT_INITIALIZED,
            InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR,
            -> "NOT_INITIALIZED"

            else -> "INTERNAL_ERROR"
        }
        // The raw name is appended so the exact SDK code is kept in logs and callbacks.
        return "$errorCode (${inneractiveErrorCode.name})"
    }

    /**
     * Shared by every instance, so SDK initialization and privacy updates happen process-wide and
     * not per request.
     */
    companion object {
        /**
         * Tag for every log line written by this adapter.
         */
        private const val CUSTOM_ADAPTER_TAG = "customAdapter: "

        /**
         * Does nothing if there is no activity or the SDK is already initialized, so repeated
         * calls are harmless. It needs an app id config with a non-empty id: a null config does
         * nothing, and an empty id is tracked as no_app_id. The init result is only logged and
         * tracked; loads later check wasInitialized.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.getInstance().getActivity() ?: return
                if (!InneractiveAdManager.wasInitialized()) {
                    val customAdapterAppIdConfig = CustomAdapterController.getInstance().customAdapterAppIdConfig
                    if (customAdapterAppIdConfig != null) {
                        val appId = customAdapterAppIdConfig.fyberAppId
                        if (!appId.isNullOrEmpty()) {
                            // Privacy values are set before initialize so they apply from the
                            // first request.
                            updateUserPrivacySettings()
                            // Mediation name and version are set before initialize is called.
                            InneractiveAdManager.setMediationName("acmeCustomMediation")
                            InneractiveAdManager.setMediationVersion("1.0.0")
                            // The callback runs after the SDK finishes. Only SUCCESSFULLY counts
                            // as success; any other status is logged with its value and tracked as
                            // fail.
                            InneractiveAdManager.initialize(activity, appId) { status ->
                                if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                                    Logger.d(
                                        CUSTOM_ADAPTER_TAG,
                                        "mediation log: max: customAdapter: external: Fyber: init success"
                                    )
                                    // Tracks an init_callback event for this network with outcome
                                    // success; the other fields are left empty.
                                    ExternalCustomAdapterController.sendCustomAdapterTracking(
                                        "",
                                        "init_callback",
                                        "fyber",
                                        "success",
                                        "",
                                        ""
                                    )
                                } else {
                                    Logger.d(
                                        CUSTOM_ADAPTER_TAG,
                                        "mediation log: max: customAdapter: external: Fyber: init fail: $status"
                                    )
                                    // Same event as on success, but with outcome fail.
                                    ExternalCustomAdapterController.sendCustomAdapterTracking(
                                        "",
                                        "init_callback",
                                        "fyber",
                                        "fail",
                                        "",
                                        ""
                                    )
                                }
                            }
                        } else {
                            // The missing app id goes to the dev tracking category, not the
                            // adapter tracking used for init callbacks.
                            TrackingManager.getInstance().track(
                                "ad_tracking_dev",
                                "ps_custom_adapter",
                                "fyber",
                                "no_app_id",
                                "",
                                "",
                                ""
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().getAdmonConfig().logException(e)
            }
        }

        /**
         * Clears both stored privacy values first and then sets them from the controller's current
         * state, so nothing from an earlier call carries over. Failures are only logged, and the
         * calling load continues with whatever the SDK holds.
         */
        private fun updateUserPrivacySettings() {
            try {
                InneractiveAdManager.clearGdprConsentData()
                InneractiveAdManager.clearUSPrivacyString()
                // Consent comes from the controller's current consent status every time this runs.
                InneractiveAdManager.setGdprConsent(CustomAdapterController.getInstance().getUserConsentStatus())
                // IAB US privacy string: the third character marks an opt-out of sale
                InneractiveAdManager.setUSPrivacyString(
                    if (CustomAdapterController.getInstance().getDoNotSellStatus()) {
                        "1YY-"
                    } else {
                        "1YN-"
                    }
                )
            } catch (e: Exception) {
                Logger.d(CUSTOM_ADAPTER_TAG, "mediation log: max: customAdapter: external fyber: failed to update privacy settings: $e")
            }
        }
    }
}
