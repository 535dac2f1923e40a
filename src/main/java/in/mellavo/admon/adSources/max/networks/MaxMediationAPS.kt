/*
 * Decides whether Amazon APS bidding is on for banners, interstitials and rewarded ads, and starts
 * the APS platform if any of them is. Each flag becomes true when the current variant of the
 * matching MultiMediationDecisionMaker controller appears in an underscore-separated list read
 * from a runtime key. Until init runs, all three getters read false. MaxMediationAPSBanners reads
 * initDone to decide whether to load without APS. The instance is a lazily created singleton.
 */
package `in`.mellavo.admon.adSources.max.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxMediationAPS {
    /**
     * Set only after initAPSPlatform returns; an early return leaves it false, so a later init
     * call repeats the whole check.
     */
    var initDone: Boolean = false
        private set
    /**
     * The three flags are only ever set to true, never cleared, so a repeated check can add ad
     * types but not remove them.
     */
    private var isBannerApsEnabled: Boolean = false    // flag for banner APS status
    private var isInterApsEnabled: Boolean = false     // flag for interstitial APS status
    private var isW2eApsEnabled: Boolean = false       // flag for w2e APS status

    companion object {
        private var instance: MaxMediationAPS? = null

        fun getInstance(): MaxMediationAPS {
            if (instance == null) {
                instance = MaxMediationAPS()
            }
            return instance!!
        }
    }

    fun init() {
        try {
            // Initialize only once
            if (!initDone) {
                loadAdmonAPSEligibleVariants() // reading runtimes for amazon APS
                Logger.d("MultiMediation:", "maxAPS: Runtimes Loaded - BN: $isBannerApsEnabled, IT: $isInterApsEnabled, W2E: $isW2eApsEnabled")

                // With no type enabled, the SDK is not started and initDone stays false.
                if (!isBannerApsEnabled && !isInterApsEnabled && !isW2eApsEnabled) {
                    Logger.d("MultiMediation:", "maxAPS: No adTypes Enabled for APS, skipping init")
                    return
                }

                var gameId = AdmonMediation.getInstance().admonConfig.gameId()
                var appId = GameSpecificUtil.maxApsAppId()

                // A null or empty app id stops init before the platform starts, again leaving
                // initDone false.
                if (appId.isNullOrEmpty()) {
                    Logger.d("MultiMediation:", "maxAPS: ApsAppId is null for gameId: $gameId, returning..")
                    return
                }

                Logger.d("MultiMediation:", "maxAPS: Initializing APS with AppId: $appId for gameId: $gameId")
                initAPSPlatform(appId)

                initDone = true // marking the init phase as done

               Logger.d("MultiMediation:", "maxAPS: APS SDK init done successfully")
            }
        } catch (e: Exception) {
            // Failures are logged and reported through admonConfig.logException; initDone stays
            // false.
            Logger.d("MultiMediation:", "maxAPS: APS init failed with exception: ${e.message}")
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    // Check if current variant is eligible for APS
    private fun loadAdmonAPSEligibleVariants() {
        // Each controller's variant is checked against the list from its own runtime key: banner,
        // interstitial and rewarded (w2e) in turn.
        val bannerVariant = MultiMediationDecisionMaker.getInstance().bannerController.variant
        val interVariant = MultiMediationDecisionMaker.getInstance().interstitialController.variant
        val w2eVariant = MultiMediationDecisionMaker.getInstance().rewardedController.variant

        val bannerApsEligibleVariants = loadAPSRuntimes("aapsev_bn_psg")
        if (bannerApsEligibleVariants.contains(bannerVariant)) {
            isBannerApsEnabled = true
        }

        val interApsEligibleVariants = loadAPSRuntimes("aapsev_it_psg")
        if (interApsEligibleVariants.contains(interVariant)) {
            isInterApsEnabled = true
        }

        val w2eApsEligibleVariants = loadAPSRuntimes("aapsev_rv_psg")
        if (w2eApsEligibleVariants.contains(w2eVariant)) {
            isW2eApsEnabled = true
        }

        Logger.d("MultiMediation:", "maxAPS: bannerStatus: $isBannerApsEnabled")
        Logger.d("MultiMediation:", "maxAPS: InterstitialStatus: $isInterApsEnabled")
        Logger.d("MultiMediation:", "maxAPS: w2eStatus: $isW2eApsEnabled")
    }

    // Read the eligible variants from the runtime value
    private fun loadAPSRuntimes(runtimeKey: String): MutableList<Int> {
        val resultList: MutableList<Int> = mutableListOf()
        try {
            val runTimeData = AdmonMediation.getInstance().admonConfig.getRuntime(runtimeKey)
            // An empty value, "null", "-1", or any value MediationUtil.isValidString rejects gives
            // an empty list, which leaves the flag false.
            if (runTimeData.isEmpty()) return resultList

            // Check for default or invalid values
            if (runTimeData == "null" || runTimeData == "-1" || !MediationUtil.isValidString(runTimeData)) {
                return resultList
            }

            Logger.d("MultiMediation:", "maxAPS: Checking runtime data for $runtimeKey: $runTimeData")
            // Example: "3_7_x" splits into three parts; 3 and 7 are added, while "x" throws
            // NumberFormatException, which is logged and skipped.
            val enabledVariants = runTimeData.split("_")
            if (enabledVariants.isEmpty()) return resultList

            for (variant in enabledVariants) {
                try {
                    resultList.add(variant.toInt())
                } catch (e: NumberFormatException) {
                    AdmonMediation.getInstance().admonConfig.logException(e)
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }

        return resultList
    }

    /**
     * Read-only views of the flags: isAmazonVIAdsEnabled is the interstitial flag and
     * isAmazonRVAdsEnabled is the rewarded (w2e) flag.
     */
    val isAmazonBannerAdsEnabled: Boolean
        get() = isBannerApsEnabled

    val isAmazonVIAdsEnabled: Boolean
        get() = isInterApsEnabled

    val isAmazonRVAdsEnabled: Boolean
        get() = isW2eApsEnabled
}
