/*
 * Holds the RVCoolDownPayers settings and replaces them from a ten-field runtime string.
 * loadRuntime splits on colons and reads three integers, six underscore-separated lists and a
 * sampling rate. It returns false on too few fields or on any number that fails to parse. toString
 * joins the current values back with colons.
 */
package `in`.mellavo.admon.feature.video.rvCoolDownPayers

import `in`.mellavo.admon.util.Logger

class RVCoolDownPayersRuntime {
    var minDaysFromInstall = 7
    var dSModelSwitch = 0
    /**
     * These defaults stay in effect until a runtime string parses; each default list has seven
     * entries.
     */
    var purchaseDiffDays: List<Int> = mutableListOf(0, 7, 14, 30, 45, 60, 120)
    var additionalCapSwitch = 1
    var baseRVCaps: List<Int> = mutableListOf(0, 0, 2, 2, 2, 2, 2)
    var dSRVCaps: List<Int> = mutableListOf(1, 2, 3, 4, 5, 6, 7)
    var dSModelThreshold: List<Double> = mutableListOf(0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3)
    var additionalCapsCount: List<Int> = mutableListOf(0, 0, 2, 2, 2, 2, 2)
    var additionalCapsReward: List<Int> = mutableListOf(5, 5, 10, 10, 10, 10, 10)
    var failureSamplingRate = 0.1

    // min_days_from_install:ds_model_switch:additional_cap_switch:purchase_diff_days:base_rv_caps:ds_rv_caps:ds_model_threshold:additional_cap_count:additional_cap_reward:failure_sampling_rate
    // 7:1:1:0_3_5_7_10_15:0_0_1_1_2_3:0_0_0_1_2_3:0.8_0.75_0.7_0.6_0.4_0.3:0_0_1_1_2_2_2:1_1_2_2_3_3_3:0.1
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "RVCoolDownPayers: loadRuntime: runtimeData - $runtimeData")
        try {
            val split = runtimeData.split(":")
            // Fewer than ten fields return false before any field changes; fields past the tenth
            // are ignored.
            if (split.size < 10) return false
            minDaysFromInstall = split[0].toInt()
            dSModelSwitch = split[1].toInt()
            additionalCapSwitch = split[2].toInt()
            // List lengths are not checked against each other: the sample string above yields six
            // purchaseDiffDays entries but seven additionalCapsCount entries.
            purchaseDiffDays = split[3].split("_").map { it.toInt() }
            baseRVCaps = split[4].split("_").map { it.toInt() }
            dSRVCaps = split[5].split("_").map { it.toInt() }
            // Thresholds parse as doubles, so "0.75" becomes 0.75, while every other list must
            // hold integers.
            dSModelThreshold = split[6].split("_").map { it.toDouble() }
            additionalCapsCount = split[7].split("_").map { it.toInt() }
            additionalCapsReward = split[8].split("_").map { it.toInt() }
            failureSamplingRate = split[9].toDouble()
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: minDaysFromInstall: $minDaysFromInstall")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: dSModelSwitch: $dSModelSwitch")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: additionalCapSwitch: $additionalCapSwitch")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: purchaseDiffDays: $purchaseDiffDays")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: baseRVCaps: $baseRVCaps")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: dSRVCaps: $dSRVCaps")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: dSModelThreshold: $dSModelThreshold")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: additionalCapsCount: $additionalCapsCount")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: additionalCapsReward: $additionalCapsReward")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: failureSamplingRate: $failureSamplingRate")
        } catch (e: Exception) {
            // Because fields are assigned in order, a bad value in, say, the fifth field leaves
            // the first four updated while the rest keep their old values.
            Logger.e("Feature:", "RVCoolDown: Error in loading runtimes", e)
            return false
        }
        return true
    }

    /**
     * Lists print in bracket form, such as [0, 3, 5], so this output does not use the underscore
     * format that loadRuntime reads.
     */
    override fun toString(): String = "$minDaysFromInstall" +
            ":$dSModelSwitch" +
            ":$additionalCapSwitch" +
            ":$purchaseDiffDays" +
            ":$baseRVCaps" +
            ":$dSRVCaps" +
            ":$dSModelThreshold" +
            ":$additionalCapsCount" +
            ":$additionalCapsReward" +
            ":$failureSamplingRate"
}
