/*
 * Holds the parsed banner start puzzle, which is -1 until a parse succeeds, and renders it as text
 * for health reporting.
 */
package `in`.mellavo.admon.feature.banner.adSurfacingBanner

import `in`.mellavo.admon.util.Logger

internal class AdSurfacingBannerRuntime {
    var bannerStartPuzzle = -1

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacing: Banner: loadRuntime: runtimeData - $runtimeData")
        try {
            // The whole string must be an integer. "5" gives 5, while "5.0" or " 5" throws,
            // returns false and leaves the previous value.
            bannerStartPuzzle = runtimeData.toInt()
            Logger.d("Feature:", "AdSurfacing: Banner: bannerStartPuzzle $bannerStartPuzzle")
            return true
        } catch (exp: Exception) {
            Logger.e("Feature:", "AdSurfacing: Banner: error while reading runtime values ", exp)
            return false
        }
    }

    override fun toString(): String {
        return "$bannerStartPuzzle"
    }
}
