/*
 * Decides which parts of an interstitial caching feature are switched on, using three remote
 * runtime strings, the device country, payer state and stored impression history, and exposes the
 * resulting flags and runtime values to callers. initialize joins and parses the runtime into the
 * shared itCachingV3Runtime, then updateEligibility gates the whole feature and runs the
 * multiple-interstitial, rewarded-as-interstitial, backfill and reload-unit steps in that order.
 * Every flag starts false, so the accessors report defaults until initialize has run.
 * getAdLoadedBucketData blocks for up to 2000 ms while ceiling and floor CPMs for the current
 * loaded-ad bucket are computed on a background job.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.math.roundToInt

/**
 * The eligibility methods only ever switch the enabled flags from false to true, so calling
 * initialize again can turn more features on but never turns one off.
 */
class ITCachingV3: FeatureInterface {
    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: initialize")

        // If parsing fails, no eligibility check runs and every flag keeps its false default.
        if (!loadRuntime()) return

        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val data1 = AdmonMediation.instance.admonConfig.getRuntime("admon_caching_inter_set1")
        val data2 = AdmonMediation.instance.admonConfig.getRuntime("admon_caching_inter_set2")
        val data3 = AdmonMediation.instance.admonConfig.getRuntime("admon_caching_inter_set3")
        // All three parts must pass isValidString. If any one fails, the method returns before
        // parsing and before the health check, so nothing is reported for that case.
        if (!MediationUtil.isValidString(data1) || !MediationUtil.isValidString(data2) || !MediationUtil.isValidString(data3)) return false
        // The parts are joined in set1, set2, set3 order with "##" between them, so values "a",
        // "b" and "c" reach the parser as "a##b##c".
        val runtime = "$data1##$data2##$data3"
        val runtimeLoaded = itCachingV3Runtime.loadRuntime(runtime)
        // The health report receives both the raw joined string and the parsed runtime's toString,
        // so the input can be compared with what was parsed.
        FeatureHealth.checkRuntime("ITCachingV3", runtimeLoaded, runtime, itCachingV3Runtime.toString())
        return runtimeLoaded
    }

    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateEligibility")
        // Each failed check appends one "@"-terminated token to reason and its observed value to
        // data, and FeatureHealth receives them together.
        var reason = ""
        var data = ""
        var isFeatureEnabled = true

        // A negative runtimeId disables the whole feature, and none of the sub-feature checks
        // below run.
        if (itCachingV3Runtime.runtimeId < 0) {
            isFeatureEnabled = false
            reason += "runtime_variant@"
            data += "${itCachingV3Runtime.runtimeId}@"
        }
        FeatureHealth.checkEligibility("ITCachingV3", isFeatureEnabled, reason, data)
        if (!isFeatureEnabled) return

        // The flag is set before the country check, so isFeatureEnabled() can return true while an
        // excluded country leaves every sub-feature off.
        this.isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: feature enabled")

        val countryList = itCachingV3Runtime.excludeCountry
        val countryCode = AdmonMediation.instance.admonConfig.countryCode()
        var isExcludedForCountry = false

        // The country code is excluded when it appears in the list. A list holding exactly "1"
        // excludes every country except "us", so with countryCode "in" the result is excluded and
        // with "us" it is not.
        if (countryList.contains(countryCode) || (countryList.size == 1 && countryList[0] == "1" && countryCode != "us")) {
            isExcludedForCountry = true
        }
        // The country decision is tracked whether or not the country is excluded, and the third
        // argument is always "true".
        AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "country_eligibility", true.toString(), countryCode, isExcludedForCountry.toString(), "")
        if (isExcludedForCountry) return

        // The three checks are independent of each other. Dynamic bids are reached only through
        // the multiple-interstitial check, and reload ad-unit names are rewritten only when
        // reloadAdUnitCount is positive.
        updateMultipleInterstitialEligibility()
        updateRewardedVideoAsInterstitialEligibility()
        updateRewardedVideoBackfillAsInterstitialEligibility()
        if (itCachingV3Runtime.reloadAdUnitCount > 0) {
            updateReloadAdUnits()
        }
    }

    private suspend fun updateMultipleInterstitialEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateMultipleInterstitialEligibility")
        var isEligible = true
        var reason = ""
        var data = ""

        // This uses the same payerEligibleDiff as the dynamic bids check, so a failure here also
        // leaves dynamic bids unevaluated.
        if (!FeatureUtil.isPayerEligibleDiffEligible(itCachingV3Runtime.payerEligibleDiff)) {
            isEligible = false
            reason += "calendar_day@"
            data += "${AdmonMediation.instance.applicationData.calendarDay}@"
        }

        FeatureHealth.checkEligibility("ITCachingV3_MI", isEligible, reason, data)
        if (!isEligible) return

        isMultipleInterstitialsEnabled = true
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: multiple interstitials feature enabled")

        updateDynamicBidsEligibility()
    }

    private suspend fun updateRewardedVideoAsInterstitialEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateRewardedVideoAsInterstitialEligibility")
        var isEligible = true
        var reason = ""
        var data = ""

        // Index 0 is used for payers and 1 for everyone else. It selects the entry from every
        // two-element per-payer runtime array below.
        val payerStatusIndex = if (AdmonMediation.instance.applicationData.payerStatus) 0 else 1
        // The values for 1 and 14 bound every history query below, with the 14 value as start and
        // the 1 value as end.
        val endTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1L)
        val startTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(14L)

        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val dauLastNDays = historicalClient.getDauDaysLastNDays(startTimestamp, endTimestamp)
        val lastDayImpsCount = historicalClient.getImpsCountLastNDays(1, startTimestamp, endTimestamp)
        val last3DaysImpsCount = historicalClient.getImpsCountLastNDays(3, startTimestamp, endTimestamp)
        val lastDayRvImpsCount = historicalClient.getPlacementImpsCountLastNDays(1, startTimestamp, endTimestamp)
        val last3DaysRvImpsCount = historicalClient.getPlacementImpsCountLastNDays(3, startTimestamp, endTimestamp)

        // Rates per DAU day fall back to 0.0 when there are no DAU days, so the division never
        // runs with a zero divisor. For example, 30 impressions over 10 DAU days gives 3.0.
        var last3DaysImpsPerDau = if (dauLastNDays > 0) last3DaysImpsCount.toDouble() / dauLastNDays else 0.0
        var last1DayImpsPerDau = if (dauLastNDays > 0) lastDayImpsCount.toDouble() / dauLastNDays else 0.0

        var last3DaysRvImpsPerDau = if (dauLastNDays > 0) last3DaysRvImpsCount.toDouble() / dauLastNDays else 0.0
        var last1DayRvImpsPerDau = if (dauLastNDays > 0) lastDayRvImpsCount.toDouble() / dauLastNDays else 0.0
        // This is the ratio of three-day to one-day placement impressions, so 12 and 4 give 3.0.
        // The value -1.0 marks "no last-day impressions" and is checked for explicitly below.
        var last1DayV2ERatio = if (lastDayRvImpsCount > 0) last3DaysRvImpsCount.toDouble() / lastDayRvImpsCount else -1.0

        if (!FeatureUtil.isPayerEligibleDiffEligible(itCachingV3Runtime.payerEligibleDiffForRv)) {
            isEligible = false
            reason += "calendar_day@"
            data += "${AdmonMediation.instance.applicationData.calendarDay}@"
        }
        // The DAU-day count must strictly exceed the threshold, so a count equal to it fails.
        if (dauLastNDays <= itCachingV3Runtime.minW2eDauDaysForRv[payerStatusIndex]) {
            isEligible = false
            reason += "dau_days@"
            data += "$dauLastNDays@"
        }

        // A placement cap of -1.0 switches the test to overall three-day impressions per DAU day
        // against maxAvgW2eDauDaysForRv. Otherwise three-day placement impressions per DAU day are
        // tested. Both comparisons are strict, and criteriaForImps records which threshold was
        // used so it can be tracked.
        val (maxPlacementImps, criteriaForImps) = if (itCachingV3Runtime.maxAvgRvPlacementDauDayForRv[payerStatusIndex] == -1.0) {
            val maxPlacementImps = last3DaysImpsPerDau < itCachingV3Runtime.maxAvgW2eDauDaysForRv[payerStatusIndex]
            maxPlacementImps to itCachingV3Runtime.maxAvgW2eDauDaysForRv[payerStatusIndex]
        } else {
            val maxPlacementImps = last3DaysRvImpsPerDau < itCachingV3Runtime.maxAvgRvPlacementDauDayForRv[payerStatusIndex]
            maxPlacementImps to itCachingV3Runtime.maxAvgRvPlacementDauDayForRv[payerStatusIndex]
        }

        // The -1.0 sentinel always makes this false. rvToItRatio[0] is the ratio threshold and
        // rvToItRatio[1] selects the combining mode below.
        val minV2ERatio = last1DayV2ERatio != -1.0 && last1DayV2ERatio < itCachingV3Runtime.rvToItRatio[0]
        val rvToItRatioMode = itCachingV3Runtime.rvToItRatio[1].toInt()
        // Mode 0 requires both tests to pass, mode -1 ignores the ratio, and any other mode
        // accepts either one. For example, with mode 1, a failed impressions test and a passing
        // ratio test still leave the user eligible.
        when (rvToItRatioMode) {
            0 -> if (!maxPlacementImps || !minV2ERatio) {
                isEligible = false
                reason += "imps_eligibility@"
                data += "${maxPlacementImps}AND${minV2ERatio}@"
            }
            -1 -> if (!maxPlacementImps) {
                isEligible = false
                reason += "imps_eligibility@"
                data += "${maxPlacementImps}@"
            }
            else -> if (!maxPlacementImps && !minV2ERatio) {
                isEligible = false
                reason += "imps_eligibility@"
                data += "${maxPlacementImps}OR${minV2ERatio}@"
            }
        }

        // The tracking payloads are "@"-joined, so the thresholds and observed values used for the
        // decision can be read back from the event.
        val rvAsItData1 = "$dauLastNDays@${itCachingV3Runtime.minW2eDauDaysForRv[payerStatusIndex]}"
        val rvAsItData2 = "$last3DaysImpsPerDau@$last1DayImpsPerDau@$last3DaysRvImpsPerDau@$last1DayRvImpsPerDau@$criteriaForImps@$last1DayV2ERatio@$rvToItRatioMode"
        val rvAsItData3 = "${AdmonMediation.instance.applicationData.payerStatus}@${AdmonMediation.instance.applicationData.calendarDay}"

        // Tracking happens before the early return, so ineligible outcomes are recorded too.
        AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "rv_in_it_eligibility", isEligible.toString(), rvAsItData1, rvAsItData2, rvAsItData3)
        FeatureHealth.checkEligibility("ITCachingV3_RV_AS_IT", isEligible, reason, data)
        if (!isEligible) return

        isRewardedVideoInclusionEnabled = true
        // The multiplier is chosen per payer status with the same index as the thresholds.
        rewardedVideoInclusionMultipliers = itCachingV3Runtime.payerMultiplierForRv[payerStatusIndex]
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: rewarded video as interstitial feature enabled")
    }

    private fun updateRewardedVideoBackfillAsInterstitialEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateRewardedVideoBackfillAsInterstitialEligibility")
        var isEligible = true
        var reason = ""
        var data = ""

        // The backfill inclusion is gated only by the calendar-day rule for its own
        // payerEligibleDiffForVi value.
        if (!FeatureUtil.isPayerEligibleDiffEligible(itCachingV3Runtime.payerEligibleDiffForVi)) {
            isEligible = false
            reason += "calendar_day@"
            data += "${AdmonMediation.instance.applicationData.calendarDay}@"
        }

        FeatureHealth.checkEligibility("ITCachingV3_VI_AS_IT", isEligible, reason, data)
        if (!isEligible) return

        isRewardedVideoBackfillInclusionEnabled = true
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: rewarded video backfill as interstitial feature enabled")
    }

    /**
     * Every failing condition is collected before the health report, so one report can list
     * several reasons.
     */
    suspend fun updateDynamicBidsEligibility() {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateDynamicBidsEligibility")
        var isEligible = true
        var reason = ""
        var data = ""

        if (!FeatureUtil.isPayerEligibleDiffEligible(itCachingV3Runtime.payerEligibleDiff)) {
            isEligible = false
            reason += "calendar_day@"
            data += "${AdmonMediation.instance.applicationData.calendarDay}@"
        }

        val totalImps = AdmonMediation.instance.featureController.historicalClient.getRecordCountForAdType(1)
        // Fewer than 5 stored records for ad type 1 blocks dynamic bids, since the CPM math needs
        // revenue history.
        if (totalImps < minHistoricImpressionCount) {
            isEligible = false
            reason += "imps_eligibility@"
            data += "$totalImps@"
        }

        val bucketsSize = itCachingV3Runtime.adLoadedBuckets.size
        // getAdLoadedBucketData indexes all four bucket arrays with the same bucket index, so
        // differing lengths disable the feature.
        if (bucketsSize != itCachingV3Runtime.bucketCeilMultiplier.size || bucketsSize != itCachingV3Runtime.bucketFloorMultiplier.size || bucketsSize != itCachingV3Runtime.bucketReloadCap.size) {
            isEligible = false
            reason += "runtime_invalid@"
            data += "$bucketsSize@"
        }

        FeatureHealth.checkEligibility("ITCachingV3_DB", isEligible, reason, data)
        if (!isEligible) return

        isDynamicBidsEnabled = true
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: dynamic bids feature enabled")
    }

    /**
     * The rewrite happens in place on the runtime list with case-sensitive replacement of every
     * occurrence, so "IT1" becomes "interstitial_1". Callers of getReloadAdUnits see the rewritten
     * names.
     */
    private fun updateReloadAdUnits() {
        val size = itCachingV3Runtime.reloadAdUnits.size
        for (i in 0 until size) {
            val reloadAdUnit = itCachingV3Runtime.reloadAdUnits[i]
            val newReloadAdUnit = reloadAdUnit.replace("IT", "interstitial_", false)
                    .replace("RV", "VIDEO_", false)
            itCachingV3Runtime.reloadAdUnits[i] = newReloadAdUnit
        }
    }

    fun getAdLoadedBucketData(): ITCachingV3BucketData? {
        Logger.d("Feature:", "ITCachingV3: getAdLoadedBucketData")
        // The method returns null when dynamic bids are off, no bucket matches, the job throws, or
        // the 2000 ms wait runs out.
        if (!isDynamicBidsEnabled) return null
        val deferred = CompletableDeferred<ITCachingV3BucketData?>()

        // The work runs on a job from ExecutorUtil while the caller blocks on the deferred result
        // further down.
        val job = ExecutorUtil.launchDefault {
            try {
                val maxController = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController
                val adLoadedForSession = maxController?.getInterstitialAdTypeLoadedCount() ?: 0

                val len = itCachingV3Runtime.adLoadedBuckets.size
                var bucket = -1
                // The buckets are read as ascending thresholds, and the last index whose threshold
                // is not above the session's loaded count wins. With buckets [0, 2, 5] and 3
                // loaded ads, the result is bucket 1.
                for (i in 0 until len) {
                    if (itCachingV3Runtime.adLoadedBuckets[i] <= adLoadedForSession) {
                        bucket = i
                    } else {
                        break
                    }
                }
                if (bucket == -1) {
                    deferred.complete(null)
                    return@launchDefault
                }

                // The history is sorted ascending so that the percentile indexes below pick order
                // statistics.
                val revenueHistory = AdmonMediation.instance.featureController.historicalClient
                        .getRevenueLatestNImps(1, itCachingV3Runtime.priceHistImps)
                        .sorted()

                val bucketCeilMultipliers = itCachingV3Runtime.bucketCeilMultiplier[bucket]
                val bucketFloorMultipliers = itCachingV3Runtime.bucketFloorMultiplier[bucket]
                // Without at least two ceiling multipliers, the ceiling stays "1000.0" and the
                // tracking pair stays empty.
                var cpmCeil = "1000.0"
                // Tracking pairs of "name@multiplier"; empty name and multiplier when unused
                var metaCeil = "@"
                // Revenue values are multiplied by 1000 to give a CPM.
                val averageCpm = revenueHistory.average() * 1000

                if (bucketCeilMultipliers.size >= 2) {
                    // The index is round(n × p) − 1, with 0.0 used when the rounded count is zero.
                    // For n = 10, 80% gives index 7 and 85% and 90% both give index 8, since
                    // roundToInt rounds 8.5 up.
                    var percentileValue80 = if ((revenueHistory.size * 0.80).roundToInt() > 0) revenueHistory[(revenueHistory.size * 0.80).roundToInt() - 1] * 1000 else 0.0
                    var percentileValue85 = if ((revenueHistory.size * 0.85).roundToInt() > 0) revenueHistory[(revenueHistory.size * 0.85).roundToInt() - 1] * 1000 else 0.0
                    var percentileValue90 = if ((revenueHistory.size * 0.9).roundToInt() > 0) revenueHistory[(revenueHistory.size * 0.9).roundToInt() - 1] * 1000 else 0.0

                    val percentileValue = (percentileValue80 + percentileValue85 + percentileValue90) / 3
                    val ceil1 = bucketCeilMultipliers[0] * averageCpm
                    val ceil2 = bucketCeilMultipliers[1] * percentileValue

                    // The ceiling is the larger of the two candidates, and ties go to cm2. An
                    // average of 2.0 × 1.5 = 3.0 beats a percentile of 2.5 × 1.0, so cm1 is
                    // chosen.
                    if (ceil1 > ceil2) {
                        cpmCeil = ceil1.toString()
                        metaCeil = "cm1@${bucketCeilMultipliers[0]}"
                    } else {
                        cpmCeil = ceil2.toString()
                        metaCeil = "cm2@${bucketCeilMultipliers[1]}"
                    }
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateDynamicBids: ceil - $cpmCeil percentileValue - $percentileValue80 averageCpm - $averageCpm")
                }

                var cpmFloor = "0.0"
                var metaFloor = "@"
                val maxLoadedCpm = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController?.getInterstitialAdTypeMaxLoadedCpm() ?: 0.0

                if (bucketFloorMultipliers.size >= 2) {
                    // A max loaded CPM of 0.0, also the value when the controller is missing,
                    // leaves only the average-based floor. Otherwise the smaller candidate wins,
                    // and ties go to fm2.
                    if (maxLoadedCpm == 0.0) {
                        cpmFloor = (bucketFloorMultipliers[0] * averageCpm).toString()
                        metaFloor = "fm1@${bucketFloorMultipliers[0]}"
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateDynamicBids: floor - $cpmFloor averageCpm - $averageCpm")
                    } else {
                        val floor1 = bucketFloorMultipliers[0] * averageCpm
                        val floor2 = bucketFloorMultipliers[1] * maxLoadedCpm
                        if (floor1 < floor2) {
                            cpmFloor = floor1.toString()
                            metaFloor = "fm1@${bucketFloorMultipliers[0]}"
                        } else {
                            cpmFloor = floor2.toString()
                            metaFloor = "fm2@${bucketFloorMultipliers[1]}"
                        }
                        Logger.d("Mediation: Max: Feature:", "ITCachingV3: updateDynamicBids: floor - $cpmFloor maxInterstitialCpm - $maxLoadedCpm averageCpm - $averageCpm")
                    }
                }
                val reloadCap = itCachingV3Runtime.bucketReloadCap[bucket]
                // The tracking string reads as
                // averageCpm@floorName@floorMultiplier@ceilName@ceilMultiplier, with empty fields
                // for unused pairs.
                val trackingData = "$averageCpm@$metaFloor@$metaCeil"

                deferred.complete(ITCachingV3BucketData(bucket, cpmCeil, cpmFloor, reloadCap, trackingData))

            } catch (e: Exception) {
                Logger.e("Feature:", "ITCachingV3: getAdLoadedBucketData exception", e)
                deferred.complete(null)
            }
        }


        return try {
            // withTimeout throws when 2000 ms pass. The catch below then cancels the background
            // job and returns null.
            runBlocking { withTimeout(2000L) { deferred.await() } }
        } catch (e: Exception) {
            Logger.e("Feature:", "ITCachingV3: Exception in getAdLoadedBucketDataAsync return block", e)
            job.cancel()
            null
        }
    }

    /**
     * Returns 0.0 with fewer than 5 records for ad type 1. Otherwise it returns reloadCpmThreshold
     * × average CPM of the latest priceHistImps, so a threshold of 0.8 and average revenue of
     * 0.002 give 0.8 × 2.0 = 1.6.
     */
    suspend fun getReloadCpmThresholdForIt(): Double {
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val totalImps = historicalClient.getRecordCountForAdType(1)
        if (totalImps < minHistoricImpressionCount) return 0.0
        val averageCpm = historicalClient.getAverageRevenueOfLastNImpressions(1, itCachingV3Runtime.priceHistImps) * 1000
        return itCachingV3Runtime.reloadCpmThreshold * averageCpm
    }

    /**
     * Same computation as getReloadCpmThresholdForIt, but for ad type 3 records.
     */
    suspend fun getReloadCpmThresholdForRv(): Double {
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val totalImps = historicalClient.getRecordCountForAdType(3)
        if (totalImps < minHistoricImpressionCount) return 0.0
        val averageCpm = historicalClient.getAverageRevenueOfLastNImpressions(3, itCachingV3Runtime.priceHistImps) * 1000
        return itCachingV3Runtime.reloadCpmThreshold * averageCpm
    }

    /**
     * This single parsed runtime is written by loadRuntime and by updateReloadAdUnits and read by
     * every getter below.
     */
    private val itCachingV3Runtime = ITCachingV3Runtime()
    private val minHistoricImpressionCount = 5
    /**
     * The value -1 means not yet computed. The first read of maxInterstitialAdUnits fills it in.
     */
    private var maxInterstitialAdUnitsForMemory = -1

    private fun getMaxInterstitialAdUnitsForMemory(): Int {
        val availableMemory = DeviceUtil.getAvailableMemory().toInt()
        var selectedBucket: Int = -1

        // The thresholds are read as ascending, and the highest one met by available memory is
        // chosen. With minMemoryBucket [512, 1024] and 800 available, index 0 is chosen. When no
        // threshold is met, the result is 1.
        for (i in 0 until itCachingV3Runtime.minMemoryBucket.size) {
            if (availableMemory >= itCachingV3Runtime.minMemoryBucket[i]) {
                selectedBucket = i
            } else {
                break
            }
        }
        if (selectedBucket == -1) return 1
        val maxAdUnits = itCachingV3Runtime.maxInterstitialAdUnitsBucket[selectedBucket]
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: getMaxInterstitialAdUnitsForMemory - availableMemory=$availableMemory, selectedBucket=$selectedBucket, maxAdUnits=$maxAdUnits")
        return maxAdUnits
    }

    private var isFeatureEnabled: Boolean = false
    fun isFeatureEnabled() = isFeatureEnabled
    private var isRewardedVideoInclusionEnabled: Boolean = false
    fun isRewardedVideoInclusionEnabled() = isRewardedVideoInclusionEnabled
    var isMultipleInterstitialsEnabled: Boolean = false
        private set
    private var isRewardedVideoBackfillInclusionEnabled: Boolean = false
    fun isRewardedVideoBackfillInclusionEnabled() = isRewardedVideoBackfillInclusionEnabled
    var isDynamicBidsEnabled: Boolean = false
        private set
    private var rewardedVideoInclusionMultipliers: Double = 0.0
    fun getRewardedVideoInclusionMultipliers() = rewardedVideoInclusionMultipliers

    val minMemoryAvailable: Int get() = itCachingV3Runtime.minMemoryAvailable
    /**
     * Only the runtime value 1 maps to true; every other value maps to false.
     */
    val floorSwitch: Boolean get() = itCachingV3Runtime.floorSwitch == 1
    fun getMinFloorSwitchForRv(): Boolean = itCachingV3Runtime.minFloorSwitchForRv == 1
    /**
     * Memory is measured once and cached, so later changes in available memory do not change the
     * result.
     */
    val maxInterstitialAdUnits: Int get() {
        if (maxInterstitialAdUnitsForMemory == -1) {
            maxInterstitialAdUnitsForMemory = getMaxInterstitialAdUnitsForMemory()
        }
        return maxInterstitialAdUnitsForMemory
    }

    /**
     * A runtime value of -1 falls back to 30.
     */
    val timeToInitialize: Int get() = if (itCachingV3Runtime.timeToInitialize == -1) 30 else itCachingV3Runtime.timeToInitialize
    fun getReloadAdUnits(): List<String> = itCachingV3Runtime.reloadAdUnits
    fun getReloadAdUnitCount(): Int = itCachingV3Runtime.reloadAdUnitCount
    val retryTimeGap: List<Int> get() = itCachingV3Runtime.retryTimeGap
    val localTimeFloorModifier: List<Pair<Pair<Int, Int>, Double>> get() = itCachingV3Runtime.localTimeFloorModifier
    val reloadNotShownCooldown: Int get() = itCachingV3Runtime.reloadNotShownCooldown

    /**
     * The CPM values are carried as strings, with "1000.0" and "0.0" as defaults when too few
     * multipliers exist.
     */
    data class ITCachingV3BucketData(
        val bucket: Int,
        val cpmCeil: String,
        val cpmFloor: String,
        val reloadCap: Int,
        val trackingData: String)
}
