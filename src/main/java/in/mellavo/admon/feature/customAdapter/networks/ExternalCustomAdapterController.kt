/*
 * Relays mediation events into the external custom-adapter flow for interstitial (1), banner (2)
 * and rewarded (3) ads. Most event entry points first ask CustomAdapterController whether an
 * external flow is running for the user and for the ad type. They then forward to the matching
 * PSCustomAdapter listener singleton, doing nothing when that listener is null.
 * startExternalWaterFall only acts once the custom adapter config is loaded: it initializes the
 * network managers and then starts each enabled waterfall. The class also keeps the last network
 * shown per ad type, written by setNetworkShown and resetNetworkShown and read by getNetworkShown
 * and sendBannerShowCall.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * The constructor is private, so the single shared instance is reached through the companion's
 * instance property or getInstance().
 */
class ExternalCustomAdapterController private constructor() {
    /**
     * Last network recorded per ad type by setNetworkShown; resetNetworkShown puts the empty
     * string back, and empty means nothing is recorded.
     */
    private var networkShownForBanner = ""
    private var networkShownForInterstitial = ""
    private var networkShownForRewarded = ""
    fun startExternalWaterFall() {
        val customAdapterController: CustomAdapterController = CustomAdapterController.getInstance()
        // Both conditions must hold. A call made before the config loads or without an active
        // external flow does nothing, and nothing here retries it.
        if (customAdapterController.isAnyExternalFlowLogicRunningForUser()
            && customAdapterController.isCustomAdapterConfigLoaded
        ) {
            // All nine network managers are initialized before any of the waterfalls below is
            // started.
            InMobiAdsManager.initialize()
            VungleAdsManager.initialize()
            UnityAdsManager.initialize()
            FyberAdsManager.initialize()
            IronSourceAdsManager.initialize()
            ChartboostAdsManager.initialize()
            GoogleAdsManager.initialize()
            VerveAdsManager.initialize()
            BidMachineAdsManager.initialize()
            // The status is always reported as success, because none of the initialize calls above
            // returns a result that is checked here.
            sendCustomAdapterTracking(
                "",
                "init_callback_eca",
                "",
                "success",
                "",
                ""
            )
            // Each ad type has its own try block, so an exception while starting one waterfall is
            // logged and the remaining ad types still start.
            try {
                if (PSCustomAdapterBannerAdListener.getInstance() != null && customAdapterController.isExternalFlowRunningForBanners()) {
                    Logger.d(
                        "Debug:",
                        "mediation log: max: customAdapter: external: " +
                                "starting waterfall now for banners"
                    )
                    PSCustomAdapterBannerAdListener.getInstance()
                        ?.startWaterfall(true)
                }
            } catch (e: Exception) {
                // The exception is wrapped with the method name and passed to the config's
                // exception logger instead of being rethrown.
                AdmonMediation.getInstance().getAdmonConfig().logException(
                    Exception(
                        "mediation log: max: customAdapter: external: " +
                                "startExternalWaterFall: error: " + e
                    )
                )
            }
            try {
                if (PSCustomAdapterInterstitialAdListener.getInstance() != null && customAdapterController.isExternalFlowRunningForInterstitial()) {
                    Logger.d(
                        "Debug:",
                        "mediation log: max: customAdapter: external: " +
                                "starting waterfall now for interstitial"
                    )
                    PSCustomAdapterInterstitialAdListener.getInstance()
                        ?.startWaterfall(true)
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().getAdmonConfig().logException(
                    Exception(
                        "mediation log: max: customAdapter: external: " +
                                "startExternalWaterFall: error: " + e
                    )
                )
            }
            try {
                if (PSCustomAdapterRewardedAdListener.getInstance() != null && customAdapterController.isExternalFlowRunningForRewarded()) {
                    Logger.d(
                        "Debug:",
                        "mediation log: max: customAdapter: external: " +
                                "starting waterfall now for rewarded"
                    )
                    PSCustomAdapterRewardedAdListener.getInstance()
                        ?.startWaterfall(true)
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().getAdmonConfig().logException(
                    Exception(
                        "mediation log: max: customAdapter: external: " +
                                "startExternalWaterFall: error: " + e
                    )
                )
            }
        }
    }

    /**
     * MediationUtil maps the unit name to an ad type, and the network name is passed to that
     * type's listener through incrementAdNotShownAndDestroy. An unknown unit (-1), an empty
     * network name or a type whose flow is off leaves everything unchanged. Exceptions are logged
     * and never reach the caller.
     */
    fun handleAdShownEvent(adUnitName: String, networkName: String) {
        try {
            val customAdapterController: CustomAdapterController = CustomAdapterController.getInstance()
            if (customAdapterController.isAnyExternalFlowLogicRunningForUser()) {
                val adType: Int = MediationUtil.getAdTypeForAdUnitName(adUnitName)
                if (adType != -1 && !networkName.isEmpty()) {
                    // ad types: 1 = interstitial, 3 = rewarded, 2 = banner
                    when (adType) {
                        1 -> if (customAdapterController.isExternalFlowRunningForInterstitial()) {
                            PSCustomAdapterInterstitialAdListener.getInstance()
                                ?.incrementAdNotShownAndDestroy(networkName)
                        }
                        3 -> if (customAdapterController.isExternalFlowRunningForRewarded()) {
                            PSCustomAdapterRewardedAdListener.getInstance()
                                ?.incrementAdNotShownAndDestroy(networkName)
                        }
                        2 -> if (customAdapterController.isExternalFlowRunningForBanners()) {
                            PSCustomAdapterBannerAdListener.getInstance()
                                ?.incrementAdNotShownAndDestroy(networkName)
                        }
                        else -> Logger.d(
                            "Debug:",
                            "mediation log: max: customAdapter: wrong ad type " +
                                    "passed in ad shown event: " + adType
                        )
                    }
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(
                Exception(
                    "mediation log: max: customAdapter: external: " +
                            "handleAdShownEvent: error: " + e
                )
            )
        }
    }

    /**
     * Unlike handleAdShownEvent, this takes the ad type directly and has no try/catch. The unit's
     * request id is incremented for any type, including unknown ones, whenever an external flow
     * runs for the user; only the listener's compare tracking depends on the type's flag. An empty
     * unit id skips both.
     */
    fun processLoadAdEvent(adUnitId: String, adType: Int) {
        val customAdapterController: CustomAdapterController = CustomAdapterController.getInstance()
        if (customAdapterController.isAnyExternalFlowLogicRunningForUser()) {
            if (!adUnitId.isEmpty()) {
                customAdapterController.incRequestIdForAdUnit(adUnitId)
                // ad types: 1 = interstitial, 3 = rewarded, 2 = banner
                when (adType) {
                    1 -> if (customAdapterController.isExternalFlowRunningForInterstitial()) {
                        PSCustomAdapterInterstitialAdListener.getInstance()
                            ?.sendRequestCompareTracking(adUnitId)
                    }
                    3 -> if (customAdapterController.isExternalFlowRunningForRewarded()) {
                        PSCustomAdapterRewardedAdListener.getInstance()
                            ?.sendRequestCompareTracking(adUnitId)
                    }
                    2 -> if (customAdapterController.isExternalFlowRunningForBanners()) {
                        PSCustomAdapterBannerAdListener.getInstance()
                            ?.sendRequestCompareTracking(adUnitId)
                    }
                }
            }
        }
    }

    /**
     * -1.0 means no value. It is returned when no external flow runs, when the type's flow is off,
     * when the type is not 1, 2 or 3, or when the listener is null. Otherwise the result is the
     * listener's getShownPlacementCpm for the same adType.
     */
    fun getAdShownNetworkCpm(adType: Int): Double {
        var cpmVal = -1.0
        if (!CustomAdapterController.getInstance().isAnyExternalFlowLogicRunningForUser()) {
            return cpmVal
        }
        // ad types: 1 = interstitial, 3 = rewarded, 2 = banner
        when (adType) {
            1 -> if (CustomAdapterController.getInstance()
                    .isExternalFlowRunningForInterstitial()
            ) {
                val internalListener: PSCustomAdapterInterstitialAdListener? =
                    PSCustomAdapterInterstitialAdListener.getInstance()
                if (internalListener != null) {
                    cpmVal = internalListener.getShownPlacementCpm(adType)
                }
            }
            3 -> if (CustomAdapterController.getInstance()
                    .isExternalFlowRunningForRewarded()
            ) {
                val internalListener: PSCustomAdapterRewardedAdListener? =
                    PSCustomAdapterRewardedAdListener.getInstance()
                if (internalListener != null) {
                    cpmVal = internalListener.getShownPlacementCpm(adType)
                }
            }
            2 -> if (CustomAdapterController.getInstance()
                    .isExternalFlowRunningForBanners()
            ) {
                val internalListener: PSCustomAdapterBannerAdListener? =
                    PSCustomAdapterBannerAdListener.getInstance()
                if (internalListener != null) {
                    cpmVal = internalListener.getShownPlacementCpm(adType)
                }
            }
            else -> {}
        }
        return cpmVal
    }

    fun getCpmForPsPlacementId(placementId: String): Double {
        val parsedVec: List<String> = placementId.split("_")
        if (parsedVec.size < 2) {
            return 0.0
        }
        return try {
            parsedVec[1].toDouble()
        } catch (e: Exception) {
            0.0
        }
    }

    /**
     * Only the per-type flag is checked here, not isAnyExternalFlowLogicRunningForUser, and an
     * unknown type does nothing. For an enabled type, request tracking with the loaded flag is
     * sent first and the unit's request data is reset afterward.
     */
    fun fireRequestTrackingForExternalFlowLogic(
        adType: Int,
        adUnitId: String,
        isAdLoaded: Boolean
    ) {
        val customAdapterController: CustomAdapterController = CustomAdapterController.getInstance()
        // ad types: 1 = interstitial, 3 = rewarded, 2 = banner
        when (adType) {
            1 -> if (customAdapterController.isExternalFlowRunningForInterstitial()) {
                val interstitialAdListener: PSCustomAdapterInterstitialAdListener? =
                    PSCustomAdapterInterstitialAdListener.getInstance()
                if (interstitialAdListener != null) {
                    interstitialAdListener.sendRequestTracking(adUnitId, isAdLoaded)
                    interstitialAdListener.resetPsIdRequestData(adUnitId)
                }
            }
            3 -> if (customAdapterController.isExternalFlowRunningForRewarded()) {
                val rewardedAdListener: PSCustomAdapterRewardedAdListener? =
                    PSCustomAdapterRewardedAdListener.getInstance()
                if (rewardedAdListener != null) {
                    rewardedAdListener.sendRequestTracking(adUnitId, isAdLoaded)
                    rewardedAdListener.resetPsIdRequestData(adUnitId)
                }
            }
            2 -> if (customAdapterController.isExternalFlowRunningForBanners()) {
                val bannerAdListener: PSCustomAdapterBannerAdListener? =
                    PSCustomAdapterBannerAdListener.getInstance();
                if (bannerAdListener != null) {
                    bannerAdListener.sendRequestTracking(adUnitId, isAdLoaded)
                    bannerAdListener.resetPsIdRequestData(adUnitId)
                }
            }
        }
    }

    /**
     * A mediation ad unit of this ad type loaded: counts the load for the unit's request_compare
     * tracking.
     */
    fun fireLoadSuccessEventForExternalFlowLogic(adType: Int, adUnitId: String) {
        val customAdapterController: CustomAdapterController = CustomAdapterController.getInstance()
        // ad types: 1 = interstitial, 3 = rewarded, 2 = banner
        val isExternalFlowRunning = when (adType) {
            1 -> customAdapterController.isExternalFlowRunningForInterstitial()
            3 -> customAdapterController.isExternalFlowRunningForRewarded()
            2 -> customAdapterController.isExternalFlowRunningForBanners()
            else -> false
        }
        // An empty unit id or a type whose flow is off leaves the count unchanged.
        // getLoadCountForAdUnit later reads this same per-unit count.
        if (isExternalFlowRunning && adUnitId.isNotEmpty()) {
            customAdapterController.incrementLoadCountForAdUnit(adUnitId)
        }
    }

    /**
     * Overwrites the stored network for the type; unknown types are ignored. sendBannerShowCall
     * compares the banner value with "chartboost" exactly, so only that exact lowercase spelling
     * makes it act.
     */
    fun setNetworkShown(adType: Int, network: String) {
        // ad types: 1 = interstitial, 3 = rewarded, 2 = banner
        when (adType) {
            1 -> networkShownForInterstitial = network
            3 -> networkShownForRewarded = network
            2 -> networkShownForBanner = network
            else -> {}
        }
    }

    fun resetNetworkShown(adType: Int) {
        // ad types: 1 = interstitial, 3 = rewarded, 2 = banner
        when (adType) {
            1 -> networkShownForInterstitial = ""
            3 -> networkShownForRewarded = ""
            2 -> networkShownForBanner = ""
            else -> {}
        }
    }

    /**
     * Forwards the show call only when the banner recorded as shown came from chartboost; any
     * other network or an empty value does nothing. Unlike the other handlers, the exception is
     * logged without wrapping.
     */
    fun sendBannerShowCall() {
        try {
            if (PSCustomAdapterBannerAdListener.getInstance() != null &&
                networkShownForBanner == "chartboost"
            ) {
                PSCustomAdapterBannerAdListener.getInstance()
                    ?.sendBannerShowCall()
            }
        } catch (e: java.lang.Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
        }
    }

    /**
     * Returns the empty string for an unknown type, and also when nothing has been recorded or the
     * value was reset.
     */
    fun getNetworkShown(adType: Int): String {
        // ad types: 1 = interstitial, 3 = rewarded, 2 = banner
        when (adType) {
            1 -> return networkShownForInterstitial
            3 -> return networkShownForRewarded
            2 -> return networkShownForBanner
            else -> {}
        }
        return ""
    }

    /**
     * -1.0 means no history. An adType of -1 returns it at once, without querying the historical
     * client.
     */
    suspend fun getHistoricCpmAverage(adType: Int): Double {
        if (adType == -1) {
            return -1.0
        }
        // getAvgRevenue is called from this suspend function, so callers must run it in a
        // coroutine.
        val historicalClient: HistoricalClient =
            AdmonMediation.getInstance().getFeatureController().getHistoricalClient()
        val historicCpm: Double = historicalClient.getAvgRevenue(
            adType, -1, -1,
            5, 25, 0
        )
        // average revenue is per impression; convert it to a CPM
        return if (historicCpm > 0.0) {
            // For example, an average of 0.002 per impression becomes 2.0. A zero average, or the
            // -1.0 of a client not yet initialized, is treated as no history and returns -1.0.
            historicCpm * 1000
        } else {
            -1.0
        }
    }

    /**
     * Delegates to CustomAdapterController, which holds the count that
     * fireLoadSuccessEventForExternalFlowLogic increments.
     */
    fun getLoadCountForAdUnit(adUnitId: String): Int {
        return CustomAdapterController.getInstance().getLoadCountForAdUnit(adUnitId)
    }

    companion object {
        /**
         * Created on first access; Kotlin's default lazy is synchronized, so concurrent first
         * calls get the same instance.
         */
        val instance: ExternalCustomAdapterController by lazy { ExternalCustomAdapterController() }
        /**
         * The Java name is changed to instanceOf because the instance property already generates a
         * getInstance() getter, and two methods with the same JVM signature would clash.
         */
        @JvmName("instanceOf") fun getInstance() = instance

        /**
         * Sends an event under the fixed name ps_custom_adapter_external and passes the six
         * arguments through in order. startExternalWaterFall puts the event name in the second
         * slot and the status in the fourth.
         */
        fun sendCustomAdapterTracking(
            trackP: String,
            trackC: String,
            trackO: String,
            trackF: String,
            trackG: String,
            trackS: String
        ) {
            TrackingManager.getInstance().track(
                "ps_custom_adapter_external",
                trackP,
                trackC,
                trackO,
                trackF,
                trackG,
                trackS
            )
        }
    }
}
