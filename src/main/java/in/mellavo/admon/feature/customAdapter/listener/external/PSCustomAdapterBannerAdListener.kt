/*
 * Bridges custom-adapter banner ads from individual networks to the mediation's banner requests,
 * through one shared instance that getInstance builds. loadAdForPlacement asks a network manager
 * for a banner and records the accepted pair in liveRequests. Load outcomes come in through the
 * placement-id overloads of onAdViewAdLoaded and onAdViewAdLoadFailed, which track the elapsed
 * time and pass on to the base's onAdLoaded and onAdLoadFailed. processMaxLoadRequest answers a
 * mediation request from the loaded banners against a CPM floor, and the banner it hands over
 * becomes currentShownRequest with its listener kept in bannerListener. Display, click and
 * display-failure events go to that listener, and destroyRequest takes a pair out of liveRequests,
 * loadedRequests and adUnitsLoadAcknowledged.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener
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
 * Singleton listener for banner ads. The 2 given to the base is the same value later passed to
 * setNetworkShown. A banner handed to the mediation is its shown ad: the mediation places the view
 * itself, so there is no separate display request.
 */
class PSCustomAdapterBannerAdListener private constructor(externalFlowWCConfig: ExternalFlowWCConfig) :
    PSCustomAdapterAdListener(2) {
    /**
     * Mediation listener of the banner last handed over in processMaxLoadRequest; it is cleared on
     * display failure, so later display events are dropped until the next hand-over.
     */
    private var bannerListener: EcaBannerAdListener? = null

    init {
        // Only the banner part of the external flow config is read.
        currentWFConfig = externalFlowWCConfig.bannerConfig
    }

    companion object {
        @Volatile
        private var sharedInstance: PSCustomAdapterBannerAdListener? = null

        /**
         * Returns null, and builds nothing, while the controller has no external flow config. The
         * first successful call fixes the banner config that the shared instance keeps.
         */
        fun getInstance(): PSCustomAdapterBannerAdListener? {
            // Any exception while reading the controller or building the instance is logged
            // through the admon config and ends in null, the same result as a missing config.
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
                    sharedInstance = PSCustomAdapterBannerAdListener(ecCustomExternalConfig)
                }
                return sharedInstance
            } catch (exception: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception(
                        "mediation log: max: customAdapter: external: banner: getInstance: error: $exception"
                    )
                )
            }
            return null
        }
    }

    /**
     * Only a network whose loadAdViewAd returns true is kept. Unknown network names and rejected
     * loads leave liveRequests unchanged.
     */
    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        // Exceptions from a manager's constructor or its load are logged here and also leave
        // liveRequests unchanged.
        try {
            var network: NetworkInterface? = null
            // Network names are matched exactly, in lower case; for example "InMobi" falls to the
            // else branch and nothing is loaded.
            when (placementInfo.networkName) {
                "inmobi" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to inmobi"
                    )
                    // Each manager is built with the waterfall request id current at load time.
                    val inMobiAd = InMobiAdsManager(currentWFRid)
                    // A false return drops the new manager, with no retry and no fallback to
                    // another network.
                    if (inMobiAd.loadAdViewAd(placementInfo)) {
                        network = inMobiAd
                    }
                }

                "ironsource" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to IronSource"
                    )
                    val isAd = IronSourceAdsManager(currentWFRid)
                    if (isAd.loadAdViewAd(placementInfo)) {
                        network = isAd
                    }
                }

                "vungle" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to vungle"
                    )
                    val vAd = VungleAdsManager(currentWFRid)
                    if (vAd.loadAdViewAd(placementInfo)) {
                        network = vAd
                    }
                }

                "gam" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to GAM"
                    )
                    val gAd = GoogleAdsManager(currentWFRid)
                    if (gAd.loadAdViewAd(placementInfo)) {
                        network = gAd
                    }
                }

                "fyber" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Fyber"
                    )
                    val fAd = FyberAdsManager(currentWFRid)
                    if (fAd.loadAdViewAd(placementInfo)) {
                        network = fAd
                    }
                }

                "unity" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to unity"
                    )
                    val uAd = UnityAdsManager(currentWFRid)
                    if (uAd.loadAdViewAd(placementInfo)) {
                        network = uAd
                    }
                }

                "verve" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Verve"
                    )
                    val vAd = VerveAdsManager(currentWFRid)
                    if (vAd.loadAdViewAd(placementInfo)) {
                        network = vAd
                    }
                }

                "bidmachine" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to BidMachine"
                    )
                    val bAd = BidMachineAdsManager(currentWFRid)
                    if (bAd.loadAdViewAd(placementInfo)) {
                        network = bAd
                    }
                }

                "chartboost" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Chartboost"
                    )
                    val cbAd = ChartboostAdsManager(currentWFRid)
                    if (cbAd.loadAdViewAd(placementInfo)) {
                        network = cbAd
                    }
                }

                else -> {
                    // An unrecognised name is only logged; the method returns without any
                    // load-failed call, so no failure tracking is created for it.
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: no valid network in load request ${placementInfo.networkName}"
                    )
                }
            }
            // A placement can be added more than once if it is loaded again before it is
            // destroyed.
            if (network != null) {
                // Pair equality compares both members, so a later destroyRequest must be given a
                // pair equal to this one to remove it.
                liveRequests.add(Pair(placementInfo, network))
            }
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: loadAdForPlacement: error: $exception"
                )
            )
        }
    }

    /**
     * Returns true when every step finishes. If destroyBanner throws, the pair stays in all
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
                "mediation log: max: customAdapter: external: banner: Destroying request: " + requestInfo.first.placementId
            )
            // Memory is read before and after the flush only when tracking is sent.
            var memoryBeforeFlush: Long = -1
            if (sendTracking) {
                memoryBeforeFlush = getAvailableMemory()
            }
            // The network banner is destroyed before any bookkeeping changes, so the collections
            // drop only requests whose banner teardown returned normally.
            requestInfo.second.destroyBanner()
            // A request that was live but never loaded goes through the same removals; removing a
            // pair that a collection does not hold does nothing.
            liveRequests.remove(requestInfo)
            loadedRequests.remove(requestInfo)
            // A pending scheduled destroy must not fire later for a request that is already gone.
            cancelScheduledDestroy(requestInfo)
            adUnitsLoadAcknowledged.remove(requestInfo)
            if (sendTracking) {
                val memoryAfterFlush = getAvailableMemory()
                // Flush tracking records network, CPM and memory as before@after; for example
                // 512000 before and 530000 after gives "512000@530000", with destroyReason as the
                // last field.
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
            // Failures are logged twice: a debug line with the message, and an exception report
            // with the exception's full text.
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: Exception while destroying request: " + exception.message
            )
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: destroyRequest: error: $exception"
                )
            )
        }
        return false
    }

    /**
     * Answers the mediation banner load from banners that are already loaded. It never starts a
     * new network load. The banner handed over leaves the loaded list, so its view is never given
     * out twice, and becomes the shown request.
     */
    fun processMaxLoadRequest(bannerListenerInterface: EcaBannerAdListener, psPlacementId: String, maxAdUnitId: String): Boolean {
        // Exceptions from any step, including the floor lookup or the listener's own callbacks,
        // end in the catch and the -5209 failure below.
        try {
            Logger.d(
                "customAdapter: ",
                "mediation log: customAdapter: external: banner: received load request from max for ps placement id: $psPlacementId"
            )

            // Floor for the mediation's placement id; for example, with a floor of 1.2 a loaded
            // CPM of 1.5 is served, while 1.0 is refused.
            val reqCpmLimit: Double = ExternalCustomAdapterController.getInstance().getCpmForPsPlacementId(psPlacementId)
            // Picks one pair from the loaded banners, and only that pair is checked, so if it is
            // below the floor no other loaded banner is tried.
            val requestCpm: Pair<PlacementInfo, NetworkInterface>? = getMaxCpmLoadedRequest()
            // 204 tells the caller there is no fill.
            if (requestCpm == null) {
                bannerListenerInterface.onAdViewAdLoadFailed(204)
                return false
            }

            val requestCpmInfo = requestCpm.first
            // The floor is inclusive.
            if (requestCpmInfo.cpm >= reqCpmLimit) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: CustomAdapter: external: banner: returning ad load success: ${requestCpmInfo.cpm} $reqCpmLimit ${requestCpmInfo.placementId} ${requestCpmInfo.networkName}"
                )
                // Cancelling first keeps a timed destroy from tearing down the banner the
                // mediation is about to show.
                cancelScheduledDestroy(requestCpm)
                loadedRequests.remove(requestCpm)
                // sendBannerShowCall acts on this pair; a later hand-over replaces it without
                // destroying the previous banner here.
                currentShownRequest = requestCpm
                // Display, click and failure events from here on go to this listener, replacing
                // any earlier one.
                bannerListener = bannerListenerInterface
                // Recorded now, before the mediation shows the view: the banner show call and the
                // impression revenue read it.
                ExternalCustomAdapterController.getInstance().setNetworkShown(2, requestCpmInfo.networkName)
                // Format is maxAdUnitId@psPlacementId@encodedRequestId@networkPlacementId.
                reqTrackS = "$maxAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@${requestCpmInfo.placementId}"
                reqTrackF = "${reqCpmLimit}@${requestCpmInfo.cpm}"
                val extraMetaData = requestCpm.second.getExtraInfo()
                // Empty extra info is reported as null rather than as an empty map.
                bannerListenerInterface.onAdViewAdLoaded(
                    requestCpm.second.getBannerView(),
                    if (extraMetaData.isNotEmpty()) extraMetaData else null
                )
                // Success tracking is sent only after the mediation has been given the view, with
                // the ad unit, placement id and the pair that was served.
                sendLoadMaxSuccessTracking(maxAdUnitId, psPlacementId, requestCpm)
                return true
            } else {
                // Below the floor the loaded banner is left alone: it stays in loadedRequests, any
                // scheduled destroy is kept, and it can still serve a later request with a lower
                // floor.
                Logger.d(
                    "customAdapter: ",
                    "mediation log: customAdapter: external: banner: returning ad load fail: ${requestCpmInfo.cpm} $reqCpmLimit ${requestCpmInfo.placementId} ${requestCpmInfo.networkName}"
                )
                bannerListenerInterface.onAdViewAdLoadFailed(204)
                return false
            }
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: processMaxLoadRequest: error: $exception"
                )
            )
        }
        // Reached only when an exception was thrown.
        bannerListenerInterface.onAdViewAdLoadFailed(-5209)
        return false
    }

    /**
     * Some networks (Chartboost) draw a banner only after an explicit show call on the banner
     * handed over.
     */
    fun sendBannerShowCall() {
        // Does nothing before any banner has been handed over; otherwise the call goes to that
        // network manager's sendBannerShowCall.
        currentShownRequest?.second?.sendBannerShowCall()
    }

    /**
     * The time since loadRequestTime becomes the tracked load time, the error text fills the
     * result field, and the base's onAdLoadFailed then acts on the placement id.
     */
    fun onAdViewAdLoadFailed(placementId: String, requestId: Int, loadRequestTime: Long, error: String) {
        val loadFailTime: Long = MediationUtil.getTimeDifference(loadRequestTime)
        createRequestTrackingDetails(placementId, requestId, loadFailTime, error)
        onAdLoadFailed(placementId)
    }

    /**
     * Same tracking as a failure, with "load_success" as the result, followed by the base's
     * onAdLoaded; this method itself hands nothing to the mediation.
     */
    fun onAdViewAdLoaded(placementId: String, requestId: Int, loadRequestTime: Long) {
        val loadTime: Long = MediationUtil.getTimeDifference(loadRequestTime)
        createRequestTrackingDetails(placementId, requestId, loadTime, "load_success")
        onAdLoaded(placementId)
    }

    /**
     * Without a listener (no banner handed over yet, or a display failure cleared it) nothing is
     * forwarded.
     */
    fun onAdViewAdDisplayed() {
        try {
            val listener = bannerListener ?: return
            listener.onAdViewAdDisplayed()
            // The base's display handling runs only after the mediation listener has been told,
            // and it is skipped as well when no listener is set.
            this.onAdDisplayed()
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: onAdViewAdDisplayed: error: $exception"
                )
            )
        }
    }

    fun onAdViewAdDisplayFailed(errorCode: Int) {
        try {
            // The failure is forwarded before the listener is cleared, so the mediation hears it
            // once; afterwards display events go nowhere and clicks reach only the base.
            bannerListener?.onAdViewAdDisplayFailed(errorCode)
            bannerListener = null
            // The integer code reaches the base as text, for example 3 becomes "3".
            this.onAdDisplayFailed(errorCode.toString())
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: onAdViewAdDisplayFailed: error: $exception"
                )
            )
        }
    }

    fun onAdViewAdClicked() {
        try {
            // Unlike display, a click still reaches the base's onAdClicked when no listener is
            // set.
            bannerListener?.onAdViewAdClicked()
            this.onAdClicked()
        } catch (exception: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: onAdViewAdClicked: error: $exception"
                )
            )
        }
    }
}
