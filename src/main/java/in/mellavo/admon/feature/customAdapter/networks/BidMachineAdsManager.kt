/*
 * Adapts the BidMachine SDK to the mediation layer's NetworkInterface for banner, interstitial and
 * rewarded ads. The companion's initialize() must run first: it sets the shared initialized flag
 * that every load and show call checks, then starts the SDK on the UI thread with the configured
 * source id. Each load builds a request with an optional price floor and refreshed privacy
 * settings, creates the SDK ad object on the UI thread, and gets results through an inner listener
 * class. That listener stores the loaded ad, records timing and creative id, and forwards events
 * to the external singleton listener for that format. Show calls check expiry and readiness before
 * showing, and destroy calls release the ad on the UI thread and drop the external listener.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.os.Bundle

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

import io.bidmachine.BidMachine
import io.bidmachine.CustomParams
import io.bidmachine.InitializationCallback
import io.bidmachine.PriceFloorParams
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance serves one waterfall request: currentWFRid is echoed as requestId in every load
 * callback, and the timing, count and extra-info fields are shared by all three ad formats of this
 * instance.
 */
class BidMachineAdsManager(private val currentWFRid: Int) : NetworkInterface {
    private val requestId = currentWFRid
    /**
     * Counts how often the mediation layer reported the loaded ad as not shown; only
     * incrementNotShownCount changes it, and nothing here resets it.
     */
    private var notShowCount = 0
    private var loadRequestTime: Long = 0L
    private var loadSuccessTime: Long = 0L
    /**
     * Holds the creative id of the most recently loaded ad of any format; a load whose creative id
     * is not a valid string leaves the previous bundle in place.
     */
    private var extraInfo: Bundle? = null
    /**
     * Set by the rewarded listener when the SDK grants a reward and consumed on close, so the
     * reward is forwarded once per ad and only after the ad is dismissed.
     */
    private var hasGrantedReward = false

    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var bannerAd: BannerView? = null

    companion object {
        /**
         * Process-wide flag shared by all instances; true means initialization was started with a
         * source id, not that onInitialized has fired, and every load and show call refuses to run
         * while it is false.
         */
        internal val initialized = AtomicBoolean()

        fun initialize() {
            try {
                val activity = AdmonMediationSettings.getInstance().activity
                if (activity != null) {
                    // compareAndSet lets only the first caller past this point; concurrent or
                    // repeated calls return at once while the flag is set. With no activity the
                    // flag is never touched, so a later call can still initialize.
                    if (!initialized.compareAndSet(false, true)) return

                    val customAdapterAppIdConfig =
                        CustomAdapterController.getInstance().customAdapterAppIdConfig
                    if (customAdapterAppIdConfig == null) {
                        // The flag is cleared so a later call can retry once the app-id config is
                        // available.
                        initialized.set(false)
                        return;
                    }

                    // A missing source id becomes an empty string, so null and empty take the same
                    // failure path below.
                    val sourceId = customAdapterAppIdConfig.bidMachineSourceId ?: ""

                    if (sourceId.isEmpty()) {
                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                            "",
                            "init_callback",
                            "bidmachine",
                            "fail",
                            "no_source_id",
                            ""
                        )
                        // After the failure is tracked the flag is cleared, so the adapter stays
                        // unusable until initialize is called again with a source id.
                        initialized.set(false)
                        return
                    }

                    // SDK setup is posted to the UI thread, so initialize returns before it runs;
                    // only success is tracked, as the callback overrides only onInitialized.
                    activity.runOnUiThread {
                        BidMachine.setLoggingEnabled(true)
                        BidMachine.setTestMode(false)
                        BidMachine.initialize(
                            activity.applicationContext,
                            sourceId,
                            object : InitializationCallback {
                                override fun onInitialized() {
                                    Logger.d("customAdapter: ","external adapter: bidMachine network initialization success")
                                    ExternalCustomAdapterController.sendCustomAdapterTracking(
                                        "",
                                        "init_callback",
                                        "bidmachine",
                                        "success",
                                        "",
                                        ""
                                    )
                                }
                            }
                        )
                    }
                }
            } catch (e: Exception) {
                // Exceptions are logged and not rethrown, so callers get no signal that
                // initialization failed.
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }

    override fun sendBannerShowCall() {
        super.sendBannerShowCall()
    }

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
        return bannerAd
    }

    /**
     * Copies the bundle into a map, dropping null keys and keys without a string value; with no
     * stored bundle the result is empty, and after a load with creative id abc it is
     * {creative_id=abc}.
     */
    override fun getExtraInfo(): Map<String, String> {
        val bundle = extraInfo
        if (bundle != null) {
            return bundle.keySet().map { key ->
                key?.let {
                    bundle.getString(key)?.let {
                        Pair(key, it)
                    }
                }
            }.filterNotNull().toMap()
        } else {
            return mapOf()
        }
    }

    /**
     * Reads the clearing price from the stored ad's auction result: adType 1 reads the
     * interstitial, 2 the banner, 3 the rewarded; an unknown type, a missing ad or a missing
     * auction result all give -1.0.
     */
    override fun getActualShownCpm(adType: Int): Double {
        return when (adType) {
            1 -> interstitialAd?.auctionResult?.price ?: -1.0
            3 -> rewardedAd?.auctionResult?.price ?: -1.0
            2 -> bannerAd?.auctionResult?.price ?: -1.0
            else -> -1.0
        }
    }

    override fun destroyBanner() {
        // The banner view is released on the UI thread, while the external listener is cleared at
        // once on the calling thread. With no activity the view is kept but the listener is still
        // cleared, and from then on loadAdViewAd returns false for this instance.
        try {
            AdmonMediationSettings.getInstance().activity?.runOnUiThread {
                bannerAd?.setListener(null)
                bannerAd?.destroy()
                bannerAd = null
            }
            bannerAdListener = null
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    override fun destroyInterstitial() {
        try {
            // Same order as destroyBanner: the SDK listener is detached before destroy, and after
            // this runs loadInterstitialAd returns false and showInterstitialAd does nothing.
            AdmonMediationSettings.getInstance().activity?.runOnUiThread {
                interstitialAd?.setListener(null)
                interstitialAd?.destroy()
                interstitialAd = null
            }
            interstitialAdListener = null
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    override fun destroyRewarded() {
        try {
            // Mirrors destroyInterstitial for the rewarded ad; afterwards loadRewardedAd returns
            // false and showRewardedAd does nothing.
            AdmonMediationSettings.getInstance().activity?.runOnUiThread {
                rewardedAd?.setListener(null)
                rewardedAd?.destroy()
                rewardedAd = null
            }
            rewardedAdListener = null
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Starts as the shared external banner listener and becomes null only in destroyBanner;
     * Volatile makes that clearing visible to UI-thread callbacks and later load calls.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()
    /**
     * Returns true once the load is posted to the UI thread, not once it succeeds; the outcome
     * arrives later through BannerAdListener. False means nothing was started: destroyed, not
     * initialized, empty placement id or no activity.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) return false

        val isAdapterInitialized = initialized.get();
        if (!isAdapterInitialized) return false;

        if (placementInfo.placementId.isEmpty()) return false
        val activity = AdmonMediationSettings.getInstance().activity ?: return false

        Logger.d("customAdapter: ","mediation log: max: customAdapter: external banner: BidMachine: loading banner ad for placement: ${placementInfo.placementId}")

        activity.runOnUiThread {
            // Tablets request 728x90, other devices 320x50.
            val bannerSize =
                if (AndroidDeviceUtil.isTablet()) BannerSize.Size_728x90 else BannerSize.Size_320x50
            bannerAd = BannerView(activity.applicationContext)
            bannerAd?.setListener(BannerAdListener(placementInfo.placementId))
            // The request time is taken on the UI thread just before load, and this is the value
            // passed back in the banner load callbacks.
            setLoadRequestTime()

            val request = createBannerRequestWithParameters(bannerSize, placementInfo)
            bannerAd?.load(request)
        }
        return true
    }

    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false

        val isAdapterInitialized = initialized.get();
        if (!isAdapterInitialized) return false;

        val activity = AdmonMediationSettings.getInstance().activity
        if (activity == null) return false
        if (placementInfo.placementId.isEmpty()) return false

        Logger.d("customAdapter: ","mediation log: max: customAdapter: external: interstitial: BidMachine: loading interstitial ad for placement: ${placementInfo.placementId}")
        // Unlike the banner path, the request time is recorded before the UI-thread post, so it
        // includes any wait for the UI thread.
        setLoadRequestTime()
        activity.runOnUiThread {
            // A fresh ad object replaces any earlier one on every load; the listener keeps this
            // placement id for its callbacks.
            interstitialAd = InterstitialAd(activity.applicationContext)
            interstitialAd?.setListener(InterstitialAdListener(placementInfo.placementId))
            val request = createInterstitialRequestWithParameters(placementInfo)
            interstitialAd?.load(request)
        }
        return true
    }

    /**
     * Every failure is reported through the display-failed callback with a code rather than
     * thrown; if destroyInterstitial cleared the listener the call does nothing. The placementId
     * argument is not used: the most recently stored ad is shown.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener != null) {

            val isAdapterInitialized = initialized.get();
            if (!isAdapterInitialized) {
                interstitialAdListener?.onInterstitialAdDisplayFailed(
                    -5603
                )
                return
            }

            val activity = AdmonMediationSettings.getInstance().activity
            if (activity == null) {
                interstitialAdListener?.onInterstitialAdDisplayFailed(
                    -5001
                )
                return
            }

            activity.runOnUiThread {
                interstitialAd?.let {
                    // Expiry is checked before canShow, so an expired ad reports its own code even
                    // if canShow would also be false; a null ad falls to the elvis branch and gets
                    // the same code as an ad that cannot show.
                    if (it.isExpired)
                        interstitialAdListener?.onInterstitialAdDisplayFailed(
                            -5602
                        )
                    else if (it.canShow())
                        it.show()
                    else
                        interstitialAdListener?.onInterstitialAdDisplayFailed(
                            -5603
                        )
                } ?: interstitialAdListener?.onInterstitialAdDisplayFailed(
                    -5603
                )
            }

        }
    }

    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()
    /**
     * Same contract as loadInterstitialAd: true only means the load was posted, and the result
     * comes through RewardedAdListener.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false

        val isAdapterInitialized = initialized.get();
        if (!isAdapterInitialized) return false;

        if (placementInfo.placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.getInstance().activity ?: return false
        Logger.d("customAdapter: ","mediation log: max: customAdapter: external rewarded: BidMachine: loading rewarded ad for placement: ${placementInfo.placementId}")

        setLoadRequestTime();
        activity.runOnUiThread {
            rewardedAd = RewardedAd(activity.applicationContext)
            rewardedAd?.setListener(RewardedAdListener(placementInfo.placementId))

            val request = createRewardedRequestWithParameters(placementInfo)
            rewardedAd?.load(request)
        }
        return true
    }

    /**
     * Same checks, order and codes as showInterstitialAd, applied to the stored rewarded ad.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener != null) {

            val isAdapterInitialized = initialized.get();
            if (!isAdapterInitialized) {
                rewardedAdListener?.onRewardedAdDisplayFailed(
                    -5603
                )
                return
            }

            val activity = AdmonMediationSettings.getInstance().activity
            if (activity == null) {
                rewardedAdListener?.onRewardedAdDisplayFailed(
                    -5001
                )
                return
            }

            activity.runOnUiThread {
                rewardedAd?.let {
                    if (it.isExpired)
                        rewardedAdListener?.onRewardedAdDisplayFailed(
                            -5602
                        )
                    else if (it.canShow())
                        it.show()
                    else
                        rewardedAdListener?.onRewardedAdDisplayFailed(
                            -5603
                        )
                } ?: rewardedAdListener?.onRewardedAdDisplayFailed(
                    -5603
                )
            }

        }
    }

    // Maps BidMachine error codes to readable error names
    private fun toMaxError(bmError: BMError): String {
        // For example code 103 with message m gives NO_FILL (103: m); any code not listed becomes
        // UNSPECIFIED.
        val adapterError = when (bmError.code) {
            110 -> "BAD_REQUEST"
            101, 106, 108 -> "INTERNAL_ERROR"
            109, 200 -> "SERVER_ERROR"
            102 -> "TIMEOUT"
            103 -> "NO_FILL"
            100 -> "NO_CONNECTION"
            107 -> "AD_EXPIRED"
            else -> "UNSPECIFIED"
        }

        return "$adapterError (${bmError.code}: ${bmError.message})"
    }

    /**
     * A missing auction result gives null, which the load callbacks treat as no creative id.
     */
    private fun getCreativeId(auctionResult: AuctionResult?): String? {
        return auctionResult?.creativeId
    }

    private fun createBannerRequestWithParameters(
        bannerSize: BannerSize, placementInfo: PlacementInfo
    ): BannerRequest {
        val builder = BannerRequest.Builder()
        builder.setSize(bannerSize)

        // A positive cpm sets a floor one cent above it, e.g. cpm 1.50 gives a floor of 1.51, and
        // tags the request with the mediation_mode param; a cpm of zero or less sends the request
        // with neither.
        if (placementInfo.cpm > 0) {
            builder.setPriceFloorParams(PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01))
            builder.setCustomParams(CustomParams().addParam("mediation_mode", "sampleCustomMediation"))
        }

        // Privacy settings are pushed to the SDK on every request, so a consent or do-not-sell
        // change since the last load takes effect on the next one.
        updatePrivacySettings()
        return builder.build() as BannerRequest
    }

    private fun createInterstitialRequestWithParameters(placementInfo: PlacementInfo):InterstitialRequest {
        val builder = InterstitialRequest.Builder()

        if (placementInfo.cpm > 0) {
            builder.setPriceFloorParams(PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01))
            builder.setCustomParams(CustomParams().addParam("mediation_mode", "sampleCustomMediation"))
        }

        updatePrivacySettings()
        return builder.build() as InterstitialRequest
    }

    private fun createRewardedRequestWithParameters(placementInfo: PlacementInfo):RewardedRequest {
        val builder =RewardedRequest.Builder()

        if (placementInfo.cpm > 0) {
            builder.setPriceFloorParams(PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01))
            builder.setCustomParams(CustomParams().addParam("mediation_mode", "sampleCustomMediation"))
        }

        updatePrivacySettings()
        return builder.build() as RewardedRequest
    }

    /**
     * Reads consent and do-not-sell status from CustomAdapterController each time and sets them
     * SDK-wide, so they apply to every format; the two US privacy strings differ only by the
     * do-not-sell flag.
     */
    private fun updatePrivacySettings() {
        BidMachine.setConsentConfig(
            CustomAdapterController.getInstance().getUserConsentStatus(),
            null
        )
        BidMachine.setUSPrivacyString(
            if (CustomAdapterController.getInstance().getDoNotSellStatus()) {
                "1YY-"
            } else {
                "1YN-"
            }
        )
    }

    //-------------------------------------------------------------------------
    // Listeners
    //-------------------------------------------------------------------------

    private inner class BannerAdListener(private val placementId: String): BannerListener {
        /**
         * Records success time, stores the view the SDK delivered, keeps its creative id, then
         * reports the load with this instance's request time; an exception is logged and the
         * loaded callback is then skipped.
         */
        override fun onAdLoaded(bnView: BannerView) {
            try{
                setLoadSuccessTime()

                bannerAd = bnView

                val creativeId = getCreativeId(bannerAd?.auctionResult)
                if(MediationUtil.isValidString(creativeId)) {
                    val extraInfo = Bundle(1)
                    extraInfo.putString("creative_id", creativeId)
                    this@BidMachineAdsManager.extraInfo = extraInfo
                }

                bannerAdListener?.onAdViewAdLoaded(placementId, requestId, loadRequestTime)
            } catch(e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdLoadFailed(bannerView: BannerView, bmError: BMError) {
            bannerAdListener?.onAdViewAdLoadFailed(placementId, requestId, loadRequestTime, toMaxError(bmError))
        }

        override fun onAdImpression(bannerView: BannerView) {
            bannerAdListener?.onAdViewAdDisplayed()
        }

        /**
         * A show failure is reported through the load-failed callback with the same formatted
         * error string.
         */
        override fun onAdShowFailed(bannerView: BannerView, bmError: BMError) {
            bannerAdListener?.onAdViewAdLoadFailed(placementId, requestId, loadRequestTime, toMaxError(bmError))
        }

        override fun onAdClicked(bannerView: BannerView) {
            bannerAdListener?.onAdViewAdClicked()
        }

        override fun onAdExpired(bannerView: BannerView) {
            // Not implemented
        }
    }

    private inner class InterstitialAdListener(private val placementId: String) :
        InterstitialListener {

        /**
         * Stores the delivered ad so showInterstitialAd and getActualShownCpm use it, then reports
         * the load; an exception is logged and the report is skipped.
         */
        override fun onAdLoaded(itAd: InterstitialAd) {
            try {
                setLoadSuccessTime()

                this@BidMachineAdsManager.interstitialAd = itAd
                val creativeId = getCreativeId(itAd.auctionResult)

                if(MediationUtil.isValidString(creativeId)) {
                    val extraInfo = Bundle(1)
                    extraInfo.putString("creative_id", creativeId)
                    this@BidMachineAdsManager.extraInfo = extraInfo
                }

                interstitialAdListener?.onInterstitialAdLoaded(placementId, requestId, loadRequestTime)
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdLoadFailed(interstitialAd: InterstitialAd, bmError: BMError) {
            interstitialAdListener?.onInterstitialAdLoadFailed(placementId, requestId, loadRequestTime, toMaxError(bmError))
        }

        /**
         * Display failures pass the raw SDK error code, not the formatted string used for load
         * failures.
         */
        override fun onAdShowFailed(interstitialAd: InterstitialAd, bmError: BMError) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(bmError.code)
        }

        /**
         * Creative info is handed over at impression; unlike getExtraInfo, null values become
         * empty strings, and with no stored bundle the listener receives null.
         */
        override fun onAdImpression(interstitialAd: InterstitialAd) {
            val extraInfoMap = extraInfo?.let { bundle ->
                bundle.keySet().associateWith { bundle.getString(it) ?: "" }
            }
            interstitialAdListener?.onInterstitialAdDisplayed(extraInfoMap)
        }

        override fun onAdClicked(interstitialAd: InterstitialAd) {
            interstitialAdListener?.onInterstitialAdClicked()
        }

        override fun onAdClosed(interstitialAd: InterstitialAd, finished: Boolean) {
            // Hidden is sent on every close, whether or not finished is true.
            interstitialAdListener?.onInterstitialAdHidden()
        }

        override fun onAdExpired(interstitialAd: InterstitialAd) {
            // Not implemented
        }
    }

    private inner class RewardedAdListener(private val placementId: String) : RewardedListener {

        /**
         * Same sequence as the interstitial load: timing, stored ad, creative id, then the loaded
         * callback with this instance's request id and request time.
         */
        override fun onAdLoaded(rvAd: RewardedAd) {
            try {
                setLoadSuccessTime()

                this@BidMachineAdsManager.rewardedAd = rvAd

                val creativeId = getCreativeId(rvAd.auctionResult)
                if(MediationUtil.isValidString(creativeId)) {
                    val extraInfo = Bundle(1)
                    extraInfo.putString("creative_id", creativeId)
                    this@BidMachineAdsManager.extraInfo = extraInfo
                }
                rewardedAdListener?.onRewardedAdLoaded(placementId, requestId, loadRequestTime)
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }

        override fun onAdLoadFailed(rewardedAd: RewardedAd, bmError: BMError) {
            rewardedAdListener?.onRewardedAdLoadFailed(placementId, requestId, loadRequestTime, toMaxError(bmError))
        }

        override fun onAdShowFailed(rewardedAd: RewardedAd, bmError: BMError) {
            rewardedAdListener?.onRewardedAdDisplayFailed(bmError.code)
        }

        override fun onAdImpression(rewardedAd: RewardedAd) {
            // Builds the same map as the interstitial impression, so both formats pass identical
            // creative info for the same stored bundle.
            val extraInfoMap = extraInfo?.let { bundle ->
                bundle.keySet().associateWith { bundle.getString(it) ?: "" }
            }
            rewardedAdListener?.onRewardedAdDisplayed(extraInfoMap)
        }

        override fun onAdClicked(rewardedAd: RewardedAd) {
            rewardedAdListener?.onRewardedAdClicked()
        }

        // Send the reward if rewarded and dismissed
        override fun onAdRewarded(rewardedAd: RewardedAd) {
            // Only marks the reward; the external listener hears of it when the ad closes.
            hasGrantedReward = true
        }
        override fun onAdClosed(rewardedAd: RewardedAd, finished: Boolean) {
            // The reward is sent before hidden, and the flag is cleared first so a second close
            // cannot grant again; with no prior onAdRewarded only hidden is sent.
            if (hasGrantedReward) {
                hasGrantedReward = false
                rewardedAdListener?.onUserRewarded()
            }
            rewardedAdListener?.onRewardedAdHidden()
        }

        override fun onAdExpired(rewardedAd: RewardedAd) {
            // Not implemented
        }
    }
}
