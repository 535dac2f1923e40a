/*
 * Wraps the Google Mobile Ads SDK as one network in a custom mediation adapter, loading and
 * showing banner, interstitial and rewarded ads. Each ad format follows the same path: a load
 * method checks its guards and posts the SDK request to the UI thread of the activity held by
 * AdmonMediationSettings, and SDK callbacks are forwarded to the matching singleton PS listener
 * with the placement, request id and request timestamp. The formats share the timestamps and
 * extraInfo, so the most recent load of any format overwrites them. initialize() in the companion
 * must run before loads. Until then the readiness guard does not apply, and once it has run, a
 * load is refused until the SDK reports an initialization status.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the loaded SDK ad objects and their listeners for one waterfall request id, which the load
 * callbacks pass on unchanged as requestId.
 */
class GoogleAdsManager(private val currentWFRid: Int) : NetworkInterface {

    /**
     * Shown-failure counter that this class never changes on its own; only incrementNotShownCount
     * raises it, and nothing here resets it.
     */
    private var notShowCount = 0

    /**
     * Epoch stamps from MediationUtil; loadRequestTime is reported back in every load callback,
     * and loadSuccessTime is set only when an SDK load succeeds.
     */
    private var loadRequestTime: Long = 0
    private var loadSuccessTime: Long = 0

    // Requested WF Id
    internal val requestId = currentWFRid

    // MAX Listeners
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()

    /**
     * Listener fields are volatile because the destroy methods clear them on the calling thread
     * while SDK callbacks read them on the UI thread; every use goes through ?. so a cleared
     * listener silently drops events.
     */
    @Volatile
    internal var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()

    @Volatile
    internal var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()

    // Google Ads
    private var bannerAd: AdView? = null
    /**
     * Set only from the SDK load callbacks; show methods treat null as "nothing loaded" and report
     * a display failure.
     */
    internal var interstitialAd: InterstitialAd? = null
    internal var rewardedAd: RewardedAd? = null
    /**
     * Reset to false just before each rewarded show and set by the SDK reward callback; read on
     * dismissal to decide whether to report a reward.
     */
    private var hasGrantedReward = false

    override fun getNotShowCount(): Int {
        return notShowCount
    }

    override fun incrementNotShownCount() {
        notShowCount++
    }

    /**
     * Holds a single "creative_id" entry taken from the last successful load of any format; a load
     * whose responseId is not a valid string leaves the previous value in place.
     */
    internal var extraInfo: Bundle? = null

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
     * Copies only entries whose value reads as a String, so non-string or null values are dropped;
     * with no bundle it returns an empty map rather than null.
     */
    override fun getExtraInfo(): Map<String, String> {
        return extraInfo?.let { bundle ->
            bundle.keySet().mapNotNull { key ->
                bundle.getString(key)?.let { key to it }
            }.toMap()
        } ?: emptyMap()
    }

    /**
     * The listener is cleared at once on the calling thread, but the view is destroyed and nulled
     * later on the UI thread; with no activity the view is kept and only the listener is dropped.
     */
    override fun destroyBanner() {
        try {
            AdmonMediationSettings.instance.activity?.runOnUiThread {
                bannerAd?.destroy()
                bannerAd = null
            }
            // Clearing the listener first means any banner callback that fires before the posted
            // destroy runs is ignored.
            bannerAdListener = null
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Removing the full-screen callback detaches the inner listener from the SDK ad before the
     * reference is dropped.
     */
    override fun destroyInterstitial() {
        try {
            AdmonMediationSettings.instance.activity?.runOnUiThread {
                interstitialAd?.fullScreenContentCallback = null
                interstitialAd = null
            }
            interstitialAdListener = null
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun destroyRewarded() {
        try {
            AdmonMediationSettings.instance.activity?.runOnUiThread {
                rewardedAd?.fullScreenContentCallback = null
                rewardedAd = null
            }
            rewardedAdListener = null
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Guards are checked in order (listener present, SDK ready, placement non-empty, activity
     * present), and any failure returns false with no callback. True only means the request was
     * posted; the outcome arrives later through BannerAdListener.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        val activity = AdmonMediationSettings.instance.activity
        // These empty branches act as rejections, so the method falls through to return false.
        if (bannerAdListener == null) {
        }
        else if (initialized.get() && MobileAds.getInitializationStatus() == null) {
        }
        else if (placementInfo.placementId.isEmpty()) {
        }
        else if (activity == null) {
        }
        else {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: Google: loading banner ad for placement: ${placementInfo.placementId}"
            )
            // AdView must be created and loaded on the UI thread, so the whole construction is
            // posted there.
            activity.runOnUiThread {
                val bannerSize = if (AndroidDeviceUtil.isTablet()) AdSize.LEADERBOARD else AdSize.BANNER


                // Destroying any earlier view first stops a reload from leaking the previous
                // AdView or leaving it active.
                bannerAd?.destroy()
                bannerAd = AdView(activity).apply {
                    adUnitId = placementInfo.placementId
                }
                bannerAd?.setAdSize(bannerSize)
                bannerAd?.adListener = BannerAdListener(placementInfo.placementId)
                // Unlike the full-screen formats, the banner stamps its request time inside the
                // posted block, just before loadAd.
                setLoadRequestTime()
                val adRequest = createAdRequestWithParameters()
                bannerAd?.loadAd(adRequest)
            }
            return true
        }
        return false
    }


    /**
     * Same guard chain as the banner, with the activity checked before the placement; true means
     * the SDK load was posted, and the result comes through the anonymous load callback.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        val activity = AdmonMediationSettings.instance.activity
        if (interstitialAdListener == null) {
        }
        else if (initialized.get() && MobileAds.getInitializationStatus() == null) {
        }
        else if (activity == null) {
        }
        else if (placementInfo.placementId.isEmpty()) {
        }
        else {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: interstitial: Google: loading interstitial ad for placement: ${placementInfo.placementId}"
            )
            // Stamped before posting, so the reported request time covers the wait for the UI
            // thread as well as the network load.
            setLoadRequestTime()
            activity.runOnUiThread {
                val adRequest = createAdRequestWithParameters()
                InterstitialAd.load(activity, placementInfo.placementId, adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(interAd: InterstitialAd) {
                            try {
                                setLoadSuccessTime()
                                // Storing the ad here is what makes showInterstitialAd able to
                                // display it; a later successful load replaces the earlier ad.
                                interstitialAd = interAd
                                interstitialAd?.fullScreenContentCallback =
                                    InterstitialAdListener(placementInfo.placementId)
                                // Any failure in this block is caught and logged, and in that case
                                // onInterstitialAdLoaded is never sent.
                                interstitialAd?.responseInfo?.responseId?.let {
                                    if (MediationUtil.isValidString(it)) {
                                        extraInfo = Bundle(1).apply {
                                            putString("creative_id", it)
                                        }
                                    }
                                }
                                // The loaded callback is sent only after the ad, its full-screen
                                // callback and extraInfo are in place, so a listener that shows at
                                // once finds everything set.
                                interstitialAdListener?.onInterstitialAdLoaded(
                                    placementInfo.placementId, requestId, loadRequestTime
                                )
                            } catch (e: Exception) {
                                AdmonMediation.instance.admonConfig.logException(e)
                            }
                        }

                        // The SDK error is converted to a labelled string, for example a no-fill
                        // error becomes "NO_FILL (3: message)".
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            interstitialAdListener?.onInterstitialAdLoadFailed(
                                placementInfo.placementId, requestId, loadRequestTime,
                                toMaxError(loadAdError)
                            )
                        }
                    })
            }
            return true
        }
        return false
    }

    /**
     * Unlike load, a rejected show (apart from a missing listener) reports a display failure with
     * a fixed negative code, so the caller always hears back.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) {
        }
        else if (initialized.get() && MobileAds.getInitializationStatus() == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
        }
        else {
            AdmonMediationSettings.instance.activity?.let { activity ->
                activity.runOnUiThread {
                    // The null check runs on the UI thread, so it sees whatever the load callbacks
                    // have stored by the time the block runs.
                    if (interstitialAd != null) {
                        interstitialAd?.show(activity)
                    } else {
                        interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
                    }
                }
            } ?: run {
                // No activity available, so nothing is posted and a failure is reported straight
                // away.
                interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            }
        }

    }

    /**
     * Same guards and order as the banner load; the loaded RewardedAd is stored for
     * showRewardedAd, and the load outcome goes to the rewarded listener.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        val activity = AdmonMediationSettings.instance.activity
        if (rewardedAdListener == null) {
        }
        else if (initialized.get() && MobileAds.getInitializationStatus() == null) {
        }
        else if (placementInfo.placementId.isEmpty()) {
        }
        else if (activity == null) {
        }
        else {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: Google: loading rewarded ad for placement: ${placementInfo.placementId}"
            )
            setLoadRequestTime()
            activity.runOnUiThread {
                val adRequest = createAdRequestWithParameters()
                RewardedAd.load(
                    activity, placementInfo.placementId, adRequest,
                    object : RewardedAdLoadCallback() {
                        // Unlike the interstitial callback, this block is not wrapped in
                        // try/catch, so an exception here is not passed to logException.
                        override fun onAdLoaded(rewarded: RewardedAd) {
                            setLoadSuccessTime()
                            rewardedAd = rewarded
                            rewardedAd?.fullScreenContentCallback =
                                RewardedAdListener(placementInfo.placementId)
                            rewardedAd?.responseInfo?.responseId?.let {
                                if (MediationUtil.isValidString(it)) {
                                    extraInfo = Bundle(1).apply {
                                        putString("creative_id", it)
                                    }
                                }
                            }
                            rewardedAdListener?.onRewardedAdLoaded(
                                placementInfo.placementId, requestId, loadRequestTime
                            )
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            rewardedAdListener?.onRewardedAdLoadFailed(
                                placementInfo.placementId, requestId, loadRequestTime,
                                toMaxError(loadAdError)
                            )
                        }
                    }
                )
            }
            return true
        }
        return false
    }

    /**
     * Mirrors showInterstitialAd, adding reward tracking through hasGrantedReward for the
     * dismissal callback.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) {
        }
        else if (initialized.get() && MobileAds.getInitializationStatus() == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
        }
        else {
            AdmonMediationSettings.instance.activity?.let { activity ->
                activity.runOnUiThread {
                    if (rewardedAd != null) {
                        // Reset per show so that a reward earned in an earlier showing cannot
                        // carry over into this one.
                        hasGrantedReward = false
                        // The reward lambda only records that a reward was earned; onUserRewarded
                        // is sent later from RewardedAdListener on dismissal.
                        rewardedAd?.show(activity) { reward ->
                            hasGrantedReward = true
                        }
                    }
                    else {
                        rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
                    }
                }
            }
            ?: run {
                rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            }
        }
    }

        /**
         * Builds a readable error string from an SDK load error: a fixed label chosen by code,
         * followed by the raw code and message in parentheses.
         */
        internal fun toMaxError(adError: LoadAdError): String {

        val errorCode = when (adError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> "INTERNAL_ERROR"
            AdRequest.ERROR_CODE_INVALID_REQUEST -> "BAD_REQUEST"
            AdRequest.ERROR_CODE_NETWORK_ERROR -> "NO_CONNECTION"
            AdRequest.ERROR_CODE_NO_FILL -> "NO_FILL"
            // Code 8 is matched as a plain literal because it has no named constant here; every
            // code not listed falls to UNSPECIFIED.
            8 -> "NOT_INITIALIZED"
            else -> "UNSPECIFIED"
        }
        return "$errorCode (${adError.code}: ${adError.message})"
    }

    // --- AdRequest Factory ---

    private fun createAdRequestWithParameters(): AdRequest {
        // Each load builds a fresh request, so consent changes take effect on the next load
        // without any caching.
        val builder = AdRequest.Builder()
        builder.setRequestAgent("applovin")
        val bundleBuilder = Bundle()
        // "npa" is added only when user consent is not granted, and "rdp" only when do-not-sell is
        // set; with consent and no do-not-sell, an empty bundle is attached.
        if (!CustomAdapterController.instance.getUserConsentStatus()) {
            bundleBuilder.putString("npa", "1")
        }
        if (CustomAdapterController.instance.getDoNotSellStatus()) {
            bundleBuilder.putInt("rdp", 1)
        }
        // The bundle is attached as network extras keyed to AdMobAdapter, which is how these keys
        // reach the request.
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundleBuilder)
        return builder.build()
    }

    // --- Inner Listener Classes ---

    private inner class BannerAdListener(private val placementId: String) : AdListener() {
        /**
         * Runs on every banner load, including refreshes of the same AdView, so loadSuccessTime
         * and extraInfo are updated each time while loadRequestTime keeps its first value.
         */
        override fun onAdLoaded() {
            try {
                setLoadSuccessTime()
                bannerAd?.responseInfo?.responseId?.let {
                    if (MediationUtil.isValidString(it)) {
                        extraInfo = Bundle(1).apply {
                            putString("creative_id", it)
                        }
                    }
                }
                bannerAdListener?.onAdViewAdLoaded(placementId, requestId, loadRequestTime)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            bannerAdListener?.onAdViewAdLoadFailed(
                placementId, requestId, loadRequestTime, toMaxError(loadAdError)
            )
        }
        override fun onAdOpened() {
        }
        override fun onAdClosed() {
        }
        /**
         * Impression, not onAdLoaded, drives the displayed event, so a banner that loads but is
         * never seen reports no display.
         */
        override fun onAdImpression() {
            bannerAdListener?.onAdViewAdDisplayed()
        }
        override fun onAdClicked() {
            bannerAdListener?.onAdViewAdClicked()
        }
    }

    inner class InterstitialAdListener(private val placementId: String) : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(adError.code)
        }

        override fun onAdDismissedFullScreenContent() {
            interstitialAdListener?.onInterstitialAdHidden()
        }

        /**
         * The displayed event carries extraInfo as a map, and it is null when no load has stored
         * any.
         */
        override fun onAdImpression() {

            // Unlike getExtraInfo, a key whose value is not a String stays in the map with an
            // empty value instead of being dropped.
            interstitialAdListener?.onInterstitialAdDisplayed(extraInfo?.let { bundle ->
                bundle.keySet().associateWith { key -> bundle.getString(key) ?: "" }
            })
        }

        override fun onAdClicked() {
            interstitialAdListener?.onInterstitialAdClicked()
        }
    }

    inner class RewardedAdListener(private val placementId: String) : FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
        }
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            rewardedAdListener?.onRewardedAdDisplayFailed(adError.code)
        }

        /**
         * The reward is reported before hidden, so listeners see onUserRewarded first; if the
         * reward callback never fired, only hidden is sent.
         */
        override fun onAdDismissedFullScreenContent() {
            if (hasGrantedReward) {
                rewardedAdListener?.onUserRewarded()
            }
            rewardedAdListener?.onRewardedAdHidden()
        }

        /**
         * Same mapping as the interstitial impression: null when extraInfo is unset, and
         * non-string values become empty strings.
         */
        override fun onAdImpression() {
            rewardedAdListener?.onRewardedAdDisplayed(extraInfo?.let { bundle ->
                bundle.keySet().associateWith { key ->
                    bundle.getString(key) ?: ""
                }
            })
        }
        override fun onAdClicked() {
            rewardedAdListener?.onRewardedAdClicked()
        }
    }

    companion object {
        /**
         * Process-wide flag shared by all instances; once set it makes the load and show guards
         * require a non-null SDK initialization status.
         */
        private val initialized = AtomicBoolean()

        /**
         * Starts SDK initialization at most once per process. If no activity is available, the
         * flag stays unset, so a later call can try again.
         */
        fun initialize() {
            try {
            val activity = AdmonMediationSettings.instance.activity
            // compareAndSet ensures only the first caller that has an activity posts the
            // initialization, even when several call at once.
            if (activity != null && initialized.compareAndSet(false, true)) {
                activity.runOnUiThread {
                    // Adapter initialization for other mediation networks is turned off unless
                    // multi-mediation is enabled and its eligible list contains "AM".
                    if (!MultiMediationEligibility.instance.checkIsMultiMediationEnabled() || !MultiMediationEligibility.instance.eligibleMediationList.contains(
                            "AM"
                        )
                    ) {
                        MobileAds.disableMediationAdapterInitialization(activity)
                    }
                    // The completion callback logs and sends an init "success" tracking event
                    // without looking at the per-adapter status it receives.
                    MobileAds.initialize(activity) { initializationStatus ->
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Google: init success")
                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                            "", "init_callback", "gam", "success", "", ""
                        )
                    }
                }
            }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }
    }
}
