/*
 * Holds the settings for a reward feature and fills them from one colon-separated string of
 * eighteen positional values. loadRuntime splits the string, converts each position to an Int, a
 * Double or a list, and writes the results straight into the public fields. If loading fails, the
 * fields keep their earlier values, so callers should check the Boolean result before trusting
 * them. toString writes the same fields back in the same order, joined with colons.
 */
package `in`.mellavo.admon.feature.video.rvAfterReward

import `in`.mellavo.admon.util.Logger

class RVAfterRewardRuntime {
    /**
     * Each field keeps the default shown until loadRuntime assigns it. Declaration order matches
     * input position, from mpEligibleDiff at index 0 through w2eButtonPulsation at index 17.
     */
    var mpEligibleDiff: Int = 30
    var mpPayerFlag: MutableList<Int> = mutableListOf(0, 1)
    var engagementDays: Int = 14
    var w2eEligibility: Double = 0.5
    var bonusRewardMultipliers: MutableList<Double> = mutableListOf(1.5, 2.0, 3.0)
    var bonusNeedleSpeed: Double = 0.3
    var dailyPopupGrantLimit: Int = 0
    var uiMeterSwitch: Int = 0
    var uiWatchButtonSwitch: Int = 0
    var popupGapPuzzle: Int = 0

    var wabEligibleDiff: Int = 0
    var wabPayerFlag: MutableList<Int> = mutableListOf(0, 1)

    var crossDelay: Int = 0
    var onlyButtonClose: Int = 0
    var minDiffCrossDelay: Int = 0
    var delayEnablePayerFlag: MutableList<Int> = mutableListOf(0, 1)

    var coinGrantAnimation: Int = 0
    var w2eButtonPulsation: Int = 0

    /**
     * Loads the runtime from a colon-separated String.
     *
     * Returns false when the data is null, empty, has fewer than 18 values or cannot be parsed.
     */
    fun loadRuntime(runtimeData: String?): Boolean {
        // Null or empty input skips parsing entirely and falls through to the false at the end,
        // leaving every field untouched.
        if (!runtimeData.isNullOrEmpty()) {
            try {
                val runtimeValues = runtimeData.split(":")
                // Only the length is checked, so values past index 17 are ignored. With fewer than
                // eighteen, the method returns before any field changes.
                if (runtimeValues.size < 18) return false

                mpEligibleDiff = runtimeValues[0].toInt()
                // The three payer-flag lists use "_" between entries, so "0_1" becomes [0, 1].
                mpPayerFlag = runtimeValues[1].split("_").map { it.toInt() }.toMutableList()
                engagementDays = runtimeValues[2].toInt()
                w2eEligibility = runtimeValues[3].toDouble()
                // The multipliers use "^" instead, so "1.5^2.0^3.0" becomes [1.5, 2.0, 3.0].
                bonusRewardMultipliers = runtimeValues[4].split("^").map { it.toDouble() }.toMutableList()
                bonusNeedleSpeed = runtimeValues[5].toDouble()
                dailyPopupGrantLimit = runtimeValues[6].toInt()
                uiMeterSwitch = runtimeValues[7].toInt()
                uiWatchButtonSwitch = runtimeValues[8].toInt()
                popupGapPuzzle = runtimeValues[9].toInt()

                wabEligibleDiff = runtimeValues[10].toInt()
                wabPayerFlag = runtimeValues[11].split("_").map { it.toInt() }.toMutableList()

                crossDelay = runtimeValues[12].toInt()
                onlyButtonClose = runtimeValues[13].toInt()
                minDiffCrossDelay = runtimeValues[14].toInt()
                delayEnablePayerFlag = runtimeValues[15].split("_").map { it.toInt() }.toMutableList()

                coinGrantAnimation = runtimeValues[16].toInt()
                w2eButtonPulsation = runtimeValues[17].toInt()

                Logger.d("Feature:", "RVAfterReward: Runtime: mpEligibleDiff $mpEligibleDiff")
                Logger.d("Feature:", "RVAfterReward: Runtime: mpPayerFlag $mpPayerFlag")
                Logger.d("Feature:", "RVAfterReward: Runtime: engagementDays $engagementDays")
                Logger.d("Feature:", "RVAfterReward: Runtime: w2eEligibility $w2eEligibility")
                Logger.d("Feature:", "RVAfterReward: Runtime: bonusRewardMultipliers $bonusRewardMultipliers")
                Logger.d("Feature:", "RVAfterReward: Runtime: bonusNeedleSpeed $bonusNeedleSpeed")
                Logger.d("Feature:", "RVAfterReward: Runtime: dailyPopupGrantLimit $dailyPopupGrantLimit")
                Logger.d("Feature:", "RVAfterReward: Runtime: uiMeterSwitch $uiMeterSwitch")
                Logger.d("Feature:", "RVAfterReward: Runtime: uiWatchButtonSwitch $uiWatchButtonSwitch")
                Logger.d("Feature:", "RVAfterReward: Runtime: popupGapPuzzle $popupGapPuzzle")

                Logger.d("Feature:", "RVAfterReward: Runtime: wabEligibleDiff $wabEligibleDiff")
                Logger.d("Feature:", "RVAfterReward: Runtime: wabPayerFlag $wabPayerFlag")

                Logger.d("Feature:", "RVAfterReward: Runtime: crossDelay $crossDelay")
                Logger.d("Feature:", "RVAfterReward: Runtime: onlyButtonClose $onlyButtonClose")
                Logger.d("Feature:", "RVAfterReward: Runtime: minDiffCrossDelay $minDiffCrossDelay")
                Logger.d("Feature:", "RVAfterReward: Runtime: delayEnablePayerFlag $delayEnablePayerFlag")

                Logger.d("Feature:", "RVAfterReward: Runtime: coinGrantAnimation $coinGrantAnimation")
                Logger.d("Feature:", "RVAfterReward: Runtime: w2eButtonPulsation $w2eButtonPulsation")

                // True is reached only after all eighteen positions have converted.
                return true
            } catch (e: Exception) {
                // Fields are assigned one at a time, so a bad value at, say, index 5 still leaves
                // indices 0 to 4 holding the new values.
                Logger.e("Feature:", "RVAfterReward: Exception while reading the runtimes", e)
                return false
            }
        }
        return false
    }

    /**
     * List fields print in Kotlin's list form, for example [0, 1] or [1.5, 2.0, 3.0], rather than
     * with the "_" or "^" separators that loadRuntime reads.
     */
    override fun toString(): String {
        return "$mpEligibleDiff" +
                ":$mpPayerFlag" +
                ":$engagementDays" +
                ":$w2eEligibility" +
                ":$bonusRewardMultipliers" +
                ":$bonusNeedleSpeed" +
                ":$dailyPopupGrantLimit" +
                ":$uiMeterSwitch" +
                ":$uiWatchButtonSwitch" +
                ":$popupGapPuzzle" +

                ":$wabEligibleDiff" +
                ":$wabPayerFlag" +

                ":$crossDelay" +
                ":$onlyButtonClose" +
                ":$minDiffCrossDelay" +
                ":$delayEnablePayerFlag" +

                ":$coinGrantAnimation" +
                ":$w2eButtonPulsation"
    }
}
