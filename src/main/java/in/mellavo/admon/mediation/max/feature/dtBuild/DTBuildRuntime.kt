/*
 * Parses a colon-separated runtime string into the banner, interstitial and video variant lists
 * that DTBuild matches against. Each of the three segments is a list of integers separated by
 * underscores.
 */
package `in`.mellavo.admon.mediation.max.feature.dtBuild

import `in`.mellavo.admon.util.Logger
import java.util.stream.Collectors

class DTBuildRuntime {
    var bannerVariant: List<Int> = ArrayList()

    var interstitialVariant: List<Int> = ArrayList()

    var videoVariant: List<Int> = ArrayList()

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "DTBuild: loadRuntime: runtimeData - $runtimeData")

        try {
            val split = runtimeData.split(":")
            // Segments after the third are ignored. For example, "1_2:3:4" gives banner [1, 2],
            // interstitial [3] and video [4].
            if (split.size < 3) return false

            // An empty or non-integer token throws, is caught below and makes the method return
            // false. Lists already assigned earlier in this block keep their new values.
            bannerVariant = split[0].split("_").stream().map { obj: String -> obj.toInt() }
                .collect(Collectors.toList())
            interstitialVariant = split[1].split("_").stream().map { obj: String -> obj.toInt() }
                .collect(Collectors.toList())
            videoVariant = split[2].split("_").stream().map { obj: String -> obj.toInt() }
                .collect(Collectors.toList())

            Logger.d("Mediation: Max: Feature:", "DTBuild: Runtime: bannerVariant $bannerVariant")
            Logger.d("Mediation: Max: Feature:", "DTBuild: Runtime: interstitialVariant $interstitialVariant")
            Logger.d("Mediation: Max: Feature:", "DTBuild: Runtime: videoVariant $videoVariant")
            return true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "DTBuild: Could not parse runtime of DTBuild Runtime", e)
        }
        return false
    }

    override fun toString(): String {
        // Renders like "[1, 2]:[3]:[4]:", which DTBuild passes to the health report.
        return "$bannerVariant:$interstitialVariant:$videoVariant:"
    }
}
