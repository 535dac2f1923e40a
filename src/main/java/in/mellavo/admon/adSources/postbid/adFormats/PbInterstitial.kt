/*
 * Runs the post-bid interstitial flow on top of PbAdModel, whose inherited state (requestFloor,
 * requestId, liveRequestCount, loadedNetwork, isAdShowCompleted) it reads and updates. A load
 * request goes out to every network in networkObj. Each network that accepts it raises
 * liveRequestCount, and each refusal sends a load_fail event. A show goes to the network named in
 * loadedNetwork after any live requests are cancelled. Neither path does anything unless the user
 * is eligible and network init has completed.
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
 * The format code 1 given to PbAdModel is the same code that tags every post-bid tracking event
 * this class sends.
 */
class PbInterstitial(
    postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    historicClient: HistoricalClient,
    decisionMaker: MultiMediationDecisionMaker
) :
    PbAdModel(
        1,
        historicClient,
        postBidAdsCallback,
        decisionMaker
    ) {
    override suspend fun initialize() {
        super.initialize()
    }

    init {
        Logger.d("PostBid:", "1: starting IT initialization")
    }

    /**
     * The runtime is chosen by the admon_postbid experiment variant. Variant 0 (control), any
     * unknown variant and any config exception all give an empty string, and variants 1 and 2 read
     * their own runtime key. For example, variant 2 returns the value stored under
     * admon_pb_it_var2.
     */
    override val runtimeString: String get() {
        try {
            when (AdmonMediation.getInstance().getAdmonConfig()
                .getExperimentVariant("admon_postbid")) {
                0 -> {
                    Logger!!.d("PostBid:", "1: experiment in control, Returning..")
                    return ""
                }

                1 -> return AdmonMediation.getInstance().getAdmonConfig()
                    .getRuntime("admon_pb_it_var1")

                2 -> return AdmonMediation.getInstance().getAdmonConfig()
                    .getRuntime("admon_pb_it_var2")

                else -> return ""
            }
        } catch (e: Exception) {
            Logger!!.e("MultiMediation:", "Exception occurred", e)
        }
        return ""
    }

    override suspend fun sendRequestToNetworks() {
        // This check runs before the base request step, so an ineligible or uninitialised state
        // sends no request and no tracking at all.
        if (!isUserEligible || !networkInitCompleted) {
            return
        }
        Logger!!.d("Mediation:", "1: sending request to networks")


        // The base step runs first, so the requestId, floor and track values read below are the
        // ones in place after it returns.
        super.sendRequestToNetworks()

        // One map is shared by every network in the loop. Per-network keys are overwritten on each
        // pass, and error and network are removed after a failure so they do not leak into the
        // next network's events.
        var trackingValues = getCommonTrackingValues()
        trackingValues.put("requestId", requestId.toString())
        trackingValues!!.put("requestTrackG", requestTrackG)
        trackingValues!!.put("requestReason", requestReason)
        for (networkKey in networkObj.keys) {
            Logger!!.d("Mediation:", "1: sending request to $networkKey")
            trackingValues.put("requestTrackO", requestTrackO + "@" + networkKey)
            var networkRequestFloor = requestFloor
            // AdMob gets a scaled floor
            if (networkKey == "am") {
                // Only the am key is scaled: with requestFloor 0.5 and a multiplier of 2.0, am is
                // asked at 1.0 while every other network gets 0.5.
                networkRequestFloor =
                    requestFloor * runtimes!!.admobRequestFloorMultiplier
            }
            PostBidAds.sendPostBidTracking(
                "request",
                1,
                trackingValues
            )

            val adUnit: AdUnit? =
                decisionMaker.getAdUnitForAdUnitName(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)

            // The floor is reported to unified tracking multiplied by 1000, so a floor of 0.5 is
            // sent as 500.
            AdmonMediation.getInstance().getFeatureController()!!
                .unifiedTracking.requestTracking(
                    adUnit,
                    requestReason,
                    MediationUtil.getNetworkNameForKey(networkKey),
                    MediationUtil.toNonScientificString(networkRequestFloor * 1000)
                )

            val networkModel = networkObj[networkKey] as PbNetworkModel
            val sendInterLoadRequest = networkModel!!.sendInterLoadRequest(
                networkRequestFloor,
                requestId
            )
            // Only accepted loads are counted, and showRequest reads this count to decide whether
            // live requests need terminating.
            if (sendInterLoadRequest) {
                liveRequestCount = liveRequestCount + 1
            } else {
                trackingValues.put("error", "sdk_not_initialized")
                trackingValues.put("network", networkKey)
                PostBidAds.sendPostBidTracking(
                    "load_fail",
                    1,
                    trackingValues
                )
                trackingValues.remove("error")
                trackingValues.remove("network")
            }
        }
    }

    /**
     * Returns true only when the network in loadedNetwork accepts the show. An empty
     * loadedNetwork, an ineligible user, pending init or any exception all return false.
     */
    override fun showRequest(): Boolean {
        if (!isUserEligible || !networkInitCompleted) {
            return false
        }
        try {
            var status = false
            if (loadedNetwork.isNotEmpty()) {
                Logger!!.d("PostBid:", " 1: sending show request to " + loadedNetwork)
                // Outstanding loads are cancelled only while the count shows some are still live.
                if (liveRequestCount > 0) {
                    terminateAllLiveRequests()
                }
                val networkModel = networkObj[loadedNetwork] as PbNetworkModel
                status = networkModel!!.sendInterShowRequest()
            }
            Logger!!.d("PostBid:", " 1: final inter show status returning to game $status")
            if (status) {
                // After a show goes out, the ad is marked as not yet completed.
                isAdShowCompleted = false
            }
            // View tracking and the ad unit reset run here only when nothing was shown (the unit
            // is marked unloaded with zero revenue); a show that went out is tracked by the
            // decision maker's checkAndShowAd.
            var adUnitModel: AdUnit? = decisionMaker.getAdUnitForAdUnitId("pb_it_adUnit")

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
