/*
 * Builds the custom-adapter configuration for banner, interstitial and rewarded ads from
 * admonConfig runtimes, then answers per-variant and per-ad-type queries from it.
 * loadCustomAdapterRuntimes first fills the three CustomAdapterExternalFlowRuntimeData objects and
 * reports each outcome to FeatureHealth. It then parses a colon-separated flow-switch string whose
 * external fields are "_"-separated variant lists. The getFlowToUse methods check a variant
 * against those lists, and the getExternalFlow methods route an adType code to the matching data
 * object. Until a load applies, every getter answers with the initial defaults, so the load has to
 * run before its values can take effect.
 */
package `in`.mellavo.admon.feature.customAdapter.config.runtime

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class CustomAdapterRuntimes {
    /**
     * The switches start empty, which makes every getFlowToUse call return "" until a load sets
     * the external ones.
     */
    private var internalFlowSwitchBanner = ""
    private var internalFlowSwitchRewarded = ""
    private var internalFlowSwitchInterstitial = ""
    private var externalFlowSwitchBanner = ""
    private var externalFlowSwitchInterstitial = ""
    private var externalFlowSwitchRewarded = ""
    /**
     * There is one data object per ad type. Each is created once and refilled in place on every
     * load, so old values persist when a new load does not apply.
     */
    private val customAdapterExternalFlowBannerRuntimeData = CustomAdapterExternalFlowRuntimeData()
    private val customAdapterExternalFlowInterstitialRuntimeData = CustomAdapterExternalFlowRuntimeData()
    private val customAdapterExternalFlowRewardedRuntimeData = CustomAdapterExternalFlowRuntimeData()
    fun loadCustomAdapterRuntimes(
        flowSwitchRuntimeData: String?,
        bannerVariant: Int,
        interstitialVariant: Int,
        videoVariant: Int
    ) {
        // External-flow data is loaded first and regardless of the switch string, so a null or
        // empty switch string still refreshes the per-type values.
        loadExternalFlowRuntimes(bannerVariant, interstitialVariant, videoVariant)
        if (flowSwitchRuntimeData == null || flowSwitchRuntimeData.isEmpty()) {
            return
        }
        try {
            val adTypeRuntimeData = flowSwitchRuntimeData.split(":")
            // Fewer than six fields returns early and leaves all six switches as they were.
            if (adTypeRuntimeData.size < 6) {
                return
            }

            internalFlowSwitchBanner = adTypeRuntimeData[0]
            internalFlowSwitchInterstitial = adTypeRuntimeData[1]
            internalFlowSwitchRewarded = adTypeRuntimeData[2]
            // In multi-mediation mode the external switches come from fields 6 to 8; otherwise
            // they come from fields 3 to 5. For example, "1:1:1:2_3:0:5:4:4:4" gives banner "2_3"
            // without multi-mediation and "4" with it.
            if (AdmonMediation.getInstance().mediation.getIsMultiMediationEnabled()) {
                // With only six to eight fields in this mode, the external switches keep their
                // previous values, which are empty on the first load.
                if (adTypeRuntimeData.size >= 9) {
                    externalFlowSwitchBanner = adTypeRuntimeData[6]
                    externalFlowSwitchInterstitial = adTypeRuntimeData[7]
                    externalFlowSwitchRewarded = adTypeRuntimeData[8]
                }
            } else {
                externalFlowSwitchBanner = adTypeRuntimeData[3]
                externalFlowSwitchInterstitial = adTypeRuntimeData[4]
                externalFlowSwitchRewarded = adTypeRuntimeData[5]
            }
            Logger.d("Debug:","mediation log: max: customAdapter: flow switches loadRuntimes: externalFlowSwitchBanner: $externalFlowSwitchBanner")
            Logger.d("Debug:","mediation log: max: customAdapter: flow switches loadRuntimes: externalFlowSwitchInterstitial: $externalFlowSwitchInterstitial")
            Logger.d("Debug:","mediation log: max: customAdapter: flow switches loadRuntimes: externalFlowSwitchRewarded: $externalFlowSwitchRewarded")
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: error in parsing runtimes for flow switches: $e"
                )
            )
        }
    }

    private fun loadExternalFlowRuntimes(bannerVariant: Int, interstitialVariant: Int, videoVariant: Int) {
        // The "cont" runtime is placed before the "var" runtime, so an applying cont entry wins
        // over the variant entries. The "##" join always yields at least two parts, which passes
        // the size check in loadRuntimes.
        val externalFlowBannerRuntime = AdmonMediation.getInstance().admonConfig.getRuntime("admon_eca_banner_cont") + "##" +
                AdmonMediation.getInstance().admonConfig.getRuntime("admon_eca_banner_var")
        val externalFlowBannerAdded = customAdapterExternalFlowBannerRuntimeData.loadRuntimes(externalFlowBannerRuntime, bannerVariant)
        // Reports the label, whether an entry applied, the raw runtime string and the resulting
        // values. When nothing applied, those values are the defaults or whatever an earlier load
        // left.
        FeatureHealth.checkRuntime(
            "CustomAdapter_" + MediationUtil.getIdentifierForAdType(2),
            externalFlowBannerAdded,
            externalFlowBannerRuntime,
            customAdapterExternalFlowBannerRuntimeData.toString()
        )
        // Interstitials use ad type code 1, matching the adType mapping used by the getters below.
        val externalFlowInterstitialRuntime = AdmonMediation.getInstance().admonConfig.getRuntime("admon_eca_inter_cont") + "##" +
                AdmonMediation.getInstance().admonConfig.getRuntime("admon_eca_inter_var")
        val externalFlowInterstitialAdded = customAdapterExternalFlowInterstitialRuntimeData.loadRuntimes(externalFlowInterstitialRuntime, interstitialVariant)
        FeatureHealth.checkRuntime(
            "CustomAdapter_" + MediationUtil.getIdentifierForAdType(1),
            externalFlowInterstitialAdded,
            externalFlowInterstitialRuntime,
            customAdapterExternalFlowInterstitialRuntimeData.toString()
        )
        // Rewarded data is keyed by the video variant and ad type code 3.
        val externalFlowRewardedRuntime = AdmonMediation.getInstance().admonConfig.getRuntime("admon_eca_w2e_cont") + "##" +
                AdmonMediation.getInstance().admonConfig.getRuntime("admon_eca_w2e_var")
        val externalFlowRewardedAdded = customAdapterExternalFlowRewardedRuntimeData.loadRuntimes(externalFlowRewardedRuntime, videoVariant)
        FeatureHealth.checkRuntime(
            "CustomAdapter_" + MediationUtil.getIdentifierForAdType(3),
            externalFlowRewardedAdded,
            externalFlowRewardedRuntime,
            customAdapterExternalFlowRewardedRuntimeData.toString()
        )
    }

    /**
     * Returns "external_flow" when bannerVariant is listed in the "_"-separated banner switch, and
     * "" otherwise. Tokens that are not integers are skipped, so "2_x_5" matches variant 5 but not
     * variant 3.
     */
    fun getFlowToUseForBanners(bannerVariant: Int): String {
        if (externalFlowSwitchBanner.isNotEmpty()) {
            val enabledVariants = externalFlowSwitchBanner.split("_")
            for (currentVariant in enabledVariants) {
                val currentVariantInt = currentVariant.toIntOrNull()
                if (currentVariantInt != null && currentVariantInt == bannerVariant) {
                    return "external_flow"
                }
            }
        }
        return ""
    }

    /**
     * Same lookup as for banners, run against the interstitial switch.
     */
    fun getFlowToUseForInterstitials(interstitialVariant: Int): String {
        if (externalFlowSwitchInterstitial.isNotEmpty()) {
            val enabledVariants = externalFlowSwitchInterstitial.split("_")
            for (currentVariant in enabledVariants) {
                val currentVariantInt = currentVariant.toIntOrNull()
                if (currentVariantInt != null && currentVariantInt == interstitialVariant) {
                    return "external_flow"
                }
            }
        }
        return ""
    }

    /**
     * Same lookup as for banners, run against the rewarded switch; an empty switch always gives
     * "".
     */
    fun getFlowToUseForRewarded(rewardedVariant: Int): String {
        if (externalFlowSwitchRewarded.isNotEmpty()) {
            val enabledVariants = externalFlowSwitchRewarded.split("_")
            for (currentVariant in enabledVariants) {
                val currentVariantInt = currentVariant.toIntOrNull()
                if (currentVariantInt != null && currentVariantInt == rewardedVariant) {
                    return "external_flow"
                }
            }
        }
        return ""
    }

    // adType: 1 = interstitial, 2 = banner, 3 = rewarded
    fun getExternalFlowWaterfallStartTimeGap(adType: Int): Int {
        // For codes other than 1 to 3, each getExternalFlow getter falls back to the value the
        // data class starts with. An unknown code therefore behaves like an ad type that was never
        // loaded.
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.waterfallStartTimeGap
            1 -> customAdapterExternalFlowInterstitialRuntimeData.waterfallStartTimeGap
            3 -> customAdapterExternalFlowRewardedRuntimeData.waterfallStartTimeGap
            else -> 30
        }
    }

    /**
     * loadRuntimes clamps this value to at least 1 once an entry is fully applied; the fallback
     * for unknown codes is 5.
     */
    fun getExternalFlowNextLineRequestGap(adType: Int): Int {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.nextLineRequestGap
            1 -> customAdapterExternalFlowInterstitialRuntimeData.nextLineRequestGap
            3 -> customAdapterExternalFlowRewardedRuntimeData.nextLineRequestGap
            else -> 5
        }
    }

    /**
     * The fallback of 2 for unknown codes equals the data class's starting value.
     */
    fun getExternalFlowMaxLiveRequest(adType: Int): Int {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.maxLiveRequest
            1 -> customAdapterExternalFlowInterstitialRuntimeData.maxLiveRequest
            3 -> customAdapterExternalFlowRewardedRuntimeData.maxLiveRequest
            else -> 2
        }
    }

    fun getExternalFlowLoadedAdNotShownCount(adType: Int): Int {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.loadedAdNotShownCount
            1 -> customAdapterExternalFlowInterstitialRuntimeData.loadedAdNotShownCount
            3 -> customAdapterExternalFlowRewardedRuntimeData.loadedAdNotShownCount
            else -> 4
        }
    }

    /**
     * The fallback of 3600 for unknown codes equals the data class's starting value.
     */
    fun getExternalFlowLoadedAdFlushTime(adType: Int): Int {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.loadedAdFlushTime
            1 -> customAdapterExternalFlowInterstitialRuntimeData.loadedAdFlushTime
            3 -> customAdapterExternalFlowRewardedRuntimeData.loadedAdFlushTime
            else -> 3600
        }
    }

    fun getExternalFlowTrackingSamplingRate(adType: Int): Double {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.trackingSamplingRate
            1 -> customAdapterExternalFlowInterstitialRuntimeData.trackingSamplingRate
            3 -> customAdapterExternalFlowRewardedRuntimeData.trackingSamplingRate
            else -> 1.0
        }
    }

    /**
     * -1.0 comes back both for unknown codes and for ad types that never got a two-part field 7.
     */
    fun getExternalFlowCeilMultiplier(adType: Int): Double {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.getCeilMultiplier()
            1 -> customAdapterExternalFlowInterstitialRuntimeData.getCeilMultiplier()
            3 -> customAdapterExternalFlowRewardedRuntimeData.getCeilMultiplier()
            else -> -1.0
        }
    }

    /**
     * Same fallback rule as the ceil multiplier: -1.0 unless a two-part field 7 was parsed for
     * this ad type.
     */
    fun getExternalFlowFloorMultiplier(adType: Int): Double {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.getFloorMultiplier()
            1 -> customAdapterExternalFlowInterstitialRuntimeData.getFloorMultiplier()
            3 -> customAdapterExternalFlowRewardedRuntimeData.getFloorMultiplier()
            else -> -1.0
        }
    }

    /**
     * False unless an applying entry's field 8 was exactly "1" for this ad type.
     */
    fun getExternalFlowRestartOnCloseValue(adType: Int): Boolean {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.getRestartOnClose()
            1 -> customAdapterExternalFlowInterstitialRuntimeData.getRestartOnClose()
            3 -> customAdapterExternalFlowRewardedRuntimeData.getRestartOnClose()
            else -> false
        }
    }

    /**
     * Gives 0 for unknown codes, and for ad types whose entries never had a tenth field.
     */
    fun getExternalFlowLoadSuccessIncrementValue(adType: Int): Int {
        return when (adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.getLoadSuccessSentIncrementValue()
            1 -> customAdapterExternalFlowInterstitialRuntimeData.getLoadSuccessSentIncrementValue()
            3 -> customAdapterExternalFlowRewardedRuntimeData.getLoadSuccessSentIncrementValue()
            else -> 0
        }
    }

    /**
     * Reports only the six switch strings, joined with "@"; the per-type external values are
     * reported by the data objects' own toString.
     */
    override fun toString(): String {
        return "internalFlowSwitchBanner=$internalFlowSwitchBanner@internalFlowSwitchInterstitial=$internalFlowSwitchInterstitial" +
                "@internalFlowSwitchRewarded=$internalFlowSwitchRewarded" +
                "@externalFlowSwitchBanner=$externalFlowSwitchBanner@externalFlowSwitchInterstitial=$externalFlowSwitchInterstitial" +
                "@externalFlowSwitchRewarded=$externalFlowSwitchRewarded"
    }
}
