/*
 * Holds the app-open surfacing settings. Each field starts with a built-in default, and
 * loadRuntime replaces them all from one colon-separated string of 14 fields. loadRuntime also
 * rebuilds enabledScreens from the per-index flags in screenEnableInfo, using
 * FeatureConstants.AD_APP_OPEN_SURFACE_SCREEN_MAP. toString joins 13 of the fields with ':' and
 * prints list fields in Kotlin's bracket form, such as "[0, 1]".
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.util.Logger

class SurfacingAppOpenRuntime {
    var launchSwitch = 1
    var minCohort = 14
    var payerFlag: List<Int> = mutableListOf(0, 1)
    var minPuzzle = 50
    var launchCoolDownTime = 10L
    var frequencyGap = 1
    var timeLastAds: List<Int> = mutableListOf(120, 60)
    var minSessionDay = 2
    var puzzleGap = 1
    var itCompareSwitch = 0
    var itCompareMultiplier =1.20
    var screenEnableInfo: List<Int> = mutableListOf(1, 0, 0, 0, 0)
    var appOpenBackfillSwitch=0
    var trackingSamplingRate = 1.0
    /**
     * Only loadRuntime fills this list, so it stays empty until a parse succeeds, even though the
     * default screenEnableInfo has its first flag set to 1.
     */
    var enabledScreens = mutableListOf<String?>()

    fun loadRuntime(runtimeData: String): Boolean {
        try {
            // Fields are separated by ':', list values inside a field by '_'
            val items = runtimeData.split(":")
            // A string with fewer than 14 fields returns false and leaves every field unchanged.
            // Fields after the fourteenth are ignored.
            if (items.size < 14) return false

            // Fields are assigned one at a time. If a later field fails to parse, the earlier ones
            // keep their new values and the method still returns false through the catch block.
            launchSwitch = items[0].toInt()
            minCohort = items[1].toInt()
            // For example, "0_1" becomes [0, 1]. An empty segment such as "0__1" throws
            // NumberFormatException.
            payerFlag = items[2].split("_").map { it.toInt() }
            minPuzzle = items[3].toInt()
            launchCoolDownTime = items[4].toLong()
            frequencyGap = items[5].toInt()
            timeLastAds = items[6].split("_").map { it.toInt() }
            minSessionDay = items[7].toInt()
            puzzleGap = items[8].toInt()
            itCompareSwitch = items[9].toInt()
            itCompareMultiplier = items[10].toDouble()
            screenEnableInfo = items[11].split("_").map { it.toInt() }
            appOpenBackfillSwitch = items[12].toInt()
            trackingSamplingRate = items[13].toDouble()
            // The list is cleared first so that calling loadRuntime again replaces the old screens
            // instead of adding to them.
            enabledScreens.clear()
            for ((i, e) in screenEnableInfo.withIndex()) {
                // Only a flag equal to exactly 1 selects a screen, keyed by its position. For
                // example, "1_0_1_0_0" adds the entries for indices 0 and 2.
                if (e == 1) {
                    enabledScreens.add(FeatureConstants.AD_APP_OPEN_SURFACE_SCREEN_MAP[i])
                }
            }

            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: launchSwitch $launchSwitch")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minCohort $minCohort")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: payerFlag $payerFlag")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minPuzzle $minPuzzle")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: launchCoolDownTime $launchCoolDownTime")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: frequencyGap $frequencyGap")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: timeLastAds $timeLastAds")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minSessionDay $minSessionDay")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: puzzleGap $puzzleGap")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: itCompareSwitch $itCompareSwitch")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: itCompareMultiplier $itCompareMultiplier")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: screenEnableInfo $screenEnableInfo")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: appOpenBackfillSwitch $appOpenBackfillSwitch")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: trackingSamplingRate $trackingSamplingRate")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: enabledScreens $enabledScreens")
            return true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "AppOpen: Could not parse runtime of App Open Runtime", e)
        }

        return false
    }

    override fun toString(): String {
        return "$launchSwitch:" +
                "$minCohort:" +
                "$payerFlag:" +
                "$minPuzzle:" +
                "$launchCoolDownTime:" +
                "$frequencyGap:" +
                "$timeLastAds:" +
                "$minSessionDay:" +
                "$puzzleGap:" +
                "$itCompareSwitch:" +
                "$itCompareMultiplier:" +
                "$screenEnableInfo:" +
                appOpenBackfillSwitch
    }
}
