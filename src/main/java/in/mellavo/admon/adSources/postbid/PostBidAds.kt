/*
 * Wraps two post-bid ad formats, one interstitial and one rewarded, behind a single entry point
 * for the mediation layer. initialize must run first. It stores the decision maker and a tracking
 * handler in companion state, builds both formats with one shared callback, and sets isInitialized
 * only when at least one format reports the user eligible. Until that flag is set, every instance
 * method returns false or does nothing. Ad events from the formats go through PostBidAdsCallback,
 * which maps the network ad unit id to a decision-maker ad unit and forwards the event with ad
 * type 3.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.adFormats.PbInterstitial
import `in`.mellavo.admon.adSources.postbid.adFormats.PbRewarded
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

class PostBidAds {
    /**
     * The JvmName makes the getter appear as getIsInitialized on the JVM. Only this class can
     * change the value.
     */
    @get:JvmName("getIsInitialized")
    var isInitialized = false
        private set
    /**
     * Both formats are lateinit and are read only after isInitialized is true, which needs both of
     * them to have been assigned.
     */
    private lateinit var pbInterstitial: PbInterstitial
    private lateinit var pbRewarded: PbRewarded



    suspend fun initialize(decisionMakerNative: MultiMediationDecisionMaker, historicClient: HistoricalClient) {
        try {
            // Returning here happens before the decision maker is stored, so postBidTracking stays
            // null and sendPostBidTracking does nothing.
            if (!AdmonMediation.instance.admonConfig.featurePostBidEnabled()) {
                Logger.d("PostBid:", " Feature not enabled in game, returning")
                return
            }

            Logger.d("PostBid:", " starting initialization.")
            // This is stored in the companion, so it is shared by every PostBidAds instance and
            // read by the inner callback.
            decisionMaker = decisionMakerNative
            postBidTracking =
                PostBidTrackingHandler(decisionMaker)

            // The tracking handler already exists at this point, so post-bid tracking still works
            // even though no ad format is built and isInitialized stays false.
            if (AdmonMediation.instance.applicationData.currentPhase > 0) {
                Logger.d("PostBid:", " limited adTypes phase greater than 0, returning..")
                return
            }

            // Both formats share one callback, so events from either one pass through the same ad
            // unit lookup.
            val callback = PostBidAdsCallback()
            // Each format has its own try, so an exception in one format's setup does not stop the
            // other from being built.
            try {
                pbInterstitial =
                    PbInterstitial(callback, historicClient, decisionMakerNative)
                pbInterstitial.initialize()
            } catch (e: Exception) {
                Logger.e("PostBid:", "", e)
            }

            try {
                pbRewarded =
                    PbRewarded(callback, historicClient, decisionMakerNative)
                pbRewarded.initialize()
            } catch (e: Exception) {
                Logger.e("PostBid:", "", e)
            }
            // If either constructor threw, reading its property here throws, and the outer catch
            // leaves isInitialized false. If only one format is eligible, setup still completes.
            if (!pbInterstitial.isUserEligible && !pbRewarded.isUserEligible) {
                Logger.d("PostBid:", " user not eligible for any adType, returning..")
                return
            }

            isInitialized = true
            Logger.d("PostBid:", " marking initialization complete: $isInitialized")
            // The session number of the day is sent as a string in the fifth tracking argument.
            TrackingManager.instance.track(
                "ad_tracking_pb", "", "code_init_callback", "",
                AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString(), "", "",
            )
            // The decision maker is told only after isInitialized is true, so calls it makes back
            // into this class are not dropped.
            decisionMakerNative.postBidInitComplete()
        } catch (e: Exception) {
            isInitialized = false
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }

    /**
     * Before initialization this is false and does not touch the lateinit format.
     */
    val isItEnabledForUser: Boolean
        get() = if (!isInitialized) false else pbInterstitial.isUserEligible

    val isRvEnabledForUser: Boolean
        get() = if (!isInitialized) false else pbRewarded.isUserEligible

    /**
     * The name must equal one of the two constants exactly. Any other name returns false.
     */
    fun isAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) {
            return false
        }
        if (adUnitName == PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME) {
            return pbInterstitial.isAdAvailable
        } else if (adUnitName == PostBidConstants.PB_REWARDED_AD_UNIT_NAME) {
            return pbRewarded.isAdAvailable
        }
        return false
    }

    /**
     * Returns whatever the matched format's showRequest returns, or false for an unknown name.
     */
    fun showAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) {
            return false
        }
        Logger.d("PostBid:", "sending show request to $adUnitName")
        if (adUnitName == PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME) {
            return pbInterstitial.showRequest()
        } else if (adUnitName == PostBidConstants.PB_REWARDED_AD_UNIT_NAME) {
            return pbRewarded.showRequest()
        }
        return false
    }

    /**
     * A value of 1 flags the interstitial and 3 flags the rewarded format. Any other value is
     * ignored.
     */
    fun adLoadedOtherSourcesCallback(adType: Int) {
        if (!isInitialized) return
        if (adType == 1) {
            pbInterstitial.sessionAdLoadOtherSources = true
        } else if (adType == 3) {
            pbRewarded.sessionAdLoadOtherSources = true
        }
    }

    fun checkReloadRequired() {
        // The flag is checked inside the launched task, so it reflects the state when the task
        // runs, not when it was scheduled.
        ExecutorUtil.launchDefault({
            if (!isInitialized) return@launchDefault
            pbInterstitial.checkReloadRequired()
            pbRewarded.checkReloadRequired()
        })
    }

    fun onAppPause() {
        if (!isInitialized) return
        // Only formats that report the user eligible are paused or resumed.
        if (pbInterstitial.isUserEligible) {
            pbInterstitial.onAppPaused()
        }
        if (pbRewarded.isUserEligible) {
            pbRewarded.onAppPaused()
        }
    }

    fun onAppResume() {
        if (!isInitialized) return
        if (pbInterstitial.isUserEligible) {
            pbInterstitial.onAppResume()
        }
        if (pbRewarded.isUserEligible) {
            pbRewarded.onAppResume()
        }
    }

    /**
     * This is an inner class so it can read isInitialized. Each handler drops the event before
     * initialization or when the decision maker knows no ad unit for the id.
     */
    inner class PostBidAdsCallback : CallbackInterface {
        override fun onSdkInitialized(network: String) {}
        override fun onAdLoaded(
            adUnitId: String,
            revenue: Double,
            networkKey: String,
            networkPlacement: String,
            creativeId: String?,
            actualNetworkName: String?
        ) {
            if (!isInitialized) return
            adUnitId?.let {
                decisionMaker.getAdUnitForAdUnitId(it)?.let { adUnit ->
                        decisionMaker.onAdLoaded(3, adUnit.name, revenue)
                    }
            }
        }

        override fun onAdLoadFailed(
            adUnitId: String,
            networkKey: String,
            errorMessage: String
        ) {
            if (!isInitialized) return
            adUnitId?.let {
                decisionMaker.getAdUnitForAdUnitId(adUnitId)?.let { adUnit ->
                    decisionMaker.onAdLoadFailed(3, adUnit.name, errorMessage)
                }
            }
        }

        override fun onAdDisplayed(
            adUnitId: String,
            revenue: Double,
            network: String,
            networkPlacement: String,
            requestId: Int,
            loadedRevenue: Double
        ) {
            if (!isInitialized) return
            adUnitId?.let {
                decisionMaker.getAdUnitForAdUnitId(it)?.let { adUnit ->
                        decisionMaker.onAdDisplayed(3, adUnit.name, loadedRevenue)
                        decisionMaker.onRevenuePaid(
                            3, adUnit.name, revenue, true, MediationUtil.toNonScientificString(revenue),
                            "", "", network
                        )
                    }
            }
        }

        override fun onAdDisplayFailed(
            adUnitId: String,
            networkPlacement: String,
            requestId: Int,
            errorMessage: String
        ) {
            if (!isInitialized) return
            adUnitId?.let {
                decisionMaker.getAdUnitForAdUnitId(it)?.let { adUnit ->
                        decisionMaker.onAdDisplayFailed(3, adUnit.name, errorMessage)
                        // After a display failure, and likewise after the ad is hidden, the game
                        // placement on the ad unit is reset.
                        adUnit.resetGamePlacement()
                    }
            }
        }

        override fun onAdClicked(
            adUnitId: String,
            networkPlacement: String,
            requestId: Int
        ) {
            if (!isInitialized) return
            adUnitId?.let {
                decisionMaker.getAdUnitForAdUnitId(it)?.let { adUnit ->
                        decisionMaker.onAdClicked(3, adUnit.name)
                    }
            }
        }

        override fun onAdHidden(
            adUnitId: String,
            networkPlacement: String,
            requestId: Int
        ) {
            if (!isInitialized) return
            adUnitId?.let {
                decisionMaker.getAdUnitForAdUnitId(it)?.let { adUnit ->
                        decisionMaker.onAdHidden(3, adUnit.name)
                        adUnit.resetGamePlacement()
                    }
            }
        }

        override fun onUserRewarded(
            adUnitId: String,
            networkPlacement: String,
            requestId: Int
        ) {
            if (!isInitialized) return
            adUnitId?.let {
                decisionMaker.getAdUnitForAdUnitId(it)?.let { adUnit ->
                        decisionMaker.onUserRewarded(adUnit.name)
                    }
            }
        }
    }

    companion object {
        private lateinit var decisionMaker: MultiMediationDecisionMaker
        /**
         * This stays null until initialize passes the feature check.
         */
        private var postBidTracking: PostBidTrackingHandler? = null

        fun sendPostBidTracking(trackC: String, placementType: Int, trackingData: Map<String, String>) {
            // The null-safe call makes this a no-op until a tracking handler exists.
            postBidTracking?.sendPostBidTracking(trackC, placementType, trackingData)
        }
    }
}
