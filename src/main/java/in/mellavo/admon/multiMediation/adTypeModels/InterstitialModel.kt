/*
 * Tracks the interstitial ad units of a multi-mediation setup and starts their loads. initAdUnit
 * runs under a mutex: it checks a name, registers an AdUnitIt in two lookup maps, and then either
 * loads at once or starts the source's SDK and waits up to a timeout. onSdkInitialized ends that
 * wait early and loads any units queued for the source. Every load goes through
 * calculateFloorAndLoad, which may set a CPM floor from historic revenue and controller
 * multipliers before asking the decision maker to send the request.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds per-instance registries of interstitial units; the decision maker supplies SDK state, the
 * shared ad unit lookup and the request sending.
 */
class InterstitialModel(private val decisionMaker: MultiMediationDecisionMaker) {

    /**
     * Names whose wait ended before their source's SDK was ready; each entry is loaded later by
     * checkAndLoadPendingAdUnits. Its monitor also guards mediationInitReceived.
     */
    private val pendingLoadAdUnits= ArrayList<String>()
    /**
     * Sources whose init callback has already been handled. A source is added at most once, and
     * once added, no new names are queued for it.
     */
    private val mediationInitReceived= ArrayList<Int>()
    /**
     * Name to unit registry; a name present here makes initAdUnit return false for it.
     */
    private val nameToAdUnitMap= HashMap<String, AdUnitIt>()
    /**
     * Reverse index from adUnitId to name, kept in step by updateNameToAdUnitMap.
     */
    private val adUnitIdToNameMap= HashMap<String, String>()
    /**
     * Serializes initAdUnit. Because the lock is held across the wait job's join, a second call
     * can block for up to the first call's timeout.
     */
    private val initializationLock = kotlinx.coroutines.sync.Mutex()
    
    //Timer/Waiting handling
    @Volatile private var waitingForMediationInit: Int = -1
    /**
     * Latest wait job from initAdUnit, cancelled by onSdkInitialized when its source reports
     * ready; waitingForMediationInit above records only the most recent source waited on.
     */
    @Volatile private var initWaitJob: kotlinx.coroutines.Job? = null

    fun initialize(){
        Logger.d("MultiMediation:","interstitialModel: model initialize");
    }

    /**
     * Returns a new map with the same entries, so callers can change the returned map without
     * touching the registry; the AdUnitIt objects themselves are shared.
     */
    fun getNameToAdUnitMap(): HashMap<String,AdUnitIt>{
        val itAdUnitMap =  HashMap<String, AdUnitIt>()
        for (adUnitName in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[adUnitName]
            if (adUnit != null) {
                itAdUnitMap[adUnitName] = adUnit
            }
        }
        return itAdUnitMap
    }

    /**
     * Returns null for an unregistered or null name.
     */
    fun getAdUnitForName(adUnitName: String?): AdUnitIt?{
        if(!nameToAdUnitMap.containsKey(adUnitName))
            return null;
        return nameToAdUnitMap[adUnitName]
    }

    /**
     * Returns null when the id was never registered through updateNameToAdUnitMap.
     */
    fun getNameForAdUnitId(adUnitId: String?): String?{
        if(!adUnitIdToNameMap.containsKey(adUnitId))
            return null;
        return adUnitIdToNameMap[adUnitId]
    }

    /**
     * Resolves an id to its name first, then to the unit; any failure is logged and yields null.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitIt?{
        try{
            val adUnitName = getNameForAdUnitId(adUnitId)
            if(adUnitName != null)
                return getAdUnitForName(adUnitName)
        }
        catch (e: Exception){
            Logger.e("MultiMediation:","Exception occurred",e)
        }
        return null
    }

    /**
     * Writes both maps so that lookups by name and by adUnitId agree for the latest registration.
     */
    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitIt){
        nameToAdUnitMap[adUnitName] = adUnit
        adUnitIdToNameMap[adUnit.adUnitId] = adUnitName
    }

    /**
     * Registers the fixed post-bid unit with source 3 only when post-bid is enabled for the user.
     * initAdUnit refuses source 3 names, so this is the only path here that adds such a unit.
     */
    fun initPostBidAdUnits(){
        try{
            if(AdmonMediation.getInstance().mediation.postBidAds.isItEnabledForUser) {
                val pbItAdUnit = AdUnitIt(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME, 1, 1, "pb_it_adUnit", "interstitial", 3)
                updateNameToAdUnitMap(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME, pbItAdUnit)
                AdmonMediation.getInstance().featureController.unifiedTracking.multiMedAdUnitInit(pbItAdUnit)
            }
        }catch (e: Exception){
            Logger.e("MultiMediation:","Exception occurred",e)
        }
        
    }

    /**
     * Initializes an ad unit for loading.
     * This function returns a Boolean indicating if the load request was initiated.
     *
     * @param adUnitName The name of the ad unit to initialize.
     * @param timeToInitialize The timeout in seconds to wait for SDK initialization.
     * @return true if loading was initiated, false otherwise.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        // Use a mutex to ensure only one coroutine can initialize the model at a time.
        return initializationLock.withLock {
            // --- Pre-conditions ---
            if (nameToAdUnitMap.containsKey(adUnitName)) {
                // Already initialized
                return@withLock false
            }

            // Only names whose ad type resolves to 1 are handled here.
            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) != 1) {
                //Not an Interstitial ad unit.
                return@withLock false
            }

            val mediationSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
            if (mediationSource == 3) {
                Logger.d("MultiMediation:","interstitialModel: current adUnit is:" + adUnitName + ", not initializing postBid adUnits here.")
                return@withLock false
            }

            // With caching off, the sole name allowed through is the default name for type 1.
            if (!decisionMaker.interstitialController.isInterstitialCachingEnabled() && adUnitName != MultiMediationEligibility.getInstance().getDefaultAdUnitName(1)) {
                //Interstitial caching is disabled, only loading default interstitial
                return@withLock false
            }

            if (!MultiMediationEligibility.getInstance().isAdUnitMediationEligible(adUnitName)) {
                Logger.d("MultiMediation:","interstitialModel: Mediation not eligible for adUnit: $adUnitName, Not Initializing..")
                return@withLock false
            }

            // --- Initialization Logic (within the lock) ---
            var isLoadInitiated = false
            // Nothing is registered when either the id check or the source check below fails, so a
            // later call can try the same name again.
            val id = AbInfra.getInstance().getDefaultAdUnitIdForAdUnit(adUnitName)

            if (id.isEmpty()) {
                Logger.d("MultiMediation:","interstitialModel: invalid adUnitId for adUnit: $adUnitName, not initializing")
                return@withLock false
            }

            if (mediationSource == -1) {
                Logger.d("MultiMediation:","interstitialModel: invalid mediation source fetch for adUnit: $adUnitName, not initializing")
                return@withLock false
            }

            val adUnit = AdUnitIt(adUnitName, 1, 1, id, "interstitial", mediationSource)
            // Registered before loading, so a repeat call for this name is rejected by the first
            // check even if the load is still waiting.
            updateNameToAdUnitMap(adUnitName, adUnit)

            AdmonMediation.getInstance().featureController.unifiedTracking.multiMedAdUnitInit(adUnit)

            // If SDK is already initialized, load immediately.
            if (decisionMaker.getInitStatusOfSource(mediationSource)) {
                // Source already initialized: the load starts while the lock is still held, with
                // no waiting.
                calculateFloorAndLoad(adUnit.name, "initial_request")
                isLoadInitiated = true
            } else {
                // If SDK is not initialized, start initialization and set up a wait.
                Logger.d("MultiMediation:","interstitialModel: checking initStatus: initializing mediation: $mediationSource")
                decisionMaker.initMediation(mediationSource)
                // Recorded so onSdkInitialized can tell whether this wait is the one it should cut
                // short.
                waitingForMediationInit = mediationSource

                initWaitJob?.cancel()

                // This is the core logic, executed by a new coroutine.
                val job = ExecutorUtil.launchDefault({
                    try {
                        // Waits timeToInitialize seconds; for example 5 gives 5000 ms.
                        // Cancellation from onSdkInitialized makes delay throw, and the catch
                        // below absorbs it.
                        delay(1000L * timeToInitialize)
                        Logger.d("MultiMediation:","interstitialModel: wait timeout reached")
                    } catch (e: CancellationException) {
                        Logger.d("MultiMediation:","interstitialModel: wait cancelled - SDK initialized early")
                    } finally {
                        // This code runs on timeout OR on cancellation.
                        withContext(kotlinx.coroutines.NonCancellable) {
                            try {
                                // Checked under the same monitor that checkAndLoadPendingAdUnits
                                // uses to mark a source. A name is queued only if that callback
                                // has not yet run and the SDK is still not ready, so a queued name
                                // cannot be missed by it.
                                val queued = synchronized(pendingLoadAdUnits) {
                                    !mediationInitReceived.contains(mediationSource) && !decisionMaker.getInitStatusOfSource(mediationSource) && pendingLoadAdUnits.add(adUnitName)
                                }
                                if (!queued) {
                                    // The callback was already handled or the SDK became ready, so
                                    // no later pass will pick this name up; it is loaded here
                                    // instead.
                                    calculateFloorAndLoad(adUnit.name, "initial_request")
                                }
                            } catch (e: Exception) {
                                Logger.e("MultiMediation:", "Exception occurred", e)
                            }
                        }
                    }
                })

                initWaitJob = job
                // Use join() here because we need to wait for the initialization to complete before we can return the result.
                initWaitJob?.join()
                // True after the wait whether the unit was loaded or only queued for a later load.
                isLoadInitiated = true
            }
            
            return@withLock isLoadInitiated
        }
    }

    /**
     * Runs outside initializationLock, so it can cancel a wait while initAdUnit is blocked in
     * join, which lets that call return early.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        // If this is the source we were waiting for - SDK is ready!
        if (mediationSource == waitingForMediationInit) {
            // Cancel the wait immediately so loading happens earlier than the timeout.
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        
        // Still check pending ad units for this source.
        checkAndLoadPendingAdUnits(mediationSource)
    }

    private suspend fun checkAndLoadPendingAdUnits(mediationNetwork: Int) {
        try {
            // Only the first call per source passes this test; repeated init signals for the same
            // source do nothing.
            if (synchronized(pendingLoadAdUnits) { !mediationInitReceived.contains(mediationNetwork) && mediationInitReceived.add(mediationNetwork) }) {
                if (pendingLoadAdUnits.isNotEmpty()) {
                    // Iterates over a snapshot so that the removals below are safe. The suspending
                    // load runs outside the monitor because a suspension point cannot sit inside a
                    // synchronized block.
                    for (adUnitName in synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.toMutableList() }) {
                        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                        // Names waiting on other sources, or no longer found, stay queued.
                        if (adUnit != null && adUnit.mediationSource == mediationNetwork) {
                            synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.remove(adUnitName) }
                            calculateFloorAndLoad(adUnitName, "initial_request")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Counts registered units whose loaded flag is set; used to pick the bucket and multipliers
     * for floors.
     */
    fun getNumberOfLoadedAdUnits(): Int {
        var count = 0
        for (adUnitName in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[adUnitName] ?: continue
            if (adUnit.loaded) {
                count++
            }
        }
        return count
    }

    /**
     * Average revenue per thousand impressions, or 0.0 when fewer than 5 impressions are recorded.
     * For example, 10 impressions with revenue 0.05 give 0.05 * 1000 / 10 = 5.0.
     */
    suspend fun getAvgHistoricCpm(mediationSource:Int=-1): Double {
        val impsRevenueSum = AdmonMediation.getInstance().featureController.historicalClient.getImpsRevenueSumForAdType(1, 25, -1, mediationSource)
        if (impsRevenueSum.first < 5) {
            return 0.0
        }
        return impsRevenueSum.second * 1000 / impsRevenueSum.first.toDouble()
    }

    suspend fun calculateFloorAndLoad(adUnitName: String, loadReason: String) {
        Logger.d("MultiMediation:","interstitialModel: calculating floor")
        // Returns silently when the decision maker knows no unit by this name; a unit that is not
        // an AdUnitIt makes the cast throw.
        val itAdUnit = (decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return) as AdUnitIt

        // Source 3 units are never requested through this path.
        if (itAdUnit.mediationSource == 3) {
            return
        }
        // When no floor is computed here, the unit keeps whatever floor fields it already had.
        if (decisionMaker.interstitialController.isInterstitialCachingEnabled() && !decisionMaker.isAdmobPreloadingAdUnit(itAdUnit)) {
            setFloorForAdUnit(itAdUnit, decisionMaker.interstitialController)
        }

        Logger.d("MultiMediation:","interstitialModel: finalValuesAssigned to adUnit floorType:" + itAdUnit.floorType +
                ", floorMultiplier:" + itAdUnit.cpmFloorMultiplier + " floorValue:" + itAdUnit.cpmFloor)

        // The request goes out whether or not a floor was set.
        decisionMaker.sendRequestForAdUnit(itAdUnit.name, loadReason)
    }

    /**
     * A bucket index of -1 or an average CPM of 0.0 means no floor. Otherwise the first value of
     * the pair is a retry cap, where -1 means no cap. For example, a cap of 2 with a retry count
     * of 3 gives no floor, and a retry count of 2 still gets one.
     */
    private suspend fun setFloorForAdUnit(itAdUnit: AdUnitIt, interstitialController: InterstitialController) {
        val loadedAdUnits = getNumberOfLoadedAdUnits()
        val bucketReloadCapValueIndex = interstitialController.getBucketReloadCapValueIndex(loadedAdUnits)
        val historicCpm = getAvgHistoricCpm()

        //check for loadBuckets
        if (bucketReloadCapValueIndex.second == -1 || historicCpm == 0.0) {
            //bucket check error or historicImps not present
            Logger.d("MultiMediation:","interstitialModel: historicImps not available / bucket check error, not setting floors")
            itAdUnit.setNoFloor(historicCpm)
            return
        }

        Logger.d("MultiMediation:","interstitialModel: loadedCount:"+loadedAdUnits+" bucketReloadCap:"+bucketReloadCapValueIndex.first+"::"+bucketReloadCapValueIndex.second)
        itAdUnit.loadBucketIndex = bucketReloadCapValueIndex.second

        if (bucketReloadCapValueIndex.first == -1 || itAdUnit.reloadBucketRetryCount <= bucketReloadCapValueIndex.first) {
            //set floor for this adUnit
            calculateAndSetFloor(itAdUnit, interstitialController, loadedAdUnits, historicCpm)
        } else {
            itAdUnit.setNoFloor(historicCpm)
        }
    }

    /**
     * The second floor scales the highest placement CPM from the controller, while the first
     * scales the user's historic CPM. The second floor is used only when the first is zero or
     * larger than a non-zero second.
     */
    private fun calculateAndSetFloor(itAdUnit: AdUnitIt, interstitialController: InterstitialController, loadedAdUnits: Int, historicCpm: Double) {
        val floorMultipliers = interstitialController.getFloorMultipliers(loadedAdUnits)
        val floor2 = floorMultipliers.second * interstitialController.getMaxItPlacementCpm()
        val floor1 = floorMultipliers.first * historicCpm

        // The lower non-zero floor wins. For example, multipliers (0.8, 0.5), historic CPM 5.0 and
        // max placement CPM 10.0 give floor1 4.0 and floor2 5.0, so "floor_multiplier_1" is set
        // with 4.0.
        when {
            floor1 == 0.0 && floor2 == 0.0 -> itAdUnit.setNoFloor(historicCpm)
            floor1 != 0.0 && (floor2 == 0.0 || floor1 <= floor2) ->
                setFloor(itAdUnit, "floor_multiplier_1", floorMultipliers.first, floor1, MediationUtil.toNonScientificString(historicCpm))
            else -> setFloor(itAdUnit, "floor_multiplier_2", floorMultipliers.second, floor2, MediationUtil.toNonScientificString(historicCpm))
        }
    }

    /**
     * Values are stored as non-scientific strings, for example so that a small floor is not
     * written in exponent form.
     */
    private fun setFloor(itAdUnit: AdUnitIt, floorType: String, multiplier: Double, floor: Double, userAvgCpmAtRequest: String) {
        val floorMultiplier = MediationUtil.toNonScientificString(multiplier)
        val floorValue = MediationUtil.toNonScientificString(floor)
        itAdUnit.floorType = floorType
        itAdUnit.cpmFloorMultiplier = floorMultiplier
        itAdUnit.cpmFloor = floorValue
        itAdUnit.userAvgCpmAtRequest = userAvgCpmAtRequest
    }

    /**
     * Lists loaded units with source 5 and a cpm of exactly 0.0, sorted by the number after the
     * first two characters of the name. For example, "it10" sorts by 10; a suffix that is not a
     * number counts as 0.
     */
    val admobDefaultLoadedAdUnits: List<String> get() {
        try {
            val sortedAdmobDefaultAdUnitNames = ArrayList<String>()
            for (key in nameToAdUnitMap.keys) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(key) ?: continue
                if (adUnit.mediationSource == 5 && adUnit.loaded && adUnit.cpm == 0.0) {
                    sortedAdmobDefaultAdUnitNames.add(key)
                }
            }
            try {
                // A name shorter than two characters makes substring throw. The error is logged
                // and the list is still returned, without any promised order.
                sortedAdmobDefaultAdUnitNames.sortBy { adUnitName ->
                    val nameSuffix = adUnitName.substring(2)
                    nameSuffix.toIntOrNull() ?: 0
                }
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
            return sortedAdmobDefaultAdUnitNames
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return ArrayList()
    }

    /**
     * Keeps only loaded units as reported by the decision maker singleton, highest cpm first; a
     * unit it cannot find is dropped.
     */
    val sortedInterstitialAdUnits: MutableList<String> get() {
        val adUnitNames = nameToAdUnitMap.keys.toMutableList()
        adUnitNames.removeAll { adUnitName ->
            val adUnit = MultiMediationDecisionMaker.getInstance().getAdUnitForAdUnitName(adUnitName)
            adUnit?.loaded != true
        }
        adUnitNames.sortByDescending { adUnitName ->
            MultiMediationDecisionMaker.getInstance().getAdUnitForAdUnitName(adUnitName)?.cpm ?: 0.0
        }
        return adUnitNames
    }

}
