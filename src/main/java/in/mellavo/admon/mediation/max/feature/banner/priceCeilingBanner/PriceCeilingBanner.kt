/*
 * Computes per-user CPM ceiling and floor values for banner ads from recent impression prices and
 * publishes them as text in cpmCeilToSet and cpmFloorToSet. initialize must run first: it loads
 * the built-in runtime from two config strings, restores persisted data from a per-game JSON file,
 * merges the runtime into the persisted copy and decides eligibility. After that, each banner
 * impression reported through updateBannerImpressionReceived is placed in a bucket by today's
 * impression count and stored. The stored prices then either decide enablement or, once enabled,
 * recompute both values. All methods share priceCeilingBannerData and priceCeilingBannerRuntime,
 * and the persisted state is written to disk only when saveData is called.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class PriceCeilingBanner : FeatureInterface {
    /**
     * Persisted state: daily and per-bucket impression counts, stored CPM lists, current ceiling
     * and floor, the two flags and a stored copy of the runtime; loadData reads it and saveData
     * writes it.
     */
    private val priceCeilingBannerData = PriceCeilingBannerData()
    /**
     * Built-in runtime parsed from config on each initialize; its bucket layout reaches the stored
     * copy only through updateSessionRuntime.
     */
    private val priceCeilingBannerRuntime = PriceCeilingBannerRuntime()
    /**
     * Ceiling as text for the caller to apply; empty when the feature is not eligible, and left
     * unchanged while eligible but not yet enabled.
     */
    var cpmCeilToSet = ""
        private set
    /**
     * Floor as text, set and cleared together with cpmCeilToSet.
     */
    var cpmFloorToSet = ""
        private set

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialize
    //////////////////////////////////////////////////////////////////////////////////////////////////
    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: initialize")

        // Without a runtime nothing else runs; the later steps read the stored runtime with !!,
        // which updateSessionRuntime sets, so this order must stay.
        if (!loadRuntime())
            return

        // Data must be loaded before updateSessionValues merges the runtime into it, and
        // updateEligibility reads the stored runtime that this merge makes non-null.
        loadData()
        updateSessionValues()
        updateEligibility()
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Load Runtime
    //////////////////////////////////////////////////////////////////////////////////////////////////
    override fun loadRuntime(): Boolean {
        // Android and iOS read different config keys, and both the control and the variant string
        // must be valid for the feature to load.
        val pcbControlRuntime = AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "ampcb_control" else "ampcb_control_ios")
        val pcbVariantRuntime = AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "ampcb_var" else "ampcb_var_ios")

        if (MediationUtil.isValidString(pcbControlRuntime) && MediationUtil.isValidString(pcbVariantRuntime)) {
            // The two strings are joined with "##" into one text that
            // priceCeilingBannerRuntime.loadRuntime parses; the result is reported to
            // FeatureHealth together with the runtime's string form.
            val runtime = pcbControlRuntime + "##" + pcbVariantRuntime
            val hasRuntime = priceCeilingBannerRuntime.loadRuntime(runtime)
            FeatureHealth.checkRuntime("PriceCeilingBanner", hasRuntime, runtime, priceCeilingBannerRuntime.toString())
            return hasRuntime
        }

        // Missing or invalid config in either string disables the feature for this session, and
        // nothing is reported to health.
        return false
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Load and Save Data
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun loadData() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadData")

        try {
            // Read failures are caught by the outer handler and parse failures by the inner one,
            // so a missing or corrupt file leaves the data as it was and initialize continues.
            val pcbDataStr = FileManager.readFile(getPcbFileName())
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadData: loaded - $pcbDataStr")

            if (MediationUtil.isValidString(pcbDataStr)) {
                try {
                    priceCeilingBannerData.parseJson(Json.parseToJsonElement(pcbDataStr).jsonObject)
                } catch (ex: Exception) {
                    Logger.e("Data:", "PriceCeilingBanner: Could not parse data of loadData $pcbDataStr", ex)
                }
            }
        } catch (ex: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse data of loadData", ex)
        }
    }

    /**
     * Called from outside the class; nothing here persists data otherwise, so counts and lists
     * gathered since loadData are kept only if this runs.
     */
    fun saveData() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: saveData")

        try {
            val jsonObject = priceCeilingBannerData.toJson()
            // Only a valid object is written, so an unusable serialization leaves the previous
            // file in place.
            if (MediationUtil.isValidJSONObject(jsonObject)) {
                FileManager.writeFile(getPcbFileName(), jsonObject.toString())
            }
        } catch (ex: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse data of saveData", ex)
        }
    }

    private fun getPcbFileName(): String {
        // One file per game id; for example, game id 42 gives "42-max_pcb.json".
        return "${AdmonMediation.instance.admonConfig.gameId()}-max_pcb.json"
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Update Session Values
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun updateSessionValues() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateSessionValues")

        // Resetting the daily count changes which impression bucket later impressions fall into,
        // because buckets are chosen from this count.
        if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
            priceCeilingBannerData.userNumBannerImpsForTheDay = 0
        }

        updateSessionRuntime()
    }

    private fun updateSessionRuntime() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateSessionRuntime")

        // When no runtime was persisted, the built-in object itself is stored, so both references
        // point to one instance and the field copies below change nothing.
        if (priceCeilingBannerData.priceCeilingBannerRuntime == null)
            priceCeilingBannerData.priceCeilingBannerRuntime = priceCeilingBannerRuntime

        // The stored runtime is refreshed from the built-in one only once every bucket has reached its minimum impressions
        var allBucketsReached = true

        // Keys follow getImpressionBucketKey: buckets ["0","5","20"] give "0_5", "5_20" and
        // "20_#". The loop walks the built-in bucket list but compares against the stored
        // minimums, which are keyed by the bucket start such as "5"; a missing minimum counts as
        // 0. An empty bucket list leaves allBucketsReached true.
        for (i in priceCeilingBannerRuntime.impressionBuckets.indices) {
            var impressionBucketKey = priceCeilingBannerRuntime.impressionBuckets[i] + "_#"
            if (i < priceCeilingBannerRuntime.impressionBuckets.size - 1)
                impressionBucketKey = priceCeilingBannerRuntime.impressionBuckets[i] + "_" + priceCeilingBannerRuntime.impressionBuckets[i + 1]

            if (!priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB.containsKey(impressionBucketKey)) {
                allBucketsReached = false
                break
            }
            val impressionBucketStartKey = impressionBucketKey.split("_")[0]
            if ((priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impressionBucketKey]
                    ?: 0) < (priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay[impressionBucketStartKey]
                    ?: 0)) {
                allBucketsReached = false
                break
            }
        }

        // The bucket layout, minimums, list lengths and multipliers are replaced while the feature
        // is not enabled or once every bucket has met its minimum, so an enabled user keeps a
        // stable layout until then.
        if (!priceCeilingBannerData.isFeatureEnabled || allBucketsReached) {
            priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets = priceCeilingBannerRuntime.impressionBuckets
            priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay = priceCeilingBannerRuntime.minBannerImpsFromEligibleDay
            priceCeilingBannerData.priceCeilingBannerRuntime!!.lastNumBannerImpsForCPMCalculation = priceCeilingBannerRuntime.lastNumBannerImpsForCPMCalculation
            priceCeilingBannerData.priceCeilingBannerRuntime!!.bannerCPMMultipliers = priceCeilingBannerRuntime.bannerCPMMultipliers
            priceCeilingBannerData.priceCeilingBannerRuntime!!.priceFloorCPMMultipliers = priceCeilingBannerRuntime.priceFloorCPMMultipliers
        }

        // These four scalar settings are always taken from the built-in runtime, whatever the
        // bucket progress.
        priceCeilingBannerData.priceCeilingBannerRuntime!!.eligibleDayNum = priceCeilingBannerRuntime.eligibleDayNum
        priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage = priceCeilingBannerRuntime.cpmCeilRefreshPercentage
        priceCeilingBannerData.priceCeilingBannerRuntime!!.minCPMCeil = priceCeilingBannerRuntime.minCPMCeil
        priceCeilingBannerData.priceCeilingBannerRuntime!!.maxCPMFloor = priceCeilingBannerRuntime.maxCPMFloor
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Manage Eligibility, Enabled
    //////////////////////////////////////////////////////////////////////////////////////////////////
    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateEligibility")

        // Once the feature is eligible and enabled, no checks are rerun and the persisted ceiling
        // and floor are published as they are.
        if (priceCeilingBannerData.isFeatureEligible && priceCeilingBannerData.isFeatureEnabled) {
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature eligible and enable")
            cpmCeilToSet = priceCeilingBannerData.currentCPMCeil.toString()
            cpmFloorToSet = priceCeilingBannerData.currentCPMFloor.toString()
            FeatureHealth.checkEligibility("PriceCeilingBanner", true, "", "")
        } else {
            var isEligible = true
            // Failure reasons and payloads are collected as "@"-terminated lists in matching
            // order, for example "runtime_variant@calendar_day@" with "-1@3@".
            val eligibilityCheckFailed: StringBuilder = StringBuilder()
            val eligibilityPayload: StringBuilder = StringBuilder()

            // A negative runtime id means no valid variant was loaded.
            if (priceCeilingBannerRuntime.runtimeId < 0 ) {
                isEligible = false
                eligibilityCheckFailed.append("runtime_variant@")
                eligibilityPayload.append(priceCeilingBannerRuntime.runtimeId).append("@")
            }
            // Reads the stored runtime, which updateSessionRuntime has set, so this must run after
            // it.
            if (!FeatureUtil.isUserCalendarDayEligible(priceCeilingBannerData.priceCeilingBannerRuntime!!.eligibleDayNum)) {
                isEligible = false
                eligibilityCheckFailed.append("calendar_day@")
                eligibilityPayload.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
            }

            FeatureHealth.checkEligibility("PriceCeilingBanner", isEligible, eligibilityCheckFailed.toString(), eligibilityPayload.toString())
            // Losing eligibility also clears enablement and the published values, so later
            // impressions stop at the eligibility check, and a renewed eligibility must pass
            // updateEnabled again.
            if (!isEligible) {
                cpmCeilToSet = ""
                cpmFloorToSet = ""
                priceCeilingBannerData.isFeatureEligible = false
                priceCeilingBannerData.isFeatureEnabled = false
                return
            } else {
                // Only eligibility is granted here; enablement waits for updateEnabled after
                // enough impressions.
                priceCeilingBannerData.isFeatureEligible = true
                Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature eligible")
            }
        }
    }

    private fun updateEnabled() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateEnabled")

        // Unlike updateSessionRuntime, this check uses the stored bucket list as well as the
        // stored minimums.
        val impressionBuckets = priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets

        try
        {
            var isEnabled = true
            // The feature is enabled only when every bucket key has a count at least equal to its
            // minimum. For example, with buckets ["0","5"] and minimums {"0":10,"5":20}, counts
            // {"0_5":12,"5_#":19} keep it disabled because 19 < 20.
            for (i in impressionBuckets.indices) {
                var impressionBucketKey = impressionBuckets[i] + "_#"
                if (i < impressionBuckets.size - 1)
                    impressionBucketKey = impressionBuckets[i] + "_" + impressionBuckets[i+1]
                if (!priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB.containsKey(impressionBucketKey)) {
                    isEnabled = false
                    break
                }
                val impressionBucketStartKey = impressionBucketKey.split("_")[0]
                if ((priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impressionBucketKey] ?: 0)
                        < (priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay[impressionBucketStartKey] ?: 0)) {
                    isEnabled = false
                    break
                }
            }

            // Check if feature is enabled
            priceCeilingBannerData.isFeatureEnabled = priceCeilingBannerData.isFeatureEligible && isEnabled
            // On first enablement the values are computed at once rather than at the next
            // impression.
            if (priceCeilingBannerData.isFeatureEnabled) {
                Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature enabled")
                calculateValues()
            }
        } catch (ex: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Error in check enable for price ceiling banner feature", ex)
        }
    }

    // Get starting impression bucket (included in bucket)
    private fun getImpressionBucketKey(numImpressions: Int): String {
        // Buckets include their lower bound and exclude their upper bound: with ["0","5","20"], 4
        // gives "0_5", 5 gives "5_20", and 25 matches no pair and keeps "20_#". The list must be
        // non-empty and hold integer strings, or the indexing or toInt throws.
        val impressionBuckets = priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets
        var impressionBucketKey =
            impressionBuckets[impressionBuckets.size - 1] + "_#"
        for (i in 0 until impressionBuckets.size - 1) {
            if (numImpressions >= impressionBuckets[i].toInt() && numImpressions < impressionBuckets[i + 1].toInt()) {
                impressionBucketKey = impressionBuckets[i] + "_" + impressionBuckets[i + 1]
                break
            }
        }
        return impressionBucketKey
    }

    // Get starting impression bucket (included in bucket) from runtime
    private fun getImpressionBucketKeyFromRuntime(numImpressions: Int): String {
        // Same search over the built-in bucket list, which can differ from the stored one until
        // updateSessionRuntime copies it over; updateBannerImpressionReceived compares the two
        // keys.
        val impressionBuckets = priceCeilingBannerRuntime.impressionBuckets
        var impressionBucketKey =
            impressionBuckets[impressionBuckets.size - 1] + "_#"
        for (i in 0 until impressionBuckets.size - 1) {
            if (numImpressions >= impressionBuckets[i].toInt() && numImpressions < impressionBuckets[i + 1].toInt()) {
                impressionBucketKey = impressionBuckets[i] + "_" + impressionBuckets[i + 1]
                break
            }
        }
        return impressionBucketKey
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Calculate Values
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun calculateValues() {
        // Check if feature is enabled
        if (!priceCeilingBannerData.isFeatureEligible || !priceCeilingBannerData.isFeatureEnabled) return

        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: calculateValues")

        try {
            // The bucket comes from today's impression count, so the CPM history used is the one
            // recorded at the same position in the day.
            val impressionBucketKey = getImpressionBucketKey(priceCeilingBannerData.userNumBannerImpsForTheDay)
            var impressionBucketStartKey = impressionBucketKey.split("_")[0]

            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: userNumBannerImpsForTheDay - " +
                    priceCeilingBannerData.userNumBannerImpsForTheDay + " impressionBucketKey - " + impressionBucketKey)

            // Calculate CPM average
            val impressions = priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionBucketKey]
            // An empty or absent list ends the calculation and leaves the published values as they
            // were.
            if (!MediationUtil.isValidList(impressions)) {
                Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Invalid cpm list received")
                return
            }
            // Sorts a copy, so the stored list keeps its arrival order. The percentile ranks
            // below rely on the sorted order.
            val sortedImpressions = impressions!!.sorted()
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: impressions - $impressions sortedImpressions - $sortedImpressions")

            // CPM Average, computed over the stored list
            var cpmAverage = 0.0
            for (impression in impressions)
                cpmAverage += impression
            cpmAverage /= impressions.size
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmAverage - $cpmAverage")

            // CPM Ceiling Value
            var cpmCeilValue: Double
            val cpmBucketMultipliers =
                priceCeilingBannerData.priceCeilingBannerRuntime!!.bannerCPMMultipliers
            // Impression buckets without their own multiplier table use the table under "0"; the
            // floor lookups below also use the replaced key.
            if (!cpmBucketMultipliers.containsKey(impressionBucketStartKey)) {
                impressionBucketStartKey = "0"
            }
            val cpmBucketMultiplier = cpmBucketMultipliers[impressionBucketStartKey]
            if (!MediationUtil.isValidMap(cpmBucketMultiplier)) return
            val cpmBucketMultiplierKeys = ArrayList<Double>()
            // The keys are CPM band thresholds stored as strings; the band search assumes the map
            // yields them in ascending order.
            for (key in cpmBucketMultiplier!!.keys) {
                cpmBucketMultiplierKeys.add(key.toDouble())
            }
            // The average is matched to the band [key i, key i+1); an average at or above the last
            // threshold, or below the first, keeps the last band. With thresholds 0.0, 1.0 and
            // 3.0, an average of 2.0 gives "1.0". The text comes from Double.toString and the
            // lookup further down uses it, so table keys must be spelled that way, such as "1.0"
            // rather than "1".
            var cpmCeilBucket = cpmBucketMultiplierKeys[cpmBucketMultiplierKeys.size - 1].toString()
            for (i in 0 until cpmBucketMultiplierKeys.size - 1) {
                if (cpmAverage >= cpmBucketMultiplierKeys[i] && cpmAverage < cpmBucketMultiplierKeys[i+1])
                {
                    cpmCeilBucket = cpmBucketMultiplierKeys[i].toString()
                    break
                }
            }
            // Track whether the cpm bucket changed
            val cpmCeilBucketChanged = priceCeilingBannerData.currentCPMCeilBucket != cpmCeilBucket.toDouble()
            priceCeilingBannerData.currentCPMCeilBucket = cpmCeilBucket.toDouble()

            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmCeilBucketChanged - $cpmCeilBucketChanged " +
                    "old - ${priceCeilingBannerData.currentCPMCeilBucket} new - ${cpmCeilBucket.toDouble()}")

            // Each rank is a 1-based position in the sorted list. With 100 prices the 88th, 89th
            // and 90th smallest are averaged; with 10 prices all three round to 9, so the 9th
            // smallest is used. For any non-empty list the ceiling ranks are at least 1.
            val ceil1 = (sortedImpressions.size * 0.88).roundToInt().let { if (it > 0) sortedImpressions[it - 1] else 0.0 }
            val ceil2 = (sortedImpressions.size * 0.89).roundToInt().let { if (it > 0) sortedImpressions[it - 1] else 0.0 }
            val ceil3 = (sortedImpressions.size * 0.9).roundToInt().let { if (it > 0) sortedImpressions[it - 1] else 0.0 }
            val ceilPercentileValue = (ceil1 + ceil2 + ceil3) / 3.0
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: ceilPercentileValue - $ceilPercentileValue")

            val cpmMultiplier = cpmBucketMultipliers[impressionBucketStartKey]
            if (!MediationUtil.isValidMap(cpmMultiplier)) return
            val bucketMultiplier = cpmMultiplier!![cpmCeilBucket]
            if (!MediationUtil.isValidList(bucketMultiplier)) return
            // The first multiplier scales the average, the second scales the percentile, and the
            // larger result wins, raised to at least minCPMCeil. For average 2.0, percentile 3.0
            // and multipliers [1.5, 1.2] this gives max(3.0, 3.6) = 3.6. A list with fewer than
            // two entries throws into the catch below.
            cpmCeilValue = max(cpmAverage * bucketMultiplier!![0], ceilPercentileValue * bucketMultiplier[1])
            cpmCeilValue = max(cpmCeilValue, priceCeilingBannerData.priceCeilingBannerRuntime!!.minCPMCeil)

            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmCeilValue - $cpmCeilValue")

            // CPM Floor Value
            var cpmFloorValue: Double
            val floorBucketMultipliers =
                priceCeilingBannerData.priceCeilingBannerRuntime!!.priceFloorCPMMultipliers
            // By this point the key may already be "0" from the ceiling fallback.
            if (!floorBucketMultipliers.containsKey(impressionBucketStartKey)) {
                impressionBucketStartKey = "0"
            }
            val floorBucketMultiplier = floorBucketMultipliers[impressionBucketStartKey]
            if (!MediationUtil.isValidMap(floorBucketMultiplier)) return
            val floorBucketMultiplierKeys = ArrayList<Double>()
            for (key in floorBucketMultiplier!!.keys) {
                floorBucketMultiplierKeys.add(key.toDouble())
            }
            var floorBucket = floorBucketMultiplierKeys[floorBucketMultiplierKeys.size - 1].toString()
            for (i in 0 until floorBucketMultiplierKeys.size - 1) {
                if (cpmAverage >= floorBucketMultiplierKeys[i] && cpmAverage < floorBucketMultiplierKeys[i+1])
                {
                    floorBucket = floorBucketMultiplierKeys[i].toString()
                    break
                }
            }
            // Track whether the floor bucket changed
            val cpmFloorBucketChanged = priceCeilingBannerData.currentCPMFloorBucket != floorBucket.toDouble()
            priceCeilingBannerData.currentCPMFloorBucket = floorBucket.toDouble()

            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmFloorBucketChanged - $cpmFloorBucketChanged " +
                    "old - ${priceCeilingBannerData.currentCPMFloorBucket} new - ${floorBucket.toDouble()}")

            // Floor ranks sit near the 10th percentile: with 10 prices all three round to 1, the
            // smallest price; with 4 or fewer prices all three round to 0, so each contributes
            // 0.0.
            val floor1 = (sortedImpressions.size * 0.09).roundToInt().let { if (it > 0) sortedImpressions[it - 1] else 0.0 }
            val floor2 = (sortedImpressions.size * 0.1).roundToInt().let { if (it > 0) sortedImpressions[it - 1] else 0.0 }
            val floor3 = (sortedImpressions.size * 0.11).roundToInt().let { if (it > 0) sortedImpressions[it - 1] else 0.0 }
            val floorPercentileValue = (floor1 + floor2 + floor3) / 3.0
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: floorPercentileValue - $floorPercentileValue")

            val cpmFloorMultiplier = floorBucketMultipliers[impressionBucketStartKey]
            if (!MediationUtil.isValidMap(cpmFloorMultiplier)) return
            val bucketFloorMultiplier = cpmFloorMultiplier!![floorBucket]
            if (!MediationUtil.isValidList(bucketFloorMultiplier)) return
            // Mirrors the ceiling: the smaller of the two scaled values wins and is capped at
            // maxCPMFloor.
            cpmFloorValue = min(cpmAverage * bucketFloorMultiplier!![0], floorPercentileValue * bucketFloorMultiplier[1])
            cpmFloorValue = min(cpmFloorValue, priceCeilingBannerData.priceCeilingBannerRuntime!!.maxCPMFloor)

            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmFloorValue - $cpmFloorValue")

            // A new ceiling is published when none is set yet, when the band changed, or when it
            // moves beyond cpmCeilRefreshPercentage in either direction. With a percentage of 10
            // and a current ceiling of 2.0, a new 2.1 (ratio 1.05) keeps 2.0, while 2.3 (ratio
            // 1.15) is published and tracked.
            if (priceCeilingBannerData.currentCPMCeil == 0.0 || cpmCeilBucketChanged
                || cpmCeilValue / priceCeilingBannerData.currentCPMCeil < 1 - (priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage / 100.0)
                || cpmCeilValue / priceCeilingBannerData.currentCPMCeil > 1 + (priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage / 100.0)) {
                cpmCeilToSet = cpmCeilValue.toString()
                priceCeilingBannerData.currentCPMCeil = cpmCeilValue
                AdmonMediation.instance.mediation.trackAd("banner", "price_ceiling_set", cpmCeilToSet,
                    cpmAverage.toString(), ceilPercentileValue.toString(), AdmonMediation.instance.mediation.mediationData.userConfig.bannerUserType)
            }
            else
                cpmCeilToSet = priceCeilingBannerData.currentCPMCeil.toString()

            // The floor uses the same refresh percentage as the ceiling and sends no tracking
            // event.
            if (priceCeilingBannerData.currentCPMFloor == 0.0 || cpmFloorBucketChanged
                || cpmFloorValue / priceCeilingBannerData.currentCPMFloor < 1 - (priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage / 100.0)
                || cpmFloorValue / priceCeilingBannerData.currentCPMFloor > 1 + (priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage / 100.0)) {
                cpmFloorToSet = cpmFloorValue.toString()
                priceCeilingBannerData.currentCPMFloor = cpmFloorValue
            }
            else
                cpmFloorToSet = priceCeilingBannerData.currentCPMFloor.toString()

            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmCeilToSet: $cpmCeilToSet cpmFloorToSet: $cpmFloorToSet")

        } catch (ex: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Error in calculation for price ceiling banner feature", ex)
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Functions
    //////////////////////////////////////////////////////////////////////////////////////////////////
    fun updateBannerImpressionReceived(cpmPrice: Double) {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateBannerImpressionReceived")

        // The daily count rises for every impression, even when the feature is not eligible, so
        // bucket placement is right once the feature turns on.
        priceCeilingBannerData.userNumBannerImpsForTheDay += 1

        // Check if feature is enabled
        if (!priceCeilingBannerData.isFeatureEligible) return

        // Uses the stored bucket layout; the count already includes this impression, so the first
        // impression of the day is placed at 1.
        val impressionBucketKey = getImpressionBucketKey(priceCeilingBannerData.userNumBannerImpsForTheDay)
        // Add cpm impression value
        var impressions = priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionBucketKey]
        if (impressions == null)
            impressions = ArrayList()
        impressions.add(cpmPrice)

        // Remove earlier impressions over the limit
        val impressionBucketStartKey = impressionBucketKey.split("_")[0]
        // History length per bucket, keyed by the bucket start; when it is missing, the method
        // returns before storing the list or raising any count.
        val maxImpressionsSize = priceCeilingBannerData.priceCeilingBannerRuntime!!.lastNumBannerImpsForCPMCalculation[impressionBucketStartKey]
        if (maxImpressionsSize == null) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not load lastNumBannerImpsForCPMCalculation runtime for impBucketKey")
            return
        }
        // Keeps only the newest prices: with a limit of 3, [1,2,3] plus 4 becomes [2,3,4].
        if (impressions.size > maxImpressionsSize)
            impressions.subList(0, impressions.size - maxImpressionsSize).clear()

        priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionBucketKey] = impressions

        // Increment imps from eligible day
        var impsFromEligibleDay = priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impressionBucketKey] ?: 0
        // updateEnabled and updateSessionRuntime compare this count with the minimums.
        priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impressionBucketKey] = ++impsFromEligibleDay

        // If the bucket from the built-in runtime differs, also add the price under that bucket
        val impressionBucketKeyFromRuntime = getImpressionBucketKeyFromRuntime(priceCeilingBannerData.userNumBannerImpsForTheDay)
        // When the built-in layout differs from the stored one, the price is also recorded under
        // the built-in key, which lets those buckets build up the counts that updateSessionRuntime
        // checks before switching layouts. The trim limit still comes from the stored runtime's
        // start key.
        if (impressionBucketKeyFromRuntime != impressionBucketKey) {
            var newImpressions = priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionBucketKeyFromRuntime]
            if (newImpressions == null)
                newImpressions = ArrayList()
            newImpressions.add(cpmPrice)

            // Remove earlier impressions over the limit
            if (newImpressions.size > maxImpressionsSize)
                newImpressions.subList(0, newImpressions.size - maxImpressionsSize).clear()

            priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionBucketKeyFromRuntime] = newImpressions

            // Increment imps from eligible day
            var newImpsFromEligibleDay = priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impressionBucketKeyFromRuntime] ?: 0
            priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impressionBucketKeyFromRuntime] = ++newImpsFromEligibleDay
        }

        // Check if PCB is enabled
        if (!priceCeilingBannerData.isFeatureEnabled) { updateEnabled(); return }

        // After enablement, each impression recomputes ceiling and floor, which change the
        // published text only when the refresh rules allow.
        calculateValues()
    }

    /**
     * True only when both the eligible and the enabled flag are set.
     */
    val isFeatureEnabled: Boolean get() {
        return priceCeilingBannerData.isFeatureEligible && priceCeilingBannerData.isFeatureEnabled
    }
}
