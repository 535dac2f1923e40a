/*
 * Holds the memory threshold for the reduced rewarded video feature, parsed from a remote config
 * string; toString returns just the threshold for health reports.
 */
package `in`.mellavo.admon.feature.video.reducedRewardedVideo

import `in`.mellavo.admon.util.Logger

class ReducedRewardedVideoRuntime {
    var minMemory = 3L

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d(
            "Feature:",
            "ReducedRewardedVideo: loadRuntime: runtimeData - $runtimeData"
        )
        try {
            // Only a whole Int is accepted: "4" gives minMemory 4, while "3.5" or text throws,
            // returns false and keeps the previous value.
            val runtimeValues = runtimeData.toInt()

            minMemory = runtimeValues.toLong()
            Logger.d(
                "Feature:",
                "ReducedRewardedVideo: Runtime: minMemory $minMemory"
            )

            return true
        } catch (ex: Exception) {
            Logger.e(
                "Feature:",
                "ReducedRewardedVideo: Could not parse runtime of ReducedRewardedVideo Runtime",
                ex
            )
            return false
        }
    }

    override fun toString(): String {
        return minMemory.toString()
    }
}
