/*
 * Runs the post-bid rewarded flow with the same shape as the interstitial one, tagged with format
 * code 3 and its own runtime keys and ad unit. Loads fan out to every entry in networkObj at the
 * shared floor, counting accepted requests and reporting refused ones. A show uses the network
 * stored in loadedNetwork, and an eligibility and network-init gate guards both paths. Request,
 * floor and show-state fields are inherited from PbAdModel.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.networks.PbNetworkModel
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Format code 3 goes to PbAdModel and also to every sendPostBidTracking call in this class.
 */
class PbRewarded(
    postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    historicClient: HistoricalClient,
    decisionMaker: MultiMediationDecisionMaker
) :
    PbAdModel(
        3,
        historicClient,
        postBidAdsCallback,
        decisionMaker
    ) {
    override suspend fun initialize() {
        super.initialize()
    }

    init {
        Logger.d("PostBid:", "3: starting RV initialization")
    }

    /**
     * Variant 0 and any variant other than 1 or 2 return an empty runtime, and so does an
     * exception while reading the config. Variant 1 returns the value under admon_pb_rv_var1.
     */
    override val runtimeString: String get() {
        try {
            when (AdmonMediation.getInstance().getAdmonConfig()
                .getExperimentVariant("admon_postbid")) {
                0 -> {
                    Logger!!.d("PostBid:", "3: experiment in control, Returning..")
                    return ""
                }

                1 -> return AdmonMediation.getInstance().getAdmonConfig()
                    .getRuntime("admon_pb_rv_var1")

                2 -> return AdmonMediation.getInstance().getAdmonConfig()
                    .getRuntime("admon_pb_rv_var2")

                else -> return ""
            }
        } catch (e: Exception) {
            Logger!!.e("MultiMediation:", "Exception occurred", e)
        }
        return ""
    }

    override suspend fun sendRequestToNetworks() {
        // Returning here skips the base request step and all request tracking.
        if (!isUserEligible || !networkInitCompleted) {
            return
        }
        Logger!!.d("PostBid:", "3: sending request to networks")


        super.sendRequestToNetworks()

        // This map is reused for every network. The error and network keys are cleared after each
        // load_fail event so later events stay clean.
        val trackingValues = getCommonTrackingValues()
        trackingValues.put("requestId", requestId.toString())
        trackingValues!!.put("requestTrackG", requestTrackG)
        trackingValues.put("requestReason", requestReason)
        for (networkKey in networkObj.keys) {
            Logger!!.d("PostBid:", "3: sending request to $networkKey")
            var networkRequestFloor = requestFloor
            // AdMob gets a scaled floor
            if (networkKey == "am") {
                // With requestFloor 0.3 and a multiplier of 1.5, the am network is asked at 0.45,
                // and every other network stays at 0.3.
                networkRequestFloor =
                    requestFloor * runtimes!!.admobRequestFloorMultiplier
            }
            // The overall track value is suffixed with the network key, for example with @am for
            // that network, so each request event is per network.
            trackingValues.put("requestTrackO", requestTrackO + "@" + networkKey)
            PostBidAds.sendPostBidTracking(
                "request",
                3,
                trackingValues
            )
            val adUnit: AdUnit? =
                decisionMaker.getAdUnitForAdUnitName(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)

            // The floor sent here is scaled by 1000 and formatted as a plain string, so 0.45
            // becomes 450.
            AdmonMediation.getInstance().getFeatureController()!!
                .unifiedTracking.requestTracking(
                    adUnit,
                    requestReason,
                    MediationUtil.getNetworkNameForKey(networkKey),
                    MediationUtil.toNonScientificString(networkRequestFloor * 1000)
                )

            val networkModel = networkObj[networkKey] as PbNetworkModel
            val sendRewardedLoadRequest: Boolean =
                networkModel.sendRewardedLoadRequest(networkRequestFloor, requestId)
            // Accepted loads add to liveRequestCount, and a refusal is reported as
            // sdk_not_initialized for that network.
            if (sendRewardedLoadRequest) {
                liveRequestCount = liveRequestCount + 1
            } else {
                trackingValues.put("error", "sdk_not_initialized")
                trackingValues.put("network", networkKey)
                PostBidAds.sendPostBidTracking(
                    "load_fail",
                    3,
                    trackingValues
                )
                trackingValues.remove("error")
                trackingValues.remove("network")
            }
        }
    }

    /**
     * Returns false on an ineligible user, pending init, no loaded network, a refused show or any
     * exception, and true only when the loaded network's show call succeeds.
     */
    override fun showRequest(): Boolean {
        if (!isUserEligible || !networkInitCompleted) {
            return false
        }
        try {
            var status = false
            if (loadedNetwork.isNotEmpty()) {
                Logger!!.d("PostBid:", "3: sending rewarded show request to $loadedNetwork")
                // Live requests are terminated here whenever a network is loaded, without checking
                // liveRequestCount first.
                terminateAllLiveRequests()
                val networkModel = networkObj[loadedNetwork] as PbNetworkModel
                status = networkModel.sendRewardedShowRequest()
            }
            Logger!!.d("PostBid:", "3: final rewarded show status returning to game $status")
            if (status) {
                // A successful show leaves isAdShowCompleted false until something else sets it
                // back.
                isAdShowCompleted = false
            }
            // Only when no show happened: the unit is tracked as viewed, marked unloaded and its
            // revenue zeroed. A show that went out is tracked by the decision maker's checkAndShowAd.
            var adUnitModel: AdUnit? = decisionMaker.getAdUnitForAdUnitId("pb_rv_adUnit")

            if (adUnitModel != null && !status) {
                AdmonMediation.getInstance().getFeatureController()
                    .unifiedTracking.viewRequest(adUnitModel)
                adUnitModel.setLoaded(false)
                adUnitModel.revenue = 0.0
            }
            return status
        } catch (e: Exception) {
            Logger!!.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }
}
