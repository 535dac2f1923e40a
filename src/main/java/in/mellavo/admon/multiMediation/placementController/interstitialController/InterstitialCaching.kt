/*
 * Decides whether interstitial caching is enabled and serves settings picked by an ad-loaded count
 * from a shared InterstitialCachingRuntimes object. loadInterstitialCaching joins three remote
 * config values and hands them to loadRuntimes, then applies payer and calendar-day eligibility.
 * Most per-bucket getters turn a loaded count into a bucket index with
 * calculateFinalIndexForLoadCount and read that index from parallel lists. Each getter returns a
 * fallback value (-1, 0.0, an empty string or 1.0) when the index is out of range or parsing
 * throws. The getters only see loaded configuration after loadInterstitialCaching has called
 * loadRuntimes.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

class InterstitialCaching {
    var interstitialCachingEnabled: Boolean = false
    /**
     * Every getter reads this one instance; it is filled only through loadRuntimes.
     */
    private val interstitialCachingRuntimes: InterstitialCachingRuntimes = InterstitialCachingRuntimes()

    /**
     * Returns true only if the runtimes load and the user is eligible; a failed later call never
     * resets interstitialCachingEnabled to false.
     */
    fun loadInterstitialCaching(interstitialVariant: Int): Boolean {
        Logger.d("MultiMediation:", "interstitialCaching: loading runtimes")
        val interRt1 =
            AdmonMediation.getInstance().getAdmonConfig().getRuntime("admon_multi_inter_set1")
        val interRt2 =
            AdmonMediation.getInstance().getAdmonConfig().getRuntime("admon_multi_inter_set2")
        val interRt3 =
            AdmonMediation.getInstance().getAdmonConfig().getRuntime("admon_multi_inter_set3")

        // The three config values are passed as a single '#'-separated string, so their order
        // decides which set is parsed first.
        if (interstitialCachingRuntimes.loadRuntimes(
                "$interRt1#$interRt2#$interRt3",
                interstitialVariant
            )
        ) {
            Logger.d("MultiMediation:", "interstitialCaching: runtime loading success, checking eligibility")
            if (checkEligibility()) {
                Logger.d("MultiMediation:", "interstitialCaching: userEligible")
                interstitialCachingEnabled = true
                return true
            }
            Logger.d("MultiMediation:", "interstitialCaching: user not eligible")
            return false
        }
        return false
    }

    /**
     * A min diff of -1 turns caching off for that group; otherwise calendarDay must reach it, e.g.
     * payerMinDiff 3 rejects a payer on day 2 and accepts one on day 3.
     */
    private fun checkEligibility(): Boolean {
        val isPayer: Boolean = AdmonMediation.getInstance().getApplicationData().getPayerStatus()
        val calendarDay: Int = AdmonMediation.getInstance().getApplicationData().getCalendarDay()

        if ((isPayer && interstitialCachingRuntimes.payerMinDiff == -1) ||
            (!isPayer && interstitialCachingRuntimes.nonPayerMinDiff == -1)
        ) {
            return false
        }

        if ((isPayer && calendarDay < interstitialCachingRuntimes.payerMinDiff) ||
            (!isPayer && calendarDay < interstitialCachingRuntimes.nonPayerMinDiff)
        ) {
            return false
        }
        return true
    }

    val adUnitsToInit: List<String>
        get() = interstitialCachingRuntimes.adUnitsToInit

    val timeToInitialize: Int
        get() = interstitialCachingRuntimes.timeToInitialize

    // Index of the bucket just below the first threshold above loadedCount;
    // the last bucket if none is above, -1 if the first one already is.
    private fun calculateFinalIndexForLoadCount(loadedCount: Int): Int {
        // Example with thresholds [0, 2, 5]: loadedCount 3 stops at i = 2 and returns 1;
        // loadedCount 7 finds no threshold and returns 2; loadedCount -1 stops at i = 0 and
        // returns -1.
        var finalIndex = -1
        var i = 0
        for (cap in interstitialCachingRuntimes.adLoadedBucket) {
            if (loadedCount < interstitialCachingRuntimes.adLoadedBucket[i]) {
                finalIndex = i
                break
            }
            i++
        }
        // An empty threshold list also yields size - 1 = -1, which every caller treats as no
        // bucket.
        if (finalIndex == -1) {
            finalIndex = interstitialCachingRuntimes.adLoadedBucket.size - 1
        } else {
            finalIndex--
        }

        return finalIndex
    }

    fun getBucketFloorMultiplier(loadedCount: Int): Pair<Double, Double> {
        try {
            val capIndex = calculateFinalIndexForLoadCount(loadedCount)
            // The index is range-checked against this list separately because it can hold fewer
            // entries than the threshold list.
            if ((capIndex == -1) || (capIndex >= interstitialCachingRuntimes.bucketFloorMultiplier.size)) {
                return Pair(0.0, 0.0)
            } else {
                // Each entry is expected as two numbers joined by '_', so "1.3_0.8" becomes (1.3,
                // 0.8).
                val values =
                    interstitialCachingRuntimes.bucketFloorMultiplier[capIndex].split("_")

                if (values.size != 2) {
                    return Pair(0.0, 0.0)
                }
                // A non-numeric part throws NumberFormatException, which the catch turns into
                // (0.0, 0.0).
                return Pair(values[0].toDouble(), values[1].toDouble())
            }
        } catch (e: Exception) {
            Logger.d(
                "MultiMediation:",
                "interstitialCaching: getBucketFloorMultiplier: exception in reloadCapIndex: $e"
            )
            Logger.e("MultiMediation:", "Exception occurred", e)
            return Pair(0.0, 0.0)
        }
    }

    /**
     * Takes the index returned by getBucketReloadCapValueIndex; a negative index passes the size
     * check, throws on access and ends in the catch, returning 1.0.
     */
    fun getAdmobFloorFixMultiplier(bucketCapIndex: Int, isPreloadAdUnit: Boolean): Double {
        try {
            if (isPreloadAdUnit) {
                if (interstitialCachingRuntimes.admobFloorFixMultiplierPreload.size <= bucketCapIndex)
                    return 1.0
                return interstitialCachingRuntimes.admobFloorFixMultiplierPreload[bucketCapIndex].toDouble()
            } else {
                if (interstitialCachingRuntimes.admobFloorFixMultiplier.size <= bucketCapIndex)
                    return 1.0
                return interstitialCachingRuntimes.admobFloorFixMultiplier[bucketCapIndex].toDouble()
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return 1.0
        }
    }

    fun getAdmobDefaultShowMultiplier(): Double =
        interstitialCachingRuntimes.admobDefaultShowMultiplier

    /**
     * Returns the reload cap together with its bucket index, so the index can be passed on to
     * getAdmobFloorFixMultiplier; (-1, -1) means no bucket.
     */
    fun getBucketReloadCapValueIndex(loadedCount: Int): Pair<Int, Int> {
        try {
            val capIndex = calculateFinalIndexForLoadCount(loadedCount)
            if ((capIndex == -1) || (capIndex >= interstitialCachingRuntimes.bucketReloadCap.size)) {
                return Pair(-1, -1)
            } else {
                return Pair(
                    interstitialCachingRuntimes.bucketReloadCap[capIndex].toInt(),
                    capIndex
                )
            }
        } catch (e: Exception) {
            Logger.d(
                "MultiMediation:",
                "interstitialCaching: getBucketReloadCapValueIndex: exception in reloadCapIndex: $e"
            )
            Logger.e("MultiMediation:", "Exception occurred", e)
            return Pair(-1, -1)
        }
    }

    val reloadAdUnitFlag: Boolean
        get() = interstitialCachingRuntimes.reloadAdUnitFlag

    fun getReloadCpmThreshold(): Double =
        interstitialCachingRuntimes.reloadCpmThreshold

    fun getAdmobDefaultDestroyMultiplier(): Double =
        interstitialCachingRuntimes.admobDefaultDestroyMultiplier

    val immediateReloadSwitch: Boolean
        get() = interstitialCachingRuntimes.immediateRequestSwitch

    /**
     * Returns the entry unparsed, e.g. "1.3_1" for bucket 1 with the defaults, so the caller must
     * split it; ("", -1) means no bucket.
     */
    fun getPreloadMultiplierThresholdWithIndex(loadedCount: Int): Pair<String, Int> {
        try {
            val capIndex = calculateFinalIndexForLoadCount(loadedCount)
            if ((capIndex == -1) || (capIndex >= interstitialCachingRuntimes.admobPreloadRuntimes.preloadMultiplierThreshold.size)) {
                return Pair("", -1)
            } else {
                return Pair(
                    interstitialCachingRuntimes.admobPreloadRuntimes.preloadMultiplierThreshold[capIndex],
                    capIndex
                )
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitialCaching: getPreloadMultiplierThresholdWithIndex", e)
            return Pair("", -1)
        }
    }

    /**
     * With the default "0.8" entries, any valid bucket yields (0.8, index); (0.0, -1) means no
     * bucket or a parse failure.
     */
    fun getPreloadDestroyThresholdWithIndex(loadedCount: Int): Pair<Double, Int> {
        try {
            val capIndex = calculateFinalIndexForLoadCount(loadedCount)
            if ((capIndex == -1) || (capIndex >= interstitialCachingRuntimes.admobPreloadRuntimes.preloadDestroyThreshold.size)) {
                return Pair(0.0, -1)
            } else {
                return Pair(
                    interstitialCachingRuntimes.admobPreloadRuntimes.preloadDestroyThreshold[capIndex].toDouble(),
                    capIndex
                )
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitialCaching: getPreloadDestroyThresholdWithIndex", e)
            return Pair(0.0, -1)
        }
    }

    /**
     * With the default list [2, 3, 2], bucket 1 allows 3 ads; -1 means no bucket.
     */
    fun getMaxAdsToPreload(loadedCount: Int): Int {
        try {
            val capIndex = calculateFinalIndexForLoadCount(loadedCount)
            if ((capIndex == -1) || (capIndex >= interstitialCachingRuntimes.admobPreloadRuntimes.maxAdsToPreload.size)) {
                return -1
            } else {
                return interstitialCachingRuntimes.admobPreloadRuntimes.maxAdsToPreload[capIndex]
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitialCaching: getMaxAdsToPreload", e)
            return -1
        }
    }

    /**
     * Gives access to the retry and floor-decrease settings, which have no bucket-indexed getter
     * here.
     */
    fun getAdmobPreloadRuntimes(): AdmobPreloadRuntimes {
        return interstitialCachingRuntimes.admobPreloadRuntimes
    }

}
