/*
 * Parses the joined multiple-banner runtime string and copies the nine colon-separated fields of
 * the first matching entry into its public fields. Those fields start with defaults that stay in
 * use when no entry matches, and toString renders the loaded values for health reporting.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MultipleBannerRuntime {
    var runtimeId = -1
    var eligibleDiff = 0
    var minMemoryAvailable = -1
    var maxBannerAdUnits = 3
    var refreshInterval = 10
    var reloadInterval = 10
    var bannerThreshold = 2
    var trackingFraction = 1.0
    var payerFlag = mutableListOf(0, 1)
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d(
            LOG_TAG,
            "MultipleBanner: loadRuntime: runtimeData - $runtimeData"
        )
        try {
            // Trailing empty pieces are dropped, so "a##" counts as one entry and fails the size
            // check below.
            val runtimeList = runtimeData.split(RUNTIME_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (runtimeList.size < 2) {
                return false
            }
            for (index in runtimeList.indices) {
                // Entries that fail the validity check are skipped rather than failing the load.
                if (!MediationUtil.isValidString(runtimeList[index])) {
                    continue
                }
                val runTime = runtimeList[index].split(":")
                // Any entry shorter than nine fields ends the load with false, even if a later
                // entry would match.
                if (runTime.size < 9) {
                    return false
                }
                val variants = runTime[0].split("_").map { it.toInt() }.toMutableList()
                // If the entry "1_2:3:512:3:10:10:2:0.5:0_1" matches, it sets eligibleDiff 3,
                // minMemoryAvailable 512, maxBannerAdUnits 3, both intervals 10, bannerThreshold
                // 2, trackingFraction 0.5 and payerFlag [0, 1].
                if (FeatureUtil.isUserVariantEligible(2, variants)) {
                    runtimeId = index
                    eligibleDiff = runTime[1].toInt()
                    minMemoryAvailable = runTime[2].toInt()
                    maxBannerAdUnits = runTime[3].toInt()
                    refreshInterval = runTime[4].toInt()
                    reloadInterval = runTime[5].toInt()
                    bannerThreshold = runTime[6].toInt()
                    trackingFraction = runTime[7].toDouble()
                    payerFlag = runTime[8].split("_").map { it.toInt() }.toMutableList()
                    Logger.d(
                        LOG_TAG,
                        "MultipleBanner: Runtime: eligibleDiff $eligibleDiff"
                    )
                    Logger.d(
                        LOG_TAG,
                        "MultipleBanner: Runtime: minMemoryAvailable $minMemoryAvailable"
                    )
                    Logger.d(
                        LOG_TAG,
                        "MultipleBanner: Runtime: maxBannerAdUnits $maxBannerAdUnits"
                    )
                    Logger.d(
                        LOG_TAG,
                        "MultipleBanner: Runtime: refreshInterval $refreshInterval"
                    )
                    Logger.d(
                        LOG_TAG,
                        "MultipleBanner: Runtime: reloadInterval $reloadInterval"
                    )
                    Logger.d(
                        LOG_TAG,
                        "MultipleBanner: Runtime: bannerThreshold $bannerThreshold"
                    )
                    Logger.d(
                        LOG_TAG,
                        "MultipleBanner: Runtime: trackingFraction $trackingFraction"
                    )
                    Logger.d(
                        LOG_TAG,
                        "MultipleBanner: Runtime: payerFlag $payerFlag"
                    )
                    // The first match wins; later entries are not read.
                    break
                }
            }
        } catch (exception: Exception) {
            // A non-numeric field throws during parsing and ends up here, so the load reports
            // false.
            Logger.e(
                LOG_TAG,
                "MultipleBanner: Could not parse runtime of CachingMultipleBanner", exception
            )
            return false
        }
        // Success means some entry moved runtimeId away from its initial -1.
        return runtimeId != -1
    }

    /**
     * Lists the loaded values except runtimeId, with payerFlag printed as a list such as "[0, 1]".
     */
    override fun toString(): String {
        return (eligibleDiff.toString() + ":" +
                minMemoryAvailable + ":" +
                maxBannerAdUnits + ":" +
                refreshInterval + ":" +
                reloadInterval + ":" +
                bannerThreshold + ":" +
                trackingFraction + ":" +
                payerFlag)
    }

    private companion object {
        const val LOG_TAG = "Mediation: Max: Feature:"
        const val RUNTIME_SEPARATOR = "##"
    }
}
