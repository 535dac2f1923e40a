/*
 * Parses a runtime string of "##"-separated configurations. It keeps the first one that has at
 * least eight fields and either lists no countries or lists the device's country code. Fields
 * start at defaults and are overwritten one by one in a fixed order, and toString joins them with
 * colons for reporting.
 */
package `in`.mellavo.admon.feature.limitedAdTypesInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

class LimitedAdTypesInitRuntime {
    var dauDayWindow: Int = 7
    var crashDayDiff : List<Int> = listOf(0)
    var bannerRefreshRate : Int = 0
    var phase1Strength : Int = 0
    var revertWindow : List<Int> = listOf(0)
    var phaseMemoryWindow : List<Int> = listOf(0)
    var runPhaseMemoryWindowLogic : Int = 0
    private var trackingConsideration : Int = 0

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d(TAG, "LimitedAdTypes: loadRuntime: runtimeData - $runtimeData")
        try {
            var configs: List<String> = runtimeData.split("##")
            for (currentConfig in configs) {
                var runtimeValues: List<String> = currentConfig.split(*charArrayOf())
                // Short configurations are skipped rather than failing the whole parse.
                if (runtimeValues.size < 8) continue
                var countryList = ArrayList<String>()
                // An optional ninth field holds the country list. With more than nine fields the
                // list is not read.
                if (runtimeValues.size == 9) countryList.addAll(runtimeValues[8].split(*charArrayOf()))
                //get local country code and check if current runtime config has this in the country list
                var countryCode = AdmonMediation.getInstance().admonConfig.countryCode()
                // A non-empty list without this device's country skips to the next configuration,
                // so an empty list applies to every country.
                if (countryList.isNotEmpty() and !countryList.contains(countryCode)) continue
                //this block is executed due to either no countries mentioned or list has current country, load values
                var inter: Int = 0
                dauDayWindow = runtimeValues[inter++].toInt()
                // Underscore-separated list, so "1_3" gives [1, 3].
                crashDayDiff = runtimeValues[inter++].split("_").map { item -> item.toInt() }
                bannerRefreshRate = runtimeValues[inter++].toInt()
                phase1Strength = runtimeValues[inter++].toInt()
                // A zero is placed first, so "2_5" gives [0, 2, 5] and the parsed values begin at
                // index 1.
                revertWindow = listOf(0) + runtimeValues[inter++].split("_").map { item -> item.toInt() }
                phaseMemoryWindow = listOf(0) + runtimeValues[inter++].split("_").map { item -> item.toInt() }
                runPhaseMemoryWindowLogic = runtimeValues[inter++].toInt()
                trackingConsideration = runtimeValues[inter++].toInt()

                Logger.d(TAG, "LimitedAdTypes: dauDayWindow $dauDayWindow")
                Logger.d(TAG, "LimitedAdTypes: crashDayDiff $crashDayDiff")
                Logger.d(TAG, "LimitedAdTypes: bannerRefreshRate $bannerRefreshRate")
                Logger.d(TAG, "LimitedAdTypes: phase1Strength $phase1Strength")
                Logger.d(TAG, "LimitedAdTypes: revertWindow $revertWindow")
                Logger.d(TAG, "LimitedAdTypes: phaseMemoryWindow $phaseMemoryWindow")
                Logger.d(TAG, "LimitedAdTypes: runPhaseMemoryWindowLogic $runPhaseMemoryWindowLogic")
                Logger.d(TAG, "LimitedAdTypes: trackingConsideration $trackingConsideration")
                // Returns after the first accepted configuration, so later ones are never read.
                return true
            }
        } catch (e: java.lang.Exception) {
            // A bad number throws out of the loop and returns false. Fields assigned before the
            // failure keep their new values, and later configurations are not tried.
            Logger.e(TAG, "LimitedAdTypes: Could not parse runtime", e)
            return false
        }
        // Reached when no configuration was accepted, leaving every field at its earlier value.
        return false
    }

    override fun toString(): String {
        return "$dauDayWindow:$crashDayDiff:$bannerRefreshRate:$phase1Strength:$revertWindow:$phaseMemoryWindow:$runPhaseMemoryWindowLogic:$trackingConsideration"
    }

    companion object {
        private val TAG = "Feature:"
    }
}
