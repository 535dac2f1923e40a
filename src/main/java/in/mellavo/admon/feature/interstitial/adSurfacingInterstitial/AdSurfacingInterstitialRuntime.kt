/*
 * Parses one colon-separated runtime string into four interstitial surfacing values, and can
 * re-join them with toString for health reporting.
 */
package `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial

import `in`.mellavo.admon.util.Logger

class AdSurfacingInterstitialRuntime {
    //AdSurfacing-itStartPuzzle, AdSurfacing - itPuzzleBucket, AdSurfacing - itFrequency, AdSurfacing-itCooldown
    var interstitialStartPuzzle: Int = 0
    var interstitialPuzzleBucket: String = ""
    var interstitialFrequency: String = ""
    var interstitialCooldown: String = ""

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d(TAG, "AdSurfacing: Interstitial: loadRuntime: runtimeData - $runtimeData")
        try {
            var runtimeValues: List<String> = runtimeData.split(":")
            // Fewer than four parts fails without touching the fields. Extra parts are ignored, so
            // "3:b:f:c:x" loads the same as "3:b:f:c".
            if (runtimeValues.size < 4) return false
            var inter: Int = 0
            // Only the first part is converted to a number. A non-numeric first part throws before
            // any field changes, and the catch returns false.
            interstitialStartPuzzle = runtimeValues[inter++].toInt()
            interstitialPuzzleBucket = runtimeValues[inter++]
            interstitialFrequency = runtimeValues[inter++]
            interstitialCooldown = runtimeValues[inter++]

            Logger.d(TAG, "AdSurfacing: Interstitial: interstitialStartPuzzle $interstitialStartPuzzle")
            Logger.d(TAG, "AdSurfacing: Interstitial: interstitialPuzzleBucket $interstitialPuzzleBucket")
            Logger.d(TAG, "AdSurfacing: Interstitial: interstitialFrequency $interstitialFrequency")
            Logger.d(TAG, "AdSurfacing: Interstitial: interstitialCooldown $interstitialCooldown")
            return true
        } catch (e: java.lang.Exception) {
            Logger.e(TAG, "AdSurfacing: Interstitial: error while reading runtime values ", e)
            return false
        }
    }

    /**
     * Joins the fields in parse order, so it matches the input for a four-part string whose first
     * part is a plain integer.
     */
    override fun toString(): String {
        return "$interstitialStartPuzzle:$interstitialPuzzleBucket:$interstitialFrequency:$interstitialCooldown"
    }

    companion object {
        private val TAG = "Feature:"
    }
}
