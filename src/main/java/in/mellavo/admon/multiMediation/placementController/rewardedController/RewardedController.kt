/*
 * Manages rewarded ads: it picks which units to initialize, chooses which loaded unit to show,
 * schedules reloads after load failures and decides whether a finished video earns a reward. Call
 * updateVariant before initialize, because initialize passes the variant to
 * RewardedCaching.loadRewardedCaching, and that caching config then drives unit lists, floor
 * multipliers, reload caps and the default-show multiplier. The show path filters eligible units
 * down to loaded ones sorted by cpm and may try the AdMob default units first. Failed loads go
 * through onAdLoadFailed to an exponential-backoff reload, and onAdDisplayed starts the timer that
 * checkAndGrantReward measures against.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

class RewardedController(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Set before any suspending work, so a second initialize call made while the first is still
     * running also returns early.
     */
    private var isInitialized = false
    /**
     * Stays 0 until updateVariant runs, and that 0 is what reaches loadRewardedCaching if
     * initialize is called first.
     */
    private var rewardedVariant = 0
    /**
     * Written from outside through setVideoSeenCompletely, then read and cleared by
     * checkAndGrantReward.
     */
    private var videoSeenCompletely: Boolean = false
    /**
     * Set when an ad is displayed and again after a reward is granted; checkAndGrantReward
     * measures elapsed time from it.
     */
    private var videoStartedTime = 0L

    private fun setVideoStartTime(){
        videoStartedTime = MediationUtil.currentTimestamp
    }

    fun setVideoSeenCompletely(status: Boolean) {
        videoSeenCompletely = status
    }

    private val rewardedCaching = RewardedCaching()
    val variant : Int
        get() = rewardedVariant

    /**
     * Starts true and is cleared the first time isAnyAdAvailable finds a loaded unit. Nothing in
     * this class sets it back, so the cross-promo fallback in isAnyAdAvailable is offered only
     * until then.
     */
    private var xPromoAdsEligibility = true


    fun updateVariant() {
        rewardedVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_w2e_psg")
        Logger.d("MultiMediation:","rewardedController: rewarded variant is: ${rewardedVariant}")
    }

    suspend fun initialize() {
        if (isInitialized) {
            return
        }
        isInitialized = true
        Logger.d("MultiMediation:","rewardedController: controller initialize")
        rewardedCaching.loadRewardedCaching(rewardedVariant)
        Logger.d("MultiMediation:","rewardedController: initializing adModel")
        decisionMaker.rewardedModel.initialize()
        when (rewardedCaching.rewardedCachingEnabled) {
            true -> initializeAdUnits(rewardedCaching.adUnitsToInit, rewardedCaching.timeToInitialize)
            false -> {
                // ad type 3: rewarded
                val defaultAdUnits = mutableListOf(
                    MultiMediationEligibility.instance.getDefaultAdUnitName(3)
                )
                // With caching disabled, only the default rewarded unit is initialized, and it
                // uses a fixed 30 as its time value.
                initializeAdUnits(defaultAdUnits, 30)
            }
        }
    }

    private suspend fun initializeAdUnits(adUnitsToInitialize: List<String>, timeToInitialize: Int) {
        Logger.d("MultiMediation:","rewardedController: initializing rewarded adUnits.")
        if (adUnitsToInitialize.isEmpty()) {
            Logger.d("MultiMediation:","rewardedController: adUnits empty, returning. ")
            return
        }
        Logger.d("MultiMediation:","rewardedController: starting adUnit initialization")

        // Counts the units processed so that the first one starts without waiting for free memory.
        var i = 0
        for (adUnitName in adUnitsToInitialize) {
            Logger.d("MultiMediation:","rewardedController: initializing adUnit: $adUnitName")
            if (i != 0){
                MediationUtil.waitForMinMemoryAvailable(timeToInitialize)
            }
            i++
            // ad type 1: interstitial, 3: rewarded
            val status = when (MediationUtil.getAdTypeForAdUnitName(adUnitName)) {
                1 -> decisionMaker.interstitialModel.initAdUnit(adUnitName, timeToInitialize)
                3 -> decisionMaker.rewardedModel.initAdUnit(adUnitName, timeToInitialize)
                else -> false
            }
            if (status){
                // The pause only follows a successful init; a time value of 30 gives 30000 ms
                // before the next unit starts.
                delay(timeToInitialize*1000L)
            }
        }
    }

    /**
     * Returns a new mutable list, so getSortedAdUnitNames can remove entries without touching the
     * caching config.
     */
    fun getEligibleAdUnits(): MutableList<String> {
        if (!rewardedCaching.rewardedCachingEnabled) {
            return mutableListOf(
                MultiMediationEligibility.instance.getDefaultAdUnitName(3)
            )
        }

        return rewardedCaching.adUnitsToInit.toMutableList()
    }

    fun getSortedAdUnitNames(): List<String> {
        val sortedAdUnits = getEligibleAdUnits()
        // A name the decision maker does not know counts as not loaded and is dropped.
        sortedAdUnits.removeAll { !(MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)?.loaded ?: false) }
        // A missing cpm sorts as 0.0, and the unit with the highest cpm ends up at index 0.
        sortedAdUnits.sortByDescending { MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)?.cpm ?: 0.0 }
        return sortedAdUnits
    }

    fun isAnyAdAvailable(isUserTriggered: Boolean) : Boolean {
        Logger.d("MultiMediation:", "rewardedController: loadedAdUnits:${getSortedAdUnitNames()}")
        // getSortedAdUnitNames is recomputed here rather than reused from the log line above.
        if(getSortedAdUnitNames().isNotEmpty()) {
            xPromoAdsEligibility = false
            return true
        }
        return xPromoAdsEligibility && AdmonMediation.instance.admonConfig.canShowXPromoAds()
    }

    suspend fun showAnyAdAvailable(): Boolean {
        var showStatus = false
        val sortedAdUnits = getSortedAdUnitNames()
        // With nothing loaded, this returns false without asking for a cross-promo ad, unlike the
        // path at the end of this method.
        if (sortedAdUnits.isEmpty()){
           return false
        }
        val rewardedModel = decisionMaker.rewardedModel
        val admobDefaultAdUnits = rewardedModel.getAdmobDefaultLoadedAdUnits()
        Logger.d("MultiMediation:","rewardedController: admobDefaultAdUnits:$admobDefaultAdUnits")
        if (admobDefaultAdUnits.isNotEmpty()){
            val historicAvg = rewardedModel.getAvgHistoricCpm()
            val defaultShowMultiplier = rewardedCaching.admobDefaultShowMultiplier
            val highestLoadedAdCpm = decisionMaker.getAdUnitForAdUnitName(sortedAdUnits[0])?.cpm ?: 0.0
            Logger.d("MultiMediation:","rewardedController: historicAvg:$historicAvg" +
                    ", defaultShowMultiplier:$defaultShowMultiplier" +
                    ", highestLoadedAdCpm: $highestLoadedAdCpm"
            )
            // AdMob default units are tried first only when the scaled historic average reaches
            // the best loaded cpm. For example, an average of 2.0 with multiplier 1.5 gives 3.0,
            // which is at least 2.8, so the defaults go first.
            if (historicAvg*defaultShowMultiplier >= highestLoadedAdCpm){
                for (adUnit in admobDefaultAdUnits) {
                    Logger.d("MultiMediation:","rewardedController: sending showCall default: $adUnit")
                    showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnit, 3)
                    if (showStatus) {
                        break
                    }
                }
            }
        }

        if (!showStatus) {
            Logger.d("MultiMediation:","rewardedController: sending showCall: $sortedAdUnits")
            // This loop runs over all sorted units, which can include AdMob default units that
            // were already tried above.
            for (adUnit in sortedAdUnits) {
                Logger.d("MultiMediation:","rewardedController: sending showCall Normal: $adUnit")
                showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnit, 3)
                if (showStatus) {
                    break
                }
            }

        }
        Logger.d("MultiMediation:","rewardedController: showStatus: $showStatus")
        if (!showStatus) {
            // When no unit could be shown, the listener is asked for a cross-promo ad and the
            // method reports true anyway.
            AdmonMediation.instance.mediationListeners?.showXPromoAd()
            return true
        }
        return showStatus
    }

    fun onAdLoaded(adUnitName: String) {
        Logger.d("MultiMediation:","rewardedController: onAdLoaded: $adUnitName")
        // A name the decision maker does not know is ignored.
        val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return

        // Reset the reloadBucketRetryCount for this ad upon loading
        adUnit.resetReloadBucketRetryCount()
    }


    fun onAdLoadFailed(adUnitName: String) {
        val ad: AdUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        val adModel = decisionMaker.rewardedModel
        if (isRewardedCachingEnabled()) {
            val numberOfLoadedAdUnits = adModel.getNumberOfLoadedAdUnits()
            val reloadInfo = getBucketReloadCapValueIndex(numberOfLoadedAdUnits)
            val currentBucketReloadCap = reloadInfo.first
            Logger.d("MultiMediation:","rewardedController: onAdLoadFailed: currentBucketReloadCap: $currentBucketReloadCap")
            // An index of -1 means no bucket matched. The reload is then scheduled with the
            // returned cap, and the retry count is not changed.
            if (reloadInfo.second == -1) {
                Logger.d("MultiMediation:", "rewardedController: onAdLoadFailed: error in getting reloadCpm, scheduling exponential retry")
                scheduleAdUnitReload(ad, currentBucketReloadCap)
                return
            }

            val reloadCapIndex = reloadInfo.second
            // When the loaded count moves the ad into another bucket, the retry count restarts so
            // its backoff begins again for that bucket.
            if (reloadCapIndex != ad.loadBucketIndex) {
                Logger.d("MultiMediation:","interstitialController: onAdLoadFailed: reloadCapIndex has changed, resetting retry attempt:")
                ad.resetReloadBucketRetryCount()
            }
            ad.loadBucketIndex = reloadCapIndex
            ad.incReloadBucketRetryCount()
            scheduleAdUnitReload(ad, currentBucketReloadCap)
        } else {
            Logger.d("MultiMediation:","interstitialController: caching disabled, scheduling exponential retry.")
            // With caching off there is no cap, so the delay grows with the full retry count.
            ad.incReloadBucketRetryCount()
            scheduleAdUnitReload(ad, -1)

        }
    }


    private fun scheduleAdUnitReload(adUnit: AdUnit, bucketReloadCap: Int) {
        val name = adUnit.name
        var retryCount = adUnit.reloadBucketRetryCount
        // A cap of -1 means the raw retry count sets the delay. Within the cap, the count is used
        // as it is, or 0 when immediateReloadSwitch is on. For example, cap 3 with count 2 and the
        // switch on waits 1 s.
        if (bucketReloadCap != -1) {
            if (bucketReloadCap >= adUnit.reloadBucketRetryCount) {
                if (rewardedCaching.immediateReloadSwitch) retryCount = 0
            } else {
                retryCount =  adUnit.reloadBucketRetryCount - bucketReloadCap
            }
        }
        Logger.d("MultiMediation:","rewardedController: scheduling reload, bucketReloadCap: $bucketReloadCap, retryAttempt: ${adUnit.reloadBucketRetryCount}, retryDelay: $retryCount")
        // The delay is 2^retryCount seconds, capped at 64. Example: cap 3 with count 5 gives 2^2 =
        // 4 s. A retryCount of 0 still waits 1 s.
        val delaySec = 2.0.pow(min(6, retryCount))
        // The name is read before launching, and the reload runs after the delay as a
        // retry_request.
        ExecutorUtil.launchDefault({
            delay(delaySec.toLong() * 1000)
            decisionMaker.rewardedModel.calculateFloorAndLoad(name, "retry_request")

        })
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:","rewardedController: onAdDisplayed received for $adUnitName")
        // Starts the reward timer that checkAndGrantReward measures, and tells the feature
        // listener and mediation data that a rewarded video is on screen.
        setVideoStartTime()
        AdmonMediation.instance.featureListeners?.rvAfterRewardData(AdmonMediation.instance.featureController.grantApprovedData.toString())
        AdmonMediation.instance.mediation.mediationData.setScreenAfterAppPause("RV")

    }

    fun onAdHidden(adUnitName: String) {
        Logger.d("MultiMediation:","rewardedController: onAdHidden: $adUnitName")
    }

    fun isRewardedCachingEnabled(): Boolean {
        return rewardedCaching.rewardedCachingEnabled
    }

    fun getFloorMultipliers(loadedCount: Int): Pair<Double, Double> {
        return rewardedCaching.getBucketFloorMultiplier(loadedCount)
    }

    /**
     * Returns the cap first and the bucket index second; onAdLoadFailed treats an index of -1 as
     * no match.
     */
    fun getBucketReloadCapValueIndex(loadedCount: Int): Pair<Int, Int> {
        return rewardedCaching.getBucketReloadCapValueIndex(loadedCount)
    }

    fun getMaxRvPlacementCpm():Double {
        val sortedAdUnits = getSortedAdUnitNames()
        if (sortedAdUnits.isEmpty()) return 0.0
        val ad = decisionMaker.getAdUnitForAdUnitName(sortedAdUnits[0])
        return ad?.cpm ?: 0.0
    }

    fun getAdmobFloorFixMultiplier(reloadBucketCapIndex: Int): Double {
        // With caching off, the multiplier is 1.0, which leaves the floor unchanged.
        return if (isRewardedCachingEnabled()) {
            rewardedCaching.getAdmobFloorFixMultiplier(reloadBucketCapIndex)
        } else 1.0
    }

    fun checkAndGrantReward(adUnit: AdUnit) {
        val currentTime = MediationUtil.currentTimestamp
        // Elapsed time is the plain difference of two MediationUtil.currentTimestamp values, and
        // the thresholds below are compared in those same units.
        val timeSpent = currentTime - videoStartedTime

        // mediation ad type 1: interstitial
        if ((videoSeenCompletely && timeSpent>=5)
            || timeSpent >= 15
            || (videoSeenCompletely && adUnit.mediationAdType == 1)
        ) {
            // The flag is cleared and the timer restarted, so a repeated call right afterwards
            // does not grant again.
            videoSeenCompletely = false
            setVideoStartTime()
            AdmonMediation.instance.featureController.unifiedTracking.grantTracking(adUnit)
            AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(true)
        } else {
            // Every call reports hidden to the listener, passing false when no reward was granted.
            AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(false)
        }

    }

    /**
     * A JvmName is needed because the default getter name would clash on the JVM with the
     * getEligibleAdUnitNames function below.
     */
    @get:JvmName("eligibleAdUnitNamesOf") val eligibleAdUnitNames: List<String> get() = getEligibleAdUnitNames()

    /**
     * Gives the same result as getEligibleAdUnits, with the condition tested the other way round.
     */
    fun getEligibleAdUnitNames(): List<String> {
        if (rewardedCaching.rewardedCachingEnabled) {
            return rewardedCaching.adUnitsToInit.toMutableList()
        }

        return mutableListOf(
            MultiMediationEligibility.instance.getDefaultAdUnitName(3)
        )
    }

}
