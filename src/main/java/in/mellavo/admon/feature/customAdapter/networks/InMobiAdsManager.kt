/*
 * Connects the InMobi SDK to the mediation layer's custom-adapter listeners for banner,
 * interstitial and rewarded ads. One instance serves one waterfall request: each load method
 * checks its listener field, SDK initialization, a non-empty placement id and a current activity,
 * then builds an InMobi ad object, applies extras and consent, stamps the request time and starts
 * the load. InMobi callbacks come back through the inner listener classes, which stamp the success
 * time, store any creative id in the shared extraInfo bundle and forward events to the
 * PSCustomAdapter listener singletons. The destroy methods null those listener fields, which makes
 * later loads return false and later callbacks log and return. The companion initialize must
 * finish SDK setup before any load can start.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.LinearLayout

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.AppIdConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.roundToInt

/**
 * currentWFRid is copied into requestId, which every load-success and load-failure callback hands
 * back so the receiver can match the result to the waterfall request that started it.
 */
class InMobiAdsManager(private val currentWFRid: Int) : NetworkInterface {

    private val requestId: Int = currentWFRid

    /**
     * Set by loadAdViewAd and cleared inside a block that destroyBanner posts to the UI thread, so
     * the field is volatile and the clear is seen on other threads.
     */
    @Volatile
    private var bannerAd: InMobiBanner? = null
    /**
     * Each load replaces the previous object; the matching destroy method only drops the reference
     * and the listener, and calls nothing on the ad.
     */
    private var interstitialAd: InMobiInterstitial? = null
    private var rewardedAd: InMobiInterstitial? = null

    /**
     * Each listener starts as the shared singleton. Once a destroy method sets it to null, the
     * matching load returns false, the matching show returns without any callback, and every
     * callback of that format logs and returns early.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()
    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()
    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()

    /**
     * Stamped just before each load call and passed back unchanged in the load callbacks;
     * loadSuccessTime is stamped when a load succeeds, so the two values bracket the load.
     */
    private var loadRequestTime: Long = 0L
    private var loadSuccessTime: Long = 0L
    /**
     * Holds at most one key, creative_id. It is written by whichever format's load last succeeded
     * with a non-empty creative id and is never cleared here, so a later load without a creative
     * id keeps the earlier value.
     */
    private var extraInfo: Bundle? = null
    /**
     * Changed only through incrementNotShownCount; nothing in this class resets it.
     */
    private var notShowCount: Int = 0

    /**
     * Set only when a banner load succeeds, so getBannerView returns null while the first load is
     * pending or after it failed, and again after destroyBanner.
     */
    private var loadedBannerAdView: InMobiBanner? = null

    override fun getNotShowCount(): Int = notShowCount

    override fun incrementNotShownCount() {
        notShowCount++
    }

    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadRequestTime(): Long = loadRequestTime

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadSuccessTime(): Long = loadSuccessTime

    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    override fun getExtraInfo(): Map<String, String> {
        val bundle = extraInfo
        return if (bundle != null) {
            // With only creative_id ever stored, the map is either empty or has that one entry;
            // for example a bundle holding creative_id=abc becomes a map of creative_id to abc.
            bundle.keySet().associateWith { bundle.get(it) as String }
        } else {
            emptyMap()
        }
    }

    /**
     * Without a current activity nothing happens, and the listener is not cleared either. With
     * one, destroying the views is posted to the UI thread while the listener is cleared right
     * away, so banner callbacks that arrive before the posted block runs are already ignored.
     */
    override fun destroyBanner() {
        try {
            val activity = AdmonMediationSettings.getInstance().activity

            if (activity != null) {
                bannerAd?.also { ad ->
                    activity.runOnUiThread {
                        ad.destroy()
                        bannerAd = null

                        // Also clears the view handed out by getBannerView, so callers stop
                        // receiving the destroyed banner.
                        loadedBannerAdView?.destroy()
                        loadedBannerAdView = null
                    }
                }

                bannerAdListener = null
            }
        } catch (ex: Exception) {
            // Failures are logged through the mediation config and not rethrown, so destroyBanner
            // never throws to its caller.
            AdmonMediation.getInstance().admonConfig.logException(ex)
        }
    }

    /**
     * Clearing the listener makes later loadInterstitialAd calls return false and
     * showInterstitialAd return without reporting anything.
     */
    override fun destroyInterstitial() {
        interstitialAd = null
        interstitialAdListener = null
    }

    override fun destroyRewarded() {
        rewardedAd = null
        rewardedAdListener = null
    }

    /**
     * Returns false with no side effects when the listener was cleared, the SDK is not
     * initialized, the placement id is empty or there is no activity. A true result only means the
     * load was started; the outcome arrives later through BannerAdListener.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) {
            return false
        }
        if (!InMobiSdk.isSDKInitialized()) {
            return false
        }

        val placementId = placementInfo.placementId

        if (placementId.isEmpty()) {
            return false
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: loading banner ad for placement: $placementId")

        val activity = AdmonMediationSettings.getInstance().activity

        if (activity == null) {
            return false
        }

        // The placement id must be a decimal number that fits in a Long, because toLong() throws
        // on anything else and this method does not catch it.
        val inMobiBannerAd = InMobiBanner(activity, placementId.toLong())
        inMobiBannerAd.apply {
            // Reading extras also pushes the current do-not-sell status to
            // InMobiPrivacyCompliance, so every load refreshes that global setting before it
            // starts.
            setExtras(extras)
            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            // With auto refresh off, a new banner is fetched only when this method is called
            // again.
            setEnableAutoRefresh(false)
            // A new BannerAdListener for each load, so its load-success and impression flags start
            // false for every banner.
            setListener(BannerAdListener())
        }
        bannerAd = inMobiBannerAd

        // Consent is set on the SDK on every load, before load() is called, using the status
        // CustomAdapterController reports at that moment.
        InMobiSdk.setPartnerGDPRConsent(consentObject)

        // The metrics are read only for their density, which converts the dp sizes below into
        // pixels.
        val displayMetrics = DisplayMetrics()
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Tablets get a 728 by 90 dp banner; every other device gets 320 by 50 dp.
        val dimensions = if (AndroidDeviceUtil.isTablet()) {
            728 to 90
        } else {
            320 to 50
        }
        val adWidthDp = dimensions.first
        val adHeightDp = dimensions.second

        // Stamped after all setup and just before the layout and load, so the measured time starts
        // at the load itself.
        setLoadRequestTime()

        // Each dp size is multiplied by the density and rounded; for example 320 by 50 dp at
        // density 2.75 gives 880 by 138 px, since 137.5 rounds up to 138.
        inMobiBannerAd.layoutParams = LinearLayout
            .LayoutParams(
                (adWidthDp * displayMetrics.density).roundToInt(),
                (adHeightDp * displayMetrics.density).roundToInt()
            )
        inMobiBannerAd.load()

        return true
    }

    /**
     * Applies the same guards, in the same order, as loadAdViewAd and returns false on any of
     * them; true means load() was called and the result arrives through InterstitialAdListener.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) {
            return false
        }
        if (!InMobiSdk.isSDKInitialized()) {
            return false
        }

        val placementId = placementInfo.placementId

        if (placementId.isEmpty()) {
            return false
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: loading interstitial ad for placement: $placementId")

        val activity = AdmonMediationSettings.getInstance().activity

        if (activity == null) {
            return false
        }

        // The listener receives the placement id string, so the callbacks report the id exactly as
        // it was configured instead of reading it back from the ad.
        val inMobiInterstitialAd = InMobiInterstitial(
            activity,
            placementId.toLong(),
            InterstitialAdListener(placementId)
        )
        inMobiInterstitialAd.setExtras(extras)
        interstitialAd = inMobiInterstitialAd

        InMobiSdk.setPartnerGDPRConsent(consentObject)

        setLoadRequestTime()

        inMobiInterstitialAd.load()

        return true
    }

    /**
     * Does nothing at all when the listener was cleared. Otherwise it reports -5603 when the SDK
     * is not initialized or the ad is not ready, and -5001 when no interstitial was built; the
     * placementId argument is used only in the log lines.
     */
    override fun showInterstitialAd(placementId: String) {
        val localInterstitialAdListener = interstitialAdListener ?: return

        if (!InMobiSdk.isSDKInitialized()) {
            localInterstitialAdListener.onInterstitialAdDisplayFailed(-5603)

            return
        }

        val localInterstitialAd = interstitialAd

        if (localInterstitialAd == null) {
            localInterstitialAdListener.onInterstitialAdDisplayFailed(-5001)

            return
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: showing interstitial ad for placement: $placementId")

        if (!localInterstitialAd.isReady) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: inmobi: interstitial ad not ready to show for placement: $placementId"
            )

            localInterstitialAdListener.onInterstitialAdDisplayFailed(-5603)

            return
        }

        // Later outcomes arrive through the impression, display-failed and dismissed callbacks of
        // InterstitialAdListener.
        localInterstitialAd.show()
    }

    /**
     * Rewarded ads use the same InMobiInterstitial type as interstitials; they differ only in the
     * attached RewardedAdListener, which tracks the reward unlock. The guards and their false
     * results match loadInterstitialAd.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) {
            return false
        }
        if (!InMobiSdk.isSDKInitialized()) {
            return false
        }

        val placementId = placementInfo.placementId

        if (placementId.isEmpty()) {
            return false
        }

        val activity = AdmonMediationSettings.getInstance().activity

        if (activity == null) {
            return false
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: loading rewarded ad for placement: $placementId")

        val inMobiInterstitialAd = InMobiInterstitial(
            activity,
            placementId.toLong(),
            RewardedAdListener(placementId)
        )
        inMobiInterstitialAd.setExtras(extras)
        rewardedAd = inMobiInterstitialAd

        InMobiSdk.setPartnerGDPRConsent(consentObject)

        setLoadRequestTime()

        inMobiInterstitialAd.load()

        return true
    }

    /**
     * Mirrors showInterstitialAd: silent when the listener was cleared, -5603 for an uninitialized
     * SDK or an ad that is not ready, -5001 when no rewarded ad was built.
     */
    override fun showRewardedAd(placementId: String) {
        val localRewardedAdListener = rewardedAdListener ?: return

        if (!InMobiSdk.isSDKInitialized()) {
            localRewardedAdListener.onRewardedAdDisplayFailed(-5603)

            return
        }

        val localRewardedAd = rewardedAd

        if (localRewardedAd == null) {
            localRewardedAdListener.onRewardedAdDisplayFailed(-5001)

            return
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: showing rewarded ad for placement: $placementId")

        if (!localRewardedAd.isReady) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded ad not ready to show for placement: $placementId")

            localRewardedAdListener.onRewardedAdDisplayFailed(-5603)

            return
        }

        localRewardedAd.show()
    }

    /**
     * Builds a new map on each read: tp is fixed and coppa is "1" for an age-restricted user,
     * otherwise "0". The do-not-sell status does not go into the map; it is applied globally as a
     * side effect.
     */
    private val extras: Map<String, String>
        private get() {
            val extras: MutableMap<String, String> = LinkedHashMap()

            extras["tp"] = "c_applovincustom"
            extras["coppa"] = if (CustomAdapterController.getInstance().getIsAgeRestrictedUserStatus()) "1" else "0"

            val doNotSellStatus = CustomAdapterController.getInstance().getDoNotSellStatus()

            InMobiPrivacyCompliance.setDoNotSell(doNotSellStatus)

            return extras
        }

    /**
     * Builds a new one-key JSON object on each read. If put throws, the error is only logged and
     * the empty object is still returned and sent to the SDK.
     */
    private val consentObject: JSONObject
        get() {
            val gdprObject = JSONObject()

            try {
                gdprObject.put(
                    "partner_gdpr_consent_available",
                    CustomAdapterController.getInstance().getUserConsentStatus()
                )
            } catch (ex: JSONException) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: failed to create consent JSON object: $ex")
            }

            return gdprObject
        }

    // Maps an InMobi request status to a MAX-style error name with the status ordinal and message
    private fun toMaxError(inMobiError: InMobiAdRequestStatus): String {
        // Only the banner load-failure path uses this mapping; interstitial and rewarded load
        // failures pass InMobi's raw message instead.
        val statusCode = inMobiError.statusCode
        val maxError = when (statusCode) {
            StatusCode.NO_ERROR -> "NO_ERROR"
            StatusCode.NETWORK_UNREACHABLE -> "NO_CONNECTION"
            StatusCode.NO_FILL -> "NO_FILL"
            StatusCode.REQUEST_INVALID -> "BAD_REQUEST"
            StatusCode.REQUEST_TIMED_OUT -> "TIMEOUT"
            StatusCode.INTERNAL_ERROR,
            StatusCode.GDPR_COMPLIANCE_ENFORCED,
            StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
            StatusCode.CALLED_FROM_WRONG_THREAD,
            StatusCode.LOW_MEMORY,
            StatusCode.MISSING_REQUIRED_DEPENDENCIES,
            StatusCode.INVALID_RESPONSE_IN_LOAD -> "INTERNAL_ERROR"
            StatusCode.SERVER_ERROR -> "SERVER_ERROR"
            StatusCode.AD_ACTIVE,
            StatusCode.EARLY_REFRESH_REQUEST,
            StatusCode.REPETITIVE_LOAD,
            StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
            StatusCode.REQUEST_PENDING -> "INVALID_LOAD_STATE"
            StatusCode.AD_NO_LONGER_AVAILABLE -> "AD_EXPIRED"
            StatusCode.MONETIZATION_DISABLED,
            StatusCode.CONFIGURATION_ERROR -> "INVALID_CONFIGURATION"
            else -> "UNSPECIFIED"
        }

        // The status ordinal and message are appended to the mapped name; for example a TIMEOUT
        // status with a null message gives "TIMEOUT (k: )", where k is that status's ordinal in
        // StatusCode.
        return "$maxError (${statusCode.ordinal}: ${inMobiError.message ?: ""})"
    }

    /**
     * Reports onAdViewAdDisplayed only after both load success and an impression have been seen,
     * in either order: each callback sets its own flag and fires the display event if the other
     * flag is already set. For example, an impression before load success sets
     * onAdImpressionCalled, and the later load success then fires the display.
     */
    private inner class BannerAdListener : BannerAdEventListener() {

        private var onAdLoadSucceededCalled = false
        private var onAdImpressionCalled = false

        override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            try {
                // return Unit.also { ... } logs and leaves the callback in one expression when
                // destroyBanner has already cleared the listener.
                val localBannerAdListener = bannerAdListener ?: return Unit.also {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadSuccess: bannerAdListener is null")
                }

                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadSucceeded: ${inMobiBanner.placementId}")

                // Stamped before the listener is told, so getLoadSuccessTime already holds the new
                // value when onAdViewAdLoaded runs.
                setLoadSuccessTime()

                val placementId = inMobiBanner.placementId.toString()

                // An empty or null creative id leaves extraInfo untouched, so an earlier value
                // stays in place.
                if (!TextUtils.isEmpty(adMetaInfo.creativeID)) {
                    val bundle = Bundle(1)
                    bundle.putString("creative_id", adMetaInfo.creativeID)
                    extraInfo = bundle
                }

                localBannerAdListener.onAdViewAdLoaded(placementId, requestId, loadRequestTime)

                // Assigned after the listener call, so during onAdViewAdLoaded getBannerView still
                // returns the previous view, which is null for a first load.
                loadedBannerAdView = inMobiBanner

                // Handles an impression that arrived before load success. It rereads
                // bannerAdListener instead of using the local copy, so a destroy in between
                // suppresses the event.
                if (onAdImpressionCalled) {
                    bannerAdListener?.onAdViewAdDisplayed()
                }

                onAdLoadSucceededCalled = true
            } catch (ex: Exception) {
                // If anything above throws before the flag below is set, onAdLoadSucceededCalled
                // stays false and a later impression will not report a display.
                AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadSucceeded: error: $ex"))
            }
        }

        override fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
            try {
                val localBannerAdListener = bannerAdListener ?: return Unit.also {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadFailed: bannerAdListener is null")
                }

                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadFailed: ${inMobiBanner.placementId} " + inMobiAdRequestStatus.message)

                // The error text is the mapped name plus the status ordinal and message, built by
                // toMaxError.
                val errorMessage = toMaxError(inMobiAdRequestStatus)

                localBannerAdListener.onAdViewAdLoadFailed(
                    inMobiBanner.placementId.toString(),
                    requestId,
                    loadRequestTime,
                    errorMessage
                )
            } catch (ex: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception("mediation log: max: customAdapter: External: inmobi: banner: onAdFailedToLoad: error: $ex")
                )
            }
        }

        /**
         * Clicks are forwarded without any flags, so each click callback sends one
         * onAdViewAdClicked.
         */
        override fun onAdClicked(inMobiBanner: InMobiBanner, clickMap: Map<Any, Any>) {
            val localBannerAdListener = bannerAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdClicked: bannerAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdClicked: ${inMobiBanner.placementId}")

            localBannerAdListener.onAdViewAdClicked()
        }

        /**
         * onAdDisplayed and onAdDismissed only log; the banner display event comes only from the
         * impression and load-success pairing.
         */
        override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
            if (bannerAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdDisplayed: bannerAdListener is null")

                return
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdDisplayed: ${inMobiBanner.placementId}")
        }

        override fun onAdDismissed(inMobiBanner: InMobiBanner) {
            if (bannerAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdDismissed: bannerAdListener is null")

                return
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdDismissed: ${inMobiBanner.placementId}")
        }

        /**
         * Sets its flag even when the display event is not sent yet, so the later load-success
         * callback can send it.
         */
        override fun onAdImpression(inMobiBanner: InMobiBanner) {
            val localBannerAdListener = bannerAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdImpression: bannerAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdImpression: ${inMobiBanner.placementId}")

            if (onAdLoadSucceededCalled) {
                localBannerAdListener.onAdViewAdDisplayed()
            }

            onAdImpressionCalled = true
        }
    }

    /**
     * Unlike the banner listener, it reports display straight from onAdImpression with the
     * creative id map, and passes InMobi's raw message on load failure.
     */
    private inner class InterstitialAdListener(
        private val placementId: String
    ) : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            try {
                val localInterstitialAdListener = interstitialAdListener ?: return Unit.also {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadSucceeded: interstitialAdListener is null")
                }

                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadSucceeded: $placementId")

                setLoadSuccessTime()

                if (!TextUtils.isEmpty(adMetaInfo.creativeID)) {
                    val bundle = Bundle(1)
                    bundle.putString("creative_id", adMetaInfo.creativeID)
                    extraInfo = bundle
                }

                // The placement id given at construction is reported back together with the
                // requestId and loadRequestTime of this instance.
                localInterstitialAdListener.onInterstitialAdLoaded(placementId, requestId, loadRequestTime)
            } catch (ex: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadSucceeded: error: $ex"))
            }
        }

        override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
            try {
                val localInterstitialAdListener = interstitialAdListener ?: return Unit.also {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadFailed: interstitialAdListener is null")
                }

                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadFailed: $placementId " + inMobiAdRequestStatus.message)

                // A null message becomes an empty string, so the listener always receives a
                // non-null error text.
                val errorMessage = inMobiAdRequestStatus.message ?: ""

                localInterstitialAdListener.onInterstitialAdLoadFailed(
                    placementId,
                    requestId,
                    loadRequestTime,
                    errorMessage
                )
            } catch (ex: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception("mediation log: max: customAdapter: External: inmobi: interstitial: onAdFailedToLoad: error: $ex")
                )
            }
        }

        override fun onAdClicked(ad: InMobiInterstitial, clickMap: Map<Any, Any>) {
            val localInterstitialAdListener = interstitialAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdClicked: interstitialAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdClicked: $placementId")

            localInterstitialAdListener.onInterstitialAdClicked()
        }

        /**
         * Only logs; the display event for the mediation layer is sent from onAdImpression.
         */
        override fun onAdDisplayed(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDisplayed: $placementId")
        }

        /**
         * A display failure reported by the SDK uses -5999, apart from the codes that
         * showInterstitialAd sends on its own checks.
         */
        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            val localInterstitialAdListener = interstitialAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDisplayFailed: interstitialAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDisplayFailed: $placementId")

            localInterstitialAdListener.onInterstitialAdDisplayFailed(-5999)
        }

        /**
         * Dismissal is reported to the mediation layer as the ad being hidden.
         */
        override fun onAdDismissed(ad: InMobiInterstitial) {
            val localInterstitialAdListener = interstitialAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDismissed: interstitialAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDismissed: $placementId")

            localInterstitialAdListener.onInterstitialAdHidden()
        }

        override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
            val localInterstitialAdListener = interstitialAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdImpression: interstitialAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdImpression: $placementId")

            // extraInfo is shared by all three formats, so this sends the creative id of whichever
            // load last stored one; it is null when none was ever stored, otherwise a map such as
            // creative_id to abc.
            val bundle = extraInfo
            val extras = bundle?.keySet()?.associateWith { bundle.getString(it) ?: "" }

            localInterstitialAdListener.onInterstitialAdDisplayed(extras)
        }
    }

    /**
     * Adds reward tracking to the interstitial-style callbacks: the reward is granted only at
     * dismissal, and only if the SDK unlocked rewards first.
     */
    private inner class RewardedAdListener(
        private val placementId: String
    ) : InterstitialAdEventListener() {
        /**
         * Belongs to the listener created for one load, so each rewarded ad starts with no reward
         * granted.
         */
        private var shouldGrantReward = false

        override fun onAdLoadSucceeded(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            try {
                val localRewardedAdListener = rewardedAdListener ?: return Unit.also {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdLoadSucceeded: rewardedAdListener is null")
                }

                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdLoadSucceeded: $placementId")

                setLoadSuccessTime()

                if (!TextUtils.isEmpty(adMetaInfo.creativeID)) {
                    val bundle = Bundle(1)
                    bundle.putString("creative_id", adMetaInfo.creativeID)
                    extraInfo = bundle
                }

                localRewardedAdListener.onRewardedAdLoaded(placementId, requestId, loadRequestTime)
            } catch (ex: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdLoadSucceeded: error: $ex"))
            }
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
            try {
                val localRewardedAdListener = rewardedAdListener ?: return Unit.also {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdLoadFailed: rewardedAdListener is null")
                }

                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: rewarded onAdLoadFailed: $placementId " + inMobiAdRequestStatus.message)

                // As for interstitials, the raw message is passed and a null one becomes empty.
                val errorMessage = inMobiAdRequestStatus.message ?: ""

                localRewardedAdListener.onRewardedAdLoadFailed(
                    placementId,
                    requestId,
                    loadRequestTime,
                    errorMessage
                )
            } catch (ex: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception("mediation log: max: customAdapter: External: inmobi: rewarded: onAdFailedToLoad: error: $ex")
                )
            }
        }

        override fun onAdClicked(ad: InMobiInterstitial, clickMap: Map<Any, Any>) {
            val localRewardedAdListener = rewardedAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdClicked: rewardedAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdClicked: $placementId")

            localRewardedAdListener.onRewardedAdClicked()
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDisplayed: $placementId")
        }

        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            val localRewardedAdListener = rewardedAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDisplayFailed: rewardedAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDisplayFailed: $placementId")

            // SDK-reported display failures use -5999, as in the interstitial listener.
            localRewardedAdListener.onRewardedAdDisplayFailed(-5999)
        }

        /**
         * Sends completion, then the reward if one was unlocked, then hidden, always in that
         * order. For example, a user who closes the ad before rewards unlock gets
         * onRewardedAdVideoCompleted and onRewardedAdHidden but no onUserRewarded.
         */
        override fun onAdDismissed(ad: InMobiInterstitial) {
            val localRewardedAdListener = rewardedAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDismissed: rewardedListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDismissed: $placementId")

            localRewardedAdListener.onRewardedAdVideoCompleted()

            if (shouldGrantReward) {
                localRewardedAdListener.onUserRewarded()
            }

            localRewardedAdListener.onRewardedAdHidden()
        }

        /**
         * The rewards map is ignored; only the fact that rewards were unlocked is kept, and
         * onAdDismissed reads it.
         */
        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>) {
            // With the listener cleared the flag is not set, though onAdDismissed would return
            // early in that case anyway.
            if (rewardedAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onRewardsUnlocked: rewardedAdListener is null")

                return
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onRewardsUnlocked: $placementId")

            shouldGrantReward = true
        }

        override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
            val localRewardedAdListener = rewardedAdListener ?: return Unit.also {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdImpression: rewardedAdListener is null")
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdImpression: $placementId")

            val bundle = extraInfo
            // Builds the same creative id map as the interstitial listener, from the same shared
            // extraInfo.
            val extras = bundle?.keySet()?.associateWith { bundle.getString(it) ?: "" }

            localRewardedAdListener.onRewardedAdDisplayed(extras)
        }
    }

    companion object {

        /**
         * Builds the same consent JSON as the consentObject property, but without an instance, so
         * initialize can use it.
         */
        private fun getConsentObject(): JSONObject {
            val gdprObject = JSONObject()

            try {
                gdprObject.put(
                    "partner_gdpr_consent_available",
                    CustomAdapterController.getInstance().getUserConsentStatus()
                )
            } catch (ex: JSONException) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: failed to create consent JSON object: $ex")
            }

            return gdprObject
        }

        /**
         * Returns early without an activity and skips everything when the SDK is already
         * initialized. A missing app id is tracked as no_app_id, while a null app id config does
         * nothing. SDK init is posted to the UI thread, so this returns before init completes, and
         * loads started before onInitializationComplete still return false.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.getInstance().activity

                if (activity == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: init failed - no activity")

                    return
                }

                if (!InMobiSdk.isSDKInitialized()) {
                    val appIdConfig: AppIdConfig? = CustomAdapterController.getInstance().customAdapterAppIdConfig

                    if (appIdConfig != null) {
                        val appId = appIdConfig.inMobiAppId

                        if (appId.isNullOrEmpty()) {
                            // Sends a tracking event and skips SDK init, so every later load
                            // returns false on the initialization check.
                            TrackingManager.getInstance().track("ad_tracking_dev", "ps_custom_adapter", "inmobi", "no_app_id", "", "", "")

                            return
                        }

                        activity.runOnUiThread {
                            // The consent status is read when the posted block runs, not when
                            // initialize was called.
                            InMobiSdk.init(activity, appId, getConsentObject(), object : SdkInitializationListener {
                                override fun onInitializationComplete(error: Error?) {
                                    // A null error means success; both outcomes log the SDK's
                                    // initialized state and send an init_callback tracking event
                                    // marked success or fail.
                                    if (error == null) {
                                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: init success: " + InMobiSdk.isSDKInitialized())

                                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                                            "",
                                            "init_callback",
                                            "inmobi",
                                            "success",
                                            "",
                                            ""
                                        )
                                    } else {
                                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: init fail: " + InMobiSdk.isSDKInitialized())

                                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                                            "",
                                            "init_callback",
                                            "inmobi",
                                            "fail",
                                            "",
                                            ""
                                        )
                                    }
                                }
                            })
                        }
                    }
                }
            } catch (ex: Exception) {
                // Any exception during setup is logged through the mediation config, so initialize
                // never throws to its caller.
                AdmonMediation.getInstance().admonConfig.logException(ex)
            }
        }
    }
}
