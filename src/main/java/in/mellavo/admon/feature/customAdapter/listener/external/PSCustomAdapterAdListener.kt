/*
 * Runs a per-ad-type waterfall of external ad requests and reports each step to tracking.
 * startWaterfall checks the config, advances the stored request id and starts a coroutine
 * scheduler; each tick calls loadNextPlacement, which walks currentWFConfig in order and hands one
 * placement at a time to the subclass's loadAdForPlacement. An iteration ends when onAdLoaded
 * moves a live request into loadedRequests, or when handleWaterFallCompletion hits the list end,
 * an already loaded placement or the CPM floor and restarts. Loaded ads are later evicted by
 * timer, by not-shown counts or by show callbacks, and each of these can restart the waterfall.
 * currentWFConfig must be set before startWaterfall, or the start is dropped.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.config.runtime.CustomAdapterRuntimes
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.NetworkInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Subclasses supply loading and destroying for one ad type; the constructor's adType keys every
 * runtimes lookup, the stored request id and the tracking name.
 */
abstract class PSCustomAdapterAdListener(protected val adType: Int) {
    /**
     * Taken once at construction from the controller singleton, but its getters are called at each
     * use, so each tick reads the current gaps, limits and multipliers.
     */
    protected val runtimes: CustomAdapterRuntimes = CustomAdapterController.getInstance().customAdapterRuntimes
    /**
     * Index of the last placement requested in currentWFConfig. -1 means none yet, and
     * loadNextPlacement increments before reading, so the first request is index 0 unless the ceil
     * step moved this forward.
     */
    protected var currentWFRequestIndex = -1

    protected var currentShownRequest: Pair<PlacementInfo, NetworkInterface>? = null
    /**
     * Requests handed to the network and not yet loaded or failed. onAdLoaded and onAdLoadFailed
     * only act on placements found here.
     */
    protected val liveRequests = mutableListOf<Pair<PlacementInfo, NetworkInterface>>()
    /**
     * Filled requests waiting to be shown; onAdLoaded keeps at most two by evicting the lowest
     * CPM.
     */
    protected val loadedRequests = mutableListOf<Pair<PlacementInfo, NetworkInterface>>()
    /**
     * Auto-eviction jobs started in onAdLoaded, keyed by the same pair, so cancelScheduledDestroy
     * can stop one.
     */
    protected val scheduledDestroy = hashMapOf<Pair<PlacementInfo, NetworkInterface>, Job>()
    /**
     * Delay in seconds before the scheduler's first tick. startWaterfall grows it after each start
     * and onAdLoaded resets it to 0.
     */
    protected var scheduleInitialDelay: Int = 0
    protected var mainScheduler: Job? = null
    protected val adTypeTrackingName get() = MediationUtil.getTrackAdType(adType)
    /**
     * reqTrackS and reqTrackF are sent with view, click and close events and reset to empty after
     * a hide or a display failure.
     */
    protected var reqTrackS = ""
    protected var reqTrackF = ""

    /**
     * Guards startWaterfall against overlapping iterations; onAdLoaded and
     * handleWaterFallCompletion clear it, and the scheduler loop stops once it is false.
     */
    protected var isWFRunning = false
    /**
     * Stays true from startWaterfall until loadNextPlacement reaches a real load, so the start
     * time and the request_external_start event are set once per iteration.
     */
    var isFreshWaterfallStart = false
    var currentWFRid = -1
    /**
     * Key "placementId::rid", value "timeDiff::reason"; read by fireWaterFallIterationTracking and
     * cleared at each waterfall start.
     */
    val requestTrackingDetails = hashMapOf<String, String>()
    var currentWFConfig: List<PlacementInfo>? = null
    var wFStartTime: Long = 0L
    /**
     * Set when an iteration ends at the list end or the floor; the next iteration is then labelled
     * retry_iteration instead of new_iteration.
     */
    var prevIterationWFEndReached = false
    /**
     * Per ad unit, a list of "psPlacementId::true|false::requestTime" entries, filled by
     * appendPsIdLoadStatus and removed by resetPsIdRequestData.
     */
    val psIdLoadStatus = mutableMapOf<String, MutableList<String>>()
    /**
     * Requests in this list get a larger not-shown threshold in incrementAdNotShownAndDestroy.
     */
    val adUnitsLoadAcknowledged = mutableListOf<Pair<PlacementInfo, NetworkInterface>>()

    //Variables for compare tracking.
    var wFRidAtRequestExternal = -1
    /**
     * The rid baselines below are subtracted in sendRequestCompareTracking to count iterations
     * since session start and since the last consumption.
     */
    var wFRidAtConsumption = -1
    var wFRidAtSessionStart = -1
    var historicCpm = -1.0
    var wFStartRequestIndex = -1
    var wFTypeOnStart = ""

    /**
     * All three rid baselines start at the stored request id, so both differences reported by
     * sendRequestCompareTracking begin at 0.
     */
    init {
        scheduleInitialDelay = runtimes.getExternalFlowWaterfallStartTimeGap(adType)
        wFRidAtSessionStart =
            CustomAdapterController.getInstance().customAdapterUserData.getExternalWFRequestIdForAdType(
                adType
            )
        wFRidAtRequestExternal = wFRidAtSessionStart
        wFRidAtConsumption = wFRidAtSessionStart
    }

    /*
         Waterfall management -
         A) Scheduler and Load:
             1) startWaterfall: starts a new waterfall iteration if none is running.
             2) createMainWaterfallScheduler: We initialize a new scheduler to query new ad requests periodic basis.
             3) loadNextPlacement: polls the ad config list and starts an ad request.
             4) onAdLoaded: moves a finished live request to the loaded requests.
         B) Destroy:
             1) destroyRequest: This function destroys a specific request.
             2) incrementAdNotShownAndDestroy: Increments the notShown count of all loaded requests and destroys them if their count reaches the threshold(-1 for never disabled).
             3) cancelScheduledDestroy: removes a scheduled destroy task and corresponding pair from the mapping.
             4) restartWaterfall: destroys the live requests and re initiates a waterfall if none is running.

         C) Show:
              1) Listeners for - Clicked, Displayed, DisplayFailed, Hidden.

     */

    open fun startWaterfall(isFirstStart: Boolean) {
        // Every check runs inside the launched coroutine, so the caller returns at once and a
        // rejected start is only visible in the log.
        ExecutorUtil.launchDefault {
            if (isWFRunning) {
                Logger.d(
                    "Debug:",
                    "mediation log: max: customAdapter: external: waterfall already running, returning.."
                )
                return@launchDefault
            }
            if (currentWFConfig == null) {
                Logger.d(
                    "Debug:",
                    "mediation log: max: customAdapter: external: config is empty, returning.."
                )
                return@launchDefault
            }
            if (currentWFConfig?.isEmpty() == true) {
                Logger.d(
                    "Debug:",
                    "mediation log: max: customAdapter: external: config is empty, returning.."
                )
                return@launchDefault
            }
            // Only the per-iteration tracking map is cleared; live and loaded requests carry over
            // into the new iteration.
            clearPlacementDataForWaterFallIteration()
            val userData = CustomAdapterController.getInstance().customAdapterUserData
            // The persisted counter is advanced first and then read back, so a stored 7 gives
            // currentWFRid 8 for this iteration.
            userData.incrementExternalWFRequestIdForAdType(adType)
            currentWFRid = userData.getExternalWFRequestIdForAdType(adType)
            isWFRunning = true
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: external: scheduling new waterfall iteration for adType: $adTypeTrackingName"
            )
            isFreshWaterfallStart = true
            // historicCpm must be refreshed before incrementWFIndexForCeil, which reads it to pick
            // the start point.
            historicCpm = ExternalCustomAdapterController.getInstance().getHistoricCpmAverage(adType)
            incrementWFIndexForCeil()
            // Base for the relative indexes in load and load_fail tracking; it holds the index
            // after the ceil step.
            wFStartRequestIndex = currentWFRequestIndex
            createMainWaterfallScheduler(scheduleInitialDelay)
            // Backoff for the next start: a later start with a nonzero delay doubles it up to 64,
            // otherwise it becomes 1. Starting from 0 (after a load), the delays run 0, 1, 2, 4
            // and on to 64, where 64 stays 64; a first start with delay 5 uses 5 and sets the next
            // to 1.
            scheduleInitialDelay = if (!isFirstStart && scheduleInitialDelay != 0) min(
                scheduleInitialDelay * 2,
                64
            ) else 1
        }
    }


    /**
     * Cancels any previous loop first, so one scheduler drives the waterfall at a time. It waits
     * scheduleDelay seconds, then calls loadNextPlacement and waits the next-line gap, repeating
     * until the job is cancelled or isWFRunning turns false.
     */
    protected fun createMainWaterfallScheduler(scheduleDelay: Int) {
        mainScheduler?.cancel()
        mainScheduler = ExecutorUtil.launchDefault {
            delay(scheduleDelay * 1000L)
            while (isActive && isWFRunning) {
                // Refreshed on each tick while the fresh flag is set; loadNextPlacement clears the
                // flag when it issues a load, so this records the time of that tick.
                if (isFreshWaterfallStart) {
                    wFStartTime = MediationUtil.getCurrentTimestamp()
                }
                loadNextPlacement()
                delay(runtimes.getExternalFlowNextLineRequestGap(adType) * 1000L)
            }
        }
    }

    /**
     * Moves currentWFRequestIndex to the last entry of the leading run whose CPM is above
     * historicCpm times the ceil multiplier. Example: historic 2.0, multiplier 1.5, ceil 3.0, CPMs
     * [5, 4, 2.5, 1] from index -1 set index 1, so the first request is index 2 (CPM 2.5). If the
     * first entry is not above the ceil, the index is unchanged.
     */
    protected fun incrementWFIndexForCeil() {
        try {
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: historicCpm: Applying ceil."
            )
            // -1 marks a missing historic CPM or a disabled multiplier; either skips the ceil.
            if (historicCpm == -1.0) return
            val externalFlowCeilMultiplier = runtimes.getExternalFlowCeilMultiplier(adType)
            if (externalFlowCeilMultiplier == -1.0) return
            // A null config gives -1, so the loop below has no range and runs zero times.
            val lastIndex = currentWFConfig?.size?.minus(1) ?: -1
            for (it in 0..lastIndex) {
                if (currentWFConfig!![it].cpm > historicCpm * externalFlowCeilMultiplier) {
                    currentWFRequestIndex = it
                } else break
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: historicCpm: start point for waterfall after ceil application is: ${currentWFRequestIndex + 1} Ceil Value: ${historicCpm * externalFlowCeilMultiplier}"
            )
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: incrementValidWFForCeil: error: $e"))
        }
    }

    /**
     * Called once per scheduler tick. It advances the index, then ends the iteration at the end of
     * the list, at a placement that already has a loaded ad, or below the CPM floor; otherwise it
     * frees a live slot if needed, sends the start event once and asks the subclass to load.
     */
    protected open suspend fun loadNextPlacement() {
        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: starting placement load."
        )
        currentWFRequestIndex++
        if (currentWFConfig == null) return
        if (currentWFRequestIndex >= currentWFConfig!!.size) {
            prevIterationWFEndReached = true
            handleWaterFallCompletion()
            return
        }
        val placementInfo = currentWFConfig!![currentWFRequestIndex]
        // Matched by placementId; a placement that is already loaded ends the iteration instead of
        // being skipped.
        if (isPlacementLoaded(placementInfo)) {
            handleWaterFallCompletion()
            return
        }
        val floorFactor = runtimes.getExternalFlowFloorMultiplier(adType)
        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: historicCpm: Checking floor: Floor value: ${historicCpm * floorFactor} current cpm: ${placementInfo.cpm}"
        )
        // Floor example: historic 2.0 and floor multiplier 0.5 give 1.0; a placement at CPM 0.8
        // ends the iteration and marks the end as reached. A -1 on either side disables the floor.
        if (historicCpm != -1.0 && floorFactor != -1.0 && placementInfo.cpm < historicCpm * floorFactor) {
            prevIterationWFEndReached = true
            handleWaterFallCompletion()
            return
        }
        // At the live-request cap, the oldest live request (the list head) is recorded with reason
        // live_request_threshold and destroyed; one is removed per call.
        if (liveRequests.size >= runtimes.getExternalFlowMaxLiveRequest(adType)) {
            liveRequests.firstOrNull()?.let {
                createRequestTrackingDetails(
                    it.first.placementId,
                    currentWFRid,
                    MediationUtil.getTimeDifference(it.second.getLoadRequestTime()),
                    "live_request_threshold"
                )
                destroyRequest(it, false, "")
            }
        }

        if (isFreshWaterfallStart) {
            wFTypeOnStart =
                if (prevIterationWFEndReached) "retry_iteration" else "new_iteration"
            CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                adTypeTrackingName,
                "request_external_start",
                placementInfo.placementId,
                "",
                wFTypeOnStart,
                currentWFRid.toString()
            )
            isFreshWaterfallStart = false
        }
        // Reset once a load is issued, so only the iteration straight after an end is labelled a
        // retry.
        prevIterationWFEndReached = false
        loadAdForPlacement(placementInfo)
    }

    abstract fun loadAdForPlacement(placementInfo: PlacementInfo)

    /**
     * Ignores an empty id or a placement with no live request. Otherwise it reports the load and
     * the iteration, moves the pair from live to loaded, stops the scheduler, ends the iteration,
     * keeps at most two loaded ads and starts a timer that evicts this one after the flush time.
     */
    open fun onAdLoaded(placementId: String) {
        if (placementId.isEmpty()) return
        Logger.d(
            "Debug:",
            "mediation log: customAdapter: external: ad load success received for: $placementId"
        )
        val loadedRequestPair = getLiveRequestForPlacementId(placementId) ?: return

        if (null != currentWFConfig) {
            // Position relative to the start index; with no ceil, wFStartRequestIndex is -1, so
            // the first entry (index 0) reports 1.
            val load_index = currentWFConfig!!.indexOf(loadedRequestPair.first) - wFStartRequestIndex
            // Format "secondsSinceWaterfallStart@secondsSinceThisRequest", both from
            // MediationUtil.getTimeDifference.
            val time_stamp =
                "${MediationUtil.getTimeDifference(wFStartTime)}@${MediationUtil.getTimeDifference(loadedRequestPair.second.getLoadRequestTime())}"
            val wFRequestId =
                "${loadedRequestPair.first.placementId}@${load_index}@${currentWFRid}"
            CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                adTypeTrackingName,
                "load",
                loadedRequestPair.first.networkName,
                time_stamp,
                loadedRequestPair.first.cpm.toString(),
                wFRequestId
            )
        }

        fireWaterFallIterationTracking(currentWFRid)
        // Resets the backoff so the next waterfall start has no initial delay.
        scheduleInitialDelay = 0
        loadedRequests.add(loadedRequestPair)
        liveRequests.remove(loadedRequestPair)
        mainScheduler?.cancel()
        isWFRunning = false
        // With three loaded, the lowest CPM one is destroyed with reason max_ads_loaded; this may
        // be the request that just loaded.
        if (loadedRequests.size > 2) {
            getMinCpmLoadedRequest()?.let {
                destroyRequest(it, true, "max_ads_loaded")
            }
        }
        // After the flush time the request is destroyed with reason time_limit_threshold, and the
        // waterfall restarts only when destroyRequest returns true.
        val autoEvictionJob = ExecutorUtil.launchDefault {
            delay(runtimes.getExternalFlowLoadedAdFlushTime(adType) * 1000L)
            if (destroyRequest(loadedRequestPair, true, "time_limit_threshold"))
                restartWaterfall(true)
        }
        scheduledDestroy[loadedRequestPair] = autoEvictionJob
    }

    /**
     * Callers pass sendTracking false with an empty reason for silent removals; the returned
     * Boolean decides whether the eviction timer restarts the waterfall.
     */
    abstract fun destroyRequest(
        requestInfo: Pair<PlacementInfo, NetworkInterface>,
        sendTracking: Boolean,
        destroyReason: String
    ): Boolean

    /**
     * Compares by placementId, not by pair, so a config entry matches a loaded request for the
     * same id.
     */
    protected fun isPlacementLoaded(placementInfo: PlacementInfo?): Boolean {
        if (loadedRequests.isEmpty()) return false
        placementInfo ?: return false
        return loadedRequests.any {
            it.first.placementId == placementInfo.placementId
        }
    }

    /**
     * First live request with this placementId, or null when none is in flight.
     */
    protected fun getLiveRequestForPlacementId(placementId: String): Pair<PlacementInfo, NetworkInterface>? {
        return liveRequests.firstOrNull { it.first.placementId == placementId }
    }

    /**
     * Highest CPM loaded request, or null on an empty list; on a tie maxByOrNull keeps the earlier
     * one.
     */
    protected open fun getMaxCpmLoadedRequest(): Pair<PlacementInfo, NetworkInterface>? {
        return try {
            loadedRequests.maxByOrNull {
                it.first.cpm
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: getMaxCpmLoadedRequest: error: $e"))
            return null
        }
    }

    /**
     * Lowest CPM loaded request, or null on an empty list; used to pick which loaded ad to evict.
     */
    protected open fun getMinCpmLoadedRequest(): Pair<PlacementInfo, NetworkInterface>? {
        return try {
            loadedRequests.minByOrNull {
                it.first.cpm
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: getMinCpmLoadedRequest: error: $e"))
            return null
        }
    }

    protected fun clearPlacementDataForWaterFallIteration() {
        try {
            requestTrackingDetails.clear()
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: clearPlacementDataForWaterFallIteration: error: $e"))
        }
    }

    /**
     * Returns when no iteration is running, so repeat calls report only once. isWFRunning must be
     * false before restartWaterfall, which returns early while an iteration runs.
     */
    protected suspend fun handleWaterFallCompletion() {
        if (!isWFRunning) return
        mainScheduler?.cancel()
        isWFRunning = false
        fireWaterFallIterationTracking(currentWFRid)
        sendWFLoadFailTracking()
        restartWaterfall(false)
    }

    protected fun sendWFLoadFailTracking() {
        val time_stamp = "${MediationUtil.getTimeDifference(wFStartTime)}"
        // Format "@placementsStepped@rid". Example: start -1 and the list of 3 ends at index 3,
        // giving 3 - (-1) - 1 = 3.
        val wFRequestId = "@${currentWFRequestIndex - wFStartRequestIndex - 1}@${currentWFRid}"
        CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
            "ps_custom_adapter_external",
            adTypeTrackingName,
            "load_fail",
            "",
            time_stamp,
            wFTypeOnStart,
            wFRequestId
        )
    }

    /**
     * The consumption rid is recorded before the running check, so it updates even when no restart
     * follows. Live requests are destroyed from a copy so destroyRequest can change liveRequests
     * during the loop; then the index goes back to -1 and a new start is launched.
     */
    protected open fun restartWaterfall(restartOnAdConsumption: Boolean) {
        if (restartOnAdConsumption) wFRidAtConsumption = currentWFRid
        if (isWFRunning) return
        liveRequests.toList().forEach {
            destroyRequest(it, false, "")
        }
        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: external: restarting waterfall now"
        )
        currentWFRequestIndex = -1
        startWaterfall(false)
    }

    /**
     * Cancels the pending eviction job, if any, then drops its entry.
     */
    protected fun cancelScheduledDestroy(requestInfo: Pair<PlacementInfo, NetworkInterface>) {
        scheduledDestroy[requestInfo]?.cancel()
        scheduledDestroy.remove(requestInfo)
    }

    /**
     * Called after an ad is shown elsewhere: every loaded request's not-shown count goes up by
     * one, and those at or above their threshold are destroyed. A network name containing either
     * string below, in any case, leaves the counts untouched.
     */
    fun incrementAdNotShownAndDestroy(networkName: String) {
        if (networkName.lowercase()
                .contains("psmaxcustomadapter".lowercase())
        ) return
        if (networkName.lowercase()
                .contains("custom event".lowercase())
        ) return
        var requiresRestart = false
        // Evictions are collected first and applied after the loop, so loadedRequests is not
        // changed while it is iterated.
        val itemsToDestroy = mutableListOf<Pair<PlacementInfo, NetworkInterface>>()
        for (item in loadedRequests) {
            item.second.incrementNotShownCount()
            val curNotShownCount = item.second.getNotShowCount()
            var threshold = runtimes.getExternalFlowLoadedAdNotShownCount(adType)
            if (adUnitsLoadAcknowledged.contains(item))
                threshold += runtimes.getExternalFlowLoadSuccessIncrementValue(adType)
            // A threshold of -1 means the request is never evicted. Acknowledged loads get
            // extra room. For example, a threshold of 3 plus an increment of 2 evicts at 5.
            if (runtimes.getExternalFlowLoadedAdNotShownCount(adType) == -1 || curNotShownCount < threshold) continue
            itemsToDestroy.add(item)
        }
        itemsToDestroy.forEach {
            destroyRequest(it, true, "not_shown_threshold")
            requiresRestart = true
        }
        // One restart covers any number of evictions in this call.
        if (requiresRestart)
            restartWaterfall(true)
    }

    /**
     * Walks the config in order and gathers the tracked entries for this rid into @-joined id,
     * time and reason lists; isLoaded is true when any reason is load_success. Entries whose value
     * has fewer than two "::" parts are skipped.
     */
    protected fun fireWaterFallIterationTracking(waterfallRequestId: Int) {
        try {
            val adPlacementIds = mutableListOf<String>()
            val adPlacementTimes = mutableListOf<String>()
            val adPlacementFailReasons = mutableListOf<String>()
            var isLoaded = false
            currentWFConfig?.forEach {
                requestTrackingDetails["${it.placementId}::$waterfallRequestId"]?.let { value ->
                    val details = value.split("::")
                    if (details.size >= 2) {
                        adPlacementIds.add(it.placementId)
                        adPlacementTimes.add(details[0])
                        adPlacementFailReasons.add(details[1])
                        if (details[1] == "load_success")
                            isLoaded = true
                    }
                }
            }
            // Records this rid as the last one reported, for the compare tracking.
            wFRidAtRequestExternal = currentWFRid
            val externalFlowCeilMultiplier = runtimes.getExternalFlowCeilMultiplier(adType)
            val externalFlowFloorMultiplier = runtimes.getExternalFlowFloorMultiplier(adType)
            val ceilValue = if(externalFlowCeilMultiplier == -1.0 || historicCpm == -1.0) -1.0 else externalFlowCeilMultiplier * historicCpm
            val floorValue = if(externalFlowFloorMultiplier == -1.0 || historicCpm == -1.0) -1.0 else externalFlowFloorMultiplier * historicCpm
            val external_compare = "$waterfallRequestId@${if(isLoaded) "true" else "false"}@${if(ceilValue == -1.0) "0@0" else "1@$ceilValue"}@${if(floorValue == -1.0) "0@0" else "1@$floorValue"}"
            CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                adTypeTrackingName,
                "request_external",
                adPlacementIds.joinToString("@"),
                adPlacementTimes.joinToString("@"),
                adPlacementFailReasons.joinToString("@"),
                external_compare
            )
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: fireWaterFallIterationTracking: error: $e"))
        }
    }

    /**
     * Reports what is loaded when an ad unit is requested: network names and CPMs of loaded
     * requests, or CPM "-1" and stack "false@0" when nothing is loaded.
     */
    fun sendRequestCompareTracking(adUnitId: String) {
        try {
            val adPlacementIds = mutableListOf<String>()
            val adPlacementCpm = mutableListOf<String>()
            var stack = ""
            if(loadedRequests.isEmpty()){
                adPlacementCpm.add("-1")
                stack = "false@0"
            } else {
                loadedRequests.forEach {
                    adPlacementIds.add(it.first.networkName)
                    adPlacementCpm.add(it.first.cpm.toString())
                }
                stack = "true@${loadedRequests.size}"
            }

            // Example: session start 5, last reported 8, current 9, consumption 7 give the middle
            // fields "3@2".
            val compare_id = "$adUnitId@@${getEncodedRequestIdForAdUnit(adUnitId)}@${wFRidAtRequestExternal - wFRidAtSessionStart}@${currentWFRid - wFRidAtConsumption}@${ExternalCustomAdapterController.getInstance().getLoadCountForAdUnit(adUnitId)}"
            CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                adTypeTrackingName,
                "request_compare",
                adPlacementIds.joinToString("@"),
                adPlacementCpm.joinToString("@"),
                stack,
                compare_id
            )
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: sendRequestCompareTracking: error: $e"))
        }
    }

    /**
     * A later call for the same placement and rid overwrites the earlier reason.
     */
    protected fun createRequestTrackingDetails(
        placementId: String,
        waterfallRequestId: Int,
        timeDiff: Long,
        reason: String
    ) {
        try {
            requestTrackingDetails["$placementId::$waterfallRequestId"] = "$timeDiff::$reason"
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: createRequestTrackingDetails: error: $e"))
        }
    }

    /**
     * The first entry for an ad unit also sends a request_ping with "success"; later entries only
     * append.
     */
    fun appendPsIdLoadStatus(
        maxAdUnitId: String,
        psPlacementId: String,
        status: Boolean,
        requestTime: Long
    ) {
        try {
            var psDetails = psIdLoadStatus[maxAdUnitId]
            if (psDetails == null) {
                psDetails = mutableListOf()
                val idType = "$maxAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@"
                CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external", adTypeTrackingName,
                    "request_ping", "", "success", "",
                    idType
                )
            }
            psDetails.add("$psPlacementId::${if (status) "true" else "false"}::$requestTime")
            psIdLoadStatus[maxAdUnitId] = psDetails
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: appendPsIdLoadStatus: error: $e"))
        }
    }

    /**
     * With no entries it sends a request_ping "fail" with the loaded flag. Otherwise it splits
     * each entry into id, status and time, reports them @-joined, and adds the last id with status
     * true and the highest loaded CPM ("0" when none). The entries are kept until
     * resetPsIdRequestData.
     */
    fun sendRequestTracking(maxAdUnitId: String, isAdLoaded: Boolean) {
        try {
            val psDetailsList = psIdLoadStatus[maxAdUnitId]
            if (psDetailsList == null) {
                val idType = "$maxAdUnitId@@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@"
                CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external", adTypeTrackingName,
                    "request_ping", "", "fail", if(isAdLoaded) "true" else "false",
                    idType
                )
                return
            }
            val adPlacementIds = mutableListOf<String>()
            val adPlacementFailReasons = mutableListOf<String>()
            val adPlacementTimeDiff = mutableListOf<String>()
            var placementId = ""
            var cpm = "0"
            psDetailsList.forEach {
                val details = it.split("::")
                if (details.size >= 3) {
                    adPlacementIds.add(details[0])
                    adPlacementFailReasons.add(details[1])
                    adPlacementTimeDiff.add(details[2])
                    // Later true entries overwrite earlier ones, so the last successful id is
                    // reported.
                    if (details[1] == "true") placementId = details[0]
                }
            }
            getMaxCpmLoadedRequest()?.let {
                cpm = it.first.cpm.toString()
            }

            val maxId = "$maxAdUnitId@$placementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@$cpm"

            CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                "ps_custom_adapter_external", adTypeTrackingName,
                "request", adPlacementIds.joinToString(
                    "@"
                ),
                adPlacementFailReasons.joinToString("@"),
                adPlacementTimeDiff.joinToString("@"),
                maxId
            )
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    fun resetPsIdRequestData(maxAdUnitId: String) {
        // stack_cleared is sent only when the ad unit had entries to remove.
        if (psIdLoadStatus.remove(maxAdUnitId) != null) CustomAdapterController.getInstance()
            .sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                adTypeTrackingName,
                "stack_cleared",
                "",
                "",
                "",
                "$maxAdUnitId@@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@@"
            )
    }

    /**
     * Prefers the network's actual shown CPM and falls back to the configured CPM when it returns
     * -1; -1 means nothing is being shown. The parameter, not the class's adType, goes to
     * getActualShownCpm.
     */
    fun getShownPlacementCpm(adType: Int): Double {
        val currentRequest = currentShownRequest ?: return -1.0
        val actualCpm = currentRequest.second.getActualShownCpm(adType)
        return if (actualCpm == -1.0) currentRequest.first.cpm else actualCpm
    }

    fun getEncodedRequestIdForAdUnit(maxAdUnitId: String): String {
        return CustomAdapterController.getInstance().customAdapterUserData.getEncodedRequestIdForAdUnit(maxAdUnitId)
    }

    fun sendLoadMaxSuccessTracking(
        maxAdUnitId: String,
        psPlacementId: String,
        requestInfo: Pair<PlacementInfo, NetworkInterface>
    ) {
        try {
            // Format "maxAdUnitId@psPlacementId@encodedRequestId@configuredPlacementId".
            val compare_id = "$maxAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@${requestInfo.first.placementId}"
            CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                adTypeTrackingName,
                "load_max",
                requestInfo.first.networkName,
                "",
                requestInfo.first.cpm.toString(),
                compare_id
            )
        } catch (e: Exception){
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: sendLoadMaxSuccessTracking: error: $e"))
        }
    }

    /**
     * Destroys the failed live request silently. If it was the placement most recently requested,
     * the scheduler restarts with no delay, so the next placement is asked for at once instead of
     * after the line gap.
     */
    fun onAdLoadFailed(placementId: String){
        try{
            val requestPair = getLiveRequestForPlacementId(placementId) ?: return
            destroyRequest(requestPair, false, "")

            if((currentWFConfig?.indexOf(requestPair.first) ?: -1) == currentWFRequestIndex){
                createMainWaterfallScheduler(0)
            }
        } catch (e: Exception){
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: onAdLoadFailed: error: $e"))
        }
    }

    /**
     * Sends the view event with the time since load success, then restarts on consumption. Its
     * restart test is the exact negation of the one in onAdHidden, so for the same shown request
     * and settings only one of the two restarts.
     */
    protected open fun onAdDisplayed() {
        try{
            currentShownRequest?.let {
                val networkName = it.first.networkName
                val timeStamp = "${ MediationUtil.getTimeDifference(it.second.getLoadSuccessTime())}"
                CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    adTypeTrackingName,
                    "view",
                    networkName,
                    reqTrackF,
                    timeStamp,
                    reqTrackS
                )
            }
        } catch (e: Exception){
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: $adTypeTrackingName: onAdDisplayed: error: $e"))
        }
        // restart waterfall on ad consumption; ad type 2 always restarts here.
        currentShownRequest?.let {
            if (adType == 2 || !runtimes.getExternalFlowRestartOnCloseValue(adType)
                || !MediationConstants.getRestartOnCloseNetworks()
                    .contains(it.first.networkName)
            ) restartWaterfall(true)
        }
    }

    /**
     * Reports view_fail, destroys the shown request silently, clears the tracking strings and
     * restarts on every failure, whatever the network.
     */
    protected open fun onAdDisplayFailed(errorMessage: String) {
        try{
            currentShownRequest?.let {
                val networkName = it.first.networkName
                val timeStamp = "${ MediationUtil.getTimeDifference(it.second.getLoadSuccessTime())}"
                CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    adTypeTrackingName,
                    "view_fail",
                    networkName,
                    errorMessage,
                    timeStamp,
                    reqTrackS
                )
            }
        } catch (e: Exception){
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: $adTypeTrackingName: onAdDisplayFailed: error: $e"))
        }
        currentShownRequest?.let {
            destroyRequest(it, false, "")
        }
        reqTrackS = ""
        reqTrackF = ""
        restartWaterfall(true)
    }

    /**
     * Sends a click event for the shown network, or with an empty name when nothing is shown.
     */
    protected open fun onAdClicked() {
        val networkName = currentShownRequest?.first?.networkName ?: ""
        CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
            "ps_custom_adapter_external",
            adTypeTrackingName,
            "click",
            networkName,
            "",
            "",
            reqTrackS
        )
    }

    /**
     * Reports close, clears the tracking strings and destroys the shown request; it restarts only
     * for restart-on-close networks outside ad type 2, which onAdDisplayed did not restart.
     */
    protected open fun onAdHidden() {
        try{
            val networkName = currentShownRequest?.first?.networkName ?: ""
            CustomAdapterController.getInstance().sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                adTypeTrackingName,
                "close",
                networkName,
                "",
                "",
                reqTrackS
            )
        } catch (e: Exception){
            AdmonMediation.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: $adTypeTrackingName: onAdHidden: error: $e"))
        }
        reqTrackS = ""
        reqTrackF = ""
        currentShownRequest?.let {
            destroyRequest(it, false, "")
            if (adType != 2 && runtimes.getExternalFlowRestartOnCloseValue(adType)
                && MediationConstants.getRestartOnCloseNetworks()
                    .contains(it.first.networkName)
            ) restartWaterfall(true)
        }
    }
}
