/*
 * Decides, once at construction, whether Amazon APS bidding is enabled for banners, interstitials
 * and rewarded videos, and initializes APS on demand. Each feature reads a platform-specific
 * runtime config string and parses it into integers. It needs FeatureUtil's user-variant check and
 * valid APS slot IDs before its public flag turns true. The flags are read-only from outside and
 * never reset to false. initialize is separate and may be called repeatedly; it does the APS setup
 * only until one call succeeds.
 */
package `in`.mellavo.admon.mediation.max.network

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxAmazon {
    private var initDone: Boolean = false
    var isBannerEligible = false
        private set
    var isInterstitialEligible = false
        private set
    var isRewardedVideoEligible = false
        private set

    fun initialize() {
        if (!initDone) {
            val apsAppId = GameSpecificUtil.maxApsAppId()
            if (MediationUtil.isValidString(apsAppId)) {
                val singleMediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
                // Both !! operators throw if the decision maker or its MAX controller does not
                // exist yet.
                val maxController = singleMediationDecisionMaker.maxController!!
                maxController.maxPlatform.initializeAmazon(apsAppId)
                // Set only once a valid APS app ID has been passed on, so calls made while the ID
                // is invalid do nothing and a later call can try again.
                initDone = true
            }
        }
    }

    /**
     * The flags are declared above this block, so their false initializers run before loadRuntime
     * sets them; moving this init above them would reset the results to false.
     */
    init {
        loadRuntime()
    }

    //================================================================================
    //
    // FEATURE SETUP
    //
    //================================================================================
    private fun loadRuntime() {
        loadBannerRuntime()
        loadInterstitialRuntime()
        loadRewardedVideoRuntime()
    }

    private fun loadBannerRuntime() {
        val rtKey =
            if (MediationUtil.isAndroid()) "aapsev_bn" else "aapsev_bn_ios"
        val bannerRuntime = AdmonMediation.instance.admonConfig.getRuntime(rtKey)
        if (MediationUtil.isValidString(bannerRuntime)) {
            // For example, "3_5" becomes [3, 5]; any part that is not an integer makes toInt throw
            // NumberFormatException, which escapes the init block and fails construction.
            val runtimeDelimited = bannerRuntime.split("_").map { it.toInt() }
            Logger.d("Feature:", "Amazon: Banner: Runtime: $runtimeDelimited")

            // Both phone and tablet slot IDs are required because the banner bid helper picks one
            // by device type at request time.
            if (FeatureUtil.isUserVariantEligible(
                    2,
                    runtimeDelimited
                )
                && MediationUtil.isValidString(GameSpecificUtil.maxApsBannerPhoneSlotId())
                && MediationUtil.isValidString(GameSpecificUtil.maxApsBannerTabletSlotId())
            ) {
                Logger.d("Feature:", "Amazon: Banner: Feature Enabled")
                isBannerEligible = true
            }
        }
    }

    private fun loadInterstitialRuntime() {
        val rtKey =
            if (MediationUtil.isAndroid()) "aapsev_it" else "aapsev_it_ios"
        // Same parsing as the banner runtime, with an "_ios" key suffix when not on Android.
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(rtKey)
        if (MediationUtil.isValidString(runtime)) {
            val runtimeDelimited = runtime.split("_").map { it.toInt() }
            Logger.d("Feature:", "Amazon: Interstitial: Runtime: $runtimeDelimited")

            if (FeatureUtil.isUserVariantEligible(
                    1,
                    runtimeDelimited
                )
                && MediationUtil.isValidString(GameSpecificUtil.maxApsVideoInterstitialSlotId())
            ) {
                Logger.d("Feature:", "Amazon: Interstitial: Feature Enabled")
                isInterstitialEligible = true
            }
        }
    }

    private fun loadRewardedVideoRuntime() {
        val rtKey =
            if (MediationUtil.isAndroid()) "aapsev_rv" else "aapsev_rv_ios"
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(rtKey)
        if (MediationUtil.isValidString(runtime)) {
            val runtimeDelimited = runtime.split("_").map { it.toInt() }
            Logger.d("Feature:", "Amazon: Video: Runtime: $runtimeDelimited")

            if (FeatureUtil.isUserVariantEligible(
                    3,
                    runtimeDelimited
                )
                && MediationUtil.isValidString(GameSpecificUtil.maxApsRewardedVideoSlotId())
            ) {
                Logger.d("Feature:", "Amazon: Video: Feature Enabled")
                isRewardedVideoEligible = true
            }
        }
    }
}
