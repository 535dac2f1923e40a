/*
 * Parses a colon-separated runtime string into a reload flag, an eligible day difference and an
 * inclusion list, and renders them back for health reporting.
 */
package `in`.mellavo.admon.feature.video.rvCaching

import `in`.mellavo.admon.util.Logger

class RVCachingRuntime {
    var rvReload: Int = 0
    var eligibleDiff: Int = 0
    var itInclusionSwitch: List<Int> = emptyList()
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "RVCaching: loadRuntime: runtimeData - $runtimeData")
        try {
            val split = runtimeData.split(":")
            if(split.size < 3) return false
            rvReload = split[0].toInt()
            eligibleDiff = split[1].toInt()
            // For example "1:3:2_5" gives rvReload 1, eligibleDiff 3 and [2, 5]; parts past the
            // third are ignored.
            itInclusionSwitch = split[2].split("_").map { it.toInt() }
            Logger.d("Feature:", "RVCaching: Runtime: rvReload $rvReload")
            Logger.d("Feature:", "RVCaching: Runtime: eligibleDiff $eligibleDiff")
            Logger.d("Feature:", "RVCaching: Runtime: itInclusionSwitch $itInclusionSwitch")
        } catch (e: Exception) {
            Logger.e("Feature:", "RVCaching: Could not parse runtime of RVCaching", e)
            // Fields parsed before the failing one keep their new values.
            return false
        }
        return true
    }

    override fun toString() = "$rvReload:$eligibleDiff:$itInclusionSwitch"
}
