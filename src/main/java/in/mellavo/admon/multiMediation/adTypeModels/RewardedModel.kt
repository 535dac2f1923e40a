/*
 * Keeps the rewarded ad units known to multi-mediation, indexed by name and by ad unit id, and
 * drives each unit's first load. initAdUnit is serialized by a Mutex. It builds and registers a
 * unit, then either loads it at once when its mediation source is initialized, or starts that
 * initialization and waits up to a timeout. onSdkInitialized cuts the wait short and releases
 * units parked in pendingLoadAdUnits. Every load goes through calculateFloorAndLoad, which can set
 * a CPM floor from historic revenue and controller multipliers before the decision maker sends the
 * request.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.placementController.rewardedController.RewardedController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RewardedModel(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Reverse index from ad unit id to name, written only together with nameToAdUnitMap in
     * updateNameToAdUnitMap; both are plain HashMaps with no locking of their own.
     */
    private val adUnitIdToNameMap = HashMap<String, String>()
    private val nameToAdUnitMap = HashMap<String, AdUnitRv>()
    /**
     * Names of units whose source was still uninitialized when their wait job finished;
     * checkAndLoadPendingAdUnits drains it, and its monitor also guards mediationInitReceived.
     */
    private val pendingLoadAdUnits = mutableListOf<String>()
    /**
     * Sources whose completion callback has been handled; nothing here removes entries, so each
     * source is drained at most once and later waits for it load directly.
     */
    private val mediationInitReceived = mutableListOf<Int>()
    /**
     * Source the current initWaitJob waits on, or -1 when none; only one wait is tracked at a
     * time.
     */
    @Volatile
    private var waitingForMediationInit: Int = -1
    @Volatile
    private var initWaitJob: Job? = null
    /**
     * Held for the whole of initAdUnit, including the join on the wait job, so a second call
     * suspends until the first unit is loaded or queued.
     */
    private val initializationLock = Mutex()


    fun initialize() {
        Logger.d("MultiMediation:", "rewardedModel: model initialize")
    }

    /**
     * Returns a new map holding the same AdUnitRv objects, so callers can iterate it while this
     * model keeps changing its own map.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitRv> {
        val adUnitMap = HashMap<String, AdUnitRv>()
        for (adUnitName in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[adUnitName]
            if (adUnit != null) {
                adUnitMap[adUnitName] = adUnit
            }
        }
        return adUnitMap
    }

    /**
     * Unknown or null names yield null.
     */
    fun getAdUnitForName(name: String?): AdUnitRv? {
        return if (nameToAdUnitMap.containsKey(name)) nameToAdUnitMap[name] else null
    }

    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (adUnitIdToNameMap.containsKey(adUnitId)) adUnitIdToNameMap[adUnitId] else null
    }

    /**
     * Resolves in two steps, id to name and then name to unit; an unregistered id yields null, and
     * any exception is logged and also yields null.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitRv? {
        try {
            val adUnitName = getNameForAdUnitId(adUnitId)
            if (adUnitName != null) {
                return getAdUnitForName(adUnitName)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return null
    }

    /**
     * Replaces an earlier unit stored under the same name, but the earlier unit's id entry is kept
     * and still points to this name.
     */
    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitRv) {
        nameToAdUnitMap[adUnitName] = adUnit
        adUnitIdToNameMap[adUnit.adUnitId] = adUnitName
    }

    /**
     * Only registers the fixed post-bid rewarded unit and reports it to tracking when the user has
     * post-bid rewarded enabled; no load is started here.
     */
    fun initPostBidAdUnits() {
        try {
            if (AdmonMediation.instance.mediation.postBidAds.isRvEnabledForUser) {
                val adUnit = AdUnitRv (
                    PostBidConstants.PB_REWARDED_AD_UNIT_NAME,
                    3,
                    3,
                    "pb_rv_adUnit",
                    "w2e",
                    3
                )
                updateNameToAdUnitMap(PostBidConstants.PB_REWARDED_AD_UNIT_NAME, adUnit)
                AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(adUnit)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Returns true only for a name not yet registered, of ad type 3, allowed by caching or being
     * the type's default unit, mediation-eligible, with a source other than -1 and a non-empty ad
     * unit id; every other case returns false.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        initializationLock.withLock {
            if (!nameToAdUnitMap.containsKey(adUnitName)) {
                if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 3) {
                    if (!decisionMaker.getRewardedController().isRewardedCachingEnabled() && !adUnitName.equals(
                            MultiMediationEligibility.getInstance().getDefaultAdUnitName(
                                3))) {
                        Logger.d(
                            "MultiMediation:",
                            "rewardedModel: caching disabled, adUnit: $adUnitName, Not Initializing..",
                        )
                        return false
                    }
                    if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 3) {
                        if (MultiMediationEligibility.getInstance().isAdUnitMediationEligible(adUnitName)) {
                            val mediationSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
                            if (mediationSource != -1) {
                                val adUnitId = AbInfra.getInstance().getDefaultAdUnitIdForAdUnit(adUnitName)
                                if (adUnitId.length != 0) {
                                    val adUnit = AdUnitRv(adUnitName, 3, 3, adUnitId, "w2e", mediationSource)
                                    updateNameToAdUnitMap(adUnitName, adUnit)
                                    AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(adUnit)
                                    // An already initialized source loads immediately; otherwise
                                    // initialization is started and this call waits for it or for
                                    // the timeout.
                                    if (decisionMaker.getInitStatusOfSource(mediationSource)) {
                                        calculateFloorAndLoad(adUnit.name, "initial_request")
                                    } else {
                                        Logger.d("MultiMediation:", "rewardedModel: checking initStatus: initializing mediation: $mediationSource")
                                        // Set before initMediation so a completion for this source
                                        // can cancel the wait. If completion arrives before the
                                        // job exists, the job runs to its timeout and then loads
                                        // directly, because mediationInitReceived already holds
                                        // the source.
                                        waitingForMediationInit = mediationSource
                                        decisionMaker.initMediation(mediationSource)

                                        // Cancel any existing wait job
                                        initWaitJob?.cancel()

                                        // Start new wait job
                                        initWaitJob = ExecutorUtil.launchDefault({
                                            // Waits timeToInitialize seconds, e.g. 5 gives 5000
                                            // ms; cancellation from onSdkInitialized or from a
                                            // later initAdUnit ends the wait early, and either way
                                            // the finally block decides the unit's fate.
                                            try {
                                                // Wait for timeout or until cancelled by onSdkInitialized
                                                delay(timeToInitialize * 1000L)
                                                Logger.d("MultiMediation:", "rewardedModel: wait timeout reached")
                                            } catch (e: kotlinx.coroutines.CancellationException) {
                                                Logger.d("MultiMediation:", "rewardedModel: wait cancelled - SDK initialized early")
                                            } finally {
                                                // NonCancellable lets the suspending load in the
                                                // finally block run even when the job was cancelled.
                                                withContext(NonCancellable) {
                                                    try {
                                                        // The unit is queued only when the source is neither
                                                        // marked by onSdkInitialized nor reported
                                                        // initialized; add runs last, so it happens only
                                                        // then. Checking and adding under the same monitor
                                                        // used to mark the source means the unit is either
                                                        // queued before marking and drained, or sees the
                                                        // mark and loads here.
                                                        val queued = synchronized(pendingLoadAdUnits) {
                                                            !mediationInitReceived.contains(mediationSource) && !decisionMaker.getInitStatusOfSource(mediationSource) && pendingLoadAdUnits.add(adUnitName)
                                                        }
                                                        if (!queued) {
                                                            calculateFloorAndLoad(adUnit.name, "initial_request")
                                                        }
                                                    } catch (e: Exception) {
                                                        Logger.e("MultiMediation:", "Exception occurred", e)
                                                    }
                                                }
                                            }
                                        })

                                        // Wait for the wait job to complete (either timeout or cancelled)
                                        initWaitJob?.join()
                                    }
                                    return true
                                } else {
                                    Logger.d("MultiMediation:", "rewardedModel: invalid AdUnitId, not initializing")
                                }
                            } else {
                                Logger.d("MultiMediation:", "rewardedModel: invalid mediationSource/AdUnitId fetch for adUnit: $adUnitName, adUnitId:$adUnitName not initializing")
                            }
                        } else {
                            Logger.d("MultiMediation:", "rewardedModel: Mediation not eligible for adUnit: $adUnitName, Not Initializing..")
                        }
                    }
                }
            }
            return false
        }
    }


    /**
     * Called when mediation SDK initialization completes.
     * Cancels the timeout and proceeds with immediate loading.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        // Cancel the wait job only if it's for this mediation
        if (mediationSource == waitingForMediationInit) {
            // Cancelling runs the job's finally block, which loads the unit or queues it; the
            // drain below picks up whatever it queues. Callbacks for other sources skip this but
            // still drain.
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }

        // Proceed with loading pending ad units
        checkAndLoadPendingAdUnits(mediationSource)
    }


    /**
     * Checks pending ad units for the given mediation source and loads them.
     * Called when mediation initialization completes to proceed with ad loads setup
     */
   private suspend fun checkAndLoadPendingAdUnits(mediationSource: Int) {
        try {
            // Check if this source has already been processed (prevents double-processing)
            if (!synchronized(pendingLoadAdUnits) { !mediationInitReceived.contains(mediationSource) && mediationInitReceived.add(mediationSource) }) {
                return
            }

            // With nothing queued, the source stays marked and the method ends.
            if (pendingLoadAdUnits.isEmpty()) {
                return
            }

            // Iterate over a copy since entries are removed during the loop
            val unitsToCheck = synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.toMutableList() }

            // Only units whose source matches are removed and loaded; the rest stay queued for
            // their own source's callback. Units are resolved through the decision maker, not this
            // model's map.
            for (adUnitName in unitsToCheck) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                if (adUnit != null && adUnit.getMediationSource() == mediationSource) {
                    synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.remove(adUnitName) }
                    calculateFloorAndLoad(adUnitName, "initial_request")
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

     /**
      * The count of units flagged loaded selects the reload bucket and the floor multipliers in
      * setFloorForAdUnit.
      */
     fun getNumberOfLoadedAdUnits(): Int {
        var loadedCount = 0
        for (adUnitName in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[adUnitName]
            if (adUnit?.loaded == true) {
                loadedCount++
            }
        }
        return loadedCount
    }

    /**
     * Average CPM is revenue times 1000 over impressions, and needs at least 5 impressions,
     * otherwise 0.0; e.g. 10 impressions with revenue 0.05 give 5.0. The default -1 source is
     * passed straight to the historical client.
     */
    suspend fun getAvgHistoricCpm(mediationSource: Int = -1): Double {
        // No validation of IDs since only ad type is considered here
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val impsRevenueSum = historicalClient.getImpsRevenueSumForAdType(3, 25, -1, mediationSource)

        return if (impsRevenueSum.first >= 5) {
            (impsRevenueSum.second * 1000) / impsRevenueSum.first
        } else {
            0.0
        }
    }

    suspend fun calculateFloorAndLoad(adUnitName: String, loadReason: String) {
        Logger.d("MultiMediation:", "rewardedModel: calculating floor")
        // Returns silently when the decision maker does not know the unit; units with mediation
        // source 3 also return below without a request.
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        val rewardedAdUnit = adUnit as AdUnitRv

        if (rewardedAdUnit.getMediationSource() == 3) {
            return
        }

        val rewardedController = decisionMaker.getRewardedController()
        // With caching disabled, the floor fields are left as they are and the request is still
        // sent.
        if (rewardedController.isRewardedCachingEnabled()) {
            setFloorForAdUnit(rewardedAdUnit, rewardedController)
        }

        Logger.d("MultiMediation:", "rewardedModel: finalValuesAssigned to adUnit floorType:${rewardedAdUnit.floorType}, floorMultiplier:${rewardedAdUnit.cpmFloorMultiplier} floorValue:${rewardedAdUnit.cpmFloor}")

        decisionMaker.sendRequestForAdUnit(rewardedAdUnit.name, loadReason)
    }

    /**
     * A floor needs a bucket index other than -1 and a non-zero historic average; otherwise
     * setNoFloor gets the average. When the cap (first) is set and the retry count exceeds it,
     * e.g. cap 2 and 3 retries, no floor is set either, while 2 retries still compute one.
     */
    private suspend fun setFloorForAdUnit(adUnit: AdUnitRv, rewardedController: RewardedController) {
        val loadedAdUnitsCount = getNumberOfLoadedAdUnits()
        val bucketReloadCapValueIndex = rewardedController.getBucketReloadCapValueIndex(loadedAdUnitsCount)
        val userHistoricAvg = getAvgHistoricCpm()

        if (bucketReloadCapValueIndex.second != -1 && userHistoricAvg != 0.0) {
            Logger.d("MultiMediation:", "rewardedModel: loadedCount:$loadedAdUnitsCount bucketReloadCap:${bucketReloadCapValueIndex.first}::${bucketReloadCapValueIndex.second}")
            adUnit.setLoadBucketIndex(bucketReloadCapValueIndex.second)

            if (bucketReloadCapValueIndex.first != -1 && adUnit.getReloadBucketRetryCount() > bucketReloadCapValueIndex.first) {
                adUnit.setNoFloor(userHistoricAvg)
            } else {
                calculateAndSetFloor(adUnit, rewardedController, loadedAdUnitsCount, userHistoricAvg)
            }
        } else {
            Logger.d("MultiMediation:", "rewardedModel: historicImps not available/ bucket check error, not setting floors")
            adUnit.setNoFloor(userHistoricAvg)
        }
    }

    /**
     * floor1 is historic average times the first multiplier, floor2 is max placement CPM times the
     * second, and the lower non-zero one wins. E.g. average 4.0, multipliers 0.5 and 0.8, max 10.0
     * give 2.0 and 8.0, so floor_multiplier_1 at 2.0; if floor1 were 0.0, floor2 would be chosen.
     */
    private fun calculateAndSetFloor(adUnit: AdUnitRv, rewardedController: RewardedController, loadedAdUnitsCount: Int, userHistoricAvg: Double) {
        val floorMultipliers = rewardedController.getFloorMultipliers(loadedAdUnitsCount)
        val floor2 = rewardedController.getMaxRvPlacementCpm() * floorMultipliers.second
        val floor1 = userHistoricAvg * floorMultipliers.first

        when {
            floor1 == 0.0 && floor2 == 0.0 -> {
                adUnit.setNoFloor(userHistoricAvg)
            }
            floor1 != 0.0 && (floor2 == 0.0 || floor1 <= floor2) -> {
                setFloor(adUnit, "floor_multiplier_1", floorMultipliers.first, floor1, MediationUtil.toNonScientificString(userHistoricAvg))
            }
            else -> {
                setFloor(adUnit, "floor_multiplier_2", floorMultipliers.second, floor2, MediationUtil.toNonScientificString(userHistoricAvg))
            }
        }
    }

    /**
     * Stores the multiplier, floor and average as non-scientific strings, so small values keep a
     * plain decimal form.
     */
    private fun setFloor(adUnit: AdUnitRv, floorType: String, multiplier: Double, floor: Double, userAvgCpmAtRequest: String) {
        adUnit.floorType = floorType
        adUnit.cpmFloorMultiplier = MediationUtil.toNonScientificString(multiplier)
        adUnit.cpmFloor = MediationUtil.toNonScientificString(floor)
        adUnit.setUserAvgCpmAtRequest(userAvgCpmAtRequest)
    }

    /**
     * Collects registered units with mediation source 5 that are loaded and carry a cpm of exactly
     * 0.0, looked up through the decision maker; any failure yields an empty list.
     */
    fun getAdmobDefaultLoadedAdUnits(): List<String> {
        return try {
            val loadedAdUnits = ArrayList<String>()
            for (adUnitName in nameToAdUnitMap.keys) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                if (adUnit != null) {
                    if (adUnit.mediationSource == 5 && adUnit.loaded && adUnit.cpm == 0.0) {
                        loadedAdUnits.add(adUnitName)
                    }
                }
            }
            try {
                // Order by the numeric part of the name after its first two characters
                loadedAdUnits.sortWith(compareBy { it.substring(2).toIntOrNull() ?: 0 })
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
            loadedAdUnits
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            ArrayList()
        }
    }
}
