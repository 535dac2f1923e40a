/*
 * Coordinates interstitial ads across mediation sources. It reads an experiment variant, loads the
 * caching config for that variant, and initializes ad units one by one. It then shows the
 * highest-cpm loaded unit, and after a unit is hidden or fails to load it either destroys a
 * low-value unit or schedules a backoff reload. updateVariant must run before initialize, because
 * initialize passes interstitialVariant to the caching loader. The interstitialCachingEnabled flag
 * decides whether the config's unit list or a single default unit is used in every path.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

/**
 * Prefix shared by every log line from this controller.
 */
private const val TAG = "MultiMediation:"

class InterstitialController(private val decisionMaker: MultiMediationDecisionMaker) {

    /**
     * Stays 0 until updateVariant runs, and initialize reads whatever value is current at that
     * moment.
     */
    private var interstitialVariant = 0
    /**
     * Set before any suspending work, so a second initialize call made while the first is
     * suspended also returns at once.
     */
    private var isInitialized = false
    private val interstitialCaching = InterstitialCaching()

    fun getVariant(): Int {
        return interstitialVariant
    }

    fun getCachingInstance(): InterstitialCaching {
        return interstitialCaching
    }

    /**
     * JvmName is needed because this property's default JVM getter would be named getVariant,
     * clashing with the existing getVariant() function; Java callers see variantOf() and
     * eligibleAdUnitNamesOf().
     */
    @get:JvmName("variantOf") val variant: Int get() = getVariant()
    @get:JvmName("eligibleAdUnitNamesOf") val eligibleAdUnitNames: MutableList<String> get() = getEligibleAdUnitNames()

    fun updateVariant() {
        interstitialVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_multi_mediation_inter_psg")
        Logger.d(TAG, "interstitialController: interstitial variant is: $interstitialVariant")
    }

    suspend fun initialize() {
        if (isInitialized)  return
        isInitialized = true
        Logger.d(TAG, "interstitialController: controller initialize")

        // The caching config must be loaded here, before interstitialCachingEnabled, adUnitsToInit
        // and timeToInitialize are read below.
        interstitialCaching.loadInterstitialCaching(interstitialVariant)

        Logger.d(TAG, "interstitialController: initializing adModel")
        // The model is initialized before any initAdUnit call in initializeAdUnits.
        decisionMaker.interstitialModel.initialize()

        if(interstitialCaching.interstitialCachingEnabled) {
            initializeAdUnits(interstitialCaching.adUnitsToInit, interstitialCaching.timeToInitialize)
        } else {
            // With caching off, only the default unit for ad type 1 is initialized, with a fixed
            // 30-second spacing.
            val adUnitsToInit = mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(1))
            initializeAdUnits(adUnitsToInit, 30)
        }
    }

    /**
     * Works through the units in order, never in parallel. Before every unit except the first, it
     * waits for available memory. Type-3 units are skipped, and only type-1 units are initialized;
     * any other type leaves initStatus false. Only a successful init is followed by a pause, so
     * with spacing 30 and units A (ok), B (fails), C, the sequence is: init A, wait 30 s, memory
     * wait, init B, memory wait, init C.
     */
    private suspend fun initializeAdUnits(adUnitsToInitialize : List<String>, timeToInitialize: Int) {
        Logger.d(TAG, "interstitialController: initializing interstitial adUnits.")

        if(adUnitsToInitialize.isEmpty()) {
            Logger.d(TAG, "interstitialController: adUnits empty, returning. ")
            return
        }
        Logger.d(TAG, "interstitialController: starting adUnit initialization")

        var firstRun = true

        for (adUnitName in adUnitsToInitialize) {
            if (!firstRun) MediationUtil.waitForMinMemoryAvailable(timeToInitialize)
            firstRun = false

            Logger.d(TAG, "interstitialController: initializing adUnit: $adUnitName")

            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 3) continue

            var initStatus = false

            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 1) {
                initStatus = decisionMaker.interstitialModel.initAdUnit(adUnitName, timeToInitialize)
            }
            Logger.d(TAG, "interstitialController: InitStatus: $adUnitName::$initStatus")

            if (!initStatus) continue

            // Seconds converted to milliseconds; 30 becomes 30000 ms.
            delay(timeToInitialize * 1000L)
        }
    }

    /**
     * Returns a new mutable list each time, so callers can remove and sort entries without
     * altering the config's adUnitsToInit.
     */
    fun getEligibleAdUnits() : MutableList<String> {
        val eligibleAdUnits : MutableList<String>

        if(!interstitialCaching.interstitialCachingEnabled) {
            eligibleAdUnits = mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(1))
        } else {
            eligibleAdUnits = interstitialCaching.adUnitsToInit.toMutableList()    // get eligible adUnits from config
        }

        return eligibleAdUnits
    }

    /**
     * Drops names with no known unit or not yet loaded, then orders the rest by cpm from high to
     * low. For example, cpms 1.2, 3.5 and 0.8 come back as 3.5, 1.2, 0.8, so index 0 is always the
     * best loaded unit. A name whose lookup fails at sort time ranks as 0.0.
     */
    fun getSortedAdUnitNames(): MutableList<String> {
        val eligibleAdUnits = getEligibleAdUnits()

        eligibleAdUnits.removeAll {  // remove not loaded adUnits
            val adUnit = MultiMediationDecisionMaker.getInstance().getAdUnitForAdUnitName(it)
            return@removeAll adUnit == null || !adUnit.loaded
        }

        eligibleAdUnits.sortWith(compareByDescending<String> {
            MultiMediationDecisionMaker.getInstance().getAdUnitForAdUnitName(it)?.let { adUnit ->
                if(adUnit.mediationAdType == 3) {
                    return@compareByDescending getRvInItAdjustedCpm(adUnit)
                }
                return@compareByDescending adUnit.cpm
            } ?: return@compareByDescending 0.0
        })

        return eligibleAdUnits
    }

    private fun getRvInItAdjustedCpm(adUnit: AdUnit) : Double {
        return adUnit.cpm
    }

    /**
     * True when at least one eligible unit is loaded. The sorted list is built twice, once for the
     * log and once for the result.
     */
    fun isAnyAdAvailable(isUserTriggered: Boolean): Boolean {
        Logger.d(TAG, "interstitialController: loadedAdUnits:" + getSortedAdUnitNames())
        return getSortedAdUnitNames().isNotEmpty()
    }

    /**
     * Returns false without any show call when nothing is loaded. Otherwise it may first try the
     * loaded default units, then falls back to cpm order, and stops at the first unit whose show
     * call succeeds.
     */
    suspend fun showAnyAdAvailable() : Boolean {
        val loadedAdUnits = getSortedAdUnitNames()
        if (loadedAdUnits.isEmpty()) return false

        val admobDefaultLoadedAdUnits: List<String> = decisionMaker.interstitialModel.admobDefaultLoadedAdUnits
        Logger.d(TAG, "interstitialController: admobDefaultAdUnits:$admobDefaultLoadedAdUnits")

        var showStatus = false

        if (admobDefaultLoadedAdUnits.isNotEmpty()) {        // check admob default show
            val historicAvg = decisionMaker.interstitialModel.getAvgHistoricCpm()
            val admobDefaultShowMultiplier = interstitialCaching.getAdmobDefaultShowMultiplier()

            // Index 0 holds the highest cpm because getSortedAdUnitNames sorts in descending
            // order.
            val highestLoadedAdCpm = decisionMaker.getAdUnitForAdUnitName(loadedAdUnits[0])?.cpm ?: 0.0

            Logger.d(TAG, "interstitialController: historicAvg:$historicAvg, defaultShowMultiplier:$admobDefaultShowMultiplier, highestLoadedAdCpm: $highestLoadedAdCpm")

            // Default units take priority only when the historic average times the multiplier
            // reaches the best loaded cpm. With average 2.0 and multiplier 1.5, the bar is 3.0: a
            // best cpm of 2.8 tries the defaults first, while 3.2 goes straight to the normal
            // loop.
            if (historicAvg * admobDefaultShowMultiplier >= highestLoadedAdCpm) {
                for (adUnitName in admobDefaultLoadedAdUnits) {
                    Logger.d(TAG, "interstitialController: sending showCall default: $adUnitName")
                    showStatus = MultiMediationDecisionMaker.getInstance().checkAndShowAd(adUnitName, 1)
                    if (showStatus) break
                }
            }
        }

        // Also reached when every default show call failed, so those units may be tried again here
        // if they are in the sorted list.
        if (!showStatus) {
            Logger.d(TAG, "interstitialController: sending showCall: $loadedAdUnits")
            for (adUnitName in loadedAdUnits) {
                Logger.d(TAG, "interstitialController: sending showCall Normal: $adUnitName")
                showStatus = MultiMediationDecisionMaker.getInstance().checkAndShowAd(adUnitName, 1)
                if (showStatus) break
            }
        }

        Logger.d(TAG, "interstitialController: showStatus: $showStatus")

        return showStatus
    }

    /**
     * Runs only when caching is on and the reload flag is set. At most one unit is destroyed per
     * call: the first in the model's sorted order that meets a rule.
     */
    internal suspend fun checkAndDestroyLowestCpmAd() {
        Logger.d(TAG, "interstitialController: checkAndDestroyLowestCpmAd 1")
        if (!interstitialCaching.interstitialCachingEnabled) return
        Logger.d(TAG, "interstitialController: checkAndDestroyLowestCpmAd 2")
        if (!interstitialCaching.reloadAdUnitFlag) return
        Logger.d(TAG, "interstitialController: checkAndDestroyLowestCpmAd 3")

        val loadedAdUnits = decisionMaker.interstitialModel.sortedInterstitialAdUnits

        // skip adUnits from mediation source 3
        loadedAdUnits.removeAll { MultiMediationDecisionMaker.getInstance().getAdUnitForAdUnitName(it)?.let { adUnit ->
            adUnit.mediationSource == 3
        } ?: false }

        Logger.d(TAG, "interstitialController: checkAndDestroyLowestCpmAd 4: $loadedAdUnits")
        if (loadedAdUnits.isEmpty()) return

        val currentLoadedAdUnits = getSortedAdUnitNames() // this is sorted loaded adUnits now present

        if (currentLoadedAdUnits.isEmpty()) return
        val highestLoadedAdCPM: Double = decisionMaker.getAdUnitForAdUnitName(currentLoadedAdUnits[0])?.cpm ?: 0.0
        val avgHistoric = decisionMaker.interstitialModel.getAvgHistoricCpm()
        val avgHistoricAdmob = decisionMaker.interstitialModel.getAvgHistoricCpm(5)

        Logger.d(TAG, "interstitialController: checkAndDestroyLowestCpmAd 5: $avgHistoric, $avgHistoricAdmob, $highestLoadedAdCPM")
        // A zero historic average gives no baseline, so nothing is destroyed.
        if (avgHistoric == 0.0) return

        for (adUnitName in loadedAdUnits) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: continue

            // A source-5 unit with zero cpm is judged against the source-5 average. With that
            // average at 1.0 and a destroy multiplier of 2, it is destroyed once the best loaded
            // cpm reaches 2.0.
            if (adUnit.mediationSource == 5 && adUnit.cpm == 0.0) {
                if (avgHistoricAdmob == 0.0) continue

                if (highestLoadedAdCPM >= avgHistoricAdmob * interstitialCaching.getAdmobDefaultDestroyMultiplier()) {
                    Logger.d(TAG, "interstitialController: checkAndDestroyLowestCpmAd 6: destroying ${adUnit.name}")
                    destroyAndReloadAdUnit(adUnit, "ADMOB_DEFAULT_DESTROY")
                    return
                }
            } else if (adUnit.cpm < avgHistoric * interstitialCaching.getReloadCpmThreshold()) {
                // destroy lowest
                Logger.d(TAG, "interstitialController: checkAndDestroyLowestCpmAd 7: destroying ${adUnit.name}")
                // Any other unit is destroyed when its cpm is below average times threshold; with
                // average 2.0 and threshold 0.5, a cpm of 0.9 is destroyed.
                destroyAndReloadAdUnit(adUnit, "IT_THRESHOLD_HIGHER")
                return
            }
        }
    }

    /**
     * Marks the unit unloaded and zeroes its revenue before tracking, so it drops out of
     * getSortedAdUnitNames at once. Only type-1 units are reloaded here; others stay unloaded.
     */
    private suspend fun destroyAndReloadAdUnit(adUnit: AdUnit, destroyReason: String) {
        adUnit.setLoaded(false)
        adUnit.revenue = 0.0

        AdmonMediation.getInstance().featureController.unifiedTracking.destroyTracking(
            adUnit, "multiMediationItCaching", destroyReason, 1)

        if(adUnit.mediationAdType == 1) {
            decisionMaker.interstitialModel.calculateFloorAndLoad(adUnit.name, "IT_THRESHOLD_HIGHER")
        }
    }

    fun onAdLoaded(adUnitName: String) {
        // The unchecked cast throws ClassCastException if the unit is not an AdUnitIt. Resetting
        // the count makes the next failure's backoff start from the beginning.
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        (adUnit as AdUnitIt).resetReloadBucketRetryCount()      // reset reload count
    }

    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit as AdUnitIt

        // With caching off, the cap passed is -1, so the delay follows the retry count alone.
        if (!interstitialCaching.interstitialCachingEnabled) {
            Logger.d(TAG, "interstitialController: caching disabled, scheduling exponential retry")
            adUnit.incReloadBucketRetryCount()
            scheduleAdUnitReload(adUnit, -1)
            return
        }

        val numberOfLoadedAdUnits = decisionMaker.interstitialModel.getNumberOfLoadedAdUnits()

        // Returns a Pair of (reload cap, bucket index), chosen by how many units are currently
        // loaded.
        val reloadBucketCapValueIndex = getBucketReloadCapValueIndex(numberOfLoadedAdUnits)

        Logger.d(TAG, "interstitialController: onAdLoadFailed: currentBucketReloadCap: ${reloadBucketCapValueIndex.first}")

        // An index of -1 means no bucket matched, so the unit retries without bumping its count or
        // recording a bucket.
        if (reloadBucketCapValueIndex.second == -1) {
            Logger.d(TAG, "interstitialController: onAdLoadFailed: error in getting reloadCpm, scheduling exponential retry")
            scheduleAdUnitReload(adUnit, reloadBucketCapValueIndex.first)
            return
        }

        // Moving to a different bucket restarts the retry count, so the new bucket's cap is
        // measured from zero.
        if (reloadBucketCapValueIndex.second != adUnit.loadBucketIndex) {
            Logger.d(TAG, "interstitialController: onAdLoadFailed: reloadCapIndex has changed, resetting retry attempt:")
            adUnit.resetReloadBucketRetryCount()
        }

        adUnit.loadBucketIndex = reloadBucketCapValueIndex.second
        adUnit.incReloadBucketRetryCount()

        scheduleAdUnitReload(adUnit, reloadBucketCapValueIndex.first)
    }

    /**
     * Computes a delay of 2^min(6, retryCount) seconds. With cap 2 and count 1 (within the cap),
     * the delay is 1 s if immediateReloadSwitch is on, otherwise 2 s. With cap 2 and count 5, the
     * count beyond the cap is 3, giving 8 s. With cap -1 and count 9, the exponent is capped at 6,
     * giving 64 s.
     */
    private fun scheduleAdUnitReload(adUnit: AdUnitIt, bucketReloadCap: Int) {
        var retryCount = adUnit.reloadBucketRetryCount

        if (bucketReloadCap != -1) {
            if(bucketReloadCap >= adUnit.reloadBucketRetryCount) {
                if(interstitialCaching.immediateReloadSwitch) {
                    retryCount = 0
                }
            } else {
                retryCount = adUnit.reloadBucketRetryCount - bucketReloadCap
            }
        }

        // exponential backoff, capped at 2^6 seconds
        val retryTimeInSec = 2.0.pow(min(6, retryCount).toDouble())
        val adUnitName = adUnit.name

        // Runs in the background, so this method returns before the delay ends; the unit's name is
        // captured beforehand.
        ExecutorUtil.launchDefault({
            delay(retryTimeInSec.toLong() * 1000)
            decisionMaker.interstitialModel.calculateFloorAndLoad(adUnitName, "retry_request")
        })
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d(TAG, "interstitialController: onAdDisplayed received for $adUnitName")

        // Records the interstitial as the screen shown after the app pauses.
        AdmonMediation.getInstance().mediation.mediationData.setScreenAfterAppPause("IT")
    }

    /**
     * Listeners are notified first, and the safe call skips this step if there are none. The
     * destroy check then runs after every hide.
     */
    suspend fun onAdHidden(adUnitName: String) {
        // inform the listeners that the interstitial was hidden
        AdmonMediation.getInstance().mediationListeners?.onInterstitialAdHidden()

        Logger.d(TAG, "interstitialController: onAdHidden received for $adUnitName")

        checkAndDestroyLowestCpmAd()
    }

    fun isInterstitialCachingEnabled() : Boolean {
        return interstitialCaching.interstitialCachingEnabled
    }

    fun getFloorMultipliers(loadedCount: Int) : Pair<Double, Double>
    {
        return interstitialCaching.getBucketFloorMultiplier(loadedCount)
    }

    fun getBucketReloadCapValueIndex(loadedCount : Int) : Pair<Int, Int>    // bucketReloadCap, bucket index
    {
        return interstitialCaching.getBucketReloadCapValueIndex(loadedCount)
    }

    fun checkAndScheduleNextItCall(fireCurrentItShowRequestFailTracking: Boolean) {
    }

    fun updateUserCoolDownTimeNative(userCooldownTime: String) {
    }

    fun sendITAvailableTrackingNative(
        puzzleType: String,
        userCooldownTime: String,
        puzzleClearTime: String
    ) {
    }

    fun setTimeForNextInterstitial(timeInSeconds: String) {
    }

    fun sendITGameViewRequestTrackingNative(puzzleType: String) {
    }

    fun getAdmobDefaultShowMultiplier(): Double {
        return interstitialCaching.getAdmobDefaultShowMultiplier()
    }

    /**
     * Returns 0.0 when nothing is loaded, otherwise the cpm at index 0 of the sorted list, which
     * is rebuilt for each use.
     */
    fun getMaxItPlacementCpm(): Double {
        return if(getSortedAdUnitNames().isEmpty()) 0.0 else {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(getSortedAdUnitNames()[0])
            adUnit?.cpm ?: 0.0
        }
    }

    /**
     * A factor of 1.0 leaves the floor unchanged when caching is off.
     */
    fun getAdmobFloorFixMultiplier(reloadBucketCapIndex: Int, isPreloadAdUnit: Boolean): Double {
        return if(isInterstitialCachingEnabled()) {
            interstitialCaching.getAdmobFloorFixMultiplier(reloadBucketCapIndex, isPreloadAdUnit)
        } else {
            1.0
        }
    }

    /**
     * Gives the same result as getEligibleAdUnits: a fresh copy of the config list, or just the
     * default type-1 unit.
     */
    fun getEligibleAdUnitNames() : MutableList<String> {
        return if(interstitialCaching.interstitialCachingEnabled) {
            interstitialCaching.adUnitsToInit.toMutableList()
        } else {
            mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(1))
        }
    }
}
