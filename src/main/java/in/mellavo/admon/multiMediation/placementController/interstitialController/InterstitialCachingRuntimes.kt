/*
 * Holds the settings for interstitial ad caching, with defaults that loadRuntimes overwrites from
 * a delimited config string, picking the set that matches the user's variant. Only fields whose
 * slot in the chosen set is non-empty are replaced, so empty slots keep their current value.
 * Preload settings are written into the AdmobPreloadRuntimes instance in admobPreloadRuntimes. A
 * false return means the feature is off, but fields set before the failure keep their new values.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.util.Logger

class InterstitialCachingRuntimes {

    /**
     * Both values come from field 1 as "payer_nonPayer", so "30_60" gives payerMinDiff 30 and
     * nonPayerMinDiff 60.
     */
    var payerMinDiff = 0
    var nonPayerMinDiff = 0
    var adUnitsToInit: MutableList<String> = mutableListOf()
    var timeToInitialize = 30
    /**
     * This list, bucketFloorMultiplier, bucketReloadCap, admobFloorFixMultiplier and
     * admobFloorFixMultiplierPreload must all end up the same length, or loadRuntimes returns
     * false.
     */
    var adLoadedBucket = mutableListOf<Int>()
    /**
     * Field 5 is split on "@" rather than "_", so each entry is kept as a raw string and may
     * itself contain underscores.
     */
    var bucketFloorMultiplier = mutableListOf<String>()
    var admobFloorFixMultiplier = mutableListOf<Double>()
    var admobDefaultShowMultiplier = 0.6
    var bucketReloadCap = mutableListOf<String>()
    var reloadAdUnitFlag = true
    var reloadCpmThreshold = 0.0
    var admobDefaultDestroyMultiplier = 0.6
    var admobPreloadRuntimes = AdmobPreloadRuntimes()
    var admobFloorFixMultiplierPreload = mutableListOf<Double>()
    /**
     * Becomes true only when field 12 is exactly "0". Any other non-empty value makes it false,
     * which is the opposite of how reloadAdUnitFlag reads "1".
     */
    var immediateRequestSwitch = false

    // Sets are separated by "#", fields within a set by ":"; the first set matching the variant is used.
    fun loadRuntimes(runtimeString: String, interstitialVariant: Int): Boolean{

        try {
            // Empty segments, such as one left by a trailing "#", are skipped by the check below.
            val variantSet = runtimeString.split("#")
            for (variants in variantSet) {
                if (variants.isEmpty()) {
                    continue
                }

                val runtimes = variants.split(":")
                // Sets with fewer than 18 fields are skipped rather than failing the whole parse.
                if (runtimes.size < 18)
                    continue

                // Field 0 lists variants separated by "_". Tokens are compared whole, so variant 2
                // matches "1_2_3" but not "12".
                if(!runtimes[0].split("_").contains(interstitialVariant.toString())){
                    Logger.d("MultiMediation:", "interstitialCaching: user not in current eligible variant, eligible variants:" + variants[0].toString() + ", userVariant:" + interstitialVariant.toString() + ". reading next set,")
                    continue
                }

                if (runtimes[1].isNotEmpty()) {
                    val gaps = runtimes[1].split("_")
                    // A single value here ends the whole load with false instead of moving on to
                    // the next set.
                    if (gaps.size < 2) {
                        Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: payer min diff incorrect, turning off feature")
                        return false
                    }
                    // A non-numeric value makes toInt throw. The catch block then turns that into
                    // false.
                    payerMinDiff = gaps[0].toInt()
                    nonPayerMinDiff = gaps[1].toInt()
                }
                if (runtimes[2].isNotEmpty()) {
                    adUnitsToInit = runtimes[2].split("_").toMutableList()
                }
                if (runtimes[3].isNotEmpty()) {
                    timeToInitialize = runtimes[3].toInt()
                }
                if (runtimes[4].isNotEmpty()) {
                    adLoadedBucket = runtimes[4].split("_").map { it.toInt() }.toMutableList()
                }
                if (runtimes[5].isNotEmpty()) {
                    bucketFloorMultiplier = runtimes[5].split("@").toMutableList()
                }
                if (runtimes[6].isNotEmpty()) {
                    admobFloorFixMultiplier = runtimes[6].split("_").map { it.toDouble() }.toMutableList()
                }
                if (runtimes[7].isNotEmpty()) {
                    admobDefaultShowMultiplier = runtimes[7].toDouble()
                }
                if (runtimes[8].isNotEmpty()) {
                    bucketReloadCap = runtimes[8].split("_").toMutableList()
                }
                if (runtimes[9].isNotEmpty()) {
                    // Only "1" enables reloading. Any other non-empty value disables it.
                    reloadAdUnitFlag = runtimes[9] == "1"
                }
                if (runtimes[10].isNotEmpty()) {
                    reloadCpmThreshold = runtimes[10].toDouble()
                }
                if (runtimes[11].isNotEmpty()) {
                    admobDefaultDestroyMultiplier = runtimes[11].toDouble()
                }
                if (runtimes[12].isNotEmpty()) {
                    immediateRequestSwitch = runtimes[12] == "0"
                }
                if (runtimes[13].isNotEmpty()) {
                    admobPreloadRuntimes.preloadMultiplierThreshold = runtimes[13].split("@").toMutableList()
                }
                if (runtimes[14].isNotEmpty()) {
                    admobPreloadRuntimes.maxAdsToPreload = runtimes[14].split("_").map{it.toInt()}.toMutableList()
                }
                if (runtimes[15].isNotEmpty()) {
                    admobPreloadRuntimes.preloadDestroyThreshold = runtimes[15].split("_").toMutableList()
                }
                if (runtimes[16].isNotEmpty()) {
                    // Field 16 is used only when it has exactly two parts, "retries_multiplier".
                    // Any other shape is silently ignored, and both preload values keep their
                    // previous settings.
                    val admobRuntime = runtimes[16].split("_")
                    if (admobRuntime.size == 2) {
                        admobPreloadRuntimes.retryCountBeforeFloorDecrease = admobRuntime[0].toInt()
                        admobPreloadRuntimes.floorDecreaseMultiplier = admobRuntime[1].toDouble()
                    }
                }
                if (runtimes[17].isNotEmpty()) {
                    admobFloorFixMultiplierPreload = runtimes[17].split("_").map { it.toDouble() }.toMutableList()
                }

                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: payerMinDiff: $payerMinDiff")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: nonPayerMinDiff: $nonPayerMinDiff")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: adUnitsToInit: $adUnitsToInit")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: timeToInitialize: $timeToInitialize")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: adLoadedBucket: $adLoadedBucket")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: bucketFloorMultiplier: $bucketFloorMultiplier")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: admobFloorFixMultiplier: $admobFloorFixMultiplier")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: admobDefaultShowMultiplier: $admobDefaultShowMultiplier")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: bucketReloadCap: $bucketReloadCap")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: reloadAdUnitFlag: $reloadAdUnitFlag")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: reloadCpmThreshold: $reloadCpmThreshold")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: admobDefaultDestroyMultiplier: $admobDefaultDestroyMultiplier")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: preloadMultiplierThreshold: ${admobPreloadRuntimes.preloadMultiplierThreshold}")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: maxAdsToPreload: ${admobPreloadRuntimes.maxAdsToPreload}")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: preloadDestroyThreshold: ${admobPreloadRuntimes.preloadDestroyThreshold}")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: retryCountBeforeFloorDecrease: ${admobPreloadRuntimes.retryCountBeforeFloorDecrease}")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: floorDecreaseMultiplier: ${admobPreloadRuntimes.floorDecreaseMultiplier}")
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: admobFloorFixMultiplierPreload: $admobFloorFixMultiplierPreload")

                // The check runs after every field is assigned, so a mismatch still leaves the new
                // values in place. An untouched list keeps its size-0 default. For example, field
                // 4 set to "0_5_10" with field 8 left empty fails, because 3 does not equal 0.
                if (adLoadedBucket.size != bucketFloorMultiplier.size || bucketFloorMultiplier.size != bucketReloadCap.size
                        || admobFloorFixMultiplier.size != bucketReloadCap.size || admobFloorFixMultiplierPreload.size != bucketReloadCap.size
                ) {
                    Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: runtimes length do not match, turning off feature")
                    return false
                }

                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: success")
                // The first set that has enough fields and lists the variant wins. Later sets are
                // never read.
                return true
            }
            // Reached when the string is empty, or when no set has at least 18 fields and also
            // lists the variant.
            Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: user Not in any eligible set of variant, turning off feature.")
            return false
        }
        catch (e: Exception){
            // Catches number-format failures from any field. Values assigned earlier in the same
            // set are not rolled back.
            Logger.e("MultiMediation:", "interstitialCaching: loadRuntimes: error parsing runtimes, turning feature off", e)
            return false
        }
    }

}
