/*
 * Holds per-bucket preload settings as parallel lists read by the same bucket index
 * InterstitialCaching computes, plus retry and floor-decrease settings.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

class AdmobPreloadRuntimes {
    var preloadMultiplierThreshold: MutableList<String> = mutableListOf("1.3_0.8", "1.3_1", "1.3_1.3")
    var preloadDestroyThreshold: MutableList<String> = mutableListOf("0.8", "0.8", "0.8")
    var maxAdsToPreload: MutableList<Int> = mutableListOf(2, 3, 2)
    var retryCountBeforeFloorDecrease: Int = 5
    var floorDecreaseMultiplier: Double = 0.05
}
