/*
 * Connects the mediation layer's interstitial load probes and show requests to the individual ad
 * network managers. loadAdForPlacement builds one network manager per placement and keeps each
 * accepted load in the inherited liveRequests collection. processLoadRequest answers a probe from
 * the inherited loadedRequests against a cpm floor and counts each yes in adUnitsLoadAcknowledged.
 * processDisplayRequest shows the highest-cpm loaded ad and stores the caller's listener; the
 * network callbacks at the end forward to that listener and then to the base handlers.
 * destroyRequest takes a pair out of every collection, and getInstance must first return an
 * instance, which needs the controller's external config.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaInterstitialAdListener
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
 * Singleton listener for interstitial ads. The 1 given to the base is the same value later
 * passed to setNetworkShown.
 */
class PSCustomAdapterInterstitialAdListener private constructor(externalFlowWCConfig: ExternalFlowWCConfig) :
    PSCustomAdapterAdListener(1) {
    /**
     * Listener from the latest display request, which the network callbacks forward to; display
     * failure and hide set it back to null.
     */
    private var interstitialListener: EcaInterstitialAdListener? = null

    init {
        // Only the interstitial part of the external flow config is kept, in the inherited
        // currentWFConfig.
        currentWFConfig = externalFlowWCConfig.interstitialConfig
    }

    companion object {
        /**
         * Volatile, so a thread reading sharedInstance sees the latest value written by another
         * thread.
         */
        @Volatile
        private var sharedInstance: PSCustomAdapterInterstitialAdListener? = null

        /**
         * Returns null, and builds nothing, while the controller has no external flow config. The
         * first successful call fixes the interstitial config that the shared instance keeps.
         */
        fun getInstance(): PSCustomAdapterInterstitialAdListener? {
            // An exception from the controller lookup or the constructor is logged, and the method
            // then falls through to return null.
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
                // Built lazily on the first call that finds a config; later calls return the same
                // object.
                if (sharedInstance == null) {
                    sharedInstance = PSCustomAdapterInterstitialAdListener(ecCustomExternalConfig)
                }
                return sharedInstance
            } catch (exception: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception(
                        "mediation log: max: customAdapter: external: interstitial: getInstance: error: $exception"
                    )
                )
            }
            return null
        }
    }

    /**
     * Only a network whose loadInterstitialAd returns true is kept. Unknown network names and
     * rejected loads leave liveRequests unchanged.
     */
    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        try {
            var network: NetworkInterface? = null
            // The match is exact and case-sensitive across nine names, so "InMobi" or "GAM" reach
            // the else branch, are only logged and load nothing.
            when (placementInfo.networkName) {
                "inmobi" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to inmobi"
                    )
                    // Each manager is built with the waterfall request id current at load time.
                    val inMobiAd = InMobiAdsManager(currentWFRid)
                    // A manager whose load returns false is not stored anywhere, so nothing here
                    // refers to it again.
                    if (inMobiAd.loadInterstitialAd(placementInfo)) {
                        network = inMobiAd
                    }
                }

                "ironsource" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to IronSource"
                    )
                    val isAd = IronSourceAdsManager(currentWFRid)
                    if (isAd.loadInterstitialAd(placementInfo)) {
                        network = isAd
                    }
                }

                "vungle" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to vungle"
                    )
                    val vAd = VungleAdsManager(currentWFRid)
                    if (vAd.loadInterstitialAd(placementInfo)) {
                        network = vAd
                    }
                }

                "gam" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to GAM"
                    )
                    val gAd = GoogleAdsManager(currentWFRid)
                    if (gAd.loadInterstitialAd(placementInfo)) {
                        network = gAd
                    }
                }

                "fyber" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Fyber"
                    )
                    val fAd = FyberAdsManager(currentWFRid)
                    if (fAd.loadInterstitialAd(placementInfo)) {
                        network = fAd
                    }
                }

                "unity" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to unity"
                    )
                    val uAd = UnityAdsManager(currentWFRid)
                    if (uAd.loadInterstitialAd(placementInfo)) {
                        network = uAd
                    }
                }

                "verve" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Verve"
                    )
                    val vAd = VerveAdsManager(currentWFRid)
                    if (vAd.loadInterstitialAd(placementInfo)) {
                        network = vAd
                    }
                }

                "bidmachine" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to BidMachine"
                    )
                    val bAd = BidMachineAdsManager(currentWFRid)
                    if (bAd.loadInterstitialAd(placementInfo)) {
                        network = bAd
                    }
                }

                "chartboost" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Chartboost"
                    )
                    val cbAd = ChartboostAdsManager(currentWFRid)
                    if (cbAd.loadInterstitialAd(placementInfo)) {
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
            // A placement can be added more than once if it is loaded again before it is
            // destroyed.
            if (network != null) {
                // Each stored entry pairs the placement with the manager that accepted its load,
                // so destroyRequest can later call that same manager.
                liveRequests.add(Pair(placementInfo, network))
            }
        } catch (exception: Exception) {
            // A manager built before the exception was thrown is not added to liveRequests.
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: interstitial: loadAdForPlacement: error: $exception"
                )
            )
        }
    }

    /**
     * Returns true when every step finishes. If destroyInterstitial throws, the pair stays in all
     * collections and false is returned.
     */
    override fun destroyRequest(
        requestInfo: Pair<PlacementInfo, NetworkInterface>,
        sendTracking: Boolean,
        destroyReason: String
    ): Boolean {
        try {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: interstitial: Destroying request: " + requestInfo.first.placementId
            )
            // Memory is read before and after the flush only when tracking is sent.
            var memoryBeforeFlush: Long = -1
            if (sendTracking) {
                memoryBeforeFlush = getAvailableMemory()
            }
            // The network is told to destroy its ad before any collection is touched, so the
            // removals below run only after it returns.
            requestInfo.second.destroyInterstitial()
            liveRequests.remove(requestInfo)
            loadedRequests.remove(requestInfo)
            // A pending scheduled destroy must not fire later for a request that is already gone.
            cancelScheduledDestroy(requestInfo)
            // Dropping the pair from adUnitsLoadAcknowledged keeps that count in step with
            // loadedRequests; for example, 2 loaded and 1 acknowledged become 1 and 0 when the
            // acknowledged pair is destroyed.
            adUnitsLoadAcknowledged.remove(requestInfo)
            if (sendTracking) {
                val memoryAfterFlush = getAvailableMemory()
                // The memory field is sent as "before@after", for example "512@530".
                CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    adTypeTrackingName,
                    "ad_flushed",
                    requestInfo.first.networkName,
                    requestInfo.first.cpm.toString(),
                    "${memoryBeforeFlush}@${memoryAfterFlush}",
                    destroyReason
                )
            }
            return true
        } catch (exception: Exception) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: Exception while destroying request: " + exception.message
            )
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: interstitial: destroyRequest: error: $exception"
                )
            )
        }
        return false
    }

    /**
     * Answers the mediation load probe from ads that are already loaded. It never starts a new
     * network load.
     */
    fun processLoadRequest(interstitialListenerInterface: EcaInterstitialAdListener, psPlacementId: String, maxAdUnitId: String): Boolean {
        try {
            Logger.d(
                "customAdapter: ",
                "mediation log: customAdapter: external: interstitial: received load request from max for ps placement id: $psPlacementId"
            )

            // Floor cpm that the best loaded ad must reach for this ps placement.
            val reqCpmLimit: Double = ExternalCustomAdapterController.getInstance().getCpmForPsPlacementId(psPlacementId)
            // Highest-cpm pair among the loaded requests, or null when none is loaded.
            val requestCpm: Pair<PlacementInfo, NetworkInterface>? = getMaxCpmLoadedRequest()
            // 204 tells the caller there is no fill.
            if (requestCpm == null) {
                interstitialListenerInterface.onInterstitialAdLoadFailed(204)
                return false
            }

            val requestCpmInfo = requestCpm.first
            // Each acknowledged load must be backed by a loaded request that has not been
            // acknowledged yet.
            if (adUnitsLoadAcknowledged.size >= loadedRequests.size) {
                interstitialListenerInterface.onInterstitialAdLoadFailed(204)
                return false
            }
            // The floor is inclusive.
            if (requestCpmInfo.cpm >= reqCpmLimit) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: CustomAdapter: external: interstitial: returning ad load success: ${requestCpmInfo.cpm} $reqCpmLimit ${requestCpmInfo.placementId} ${requestCpmInfo.networkName}"
                )
                val extraMetaData = requestCpm.second.getExtraInfo()
                // Empty extra info is reported as null rather than as an empty map.
                if (extraMetaData.isNotEmpty()) {
                    interstitialListenerInterface.onInterstitialAdLoaded(extraMetaData)
                } else {
                    interstitialListenerInterface.onInterstitialAdLoaded(null)
                }
                // Recording the pair counts it against the loaded-versus-acknowledged check on the
                // next probe.
                adUnitsLoadAcknowledged.add(requestCpm)
                sendLoadMaxSuccessTracking(maxAdUnitId, psPlacementId, requestCpm)
                return true
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: customAdapter: external: interstitial: returning ad load fail: ${requestCpmInfo.cpm} $reqCpmLimit ${requestCpmInfo.placementId} ${requestCpmInfo.networkName}"
                )
                interstitialListenerInterface.onInterstitialAdLoadFailed(204)
                return false
            }
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: interstitial: processLoadRequest: error: $exception"
                )
            )
        }
        // Reached only when an exception was thrown.
        interstitialListenerInterface.onInterstitialAdLoadFailed(-5209)
        // After an exception the caller has been told of the failure through the listener with
        // -5209.
        return false
    }

    /**
     * Shows the highest-cpm loaded ad.
     */
    fun processDisplayRequest(interstitialListenerInterface: EcaInterstitialAdListener, psPlacementId: String, maxAdUnitId: String) {
        // The floor and the acknowledgement count are not checked here; whatever loaded ad has the
        // highest cpm is shown.
        val maxCpmRequest = getMaxCpmLoadedRequest()
        if (maxCpmRequest == null) {
            // Only an empty loaded set leads to -5602 here; the listener is not stored in that
            // case.
            interstitialListenerInterface.onInterstitialAdDisplayFailed(-5602)
            return
        }
        // Set before the show call, so a display callback fired during showInterstitialAd still
        // reaches it.
        interstitialListener = interstitialListenerInterface
        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: Interstitial: Display request " + maxCpmRequest.first.networkName
        )
        // No try surrounds this call, so an exception from showInterstitialAd reaches the caller,
        // and the pair stays in loadedRequests and keeps any scheduled destroy.
        maxCpmRequest.second.showInterstitialAd(maxCpmRequest.first.placementId)
        cancelScheduledDestroy(maxCpmRequest)
        // onInterstitialAdDisplayed reads this to report which network was shown.
        currentShownRequest = maxCpmRequest
        // Removing the shown pair stops getMaxCpmLoadedRequest from picking it again.
        loadedRequests.remove(maxCpmRequest)
        val psPlacementCpmFrom: Double = ExternalCustomAdapterController.getInstance().getCpmForPsPlacementId(psPlacementId)
        // Format is maxAdUnitId@psPlacementId@encodedRequestId@networkPlacementId.
        reqTrackS = "$maxAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@${maxCpmRequest.first.placementId}"
        reqTrackF = "${psPlacementCpmFrom}@${maxCpmRequest.first.cpm}"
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
     * Network failure callback: elapsed time since the load request goes into the tracking details
     * before the base failure handling for the placement.
     */
    fun onInterstitialAdLoadFailed(placementId: String, requestId: Int, loadRequestTime: Long, error: String) {
        val loadFailTime: Long = MediationUtil.getTimeDifference(loadRequestTime)
        createRequestTrackingDetails(placementId, requestId, loadFailTime, error)
        onAdLoadFailed(placementId)
    }

    /**
     * Success path: "load_success" fills the error field of the tracking details, then the base
     * handler marks the placement loaded.
     */
    fun onInterstitialAdLoaded(placementId: String, requestId: Int, loadRequestTime: Long) {
        val loadTime: Long = MediationUtil.getTimeDifference(loadRequestTime)
        createRequestTrackingDetails(placementId, requestId, loadTime, "load_success")
        onAdLoaded(placementId)
    }

    /**
     * Without a listener (no display request, or hide or fail already cleared it) nothing is
     * forwarded.
     */
    fun onInterstitialAdDisplayed(creativeInfo: Map<String, String>? = null) {
        try {
            // Returning here also skips setNetworkShown and the base display handling.
            val listener = interstitialListener ?: return
            currentShownRequest?.let {
                // The 1 matches the value given to the base constructor.
                ExternalCustomAdapterController.getInstance().setNetworkShown(1, it.first.networkName)
            }
            listener.onInterstitialAdDisplayed(creativeInfo)
            this.onAdDisplayed()
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: interstitial: onInterstitialAdDisplayed: error: $exception"
                )
            )
        }
    }

    fun onInterstitialAdDisplayFailed(errorCode: Int) {
        try {
            // Clearing the listener after a display failure means later click or hide callbacks
            // are not forwarded.
            interstitialListener?.onInterstitialAdDisplayFailed(errorCode)
            interstitialListener = null
            this.onAdDisplayFailed(errorCode.toString())
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: interstitial: onInterstitialAdDisplayFailed: error: $exception"
                )
            )
        }
    }

    fun onInterstitialAdClicked() {
        try {
            // A click leaves the listener set, so a hide that follows still reaches the caller.
            interstitialListener?.onInterstitialAdClicked()
            this.onAdClicked()
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: interstitial: onInterstitialAdClicked: error: $exception"
                )
            )
        }
    }

    fun onInterstitialAdHidden() {
        try {
            interstitialListener?.onInterstitialAdHidden()
            // Cleared before the base hide handling, so later callbacks are dropped until the next
            // display request.
            interstitialListener = null
            this.onAdHidden()
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: interstitial: onInterstitialAdHidden: error: $exception"
                )
            )
        }
    }
}
