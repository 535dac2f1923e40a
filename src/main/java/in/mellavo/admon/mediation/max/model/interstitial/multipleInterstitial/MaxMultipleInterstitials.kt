/*
 * Manages a pool of interstitial ad units, plus an optional RV_BACKFILL unit, on the MAX platform
 * object that MaxController provides. That platform object holds the name and ad-unit-id maps,
 * which every method here reads and writes back. initialize creates and loads interstitial_0, and
 * each non-backfill unit initialised with an ad object schedules
 * scheduleInterstitialAdUnitInitializer, which adds further units one at a time with memory checks
 * and backoff until the session allowance runs out. Loads go through checkAndLoad, which applies
 * dynamic CPM ceiling and floor values before the platform request, while the onAd* callbacks
 * update unit state, report tracking events and schedule retries or reloads. A 30-second routine
 * reloads units that have stayed loaded past a cooldown, and isInitialized must be true before
 * load, isAvailable or show do anything.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial.multipleInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale

class MaxMultipleInterstitials(maxController: MaxController) : AdModelInterface {
    /**
     * Set once in the init block; every map, ad object and feature flag used here is reached
     * through it.
     */
    private val _maxController: MaxController
    /**
     * Becomes true inside initialize just before the first unit is initialised; load,
     * checkAndLoad, isAvailable and show all return false until then.
     */
    private var isInitialized = false
    /**
     * Set to true once scheduleInterstitialAdUnitInitializer finds no allowance left or no unit
     * without an ad object.
     */
    private var isInitializationCompleted = false
    /**
     * Counts consecutive attempts of the extra-unit initializer; it sets that initializer's
     * backoff delay, is reported in structureData and is reset to 0 after each unit is added.
     */
    private var initRetryCount = 0
    /**
     * How many units beyond interstitial_0 the initializer may still add; it starts at 1 and, with
     * multiple interstitials enabled, initialize sets it to maxInterstitialAdUnits minus one, so a
     * configured 3 allows 2 more. Each added unit decrements it.
     */
    private var totalAdUnitsAllowedInSession = 1
    /**
     * Always evaluates to "interstitial_0", the fallback key whenever load or checkAndLoad gets no
     * valid placement name or ad unit id.
     */
    val firstInterstitialName: String
        get() = "INTERSTITIAL".lowercase(Locale.ROOT) + "_0"

    /**
     * Read from the platform on every access; nothing is cached in this class.
     */
    val lastInitializedPlacementName: AdUnitIt?
        get() = _maxController.getMaxPlatform().interstitialAdUnitWithLastInitializedAdObj

    /**
     * Read from the platform; it is the second field of adFormatTracker and of the adUnitData
     * tracking strings.
     */
    val numberOfAdUnitsInitialised: Int
        get() = _maxController.getMaxPlatform().interstitialNumberOfAdUnitsInitialised

    val initializedPlacementNames: List<String>
        get() = _maxController.getMaxPlatform().interstitialInitializedPlacementNames
    /**
     * Counts loaded units, skipping null entries and RV_BACKFILL, so it reflects only the
     * interstitial pool; it is the first field of adFormatTracker.
     */
    val numberOfAdUnitsLoaded: Int
        get() {
            var count = 0
            for (adUnit in nameToAdUnitMap!!.values) {
                if (adUnit != null && adUnit.getLoaded() && adUnit.getName().compareTo(
                        "RV_BACKFILL"
                    ) != 0
                ) {
                    count += 1
                }
            }
            return count
        }
    /**
     * Highest CPM, taken as revenue times 1000, among loaded non-backfill units; revenues 0.0025
     * and 0.001 give about 2.5, and 0.0 is returned when nothing is loaded.
     */
    val maxLoadedCpmCount: Double
        get() {
            var max = 0.0
            for (adUnit in nameToAdUnitMap!!.values) {
                if (adUnit != null && adUnit.getLoaded() && adUnit.getName().compareTo(
                        "RV_BACKFILL"
                    ) != 0
                ) {
                    max = Math.max(max, adUnit.getRevenue() * 1000)
                }
            }
            return max
        }
    /**
     * Builds one entry per loaded non-backfill unit from IT, the last character of its name, a
     * dash and its CPM, joined by @; interstitial_0 and interstitial_1 at CPMs 2.5 and 1.5 give
     * "IT0-2.5@IT1-1.5". Entry order follows HashMap iteration, and the result is empty when
     * nothing is loaded.
     */
    val CPMDataForAllAdUnits: String
        get() {
            val CPMData = StringBuilder()
            var first = true
            for (adUnit in nameToAdUnitMap!!.values) {
                if (adUnit != null && adUnit.getLoaded() && adUnit.getName().compareTo(
                        "RV_BACKFILL"
                    ) != 0
                ) {
                    if (first) {
                        first = false
                        CPMData.append("IT").append(adUnit.getName().last()).append("-")
                            .append(adUnit.getRevenue() * 1000)
                    } else {
                        CPMData.append("@").append("IT").append(adUnit.getName().last()).append("-")
                            .append(adUnit.getRevenue() * 1000)
                    }
                }
            }
            return CPMData.toString()
        }

    /**
     * Takes the first name from the controller's interstitial placement list, looks that unit up
     * through the controller and formats its CPM to six decimals, so revenue 0.0025 gives
     * name-2.500000. Returns an empty string when the unit is missing or has zero revenue; the
     * value ends the status of request, load and load_fail events.
     */
    private val highestAdjustedCpmKeyValue: String
        get() {
            val key = _maxController.getInterstitialPlacementNames().get(0)
            val adUnit = _maxController.getAdUnitForName(key)
            var revenue = 0.0
            if (adUnit != null) {
                revenue = adUnit.getRevenue() * 1000
            }
            if (revenue == 0.0) {
                return ""
            }
            return key + "-" + MediationUtil.formatStringDouble(revenue, "%.6f")
        }

    /**
     * Unit the platform reports as still lacking an ad object;
     * scheduleInterstitialAdUnitInitializer adds it next, and null means none remain.
     */
    private val adUnitWithNullAdObj: AdUnitIt?
        get() = _maxController.getMaxPlatform().interstitialAdUnitWithNullAdObj

    private var isPlacementPlaying = false
    fun isPlacementPlaying() = isPlacementPlaying

    /**
     * Live name-to-unit map held by the platform; methods here change a unit and then pass it to
     * updateNameToAdUnitMap so the platform map holds the new state.
     */
    val nameToAdUnitMap: HashMap<String, AdUnitIt>
        get() = _maxController.getMaxPlatform().interstitialNameToAdUnitMap

    /**
     * Lookup by network ad unit id, used by every platform callback here; callers cast the result
     * to AdUnitIt.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.getMaxPlatform().getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    fun getAdUnitForName(name: String): AdUnitIt? {
        return _maxController.getMaxPlatform().getInterstitialAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String {
        return _maxController.getMaxPlatform().getInterstitialNameForAdUnitId(adUnitId)
    }

    /**
     * initialize and initialiseAdUnit call this right after updateNameToAdUnitMap for each unit
     * they create, so both maps gain the unit together.
     */
    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        _maxController.getMaxPlatform().updateInterstitialAdUnitIdToNameMap(adUnitId, name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
        _maxController.getMaxPlatform().updateInterstitialNameToAdUnitMap(name, adUnit)
    }

    init {
        _maxController = maxController
    }

    /**
     * Builds the starting list of interstitial_0, plus RV_BACKFILL unless reducedRewardedVideo is
     * on or limitedAdTypesInit is in phase 1 at strength 3 or more or in phase 2 or later. The
     * same test later makes isAvailable and show reject RV_BACKFILL.
     */
    override fun initialize() {
        Logger.d(TAG, "MaxMultipleInterstitials: initialize")
        // interstitial_0 already counts toward the configured maximum, so the allowance is one
        // less: a configured 4 lets the initializer add 3 more units.
        if (_maxController.getMaxFeatureControllerInstance()
                .itCachingV3.isMultipleInterstitialsEnabled
        ) {
            totalAdUnitsAllowedInSession =
                _maxController.getMaxFeatureControllerInstance()
                    .itCachingV3.maxInterstitialAdUnits - 1
        }
        val placementNames: MutableList<String> = ArrayList()
        placementNames.add(firstInterstitialName)
        if (!AdmonMediation.Companion.getInstance()
                .getFeatureController().reducedRewardedVideo.isFeatureEnabled
        ) {
            // Stays true unless limitedAdTypesInit is enabled and is either in phase 1 with
            // strength 3 or more, or in phase 2 or later; phase 1 with strength 2 keeps
            // RV_BACKFILL.
            var enablePreviousBackFill = true
            if (AdmonMediation.Companion.getInstance()
                    .getFeatureController().limitedAdTypesInit.isFeatureEnabled
            ) {
                val phase =
                    AdmonMediation.Companion.getInstance()
                        .getFeatureController().limitedAdTypesInit.currentPhase
                if (phase == 1 && AdmonMediation.Companion.getInstance()
                        .getFeatureController().limitedAdTypesInit.phase1Strength >= 3 || phase >= 2
                ) {
                    enablePreviousBackFill = false
                }
            }
            if (enablePreviousBackFill) {
                placementNames.add("RV_BACKFILL")
            }
        }
        val count = placementNames.size
        for (i in 0 until count) {
            val interstitialName = placementNames[i]
            var adUnit = getAdUnitForName(interstitialName)
            // A unit usually exists already from updateAdUnit; if not, one is built with a null ad
            // unit id. If that returns null, all of initialize stops with a fail event, so later
            // placements, the success event, the health check and the timeout reload routine are
            // all skipped.
            if (adUnit == null) {
                Logger.w(TAG, "MaxMultipleInterstitials: adUnit not created till initialize")
                adUnit = createInterstitialAdUnit(interstitialName, null)
                if (adUnit == null) {
                    Logger.w(
                        TAG,
                        "MaxMultipleInterstitials: Interstitial initialization skipped"
                    )
                    AdmonMediation.Companion.getInstance().getMediation().trackAd(
                        "interstitial", "interstitial_init",
                        "", "fail", "", ""
                    )
                    return
                }
                // A newly built unit is registered under its name and its ad unit id before it is
                // initialised.
                updateNameToAdUnitMap(adUnit.getName(), adUnit)
                updateAdUnitIdToNameMap(adUnit.getAdUnitId(), adUnit.getName())
            }
            // Must be set before initialiseAdUnit, because the checkAndLoad call inside it returns
            // false without requesting an ad while this flag is false.
            isInitialized = true
            initialiseAdUnit(adUnit.getName(), adUnit.getAdUnitId(), true)
            // RV_BACKFILL is created and loaded like the others but gets no per-unit ad_unit_init
            // event.
            if (adUnit.getName().compareTo("RV_BACKFILL") == 0) {
                continue
            }
            // The fields are @-joined: configured maximum and units initialised, then retry count,
            // a zero delay and available memory, then ad unit id and name. With 3 allowed, 1
            // initialised, no retries and 512 memory, this gives 3@1 and 0@0@512.
            val adUnitData: String =
                _maxController.getMaxFeatureControllerInstance().itCachingV3
                    .maxInterstitialAdUnits
                    .toString() + "@" + numberOfAdUnitsInitialised
            val structureData: String = initRetryCount.toString() + "@" + 0 + "@" + DeviceUtil.getAvailableMemory()
            val status: String = adUnit.getAdUnitId() + "@" + adUnit.getName()
            AdmonMediation.Companion.getInstance().getMediation().trackAd(
                "multiple_interstitials", "ad_unit_init",
                adUnitData, "success", structureData, status
            )
        }
        // Reached only when every placement has a unit; it reports success, runs the health check
        // and starts the 30-second timeout reload routine.
        AdmonMediation.Companion.getInstance().getMediation().trackAd(
            "interstitial", "interstitial_init",
            "", "success", "", ""
        )
        MediationHealth.checkInitialization("INTERSTITIAL")
        scheduleTimeoutReload()
    }

    /**
     * Makes sure a unit exists for the name, creating and registering one with the given id when
     * missing. Only when createAdObj is true does it create the platform ad object, request a load
     * and, for non-backfill units, schedule the extra-unit initializer. With createAdObj false, as
     * from updateAdUnit, it only registers the unit.
     */
    private fun initialiseAdUnit(
        interstitialName: String,
        interstitialAdUnitId: String,
        createAdObj: Boolean
    ) {
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: initialiseAdUnit: interstitialName - " + interstitialName + " interstitialAdUnitId - " + interstitialAdUnitId + " adObj - " + createAdObj
        )
        // An existing unit keeps its stored id, yet checkAndLoad below looks the unit up by the id
        // passed in here.
        var adUnit = getAdUnitForName(interstitialName)
        if (adUnit == null) {
            adUnit = createInterstitialAdUnit(interstitialName, interstitialAdUnitId)
            if (adUnit == null) {
                Logger.w(
                    TAG,
                    "MaxMultipleInterstitials: Interstitial could not assign ad unit Id"
                )
                return
            }
            updateNameToAdUnitMap(interstitialName, adUnit)
            updateAdUnitIdToNameMap(interstitialAdUnitId, interstitialName)
        }
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: init logic: initialiseAdUnit: adUnit - " + adUnit.getJSONObject()
                .toString() + " createAdObj - " + createAdObj
        )
        if (createAdObj) {
            createInterstitialAdObj(adUnit)
            checkAndLoad(interstitialAdUnitId)
            if (interstitialName.compareTo("RV_BACKFILL") != 0) {
                Logger.d(
                    TAG,
                    "MaxMultipleInterstitials: init logic: scheduleInterstitialAdUnitInitializer"
                )
                // timeToInitialize is multiplied by 1000, so 5 delays the initializer by 5000 ms.
                // Each non-backfill unit initialised this way schedules one more initializer run,
                // which is how the chain keeps adding units one by one.
                val initializeDelayMillis = (_maxController.getMaxFeatureControllerInstance()
                    .itCachingV3.timeToInitialize * 1000).toLong()
                ExecutorUtil.scheduleTask({
                    scheduleInterstitialAdUnitInitializer()
                }, initializeDelayMillis) { e ->
                    Logger.e(
                        TAG,
                        "Could not schedule scheduling initialization",
                        e
                    )
                }
            }
        }
    }

    /**
     * Adds at most one unit per run. It stops and marks initialisation complete when the allowance
     * is spent or no unit lacks an ad object; otherwise it schedules an attempt after a backoff
     * delay. A successful attempt initialises the unit, whose initialiseAdUnit call schedules the
     * next run, while a low-memory attempt calls this method again directly.
     */
    private fun scheduleInterstitialAdUnitInitializer() {
        // With multiple interstitials disabled no extra unit is ever added, and
        // isInitializationCompleted is left false.
        if (!_maxController.getMaxFeatureControllerInstance()
                .itCachingV3.isMultipleInterstitialsEnabled
        ) {
            return
        }
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: scheduleInterstitialAdUnitInitializer"
        )
        // Back off exponentially from 10s up to 40s between retries
        val delayMillis =
            if (initRetryCount == 0) 0L else (Math.min(
                40.0,
                10 * Math.pow(2.0, (initRetryCount - 1).toDouble())
            ) * 1000).toLong()
        // Chosen now, before the delay; the scheduled task initialises this same unit.
        val adUnit = adUnitWithNullAdObj
        // A var because the task rebuilds it after a success, so the success event carries the new
        // initialised count.
        var adUnitsData: String =
            _maxController.getMaxFeatureControllerInstance().itCachingV3
                .maxInterstitialAdUnits
                .toString() + "@" + numberOfAdUnitsInitialised
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: init logic: maxInterstitialAdUnits: " + totalAdUnitsAllowedInSession + " delayMillis: " + delayMillis
        )
        if (totalAdUnitsAllowedInSession <= 0 || adUnit == null) {
            Logger.d(
                TAG,
                "MaxMultipleInterstitials: init logic: init completed for all adUnits"
            )
            isInitializationCompleted = true
            AdmonMediation.Companion.getInstance().getMediation().trackAd(
                "multiple_interstitials", "ad_unit_init",
                adUnitsData, "completed", "", ""
            )
            return
        }
        // Raised before scheduling, so a retry after a low-memory failure uses a longer delay: the
        // first attempt waits 0 ms, then 10000, 20000 and 40000 ms, staying at 40000 after that.
        initRetryCount += 1
        ExecutorUtil.scheduleTask(task@{
            // Checked again inside the task because the allowance may have reached zero between
            // scheduling and running.
            if (totalAdUnitsAllowedInSession <= 0) {
                return@task
            }
            val availableMemory = DeviceUtil.getAvailableMemory()
            val memoryThreshold =
                _maxController.getMaxFeatureControllerInstance().itCachingV3
                    .minMemoryAvailable
            val structureData: String = initRetryCount.toString() + "@" + delayMillis + "@" + availableMemory
            val status: String = adUnit.getAdUnitId() + "@" + adUnit.getName()
            Logger.d(
                TAG,
                "MaxMultipleInterstitials: init logic: availableMemory: " + availableMemory + " memoryThreshold: " + memoryThreshold
            )
            // A threshold of -1 turns the check off. Otherwise available memory at or below the
            // threshold, such as 200 against 256, is reported as failed and retried through a
            // fresh call.
            if (memoryThreshold != -1 && availableMemory <= memoryThreshold) {
                AdmonMediation.Companion.getInstance().getMediation().trackAd(
                    "multiple_interstitials", "ad_unit_init",
                    adUnitsData, "failed", structureData, status
                )
                scheduleInterstitialAdUnitInitializer()
                return@task
            } else {
                Logger.d(TAG, "MaxMultipleInterstitials: init logic")
                // Initialising with createAdObj true creates the ad object, starts the load and
                // schedules the next initializer run.
                initialiseAdUnit(
                    adUnit.getName(),
                    adUnit.getAdUnitId(), true
                )
                adUnitsData =
                    _maxController.getMaxFeatureControllerInstance().itCachingV3
                        .maxInterstitialAdUnits
                        .toString() + "@" + numberOfAdUnitsInitialised
                AdmonMediation.Companion.getInstance().getMediation().trackAd(
                    "multiple_interstitials",
                    "ad_unit_init",
                    adUnitsData,
                    "success",
                    structureData,
                    status
                )
                // Only a successful add uses up allowance and resets the backoff, so low-memory
                // failures keep retrying at the 40000 ms cap.
                totalAdUnitsAllowedInSession--
                initRetryCount = 0
            }
        }, delayMillis) { e ->
            Logger.e(
                TAG,
                "Could not schedule interstitial initialization",
                e
            )
        }
    }

    /**
     * Receives computed ad unit ids for a placement, reports them to the health check first, and
     * ignores an invalid name or list. For INTERSTITIAL, the id at index i goes to name
     * interstitial_i: existing units take the new id and are loaded, and missing ones are only
     * registered without an ad object. For RV_BACKFILL only the first id is used, and any other
     * placement name is ignored.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        Logger.d(TAG, "MaxMultipleInterstitials: updateAdUnit " + adUnitIds)
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)
        if (!MediationUtil.isValidString(placementName) || !MediationUtil.isValidList(
                adUnitIds
            )
        ) {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: parameter name not valid for multiple interstitial in updateAdUnit"
            )
            return
        }
        if ("INTERSTITIAL" == placementName) {
            var adUnit: AdUnitIt?
            val interstitialCount = adUnitIds.size
            for (index in 0 until interstitialCount) {
                // Lowercasing "INTERSTITIAL" and appending the index gives interstitial_0,
                // interstitial_1 and so on, matching firstInterstitialName.
                val interstitialName = placementName.lowercase(Locale.ROOT) + "_" + index
                val interstitialAdUnitId = adUnitIds[index]
                adUnit = getAdUnitForName(interstitialName)
                if (adUnit != null) {
                    adUnit.setAdUnitId(interstitialAdUnitId)
                    updateNameToAdUnitMap(interstitialName, adUnit)
                    checkAndLoad(adUnit.getAdUnitId())
                    continue
                }
                initialiseAdUnit(interstitialName, interstitialAdUnitId, false)
            }
        } else if ("RV_BACKFILL" == placementName) {
            initialiseAdUnit(placementName, adUnitIds[0], false)
        }
    }

    /**
     * Returns null for an invalid name, for a name that neither contains "interstitial" nor equals
     * RV_BACKFILL, or for an invalid ad unit id. Interstitial names get game placement 1 and app
     * type interstitial, and RV_BACKFILL gets 3 and w2e; resetInterpretedAdType restores these
     * same defaults.
     */
    private fun createInterstitialAdUnit(
        interstitialName: String?,
        interstitialAdUnitId: String?
    ): AdUnitIt? {
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: createInterstitialAdUnit: name - " + interstitialName + " adUnitId - " + interstitialAdUnitId
        )
        // && binds tighter than ||, so this reads as an invalid name, or a name that is neither an
        // interstitial nor RV_BACKFILL.
        if (!MediationUtil.isValidString(interstitialName)
            || !interstitialName!!.contains("INTERSTITIAL".lowercase(Locale.ROOT))
            && interstitialName.compareTo("RV_BACKFILL") != 0
        ) {
            return null
        }
        val gamePlacement = if (interstitialName.contains(
                "INTERSTITIAL".lowercase(
                    Locale.ROOT
                )
            )
        ) 1 else 3
        val networkAppType =
            if (interstitialName.contains("INTERSTITIAL".lowercase(Locale.ROOT))) "interstitial" else "w2e"
        return if (!MediationUtil.isValidString(interstitialAdUnitId)) {
            null
        } else AdUnitIt(
            interstitialName,
            1,
            gamePlacement,
            interstitialAdUnitId!!,
            networkAppType,
            1
        )
    }

    /**
     * initialiseAdUnit calls this before the first load, and reload calls it again after
     * destroying the old object.
     */
    private fun createInterstitialAdObj(adUnit: AdUnitIt) {
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: createInterstitialAdObj: adUnitId - " + adUnit.getAdUnitId()
        )
        _maxController.getMaxPlatform().interstitialCreateAdObj(adUnit)
    }

    /**
     * An invalid placement name falls back to interstitial_0, and the request itself goes through
     * checkAndLoad with the unit's ad unit id. Returns false when uninitialised or when no unit
     * has that name.
     */
    override fun load(placementName: String): Boolean {
        Logger.d(TAG, "MaxMultipleInterstitials: load")
        if (!isInitialized) {
            return false
        }
        val adUnit: AdUnitIt? =
            getAdUnitForName(if (MediationUtil.isValidString(placementName)) placementName else firstInterstitialName)
        return if (adUnit == null) {
            false
        } else checkAndLoad(adUnit.getAdUnitId())
    }

    /**
     * Interstitial Load Code
     */
    private fun checkAndLoad(adUnitId: String?): Boolean {
        // Returns true without a new request when the unit is already loaded and ready. Otherwise
        // it records the request, works out dynamic CPM ceiling and floor for non-backfill units,
        // reports tracking and asks the platform to load. The platform's answer is returned, and a
        // refused request clears loadInProgress again.
        Logger.d(TAG, "MaxMultipleInterstitials: checkAndLoad: adUnitId - " + adUnitId)
        if (!isInitialized) {
            return false
        }
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: Calling to load interstitial $adUnitId"
        )
        // An invalid id falls back to interstitial_0; any other id is resolved through the
        // platform's id lookup and cast to AdUnitIt.
        val adUnit: AdUnitIt? = if (!MediationUtil.isValidString(adUnitId)) getAdUnitForName(
            firstInterstitialName
        ) else getAdUnitForAdUnitId(adUnitId!!) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: adUnit not present for multiple interstitial in load $adUnitId"
            )
            return false
        }
        if (adUnit.getLoaded() && isAvailable(adUnit.getName())) {
            Logger.d(
                TAG,
                "MaxMultipleInterstitials: Interstitial load already in progress"
            )
            return true
        }
        // Request count, time stamp and the in-progress flag are written back before the platform
        // call. onAdLoaded and onAdLoadFailed clear the flag, and reload skips a unit while it is
        // set.
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        adUnit.setLoadInProgress(true)
        updateNameToAdUnitMap(adUnit.getName(), adUnit)
        var isCpmCeilValueSet: Boolean
        var isCpmFloorValueSet = false
        // Without bucket data, bucket is -1, the ceiling and floor strings are empty and reloadCap
        // is 0.
        val adLoadedBucketData = _maxController.getMaxFeatureControllerInstance()
            .itCachingV3.getAdLoadedBucketData()
        val bucket = if (adLoadedBucketData == null) -1 else adLoadedBucketData.bucket
        val cpmCeilValueToSet: String = adLoadedBucketData?.cpmCeil ?: ""
        var cpmFloorValueToSet: String = adLoadedBucketData?.cpmFloor ?: ""
        val reloadCapValueToSet = if (adLoadedBucketData == null) 0 else adLoadedBucketData.reloadCap
        var trackingData: String = adLoadedBucketData?.trackingData ?: ""
        // Four @-joined fields: loaded non-backfill units, initialised units, whether RV_BACKFILL
        // is available now, and the configured maximum; for example 1@2@false@3.
        val adFormatTracker: String = numberOfAdUnitsLoaded.toString() + "@" + numberOfAdUnitsInitialised + "@" + isAvailable(
            "RV_BACKFILL"
        ) + "@" + _maxController.getMaxFeatureControllerInstance().itCachingV3
            .maxInterstitialAdUnits
        // RV_BACKFILL never gets dynamic bids, so its ceiling and floor flags stay false.
        if (adUnit.getName()
                .compareTo("RV_BACKFILL") != 0
        ) {
            if (!_maxController.getMaxFeatureControllerInstance().itCachingV3
                    .isDynamicBidsEnabled || adLoadedBucketData == null
            ) {
                isCpmCeilValueSet = false
            } else {
                Logger.d(
                    TAG,
                    "MaxMultipleInterstitials: Dynamic Bids: reloadCap - $reloadCapValueToSet cpmCeilValueToSet - $cpmCeilValueToSet cpmFloorValueToSet - $cpmFloorValueToSet retryCount - " + adUnit.getRetryCount()
                )
                // The ceiling counts as set whenever the bucket supplies a valid string, whatever
                // floorSwitch says.
                isCpmCeilValueSet = MediationUtil.isValidString(cpmCeilValueToSet)
                // A floor applies only with floorSwitch on, a valid floor string, and a reloadCap
                // of -1 or a retry count not above reloadCap. It is scaled by the local-time
                // factor: floor 2.0 with factor 1.5 becomes 3.0, and the factor is appended to
                // trackingData as @1.5.
                if (_maxController.getMaxFeatureControllerInstance().itCachingV3.floorSwitch && (reloadCapValueToSet == -1 || adUnit.getRetryCount() <= reloadCapValueToSet) && MediationUtil.isValidString(
                        cpmFloorValueToSet
                    )
                ) {
                    val adjustFactor = localTimeModifierValue
                    Logger.d(
                        TAG,
                        "MaxMultipleInterstitials: Dynamic Bids: Adjusting floor with local time multiplier - $adjustFactor"
                    )
                    cpmFloorValueToSet =
                        (cpmFloorValueToSet.toDouble() * adjustFactor).toString()
                    trackingData = "$trackingData@$adjustFactor"
                    isCpmFloorValueSet = true
                }
                // An empty string is passed for a value not set, so the bucket's ceiling or floor
                // is not sent unless its flag is true.
                setDynamicBidForAdView(
                    adUnit,
                    if (isCpmCeilValueSet) cpmCeilValueToSet else "",
                    if (isCpmFloorValueSet) cpmFloorValueToSet else "",
                    bucket,
                    trackingData
                )
            }
            // pcf_set is reported from the values the unit holds after setDynamicBidForAdView,
            // along with its request count.
            if (isCpmCeilValueSet || isCpmFloorValueSet) {
                val requestData: String =
                    adUnit.getCpmCeil() + "@" + adUnit.getCpmFloor() + "@" + adUnit.getRequestCount()
                val status: String = adUnit.getAdUnitId() + "@" + adUnit.getName()
                AdmonMediation.Companion.getInstance().getMediation().trackAd(
                    "multiple_interstitials", "pcf_set",
                    adFormatTracker, requestData, "", status
                )
            }
        } else {
            isCpmCeilValueSet = false
        }
        // The request event carries the bucket's ceiling, the floor after any time scaling, both
        // set flags and the tracking data, with highestAdjustedCpmKeyValue ending the status.
        val retryData: String = adUnit.getRetryCount().toString() + "@" + adUnit.getRequestCount()
        val configData: String =
            bucket.toString() + "@" + cpmCeilValueToSet + "@" + isCpmCeilValueSet + "@" + cpmFloorValueToSet + "@" + isCpmFloorValueSet + "@" + trackingData
        val status: String = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.Companion.getInstance().getMediation().trackAd(
            "multiple_interstitials", "request",
            adFormatTracker, retryData, configData, status
        )
        // Both run on every request, before the platform load call.
        AdmonMediation.Companion.getInstance().getFeatureController()
            .uidIntegration.setUidTokenToNetworks()
        ExternalCustomAdapterController.Companion.getInstance()
            .processLoadAdEvent(adUnit.getAdUnitId(), 1)
        Logger.d(TAG, "MaxMultipleInterstitials: Request interstitial placement")
        // The Amazon interstitial eligibility flag is passed with the unit on every load request.
        val requestFlag = _maxController.getMaxPlatform()
            .interstitialLoad(adUnit, _maxController.getMaxAmazon().isInterstitialEligible)
        // Without this, reload, which returns early while loadInProgress is set, would skip the
        // unit until a load callback clears the flag.
        if (!requestFlag) {
            adUnit.setLoadInProgress(false)
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
        // The request is labelled retry when the retry count is above 1, otherwise fresh.
        val revenueFloorTracker: String =
            (if (adUnit.getRetryCount() > 1) "retry" else "fresh") + "@" + adUnit.getCpmCeil() + "@" + adUnit.getCpmFloor()
        val revenueCeilTracker: String = adUnit.getAdUnitId() + "@" + "@" + "@" + adUnit.getRequestCount()
        AdmonMediation.Companion.getInstance().getMediation()
            .trackAdWithAdUnit(
                adUnit,
                "request",
                adUnit.getAdTimeSinceView().toString(),
                revenueFloorTracker,
                revenueCeilTracker
            )
        return requestFlag
    }

    /**
     * Sends the floor to the platform only when floorSwitch is on and null otherwise. The unit
     * stores ceiling, floor, bucket and tracking data only when the platform reports success, so
     * later load and load_fail events report the values last applied.
     */
    private fun setDynamicBidForAdView(
        adUnit: AdUnitIt, cpmCeilValueToSet: String,
        cpmFloorValueToSet: String, bucket: Int, trackingData: String
    ) {
        val success =
            if (_maxController.getMaxFeatureControllerInstance().itCachingV3
                    .floorSwitch
            ) _maxController.getMaxPlatform().interstitialSetDynamicBids(
                adUnit,
                cpmCeilValueToSet,
                cpmFloorValueToSet,
                true
            ) else _maxController.getMaxPlatform().interstitialSetDynamicBids(
                adUnit, cpmCeilValueToSet, null, true
            )
        if (success) {
            adUnit.setCpmCeil(cpmCeilValueToSet)
            adUnit.setCpmFloor(cpmFloorValueToSet)
            adUnit.setRequestBucket(bucket)
            adUnit.setDynamicBidTrackingData(trackingData)
            updateNameToAdUnitMap(adUnit.getName(), adUnit)
        }
    }

    /**
     * Walks the configured list of hour ranges paired with factors and returns the first factor
     * whose range holds the current hour, start inclusive and end exclusive. A range of 18 to 24
     * mapped to 1.2 gives 1.2 at hour 20, and a range that wraps past midnight, such as 22 to 2,
     * never matches. Falls back to 1.0 when no range matches or any exception is thrown.
     */
    private val localTimeModifierValue: Double
        get() {
            try {
                val currentHour = MediationUtil.getCurrentHour()
                for (adjustFactor in _maxController.getMaxFeatureControllerInstance()
                    .itCachingV3.localTimeFloorModifier) {
                    if (currentHour >= adjustFactor.first.first && currentHour < adjustFactor.first.second) {
                        Logger.d(
                            TAG,
                            "MaxMultipleInterstitials: getLocalTimeModifier range - " + adjustFactor.first.first + "-" + adjustFactor.first.second + " value - " + adjustFactor.second
                        )
                        return adjustFactor.second
                    }
                }
            } catch (e: Exception) {
                Logger.e(
                    TAG,
                    "MaxMultipleInterstitials: could not calculate local time floor modifier",
                    e
                )
            }
            return 1.0
        }

    /**
     * Interstitial Is Available Code
     */
    override fun isAvailable(placementName: String): Boolean {
        // Returns false before initialisation, for RV_BACKFILL whenever initialize would have left
        // it out, for unknown names and for units not marked loaded; otherwise the platform's
        // readiness check decides.
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: isAvailable: placementName - $placementName"
        )
        if (!isInitialized) {
            return false
        }
        if (placementName.compareTo("RV_BACKFILL") == 0
            && (AdmonMediation.Companion.getInstance().getFeatureController()
                .reducedRewardedVideo.isFeatureEnabled
                    || AdmonMediation.Companion.getInstance().getFeatureController()
                .limitedAdTypesInit.isFeatureEnabled && (AdmonMediation.Companion.getInstance()
                .getFeatureController().limitedAdTypesInit.currentPhase == 1 && AdmonMediation.Companion.getInstance()
                .getFeatureController().limitedAdTypesInit.phase1Strength >= 3 || AdmonMediation.Companion.getInstance()
                .getFeatureController().limitedAdTypesInit.currentPhase >= 2))
        ) {
            return false
        }
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: adUnit not present for interstitial in isAvailable"
            )
            return false
        }
        return if (!adUnit.getLoaded()) false else _maxController.getMaxPlatform()
            .interstitialIsReady(adUnit)
    }

    /**
     * Interstitial Show Code
     */
    override fun show(placementName: String): Boolean {
        // Applies the same gates as isAvailable, reports a view_request event and asks the
        // platform to show. The platform's answer is returned, and any failed gate returns false.
        Logger.d(TAG, "MaxMultipleInterstitials: show: placementName - $placementName")
        if (!isInitialized) {
            return false
        }
        if (placementName.compareTo("RV_BACKFILL") == 0
            && (AdmonMediation.Companion.getInstance().getFeatureController()
                .reducedRewardedVideo.isFeatureEnabled
                    || AdmonMediation.Companion.getInstance().getFeatureController()
                .limitedAdTypesInit.isFeatureEnabled && (AdmonMediation.Companion.getInstance()
                .getFeatureController().limitedAdTypesInit.currentPhase == 1 && AdmonMediation.Companion.getInstance()
                .getFeatureController().limitedAdTypesInit.phase1Strength >= 3 || AdmonMediation.Companion.getInstance()
                .getFeatureController().limitedAdTypesInit.currentPhase >= 2))
        ) {
            return false
        }
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: adUnit not present for interstitial in show"
            )
            return false
        }
        if (isAvailable(placementName)) {
            // Status fields are ad unit id, two empty fields, request count and game view request
            // count.
            val status: String = adUnit.getAdUnitId() + "@" + "@" + "@" + adUnit.getRequestCount() + "@" + adUnit.getGameViewRequestCount()
            AdmonMediation.Companion.getInstance().getMediation()
                .trackAdWithAdUnit(
                    adUnit,
                    "view_request",
                    "",
                    "",
                    status
                )
            // This flag is set before the platform show call. It is cleared when the show call
            // fails, and in onAdHiddenProperties and onAdDisplayFailedProperties.
            isPlacementPlaying = true
            if (_maxController.getMaxPlatform().interstitialShow(adUnit)) return true
            isPlacementPlaying = false
        } else {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: placement not ready for interstitial in show"
            )
        }
        return false
    }

    /**
     * Always returns false.
     */
    override fun hide(): Boolean {
        return false
    }

    /**
     * Interstitial Reload Code
     */
    private fun scheduleTimeoutReload() {
        // Runs checkTimeoutReload every 30000 ms through the routine scheduler; initialize starts
        // it only after every placement has a unit.
        ExecutorUtil.scheduleRoutineTask(suspend {
            checkTimeoutReload()
        }, 30 * 1000.toLong()) { error ->
            Logger.e(
                TAG,
                "Could not schedule timeout reload check after every 30 seconds",
                error
            )
        }
    }

    private suspend fun checkTimeoutReload() {
        Logger.d(TAG, "MaxMultipleInterstitials: checkTimeoutReload")
        // Only loaded units whose game placement is not 3 are checked, so RV_BACKFILL at its
        // default placement is never timed out. A unit whose time since load exceeds
        // reloadNotShownCooldown, such as 700 against 600, is reported as ad_destroy and reloaded.
        for (adUnit in nameToAdUnitMap!!.values) {
            if (adUnit != null && adUnit.getLoaded() && adUnit.getGamePlacement() != 3) {
                Logger.d(
                    TAG,
                    "MaxMultipleInterstitials: checkReloadTime: name - " + adUnit.getName() + " time since not used - " + adUnit.getAdTimeSinceLoad()
                )
                if (adUnit.getAdTimeSinceLoad() > _maxController.getMaxFeatureControllerInstance()
                        .itCachingV3.reloadNotShownCooldown
                ) {
                    Logger.d(
                        TAG,
                        "MaxMultipleInterstitials: checkReloadTime: " + adUnit.getName()
                    )
                    // Raw revenue, not CPM, is reported next to the reload CPM threshold.
                    val revenueTracker = adUnit.getRevenue()
                    val revenueCeilTracker =
                        _maxController.getMaxFeatureControllerInstance()
                            .itCachingV3.getReloadCpmThresholdForRv()
                    val status = "$revenueTracker@$revenueCeilTracker"
                    val adUnitIdAndName = adUnit.getAdUnitId() + "@" + adUnit.getName()
                    AdmonMediation.Companion.getInstance().getMediation()
                        .trackAd(
                            "multiple_interstitials",
                            "ad_destroy",
                            "success",
                            "ad_exceed_not_shown",
                            status,
                            adUnitIdAndName
                        )
                    reload(adUnit.getName())
                }
            }
        }
    }

    override fun reload(placementName: String) {
        // Replaces the unit's ad object: destroys it, zeroes revenue, clears loaded, writes the
        // unit back, creates a new object and loads by name. Unknown names and units with a load
        // in progress are left unchanged.
        Logger.d(TAG, "MaxMultipleInterstitials: reload - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: adUnit not present for interstitial in reload"
            )
            return
        }
        if (adUnit.getLoadInProgress()) {
            return
        }
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: destroying adObj - " + adUnit.getAdUnitId()
        )
        _maxController.getMaxPlatform().interstitialDestroy(adUnit)
        adUnit.setRevenue(0.0)
        adUnit.setLoaded(false)
        updateNameToAdUnitMap(adUnit.getName(), adUnit)
        createInterstitialAdObj(adUnit)
        load(placementName)
    }

    /**
     * Overrides the unit's game placement until resetInterpretedAdType, which the hidden and
     * display-failed callbacks run, puts the default back.
     */
    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            return
        }
        adUnit.setGamePlacement(interpretedAdType)
        updateNameToAdUnitMap(adUnit.getName(), adUnit)
    }

    /**
     * Restores defaults for every unit, 1 for names containing "interstitial" and 3 for
     * RV_BACKFILL; a unit with any other name keeps its value but is still written back.
     */
    fun resetInterpretedAdType() {
        val iterator = nameToAdUnitMap!!.entries.iterator()
        while (iterator.hasNext()) {
            val adUnit = iterator.next().value
            if (adUnit != null) {
                if (adUnit.getName().contains("INTERSTITIAL".lowercase(Locale.ROOT))) {
                    adUnit.setGamePlacement(1)
                } else if (adUnit.getName()
                        .compareTo("RV_BACKFILL") == 0
                ) {
                    adUnit.setGamePlacement(3)
                }
                updateNameToAdUnitMap(adUnit.getName(), adUnit)
            }
        }
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        // Clears the in-progress flag and both retry counters for the unit found by id. The unit
        // is marked loaded, with revenue, network, placement, creative id and load time, only when
        // the platform also reports it ready. It then reports a load event and notifies the
        // decision maker, and the !! throws if none is set.
        Logger.d(TAG, "MaxMultipleInterstitials: Interstitial loaded " + ad.adUnitId)
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxInterstitial: adUnit not present for interstitial in onAdLoaded"
            )
            return
        }
        Logger.d(TAG, "MaxMultipleInterstitials: loaded placement name " + adUnit.getName())
        adUnit.setLoadInProgress(false)
        adUnit.resetRetryCount()
        adUnit.resetReloadBucketRetryCount()
        if (_maxController.getMaxPlatform().interstitialIsReady(adUnit)) {
            adUnit.setRevenue(ad.revenue)
            adUnit.setLoadedNetwork(ad.networkName)
            adUnit.setNetworkPlacement(ad.networkPlacement)
            adUnit.setCreativeId(ad.adReviewCreativeId ?: "")
            adUnit.setLoaded(true)
            adUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(adUnit.getName(), adUnit)
        val adLoadedBucketData = _maxController.getMaxFeatureControllerInstance()
            .itCachingV3.getAdLoadedBucketData()
        val bucket = if (adLoadedBucketData == null) -1 else adLoadedBucketData.bucket
        val adFormatTracker: String = numberOfAdUnitsLoaded.toString() + "@" + numberOfAdUnitsInitialised + "@" + isAvailable(
            "RV_BACKFILL"
        ) + "@" + _maxController.getMaxFeatureControllerInstance().itCachingV3
            .maxInterstitialAdUnits
        // Time since request, time since the last interstitial show, retry count and request
        // count.
        val retryData: String = adUnit.getAdTimeSinceRequest().toString() + "@" + (MediationUtil.getCurrentTimestamp() - AdmonMediation.Companion.getInstance().getApplicationData().lastInterstitialShowTime) + "@" + adUnit.getRetryCount() + "@" + adUnit.getRequestCount()
        val revenueTracker = adUnit.getLoadedNetwork()
        val revenueFloorTracker = adUnit.getRevenue() * 1000
        // An empty ceiling is reported as 1000.0 and an empty floor as 0.0; each set flag is true
        // only for a value that is neither empty nor that default.
        val sentCpmCeilValueTracker =
            if (adUnit.getCpmCeil().length == 0) "1000.0" else adUnit.getCpmCeil()
        val isReceivedCpmCeilValueSetTracker =
            adUnit.getCpmCeil() != "" && adUnit.getCpmCeil() != "1000.0"
        val sentCpmFloorValueTracker =
            if (adUnit.getCpmFloor().length == 0) "0.0" else adUnit.getCpmFloor()
        val isSentCpmFloorValueSetTracker = adUnit.getCpmFloor() != "" && adUnit.getCpmFloor() != "0.0"
        val sentCpmBucketValueTracker = adUnit.getRequestBucket()
        val receivedCpmBucketValueTracker = bucket
        val bidDataTracker: String = adUnit.getDynamicBidTrackingData()
        val status: String = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.Companion.getInstance().getMediation()
            .trackAd(
                "multiple_interstitials", "load",
                adFormatTracker, retryData, revenueTracker + "@" + revenueFloorTracker + "@" + sentCpmCeilValueTracker + "@" + isReceivedCpmCeilValueSetTracker + "@" + sentCpmFloorValueTracker + "@" + isSentCpmFloorValueSetTracker + "@" + sentCpmBucketValueTracker + "@" + receivedCpmBucketValueTracker + "@" + bidDataTracker, status
            )
        val mediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.Companion.getInstance().getMediation().getSingleMediationDecisionMaker()!!
        mediationDecisionMaker.onAdLoaded("INTERSTITIAL")
    }

    fun onAdLoadFailed(adUnitId: String, error: String) {
        // Marks the unit neither loaded nor in progress, reports load_fail, raises its retry count
        // and schedules checkAndLoad after a delay chosen by game placement and reload cap.
        Logger.d(TAG, "MaxMultipleInterstitials: Interstitial load failed $adUnitId")
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed"
            )
            return
        }
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: load fail placement name " + adUnit.getName()
        )
        adUnit.setLoadInProgress(false)
        adUnit.setLoaded(false)
        updateNameToAdUnitMap(adUnit.getName(), adUnit)
        val adLoadedBucketData = _maxController.getMaxFeatureControllerInstance()
            .itCachingV3.getAdLoadedBucketData()
        val bucket = if (adLoadedBucketData == null) -1 else adLoadedBucketData.bucket
        val adFormatTracker: String = numberOfAdUnitsLoaded.toString() + "@" + numberOfAdUnitsInitialised + "@" + isAvailable(
            "RV_BACKFILL"
        ) + "@" + _maxController.getMaxFeatureControllerInstance().itCachingV3
            .maxInterstitialAdUnits
        val retryData: String = adUnit.getAdTimeSinceRequest().toString() + "@" + (MediationUtil.getCurrentTimestamp() - AdmonMediation.Companion.getInstance().getApplicationData().lastInterstitialShowTime) + "@" + adUnit.getRetryCount() + "@" + adUnit.getRequestCount()
        // Here a ceiling counts as set unless it is 0.0 or 1000.0 and a floor unless it is 0.0, so
        // an empty value counts as set.
        val revenueTracker = adUnit.getCpmCeil() + "@" + (adUnit.getCpmCeil() != "0.0" && adUnit.getCpmCeil() != "1000.0") + "@" + adUnit.getCpmFloor() + "@" + (adUnit.getCpmFloor() != "0.0") + "@" + adUnit.getRequestBucket() + "@" + bucket + "@" + adUnit.getDynamicBidTrackingData()
        val status: String = adUnit.getAdUnitId() + "@" + adUnit.getName() + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.Companion.getInstance().getMediation()
            .trackAd(
                "multiple_interstitials",
                "load_fail",
                adFormatTracker,
                retryData,
                revenueTracker,
                status
            )
        // Raised before the delay is worked out, so the first failure after a reset already uses
        // the raised count.
        adUnit.incRetryCount()
        val delayMillis: Long
        // Placement 3 waits 2 to the power of min(6, retry count) seconds: retry 1 waits 2000 ms,
        // retry 3 waits 8000 ms and retry 6 or more waits 64000 ms.
        delayMillis = if (adUnit.getGamePlacement() == 3) {
            (Math.pow(
                2.0,
                Math.min(6.0, adUnit.getRetryCount().toDouble())
            )).toLong() * 1000
        } else {
            var reloadCapValueToSet = 0
            val currentBucketData = _maxController.getMaxFeatureControllerInstance()
                .itCachingV3.getAdLoadedBucketData()
            if (currentBucketData != null) {
                reloadCapValueToSet = currentBucketData.reloadCap
            }
            // Without bucket data the cap is 0, and a cap of -1 never passes this test, so both go
            // to the bucket backoff once the count is positive.
            if (adUnit.getRetryCount() <= reloadCapValueToSet) {
                val retryTimeGap =
                    _maxController.getMaxFeatureControllerInstance().itCachingV3.retryTimeGap
                // retryTimeGap holds a base and a cap in seconds, and the wait is min(base times 2
                // to the power of retry minus 1, cap). Base 5 with cap 30 gives 5000, 10000 and
                // 20000 ms, then 30000; a missing pair or a base of -1 retries at once.
                if (retryTimeGap.size >= 2 && retryTimeGap[0] != -1) {
                    (Math.min(
                        (retryTimeGap[0] * Math.pow(
                            2.0,
                            (adUnit.getRetryCount() - 1).toDouble()
                        )).toInt(), retryTimeGap[1]
                    )).toLong() * 1000
                } else {
                    0L
                }
            } else {
                // Past the cap, a separate counter that onAdLoaded clears sets a wait of 2 to the
                // power of min(6, count) seconds, so count 2 waits 4000 ms.
                adUnit.incReloadBucketRetryCount()
                (Math.pow(
                    2.0,
                    Math.min(6.0, adUnit.getReloadBucketRetryCount().toDouble())
                )).toLong() * 1000
            }
        }
        // The retry looks the unit up again by ad unit id when the task runs.
        ExecutorUtil.scheduleTask({ checkAndLoad(adUnit.getAdUnitId()) }, delayMillis) { e ->
            Logger.e(
                TAG,
                "Could not schedule retrying load",
                e
            )
        }
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        // Handles the app-wide effects of a display: marks an interstitial as viewed, records the
        // show time later used in load and load_fail retry data, notifies the decision maker and
        // sets screenAfterAppPause to IT. Unit state is changed separately in
        // onAdDisplayedProperties.
        Logger.d(TAG, "MaxMultipleInterstitials: Interstitial view " + ad.placement)
        AdmonMediation.Companion.getInstance().getApplicationData().setInterstitialView(true)
        AdmonMediation.Companion.getInstance().getApplicationData().setLastInterstitialShowTime()
        val mediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.Companion.getInstance().getMediation().getSingleMediationDecisionMaker()!!
        mediationDecisionMaker.onAdDisplayed("INTERSTITIAL")
        AdmonMediation.Companion.getInstance().getMediation()
            .getMediationData().screenAfterAppPause = "IT"
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: Interstitial view property " + ad.placement
        )
        // Once shown, the unit is treated as used up: revenue is zeroed, loaded is cleared and a
        // view time stamp is set, so isAvailable reports false until another load completes.
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayed"
            )
            return
        }
        adUnit.setRevenue(0.0)
        adUnit.incViewCount()
        adUnit.setLoaded(false)
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.getName(), adUnit)
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        // Only forwards the failure and its error text to the decision maker; unit cleanup happens
        // in onAdDisplayFailedProperties.
        Logger.d(TAG, "MaxMultipleInterstitials: Interstitial view failed " + ad.placement)
        val mediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.Companion.getInstance().getMediation().getSingleMediationDecisionMaker()!!
        mediationDecisionMaker.onAdDisplayFailed("INTERSTITIAL", error)
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: Interstitial view failed property " + ad.placement
        )
        // Cleared before the unit lookup, so the playing state ends even when the ad unit id is
        // unknown.
        isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayedFailed"
            )
            return
        }
        adUnit.setRevenue(0.0)
        adUnit.setLoaded(false)
        // The placement-based value is set first, but resetInterpretedAdType then restores the
        // name-based default for every unit before a new load is requested with the callback's
        // placement name.
        if (ad.placement == "INTERSTITIAL") {
            adUnit.setGamePlacement(1)
        } else if (ad.placement == "RV_BACKFILL") {
            adUnit.setGamePlacement(3)
        }
        updateNameToAdUnitMap(adUnit.getName(), adUnit)
        resetInterpretedAdType()
        load(ad.placement)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d(TAG, "MaxMultipleInterstitials: Interstitial clicked " + ad.placement)
        val mediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.Companion.getInstance().getMediation().getSingleMediationDecisionMaker()!!
        mediationDecisionMaker.onAdClicked("INTERSTITIAL")
    }

    /**
     * Only logs; a click changes no unit state.
     */
    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: Interstitial clicked property " + ad.placement
        )
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        // Records the close time and notifies the decision maker; unit state is handled in
        // onAdHiddenProperties.
        Logger.d(TAG, "MaxMultipleInterstitials: Interstitial hidden " + ad.placement)
        AdmonMediation.Companion.getInstance().getApplicationData().setLastInterstitialCloseTime()
        val mediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.Companion.getInstance().getMediation().getSingleMediationDecisionMaker()!!
        mediationDecisionMaker.onAdHidden("INTERSTITIAL")
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d(
            TAG,
            "MaxMultipleInterstitials: Interstitial hidden property " + ad.placement
        )
        // Cleared before the lookup, so an unknown ad unit id still ends the playing state. The
        // unit is not written back here, but resetInterpretedAdType then writes every unit back
        // before load is called with the callback's placement name.
        isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                TAG,
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdHiddenProperties"
            )
            return
        }
        if (ad.placement == "INTERSTITIAL") {
            adUnit.setGamePlacement(1)
        } else if (ad.placement == "RV_BACKFILL") {
            adUnit.setGamePlacement(3)
        }
        resetInterpretedAdType()
        load(ad.placement)
    }

    companion object {
        private const val TAG: String = "Mediation: Max:"
    }
}
