/*
 * Mutable price-ceiling settings with built-in defaults, overwritten field by field by
 * BannerCachingRuntimes.loadRuntimes whenever the matching set supplies values.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

class BannerPriceCeiling {
    var minDiff = 2
    var bannerImpsForBucket: MutableList<String> = mutableListOf()
    var adLoadBucket: MutableList<Int> = mutableListOf(0, 1, 2)
    var ceilMultipliers: MutableList<String> = mutableListOf("4.3_1.5", "4.3_1.5", "4.3_1.5")
    var floorMultipliers: MutableList<String> = mutableListOf("0_0", "0_0", "0_0")
    var minCpmCeil = 0.0
    var maxCpmFloor = 0.0
}
