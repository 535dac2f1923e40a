/*
 * Tracks banner ad units and coordinates their creation and loading for a mediation decision
 * maker. initAdUnit builds an ad unit and registers it in the name and id maps. It then either
 * loads the unit at once or starts the unit's mediation source and waits; onSdkInitialized ends
 * that wait and drains units queued for that source. Every load goes through
 * calculateCeilFloorAndLoad, which holds back requests while the app is paused until onResume
 * replays them, and sets ceil and floor values when banner caching is on. It also keeps today's
 * banner impression count, loaded once from history and raised on each onBannerRevenuePaid call,
 * plus timestamps of the last banner hide and game view request.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerCaching
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BannerModel(private val decisionMaker: MultiMediationDecisionMaker) {


    /**
     * Only incrementBannerHiddenCount changes this; outside code can read it but not set it.
     */
    var bannerHiddenCount = 0
        private set
    /**
     * Zero means no hide has been recorded yet, which timeFromLastBannerHide reports as 0.
     */
    private var lastBannerHiddenTime: Long = 0

    val pcbCalculation: PcbCalculation ;

    private var lastGameViewRequestTime: Long = 0

    /**
     * Volatile so that getTodayBannerImpressions sees the value written by initialization or by
     * the increment coroutine without taking the mutex.
     */
    @Volatile
    private var todayBannerImpressions = 0
    private var isAutoRefreshEnabled = true

    @Volatile
    private var isImpressionInitialized = false;

    /**
     * Serializes initAdUnit, so two calls for the same name cannot both pass the containsKey check
     * and create duplicate units.
     */
    private val initializationLock = Mutex()

    @Volatile
    private var lastInitializedDate: Long = -1
    private val currDayBannerImpsLock = Mutex()

    val nameToAdUnitMap = HashMap<String, AdUnitBanner>()
    private val adUnitIdToNameMap = HashMap<String, String>()

    /**
     * Names of units whose source was still initializing when their wait ended. This list is also
     * the monitor that guards mediationInitReceived, so both lists are checked and changed
     * together.
     */
    private val pendingLoadAdUnits = mutableListOf<String>()

    /**
     * Each source is added once, on its first onSdkInitialized call; later calls for the same
     * source skip the pending drain.
     */
    private val mediationInitReceived = mutableListOf<Int>()

    @Volatile
    private var initWaitJob: Job? = null

    @Volatile
    private var waitingForMediationInit: Int = -1


    /**
     * Pairs of ad unit name and load reason, kept in arrival order while the app is paused.
     */
    private val loadRequestPaused = mutableListOf<Pair<String, String>>()
    fun initialize() {
        Logger.d("MultiMediation:", "bannerModel: initializing")
    }


    /**
     * Built here from the same decision maker, so ceil and floor calculation uses the same
     * controllers that this model reads.
     */
    init{
        pcbCalculation = PcbCalculation(decisionMaker);
    }

    fun setLastBannerHiddenTime() {
        lastBannerHiddenTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Elapsed time in the units of MediationUtil.getCurrentTimestamp, or 0 before the first
     * setLastBannerHiddenTime.
     */
    val timeFromLastBannerHide: Long
        get() {
            if (lastBannerHiddenTime == 0L) return 0
            return MediationUtil.getCurrentTimestamp() - lastBannerHiddenTime
        }

    fun setGameViewRequestTime() {
        lastGameViewRequestTime = MediationUtil.getCurrentTimestamp()
    }

    val timeFromLastGameViewRequest: Long
        get() {
            if (lastGameViewRequestTime == 0L) return 0
            return MediationUtil.getCurrentTimestamp() - lastGameViewRequestTime
        }

    fun incrementBannerHiddenCount() {
        bannerHiddenCount = bannerHiddenCount + 1
    }

    /**
     * Returns a new map with only the units whose mediation source equals the argument. Changing
     * the result does not change nameToAdUnitMap, but the AdUnitBanner objects inside are shared.
     */
    fun getNameToAdUnitMap(mediationSource: Int): HashMap<String, AdUnitBanner> {
        val adUnitMap = HashMap<String, AdUnitBanner>()
        val iterator: MutableIterator<String?> = nameToAdUnitMap.keys.iterator()
        while (iterator.hasNext()) {
            val adUnitName: String? = iterator.next()
            val adUnit = nameToAdUnitMap[adUnitName]

            if (adUnit != null) {
                if (adUnit.getMediationSource() == mediationSource) adUnitMap.put(
                    adUnitName!!,
                    adUnit
                )
            }
        }
        return adUnitMap
    }

    fun getAdUnitForName(adUnitName: String?): AdUnitBanner? {
        if (!nameToAdUnitMap.containsKey(adUnitName)) return null
        return nameToAdUnitMap.get(adUnitName)
    }

    /**
     * Reverse lookup filled by updateAdUnitIdToNameMap; null ids and unknown ids both give null.
     */
    fun getNameForAdUnitId(adUnitId: String?): String? {
        if (!adUnitIdToNameMap.containsKey(adUnitId)) return null
        return adUnitIdToNameMap[adUnitId]
    }

    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitBanner? {
        try {
            val adUnitName = getNameForAdUnitId(adUnitId)
            if (adUnitName != null) return getAdUnitForName(adUnitName)
            return null
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return null
        }
    }

    fun updateAdUnitIdToNameMap(adUnitId: String?, adUnitName: String?) {
        if (adUnitId != null && adUnitName != null) {
            adUnitIdToNameMap.put(adUnitId, adUnitName)
            Logger.d("MultiMediation:", "bannerModel: updateAdUnitIdToNameMap: " + adUnitIdToNameMap)
        }
    }

    /**
     * Null name or null unit leaves both maps as they are, because updateAdUnitIdToNameMap also
     * ignores a null id.
     */
    fun updateNameToAdUnitMap(adUnitName: String?, adUnit: AdUnitBanner?) {
        if (adUnit != null && adUnitName != null) nameToAdUnitMap.put(adUnitName, adUnit)
        // The id map too, so id lookups (getAdUnitForAdUnitId) find banners as they do the other types.
        updateAdUnitIdToNameMap(adUnit?.adUnitId, adUnitName)
        if (nameToAdUnitMap.get(adUnitName) != null) Logger.d(
            "MultiMediation:",
            "bannerModel: updateNameToAdUnitMap: " + nameToAdUnitMap.get(
                adUnitName
            )!!.getJSONObject()
        )
    }


    /**
     * Returns the largest adTimeSinceLoad across all registered units, or 0 when no units exist.
     */
    fun getLastBannerLoadTime(): Long {
        var lastLoadTime: Long = 0
        val iterator: MutableIterator<String?> = nameToAdUnitMap.keys.iterator()
        while (iterator.hasNext()) {
            val adUnitName: String? = iterator.next()
            val adUnit = nameToAdUnitMap[adUnitName]
            if (adUnit != null) {
                if (adUnit.adTimeSinceLoad > lastLoadTime) lastLoadTime = adUnit.adTimeSinceLoad
            }
        }
        return lastLoadTime
    }

    /**
     * Returns true only when a new unit was created and a load was started or queued. It returns
     * false if the name is already registered, the ad type check fails, the unit is not eligible,
     * or caching is off and the name is not the default. It also returns false when there is no
     * default ad unit id or the mediation source is -1.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        initializationLock.withLock {

            if (!nameToAdUnitMap.containsKey(adUnitName) && MediationUtil.getAdTypeForAdUnitName(
                    adUnitName
                ) == 2
            ) {
                if (!MultiMediationEligibility.getInstance().isAdUnitMediationEligible(adUnitName)) {
                    Logger.d(
                        "MultiMediation:",
                        "bannerModel: Mediation not eligible for adUnit: " + adUnitName + ", Not Initializing..",
                    )
                    return false
                }
                // With banner caching off, only the default banner unit name may be created.
                if (!decisionMaker.bannerController.isBannerCachingEnabled && adUnitName != MultiMediationEligibility.getInstance().getDefaultAdUnitName(
                        2
                    )
                ) {
                    return false
                }

                val adUnitId =
                    AbInfra.getInstance().getDefaultAdUnitIdForAdUnit(adUnitName);

                if (adUnitId.isEmpty()) {
                    Logger.d(
                        "MultiMediation:",
                        "bannerModel: invalid adUnitId for source adUnit: $adUnitName, not initializing",
                    )
                    return false;
                }
                val mediationSource =
                    MediationUtil.getMediationSourceForAdUnitName(adUnitName)

                if (mediationSource == -1) {
                    Logger.d(
                        "MultiMediation:",
                        "bannerModel: invalid mediation source adUnit: " + adUnitName + ", not initializing",
                    )
                    return false
                }
                Logger.d("MultiMediation:", "bannerModel: creating adUnit: $adUnitName")
                val adUnit = AdUnitBanner(adUnitName,2,2,adUnitId,"banner",mediationSource);

                // The unit must be registered before loading, because calculateCeilFloorAndLoad
                // looks it up by name through the decision maker.
                updateNameToAdUnitMap(adUnitName, adUnit);

                AdmonMediation.getInstance().featureController.unifiedTracking.multiMedAdUnitInit(adUnit);


                // If the source is already initialized, the unit loads inside the lock and the
                // method returns without waiting.
                if (decisionMaker.getInitStatusOfSource(mediationSource))  {
                    Logger.d("MultiMediation:", "bannerModel: loading adUnit");

                    calculateCeilFloorAndLoad(adUnitName, "initial_request")
                    return true;
                } else {
                    Logger.d(
                        "MultiMediation:",
                        "bannerModel: checking initStatus: initializing mediation: $mediationSource",
                    )
                    decisionMaker.initMediation(mediationSource);
                    waitingForMediationInit = mediationSource

                    // Only one wait is tracked at a time; starting a new one cancels any earlier
                    // job.
                    initWaitJob?.cancel()
                    // Waits for the SDK; onSdkInitialized cancels this job early once the source is ready.
                    initWaitJob = ExecutorUtil.launchDefault {
                        try {
                            // The timeout is in seconds: timeToInitialize 5 gives delay(5000),
                            // which is 5000 ms.
                            delay(timeToInitialize * 1000L)
                            Logger.d("MultiMediation:", "bannerModel: wait timeout reached")
                        } catch (e: CancellationException) {
                            Logger.d("MultiMediation:", "bannerModel: SDK initialized, loading adUnit")
                        } finally {
                            withContext(NonCancellable) {
                                // Checked under the same lock that checkAndLoadPendingAdUnits
                                // uses. If the source has not reported ready, the unit is queued
                                // for the later drain; otherwise it is loaded directly here. This
                                // way it is loaded exactly once whichever side runs first.
                                val queued = synchronized(pendingLoadAdUnits) {
                                    !mediationInitReceived.contains(mediationSource) && !decisionMaker.getInitStatusOfSource(mediationSource) && pendingLoadAdUnits.add(adUnit.name)
                                }
                                if (!queued) {
                                    calculateCeilFloorAndLoad(adUnitName, "initial_request")
                                }
                            }
                        }
                    }

                    // Waits for the timeout or the early cancel while still holding
                    // initializationLock, so other initAdUnit calls stay blocked until the wait
                    // job's finally block has run.
                    initWaitJob?.join()
                    return true
                }
            }
            return false
        }
    }

    /**
     * Cancels the wait only when this source is the one initAdUnit is waiting on; other sources
     * only drain their queued units.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        if (mediationSource == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }

        checkAndLoadPendingAdUnits(mediationSource)
    }

    private suspend fun checkAndLoadPendingAdUnits(mediationSource: Int) {
        // The add only happens on the first callback for a source. Repeat callbacks return here,
        // so queued units are not loaded twice.
        if (!synchronized(pendingLoadAdUnits) { !mediationInitReceived.contains(mediationSource) && mediationInitReceived.add(mediationSource) }) return

        if (pendingLoadAdUnits.isEmpty()) return

        // Iterates over a copy, because each matched name is removed from the live list inside the
        // loop.
        val pendingLoadCopy: MutableList<String> = synchronized(pendingLoadAdUnits) { ArrayList(pendingLoadAdUnits) }
        for (pendingAdUnitName in pendingLoadCopy) {
            val adUnit =
                decisionMaker.getAdUnitForAdUnitName(pendingAdUnitName)
            // Units that belong to other sources stay queued for their own callback.
            if (adUnit != null && adUnit.getMediationSource() == mediationSource) {

                synchronized(pendingLoadAdUnits) { pendingLoadAdUnits.remove(pendingAdUnitName) }
                calculateCeilFloorAndLoad(pendingAdUnitName, "initial_request")
            }
        }
    }

    fun setAutoRefreshStatus(status: Boolean) {
        this.isAutoRefreshEnabled = status
    }

    fun shouldAutoRefreshBanners(): Boolean {
        return isAutoRefreshEnabled
    }

    /**
     * Double-checked load: the volatile flag skips the mutex once loaded. On an exception the flag
     * stays false, so the next call tries again.
     */
    private suspend fun initializeTodayBannerImpressions() {
        try {
            if (isImpressionInitialized) return;
            currDayBannerImpsLock.withLock {
                if (!isImpressionInitialized) {
                    val currentDate = MediationUtil.getLocalMidnightTimestamp()
                    val historicalClient = AdmonMediation.getInstance().featureController.historicalClient;
                    todayBannerImpressions = historicalClient.getImpsCountLastNDays(2,currentDate,currentDate).toInt();
                    lastInitializedDate = currentDate
                    isImpressionInitialized = true
                }
            }
            Logger.d("MultiMediation:", "bannerModel: Initialized today's banner impressions: $todayBannerImpressions")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "bannerModel: Error initializing banner impressions", e)
        }
    }

    suspend fun getTodayBannerImpressions(): Int {
        initializeTodayBannerImpressions()
        return todayBannerImpressions
    }

    /**
     * Runs on a coroutine so callers do not suspend. It takes the same mutex as initialization, so
     * the increment and the historical load never run at the same time.
     */
    fun onBannerRevenuePaid() {
        ExecutorUtil.launchDefault {
            currDayBannerImpsLock.withLock {
                todayBannerImpressions++
                Logger.d("MultiMediation:", "bannerModel: Banner impression count updated: $todayBannerImpressions")
            }
        }
    }

    /**
     * Copies and clears the list before launching. Requests that pause again during the replay are
     * added to the emptied list, not lost in the copy.
     */
    fun onResume(){
            if (loadRequestPaused.isNotEmpty()){
                val loadRequests = ArrayList(loadRequestPaused);
                loadRequestPaused.clear();
                ExecutorUtil.launchDefault {
                    for (loadRequest in loadRequests) {
                        calculateCeilFloorAndLoad(loadRequest.first,loadRequest.second);
                    }
                }
            }
    }

    /**
     * While paused, the request is stored and nothing is sent. If the decision maker has no unit
     * for the name, it returns silently. The unit is cast to AdUnitBanner, so a unit of another
     * type throws ClassCastException.
     */
    suspend fun calculateCeilFloorAndLoad(adUnitName: String, loadReason: String){
        if (decisionMaker.getIsAppPaused()){
            Logger.d("MultiMediation:", "bannerModel: app is currently paused, pausing request for ${adUnitName}");
            loadRequestPaused.add(Pair(adUnitName,loadReason));
            return;
        }

        Logger.d("MultiMediation:", "bannerModel: calculating ceil/floor")

        val adUnit = (decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return) as AdUnitBanner

        val bannerController:BannerController = decisionMaker.bannerController;
        // With caching off, the unit keeps whatever ceil and floor it already has.
        if (bannerController.isBannerCachingEnabled)
            setCeilFloorForAdUnit(adUnit,bannerController);
        Logger.d("MultiMediation:", "bannerModel: finalValuesAssigned to adUnit ceilType:" + adUnit.ceilType + ", ceilMultiplier:"+ adUnit.cpmCeilMultiplier +" ceilValue:"+ adUnit.cpmCeil);
        Logger.d("MultiMediation:", "bannerModel: finalValuesAssigned to adUnit floorType:" + adUnit.floorType + ", floorMultiplier:"+ adUnit.cpmFloorMultiplier +" floorValue:"+ adUnit.cpmFloor);

        decisionMaker.sendRequestForAdUnit(adUnit.name,loadReason);
     }


    /**
     * Errors are logged and swallowed, so the caller still sends the request with the unit's
     * current ceil and floor.
     */
    private suspend fun setCeilFloorForAdUnit(adUnit: AdUnitBanner,controller: BannerController) {
        try {
            val bannerCaching: BannerCaching = decisionMaker.bannerController.bannerCaching;
            if (bannerCaching.isPcbEligible()){
                pcbCalculation.calculateAndSetCeilFloor(adUnit,bannerCaching)
            }
            else{
                Logger.d("MultiMediation:", "bannerModel: user not eligible for PCB, not setting ceil/floor")
                // When the user is not eligible, the unit is set to no floor (passing 0.0) and no
                // ceil, instead of keeping values from an earlier calculation.
                adUnit.setNoFloor(0.0);
                adUnit.setNoCeil();
            }

        } catch (e: Exception) {
            Logger.e("MultiMediation:", "bannerModel: error in setCeilFloorForAdUnit",e);
        }
    }

}
