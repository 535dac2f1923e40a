/*
 * Decides at startup whether the reduced rewarded video feature turns on for this device.
 * initialize first loads an integer memory threshold from remote config and runs the eligibility
 * check only if that succeeds. The experiment variant of the "admon_w2e_multi_deinit" key acts as
 * the on/off gate for loading. Both the runtime parse and the eligibility outcome are reported to
 * FeatureHealth, and callers read the result through isFeatureEnabled.
 */
package `in`.mellavo.admon.feature.video.reducedRewardedVideo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ReducedRewardedVideo : FeatureInterface {

    /**
     * Starts false and is only ever set to true, by updateEligibility; nothing here turns it back
     * off.
     */
    internal var isFeatureEnabled: Boolean = false
        private set

    ////// runtime
    private val reducedRewardedVideoRuntime = ReducedRewardedVideoRuntime()
    override suspend fun initialize() {
        Logger.d("Feature:", "ReducedRewardedVideo: initialize")
        val canThisFeatureRun = loadRuntime()
        if (!canThisFeatureRun) {
            return
        }
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtimeExpKey = "admon_w2e_multi_deinit"
        val experimentVariant =
            AdmonMediation.instance.admonConfig.getExperimentVariant(runtimeExpKey)
        // Variant 0 means the experiment is off, so the runtime string is not even read.
        if (experimentVariant == 0) return false
        val reducedRewardedVideoRuntimeData =
            AdmonMediation.instance.admonConfig.getRuntime(runtimeExpKey)

        if (!MediationUtil.isValidString(reducedRewardedVideoRuntimeData)) return false

        val canLoadRuntime =
            reducedRewardedVideoRuntime.loadRuntime(reducedRewardedVideoRuntimeData)
        FeatureHealth.checkRuntime(
            "ReducedRewardedVideo",
            canLoadRuntime,
            reducedRewardedVideoRuntimeData,
            reducedRewardedVideoRuntime.toString()
        )
        return canLoadRuntime
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "ReducedRewardedVideo: updateEligibility")

        val errorVal: StringBuilder = StringBuilder()
        val dataVal: StringBuilder = StringBuilder()

        val totalMemory = DeviceUtil.getTotalMemory()
        var eligibilityResult = true

        // Eligible only when a threshold is set (not -1) and total memory is at or below it. With
        // minMemory 3, totalMemory 2 passes, while 4 fails and reports error "memory@" with data
        // "4@".
        if (reducedRewardedVideoRuntime.minMemory != -1L &&
            totalMemory <= reducedRewardedVideoRuntime.minMemory
        ) {
        } else {
            eligibilityResult = false
            errorVal.append("memory@")
            dataVal.append(totalMemory).append("@")
        }

        // set feature eligibility and check for feature health
        FeatureHealth.checkEligibility(
            "ReducedRewardedVideo",
            eligibilityResult,
            errorVal.toString(),
            dataVal.toString()
        )

        // Health is reported before this return, so a failed check is still recorded.
        if (!eligibilityResult) return

        isFeatureEnabled = true
        Logger.d("Feature:", "ReducedRewardedVideo: feature enabled")
    }

    fun isFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }
}
