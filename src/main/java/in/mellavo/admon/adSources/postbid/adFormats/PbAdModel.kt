/*
 * Runs a post-bid ad flow for one mediation ad type. initialize loads the runtime config, checks
 * eligibility (active days, country, historic impressions), drops AdMob on low memory and starts
 * the network SDKs; once as many SDKs as there are eligible networks report ready, the first
 * request goes out. From then on checkAndSendPostBidRequest reschedules itself every
 * requestInterval seconds and re-requests when nothing is loaded or the held ad earns too little.
 * NetworkCallbacks keeps the best ad in loadedNetwork, loadedRevenue and loadedAdUnitDetails and
 * sends loss notices to the others. Callbacks and launched coroutines share this mutable state;
 * only checkReloadRequired holds the mutex.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.CallbackInterface
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.PostBidRuntimes
import `in`.mellavo.admon.adSources.postbid.networks.PbNetworkModel
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.getAvailableMemory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.math.max

abstract class PbAdModel(
    internal val mediationAdType: Int,
    val historicClient: HistoricalClient,
    val postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    internal val decisionMaker: MultiMediationDecisionMaker
) {
    /**
     * Set true only at the end of a successful initialize; network setup, request sending, timers,
     * floor calculation and loss notices all return early while it is false.
     */
    var isUserEligible: Boolean = false
    private var checkTimerJob: Job? = null
    internal var networkInitCompleted: Boolean = false
    /**
     * Counts onSdkInitialized callbacks, duplicates included; networkInitSuccess compares it with
     * the size of eligibleNetworks, and nothing in this class resets it.
     */
    private var networkInitSuccessCount: Int = 0
    /**
     * Starts at 1 and is raised before every request, so the first request goes out as 2;
     * onAppPaused saves it under "PB_RID_<adType>".
     */
    var requestId: Int = 1
    /**
     * Lowered once per load or fail callback and zeroed by terminateAllLiveRequests; the callbacks
     * treat a value of 0 as the end of the current request round.
     */
    protected var liveRequestCount: Int = 0
    /**
     * Key of the network holding the best loaded ad; an empty string means no ad is held, which
     * isAdAvailable and the request logic check.
     */
    var loadedNetwork: String = ""
    /**
     * Revenue of the held ad, after the AdMob multiplier; a new load must match or beat it to
     * replace the held ad.
     */
    var loadedRevenue: Double = 0.0
    private val reloadCheckLock = Mutex()
    internal var runtimes: PostBidRuntimes? = null
    /**
     * Cancelled by networkInitSuccess once every eligible network has initialized.
     */
    internal var initialRequestWaitJob: Job? = null
    /**
     * True until the first sendRequestToNetworks finishes; it selects the "initial_request" reason
     * and the session-start floor multiplier.
     */
    internal var isSessionFirstRequest: Boolean = true

    /**
     * Per-impression revenue floor; it is multiplied by 1000 wherever it is written out as a CPM
     * string.
     */
    protected var requestFloor: Double = 0.0
    /**
     * Historic revenue per impression; stays at 1.0 until updateHistoricAverageRevenue finds at
     * least one impression.
     */
    private var userAverageRevenue: Double = 1.0
    /**
     * Floor trace for tracking, for example
     * "ad_not_loaded@session_start_multiplier@fm1@<multiplier>@<floor cpm>".
     */
    protected var requestTrackG: String = ""

    private var isAppPaused = false
    val isAdAvailable: Boolean get() = loadedNetwork.isNotEmpty()

    /**
     * Keyed by the network keys "im", "bd" and "am" that initializeNetworks creates.
     */
    protected var networkObj: MutableMap<String, PbNetworkModel> = mutableMapOf()

    /**
     * Set on every load; the next sendRequestToNetworks moves it into lastLoadTime.
     * maxRevenueLoadTime marks the moment the current held ad won.
     */
    private var currRequestLoadTime: Long = 0L
    private var lastLoadTime: Long = 0L
    private var maxRevenueLoadTime: Long = 0L

    /**
     * Requests are only sent while this is true.
     */
    internal var isAdShowCompleted = true
    private var lastRequestSentTime: Long = 0L
    private var lastFreshRequestTime: Long = 0L
    private var lastRetryRequestTime: Long = 0L

    /**
     * Zero means no display has been recorded; onUserRewarded reports the seconds elapsed since
     * this time.
     */
    internal var adDisplayTime: Long = 0L

    /**
     * Holds "<totalAdUnits>@<adUnitRank>@<altAdUnitRank>", for example "4@2@3".
     */
    protected var requestTrackO: String = ""
    protected var requestReason: String = ""
    /**
     * Set after every load and when initialization completes, and cleared by each request; it
     * tells the next request apart from a retry.
     */
    internal var sendingFreshRequest: Boolean = false
    var sessionAdLoadOtherSources = false
    /**
     * A JSON round-trip copy of the winning ad unit, so later changes that decisionMaker makes to
     * the live ad unit do not reach it.
     */
    internal var loadedAdUnitDetails: AdUnit? = null

    /**
     * A null or empty value stops initialize before any network starts.
     */
    protected abstract val runtimeString: String?

    open suspend fun initialize() {
        // The steps run in order: load the runtime, check eligibility, drop AdMob on low memory,
        // mark the user eligible, then start the networks on a background coroutine. Any failure
        // or exception before the flag is set leaves the user ineligible, so the whole model stays
        // idle.
        try {
            val runtimeString = this.runtimeString
            val adTypeString = MediationUtil.getIdentifierForAdType(mediationAdType)
            if (runtimeString == null || runtimeString.isEmpty()) {
                // A missing runtime is still reported to FeatureHealth as a failed check before
                // the method returns.
                FeatureHealth.checkRuntime("PostBidIntegration_$adTypeString", false, runtimeString ?: "",  "")
                return
            }

            Logger.d("PostBid:", "$mediationAdType: RuntimeString: $runtimeString")

            runtimes = PostBidRuntimes()
            val loadRuntime = runtimes!!.loadRuntimes(runtimeString, historicClient.getUserPayerStatus(), mediationAdType)
            FeatureHealth.checkRuntime("PostBidIntegration_$adTypeString", loadRuntime, runtimeString, runtimes.toString())
            if (!loadRuntime) {
                Logger.d("PostBid:", "$mediationAdType: load runtime failure, returning..")
                return
            }

            val eligible = checkEligibility()
            if (!eligible) {
                Logger.d("PostBid:", "$mediationAdType: eligibility checking failure, returning..")
                return
            }

            // AdMob is removed from the same list that networkInitSuccess counts against, so
            // initialization can complete without AdMob.
            if (runtimes!!.eligibleNetworks != null && runtimes!!.eligibleNetworks!!.contains("am")) {
                if (getAvailableMemory() < runtimes!!.admobMinMemory) {
                    if (runtimes!!.eligibleNetworks != null) {
                        runtimes!!.eligibleNetworks!!.remove("am")
                    }
                }
            }

            // Set before the networks launch so their init callbacks pass the eligibility guard.
            isUserEligible = true

            Logger.d("PostBid:", "$mediationAdType: user is eligible.")
            ExecutorUtil.launchDefault {
                initializeNetworks()
            }
        }
        catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }
    internal abstract fun showRequest(): Boolean

    /**
     * Every check runs even after one fails, so the health report names every failing key. Keys
     * and values are joined with "@"; for example, day 2 and 3 impressions give
     * "dau_days@imps_eligibility@" and "2@3@".
     */
    private suspend fun checkEligibility(): Boolean {
        try {
            Logger.d("PostBid:", "$mediationAdType: Starting Eligibility checks")

            var errorKeys = StringBuilder()
            var errorValues = StringBuilder()

            var eligible = true
            val dau = AdmonMediation.getInstance().applicationData.calendarDay
            // A userMinDiff of -1 always fails; otherwise calendarDay must be at least
            // userMinDiff, so userMinDiff 3 with day 2 fails.
            if (runtimes!!.userMinDiff != -1) {
                if (runtimes!!.userMinDiff > dau) {
                    eligible = false
                    errorKeys.append("dau_days@")
                    errorValues.append("$dau@")
                }
            }
            else {
                eligible = false
                errorKeys.append("dau_days@")
                errorValues.append("$dau@")
            }

            val countryCode = AdmonMediation.getInstance().admonConfig.countryCode()

            if (runtimes!!.countries.isEmpty()) {
                eligible = false
                errorKeys.append("country_eligibility@")
                errorValues.append("empty@")
            }
            else {
                // a single "-1" entry allows every country
                if (!(runtimes!!.countries.size == 1 && runtimes!!.countries[0] == "-1")) {
                    // The country code is lowercased before the lookup, so only lowercase list
                    // entries can match.
                    if (!runtimes!!.countries.contains(countryCode.lowercase())) {
                        eligible = false
                        errorKeys.append("country_eligibility@")
                        errorValues.append("$countryCode@")
                    }
                }
            }

            // The first value of the pair is the impression count over the last historicImps
            // impressions; fewer than 5 fails.
            val impsRevenueSum = historicClient.getImpsRevenueSumForAdType(mediationAdType, runtimes!!.historicImps)

            val sessionImps = impsRevenueSum.first

            if (sessionImps < 5) {
                eligible = false
                Logger.d("PostBid:", "$mediationAdType: min imps count not satisfied, returning..")
                errorKeys.append("imps_eligibility@")
                errorValues.append("$sessionImps@")
            }

            val adTypeString = MediationUtil.getIdentifierForAdType(mediationAdType)
            FeatureHealth.checkEligibility("PostBidIntegration_$adTypeString", eligible, errorKeys.toString(), errorValues.toString())

            if (!eligible) {
                return false
            }

            Logger.d("PostBid:", "$mediationAdType: all checks complete, user eligible..")
            return true
        }
        catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
    }

    /**
     * Receives SDK and ad events from every PbNetworkModel and writes straight into the outer
     * model's state.
     */
    inner class NetworkCallbacks : CallbackInterface {
        override fun onSdkInitialized(network: String) {
            // networkInitSuccess suspends, so it runs in a launched coroutine rather than on the
            // callback thread.
            ExecutorUtil.launchDefault {
                networkInitSuccess(network)
            }
        }

        /**
         * Decides whether the new ad replaces the held one, destroys the loser, and closes the
         * round when no responses remain pending.
         */
        override fun onAdLoaded(
            adUnitId: String,
            revenue: Double,
            networkKey: String,
            networkPlacement: String,
            creativeId: String?,
            actualNetworkName: String?
        ) {
            // Lowered first so that the zero check further down counts this response.
            liveRequestCount -= 1
            currRequestLoadTime = MediationUtil.getCurrentTimestampMs()

            val adUnitForAdUnitId = decisionMaker.getAdUnitForAdUnitId(adUnitId)

            // apply the admob loaded revenue multiplier
            var revenue = revenue
            // The multiplier is applied before the comparison, storage and tracking; for example,
            // revenue 0.002 with multiplier 0.8 gives 0.0016.
            if (networkKey == "am") {
                revenue *= runtimes!!.admobLoadedRevenueMultiplier
            }

            var forceReplace = false
            var preventAdmobReplace = false
            // With showOnlyAdmob, an AdMob load always wins, and a non-AdMob load cannot replace
            // an AdMob ad that came from the same ad unit request.
            if (runtimes!!.showOnlyAdmob) {
                if (networkKey == "am") {
                    forceReplace = true
                }
                else if (loadedNetwork == "am" && loadedAdUnitDetails != null && adUnitForAdUnitId != null) {
                    preventAdmobReplace = loadedAdUnitDetails!!.adUnitRequestId == adUnitForAdUnitId.adUnitRequestId
                }
            }

            Logger.d("PostBid:", "$mediationAdType: pbAdModel onAdLoaded: forceReplace:$forceReplace ::: preventAdmobReplace:$preventAdmobReplace")

            // The new ad loses when replacement is blocked or its revenue is lower; equal revenue
            // counts as a win, so a held ad at 0.003 is replaced by a new one at 0.003.
            if (!forceReplace && (preventAdmobReplace || !(revenue >= loadedRevenue))) {
                // the new ad loses: destroy a copy of its ad unit
                val adUnitClone: AdUnit? = when (adUnitForAdUnitId) {
                    is AdUnitIt -> Json.decodeFromString<AdUnitIt>(Json.encodeToString(AdUnitIt.serializer(), adUnitForAdUnitId))
                    is AdUnitRv -> Json.decodeFromString<AdUnitRv>(Json.encodeToString(AdUnitRv.serializer(), adUnitForAdUnitId))
                    else -> null
                }

                // These fields are set only on the copy, so destroy tracking sees the losing
                // network and revenue without changing the shared ad unit.
                adUnitClone?.loadedNetwork = MediationUtil.getNetworkNameForKey(networkKey)
                adUnitClone?.revenue = revenue
                sendLossNotifAndDestroy(networkKey, loadedNetwork, loadedRevenue, adUnitClone)
            }
            else {
                // the new ad wins: destroy the previously loaded one
                sendLossNotifAndDestroy(loadedNetwork, networkKey, revenue, loadedAdUnitDetails)

                // When the held slot was empty, the call just above gets an empty network key and
                // sends nothing.
                loadedNetwork = networkKey
                loadedRevenue = revenue
                maxRevenueLoadTime = MediationUtil.getCurrentTimestampMs()
                if (adUnitForAdUnitId != null) {
                    // The network-reported name takes precedence over the name mapped from the
                    // key.
                    val networkName = actualNetworkName ?: MediationUtil.getNetworkNameForKey(networkKey)
                    decisionMaker.updateAdInfo(adUnitForAdUnitId.name, networkName, networkPlacement, creativeId, creativeId, null)
                }

                postBidAdsCallback.onAdLoaded(adUnitId, revenue, networkKey, networkPlacement, creativeId)
                if (adUnitForAdUnitId != null) {
                    try {
                        // Type 1 is treated as interstitial and every other type is cast to
                        // AdUnitRv; a failed cast is caught and loadedAdUnitDetails keeps its
                        // previous value.
                        if (adUnitForAdUnitId.mediationAdType == 1) {
                            val adUnitIt = adUnitForAdUnitId as AdUnitIt
                            val adUnitItJson = Json.encodeToString(AdUnitIt.serializer(), adUnitIt)
                            val adUnitItClone = Json.decodeFromString<AdUnitIt>(adUnitItJson)
                            loadedAdUnitDetails = adUnitItClone
                        }
                        else {
                            val adUnitRv = adUnitForAdUnitId as AdUnitRv
                            val adUnitRvJson = Json.encodeToString(AdUnitRv.serializer(), adUnitRv)
                            val adUnitRvClone = Json.decodeFromString<AdUnitRv>(adUnitRvJson)
                            loadedAdUnitDetails = adUnitRvClone
                        }
                    }
                    catch (e: Exception) {
                        Logger.e("PostBid:", "Exception occurred", e)
                    }
                }
            }

            // At the end of the round, if the held ad came from an earlier request, its copy is
            // put back under the post-bid ad unit name, so decisionMaker reflects the ad actually
            // held.
            if (liveRequestCount == 0) {
                try {
                    if (loadedAdUnitDetails != null && adUnitForAdUnitId != null && loadedAdUnitDetails!!.adUnitRequestId != adUnitForAdUnitId.adUnitRequestId) {
                        if (mediationAdType == 1 ) {
                            decisionMaker.updateNameToAdUnitMap(1, PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME, loadedAdUnitDetails)
                        }
                        else {
                            decisionMaker.updateNameToAdUnitMap(3, PostBidConstants.PB_REWARDED_AD_UNIT_NAME, loadedAdUnitDetails)
                        }
                    }
                }
                catch (e: Exception) {
                    Logger.e("PostBid:", "Exception occurred", e)
                }


                if (adUnitForAdUnitId != null) {
                    adUnitForAdUnitId.loaded = true
                }
                // Only the two known post-bid ad unit ids are recorded in the historical client.
                if (adUnitId == "pb_it_adUnit") {
                    historicClient.onAdLoaded(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                }
                else if (adUnitId == "pb_rv_adUnit") {
                    historicClient.onAdLoaded(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                }
            }

            sendNetworkLoadedTracking(networkKey, revenue)

            // The next request after any load counts as fresh, not as a retry.
            sendingFreshRequest = true
        }

        /**
         * When the last pending response is a failure, the round fails only if no ad is held at
         * all; otherwise the held ad still stands and the round is recorded as loaded.
         */
        override fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String) {
            liveRequestCount -= 1

            sendNetworkLoadFailTracking(networkKey, errorMessage)

            if (liveRequestCount == 0) {
                if (loadedNetwork.isEmpty()) {
                    AdmonMediation.getInstance()
                        .featureController.unifiedTracking.loadFail(decisionMaker.getAdUnitForAdUnitId(adUnitId), errorMessage, MediationUtil.getNetworkNameForKey(networkKey))

                    postBidAdsCallback.onAdLoadFailed(adUnitId, networkKey, errorMessage)

                    if (adUnitId == "pb_it_adUnit") {
                        historicClient.onAdLoadFailed(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                    }
                    else if (adUnitId == "pb_rv_adUnit") {
                        historicClient.onAdLoadFailed(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                    }
                }
                else {
                    try {
                        val adUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId)
                        if (adUnit != null) {
                            // A failure is tracked for the current ad unit only when the held ad
                            // came from a different request; that ad's copy is then restored in
                            // decisionMaker.
                            if (loadedAdUnitDetails != null && loadedAdUnitDetails!!.adUnitRequestId != adUnit.adUnitRequestId) {
                                AdmonMediation.getInstance().featureController.unifiedTracking.loadFail(adUnit, errorMessage, MediationUtil.getNetworkNameForKey(networkKey))
                                if (mediationAdType == 1 ) {
                                    decisionMaker.updateNameToAdUnitMap(1, PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME, loadedAdUnitDetails)
                                }
                                else {
                                    decisionMaker.updateNameToAdUnitMap(3, PostBidConstants.PB_REWARDED_AD_UNIT_NAME, loadedAdUnitDetails)
                                }
                            }

                            adUnit.loaded = true
                        }
                    }
                    catch (e: Exception) {
                        Logger.e("PostBid:", "Exception occurred", e)
                    }

                    if (adUnitId == "pb_it_adUnit") {
                        historicClient.onAdLoaded(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                    }
                    else if (adUnitId == "pb_rv_adUnit") {
                        historicClient.onAdLoaded(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                    }
                }
            }
        }

        /**
         * The tracked network is the held loadedNetwork, not the network argument; the CPM is
         * revenue times 1000, so 0.0025 gives "2.5".
         */
        override fun onAdDisplayed(adUnitId: String, revenue: Double, network: String, networkPlacement: String, requestId: Int) {
            adDisplayTime = MediationUtil.getCurrentTimestampMs()

            val values = getCommonTrackingValues()

            values["requestId"] = requestId.toString()
            values["network"] = loadedNetwork
            values["current_used_cpm"] = MediationUtil.toNonScientificString(1000 * revenue)
            values["networkPlacementID"] = networkPlacement

            PostBidAds.sendPostBidTracking("view", mediationAdType, values)
            postBidAdsCallback.onAdDisplayed(adUnitId, revenue, network, networkPlacement, requestId, loadedRevenue)
        }

        /**
         * Handled in a launched coroutine on the outer model rather than on the callback thread.
         */
        override fun onAdDisplayFailed(adUnitId: String, networkPlacement: String, requestId: Int, errorMessage: String) {
            ExecutorUtil.launchDefault {
                this@PbAdModel.onAdDisplayFailed(requestId, adUnitId, networkPlacement, errorMessage)
            }
        }

        override fun onAdClicked(adUnitId: String, networkPlacement: String, requestId: Int) {
            val values = getCommonTrackingValues()

            values["requestId"] = requestId.toString()
            values["networkPlacementID"] = networkPlacement
            values["network"] = loadedNetwork

            PostBidAds.sendPostBidTracking("click", mediationAdType, values)

            postBidAdsCallback.onAdClicked(adUnitId, networkPlacement, requestId)
        }

        override fun onAdHidden(adUnitId: String, networkPlacement: String, requestId: Int) {
            ExecutorUtil.launchDefault {
                this@PbAdModel.onAdHidden(requestId, adUnitId, networkPlacement)
            }
        }

        override fun onUserRewarded(adUnitId: String, networkPlacement: String, requestId: Int) {
            val values = getCommonTrackingValues()

            values["requestId"] = requestId.toString()
            values["network"] = loadedNetwork
            values["networkPlacementID"] = networkPlacement

            // Elapsed time is in whole seconds, so 31500 ms after display gives "31"; an empty
            // string means no display time was recorded.
            if (adDisplayTime == 0L) {
                values["adDisplayTime"] = ""
            }
            else {
                values["adDisplayTime"] = (((MediationUtil.getCurrentTimestampMs() - adDisplayTime) / 1000).toInt()).toString()
            }

            PostBidAds.sendPostBidTracking("grant", mediationAdType, values)
            postBidAdsCallback.onUserRewarded(adUnitId, networkPlacement, requestId)
        }

        /**
         * Sends two events: "view_request" under the given adType and "view_caching_cpm" under
         * this model's type, both using the held revenue as CPM.
         */
        fun sendViewRequestTracking(requestId: Int, adType: Int, networkPlacement: String) {
            val values = getCommonTrackingValues()

            values["requestId"] = requestId.toString()
            values["networkPlacementID"] = networkPlacement
            values["current_used_cpm"] = MediationUtil.toNonScientificString(loadedRevenue * 1000)

            PostBidAds.sendPostBidTracking("view_request", adType, values)
            PostBidAds.sendPostBidTracking("view_caching_cpm", mediationAdType, values)
        }
    }

    /**
     * Creates and initializes a PbNetworkModel for each recognized key ("im", "bd", "am"), all
     * sharing one NetworkCallbacks. It removes AdMob from the runtime list when decisionMaker
     * already handles AdMob for this ad type, which changes the count networkInitSuccess waits
     * for.
     */
    internal fun initializeNetworks() {
        if (!isUserEligible) {
            return
        }

        val callback = NetworkCallbacks()

        val eligibleNetworks = runtimes!!.eligibleNetworks!!
        // AdMob skipped below is not counted by networkInitSuccess either.
        if (decisionMaker.admobEnabledForAdType(mediationAdType)) eligibleNetworks.remove("am")

        for (network in eligibleNetworks) {
            if (network == "im" ) {
                networkObj["im"] = PbNetworkModel.create(callback, "im")
                networkObj["im"]?.initialize()
            }
            else if (network == "bd" ) {
                networkObj["bd"] = PbNetworkModel.create(callback, "bd")
                networkObj["bd"]?.initialize()
            }
            else if (network == "am" ) {
                if (!decisionMaker.admobEnabledForAdType(mediationAdType)) {
                    networkObj["am"] = PbNetworkModel.create(callback, "am")
                    networkObj["am"]?.initialize()
                }
            }
        }
    }

    /**
     * Each callback raises the counter; once it reaches the eligible-network count during the
     * first request of the session, initialization is marked complete, the wait job is cancelled
     * and the first request is sent. With two networks, this happens on the second callback.
     */
    suspend fun networkInitSuccess(network: String) {
        if (!isUserEligible) {
            return
        }

        networkInitSuccessCount++
        val eligibleNetworks = runtimes!!.eligibleNetworks!!
        if (networkInitSuccessCount >= eligibleNetworks.size) {
            if (isSessionFirstRequest) {
                networkInitCompleted = true

                if (initialRequestWaitJob != null) {
                    initialRequestWaitJob?.cancel()
                }

                sendingFreshRequest = true
                checkAndSendPostBidRequest()

                Logger.d("PostBid:", "$mediationAdType: Initial request sending to network complete.")
            }
        }
    }

    /**
     * Prepares each request round: it ends pending requests, picks a reason, raises requestId,
     * stamps times, updates the ad unit's retry data, computes the floor and fills the rank
     * tracking. isSessionFirstRequest is cleared last so calculateRequestFloor still sees the
     * first request and uses the session-start multiplier.
     */
    protected open suspend fun sendRequestToNetworks() {
        terminateAllLiveRequests()

        if (currRequestLoadTime != 0L) {
            lastLoadTime = currRequestLoadTime
            currRequestLoadTime = 0
        }

        // Priority order: the first request of the session, then a fresh request, otherwise a
        // retry.
        if (isSessionFirstRequest) {
            requestReason = "initial_request"
        }
        else if (sendingFreshRequest) {
            requestReason = "view_or_not_highest"
        }
        else {
            requestReason = "retry_request"
        }

        requestId += 1

        lastRequestSentTime = MediationUtil.getCurrentTimestampMs()
        if (sendingFreshRequest) {
            lastFreshRequestTime = MediationUtil.getCurrentTimestampMs()
        }
        else {
            lastRetryRequestTime = MediationUtil.getCurrentTimestampMs()
        }

        val adUnitNames: Pair<String, String>
        // The alternate name is the other ad type's unit; both are used only for the rank
        // tracking.
        if (mediationAdType == 1) {
            adUnitNames = Pair<String, String>(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME, PostBidConstants.PB_REWARDED_AD_UNIT_NAME )
        }
        else {
            adUnitNames = Pair<String, String>(PostBidConstants.PB_REWARDED_AD_UNIT_NAME, PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME )
        }

        val adUnitName = adUnitNames.first
        val alternateAdUnitName = adUnitNames.second

        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        if (adUnit != null) {
            // With nothing held, a fresh or first request resets the retry count and a plain retry
            // raises it.
            if (loadedNetwork.isEmpty()) {
                if (sendingFreshRequest || isSessionFirstRequest) {
                    adUnit.setRequestTimeStamp()
                    adUnit.resetRetryCount()
                    adUnit.updateDataBeforeRequest(requestReason)
                }
                else {
                    adUnit.incRetryCount()
                    adUnit.updateDataBeforeRequest("retry_request")
                }
            }
            else {
                // With an ad held, a request from the same ad unit request is a reset
                // "force_retry_request"; otherwise it is a retry. If loadedAdUnitDetails is null,
                // the ad unit is left unchanged.
                if (loadedAdUnitDetails != null) {
                    if (loadedAdUnitDetails!!.adUnitRequestId == adUnit.adUnitRequestId) {
                        adUnit.setRequestTimeStamp()
                        adUnit.resetRetryCount()
                        adUnit.updateDataBeforeRequest("force_retry_request")
                    } else {
                        adUnit.incRetryCount()
                        adUnit.updateDataBeforeRequest("retry_request")
                    }
                }
            }

            // Written from the previous floor; calculateRequestFloor below writes the new floor
            // over it.
            adUnit.cpmFloor = (requestFloor * 1000).toString()
        }

        sendingFreshRequest = false

        calculateRequestFloor(adUnitName)
        decisionMaker.sendDataBeforeAdLoad()

        val totalAdUnits = decisionMaker.getTotalLoadedAdUnits(mediationAdType)
        val adUnitRank = decisionMaker.getAdUnitRankForPlacement(mediationAdType, adUnitName)
        val altAdUnitRank = decisionMaker.getAdUnitRankForPlacement(mediationAdType, alternateAdUnitName)
        requestTrackO = "$totalAdUnits@$adUnitRank@$altAdUnitRank"

        isSessionFirstRequest = false
    }

    /**
     * Keeps one pending timer by cancelling the previous one. After requestInterval seconds it
     * ends pending requests and re-runs checkAndSendPostBidRequest, which schedules the timer
     * again; with an interval of 30 this loops every 30 s.
     */
    private fun scheduleCheckTimer() {
        if (!isUserEligible) {
            return
        }

        try {
            checkTimerJob?.cancel()

            checkTimerJob = ExecutorUtil.launchDefault {
                val delayTime = runtimes!!.requestInterval * 1000L

                delay(delayTime)

                Logger.d("PostBid:", "$mediationAdType: Request completed, LoadedNetwork: $loadedNetwork, LoadedRevenue: $loadedRevenue")

                if (liveRequestCount > 0) {
                    terminateAllLiveRequests()
                }

                checkAndSendPostBidRequest()
            }
        }
        catch (e : Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }

    /**
     * Only networks with an active request for this ad type are told to terminate, tagged with the
     * current requestId; the pending count is zeroed either way.
     */
    protected fun terminateAllLiveRequests() {
        if (!isUserEligible) {
            return
        }

        for (network in networkObj.keys) {
            if (networkObj[network]!!.isRequestActive(mediationAdType)) {
                networkObj[network]!!.terminateRequest(mediationAdType, requestId)
            }
        }
        liveRequestCount = 0
    }

    /**
     * A request is sent when nothing is held, or when the held revenue is below the best other
     * source, below average times reloadCpmMultiplier1 and below that best times
     * reloadCpmMultiplier2. For example, held 0.002, best 0.005, average 0.004, m1 0.8 (0.0032),
     * m2 0.6 (0.003) gives a reload. Once past the guard, the timer is rescheduled even when no
     * request goes out or an exception occurs.
     */
    internal suspend fun checkAndSendPostBidRequest() {
        if (!isUserEligible || !networkInitCompleted) {
            return
        }

        try {
            if (networkInitSuccessCount > 0 && isAdShowCompleted && !isAppPaused) {
                if (loadedNetwork.isEmpty()) {
                    sendRequestToNetworks()
                }
                else {
                    val maxRevenue = decisionMaker.getMaxLoadedRevenueForGamePlacement(mediationAdType)
                    if (loadedRevenue < maxRevenue) {
                        updateHistoricAverageRevenue()
                        if (loadedRevenue < userAverageRevenue * runtimes!!.reloadCpmMultiplier1 && loadedRevenue < maxRevenue * runtimes!!.reloadCpmMultiplier2) {
                            sendRequestToNetworks()
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }

        scheduleCheckTimer()
    }

    /**
     * Under the mutex, a check runs only when no responses are pending and at least
     * requestInterval seconds have passed since the last request; with a 30 s interval and the
     * last request 25 s ago, nothing happens.
     */
    suspend fun checkReloadRequired() {
        if (!isUserEligible) {
            return
        }

        reloadCheckLock.withLock {   // thread safe access
            if (liveRequestCount <= 0) {
                val nowMs = MediationUtil.getCurrentTimestampMs()
                val timeSinceLastRequest = nowMs - lastRequestSentTime
                if (timeSinceLastRequest >= runtimes!!.requestInterval * 1000)  {
                    checkAndSendPostBidRequest()
                }
            }
        }
    }

    /**
     * The network argument is the loser and the winner is named in its notice; a null or blank
     * loser is skipped. Destroy tracking "LOST_FROM_POSTBID_<winner>" is sent only when the
     * loser's model returns true and an ad unit is given.
     */
    fun sendLossNotifAndDestroy(network: String?, winnerNetwork: String, revenue: Double, destroyAdUnit: AdUnit?) {
        if (isUserEligible) {
            try {
                if (network != null && network.isNotBlank()) {
                    val values = getCommonTrackingValues()
                    val handledFirst = networkObj[network]?.sendLossNotifAndDestroy(mediationAdType, winnerNetwork, revenue, values)

                    if (destroyAdUnit != null) {
                        if (handledFirst == true) {
                            AdmonMediation.getInstance()
                                .featureController.unifiedTracking.destroyTracking(destroyAdUnit, "postBid", "LOST_FROM_POSTBID_$winnerNetwork", mediationAdType)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e("PostBid:", "Exception occurred", e)
            }
        }
    }

    /**
     * Tracks a successful network load with its CPM, which is revenue times 1000.
     */
    fun sendNetworkLoadedTracking(networkKey: String, revenue: Double) {
        val values = getCommonTrackingValues()

        values["requestId"] = requestId.toString()
        values["network"] = networkKey
        values["current_used_cpm"] = MediationUtil.toNonScientificString(revenue * 1000)

        PostBidAds.sendPostBidTracking("load", mediationAdType, values)
    }

    /**
     * Tracks a failed network load with its error message.
     */
    fun sendNetworkLoadFailTracking(networkKey: String, errorMessage: String) {
        val values = getCommonTrackingValues()

        values["requestId"] = requestId.toString()
        values["network"] = networkKey
        values["error"] = errorMessage

        PostBidAds.sendPostBidTracking("load_fail", mediationAdType, values)
    }

    /**
     * Each duration is in whole seconds up to now. Retry, load and shown-load times become an
     * empty string when their timestamp is zero, while freshRequestTime is always computed.
     */
    fun getCommonTrackingValues(): MutableMap<String , String > {
        var values = mutableMapOf<String, String>()

        values["sessionCount"] = AdmonMediation.getInstance().applicationData.sessionNumOfTheDay.toString()

        // This measures seconds since the last fresh request.
        values["freshRequestTime"] = (((MediationUtil.getCurrentTimestampMs() - lastFreshRequestTime) / 1000).toInt()).toString()

        if (lastRetryRequestTime == 0L) {
            values["retryRequestTime"] = ""
        }
        else {
            values["retryRequestTime"] = (((MediationUtil.getCurrentTimestampMs() - lastRetryRequestTime) / 1000).toInt()).toString()
        }

        if (lastLoadTime == 0L) {
            values["lastLoadTime"] = ""
        }
        else {
            values["lastLoadTime"] = (((MediationUtil.getCurrentTimestampMs() - lastLoadTime) / 1000).toInt()).toString()
        }

        values["average_cpm"] = MediationUtil.toNonScientificString(userAverageRevenue * 1000)

        if (maxRevenueLoadTime == 0L) {
            values["toBeShownLoadTime"] = ""
        }
        else {
            values["toBeShownLoadTime"] = (((MediationUtil.getCurrentTimestampMs() - maxRevenueLoadTime) / 1000).toInt()).toString()
        }

        return values
    }

    /**
     * Stops new requests until onAppResume and saves requestId in the settings.
     */
    fun onAppPaused() {
        isAppPaused = true
        DataBaseHelper.saveToSettings("PB_RID_$mediationAdType", requestId.toString())
    }

    /**
     * Runs only after a pause; the relaunched check also restarts the timer loop.
     */
    fun onAppResume() {
        if (!isAppPaused) {
            return
        }

        isAppPaused = false

        ExecutorUtil.launchDefault {
            checkAndSendPostBidRequest()
        }
    }

    /**
     * The average is the revenue sum divided by the impression count over the last historicImps
     * impressions, so 0.06 over 20 gives 0.003; with zero impressions the previous value, at first
     * 1.0, is kept.
     */
    private suspend fun updateHistoricAverageRevenue() {
        val historicSum = historicClient.getImpsRevenueSumForAdType(mediationAdType, runtimes!!.historicImps)
        val baseImps = historicSum.first
        if (baseImps == 0) return
        userAverageRevenue = historicSum.second / historicSum.first.toDouble()
    }

    /**
     * After other sources have loaded this session, and past the first request, the floor is
     * max(average × m1, best loaded × m2); otherwise it is average × the session-start multiplier.
     * For example, average 0.003 × 0.9 = 0.0027 against 0.004 × 0.8 = 0.0032 gives fm2 and a CPM
     * of "3.2".
     */
    private suspend fun calculateRequestFloor(adUnitName: String) {
        if (!isUserEligible) {
            return
        }

        try {
            if (loadedNetwork.isEmpty()) {
                requestTrackG = "ad_not_loaded"
            }
            else {
                requestTrackG = "ad_not_highest"
            }
            updateHistoricAverageRevenue()

            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)

            if (sessionAdLoadOtherSources && !isSessionFirstRequest) {
                val maxLoadedRevenue = decisionMaker.getMaxLoadedRevenueForGamePlacement(mediationAdType)
                Logger.d("PostBid:", "$mediationAdType maxLoadedRevenue: $maxLoadedRevenue multiplier1:${runtimes!!.requestCpmMultiplier1} userAverage:$userAverageRevenue multiplier2:${runtimes!!.requestCpmMultiplier2}")
                val requestFloor1 = userAverageRevenue * runtimes!!.requestCpmMultiplier1
                val requestFloor2 = maxLoadedRevenue * runtimes!!.requestCpmMultiplier2
                requestFloor = max(requestFloor1, requestFloor2)
                // A tie between the two candidates is labelled fm1.
                if (requestFloor == requestFloor1) {
                    requestTrackG += "@after_load_multiplier@fm1@${runtimes!!.requestCpmMultiplier1}@${MediationUtil.toNonScientificString(requestFloor * 1000)}"
                    adUnit?.floorType = "fm1"
                    adUnit?.cpmFloorMultiplier = MediationUtil.toNonScientificString(runtimes!!.requestCpmMultiplier1)
                }
                else {
                    requestTrackG += "@after_load_multiplier@fm2@${runtimes!!.requestCpmMultiplier2}@${MediationUtil.toNonScientificString(requestFloor * 1000)}"
                    adUnit?.floorType = "fm2"
                    adUnit?.cpmFloorMultiplier = MediationUtil.toNonScientificString(runtimes!!.requestCpmMultiplier2)
                }
                adUnit?.multiplierType = "after_load_multiplier"
            }
            else {
                requestFloor = userAverageRevenue * runtimes!!.sessionStartRequestCpmMultiplier
                requestTrackG += "@session_start_multiplier@fm1@${runtimes!!.sessionStartRequestCpmMultiplier}@${MediationUtil.toNonScientificString(requestFloor * 1000)}"
                adUnit?.floorType = "fm1"
                adUnit?.multiplierType = "session_start_multiplier"
                adUnit?.cpmFloorMultiplier = MediationUtil.toNonScientificString(runtimes!!.sessionStartRequestCpmMultiplier)
            }
            // The floor is stored as a CPM, so it is multiplied by 1000 here.
            adUnit?.cpmFloor = MediationUtil.toNonScientificString(requestFloor * 1000)
            adUnit?.userAvgCpmAtRequest = MediationUtil.toNonScientificString(userAverageRevenue * 1000)
            Logger.d("PostBid:", "$mediationAdType calculated Request floor is $requestFloor")
        }
        catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }
}
