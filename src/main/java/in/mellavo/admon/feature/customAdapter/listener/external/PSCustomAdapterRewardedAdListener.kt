/*
 * Rewarded-ad side of an external custom-adapter flow. It keeps one shared instance built from the
 * controller's external waterfall config and loads rewarded ads from several ad networks per
 * placement. It answers a mediation load request with the highest-CPM loaded ad only if that CPM
 * meets the placement's floor, then shows that ad and forwards its lifecycle events to the
 * registered EcaRewardedAdListener. Request state (liveRequests, loadedRequests,
 * adUnitsLoadAcknowledged, currentShownRequest) lives in the base PSCustomAdapterAdListener. Calls
 * are expected in this order: getInstance, loadAdForPlacement (with network callbacks to
 * onRewardedAdLoaded or onRewardedAdLoadFailed), processLoadRequest, processDisplayRequest, then
 * the displayed, clicked, rewarded and hidden callbacks.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener
import `in`.mellavo.admon.feature.customAdapter.networks.BidMachineAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ChartboostAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.FyberAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.GoogleAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.InMobiAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.IronSourceAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.NetworkInterface
import `in`.mellavo.admon.feature.customAdapter.networks.UnityAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VerveAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VungleAdsManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.getAvailableMemory

/**
 * The constructor is private, so instances come only from getInstance. The value 3 passed to the
 * base class is the same value this class passes to setNetworkShown.
 */
class PSCustomAdapterRewardedAdListener private constructor(externalFlowWCConfig: ExternalFlowWCConfig) :
    PSCustomAdapterAdListener(3) {
    /**
     * Set only by processDisplayRequest and cleared on display failure or hide. Callbacks forward
     * to it only while it is non-null.
     */
    private var rewardedListener: EcaRewardedAdListener? = null

    /**
     * Rewarded requests use the videoConfig part of the external config. It is read once at
     * construction and never refreshed afterwards.
     */
    init {
        currentWFConfig = externalFlowWCConfig.videoConfig
    }

    companion object {
        /**
         * Volatile so that an instance written by one thread is visible to readers on other
         * threads.
         */
        @Volatile
        private var sharedInstance: PSCustomAdapterRewardedAdListener? = null

        /**
         * Returns null when the controller has no external config yet, or when any exception
         * occurs. Once created, the same instance is returned even if the controller's config
         * later changes, because the config is captured only in the constructor.
         */
        fun getInstance(): PSCustomAdapterRewardedAdListener? {
            try {
                val ecCustomExternalConfig =
                    CustomAdapterController.getInstance().customAdapterExternalFlowWCConfig
                if (ecCustomExternalConfig == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: Get Instance called on null"
                    )
                    return null
                }
                if (sharedInstance == null) {
                    sharedInstance = PSCustomAdapterRewardedAdListener(ecCustomExternalConfig)
                }
                return sharedInstance
            } catch (exception: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception(
                        "mediation log: max: customAdapter: external: rewarded: getInstance: error: $exception"
                    )
                )
            }
            return null
        }
    }

    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        try {
            // Stays null unless the matched manager's loadRewardedAd returns true, so failed or
            // unknown loads leave no live request behind.
            var network: NetworkInterface? = null
            // Network names are matched exactly against these lowercase strings. Each manager is
            // built with the current currentWFRid, and the branches differ only in the manager
            // class they create.
            when (placementInfo.networkName) {
                "inmobi" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to inmobi"
                    )
                    val inMobiAd = InMobiAdsManager(currentWFRid)
                    if (inMobiAd.loadRewardedAd(placementInfo)) {
                        network = inMobiAd
                    }
                }

                "ironsource" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to IronSource"
                    )
                    val isAd = IronSourceAdsManager(currentWFRid)
                    if (isAd.loadRewardedAd(placementInfo)) {
                        network = isAd
                    }
                }

                "vungle" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to vungle"
                    )
                    val vAd = VungleAdsManager(currentWFRid)
                    if (vAd.loadRewardedAd(placementInfo)) {
                        network = vAd
                    }
                }

                "gam" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to GAM"
                    )
                    val gAd = GoogleAdsManager(currentWFRid)
                    if (gAd.loadRewardedAd(placementInfo)) {
                        network = gAd
                    }
                }

                "fyber" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Fyber"
                    )
                    val fAd = FyberAdsManager(currentWFRid)
                    if (fAd.loadRewardedAd(placementInfo)) {
                        network = fAd
                    }
                }

                "unity" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to unity"
                    )
                    val uAd = UnityAdsManager(currentWFRid)
                    if (uAd.loadRewardedAd(placementInfo)) {
                        network = uAd
                    }
                }

                "verve" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Verve"
                    )
                    val vAd = VerveAdsManager(currentWFRid)
                    if (vAd.loadRewardedAd(placementInfo)) {
                        network = vAd
                    }
                }

                "bidmachine" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to BidMachine"
                    )
                    val bAd = BidMachineAdsManager(currentWFRid)
                    if (bAd.loadRewardedAd(placementInfo)) {
                        network = bAd
                    }
                }

                "chartboost" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Chartboost"
                    )
                    val cbAd = ChartboostAdsManager(currentWFRid)
                    if (cbAd.loadRewardedAd(placementInfo)) {
                        network = cbAd
                    }
                }

                else -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: no valid network in load request ${placementInfo.networkName}"
                    )
                }
            }
            // Only the live set is updated here. loadedRequests is not touched, so a request is
            // not offered to processLoadRequest by this step alone.
            if (network != null) {
                liveRequests.add(Pair(placementInfo, network))
            }
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: rewarded: loadAdForPlacement: error: $exception"
                )
            )
        }
    }

    /**
     * Returns true only after the network object is destroyed and the pair is removed from every
     * request collection. It returns false when either half of the pair is null or an exception is
     * thrown.
     */
    override fun destroyRequest(
        requestInfo: Pair<PlacementInfo, NetworkInterface>,
        sendTracking: Boolean,
        destroyReason: String
    ): Boolean {
        try {
            if (requestInfo.first != null && requestInfo.second != null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: rewarded: Destroying request: " + requestInfo.first!!.placementId
                )
                // -1 marks "not measured" when tracking is off. With tracking on, memory is
                // sampled before and after destroyRewarded and sent as "before@after", for example
                // "512@640".
                var memoryBeforeFlush: Long = -1
                if (sendTracking) {
                    memoryBeforeFlush = getAvailableMemory()
                }
                // The network ad is destroyed first and only then dropped from the collections.
                // The scheduled destroy is cancelled so no timer later acts on a request that no
                // longer exists.
                requestInfo.second!!.destroyRewarded()
                liveRequests.remove(requestInfo)
                loadedRequests.remove(requestInfo)
                cancelScheduledDestroy(requestInfo)
                adUnitsLoadAcknowledged.remove(requestInfo)
                if (sendTracking) {
                    val memoryAfterFlush = getAvailableMemory()
                    val cpmForTracking = requestInfo.first!!.cpm.toString()
                    val memoryBeforeFlushToAfter = "${memoryBeforeFlush}@${memoryAfterFlush}"
                    CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                        "ps_custom_adapter_external",
                        adTypeTrackingName,
                        "ad_flushed",
                        requestInfo.first!!.networkName,
                        cpmForTracking,
                        memoryBeforeFlushToAfter,
                        destroyReason
                    )
                }
                return true
            }
        } catch (exception: Exception) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: Exception while destroying request: " + exception.message
            )
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: rewarded: destroyRequest: error: $exception"
                )
            )
        }
        return false
    }

    /**
     * Returns true only when it has reported onRewardedAdLoaded. Every false path first reports
     * onRewardedAdLoadFailed: 204 for no fill or a low CPM, and -5209 when an exception escapes.
     */
    fun processLoadRequest(rewardedListenerInterface: EcaRewardedAdListener, psPlacementId: String, maxAdUnitId: String): Boolean {
        try {
            Logger.d(
                "customAdapter: ",
                "mediation log: customAdapter: external: received load request from max for ps placement id: $psPlacementId"
            )

            // Floor CPM configured for this ps placement. The best loaded ad must meet or beat it.
            val reqCpmLimit: Double = ExternalCustomAdapterController.getInstance().getCpmForPsPlacementId(psPlacementId)
            val requestCpm: Pair<PlacementInfo, NetworkInterface>? = getMaxCpmLoadedRequest()
            // No loaded candidate means no fill, so the code reports 204 without further checks.
            if (requestCpm?.first == null) {
                rewardedListenerInterface.onRewardedAdLoadFailed(204)
                return false
            }

            val requestCpmInfo = requestCpm.first
            // Each successful answer adds one acknowledgement. Once acknowledgements reach the
            // number of loaded ads, every loaded ad is already promised; for example, with 2
            // loaded and 2 acknowledged, the third request fails with 204.
            if (adUnitsLoadAcknowledged.size >= loadedRequests.size) {
                rewardedListenerInterface.onRewardedAdLoadFailed(204)
                return false
            }
            // Equality passes. With a floor of 3.0, an ad at 3.0 or 3.5 succeeds, while an ad at
            // 2.8 takes the else branch and fails with 204.
            if (requestCpmInfo.cpm >= reqCpmLimit) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: CustomAdapter: external: returning ad load success: ${requestCpmInfo.cpm} $reqCpmLimit ${requestCpmInfo.placementId} ${requestCpmInfo.networkName}"
                )
                // Empty extra info is passed on as null rather than as an empty map.
                val extraMetaData = requestCpm.second.getExtraInfo()
                if (extraMetaData.isNotEmpty()) {
                    rewardedListenerInterface.onRewardedAdLoaded(extraMetaData)
                } else {
                    rewardedListenerInterface.onRewardedAdLoaded(null)
                }
                // The acknowledgement is recorded only after the listener is told of success, and
                // it counts toward the limit checked above.
                adUnitsLoadAcknowledged.add(requestCpm)
                sendLoadMaxSuccessTracking(maxAdUnitId, psPlacementId, requestCpm)
                return true
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: customAdapter: external: returning ad load fail: ${requestCpmInfo.cpm} $reqCpmLimit ${requestCpmInfo.placementId} ${requestCpmInfo.networkName}"
                )
                rewardedListenerInterface.onRewardedAdLoadFailed(204)
                return false
            }
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: rewarded: processMaxLoadRequest: error: $exception"
                )
            )
        }
        // Reached only when an exception skipped the returns inside the try block.
        rewardedListenerInterface.onRewardedAdLoadFailed(-5209)
        return false
    }

    /**
     * Reports display failure -5602 when nothing is loaded or no best request is returned.
     * Otherwise it shows the highest-CPM loaded ad and sends view_request tracking.
     */
    fun processDisplayRequest(rewardedListenerInterface: EcaRewardedAdListener, psPlacementId: String, maxAdUnitId: String) {
        if (loadedRequests.isEmpty()) {
            rewardedListenerInterface.onRewardedAdDisplayFailed(-5602)
            return
        }
        val maxCpmRequest = getMaxCpmLoadedRequest()
        if (maxCpmRequest?.first == null || maxCpmRequest.second == null) {
            rewardedListenerInterface.onRewardedAdDisplayFailed(-5602)
            return
        }
        // Stored before showRewardedAd so that callbacks fired during the show reach this
        // listener.
        rewardedListener = rewardedListenerInterface
        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: Rewarded: Display request " + maxCpmRequest.first.networkName
        )
        maxCpmRequest.second.showRewardedAd(maxCpmRequest.first.placementId)
        // The shown ad must not be removed by a pending timed destroy. It also moves from
        // loadedRequests to currentShownRequest, so a later display picks the next-best ad.
        cancelScheduledDestroy(maxCpmRequest)
        currentShownRequest = maxCpmRequest
        loadedRequests.remove(maxCpmRequest)
        val psPlacementCpmFrom: Double = ExternalCustomAdapterController.getInstance().getCpmForPsPlacementId(psPlacementId)
        reqTrackS = "$maxAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@${maxCpmRequest.first.placementId}"
        reqTrackF = "${psPlacementCpmFrom}@${maxCpmRequest.first.cpm}"
        // The CPM and memory slots are sent as empty strings for view requests. Only the joined
        // request string fills the last slot.
        CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
            "ps_custom_adapter_external",
            adTypeTrackingName,
            "view_request",
            maxCpmRequest.first.networkName,
            "",
            "",
            reqTrackS
        )
    }

    /**
     * Network callback: elapsed time since loadRequestTime is recorded with the error text, then
     * the base class handles the failure by placement id.
     */
    fun onRewardedAdLoadFailed(placementId: String, requestId: Int, loadRequestTime: Long, error: String) {
        val loadFailTime: Long = MediationUtil.getTimeDifference(loadRequestTime)
        createRequestTrackingDetails(placementId, requestId, loadFailTime, error)
        onAdLoadFailed(placementId)
    }

    /**
     * Same as the failure path, but it records "load_success" and hands the placement to the base
     * onAdLoaded.
     */
    fun onRewardedAdLoaded(placementId: String, requestId: Int, loadRequestTime: Long) {
        val loadTime: Long = MediationUtil.getTimeDifference(loadRequestTime)
        createRequestTrackingDetails(placementId, requestId, loadTime, "load_success")
        onAdLoaded(placementId)
    }

    /**
     * Returns early without a listener, so in that case neither setNetworkShown nor the base
     * onAdDisplayed runs.
     */
    fun onRewardedAdDisplayed(creativeInfo: Map<String, String>? = null) {
        try {
            if (rewardedListener == null) {
                return
            }
            // Records which network was shown for type 3, the same value passed to the base
            // constructor.
            if (currentShownRequest != null && currentShownRequest!!.first != null) {
                ExternalCustomAdapterController.getInstance()
                    .setNetworkShown(3, currentShownRequest!!.first!!.networkName)
            }
            rewardedListener!!.onRewardedAdDisplayed(creativeInfo)
            this.onAdDisplayed()
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: rewarded: onRewardedAdDisplayed: error: $exception"
                )
            )
        }
    }

    /**
     * Forwards the code if a listener is set, then clears the listener so later callbacks for this
     * show are dropped. The base class receives the code as a string.
     */
    fun onRewardedAdDisplayFailed(errorCode: Int) {
        try {
            if (rewardedListener != null) {
                rewardedListener!!.onRewardedAdDisplayFailed(errorCode)
            }
            rewardedListener = null
            this.onAdDisplayFailed(errorCode.toString())
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: rewarded: onRewardedAdDisplayFailed: error: $exception"
                )
            )
        }
    }

    /**
     * The base onAdClicked runs even when no listener is registered.
     */
    fun onRewardedAdClicked() {
        try {
            if (rewardedListener != null) {
                rewardedListener!!.onRewardedAdClicked()
            }
            this.onAdClicked()
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: rewarded: onRewardedAdClicked: error: $exception"
                )
            )
        }
    }

    /**
     * Always reports an amount of 1. There is no try/catch here, so a listener exception
     * propagates to the caller.
     */
    fun onUserRewarded() {
        if (rewardedListener != null) {
            rewardedListener!!.onUserRewarded(1)
        }
    }

    /**
     * Video completion is not forwarded to the listener or to the base class.
     */
    fun onRewardedAdVideoCompleted() {
    }

    /**
     * Forwards the hide, then clears the listener so the next show needs a new
     * processDisplayRequest before callbacks reach anyone.
     */
    fun onRewardedAdHidden() {
        try {
            if (rewardedListener != null) {
                rewardedListener!!.onRewardedAdHidden()
            }
            rewardedListener = null
            this.onAdHidden()
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: rewarded: onRewardedAdHidden: error: $exception"
                )
            )
        }
    }
}
