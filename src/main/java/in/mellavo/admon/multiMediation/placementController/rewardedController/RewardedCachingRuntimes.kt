/*
 * Parses a runtime configuration string into the rewarded caching settings held in this object's
 * public fields. The string holds '#'-separated sets, and each set is a ':'-separated record whose
 * first field lists the variants it applies to. loadRuntimes picks the first set that names the
 * caller's variant, copies that set's fields in, and returns whether the feature may be switched
 * on. On a false result, some fields may already hold values taken from the set that was rejected.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.util.Logger

class RewardedCachingRuntimes {
    var payerMinDiff = 0
    var nonPayerMinDiff = 0
    var adUnitsToInit: MutableList<String> = ArrayList()
    var timeToInitialize = 30
    var immediateReloadSwitch = false
    /**
     * This list, bucketFloorMultiplier, admobFloorFixMultiplier and bucketReloadCap must end up
     * the same length, or loadRuntimes returns false.
     */
    var adLoadedBucket: MutableList<Int> = ArrayList()
    var bucketFloorMultiplier: MutableList<String> = ArrayList()
    var admobFloorFixMultiplier: MutableList<Double> = ArrayList()
    var admobDefaultShowMultiplier = 1.0
    var bucketReloadCap: MutableList<String> = ArrayList()

    // read this array and determine the variants
    fun loadRuntimes(runtimeString: String,  rewardedVariant: Int): Boolean {
        try {
            val baseArrays = runtimeString.split("#").toTypedArray()

            // if none of the variants are eligible, caching runtimes are disabled
            var variantsEligible = false
            for (runtime in baseArrays) {
                if (runtime.isEmpty()) continue
                Logger.d("MultiMediation:", "rewardedCaching: Runtime value: $runtime")

                // read first value to determine what variants caching is active for,
                // if this variant is not included, go to next runtime
                val array = runtime.split(":").toTypedArray()
                // A set with fewer than ten fields is skipped rather than failing, so a short set
                // never matches even if it names the variant.
                if(array.size < 10) continue
                Logger.d("MultiMediation:", "rewardedCaching: eligible variant value: " + array[0])
                // Matching is exact on '_' tokens, so '1_12' matches variant 12 but not variant 2.
                if (!array[0].split("_").contains(rewardedVariant.toString())) {
                    Logger.d(
                        "MultiMediation:",
                        "rewardedCaching: user not in current eligible variant, eligible variants:" + array[0] + ", userVariant:" + rewardedVariant + ". reading next set,"
                    )
                    continue
                }

                // only the first ten fields are read, extra ones are ignored
                for (i in 0 until 10) {
                    // An empty field leaves the current value in place: the default on a fresh
                    // object, or a value set by an earlier call.
                    when (i) {
                        1 -> {
                            if (array[i].length > 0) {
                                var minDiffs = array[i].split("_").toTypedArray()
                                // A single value such as '5' gives one token and turns the feature
                                // off; tokens beyond the second are ignored.
                                if(minDiffs.size < 2){
                                    Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: payer min diff incorrect, turning off feature")
                                    return false
                                }
                                payerMinDiff = minDiffs[0].toInt()
                                nonPayerMinDiff = minDiffs[1].toInt()
                            }
                        }
                        2 -> if (array[i].length > 0) adUnitsToInit = array[i].split("_").toMutableList()
                        3 -> if (array[i].length > 0) timeToInitialize = array[i].toInt()
                        4 -> if(array[i].length > 0) adLoadedBucket = array[i].split("_").map{ it.toInt()}.toMutableList()
                        // Floor multipliers are split on '@', not '_', and each entry is kept as a
                        // string.
                        5 -> if(array[i].length > 0) bucketFloorMultiplier = array[i].split("@").toMutableList()
                        6 -> if(array[i].length > 0) admobFloorFixMultiplier = array[i].split("_").map{ it.toDouble()}.toMutableList()
                        7 -> if(array[i].length > 0) admobDefaultShowMultiplier = array[i].toDouble()
                        8 -> if(array[i].length > 0) bucketReloadCap = array[i].split("_").toMutableList()
                        // Only the exact text '0' sets the switch to true; any other non-empty
                        // value sets it to false.
                        9 -> if(array[i].length > 0) immediateReloadSwitch = array[i] == "0"
                    }
                }
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: payerMinDiff: $payerMinDiff")
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: nonPayerMinDiff: $nonPayerMinDiff")
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: adUnitsToInit: $adUnitsToInit")
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: timeToInitialize: $timeToInitialize")
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: adLoadedBucket: $adLoadedBucket")
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: bucketFloorMultiplier: $bucketFloorMultiplier")
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: admobFloorFixMultiplier: $admobFloorFixMultiplier")
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: admobDefaultShowMultiplier: $admobDefaultShowMultiplier")
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: bucketReloadCap: $bucketReloadCap")

                // This check runs after parsing, so a matched set with mismatched lengths ends the
                // search with false instead of trying later sets. For example, buckets '1_2' with
                // reload caps '3' give sizes 2 and 1 and fail.
                if(adLoadedBucket.size != bucketFloorMultiplier.size || bucketFloorMultiplier.size != bucketReloadCap.size || bucketFloorMultiplier.size != admobFloorFixMultiplier.size){
                    Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: runtimes length do not match, turning off feature")
                    return false
                }

                variantsEligible = true
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: success")
                // The first matching set wins, and later sets are never read.
                break
            }

            if (!variantsEligible) {
                Logger.d(
                    "MultiMediation:",
                    "rewardedCaching: loadRuntimes: user Not in any eligible set of variant, turning off feature."
                )
                return false
            }
            return true
        } catch (ex: Exception) {
            Logger.e(
                "MultiMediation:",
                "rewardedCaching: loadRuntimes: error parsing runtimes, turning feature off",
                ex
            )
            return false
        }
    }
}
