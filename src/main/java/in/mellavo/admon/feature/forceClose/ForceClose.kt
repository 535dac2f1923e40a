/*
 * Decides whether a displayed ad should be closed automatically, and schedules that close, with
 * separate settings for placement types 1, 3 and 5 (the it, rv and midIt values). initialize loads
 * the runtime strings picked by experiment variant into ForceCloseRuntime, checks each placement's
 * eligibility, then picks each placement's close time from the user's cohort bucket. When an ad is
 * displayed, onAdDisplayed starts delayed jobs that set isGrantApproved and
 * isForceCloseTimeReached. Every path then goes through closeCurrentAd, which closes only when
 * both flags are set, the ad was not clicked and the app is paused. onAppResume cancels the jobs
 * and clears these flags for the next ad.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job

internal class ForceClose : FeatureInterface {

    /**
     * Set by the eligibility checks: a placement is enabled only when its runtime loaded and all
     * of its eligibility checks passed.
     */
    private var isItFeatureEnabled = false
    private var isRvFeatureEnabled = false
    private var isMidItFeatureEnabled = false
    private val forceCloseRuntime: ForceCloseRuntime
    private val forceCloseConfig: ForceCloseConfig

    /**
     * Set by loadRuntime from the loader's result; eligibility is checked only for placements
     * whose runtime loaded.
     */
    private var isItRuntimeEnabled = false
    private var isRvRuntimeEnabled = false
    private var isMidItRuntimeEnabled = false

    /**
     * Seconds until the current ad is closed, set on each display by
     * forceCloseTimeBasedOnPlacement; -1 means no close time, and it also stays -1 until an ad
     * qualifies.
     */
    internal var forceCloseTime = -1
        private set
    /**
     * Per-placement close times in seconds, fixed once by updateSessionValues; they stay 0 for
     * placements that are not enabled.
     */
    private var itForceCloseTime = 0
    private var rvForceCloseTime = 0
    private var midItForceCloseTime = 0
    private var rvInItForceCloseTime = 0
    private var rvInMidItForceCloseTime = 0
    /**
     * closeCurrentAd closes only when isGrantApproved and isForceCloseTimeReached are both true
     * and isAdClicked is false; onAppResume clears all three.
     */
    private var isAdClicked = false
    private var isGrantApproved = false
    private var isForceCloseTimeReached = false
    /**
     * Set after a close; nothing in this class clears it.
     */
    private var didForceCloseAd = false

    /**
     * Handles of the delayed tasks, kept so onAppResume can cancel them if the user returns before
     * they fire.
     */
    private var runningAdGrantJob: Job? = null
    private var runningForceCloseJob: Job? = null

    init {
        forceCloseRuntime = ForceCloseRuntime()
        forceCloseConfig = ForceCloseConfig()
    }

    override suspend fun initialize() {
        Logger.d(filter = "Feature:", message = "ForceClose: initialize")
        // Without any loaded runtime the rest is skipped, so every placement stays disabled and
        // shouldCloseAd returns false.
        if (!loadRuntime()) return
        updateEligibility()
        // updateSessionValues reads the enabled flags, so it must run after updateEligibility.
        updateSessionValues()
        // Supplies the per-network lists that shouldCloseAd checks when a runtime's network
        // setting is not "all".
        forceCloseConfig.initialize()
    }

    override fun loadRuntime(): Boolean {
        var itRuntime = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_set1")
        val itRuntime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_set2")
        // Both sets must be valid strings for the placement to load, even though the variant uses
        // only one; a variant other than 1 or 2 selects an empty string.
        val isItSuccessful = MediationUtil.isValidString(itRuntime) && MediationUtil.isValidString(itRuntime2)
        val itVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_force_close")
        itRuntime = when (itVariant) {
            1 -> {
                itRuntime
            }
            2 -> {
                itRuntime2
            }
            else -> {
                ""
            }
        }
        if (isItSuccessful) {
            isItRuntimeEnabled = forceCloseRuntime.loadItRuntime(itRuntime)
        } else {
            // Clearing the string only changes what FeatureHealth reports.
            itRuntime = ""
        }

        val rvRuntime1 = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_w2e_set1")
        val rvRuntime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_w2e_set2")
        val isRvSuccessful = MediationUtil.isValidString(rvRuntime1) && MediationUtil.isValidString(rvRuntime2)
        val rvVariant =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_force_close")
        var rvRuntime = when (rvVariant) {
            1 -> {
                rvRuntime1
            }
            2 -> {
                rvRuntime2
            }
            else -> {
                ""
            }
        }
        if (isRvSuccessful) {
            isRvRuntimeEnabled = forceCloseRuntime.loadRvRuntime(rvRuntime)
        } else {
            rvRuntime = ""
        }

        val midItRuntime1 = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_mid_set1")
        val midItRuntime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_mid_set2")
        val isMidItSuccessful = MediationUtil.isValidString(midItRuntime1) && MediationUtil.isValidString(midItRuntime2)
        // Mid-puzzle runtime follows the interstitial experiment variant
        var midItRuntime = when (itVariant) {
            1 -> {
                midItRuntime1
            }
            2 -> {
                midItRuntime2
            }
            else -> {
                ""
            }
        }
        if (isMidItSuccessful) {
            isMidItRuntimeEnabled = forceCloseRuntime.loadMidItRuntime(midItRuntime)
        } else {
            midItRuntime = ""
        }

        // Reports the three selected strings joined by && together with the parsed runtime.
        FeatureHealth.checkRuntime("ForceClose", isItRuntimeEnabled || isRvRuntimeEnabled || isMidItRuntimeEnabled, "$itRuntime&&$rvRuntime&&$midItRuntime", forceCloseRuntime.toString())
        // True when at least one placement loaded, which lets initialize go on.
        return (isItRuntimeEnabled || isRvRuntimeEnabled || isMidItRuntimeEnabled)
    }

    override suspend fun updateEligibility() {
        Logger.d(filter = "Feature:", message = "ForceClose: updateEligibility")
        if (isItRuntimeEnabled) updateItEligibility()
        if (isRvRuntimeEnabled) updateRvEligibility()
        if (isMidItRuntimeEnabled) updateMidItEligibility()
    }

    private fun updateItEligibility() {
        var isFeatureEligible = true
        val failedEligibilityKeys = StringBuilder()
        val failedEligibilityValue = StringBuilder()

        if (!forceCloseRuntime.itSwitch) {
            isFeatureEligible = false
            failedEligibilityKeys.append("ad_switch@")
            failedEligibilityValue.append(forceCloseRuntime.itSwitch).append("@")
        }
        if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.itPayerFlag)) {
            isFeatureEligible = false
            failedEligibilityKeys.append("payer_flag@")
            failedEligibilityValue.append(AdmonMediation.instance.applicationData.payerStatus).append("@")
        }
        // forceCloseTimeForCohort indexes the time lists with a bucket index, so each time list must
        // be the same size as the bucket list. A mismatch disables the placement instead of
        // risking an out-of-range index.
        if (forceCloseRuntime.itCohortBucket.size != forceCloseRuntime.itForceCloseTime.size) {
            isFeatureEligible = false
            failedEligibilityKeys.append("feature_runtime").append("@")
            failedEligibilityValue.append(forceCloseRuntime.itCohortBucket.size)
                .append("_").append(forceCloseRuntime.itForceCloseTime.size).append("@")
        }
        // The rv-in-it time list is indexed by the same bucket index, so it must match the bucket
        // list in size too.
        if (forceCloseRuntime.itCohortBucket.size != forceCloseRuntime.forceCloseRvInItTime.size) {
            isFeatureEligible = false
            failedEligibilityKeys.append("feature_runtime").append("@")
            failedEligibilityValue.append(forceCloseRuntime.itCohortBucket.size)
                .append("_").append(forceCloseRuntime.forceCloseRvInItTime.size).append("@")
        }

        // Each failed check adds its key and observed value, each ending in @. For example, 3
        // buckets with 2 times adds feature_runtime@ and 3_2@.
        FeatureHealth.checkEligibility("ForceCloseIT", isFeatureEligible, failedEligibilityKeys.toString(), failedEligibilityValue.toString())
        if (!isFeatureEligible) return
        isItFeatureEnabled = true
        Logger.d(filter = "Feature:", message = "ForceClose: interstitial: feature enabled")
    }

    private fun updateRvEligibility() {
        var isFeatureEligible = true
        val failedEligibilityKeys = StringBuilder()
        val failedEligibilityValue = StringBuilder()

        if (!forceCloseRuntime.rvSwitch) {
            isFeatureEligible = false
            failedEligibilityKeys.append("ad_switch@")
            failedEligibilityValue.append(forceCloseRuntime.rvSwitch).append("@")
        }
        if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.rvPayerFlag)) {
            isFeatureEligible = false
            failedEligibilityKeys.append("payer_flag@")
            failedEligibilityValue.append(AdmonMediation.instance.applicationData.payerStatus).append("@")
        }
        // Only one time list is checked here, since this placement has no cross-shown time.
        if (forceCloseRuntime.rvCohortBucket.size != forceCloseRuntime.rvForceCloseTime.size) {
            isFeatureEligible = false
            failedEligibilityKeys.append("feature_runtime").append("@")
            failedEligibilityValue.append(forceCloseRuntime.rvCohortBucket.size)
                .append("_").append(forceCloseRuntime.rvForceCloseTime.size).append("@")
        }

        FeatureHealth.checkEligibility("ForceCloseRV", isFeatureEligible, failedEligibilityKeys.toString(), failedEligibilityValue.toString())
        if (!isFeatureEligible) return
        isRvFeatureEnabled = true
        Logger.d(filter = "Feature:", message = "ForceClose: video: feature enabled")
    }

    private fun updateMidItEligibility() {
        var isFeatureEligible = true
        val failedEligibilityKeys = StringBuilder()
        val failedEligibilityValue = StringBuilder()

        if (!forceCloseRuntime.midItSwitch) {
            isFeatureEligible = false
            failedEligibilityKeys.append("ad_switch@")
            failedEligibilityValue.append(forceCloseRuntime.midItSwitch).append("@")
        }
        if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.midItPayerFlag)) {
            isFeatureEligible = false
            failedEligibilityKeys.append("payer_flag@")
            failedEligibilityValue.append(AdmonMediation.instance.applicationData.payerStatus).append("@")
        }
        if (forceCloseRuntime.midItCohortBucket.size != forceCloseRuntime.midItForceCloseTime.size) {
            isFeatureEligible = false
            failedEligibilityKeys.append("feature_runtime").append("@")
            failedEligibilityValue.append(forceCloseRuntime.midItCohortBucket.size)
                .append("_").append(forceCloseRuntime.midItForceCloseTime.size).append("@")
        }
        if (forceCloseRuntime.midItCohortBucket.size != forceCloseRuntime.forceCloseRvInMidItTime.size) {
            isFeatureEligible = false
            failedEligibilityKeys.append("feature_runtime").append("@")
            failedEligibilityValue.append(forceCloseRuntime.midItCohortBucket.size)
                .append("_").append(forceCloseRuntime.forceCloseRvInMidItTime.size).append("@")
        }

        FeatureHealth.checkEligibility("ForceCloseMP", isFeatureEligible, failedEligibilityKeys.toString(), failedEligibilityValue.toString())
        if (!isFeatureEligible) return
        isMidItFeatureEnabled = true
        Logger.d(filter = "Feature:", message = "ForceClose: midPuzzleAds: feature enabled")
    }

    private fun isItFeatureEnabled(): Boolean {
        return isItFeatureEnabled
    }

    private fun isRvFeatureEnabled(): Boolean {
        return isRvFeatureEnabled
    }

    private fun isMidItFeatureEnabled(): Boolean {
        return isMidItFeatureEnabled
    }

    /**
     * True once any placement passed eligibility; onAdClicked and onUserRewarded use it as a
     * guard.
     */
    private fun isFeatureStarted(): Boolean {
        return (isItFeatureEnabled() || isRvFeatureEnabled() || isMidItFeatureEnabled())
    }

    fun didForceCloseAd(): Boolean {
        return didForceCloseAd
    }

    private fun updateSessionValues() {
        if (isItFeatureEnabled()) {
            // Both it times use the same bucket list, so one bucket index selects from each list.
            itForceCloseTime = forceCloseTimeForCohort(forceCloseRuntime.itCohortBucket, forceCloseRuntime.itForceCloseTime)
            rvInItForceCloseTime = forceCloseTimeForCohort(forceCloseRuntime.itCohortBucket, forceCloseRuntime.forceCloseRvInItTime)
        }
        if (isRvFeatureEnabled()) {
            rvForceCloseTime = forceCloseTimeForCohort(forceCloseRuntime.rvCohortBucket, forceCloseRuntime.rvForceCloseTime)
        }
        if (isMidItFeatureEnabled()) {
            midItForceCloseTime = forceCloseTimeForCohort(forceCloseRuntime.midItCohortBucket, forceCloseRuntime.midItForceCloseTime)
            rvInMidItForceCloseTime = forceCloseTimeForCohort(forceCloseRuntime.midItCohortBucket, forceCloseRuntime.forceCloseRvInMidItTime)
        }
    }

    private fun forceCloseTimeForCohort(cohortBuckets: List<Int>, forceCloseTimes: List<Int>): Int {
        // The eligibility size checks make an index that is valid for cohortBuckets valid for
        // forceCloseTimes too. For example, with times [5, 8, 12] an index of 1 gives 8 seconds.
        val index = FeatureUtil.getCohortBucketIndex(cohortBuckets)
        return forceCloseTimes[index]
    }

    fun getForceCloseTime(): Int {
        return forceCloseTime
    }

    private fun shouldCloseAd(mediationGamePlacementType: Int, networkName: String): Boolean {
        // A placement qualifies only if it is enabled and its runtime network setting is "all"
        // (any case) or the network name is in the matching config list; other types never
        // qualify.
        return when (mediationGamePlacementType) {
            1 -> {
                isItFeatureEnabled() &&
                    (
                        forceCloseRuntime.itEnabledNetworks.equals("all", true) ||
                            forceCloseConfig.itEnabledNetworkFromJson.contains(networkName)
                        )
            }
            3 -> {
                isRvFeatureEnabled() &&
                    (
                        forceCloseRuntime.rvEnabledNetworks.equals("all", true) ||
                            forceCloseConfig.rvEnabledNetworkFromJson.contains(networkName)
                        )
            }
            5 -> {
                isMidItFeatureEnabled() &&
                    (
                        forceCloseRuntime.midItEnabledNetworks.equals("all", true) ||
                            forceCloseConfig.midItEnabledNetworkFromJson.contains(networkName)
                        )
            }
            else -> false
        }
    }

    private fun forceCloseTimeBasedOnPlacement(
        mediationGamePlacementType: Int,
        isRvShownAsIt: Boolean,
        isRvShownAsMidInt: Boolean
    ): Int {
        return when (mediationGamePlacementType) {
            1 -> {
                // A rewarded ad shown in placement 1 uses the rv-in-it time directly.
                if (isRvShownAsIt) rvInItForceCloseTime else itForceCloseTime
            }
            3 -> {
                rvForceCloseTime
            }
            5 -> {
                // A rv-in-mid time of -1 falls back to the mid time, so a rewarded ad in placement
                // 5 can still be closed on the mid schedule.
                if (isRvShownAsMidInt && rvInMidItForceCloseTime != -1) rvInMidItForceCloseTime
                else midItForceCloseTime
            }
            else -> -1
        }
    }

    fun onAppResume() {
        // Cancelling both jobs stops a pending close from firing after the user is back in the
        // app.
        runningAdGrantJob?.apply { if (isActive) this.cancel() }
        runningForceCloseJob?.apply { if (isActive) this.cancel() }

        runningAdGrantJob = null
        runningForceCloseJob = null

        isAdClicked = false
        isForceCloseTimeReached = false
        isGrantApproved = false
    }

    fun onAdDisplayed(placementType: Int, networkName: String, mediationAdType: Int) {
        // mediationAdType 3 in placement 1 or 5 marks a rewarded ad shown in another slot; in
        // placement 3 it is the plain rewarded flow.
        val isRvShownAsIt = (mediationAdType == 3 && placementType == 1)
        val isRvShownAsMidInt = (mediationAdType == 3 && placementType == 5)
        val watchToEarnFlow = (mediationAdType == 3 && placementType == 3)

        // Such cross-shown ads return here unless the runtime allows force close for them.
        if ((isRvShownAsIt && !forceCloseRuntime.forceCloseRvInIt) || (isRvShownAsMidInt && !forceCloseRuntime.showRvAsMidPuzzleAd)) {
            return
        }

        if (!shouldCloseAd(placementType, networkName)) {
            return
        }

        Logger.d(filter = "Feature:", message = "ForceClose: Ad eligible for force close")
        // In the rewarded flow the close comes at the later of 15 seconds and forceCloseTime, if
        // the app is still paused and the ad was not clicked. With 10, the time flag is set at 10
        // s but the close waits for the grant at 15 s. With 20, the grant at 15 s finds the time
        // flag unset, so the close comes at 20 s.
        if (watchToEarnFlow) {
            // Rewarded videos only get the grant approved after 15 seconds
            runningAdGrantJob = ExecutorUtil.scheduleTask(
                {
                    // The task also tries the close itself, since the time job may already have
                    // fired.
                    isGrantApproved = true
                    closeCurrentAd()
                },
                15000,
                { exception ->
                    Logger.e(filter = "Feature:", "Could not schedule grant approved from force close", exception)
                }
            )
        } else {
            // Other flows need no grant wait, so only the time job gates the close.
            isGrantApproved = true
        }

        forceCloseTime = forceCloseTimeBasedOnPlacement(placementType, isRvShownAsIt, isRvShownAsMidInt)

        // With -1 no time job is scheduled; a grant job already started still fires, but
        // closeCurrentAd returns because isForceCloseTimeReached stays false.
        if (forceCloseTime == -1) {
            Logger.d(filter = "Feature:", message = "ForceClose this gamePlacement is not eligible for ForceClose")
            return
        }

        Logger.d(filter = "Feature:", message = "ForceClose: closing ad in $forceCloseTime seconds")

        // The delay turns seconds into milliseconds, e.g. 12 becomes 12000.
        runningForceCloseJob = ExecutorUtil.scheduleTask(
            {
                isForceCloseTimeReached = true
                closeCurrentAd()
            },
            forceCloseTime * 1000L,
            { exception ->
                Logger.e(filter = "Feature:", "Could not schedule force close of ad", exception)
            }
        )
    }

    fun onUserRewarded() {
        // Goes on when the app is paused or any placement is enabled; closeCurrentAd then checks
        // every condition again.
        if (!AdmonMediation.instance.applicationData.appPause && !isFeatureStarted()) return
        // A reward counts as the grant, so a close already due from the time job can happen now
        // instead of waiting for the 15-second task.
        isGrantApproved = true
        closeCurrentAd()
    }

    fun onAdClicked() {
        if (!isFeatureStarted()) return
        // A click blocks every later close until onAppResume resets it.
        isAdClicked = true
    }

    private fun closeCurrentAd() {
        Logger.d(
            filter = "Feature:",
            "ForceClose: closing current ad" +
                " isAdClicked - $isAdClicked" +
                " isAppPause - ${AdmonMediation.instance.applicationData.appPause}" +
                " grantApproved - $isGrantApproved" +
                " onForceCloseTimeReached - $isForceCloseTimeReached"

        )
        // appPause must be true, so the close happens only while the app is paused behind the ad.
        if (isAdClicked || !AdmonMediation.instance.applicationData.appPause || !isGrantApproved || !isForceCloseTimeReached) {
            return
        }

        AdmonMediation.instance.featureController.featurePlatform.forceCloseAd()
        didForceCloseAd = true
        // Clearing both flags stops a later task or reward callback from closing again.
        isGrantApproved = false
        isForceCloseTimeReached = false
    }

    fun getRvShownAsMidPuzzleFlag(): Boolean {
        return forceCloseRuntime.showRvAsMidPuzzleAd
    }

    /**
     * Property form of getRvShownAsMidPuzzleFlag, reading the runtime flag on each access.
     */
    internal val rvShownAsMidPuzzleFlag: Boolean get() = getRvShownAsMidPuzzleFlag()
}
