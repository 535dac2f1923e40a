/*
 * Holds the tuning values for an interstitial caching feature, starting from built-in defaults
 * that loadRuntime can replace from a runtime string. loadRuntime splits the string into
 * "##"-separated configs and picks the first config that MediationUtil.isValidString accepts and
 * whose field 0 passes FeatureUtil.isUserVariantEligible. It then overwrites the fields from that
 * config's ":"-separated values. Later groups of fields are read only when the config has enough
 * of them. runtimeId records which config was chosen, and toString joins most fields with ":" for
 * logging.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Fields are assigned one by one, so if parsing throws partway, the fields set before the failure
 * keep their new values even though loadRuntime returns false.
 */
class ITCachingV3Runtime {
    /**
     * Stays -1 until a config is selected; loadRuntime returns true only when it has been set.
     */
    var runtimeId: Int = -1

    var payerEligibleDiff: List<Int> = mutableListOf(-1, 14)
    var minMemoryAvailable: Int = 500
    private var maxInterstitialAdUnits: Int = 3
    var adLoadedBuckets: List<Int> = listOf(0, 1, 2)
    var priceHistImps: Int = 25
    var floorSwitch: Int = 0
    var bucketFloorMultiplier: List<List<Double>> = listOf(listOf(0.0, 0.5), listOf(0.90, 1.0), listOf(1.20, 1.20))
    var bucketCeilMultiplier: List<List<Double>> = listOf(listOf(4.0, 2.0), listOf(6.0, 5.0), listOf(100.0, 10.0))
    var bucketReloadCap: List<Int> = listOf(2, 4, 5) // 0, 1 and 2 buckets
    var payerEligibleDiffForVi: List<Int> = listOf(0, 0)
    var payerEligibleDiffForRv: List<Int> = listOf(0, 0)
    var minW2eDauDaysForRv: List<Int> = listOf(2, 2)
    var maxAvgW2eDauDaysForRv: List<Double> = listOf(0.90, 0.90)
    var payerMultiplierForRv: List<Double> = listOf(0.300, 0.400)
    var minFloorSwitchForRv: Int = 1 // Min Value
    var reloadAdUnits: MutableList<String> = mutableListOf("IT0", "IT1", "IT2")
    var reloadAdUnitCount: Int = 1
    var reloadCpmThreshold: Double = 0.00
    var excludeCountry: List<String> = listOf("-1")

    private var v3FixSwitch: List<Int> = listOf(1, 1)
    var timeToInitialize: Int = 30
    private var otherSourceBucketChangeEligible = 0
    var retryTimeGap: List<Int> = listOf(2, 64)
    var maxAvgRvPlacementDauDayForRv: List<Double> = listOf(-1.0, 1.80)
    var rvToItRatio: List<Double> = listOf(0.20, 1.0)
    /**
     * Each entry pairs a (start, end) hour pair with a multiplier; a runtime value of "-1"
     * replaces it with an empty list.
     */
    var localTimeFloorModifier: List<Pair<Pair<Int, Int>, Double>> = listOf(Pair(Pair(8, 11), 1.1), Pair(Pair(1, 3), 0.90))
    /**
     * Evaluates to 3600.
     */
    var reloadNotShownCooldown: Int = 60*60
    /**
     * Chosen once at construction: listOf(-1) when MediationUtil.isIOS() is true, otherwise
     * listOf(500).
     */
    var minMemoryBucket: List<Int> = if(MediationUtil.isIOS()) listOf(-1) else listOf(500)
    /**
     * Matched by index with minMemoryBucket; loadRuntime replaces both lists together or neither.
     */
    var maxInterstitialAdUnitsBucket: List<Int> = listOf(3)
    // V3.3 flags
    private var doubleRequestFixSwitch: Int = 0
    private var v3_1FixSwitch: Int = 0

    /**
     * Returns true only when an eligible config was found and parsed; any exception during
     * parsing, such as a non-numeric field, is logged and turns into false.
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: loadRuntime: runtimeData - $runtimeData")
        try {
            val interstitialRuntimes = runtimeData.split("##")
            // Returns before any field is touched, so a string with only one "##" (two segments)
            // leaves every default in place.
            if (interstitialRuntimes.size < 3) return false // Fail if less than 3 configs are present

            for (idx in interstitialRuntimes.indices) {
                // Skipped configs still count toward idx, so runtimeId keeps the config's position
                // in the original split.
                if (!MediationUtil.isValidString(interstitialRuntimes[idx])) continue

                val runtime = interstitialRuntimes[idx].split(":")
                // The length check runs before the eligibility check, so a short config placed
                // before the matching one fails the whole load.
                if (runtime.size < 22) return false // Fail if data is less than 22 fields
                // Field 0 decides eligibility, for example "0_5" becomes [0, 5]; a config that
                // fails the check is skipped without changing any field.
                val payerEligibleDiffArray = runtime[0].split("_").map { it.toInt() }
                if (!FeatureUtil.isUserVariantEligible(1, payerEligibleDiffArray)) {
                    continue
                }

                // Set before the remaining fields are parsed, so a later exception still leaves
                // the index recorded, although the method returns false.
                runtimeId = idx
                payerEligibleDiff = runtime[1].split("_").map { it.toInt() }
                minMemoryAvailable = runtime[2].toInt()
                maxInterstitialAdUnits = runtime[3].toInt()
                adLoadedBuckets = runtime[4].split("_").map { it.toInt() }
                priceHistImps = runtime[5].toInt()
                floorSwitch = runtime[6].toInt()
                bucketFloorMultiplier = runtime[7].split("@").map { it.split("_").map { floorMultiplierStr -> floorMultiplierStr.toDouble() } }
                bucketCeilMultiplier = runtime[8].split("@").map { it.split("_").map { ceilMultiplierStr -> ceilMultiplierStr.toDouble() } }
                bucketReloadCap = runtime[9].split("_").map { it.toInt() }
                payerEligibleDiffForVi = runtime[10].split("_").map { it.toInt() }
                payerEligibleDiffForRv = runtime[11].split("_").map { it.toInt() }
                minW2eDauDaysForRv = runtime[12].split("_").map { it.toInt() }
                maxAvgW2eDauDaysForRv = runtime[13].split("_").map { it.toDouble() }
                payerMultiplierForRv = runtime[14].split("_").map { it.toDouble() }
                minFloorSwitchForRv = runtime[15].toInt()
                reloadAdUnits = runtime[16].split("_").toMutableList()
                reloadAdUnitCount = runtime[17].toInt()
                reloadCpmThreshold = runtime[18].toDouble()
                excludeCountry = runtime[19].split("_")
                v3FixSwitch = runtime[20].split("_").map { it.toInt() }
                timeToInitialize = runtime[21].toInt()
                // Field 22 is read from any config with at least 23 fields.
                if (runtime.size > 22) {
                    otherSourceBucketChangeEligible = runtime[22].toInt()
                }
                // Fields 23 to 27 need at least 28 fields, so a config with 24 to 27 fields gets
                // field 22 and nothing more.
                if (runtime.size > 27) {
                    retryTimeGap = runtime[23].split("_").map { it.toInt() }
                    maxAvgRvPlacementDauDayForRv = runtime[24].split("_").map { it.toDouble() }
                    rvToItRatio = runtime[25].split("_").map { it.toDouble() }
                    // For example "8_11^1.1@1_3^0.9" gives [((8, 11), 1.1), ((1, 3), 0.9)].
                    localTimeFloorModifier = if(runtime[26] != "-1") {
                        runtime[26].split("@").map {
                            val modifierArray = it.split("^")
                            // The hour part is split twice to take values 0 and 1; an entry with
                            // fewer than two hours or no "^" throws an index error, which the
                            // catch turns into false.
                            Pair(modifierArray[0].split("_").map { hours -> hours.toInt() }[0].let { startTime ->
                                modifierArray[0].split("_").map { hours -> hours.toInt() }[1].let { endTime ->
                                    Pair(startTime, endTime)
                                }
                            }, modifierArray[1].toDouble())
                        }
                    } else listOf()

                    reloadNotShownCooldown = runtime[27].toInt()
                }

                // V3.3 fields, read only when more than 31 fields are present.
                if (runtime.size > 31) {
                    // These need at least 32 fields, so a 28 to 31 field config ignores anything
                    // past field 27.
                    doubleRequestFixSwitch = runtime[28].toInt()
                    v3_1FixSwitch = runtime[29].toInt()
                    // A null result from parseAndValidateIntList is treated as invalid by the
                    // check below.
                    val newMinMemoryBucket = FeatureUtil.parseAndValidateIntList(runtime[30], -1, true, "ITCachingV3:mib")
                    val newMaxInterstitialAdUnitsBucket = FeatureUtil.parseAndValidateIntList(runtime[31], 1, false, "ITCachingV3:mitib")

                    // Both bucket lists are applied together, only when both are valid and of equal size.
                    if (newMinMemoryBucket != null && newMaxInterstitialAdUnitsBucket != null && newMinMemoryBucket.size == newMaxInterstitialAdUnitsBucket.size) {
                        minMemoryBucket = newMinMemoryBucket
                        maxInterstitialAdUnitsBucket = newMaxInterstitialAdUnitsBucket
                    } else {
                        // The two bucket fields keep their current values, which are the
                        // constructor defaults on a first load, while the two switches above have
                        // already been updated.
                        Logger.e("Mediation: Max: Feature:", "ITCachingV3: Invalid V3.3 bucket runtimes, using defaults")
                    }
                }
                // Logs the values just parsed, so the lines show what the selected config
                // produced.
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: payerEligibleDiff $payerEligibleDiff")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: minMemoryAvailable $minMemoryAvailable")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: maxInterstitialAdUnits $maxInterstitialAdUnits")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: adLoadedBuckets $adLoadedBuckets")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: priceHistImps $priceHistImps")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: floorSwitch $floorSwitch")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: bucketFloorMultiplier $bucketFloorMultiplier")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: bucketCeilMultiplier $bucketCeilMultiplier")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: bucketReloadCap $bucketReloadCap")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: payerEligibleDiffForVi $payerEligibleDiffForVi")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: payerEligibleDiffForRv $payerEligibleDiffForRv")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: minW2eDauDaysForRv $minW2eDauDaysForRv")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: maxAvgW2eDauDaysForRv $maxAvgW2eDauDaysForRv")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: payerMultiplierForRv $payerMultiplierForRv")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: minFloorSwitchForRv $minFloorSwitchForRv")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: reloadAdUnits $reloadAdUnits")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: reloadAdUnitCount $reloadAdUnitCount")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: reloadCpmThreshold $reloadCpmThreshold")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: excludeCountry $excludeCountry")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: v3FixSwitch $v3FixSwitch")
                Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: timeToInitialize $timeToInitialize")
                // Uses the same size thresholds as the parsing above, so only the groups that were
                // actually read get logged.
                if (runtime.size > 22) {
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: otherSourceBucketChangeEligible $otherSourceBucketChangeEligible")
                }
                if (runtime.size > 27) {
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: retryTimeGap $retryTimeGap")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: maxAvgRvPlacementDauDayForRv $maxAvgRvPlacementDauDayForRv")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: rvToItRatio $rvToItRatio")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: localTimeFloorModifier $localTimeFloorModifier")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime: reloadNotShownCooldown $reloadNotShownCooldown")
                }
                if (runtime.size > 31) {
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime V3.3: doubleRequestFixSwitch $doubleRequestFixSwitch")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime V3.3: v3_1FixSwitch $v3_1FixSwitch")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime V3.3: minMemoryBucket $minMemoryBucket")
                    Logger.d("Mediation: Max: Feature:", "ITCachingV3: Runtime V3.3: maxInterstitialAdUnitsBucket $maxInterstitialAdUnitsBucket")
                }
                // Stops at the first eligible config, so later configs in the string never
                // override it.
                break
            }
        } catch (exception: Exception) {
            Logger.e("Mediation: Max: Feature:", "ITCachingV3: Could not parse runtime of ITCachingV3", exception)
            return false
        }
        // With no eligible config, for example when every segment is blank, runtimeId is still -1
        // and the result is false.
        return runtimeId != -1
    }

    /**
     * Lists print in Kotlin's "[a, b]" form rather than the "_" and "@" input format. runtimeId,
     * otherSourceBucketChangeEligible and fields 23 to 27 are left out, so the output cannot be
     * fed back into loadRuntime.
     */
    override fun toString(): String {
        return "${payerEligibleDiff}:$minMemoryAvailable:$maxInterstitialAdUnits:$adLoadedBuckets:$priceHistImps:$floorSwitch:$bucketFloorMultiplier:$bucketCeilMultiplier:$bucketReloadCap:$payerEligibleDiffForVi:$payerEligibleDiffForRv:$minW2eDauDaysForRv:$maxAvgW2eDauDaysForRv:$payerMultiplierForRv:$minFloorSwitchForRv:$reloadAdUnits:$reloadAdUnitCount:$reloadCpmThreshold:$excludeCountry:$v3FixSwitch:$timeToInitialize:$doubleRequestFixSwitch:$v3_1FixSwitch:$minMemoryBucket:$maxInterstitialAdUnitsBucket"
    }
}
