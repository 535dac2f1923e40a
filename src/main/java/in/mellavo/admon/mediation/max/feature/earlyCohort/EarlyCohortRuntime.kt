/*
 * Holds the EarlyCohort settings parsed from a colon-separated runtime. The string has three
 * underscore-separated integer variant lists followed by the day limit diff.
 */
package `in`.mellavo.admon.mediation.max.feature.earlyCohort

import `in`.mellavo.admon.util.Logger
import java.util.stream.Collectors

class EarlyCohortRuntime {
    var bannerVariant: List<Int> = ArrayList()

    var interstitialVariant: List<Int> = ArrayList()

    var videoVariant: List<Int> = ArrayList()

    /**
     * Day limit compared against the application's calendar day. It stays 7 unless a runtime
     * parses successfully past this segment.
     */
    var diff = 7

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: loadRuntime: runtimeData - $runtimeData")

        try {
            val split = runtimeData.split(":")
            // For example, "1_2:3:4:10" gives banner [1, 2], interstitial [3], video [4] and diff
            // 10. Any later segments are ignored.
            if (split.size < 4) return false

            // An empty or non-integer token throws and makes the method return false. Fields
            // assigned before the failure keep their new values.
            bannerVariant = split[0].split("_").stream().map { input: String -> input.toInt() }
                .collect(Collectors.toList())
            interstitialVariant = split[1].split("_").stream().map { input: String -> input.toInt() }
                .collect(Collectors.toList())
            videoVariant = split[2].split("_").stream().map { input: String -> input.toInt() }
                .collect(Collectors.toList())
            diff = split[3].toInt()

            Logger.d("Mediation: Max: Feature:", "EarlyCohort: Runtime: bannerVariant $bannerVariant")
            Logger.d("Mediation: Max: Feature:", "EarlyCohort: Runtime: interstitialVariant $interstitialVariant")
            Logger.d("Mediation: Max: Feature:", "EarlyCohort: Runtime: videoVariant $videoVariant")
            Logger.d("Mediation: Max: Feature:", "EarlyCohort: Runtime: diff $diff")
            return true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "EarlyCohort: Could not parse runtime of EarlyCohort Runtime", e)
        }
        return false
    }

    override fun toString(): String {
        // Output reads like "[1, 2]:[3]:[4]:10".
        return "$bannerVariant:$interstitialVariant:$videoVariant:$diff"
    }
}
